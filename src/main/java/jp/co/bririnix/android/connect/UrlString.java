/*
 * Holds the endpoint URLs and cookie domains for three server environments and picks one entry
 * from each table through the shared static index urlBase. Every table is a three-entry array in
 * the same order: release, staging, then test. Setting urlBase once therefore switches every
 * getter together, and since nothing is cached, a later change takes effect on the next call. The
 * helper methods also append the app id to a URL query and the session id to POST data.
 */
package jp.co.bririnix.android.connect;

import java.net.URLEncoder;

public class UrlString {
	/**
	 * Index values for urlBase; they match the positions 0, 1 and 2 used by every table below.
	 */
	public static final int URL_BASE_REAL = 0;
	public static final int URL_BASE_STG = 1;
	public static final int URL_BASE_DEV = 2;
	/**
	 * Read by every getter on each call; a value outside 0 to 2 makes the next lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int urlBase = URL_BASE_REAL;
	
	public static final String[] URL_CONNECT_LOGINTOP = {
			// 本番リリース(0)
			"https://service-portal.example/index.php?branchId=Login&leafId=LoginTop",
			// ステージング(1)
			"https://service-portal.example/index.php?branchId=Login&leafId=LoginTop",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect/index.php?branchId=Login&leafId=LoginTop" };
	
	public static final String[] URL_CONNECT_AFFILIATE = {
			// 本番リリース(0)
			"http://aff-pc.company-host.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8",
			// ステージング(1)
			"http://aff-pc.company-host.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8",
			// テスト環境(2)
			"https://dev-server.company-host.example/aff_front/index.php?bid=AffFrontRegist&lid=AffFrontCompLog&Care=8" };

	public static final String[] URL_CONNECT_INVITE = { 
			// 本番リリース(0)
			"https://service-portal.example/index.php?branchId=General&leafId=FirstView",
			// ステージング(1)
			"http://service-portal.example/index.php?branchId=General&leafId=FirstView",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect/index.php?branchId=General&leafId=FirstView" };
	
	/**
	 * Query and POST parameter names; the add methods search for these exact names so they never
	 * add a parameter twice.
	 */
	public static final String URL_REQUEST_PARAM_CONNECT_APP_ID = "connect_app_id";
	public static final String URL_REQUEST_PARAM_CONNECT_SESSION_ID = "connect_session_id";

