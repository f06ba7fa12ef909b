/*
 * Fetches per-page footer settings from a server and draws them as six icon-link buttons with
 * optional badges, then opens a button's link when it is tapped. httpConnection posts the page
 * URL, session id, character level and login count. onPostCompleted Base64-decodes the reply and
 * parses it as JSON, and json2linkUrl fills the shared arrays iconLinkURL, iconLinkImg and
 * iconLinkMark. setFooter then calls setIconLinkButton, which calls setBadge for each slot.
 * Buttons are built only after iconLinkURL holds a parsed list. setCookie recomputes webFoot,
 * which gates that build, writes it as a cookie and refreshes the shared session id before the
 * next request.
 */
package jp.co.bririnix.android.connect;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.bririnix.android.connect.iconlink.IconLinkButton;
import jp.co.bririnix.android.connect.net.HttpHandler;
import jp.co.bririnix.android.connect.net.HttpTask;
import jp.co.bririnix.android.connect.net.JSONParam;
import jp.co.bririnix.android.connect.util.Base64;

import org.json.JSONObject;

/**
 * フッター表示処理を担うクラス<br>
 */
class BrowserFooter implements View.OnClickListener {

	/**
	 * ボタン数
	 */
	private static int FOOTER_MAX = 6;

	/**
	 * フッター表示倍率
	 */
	public float m_footerRate = 1.0f;

	/**
	 * フッター背景色バッジ
	 */
	private static final int FOOTER_MARK_NUMBER_MIN = 1; //!< 数字バッジ最小値
	private static final int FOOTER_MARK_NUMBER_MAX = 99; //!< 数字バッジ最大値
	private static final int FOOTER_MARK_NONE = 0x0000; //!< バッジなし

	/**
	 * The high bit 0x8000 separates word badges from numeric ones. setBadge treats any mark with
	 * this bit set as a special badge, and any other mark as a count from 1 to 99. For example,
	 * 0x8001 is NEW and 0x0005 shows the digit 5.
	 */
	private static final int FOOTER_MARK_MASK_SPECIAL = 0x8000;
	private static final int FOOTER_MARK_SP_EXCLAMATION =
								FOOTER_MARK_MASK_SPECIAL | 0x0000; //!< ！バッジ
	private static final int FOOTER_MARK_SP_NEW =
								FOOTER_MARK_MASK_SPECIAL | 0x0001; //!< NEWバッジ
	private static final int FOOTER_MARK_SP_EVENT =
								FOOTER_MARK_MASK_SPECIAL | 0x0002; //!< EVENTバッジ
	private static final int FOOTER_MARK_SP_UPDATE =
								FOOTER_MARK_MASK_SPECIAL | 0x0003; //!< UPDATEバッジ
	/**
	 * setBadge has no case for this value, so a FEVER mark hides all three badge views and shows
	 * nothing.
	 */
	private static final int FOOTER_MARK_SP_FEVER =
								FOOTER_MARK_MASK_SPECIAL | 0x0004; //!< FEVERバッジ

	/**
	 * フッター背景色種別に割り当て
	 */
	private static final int FOOTER_IMG_ERROR			= 0;	//!< ERROR
	private static final int FOOTER_IMG_GAME			= 1;	//!< ゲーム
	private static final int FOOTER_IMG_MYPAGE			= 2;	//!< マイページ
	private static final int FOOTER_IMG_SHOP			= 3;	//!< ショップ
	private static final int FOOTER_IMG_GATCHA			= 4;	//!< ガチャ
	private static final int FOOTER_IMG_COLLECTION		= 5;	//!< コレクション
	private static final int FOOTER_IMG_DIARY			= 6;	//!< 日記

	/**
	 * Numbers 7 and 8 are also rows of resID in setIconLinkButton, and row 7 uses the error
	 * images.
	 */
	private static final int FOOTER_IMG_DUMMY			= 7;	//!< 特殊：ダミー
	private static final int FOOTER_IMG_EVENT			= 8;	//!< 特殊：イベント

