/*
 * Lists the device's com.google accounts and hands the one the user confirms back to the caller.
 * onCreate sets a cancelled result first and finishes at once when no usable account exists;
 * otherwise it shows the list. A row tap opens a yes/no dialog. Yes stores the address twice and
 * returns it, while no goes back to the list. The static first-login flag lives here, so the
 * caller can decide whether to open this screen at all.
 */
package jp.co.bririnix.android.connect.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;
import jp.co.bririnix.android.connect.util.SDCardManager;
import jp.co.bririnix.android.connect.util.SharedDataManager;

/**
 * Googleアカウント選択画面。
 * 端末のGoogleアカウントを一覧にし、行をタップすると確認ダイアログを出す。
 * 「はい」でアドレスを保存し(プリファレンスとSDカード)、EXTRA_ACCOUNTに入れてRESULT_OKで返す。
 * 「いいえ」はダイアログを閉じて一覧に戻る。戻るキーはRESULT_CANCELED。
 *
 * 初回ログイン状態もここで持つ。finishFirstLoggedIn()が呼ばれるまで開いたまま。
 */
public class AccountActivity extends Activity {

	/** 選択したアカウント(メールアドレス)を返すIntentのextra名 */
	public static final String EXTRA_ACCOUNT = "account";

	// Googleアカウントの種別
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	// 選択したアカウントの保存先(SharedDataManagerのプリファレンス名)
	private static final String SAVE_ACCOUNT_PREFERENCES_NAME = "connect_google_account";
	// 選択したアカウントの保存先(SDカードのファイル名)
	private static final String SAVE_ACCOUNT_SDCARD_FILE_NAME = "connect_google_account.dat";

	/** 初回ログイン状態(finishFirstLoggedIn()が呼ばれるまで) */
	private static boolean sFirstLoggedIn = true;

	// アカウント一覧
	private List<ListItem> mItems = null;
	// 確認ダイアログ
	private Dialog mConfirmDialog = null;

	/**
	 * 初回ログイン状態を終了する。
	 * アカウント引継ぎなどでログイン済みになった時に呼ぶ。
	 */
	public static void finishFirstLoggedIn() {
		DebugLog.d("AccountActivity", "finishFirstLoggedIn()");
		// Only ever switches the flag off; nothing in this class sets it back to true.
		sFirstLoggedIn = false;
	}