	public static final String[] URL_USE_APPLI_LOG_API = {
			// 本番リリース(0)
			"https://api1.service-portal.example/index_api.php?branchId=ApplicationApi&leafId=AddApp",
			// ステージング(1)
			"http://api1.service-portal.example/index_api.php?branchId=ApplicationApi&leafId=AddApp",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=AddApp"};

	public static final String[] URL_STARTED_LOG_API = {
			// 本番リリース(0)
			"https://api1.service-portal.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
			// ステージング(1)
			"http://api1.service-portal.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect_api/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog"};

	public static final String[] URL_INVITE_FROM_ADDRESS = {
			// 本番リリース(0)
			"https://service-portal.example/ja/index.php?branchId=Invite&leafId=InviteFriendInput",
			// ステージング(1)
			"https://service-portal.example/ja/index.php?branchId=Invite&leafId=InviteFriendInput",
			// テスト環境(2)
			"https://dev-server.company-host.example/php-5.3.5/connect/ja/index.php?branchId=Invite&leafId=InviteFriendInput"};

	public static final String[] URL_AUTO_LOGIN_SEND_POST_DATA = {
			// 本番リリース(0)
			"https://service-portal.example/ja/index.php?branchId=Relay&leafId=Auth",
			// ステージング(1)
			"https://service-portal.example/ja/index.php?branchId=Relay&leafId=Auth",
			// テスト環境(2)
			"https://dev-server.company-host.example/php-5.3.5/connect/ja/index.php?branchId=Relay&leafId=Auth"};
	
	public static final String[] URL_GOOGLE_AUTH_API = {
			// 本番リリース(0)
			"https://service-portal.example/ja/index.php?branchId=Relay&leafId=GoogleAuth",
			// ステージング(1)
			"http://service-portal.example/ja/index.php?branchId=Relay&leafId=GoogleAuth",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect/ja/index.php?branchId=Relay&leafId=GoogleAuth" };

	public static final String[] URL_PUSH_REGIST = {
			// 本番リリース(0)
			"https://api1.service-portal.example/index_api.php?branchId=ApplicationApi&leafId=PushRegister",
			// ステージング(1)
			"http://api1.service-portal.example/index_api.php?branchId=ApplicationApi&leafId=PushRegister",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect_api/index_api.php?branchId=ApplicationApi&leafId=PushRegister" };

	public static final String[] URL_FOOTER_REGIST = {
			// 本番リリース(0)
			"https://app-sp.service-portal.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData",
			// ステージング(1)
			"http://app-cb.service-portal.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData",
			// テスト環境(2)
			"https://app-dev.company-host.example/rpgk/index_rpgk_api.php?branchId=ApplicationApi&leafId=GetCommonFooterData" };
	
	public static final String[] URL_AGREEMENT = {
			// 本番リリース(0)
			"https://app-sp.service-portal.example/rpgk/index_rpgk.php?branchId=Contract&leafId=Index2",
			// ステージング(1)
			"http://app-cb.service-portal.example/rpgk/index_rpgk.php?branchId=Contract&leafId=Index2",
			// テスト環境(2)
			"https://app-dev.company-host.example/rpgk/index_rpgk.php?branchId=Contract&leafId=Index2" };
	
	/**
	 * Bare host names, not URLs, kept in the same release, staging, test order as the URL tables.
	 */
	public static final String[] SEND_COOKIE_CONNECT_DOMAIN_NAME = {
			// 本番リリース(0)
			"service-portal.example",
			// ステージング(1)
			"service-portal.example",
			// テスト環境(2)
			"dev-server.company-host.example" };

	public static final String[] SEND_COOKIE_APP_DOMAIN_NAME = {
			// 本番リリース(0)
			"app-sp.service-portal.example",
			// ステージング(1)
			"app-cb.service-portal.example",
			// テスト環境(2)
			"app-dev.company-host.example" };

	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH = {
			// 本番リリース(0)
			"https://api1.service-portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=Push",
			// ステージング(1)
			"http://api1.service-portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=Push",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=Push"};

	public static final String[] SEND_PUSH_NOTIFICATION_TOUCH_LOGIN = {
			// 本番リリース(0)
			"https://api1.service-portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin",
			// ステージング(1)
			"http://api1.service-portal.example/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin",
			// テスト環境(2)
			"https://dev-server.company-host.example/connect_api/index_api.php?branchId=SurveyLoggerApi&leafId=PushLogin"};

	/**
	 * Returns the login top URL for the environment chosen by urlBase and logs it.
	 */
	public static String getUrlConnectTop(String targetId) {
		String url = URL_CONNECT_LOGINTOP[urlBase];
		DebugLog.d("UrlString_getUrlConnectTop", "url=" + url);
		return url;
	}

	/**
	 * Builds an entry URL that nests one page inside another: the invite page gets connect_app_id
	 * appended, and the whole invite URL becomes the url parameter of the affiliate URL, after
	 * SiteID. For appId 7 and siteId S the tail reads "&SiteID=S&url=" followed by the encoded
	 * invite URL.
	 */
	public static String getUrlConnectFirstViewOfEntryRoute(String appId,
			String siteId) {
		String url_invite = URL_CONNECT_INVITE[urlBase];
		url_invite = url_invite + "&" + URL_REQUEST_PARAM_CONNECT_APP_ID + "="	+ appId;
		// Encoding comes after the app id is appended, so its "&" and "=" are escaped too (":" to
		// %3A, "/" to %2F, "?" to %3F, "&" to %26, "=" to %3D), and the nested query survives as
		// one value; siteId is appended unencoded.
		url_invite = URLEncoder.encode(url_invite);
		String url = URL_CONNECT_AFFILIATE[urlBase]; 
		url = url + "&SiteID=" + siteId + "&url=" + url_invite;
		DebugLog.d("getUrlConnectFirstViewOfEntryRoute", "url=" + url);
		return url;
	}

	public static String getUrlStartedAppLog() {
		String url = URL_STARTED_LOG_API[urlBase];
		DebugLog.d("getUrlStartedAppLog", "url=" + url);
		return url;
	}

	/**
	 * These getters are plain lookups into their table at urlBase, with nothing appended.
	 */
	public static String getUrlInviteFromAddress() {
		return URL_INVITE_FROM_ADDRESS[urlBase];
	}

	public static String getUrlAutoLoginSendPostData() {
		return URL_AUTO_LOGIN_SEND_POST_DATA[urlBase];
	}

	public static String getSendCookieConnectDomainName() {
		return SEND_COOKIE_CONNECT_DOMAIN_NAME[urlBase];
	}

	public static String getSendCookieAppDomainName() {
		return SEND_COOKIE_APP_DOMAIN_NAME[urlBase];
	}
	
	/**
	 * Adds connect_app_id=appId to url unless that name already appears anywhere in it; url must
	 * not be null, since contains is called on it directly.
	 */
	public static String addConnectAppId(String url, String appId) {
		DebugLog.d("UrlString_addConnectAppId", "before url=" + url);
		if (!url.contains(URL_REQUEST_PARAM_CONNECT_APP_ID)) {
			if (url.contains("?")) {
				url += "&";
				DebugLog.d("UrlString_addConnectAppId", "パラメータが2つ以上");
			}else{
				url += "?";
				DebugLog.d("UrlString_addConnectAppId", "パラメータが1つ");
			}
			url += URL_REQUEST_PARAM_CONNECT_APP_ID + "="	+ appId;
		}
		DebugLog.d("UrlString_addConnectAppId", "after url=" + url);
		return url;
	}

	/**
	 * Appends connect_session_id, read from the ConnectSessionIdManager singleton, to form-style
	 * POST data and returns the bytes for a request body.
	 */
	public static byte[] addConnectSessionId(String postData) {
		ConnectSessionIdManager session = ConnectSessionIdManager.getInstance();
		String connectSessionId = session.getSessionId();
		String param = postData;
		// Null input is treated as empty, so the result is then just the single pair
		// connect_session_id=<id>.
		if (param == null) {
			param = "";
		}
		DebugLog.d("UrlString_addConnectSessionId", "before postData=" + param);
		// Data that already mentions the parameter name anywhere is left unchanged; otherwise
		// "a=1" becomes "a=1&connect_session_id=<id>".
		if (!param.contains(URL_REQUEST_PARAM_CONNECT_SESSION_ID)) {
			if (param.length() <= 0) {
				param = URL_REQUEST_PARAM_CONNECT_SESSION_ID + "=" + connectSessionId;
			}else{
				param = param + "&" + URL_REQUEST_PARAM_CONNECT_SESSION_ID + "="+ connectSessionId;
			}
		}
		DebugLog.d("UrlString_addConnectSessionId", "after postData=" + param);
		// getBytes with no argument uses the platform default charset.
		return param.getBytes();
	}
	
}