	/**
	 * WebJavascript：ON/OFF
	 */
	private int webFoot = 0;				//!< フッターリンクwebJavascript（0・・・OFF, 1・・・ON）


	//!< Context
	private BrowserActivity activity;		//!< Browserアクティビティ

	/**
	 * フッターアイコンリンクURL<br>
	 */
	private String iconLinkURL[];

	/**
	 * フッターアイコンリンク画像<br>
	 */
	private int iconLinkImg[];

	/**
	 * フッターアイコンリンク画像前回値<br>
	 */
	private int pastIconLinkImg[];

	/**
	 * フッターアイコンリンクマーク<br>
	 */
	private int iconLinkMark[];

	/**
	 * フッターアイコンリンク有効時のアイコン<br>
	 */
	private static final int BTN_ENABLE = 0;

	/**
	 * フッターアイコンリンク無効時のアイコン<br>
	 */
	private static final int BTN_DISABLE = 1;

	/**
	 * 受信リンクURLなしフラグ<br>
	 */
	private boolean isNoneLinkURL;

	/**
	 * 現在のURL<br>
	 */
	private String currentURL;

	/**
	 * iconlink取得失敗回数<br>
	 */
	private int connectionFailedCount;

	/**
	 * iconLink表示可否<br>
	 */
	private boolean isButtonEnable;

	//!< コンストラクタ
	/**
	 * コンストラクタ<br>
	 *
	 */
	public BrowserFooter(BrowserActivity activity) {

		// フッターリンク・webJavascript設定
		if (ProjectConfig.ENABLE_APPLICATION_FOOTER) {
			// webFoot follows the build flag until setCookie recomputes it. Only the value 1 lets
			// setFooter build the buttons.
			this.webFoot = 1;
		}
		else {
			this.webFoot = 0;
		}
		this.activity = activity;
		// Stays null until a response parses. While it is null, setFooter skips building buttons
		// and onPostCompleted hides the frame.
		this.iconLinkURL = null;
		// Slot i holds the image number for footerButton(i+1). These defaults stay until
		// json2linkUrl overwrites all six from a response.
		this.iconLinkImg = new int[FOOTER_MAX];
		this.iconLinkImg[0] = FOOTER_IMG_GAME;		// 1 -> FOOTER_IMG_GAME
		this.iconLinkImg[1] = FOOTER_IMG_MYPAGE;	// 2 -> FOOTER_IMG_MYPAGE
		this.iconLinkImg[2] = FOOTER_IMG_SHOP;		// 3 -> FOOTER_IMG_SHOP
		this.iconLinkImg[3] = FOOTER_IMG_GATCHA;	// 4 -> FOOTER_IMG_GATCHA
		this.iconLinkImg[4] = FOOTER_IMG_EVENT;		// 8 -> FOOTER_IMG_EVENT
		this.iconLinkImg[5] = FOOTER_IMG_DIARY;		// 6 -> FOOTER_IMG_DIARY
		this.pastIconLinkImg = new int[FOOTER_MAX];
		// Marks start at FOOTER_MARK_NONE, so no badge shows before the first response.
		this.iconLinkMark = new int[FOOTER_MAX];
		for (int i=0; i<FOOTER_MAX; i++) {
			this.pastIconLinkImg[i] = this.iconLinkImg[i];
			this.iconLinkMark[i] = FOOTER_MARK_NONE;
		}
		this.isNoneLinkURL = false;
		this.currentURL = null;
		this.connectionFailedCount = 0;
		this.isButtonEnable = false;
	}

	/**
	 * 有効なリンクURLかどうかをチェックする<br>
	 *
	 * @param index ボタン種別
	 * @return true:リンクURLが存在する
	 *         false:リンクURLが存在しない
	 */
	private boolean isLinkURL(int index) {
		// The index is a position in the raw URL list, and positions past its end count as having
		// no link.
		if (this.iconLinkURL == null) return false;
		return isLinkURL((index < this.iconLinkURL.length) ? this.iconLinkURL[index] : null);
	}

