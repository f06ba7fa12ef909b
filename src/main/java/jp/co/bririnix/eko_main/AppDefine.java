/*
 * Maps an integer URL index to a page address for the current server environment. Three parallel
 * tables hold the production, staging and development addresses at the same positions. getUrl
 * picks one table by comparing UrlString.urlBase against UrlString.URL_BASE_REAL and URL_BASE_STG,
 * then puts the caller's site id in place of each <SITE_ID> placeholder. The public URL_INDEX_*
 * fields name positions in those tables. getUrl checks the index only against the production
 * table's length, so the three tables must keep the same length and order; each now has 49
 * entries.
 */
package jp.co.bririnix.eko_main;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.UrlString;

public class AppDefine {
	
	// URLインデックス
	public static int URL_INDEX_HOME_GLOBAL = 39;
	/**
	 * Position 13 in every table is the play log page, whose address ends in an empty cid=
	 * parameter; getUrl returns it with nothing after cid= and appends no id itself.
	 */
	public static int URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END = 13;
	/**
	 * Position 36 holds only the bare index.php? path, with no query parameters, in all three
	 * tables.
	 */
	public static int URL_INDEX_TEAM_EVENT = 36;
	/**
	 * Position 41 is the same external gateway address in every table, apart from http versus
	 * https in staging; it has no <SITE_ID> placeholder, so the siteId argument has no effect on
	 * it.
	 */
	public static int URL_INDEX_TSTORE = 41;

	/**
	 * Production addresses, indexed by the URL_INDEX_* values; for example URL_INDEX_HOME_GLOBAL,
	 * 39, selects the ToHome entry and 40 the event announcement entry. Positions 29 to 35 are
	 * empty strings, so getUrl returns "" for them just as it does for an out-of-range index, and
	 * a caller cannot tell the two cases apart from the result alone.
	 */
	private static String[] REAL_URLS = {
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://avatar.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",
		"https://avatar.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=CharaList",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Eko&leafId=PlayGuide",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://sns.example/index_sns.php?branchId=BASE_Comment&leafId=CommentList&siteId=<SITE_ID>",
		"https://app.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekogacha&siteId=<SITE_ID>",
		"https://app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"https://app.example/rpgk/index.php?",
		"https://app.example/rpgk/index.php?branchId=Eko&leafId=Others",
		"https://app.example/rpgk/index.php?branchId=Eko&leafId=Collection",
		"https://app.example/rpgk//index.php?branchId=Location&leafId=ToHome",
		"https://app.example/rpgk/index.php?branchId=Event&leafId=EventAnnouncement",
		"https://m.theappsplay.com/gateway/application/YOUR_TSTORE_APP_ID/enter.do",
		"https://portal.example/index.php?siteId=<SITE_ID>" + "&branchId=App&leafId=AppList" + 
				"&bid=Location&lid=ToAvatar&page=app_list" + "&jump-no=site-ja08" + "&connect_app_id=",
		"https://app.example/rpgk/index.php?branchId=News&lid=PadRecommend",
		"https://app.example/rpgk/index.php?branchId=Search&leafId=ElemedalIndex&type=medal",
		"https://app.example/rpgk/index.php?branchId=Search&leafId=Index",
		"https://app.example/rpgk/index.php?branchId=Bbs&leafId=BbsIndex&MyPageMenu=15",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToSns&page=my_circle",
		"https://app.example/rpgk/index.php?branchId=Location&leafId=ToSns&page=diary_form" 
		};

	/**
	 * Development addresses at the same positions as REAL_URLS. Several entries here use the short
	 * bid and lid query names where the production entry uses branchId and leafId, and the avatar
	 * and comment entries point at other paths. An edit to one table does not carry over to the
	 * others, so each table has to be changed at the same position by hand.
	 */
	private static String[] DEV_URLS = {
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"https://dev-common.example/avatar/index_avatar.php?siteId=<SITE_ID>&bid=General&lid=Index",
		"https://dev-common.example/avatar/index_avatar.php?siteId=<SITE_ID>&bid=General&lid=Index",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?branchId=Profile&leafId=CharaList",
		"https://dev-app.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Eko&lid=PlayGuide",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-common.example/sns/index.php?siteId=<SITE_ID>&branchId=BASE_Comment&leafId=CommentList",
		"https://dev-app.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"https://dev-app.example/rpgk/index.php?bid=Location&lid=ToAvatar&page=ekogacha&siteId=<SITE_ID>",
		"https://dev-app.example/rpgk/index.php?bid=Profile&lid=MyPage",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"https://dev-app.example/rpgk/index.php?",
		"https://dev-app.example/rpgk/index.php?branchId=Eko&leafId=Others",
		"https://dev-app.example/rpgk/index.php?branchId=Eko&leafId=Collection",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToHome", // home
		"https://dev-app.example/rpgk/index.php?branchId=Event&leafId=EventAnnouncement", // inf
		"https://m.theappsplay.com/gateway/application/YOUR_TSTORE_APP_ID/enter.do", // tstore
		"https://dev-common.example/connect/index.php?siteId=<SITE_ID>" + "&branchId=App&leafId=AppList" + 
				"&bid=Location&lid=ToAvatar&page=app_list" + "&jump-no=site-ja08" + "&connect_app_id=",
		"https://dev-app.example/rpgk/index.php?branchId=News&lid=PadRecommend",
		"https://dev-app.example/rpgk/index.php?branchId=Search&leafId=ElemedalIndex&type=medal",
		"https://dev-app.example/rpgk/index.php?branchId=Search&leafId=Index",
		"https://dev-app.example/rpgk/index.php?branchId=Bbs&leafId=BbsIndex&MyPageMenu=15",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToSns&page=my_circle",
		"https://dev-app.example/rpgk/index.php?branchId=Location&leafId=ToSns&page=diary_form" 
		};

