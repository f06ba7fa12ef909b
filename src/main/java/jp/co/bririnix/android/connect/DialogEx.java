/*
 * Shows at most one alert or progress dialog at a time on a given Context and turns the user's
 * answer into a polled state code. Each show method returns early while any held dialog is
 * showing, and otherwise sets state to STATE_WAIT. Button and cancel listeners later move state to
 * STATE_POSITIVE, STATE_NEGATIVE or STATE_CANCEL, which callers read with getState and reset with
 * clear. A separate use flag, set by useDialog and cleared by those listeners,
 * indicatorDialogClose and clear, lets isShowing(false) report a dialog as in use before one
 * appears.
 */
package jp.co.bririnix.android.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class DialogEx {
	/**
	 * Codes returned by getState; STATE_WAIT means a dialog was shown and no answer has come back
	 * yet.
	 */
	public class DIALOG_ID {
		/** 未処理 **/
		public static final int STATE_NONE = 0; // クリア後処理
		/** 処理中 **/
		public static final int STATE_WAIT = 1;
		/** positive button clickリスナ定数 **/
		public static final int STATE_POSITIVE = 2;
		/** negative　button clickリスナ定数 **/
		public static final int STATE_NEGATIVE = 3;
		/* No use */
		public static final int STATE_NEUTRAL = 4;
		/** ダイアログキャンセル **/
		public static final int STATE_CANCEL = 5;
	}

	private Context context;
	/**
	 * Last outcome; each show sets it to STATE_WAIT, and dialog listeners overwrite it on the UI
	 * thread.
	 */
	private int state;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private CustomProgressDialog customProgressDialog;
	/**
	 * Use flag: true from useDialog until a button press, a cancel listener, indicatorDialogClose
	 * or clear ends the use.
	 */
	private boolean mflgDialogUse = false;
	/* Dialog表示時刻保持 */
	private long dialogShowTime;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public DialogEx(Context context) {
		this.context = context;
		this.state = DIALOG_ID.STATE_NONE;
		this.alertDialog = null;
		this.progressDialog = null;
		this.customProgressDialog = null;

	}

	/**
	 * ダイアログ使用開始
	 */
	public void useDialog() {
		mflgDialogUse = true;
	}

	/**
	 * ダイアログ表示中チェック
	 * 
	 * @return true→ダイアログ表示。 false→ダイアログ非表示
	 */
	public boolean isShowing(boolean visibleOnly) {
		// When visibleOnly is false, a reservation counts as showing even when no dialog is
		// visible.
		boolean showing = isShowing();

		if (visibleOnly == false && mflgDialogUse == true) {
			showing = true;
		}

		return showing;
	}

	/**
	 * ダイアログ表示中チェック
	 * 
	 * @return true→ダイアログ表示。 false→ダイアログ非表示
	 */
	private boolean isShowing() {
		// True if any of the three held dialogs is showing; null, dismissed or never-shown ones
		// count as not showing.
		boolean showing = false;

		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				showing = true;
			}
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				showing = true;
			}
		}
		if (customProgressDialog != null) {
			if (customProgressDialog.isShowing()) {
				showing = true;
			}
		}

		return showing;
	}

	/**
	 * インジケータダイアログ消す
	 */
	public void indicatorDialogClose() {
		// Leaves alertDialog and state untouched; only the progress dialogs are dismissed, and
		// their references stay set until the next show or clear.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
		}

		mflgDialogUse = false;

	}

	/**
	 * インジケータダイアログ出す
	 */
	public void indicatorDialogShow(String text, boolean isCancelable) {

		// Returning here leaves state and dialogShowTime as the earlier dialog set them.
		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		// Old progress dialogs are dismissed and dropped so only the new one is held; alertDialog
		// is left alone because the check above means it isn't showing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();

		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(text);
		this.progressDialog.setCancelable(isCancelable);

		// The listener is attached only when cancelling is allowed; on cancel it sets STATE_CANCEL
		// and ends the use.
		if (isCancelable) {
			this.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// バックキーを押した場合
							state = DIALOG_ID.STATE_CANCEL;
							// ダイアログ利用終了
							mflgDialogUse = false;
							DebugLog.d("dialog_DEBUG", "push button " + state);
						}
					});
		}

		this.progressDialog.show();
		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * インジケータダイアログ出す(文字列無しな版)
	 */
	public void indicatorDialogShow(boolean isCancelable) {
		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();

		// Same flow as the text version, but with a CustomProgressDialog, which takes no message.
		this.customProgressDialog = new CustomProgressDialog(context);
		this.customProgressDialog.setCancelable(isCancelable);

		if (isCancelable) {
			this.customProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// バックキーを押した場合
							state = DIALOG_ID.STATE_CANCEL;
							// ダイアログ利用終了
							mflgDialogUse = false;
							DebugLog.d("dialog_DEBUG", "push button " + state);

						}
					});
		}

		this.customProgressDialog.show();
		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * Webviewインジケータダイアログ出す
	 */
	public void webIndicatorDialogShow(final WebView webview) {
		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();

		// No setCancelable call and no cancel listener here; the back key is handled only by this
		// override.
		this.customProgressDialog = new CustomProgressDialog(context) {
			@Override
			public void onBackPressed() {
				// Back is ignored for 10000 ms after showing; after that it stops the page load,
				// steps the WebView back one page and cancels, so with a show at t=0 a press at
				// 8000 does nothing and one at 12000 acts, and state stays STATE_WAIT because no
				// cancel listener is set.
				if (10000 < (System.currentTimeMillis() - dialogShowTime)) {
					webview.stopLoading();
					webview.goBack();
					this.cancel();
				}
			}
		};

		this.customProgressDialog.show();
		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * OK ボタンがついたOKダイアログ出す
	 */
	public void okDialogShow(String text, String ok, boolean isCancelable) {

		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(text);
		builder.setCancelable(isCancelable);

		if (isCancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// バックキーを押した場合
					state = DIALOG_ID.STATE_CANCEL;
					// ダイアログ利用終了
					mflgDialogUse = false;
					DebugLog.d("dialog_DEBUG", "push button " + state);

				}
			});
		}

		// AlertDialog dismisses itself after a button click, so the listener only records the
		// answer and ends the use.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// これはOKボタンのみ表示できる
				state = DIALOG_ID.STATE_POSITIVE;
				// ダイアログ利用終了
				mflgDialogUse = false;
				DebugLog.d("dialog_DEBUG", "push button " + state);
			}
		};
		builder.setPositiveButton(ok, onClickListener);
		this.alertDialog = builder.create();
		// The reference is kept so isShowing and clear can reach this dialog.
		this.alertDialog.show();

		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * yes･noボタンがついたOKダイアログ出す
	 */
	public void yesNoDialogShow(String text, String yes, String no,
			boolean isCancelable) {
		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(text);
		builder.setCancelable(isCancelable);

		if (isCancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// バックキーを押した場合
					state = DIALOG_ID.STATE_CANCEL;
					// ダイアログ利用終了
					mflgDialogUse = false;
					DebugLog.d("dialog_DEBUG", "push button " + state);

				}
			});
		}
		// Yes maps to STATE_POSITIVE and no to STATE_NEGATIVE; callers tell them apart only
		// through getState.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				state = DIALOG_ID.STATE_POSITIVE;
				// ダイアログ利用終了
				mflgDialogUse = false;
				DebugLog.d("dialog_DEBUG", "push button " + state);
			}
		};
		builder.setPositiveButton(yes, onClickListener);
		DialogInterface.OnClickListener onClickListenerNO = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				state = DIALOG_ID.STATE_NEGATIVE;
				// ダイアログ利用終了
				mflgDialogUse = false;
				DebugLog.d("dialog_DEBUG", "push button " + state);
			}
		};

		builder.setNegativeButton(no, onClickListenerNO);
		this.alertDialog = builder.create();
		this.alertDialog.show();

		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * Like okDialogShow, but the OK button also calls startPointPurchaseActivity on the given
	 * activity with its getConnectAppId value, inside the dialog's click callback.
	 */
	public void pagingDialogShow(final BrowserActivity activity, String text,
			String yes, boolean isCancelable) {
		if (isShowing()) {
			// 表示中は抜ける
			return;
		}

		// 表示時刻保持
		this.dialogShowTime = System.currentTimeMillis();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(text);
		builder.setCancelable(isCancelable);

		if (isCancelable) {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// バックキーを押した場合
					state = DIALOG_ID.STATE_CANCEL;
					// ダイアログ利用終了
					mflgDialogUse = false;
					DebugLog.d("paging_DEBUG", "push button " + state);
				}
			});
		}
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// これはOKボタンのみ表示できる
				state = DIALOG_ID.STATE_POSITIVE;
				// ダイアログ利用終了
				mflgDialogUse = false;
				// OKの場合には、ポイント購入画面を起動する
				activity.startPointPurchaseActivity(activity.getConnectAppId());
				DebugLog.d("paging_DEBUG", "push button " + state);
			}
		};
		builder.setPositiveButton(yes, onClickListener);

		this.alertDialog = builder.create();
		this.alertDialog.show();

		this.state = DIALOG_ID.STATE_WAIT;
	}

	/**
	 * ダイアログ表示からのキー取得
	 * 
	 * @return 定数(DIALOG_ID)
	 */
	public int getState() {
		// Reading does not reset the value; it stays until the next show, a listener or clear
		// changes it.
		return this.state;
	}

	/**
	 * ダイアログ表示を消す
	 */
	public void clear() {
		DebugLog.d("dialog_DEBUG", "check DIALOG CLear alertDialog-> "
				+ alertDialog + " progressDialog-> " + customProgressDialog);
		// State goes to STATE_NONE first; dismiss does not fire cancel listeners, so it stays
		// STATE_NONE.
		this.state = DIALOG_ID.STATE_NONE;
		if (alertDialog != null) {
			alertDialog.dismiss();

		}
		if (progressDialog != null) {
			progressDialog.dismiss();

		}
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
		}
		// Dropping all three references makes isShowing return false, and the next show method
		// creates new dialogs.
		alertDialog = null;
		progressDialog = null;
		customProgressDialog = null;
		mflgDialogUse = false;

	}

	/**
	 * Only logs, and DebugLog.d outputs nothing while debugLogFlag is false.
	 */
	public void DebugCheck() {
		DebugLog.d("dialog_DEBUG", "check DIALOG alertDialog-> " + alertDialog
				+ " progressDialog-> " + customProgressDialog);

	}

}