	/**
	 * 有効なリンクURLかどうかをチェックする<br>
	 *
	 * @param url リンクURL
	 * @return true:リンクURLが存在する
	 *         false:リンクURLが存在しない
	 */
	private boolean isLinkURL(String url) {
		// Null, empty and the literal strings "null" and "NULL" all count as no link. Any other
		// text counts as a link, even if it is not a URL.
		if (url == null) return false;
		if (url.equals("")) return false;
		if (url.equals("null")) return false;
		if (url.equals("NULL")) return false;
		return true;
	}

	/*--------------------------------------------------*
	 * OnClickListener
	 *--------------------------------------------------*/

	/**
	 * ボタンがクリックされた場合<br>
	 *
	 * @param view クリックされたView
	 */
	@Override
	public void onClick(View view) {
		DebugLog.d("Footer", "●onClick");

		// Only IconLinkButton views carry a link. isEnable and the URL were set together in
		// setIconLinkButton, and both must pass before the page is opened through
		// loadUrlWithConnectAppId.
		if (view instanceof IconLinkButton) {
			IconLinkButton iconLinkButton = (IconLinkButton) view;
			if (iconLinkButton.isEnable && this.isLinkURL(iconLinkButton.linkURL)) {
				DebugLog.d("Footer", "ClickURL=" + iconLinkButton.linkURL);
				activity.loadUrlWithConnectAppId(iconLinkButton.linkURL);
			}
		}
	}


	// ---------------------------------------------
	//    Footer Animation
	// ---------------------------------------------

	/**
	 * バッジイメージを点滅させる<br>
	 *
	 * @param imageView バッジイメージのView
	 */
	private void startFlashingAnimation(ImageView imageView) {

		// Flashing Animation
		Animation flashAnime = new AlphaAnimation(1.0f, 0.0f);
		// Fades from opaque to clear over one second. A repeat count of 15 plays it 16 times in
		// all, about 16 seconds, and RESTART jumps back to opaque at each cycle.
		flashAnime.setDuration(1000); // 1秒
		flashAnime.setFillBefore(true);
		flashAnime.setRepeatMode(Animation.RESTART);
		flashAnime.setRepeatCount(15);

		// アニメーション実行
		imageView.startAnimation(flashAnime);
	}

	/**
	 * バッジイメージのアニメーション停止<br>
	 *
	 * @param imageView バッジイメージのView
	 */
	private void startNoneAnimation(ImageView imageView) {

		// An alpha animation from 1.0 to 1.0 keeps the view fully opaque. Starting it replaces any
		// flashing animation left on the view from an earlier badge.
		Animation flashAnime = new AlphaAnimation(1.0f, 1.0f);

		// アニメーション実行
		imageView.startAnimation(flashAnime);
	}