	/**
	 * Staging addresses at the same positions, using plain http instead of https. Positions 46 and
	 * 47 here hold the MyPage address, while the other two tables hold the board and circle pages
	 * there, so the same index can open different pages depending on the environment.
	 */
	private static String[] STG_URLS = {
		"http://stage-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekoshop&siteId=<SITE_ID>",
		"http://avatar.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",
		"http://avatar.example/avatar_ml/index_avatar_ml.php?branchId=General&leafId=Index&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=CharaList",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=PlayLogView&cid=",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Eko&leafId=PlayGuide",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://sns.example/index_sns.php?branchId=BASE_Comment&leafId=CommentList&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk//index.php?branchId=Location&leafId=ToBuyPoint",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Location&leafId=ToAvatar&page=ekogacha&siteId=<SITE_ID>",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"",
		"",
		"",
		"",
		"",
		"",
		"",
		"http://stage-app.example/rpgk/index.php?",
		"http://stage-app.example/rpgk/index.php?branchId=Eko&leafId=Others",
		"http://stage-app.example/rpgk/index.php?branchId=Eko&leafId=Collection",
		"http://stage-app.example/rpgk//index.php?branchId=Location&leafId=ToHome", // home
		"http://stage-app.example/rpgk/index.php?branchId=Event&leafId=EventAnnouncement", // inf
		"http://m.theappsplay.com/gateway/application/YOUR_TSTORE_APP_ID/enter.do", // tstore
		"http://portal.example/index.php?siteId=<SITE_ID>" + "&branchId=App&leafId=AppList" + 
				"&bid=Location&lid=ToAvatar&page=app_list" + "&jump-no=site-ja08" + "&connect_app_id=",
		"http://stage-app.example/rpgk/index.php?branchId=News&lid=PadRecommend",
		"http://stage-app.example/rpgk/ja/index_rpgk.php?branchId=Search&leafId=ElemedalIndex&type=medal",
		"http://stage-app.example/rpgk/index.php?branchId=Search&leafId=Index",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://stage-app.example/rpgk/index.php?branchId=Profile&leafId=MyPage",
		"http://app.example/rpgk/index.php?branchId=Location&leafId=ToSns&page=diary_form" 
		};

	/**
	 * Returns the address for url_index from the table chosen by the current environment, with
	 * every <SITE_ID> replaced by siteId. Example: with UrlString.urlBase equal to URL_BASE_REAL,
	 * getUrl(0, "7") yields the ekoshop address ending in siteId=7, while getUrl(49, "7") logs a
	 * message and returns "".
	 */
	public static String getUrl(int url_index, String siteId) {
		String url;
		// Guards only the upper bound, and only against REAL_URLS; this covers the other tables
		// only while all three keep the same length. A negative url_index passes this check, and
		// the array access below then throws ArrayIndexOutOfBoundsException.
		if (url_index >= REAL_URLS.length) {
			DebugLog.d("AppDefine", "url_index out of bounds");
			return "";
		}
		// urlBase is read on every call, so changing UrlString.urlBase at run time changes which
		// table later calls use. Any value other than the real or staging constant falls through
		// to the development table.
		if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
			url = REAL_URLS[url_index];
		} else if (UrlString.urlBase == UrlString.URL_BASE_STG) {
			url = STG_URLS[url_index];
		} else {
			url = DEV_URLS[url_index];
		}

		// String.replace swaps every occurrence, and entries without the placeholder come back
		// unchanged. The "" + siteId concatenation turns a null siteId into the text "null" rather
		// than throwing.
		url = url.replace("<SITE_ID>", "" + siteId);
		return url;
	}
}