	/**
	 * 初回ログイン状態か。
	 * @return finishFirstLoggedIn()がまだ呼ばれていなければtrue
	 */
	public static boolean isFirstLoggedIn() {
		return sFirstLoggedIn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.d("AccountActivity", "onCreate");
		super.onCreate(savedInstanceState);

		// 選択されずに閉じた場合はキャンセル
		setResult(RESULT_CANCELED);

		// Window features must be requested before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 端末のGoogleアカウントを取得
		mItems = loadGoogleAccounts();
		// Finishing here keeps the cancelled result set above, so the caller gets RESULT_CANCELED
		// and no data.
		if (mItems.size() == 0) {
			// 選べるアカウントが無いので何もせずに戻る
			DebugLog.d("AccountActivity", "onCreate() no google account");
			finish();
			return;
		}

		AccountActivityLayout layout = new AccountActivityLayout(this);
		setContentView(layout);

		// The view id is the ordinal of ACCOUNT_LIST, so AccountActivityLayout must assign its ids
		// the same way for this lookup to work.
		ListView list = (ListView) layout.findViewById(AccountActivityLayout.ID.ACCOUNT_LIST.ordinal());
		list.setAdapter(new ListItemAdapter(this, R.layout.account_item_row, mItems));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.d("AccountActivity", "onItemClick position=" + position);
				// Positions outside the list are ignored rather than indexing past mItems.
				if (position < 0 || position >= mItems.size()) {
					return;
				}
				showConfirmDialog(mItems.get(position).address);
			}
		});
	}

	@Override
	protected void onDestroy() {
		DebugLog.d("AccountActivity", "onDestroy");
		// Closing any dialog that is still showing keeps it from outliving the activity's window.
		dismissConfirmDialog();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		DebugLog.d("AccountActivity", "onBackPressed");
		// Back always reports a cancel, even after an earlier "no" in the dialog.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 端末のGoogleアカウント一覧を作る。
	 * @return アカウント一覧(取得できない場合は空)
	 */
	private List<ListItem> loadGoogleAccounts() {
		List<ListItem> items = new ArrayList<ListItem>();
		try {
			// Any exception here, such as a missing permission, is caught and leaves the list
			// empty, which makes onCreate finish at once.
			Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE_GOOGLE);
			if (accounts != null) {
				for (Account account : accounts) {
					// Null accounts and blank names are skipped, so every row has an address to
					// show and return.
					if (account == null || account.name == null || account.name.length() == 0) {
						continue;
					}
					ListItem item = new ListItem();
					item.address = account.name;
					items.add(item);
					DebugLog.d("AccountActivity", "loadGoogleAccounts() address=" + item.address);
				}
			}
		} catch (Exception e) {
			// 権限が無い場合など
			DebugLog.e("AccountActivity", "loadGoogleAccounts() error : " + e);
		}
		return items;
	}

	/**
	 * アカウント確認ダイアログを表示する。
	 * @param address 選択されたアカウント
	 */
	private void showConfirmDialog(final String address) {
		// 表示中のダイアログは閉じてから出し直す
		dismissConfirmDialog();

		DialogInnerLayout inner = new DialogInnerLayout(this,
				getString(R.string.select_googleAccount_dialog_title), address);

		// A plain Dialog with its own style and content view; the title is removed before
		// setContentView, as the platform requires.
		final Dialog dialog = new Dialog(this, R.style.nolineDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(inner);

		// はい
		Button btnYes = (Button) inner.findViewById(DialogInnerLayout.ID.BUTTON_POSITIVE.ordinal());
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d("AccountActivity", "dialog yes : " + address);
				// The dialog is closed before decideAccount finishes the activity.
				dialog.dismiss();
				decideAccount(address);
			}
		});
		// いいえ
		Button btnNo = (Button) inner.findViewById(DialogInnerLayout.ID.BUTTON_NEGATIVE.ordinal());
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.d("AccountActivity", "dialog no");
				// "No" only closes the dialog; the activity stays open and another row can be
				// chosen.
				dialog.dismiss();
			}
		});

		// Kept so that onDestroy and the next showConfirmDialog can close it.
		mConfirmDialog = dialog;
		dialog.show();
	}

	private void dismissConfirmDialog() {
		if (mConfirmDialog != null) {
			if (mConfirmDialog.isShowing()) {
				mConfirmDialog.dismiss();
			}
			// Cleared even when the dialog was already closed, so it is never dismissed twice.
			mConfirmDialog = null;
		}
	}

	/**
	 * 選択したアカウントを保存して呼び出し元へ返す。
	 * @param address 選択されたアカウント
	 */
	private void decideAccount(String address) {
		// プリファレンスに保存
		SharedDataManager sharedDataManager = new SharedDataManager(this);
		// Both writes are attempted, and their results are only logged; the address is returned
		// even if either write fails.
		boolean savedPref = sharedDataManager.writePreferencesData(address, SAVE_ACCOUNT_PREFERENCES_NAME);
		// SDカードに保存
		boolean savedSd = SDCardManager.writeSDCardData(address, SAVE_ACCOUNT_SDCARD_FILE_NAME);
		DebugLog.d("AccountActivity", "decideAccount() pref=" + savedPref + " sdcard=" + savedSd);

		Intent intent = new Intent();
		intent.putExtra(EXTRA_ACCOUNT, address);
		setResult(RESULT_OK, intent);
		finish();
	}
}