	//!< フッター表示用
	/**
	 * フッター：バッジ表示処理<br>
	 *
	 * @param imageViews バッジイメージのViewの配列
	 * @param mark バッジ種別ID
	 * @param index ボタンのID
	 */
	private void setBadge(int imageViews[], int mark, int index) {

		// imageViews holds three ids per button, read in the order badge base, ones digit, tens
		// digit.
		ImageView markImage = (ImageView)activity.findViewById(imageViews[0]);
		ImageView num1Image = (ImageView)activity.findViewById(imageViews[1]);
		ImageView num10Image = (ImageView)activity.findViewById(imageViews[2]);

		markImage.setPadding(0, 1, 1, 0);
		num1Image.setPadding(0, 1, 1, 0);
		num10Image.setPadding(0, 1, 1, 0);

		// All three views are hidden first, so a slot redrawn on a later refresh never keeps a
		// digit or mark from its previous badge. Each branch below shows only the views it needs.
		markImage.setVisibility(View.GONE);
		num1Image.setVisibility(View.GONE);
		num10Image.setVisibility(View.GONE);


		if (mark == FOOTER_MARK_NONE) {
			return;
		}

		// Special marks use only the base image.
		if ((mark & FOOTER_MARK_MASK_SPECIAL) != 0) {

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)markImage.getLayoutParams();
			switch (mark) {
			case FOOTER_MARK_SP_EXCLAMATION:
				markImage.setImageResource(R.drawable.icon_alert);
				layoutParams.width = (int)(32 * this.m_footerRate);
				layoutParams.height = (int)(32 * this.m_footerRate);
				this.startFlashingAnimation(markImage);
				break;
			case FOOTER_MARK_SP_NEW:
				markImage.setImageResource(R.drawable.icon_new);
				layoutParams.width = (int)(48 * this.m_footerRate);
				layoutParams.height = (int)(32 * this.m_footerRate);
				markImage.setPadding(0, 2, 1, 0);
				this.startNoneAnimation(markImage);
				break;
			case FOOTER_MARK_SP_EVENT:
				markImage.setImageResource(R.drawable.icon_event);
				layoutParams.width = (int)(60 * this.m_footerRate);
				layoutParams.height = (int)(32 * this.m_footerRate);
				markImage.setPadding(0, 2, 1, 0);
				this.startNoneAnimation(markImage);
				break;
			// UPDATE keeps whatever layout size the view already has, because no width or height
			// is set here.
			case FOOTER_MARK_SP_UPDATE:
				markImage.setImageResource(R.drawable.icon_update);
				markImage.setPadding(0, 2, 1, 0);
				this.startNoneAnimation(markImage);
				break;
			default:
				return;
			}

			// Sizes scale with m_footerRate. At a rate of 1.5, the EVENT badge becomes 90 by 48
			// pixels.
			markImage.setLayoutParams(layoutParams);
			markImage.setVisibility(View.VISIBLE);
			markImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return;
		}

		// Non-special marks outside 1..99, such as 100 or 150, leave every badge view hidden.
		if ((mark < FOOTER_MARK_NUMBER_MIN) || (FOOTER_MARK_NUMBER_MAX < mark)) {
			return;
		}

		// 数字表示処理

		int num1 = 0;
		int num10 = 0;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)markImage.getLayoutParams();
		// One digit uses the narrow base and two digits use the wider 42-unit base. For example,
		// mark 37 gives num10 = 3 and num1 = 7.
		if (mark < 10) {
			markImage.setImageResource(R.drawable.icon_base01);
			layoutParams.width = (int)(32 * this.m_footerRate);
			layoutParams.height = (int)(32 * this.m_footerRate);
			num1 = mark;
		}
		else {
			num10 = mark/10;
			num1 = mark%10;
			markImage.setImageResource(R.drawable.icon_base02);
			layoutParams.width = (int)(42 * this.m_footerRate);
			layoutParams.height = (int)(32 * this.m_footerRate);
		}
		this.startNoneAnimation(markImage);
		markImage.setLayoutParams(layoutParams);
		markImage.setVisibility(View.VISIBLE);
		markImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		switch (num1) {
			case 0:
				num1Image.setImageResource(R.drawable.icon_0);
				break;
			case 1:
				num1Image.setImageResource(R.drawable.icon_1);
				break;
			case 2:
				num1Image.setImageResource(R.drawable.icon_2);
				break;
			case 3:
				num1Image.setImageResource(R.drawable.icon_3);
				break;
			case 4:
				num1Image.setImageResource(R.drawable.icon_4);
				break;
			case 5:
				num1Image.setImageResource(R.drawable.icon_5);
				break;
			case 6:
				num1Image.setImageResource(R.drawable.icon_6);
				break;
			case 7:
				num1Image.setImageResource(R.drawable.icon_7);
				break;
			case 8:
				num1Image.setImageResource(R.drawable.icon_8);
				break;
			case 9:
				num1Image.setImageResource(R.drawable.icon_9);
				break;
			default:
				break;
		}
		this.startNoneAnimation(num1Image);
		layoutParams = (RelativeLayout.LayoutParams)num1Image.getLayoutParams();
		layoutParams.width = (int)(32 * this.m_footerRate);
		layoutParams.height = (int)(32 * this.m_footerRate);
		num1Image.setLayoutParams(layoutParams);
		num1Image.setVisibility(View.VISIBLE);
		num1Image.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Single-digit counts stop here, so the tens view stays hidden.
		if (mark < 10) {
			return;
		}

		switch (num10) {
			case 0:
				num10Image.setImageResource(R.drawable.icon_0);
				break;
			case 1:
				num10Image.setImageResource(R.drawable.icon_1);
				break;
			case 2:
				num10Image.setImageResource(R.drawable.icon_2);
				break;
			case 3:
				num10Image.setImageResource(R.drawable.icon_3);
				break;
			case 4:
				num10Image.setImageResource(R.drawable.icon_4);
				break;
			case 5:
				num10Image.setImageResource(R.drawable.icon_5);
				break;
			case 6:
				num10Image.setImageResource(R.drawable.icon_6);
				break;
			case 7:
				num10Image.setImageResource(R.drawable.icon_7);
				break;
			case 8:
				num10Image.setImageResource(R.drawable.icon_8);
				break;
			case 9:
				num10Image.setImageResource(R.drawable.icon_9);
				break;
			default:
				break;
		}
		this.startNoneAnimation(num10Image);
		layoutParams = (RelativeLayout.LayoutParams)num10Image.getLayoutParams();
		layoutParams.width = (int)(32 * this.m_footerRate);
		layoutParams.height = (int)(32 * this.m_footerRate);
		// The right margin of 12 scaled units offsets the tens digit from the ones digit, which
		// has the same size but no margin.
		layoutParams.setMargins(0, 0, (int)(12 * this.m_footerRate), 0);
		num10Image.setLayoutParams(layoutParams);
		num10Image.setVisibility(View.VISIBLE);
		num10Image.setScaleType(ImageView.ScaleType.FIT_CENTER);


		return;
	}
	/**
	 * フッター：リンク数分ボタン&バッジを定義しイメージ表示する<br>
	 *
	 * <br>
	 * @return true:IconLink表示可
	 */
	private boolean setIconLinkButton() {

		// Rows are indexed by image number, and the columns are BTN_ENABLE and BTN_DISABLE.
		// Numbers 0 and 7 both map to the error images.
		final int resID[][] = {
				{R.drawable.button_error, R.drawable.subiconlink_error_lock}, // 0
				{R.drawable.button_game, R.drawable.subiconlink_101_lock}, //1
				{R.drawable.button_mypage, R.drawable.subiconlink_102_lock}, //2
				{R.drawable.button_shop, R.drawable.subiconlink_103_lock}, //3
				{R.drawable.button_gacha, R.drawable.subiconlink_104_lock}, //4
				{R.drawable.button_collection, R.drawable.subiconlink_105_lock}, //5
				{R.drawable.button_diary, R.drawable.subiconlink_106_lock}, //6
				{R.drawable.button_error, R.drawable.subiconlink_error_lock}, //7
				{R.drawable.button_event, R.drawable.subiconlink_108_lock} //8
		};

		final int buttonIds[] = {
				R.id.footerButton1,
				R.id.footerButton2,
				R.id.footerButton3,
				R.id.footerButton4,
				R.id.footerButton5,
				R.id.footerButton6
		};
		// Row i holds the three badge view ids for button i, in the order setBadge reads them.
		final int markImageIds[][] = {
				{R.id.footerBadge1_1, R.id.footerBadge1_2, R.id.footerBadge1_3},
			    {R.id.footerBadge2_1, R.id.footerBadge2_2, R.id.footerBadge2_3},
			 	{R.id.footerBadge3_1, R.id.footerBadge3_2, R.id.footerBadge3_3},
			 	{R.id.footerBadge4_1, R.id.footerBadge4_2, R.id.footerBadge4_3},
			 	{R.id.footerBadge5_1, R.id.footerBadge5_2, R.id.footerBadge5_3},
			    {R.id.footerBadge6_1, R.id.footerBadge6_2, R.id.footerBadge6_3}
		};

		IconLinkButton imgBtn;
		boolean isLink = false;
		int linkNotCount = 0;

		// iconLinkURL[0] はデフォルト設定のため、ボタンには1番目以降を割り当てる
		for (int i=0; i<FOOTER_MAX; i++) {
			// iconLinkURL must hold at least seven entries. json2linkUrl always builds exactly
			// seven, with "def" at index 0, so url1..url6 fill buttons 1..6.
			String url = this.iconLinkURL[i+1];
			isLink = this.isLinkURL(url);
			imgBtn = (IconLinkButton)activity.findViewById(buttonIds[i]);
			imgBtn.linkURL = url;
			int linkImgNo = this.iconLinkImg[i];
			// Numbers from 101 up are shifted down by 100, so 103 selects shop row 3. Numbers up
			// to 100 are used as they are, and anything outside 0..8 then falls back to row 0.
			if (this.iconLinkImg[i] >= 101) {
				// デザインアイコンを取得
				linkImgNo = this.iconLinkImg[i] - 100;
			}
			// Numbers without a row in resID fall back to 0, the error image.
			if ((linkImgNo < 0) || (linkImgNo >= resID.length)) {
				DebugLog.e("BrowserFooter", "linkImgNo error: linkImgNo=" + linkImgNo);
				linkImgNo = 0;
			}

			DebugLog.d("BrowserFooter", "linkImgNo=" + linkImgNo);

			// A slot without a link shows the lock image, and its badge is cleared whatever mark
			// the server sent.
			if (isLink) {
				imgBtn.setImageResource(resID[linkImgNo][BTN_ENABLE]);
			}
			else {
				imgBtn.setImageResource(resID[linkImgNo][BTN_DISABLE]);
			}
			imgBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// isEnable and clickability follow the same link test that onClick repeats, so a
			// locked button ignores taps.
			imgBtn.isEnable = isLink;
			imgBtn.setClickable(isLink);
			imgBtn.setOnClickListener(this);
			if (isLink) {
				this.setBadge(markImageIds[i], this.iconLinkMark[i], buttonIds[i]);
			}
			else {
				this.setBadge(markImageIds[i], FOOTER_MARK_NONE, buttonIds[i]);
				linkNotCount++;
			}
		}

		//       全てリンクURLなしの場合、falseを返却
		if(linkNotCount >= FOOTER_MAX){
			return false;
        }
		return true;
	}


	/**
	 * フッター表示<br>
	 *
	 */
	public void setFooter() {
		FrameLayout footer = (FrameLayout)activity.findViewById(R.id.layout_iconlink_base);

		// Buttons are rebuilt only while webFoot is 1 and a URL list exists. Otherwise
		// isButtonEnable keeps its previous value, and the frame is still made visible.
		if(this.webFoot == 1){
			if (this.iconLinkURL != null) {
				this.isButtonEnable = this.setIconLinkButton();
			}
		}
		DebugLog.d("BrowserFooter", "footer visible = " + this.isButtonEnable);
		// The frame is shown even when every slot is locked. isButtonEnable records whether any
		// slot has a link, but it does not control visibility here.
		footer.setVisibility(View.VISIBLE);
	}

	// Footer表示部分の再描画
	public void setDispFooter() {
		// Only shows the frame again. Buttons and badges keep their last drawn state.
		FrameLayout footer = (FrameLayout)activity.findViewById(R.id.layout_iconlink_base);
		footer.setVisibility(View.VISIBLE);
	}

	// リンクボタンの有効・無効取得
	public boolean isButtonEnable() {
		return this.isButtonEnable;
	}


	// ---------------------------------------------
	//    IconLinkJson
	// ---------------------------------------------

	/**
	 * フッター：Json形式文字列をフッター表示データに変換する<br>
	 *
	 * @param jsonParam JSONデータ
	 * @return urlList URLリストが入った配列データ
	 */
	private String[] json2linkUrl(JSONParam jsonParam) {

		// 配列の一番目はデフォルト設定のアイコン
		JSONObject jsonObjectData = jsonParam.getJSONObject("data");
		// Every value is read from the nested "data" object of the parsed response.
		JSONParam jsonParamData = new JSONParam(jsonObjectData);
		// Index 0 is the "def" entry and never goes to a button.
		String urlList[] = {
				jsonParamData.getResponseData("def"),
				jsonParamData.getResponseData("url1"),
				jsonParamData.getResponseData("url2"),
				jsonParamData.getResponseData("url3"),
                jsonParamData.getResponseData("url4"),
				jsonParamData.getResponseData("url5"),
                jsonParamData.getResponseData("url6") };

		// Image numbers and marks are written straight into the fields. They change here, while
		// iconLinkURL is assigned only after this method returns.
		this.iconLinkImg[0] = jsonParamData.getResponseInteger("img1");
		this.iconLinkImg[1] = jsonParamData.getResponseInteger("img2");
		this.iconLinkImg[2] = jsonParamData.getResponseInteger("img3");
		this.iconLinkImg[3] = jsonParamData.getResponseInteger("img4");
		this.iconLinkImg[4] = jsonParamData.getResponseInteger("img5");
		this.iconLinkImg[5] = jsonParamData.getResponseInteger("img6");

		// バッジ情報取得
		this.iconLinkMark[0] = jsonParamData.getResponseHexInteger("mark1");
		this.iconLinkMark[1] = jsonParamData.getResponseHexInteger("mark2");
		this.iconLinkMark[2] = jsonParamData.getResponseHexInteger("mark3");
		this.iconLinkMark[3] = jsonParamData.getResponseHexInteger("mark4");
		this.iconLinkMark[4] = jsonParamData.getResponseHexInteger("mark5");
		this.iconLinkMark[5] = jsonParamData.getResponseHexInteger("mark6");
		DebugLog.d("Footer", "iconLinkMark[0]:" + iconLinkMark[0]);
		DebugLog.d("Footer", "iconLinkMark[1]:" + iconLinkMark[1]);
		DebugLog.d("Footer", "iconLinkMark[2]:" + iconLinkMark[2]);
		DebugLog.d("Footer", "iconLinkMark[3]:" + iconLinkMark[3]);
		DebugLog.d("Footer", "iconLinkMark[4]:" + iconLinkMark[4]);
		DebugLog.d("Footer", "iconLinkMark[5]:" + iconLinkMark[5]);

		return urlList;
	}





	// ---------------------------------------------
	//    onPageStarted
	// ---------------------------------------------

	/**
	 * 次のページへの遷移前処理<br>
	 *
	 * <br>
	 * Cookieセット
	 * @param url URL
	 */
	public void setCookie(String url) {

		// フッターリンク・webJavascript設定
		if( ProjectConfig.ENABLE_APPLICATION_FOOTER){
			// webFoot is 1 only when the build flag is on and isNoneLinkURL is false. This value
			// goes into the webfoot cookie below and gates setFooter.
			this.webFoot = 1;
			if (this.isNoneLinkURL) {
				this.webFoot = 0;
			}
		}
		else{
			this.webFoot = 0;
		}

		// 接続先ドメインのクッキーにwebJavascriptをセットする
		String domain = "domain=" + UrlString.getSendCookieConnectDomainName() + "; path=/";
		CookieManager cookieManager = CookieManager.getInstance();
		String strCookie = cookieManager.getCookie(url);

		// Reading the page's cookies first refreshes the shared session id, which httpConnection
		// later posts as connect_session_id.
		ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();
		manager.parseCookie(strCookie);

		// The cookie string looks like "webfoot=1; domain=<connect domain>; path=/" and is set
		// against the page URL.
		String footerCookie = "webfoot=" + this.webFoot + "; " + domain;
		DebugLog.d("Footer", "shouldOverrideUrlLoading Cookie webFoot:" + this.webFoot + "/" + manager.getSessionId());
		cookieManager.setCookie(url, footerCookie);
	}





	/**
	 * ログイン回数を取得<br>
	 *
	 * @return login_count ログイン回数 (取得できないとき：1)
	 */
	private int getLoginCount() {
		String loginCount = null;

		CookieManager cookieManager = CookieManager.getInstance();
		// The login count is read from the connect domain's cookies through an http URL, not from
		// the page URL.
		String httpUrl = "http://" + UrlString.getSendCookieConnectDomainName();
		String strCookie = cookieManager.getCookie(httpUrl);
		loginCount = ConnectSessionIdManager.getInstance().getCookieValue(strCookie, "login_count");
		DebugLog.d("Footer", "getLoginCount() : " + loginCount);

		// A missing cookie gives 1. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		if (loginCount != null) {
			return Integer.parseInt(loginCount);
		}
		else {
			return 1;
		}
	}



	/**
	 * フッター情報取得のHTTP通信
	 *
	 * @param crntUrl URL
	 */
	public void httpConnection(final String crntUrl) {

		// フッターアイコンリンク有効時のみ動作する
		if (ProjectConfig.ENABLE_APPLICATION_FOOTER) {
			// Stored on each call. The retry below uses its own captured crntUrl instead.
			this.currentURL = crntUrl;

			try {

				String encodeUrl = URLEncoder.encode( crntUrl, "UTF-8");
				String postUrl = UrlString.URL_FOOTER_REGIST[UrlString.urlBase] + "&connect_app_id=" + this.activity.getConnectAppId() + "&url=" + encodeUrl;
				DebugLog.d("Footer", "postUrl : " + postUrl);

				HttpTask httpTask = new HttpTask(null, postUrl, new HttpHandler() {
					/*--------------------------------------------------*
					 * HttpHandler
					 *--------------------------------------------------*/

					@Override
					public void onPostCompleted(String retval) {
						try {
							if (retval == null) {
								DebugLog.e("BrowserFooter", "error::response = null");
							}
							else if (retval.length() < 4) {
								DebugLog.e("BrowserFooter", "error::response = " + retval);
							}
							else {
								// The body is Base64-decoded and turned into a String with the
								// platform default charset before JSON parsing.
								byte[] decoded = Base64.decode(retval);
								retval = new String(decoded);
								JSONParam jsonParam = new JSONParam();
								DebugLog.d("Footer", "response : " + retval);
								// If parsing fails, iconLinkURL keeps its previous list.
								if (jsonParam.setParam(retval)) {
									iconLinkURL = json2linkUrl(jsonParam);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						//アイコンリンク処理
						setFooter();
						// Any completed request resets the retry count, even if its body could not
						// be used.
						connectionFailedCount = 0;

						// The frame is hidden only while no response has ever parsed successfully.
						if (iconLinkURL == null) {
							FrameLayout footer = (FrameLayout)	activity.findViewById(R.id.layout_iconlink_base);
							footer.setVisibility(View.GONE);
						}
					}


					@Override
					public void onPostFailed(String errormessage) {
						// One retry is allowed. The first failure runs httpConnection again with
						// the same URL. A second failure shows the footer with the data it already
						// has and resets the count.
						if( 1 <= connectionFailedCount )
						{
							// リトライ済みの場合はそのままフッター表示
							setFooter();
							connectionFailedCount = 0;
						}
						else {
							// フッター情報取得のリトライ
							httpConnection(crntUrl);
							connectionFailedCount++;
						}
					}
				});
				// ConnectSessionId
				httpTask.addPostParam(
						"connect_session_id",
						ConnectSessionIdManager.getInstance().getSessionId());

				// マックスキャラレベル
				int maxLevel = this.activity.getMaxCharaLevel(crntUrl);
				httpTask.addPostParam(
						"max_character_level",
						"" + maxLevel);
                //HTTPS化フラグ追加
                httpTask.addPostParam(
                        "convert_https",
                        "1");

				// ログイン回数
				int loginCount = this.getLoginCount();
				httpTask.addPostParam(
						"login_count",
						"" + loginCount);

				DebugLog.d("BrowserFooter", "httpConnection maxlevel = " + maxLevel + ": loginCount = " + loginCount);

				// login_count is sent both as a post parameter and as a cookie on the request.
				httpTask.setCookieParam("login_count", "" + loginCount);
				httpTask.execute();



			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			// With the build flag off, no request is made and the frame is hidden.
			FrameLayout footer = (FrameLayout)	activity.findViewById(R.id.layout_iconlink_base);
			footer.setVisibility(View.GONE);
		}
	}



}
