/*
 * Hosts the game's Unity activity and connects it to account cookies, the device identifier and
 * in-app browser screens. onCreate runs a fixed startup sequence: it publishes the instance
 * through a static field, records the WebView user agent, starts cookie sync, loads or derives the
 * device identifier, reads ProjectConfig and saved login data, then turns the launch intent's
 * query parameters and local-alarm extras into AppInfo values. Public methods reached through
 * getInstance() write or expire the connect_session_id, auto-input and Migration cookies on both
 * the connect host and the app host, then call CookieSyncManager.sync. Other methods open Appli
 * screens, a mail intent and info dialogs, and hand popup calls to the one CustomWebDialog that
 * onCreate creates.
 */
package jp.co.bririnix.eko_main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;

import jp.co.bririnix.android.connect.BrowserActivity;
import jp.co.bririnix.android.connect.ConnectSessionIdManager;
import jp.co.bririnix.android.connect.CustomWebDialog;
import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.ProjectConfig;
import jp.co.bririnix.android.connect.StartActivity;
import jp.co.bririnix.android.connect.UrlString;
import jp.co.bririnix.android.connect.account.AccountActivity;
import jp.co.bririnix.android.connect.util.SharedDataManager;
import jp.co.bririnix.eko_tw.R;

public class Eko extends UnityPlayerActivity {

    /**
     * Set at the start of each onCreate, so getInstance returns null before the first onCreate and
     * returns the most recently created activity after that.
     */
    private static Eko eko_;
    public static Eko getInstance() { return eko_; }

    /**
     * Request code used to launch StartActivity. onActivityResult checks for it and finishes this
     * activity when the result code is 1.
     */
    private static final int REQUEST_CODE_AU_SMART_PASS = 0;

    // AndroidManifest.xmlのintentFilterに設定したscheme
    public static String intentUri = null;

    // 自動ログイン時に送信するデータ
    private final String AUTO_LOGIN_SEND_DATA_SID = "connect_session_id";

    /**
     * Created near the end of onCreate. The popup methods at the end of the class use it without a
     * null check, so they must only run after onCreate has reached that point.
     */
    public CustomWebDialog mWebDialog = null;

    /**
     * Becomes true only inside the token success callback. A token request that fails or is still
     * pending is sent again on the next onResume, and each new instance starts at false.
     */
    private boolean isSendGCMRegist = false;

    /*
     * Activity操作
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("Eko_onCreate", "start");

        // instanceセット
        eko_ = this;

        // connect_session_id, connect_app_id初期化
        AppInfo.setConnectSessionId("");
        // Both values are cleared first so that no value from an earlier instance in the same
        // process survives. loadLoginInfo sets the app id again from resources.
        AppInfo.setConnectAppId("");

        // ユーザーエージェントを取得する
        try {
            // A temporary WebView is created only to read the default user-agent string. If
            // creating it throws, the agent is stored as an empty string.
            WebView tmpWebview = new WebView(Eko.getInstance());
            AppInfo.setUserAgent(tmpWebview.getSettings().getUserAgentString());
        }
        catch(Exception e) {
            AppInfo.setUserAgent("");
            DebugLog.e("Eko_onCreate", e.toString());
        }
        DebugLog.d("Eko_onCreate", "userAgent=" + AppInfo.getUserAgent());

        // Cookieの同期を開始
        CookieSyncManager.createInstance(this);
        // The sync manager must exist before the later cookie methods call getInstance().sync()
        // and before onDestroy calls stopSync.
        CookieSyncManager.getInstance().startSync();

        // 端末の固有値を保存
        loadTermUUID();

        // 設定ファイル読み込み
        ProjectConfig.readFile(Eko.getInstance());

        // 保存されているログイン情報を読み込み
        loadLoginInfo();

        // バージョン情報読み込み
        loadAppVersion();

        // 招待処理
        executeInvite();

        // AppExtension初期化
        AppExtension.create(this);

        // au smartPass/TSTOREの起動処理
        if (ProjectConfig.ENABLE_AU_SMART_PASS || ProjectConfig.ENABLE_TSTORE_DRM) {
            // StartActivity returns through onActivityResult. onCreate does not wait for it and
            // goes on with the rest of startup at once.
            Intent nextActivity = new Intent(Eko.this, StartActivity.class);
            startActivityForResult(nextActivity, REQUEST_CODE_AU_SMART_PASS);
        }

        // Popup初期化
        mWebDialog = new CustomWebDialog(Eko.this);

        //アプリ起動モード（通常起動）
        AppInfo.setAppStartMode(0);
        try {
            String strParam    = "";
            Intent intent = getIntent();
            String action = intent.getAction();
            if(Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if(data != null) {
                    Set<String> paramNames = data.getQueryParameterNames();
                    String paramName;
                    String paramValue;
                    Iterator<String> names = paramNames.iterator();
                    while(names.hasNext()){
                        paramName = names.next();
                        paramValue = data.getQueryParameter(paramName);
                        if(strParam.length() != 0) strParam += "&";
                        strParam += paramName + "=" + paramValue;
                    }
                }
            }
            // The boot parameter stays an empty string when the intent is not ACTION_VIEW or
            // carries no data.
            AppInfo.setAppBootParam(strParam);
        }
        // URIの受信に失敗した場合
        catch(Exception e){
            DebugLog.e("Eko", "onCreate URI err="+e.toString());
            AppInfo.setAppBootParam("");
        }

        // ローカル通知からの起動処理を行う
        try {
            AppAlarm appAlarm = AppAlarm.getInstance(this);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // A START_MODE beginning with APP_ALARM marks a launch from a local notification.
                // In that case ALARM_ID is parsed into the start mode and that notification is
                // cleared. If ALARM_ID is missing or not numeric, parseInt throws, the catch below
                // logs it, and the start mode stays 0.
                String startMode = bundle.getString("START_MODE");
                // 特定の起動方法
                if (startMode != null) {
                    if (startMode.startsWith("APP_ALARM")) {
                        //アプリ起動モード タイマー起動
                        int alarmType = Integer.parseInt(bundle.getString("ALARM_ID"));
                        AppInfo.setAppStartMode(alarmType);

                        // 起動に使用されたローカル通知をクリアする
                        appAlarm.clearLocalNotify(alarmType);
                    }

                    DebugLog.d("Eko_onCreate", "startMode=" + startMode);
                }
            }
        } catch (Exception e) {
            DebugLog.e("Eko_onCreate", e.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.d("Eko_onStart", "start");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.d("Eko_onPause", "start");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("Eko_onStop", "start");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DebugLog.d("Eko_onRestart", "start");
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d("Eko_onResume", "start");

        // 通知設定が有効である場合
        if (ProjectConfig.ENABLE_PUSH_NOTIFICATION) {
            try {
                // ログインしたが、まだレジストレーションメッセージ送信が未完了だった場合
                if (ConnectSessionIdManager.getInstance().hasSessionId() && isSendGCMRegist == false) {
                    FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String apiToken) {
                                DebugLog.d("Eko", " FCM Token deviceToken=" + apiToken);
                                BrowserActivity.pushNoticeHandlerProc(Eko.getInstance(), apiToken);
                                isSendGCMRegist = true;
                            }
                        });
                }
            } catch (Exception e) {
                DebugLog.e("Eko", "onResume Firebase err=" + e.toString());
            }
        }
        // 起動時には紐づく通知センターから通知を消す
        AppAlarm.getInstance(this).clearLocalNotify(-1);

        // AppExtensionResume処理
        AppExtension.resume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent() calls see the newest launch. The
        // boot-parameter and alarm parsing in onCreate is not run again for it.
        super.onNewIntent(intent);
        // Activity起動中に受け取ったintentで上書きする
        setIntent(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        DebugLog.d("Eko_onDestroy", "start");

        // Cookieの同期を停止
        CookieSyncManager.getInstance().stopSync();
        // mWebDialog is still null if onCreate threw before creating it.
        if (mWebDialog != null) {
            mWebDialog.destroy();
        }
    }

    /**
     * super is not called, so pressing back only logs and never closes this activity.
     */
    public void onBackPressed() {
        DebugLog.d("Eko_onBackPressed", "start");
    }

    // 初期起動処理終了時にIntentを呼び出す
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d("Eko_onActivityResult", "start");

        // Only result code 1 for this request ends the activity. Other codes and other requests
        // are ignored.
        if ((requestCode == REQUEST_CODE_AU_SMART_PASS) && (resultCode == 1)) {
            DebugLog.d("Eko_onActivityResult", "au smartPass License NG");
            finish();
        }
    }

    /*
     * Webview関連
     */
    // GoogleAuthトークン取得
    public String getGoogleAuthToken() {
        // Reads the token cookie for the connect top URL of the current app id. Returns "" when
        // that cookie is absent.
        String token = "";
        String url = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
        String cookies = CookieManager.getInstance().getCookie(url);
        String tmpToken = ConnectSessionIdManager.getInstance().getCookieValue(cookies, "token");
        if (tmpToken != null) {
            token = tmpToken;
        }

        return token;
    }

    /*
     * au smartPass関連
     */
    // アカウント引継ぎデータを保存し、ログインをやり直す所まで行う。
    public void saveTransferAccountData(String p_encConnectId, String p_encConnectPw) {
        // null、空白の場合は利用規約同意がされていない場合と判断
        // cookieを設定していくが、移行先アカウントが無い可能性がある
        if (p_encConnectId == null || p_encConnectId.equals("") || p_encConnectPw == null || p_encConnectPw.equals("")) {
            // When the id or the password is null or empty, only the Migration flag is set and
            // first login is marked finished. Session and auto-input cookies are left untouched.
            DebugLog.d("Eko_saveTransferAccountData", "p_encConnectId=" + p_encConnectId);
            DebugLog.d("Eko_saveTransferAccountData", "p_encConnectPw=" + p_encConnectPw);

            saveMigrationCookie();

            return;
        }

        // ログイン情報を保持する
        AppInfo.setConnectId(p_encConnectId);
        AppInfo.setConnectPw(p_encConnectPw);

        // cookie設定
        String url       = UrlString.getUrlConnectTop(getString(R.string.connect_app_id));
        // Cookies go to two places: the connect top URL, and the app cookie domain over http. Each
        // cookie carries its own domain attribute with path /.
        String ekoCookieUrl = "http://" + UrlString.getSendCookieAppDomainName() + "/";

        CookieManager cookieManager = CookieManager.getInstance();

        DebugLog.d("Eko_saveTransferAccountData", "Cookie="+ cookieManager.getCookie(url));
        DebugLog.d("Eko_saveTransferAccountData", "EkoCookie="+ cookieManager.getCookie(ekoCookieUrl));

        String tmpConnectDomain      = "domain=" + UrlString.getSendCookieConnectDomainName() + "; path=/";
        String tmpAppDomain          = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
        String tmpConnectAutoId      = "connect_auto_input=" + p_encConnectId + "; " + tmpConnectDomain;
        String tmpConnectAutoPw      = "connect_auto_input_pw=" + p_encConnectPw + "; " + tmpConnectDomain;
        String tmpEkoAutoId          = "connect_auto_input=" + p_encConnectId + "; " + tmpAppDomain;
        String tmpEkoAutoPw          = "connect_auto_input_pw=" + p_encConnectPw + "; " + tmpAppDomain;
        String tmpMigration          = "Migration=1; " + tmpAppDomain;

        // createCookieExpireFormat adds its argument in milliseconds, so -86400 puts the expiry
        // 86.4 seconds in the past. The connect_session_id cookies written with it are therefore
        // already expired.
        String tmpExpireTime         = createCookieExpireFormat(-86400L);
        String tmpConnectSessionCommon = "connect_session_id=delete; expires=" + tmpExpireTime + ";" + tmpConnectDomain;
        String tmpAppSessionCommon = "connect_session_id=delete; expires=" + tmpExpireTime + ";" + tmpAppDomain;

        // Writes happen in this order: the expired session cookies first, then the id and password
        // on both hosts, then Migration=1 on the app host only.
        cookieManager.setCookie(url, tmpConnectSessionCommon);
        cookieManager.setCookie(ekoCookieUrl, tmpAppSessionCommon);
        cookieManager.setCookie(url, tmpConnectAutoId);
        cookieManager.setCookie(url, tmpConnectAutoPw);
        cookieManager.setCookie(ekoCookieUrl, tmpEkoAutoId);
        cookieManager.setCookie(ekoCookieUrl, tmpEkoAutoPw);
        cookieManager.setCookie(ekoCookieUrl, tmpMigration);

        DebugLog.d("Eko_saveTransferAccountData", "Cookie="+ cookieManager.getCookie(url));
        DebugLog.d("Eko_saveTransferAccountData", "EkoCookie="+ cookieManager.getCookie(ekoCookieUrl));

        // 取得したデータを永続的に保存
        SharedDataManager.saveAutoInputId(this, p_encConnectId, p_encConnectPw);

        // セッションIDをクリア
        ConnectSessionIdManager.getInstance().setSessionId("");

        // connectSessionIDを削除
        deleteCookieParam("connect_session_id");

        // 保存の確定
        cookieManager.removeExpiredCookie();
        // Persists the cookie store after the session id has been cleared in memory and deleted
        // from both hosts.
        CookieSyncManager.getInstance().sync();

        // 初回ログインフラグをfalseにする
        AccountActivity.finishFirstLoggedIn();
    }

    // migrationだけ設定
    public void saveMigrationCookie() {
        // Writes the same Migration=1 cookie as saveTransferAccountData, but to the app host only
        // and without touching any account data.
        String ekoCookieUrl = "http://" + UrlString.getSendCookieAppDomainName() + "/";
        String tmpAppDomain          = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
        String tmpMigration          = "Migration=1; " + tmpAppDomain;

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(ekoCookieUrl, tmpMigration);

        CookieSyncManager.getInstance().sync();
        // 初回ログインフラグをfalseにする
        AccountActivity.finishFirstLoggedIn();

    }

    // connectSessionIDをcookieに保存（使いまわし、デフォルトの時間）
    public void saveConnectSessionId(String sessionId) {
        // 7 days in milliseconds: 7*24*60*60*1000 = 604,800,000. This fits in an int before it is
        // widened to long.
        long expireMills = 7 * 24 * 60 * 60 * 1000;
        this.saveConnectSessionId(sessionId, expireMills);
    }

    // connectSessionIDをcookieに保存（使いまわし、時間指定）
    public void saveConnectSessionId(String sessionId, long expireMills) {
        // Updates both in-memory holders before writing cookies. The URL uses AppInfo's app id,
        // which loadLoginInfo sets from the connect_app_id resource during onCreate. Both hosts
        // receive the same session id and expiry.
        AppInfo.setConnectSessionId(sessionId);
        ConnectSessionIdManager.getInstance().setSessionId(sessionId);

        CookieManager cookieManager = CookieManager.getInstance();
        String url       = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
        String ekoCookieUrl = "http://" + UrlString.getSendCookieAppDomainName() + "/";

        String tmpExpireTime   = createCookieExpireFormat(expireMills);
        String tmpConnectDomain = "domain=" + UrlString.getSendCookieConnectDomainName() + "; expires=" + tmpExpireTime + "; path=/";
        String tmpAppDomain     = "domain=" + UrlString.getSendCookieAppDomainName() + "; expires=" + tmpExpireTime + "; path=/";

        String tmpConnectSessionCommon = "connect_session_id=" + sessionId + "; " + tmpConnectDomain;
        String tmpAppSessionCommon = "connect_session_id=" + sessionId + "; " + tmpAppDomain;

        cookieManager.setCookie(url, tmpConnectSessionCommon);
        cookieManager.setCookie(ekoCookieUrl, tmpAppSessionCommon);

        // 保存の確定
        CookieSyncManager.getInstance().sync();
    }

    // cookie保存時の有効期限フォーマットを作成
    private static String createCookieExpireFormat(long timeLimit) {
        // Cookie生成
        Locale currentLocale = Locale.getDefault();

        // The default locale is switched to US while the formatter is built, so day and month
        // names come out in English. The caller's locale is restored before returning. A
        // SimpleDateFormat built without a locale takes the default one at construction.
        Locale.setDefault(Locale.US);
        SimpleDateFormat simpleFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz");
        // An offset of 0 named GMT makes zzz print "GMT". For example, an argument of 604,800,000
        // yields the same weekday one week later, at the current GMT time.
        simpleFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

        // Expiry is now plus timeLimit milliseconds. A negative timeLimit gives a time in the
        // past, which the delete paths use.
        Date date = new Date();
        date.setTime(date.getTime() + timeLimit);

        String tmpExpireTime = simpleFormat.format(date);

        Locale.setDefault(currentLocale);

        return tmpExpireTime;
    }

    // cookieから指定名称のレコードを削除
    private void deleteCookieParam(String valSessionId) {
        CookieManager cookieManager = CookieManager.getInstance();
        String url       = UrlString.getUrlConnectTop(AppInfo.getConnectAppId());
        String ekoCookieUrl = "http://" + UrlString.getSendCookieAppDomainName() + "/";

        String tmpConnectDomain = "domain=" + UrlString.getSendCookieConnectDomainName() + "; path=/";
        String tmpAppDomain     = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";

        // The parameter is the name of the cookie to remove. Both hosts get that name with a fixed
        // expiry in the past, so the stored value is dropped whatever it was.
        String strDeleteConnectSessionElement = valSessionId + "=delete;expires=Fri, 31-Dec-1999 23:59:59 GMT;" + tmpConnectDomain;
        String strDeleteAppSessionElement     = valSessionId + "=delete;expires=Fri, 31-Dec-1999 23:59:59 GMT;" + tmpAppDomain;

        cookieManager.setCookie(url, strDeleteConnectSessionElement);
        cookieManager.setCookie(ekoCookieUrl, strDeleteAppSessionElement);

        // 保存の確定
        CookieSyncManager.getInstance().sync();

    }

    // 引き継ぎ情報を保存
    public void saveMigrationId(String p_migrationId) {
        // Kept both in AppInfo and through SharedDataManager, so that loadLoginInfo can restore it
        // on the next launch.
        AppInfo.setMigrationId(p_migrationId);

        SharedDataManager.saveMigrationId(this, p_migrationId);
    }

    // ターミナル引き継ぎ情報を保存
    public void saveSmartphoneMigrationId(String p_migrationId) {
        // Same two-place storage as saveMigrationId. loadLoginInfo restores this value on the next
        // launch.
        AppInfo.setSmartphoneMigrationId(p_migrationId);

        SharedDataManager.saveSmartphoneMigrationId(this, p_migrationId);
    }

    // 引き継ぎ情報取得
    public String getMigrationId() {
        DebugLog.d("getMigrationId", "migrationId=" + AppInfo.getMigrationId());

        return AppInfo.getMigrationId();
    }

    // ターミナル引き継ぎ情報取得
    public String getSmartphoneMigrationId() {
        DebugLog.d("getSmartphoneMigrationId", "migrationId=" + AppInfo.getSmartphoneMigrationId());

        return AppInfo.getSmartphoneMigrationId();
    }


    /**
     *  端末のUUID生成・保存処理
     */
    // UUID保存
    public void saveTermUUID(String t_uuid) {
        // Overwrites both the in-memory copy and the stored copy. loadTermUUID calls this even
        // when the value was just loaded from storage.
        AppInfo.setTermUUID(t_uuid);

        SharedDataManager.saveTermUUID(this, t_uuid);
    }

    // UUID取得
    public String getTermUUID() {
        return AppInfo.getTermUUID();
    }

    // UUID生成
    private String makeTermUUID(){
        // Stays an empty string when both identifiers are unusable or when any step throws.
        // loadTermUUID then stores nothing.
        String strTerminalName = "";

        try {
            // Android ID 取得
            String strAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // WiFiMacAddress 取得
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String strWiFiMacAddress = info.getMacAddress();

            // 取得に失敗した場合は処理を行わない
            if (   ((strAndroidID == null || strAndroidID.length() == 0 || strAndroidID == "ANDROID_ID")
                    && (strWiFiMacAddress == null || strWiFiMacAddress.length() == 0 || strWiFiMacAddress.equals("00:00:00:00:00:00")))) {

            } else {
                // Reached when at least one identifier is usable. The missing one is replaced so
                // the key keeps a fixed shape, "aid:<android id>_imei:_imsi:_maca:<mac>", in which
                // the imei and imsi parts are always empty.
                if (strAndroidID == null) {
                    strAndroidID = "";
                }
                if (strWiFiMacAddress == null) {
                    strWiFiMacAddress = "00:00:00:00:00:00";
                }

                // 各種識別番号の結合
                String strKey =
                        "aid:" + strAndroidID ;

                strKey +=
                        "_imei:";
                strKey +=
                        "_imsi:";

                strKey +=
                        "_maca:" + strWiFiMacAddress;

                // 各種識別番号情報からMD5生成処理
                StringBuilder strDigest = new StringBuilder();
                // MD5 of the key's bytes in the platform default charset, written as lowercase
                // hex. The 16 digest bytes become 32 characters.
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(strKey.getBytes());
                byte[] bytDigest = md5.digest();
                for (int i = 0; i < bytDigest.length; i++) {
                    // Adds a leading zero for bytes below 0x10. For example, 0x0a becomes "0a"
                    // rather than "a", keeping exactly two characters per byte.
                    if ((bytDigest[i] & 0xf0) == 0) strDigest.append("0");
                    strDigest.append(Integer.toHexString(bytDigest[i] & 0xff));
                }

                strTerminalName = strDigest.toString();
            }
        } catch (Exception e) {
            DebugLog.e("makeTermUUID", "e=" + e);
        }

        return strTerminalName;
    }

    // 保存済みのUUIDを読み込み、無ければ生成して保存
    private void loadTermUUID() {
        // A stored value always wins. A new identifier is derived only when none is stored, and an
        // empty result is not saved, so derivation is tried again on the next launch.
        String strTermUUID = SharedDataManager.loadTermUUID(this);
        if (strTermUUID == null || strTermUUID.length() == 0) {
            // UUIDを生成
            strTermUUID = this.makeTermUUID();
        }

        // 値が取得できた場合
        if (strTermUUID != null && strTermUUID.length() > 0) {
            this.saveTermUUID(strTermUUID);
        }
    }

    // ブラウザ表示
    public void onBrowser(int[] phpNo) {
        // phpNo[0] selects an AppDefine URL index. phpNo[1] is an optional suffix used by one
        // index, and phpNo[2] is an optional max character level.
        if (phpNo == null) {
            DebugLog.d("onBrowser", "url data null");
            return;
        }

        String url = AppDefine.getUrl(phpNo[0], getString(R.string.site_id));
        if (url == null || url.length() == 0) {
            DebugLog.d("AppDefine", "url eroor");
            return;
        }

        // For the play-diary index, phpNo[1] is appended as decimal digits. For example, {that
        // index, 42} adds "42" to the URL. For the team-event index, the event page URL from
        // AppInfo is appended instead.
        if (phpNo[0] == AppDefine.URL_INDEX_PLAY_DIARY_SITE_FROM_GAME_END) {
            if (phpNo.length > 1) {
                url += phpNo[1];
            }
        } else if (phpNo[0] == AppDefine.URL_INDEX_TEAM_EVENT) {
            url += AppInfo.getEventPageUrl();
        }

        Intent intent = new Intent(this, Appli.class);

        // tstoreの場合、外部ブラウザで開く
        if (phpNo[0] == AppDefine.URL_INDEX_TSTORE) {
            DebugLog.d("EKO_onBrowser", "TSTORE url=" + url);

            Intent intentWebLink = new Intent(Intent.ACTION_VIEW);
            intentWebLink.setData(Uri.parse(url));
            startActivity(intentWebLink);
        } else {
            // Appended with a leading &, after any index-specific suffix, so jump_id always
            // repeats phpNo[0].
            url += "&connect_app_id=" + getString(R.string.connect_app_id) + "&jump_id=" + phpNo[0];

            if (phpNo.length > 2) {
                DebugLog.d("Eko_onBrowser", "maxCharaLevel = " + phpNo[2]);

                BrowserActivity.setMaxCharaLevel(phpNo[2]);
            }

            // The URL and the screen orientation reach Appli as the EKO_URL and SCREEN_ORIENTATION
            // extras.
            intent.putExtra("EKO_URL", url);
            intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());
            startActivity(intent);

            DebugLog.d("onBrowser", "start");
        }
    }

    // 引数のURLを開く
    public void startBrowserURL(String url, int jumpId, int maxCharaLevel){
        // 遷移先URLがない場合には終了
        if(url != null && url.indexOf("http") != -1) {
            BrowserActivity.setMaxCharaLevel(maxCharaLevel);

            Intent intent = new Intent(this, Appli.class);

            DebugLog.d("startBrowserURL", "url = " + url + ":jumpId = " + jumpId + ":maxlevel = " + maxCharaLevel);

            url += "&connect_app_id=" + getString(R.string.connect_app_id);

            if (jumpId != -1) {
                url += "&jump_id=" + jumpId;
            }

            intent.putExtra("EKO_URL", url);
            intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());

            startActivity(intent);
        }
    }

    public void startActivityAppli() {
        DebugLog.d("Eko", "startActivityAppli() start");

        try {
            // Login status is reset to false before Appli opens. Unlike the browser methods, no
            // EKO_URL extra is passed.
            BrowserActivity.setLoginStatus(false);
            Intent intent = new Intent(Eko.this, Appli.class);
            intent.putExtra("SCREEN_ORIENTATION", AppInfo.getScreenOrientation());
            startActivity(intent);
        } catch (Exception e) {
            DebugLog.e("Eko", "startActivityAppli() error=" + e.toString());
        }
    }

    /*
     * ログイン関連
     */
    // 保存されているログイン情報を読み込み
    private void loadLoginInfo() {
        // Sets AppInfo's app id from resources. Other methods here build their connect URL from
        // that value.
        String connectAppId = getString(R.string.connect_app_id);
        String tmpUrl = UrlString.getUrlConnectTop(connectAppId);
        AppInfo.setConnectAppId(connectAppId);

        ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();
        String cookies = CookieManager.getInstance().getCookie(tmpUrl);

        //ログイン済　AND push通知設定済　であればログイン状態にする
        boolean isPushNotificationSetting = true;
        // When ENABLE_AU_SMART_PASS is set, a finished login counts only if the
        // connect_push_notification_conf cookie exists. Otherwise any finished login counts.
        if(ProjectConfig.ENABLE_AU_SMART_PASS){
            String strPush = manager.getCookieValue(cookies, "connect_push_notification_conf");
            if(strPush == null) {
                isPushNotificationSetting = false;

                DebugLog.d("Eko", "loadLoginInfo() need push notification setting.");
            }
        }

        // ログインフローが正常に終了しているか
        if (BrowserActivity.isLoginFinished(tmpUrl)) {
            // ログイン済
            if(isPushNotificationSetting){
                // Copies the session id held by ConnectSessionIdManager into AppInfo and marks the
                // user as logged in.
                AppInfo.setConnectSessionId(manager.getSessionId());
                BrowserActivity.setLoginStatus(true);

                DebugLog.d("Eko_loadLoginInfo", "found sessionID=" + AppInfo.getConnectSessionId());
            }
        }

        // 暗号化されたアカウントがある場合は保存済とする
        if (loadEncodedConnectAccount()) {
            // A saved auto-input account on its own also marks the user as logged in, even when
            // the session check above did not.
            BrowserActivity.setLoginStatus(true);
        }

        // マイグレーションIDを取得
        String tmpMigrationId = SharedDataManager.loadMigrationId(this);
        // Both migration ids are loaded from storage and copied into AppInfo, where the getters
        // and isFinishedLoginDataSettings read them.
        String tmpSmartphoneMigrationId = SharedDataManager.loadSmartphoneMigrationId(this);

        AppInfo.setMigrationId(tmpMigrationId);
        AppInfo.setSmartphoneMigrationId(tmpSmartphoneMigrationId);
    }

    // 保存されている暗号化ユーザーコード取得
    public boolean loadEncodedConnectAccount() {
        // Cookie values win. If the id cookie is null or empty, both id and password come from
        // SharedDataManager instead. Whatever was found is saved back, so stored data follows the
        // cookies. The result is true only for a non-empty id; the password is not checked.
        String url          = UrlString.getUrlConnectTop(getString(R.string.connect_app_id));

        ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();
        String cookies = CookieManager.getInstance().getCookie(url);

        String userID = manager.getCookieValue(cookies, "connect_auto_input");
        String userPW = manager.getCookieValue(cookies, "connect_auto_input_pw");
        if (userID == null || userID.equals("")) {
            // 取得できない場合、保存情報から取り出す
            userID = SharedDataManager.loadAutoInputId(this);
            userPW = SharedDataManager.loadAutoInputPw(this);
        }

        // 取得した情報をインスタンスに保持
        AppInfo.setConnectId(userID);
        AppInfo.setConnectPw(userPW);

        // 取得したデータを永続的に保存
        SharedDataManager.saveAutoInputId(this, userID, userPW);

        DebugLog.d("Eko_loadEncodedConnectAccount", "encode connectID = " + userID);
        // Logs "****" instead of a non-empty password.
        DebugLog.d("Eko_loadEncodedConnectAccount", "encode connectPW = " + (userPW == null || userPW.equals("") ? "" : "****"));

        // 有効なアカウントが取得できたか否かの判定
        return !(userID == null || userID.equals(""));
    }

    // バージョン情報読み込み
    private void loadAppVersion() {
        try {
            // The buffer is sized by available() and filled by a single read call. CR and LF are
            // then stripped, so "1.2.3\r\n" becomes "1.2.3". On any exception the version is left
            // unset and isFinishedLoginDataSettings reports false.
            InputStream inputStream = getResources().getAssets().open("ver_info.txt");
            byte[] dataBytes = new byte[inputStream.available()];
            inputStream.read(dataBytes);
            inputStream.close();

            String version = new String(dataBytes);
            version = version.replace("\n", "");
            version = version.replace("\r", "");
            AppInfo.setAppVersion(version);
        }
        catch (Exception e) {
            DebugLog.e("Eko", "loadAppVersion error:" + e.toString());
        }
    }

    // 招待処理実行
    private void executeInvite() {
        // Skipped when Build.DEVICE is "SC-02B". Otherwise, on every launch, the invite parameter
        // is cleared, the intent is handed to ProjectConfig, and the static intentUri holds the
        // launch data string.
        if (!Build.DEVICE.equals("SC-02B")) {
            Appli.clearInviteParam();
            ProjectConfig.setIntentParam(this.getIntent());

            intentUri = getIntent().getDataString();
            // Only data strings containing this exact substring set a connect_invite_key cookie,
            // with path /, on the home URL. The key is the value returned by
            // Appli.setUpInviteCookie.
            if (intentUri != null && intentUri.indexOf("branchId=General&leafId=FirstView") != -1) {
                // connect_invite_key を Cookie に設定
                String invitationKey = Appli.setUpInviteCookie(Eko.intentUri);

                String url = AppDefine.getUrl(AppDefine.URL_INDEX_HOME_GLOBAL, getString(R.string.site_id));
                String stringNewCookie = "connect_invite_key=" + invitationKey + "; path=/";

                DebugLog.d("Eko_onCreate", "executeInvite:added newCookie:" + stringNewCookie);
                CookieManager.getInstance().setCookie(url, stringNewCookie);
            }
        }

        // Runs on a new background thread, so it may finish after onCreate has returned.
        if(ProjectConfig.ENABLE_GREE_REWARD){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Appli.setGreeReward(getInstance());
                }
            }).start();
        }
    }

    // 引き継ぎユーザーチェック
    public static boolean checkMigration(String siteId) {
        // Static, so it works without an instance, although it still depends on CookieSyncManager
        // having been created. It returns true if the Migration cookie equals 1 on either URL. The
        // flag is then expired, so a second call returns false.
        CookieManager cookieManager = CookieManager.getInstance();
        ConnectSessionIdManager manager = ConnectSessionIdManager.getInstance();

        String url = AppDefine.getUrl(6, siteId);
        String ekoCookieUrl = "http://" + UrlString.getSendCookieAppDomainName() + "/";

        String siteCookie = cookieManager.getCookie(url);
        String appCookie = cookieManager.getCookie(ekoCookieUrl);

        DebugLog.d("checkMigration", "siteCookie = " + siteCookie);
        DebugLog.d("checkMigration", "appCookie = " + appCookie);

        String migFlag1 = manager.getCookieValue(siteCookie, "Migration");
        String migFlag2 = manager.getCookieValue(appCookie, "Migration");

        // Migrationフラグを取得し、一度取得したら、設定は削除する。
        boolean ret = false;
        if((migFlag1 != null && Integer.parseInt(migFlag1) == 1) || (migFlag2 != null && Integer.parseInt(migFlag2) == 1)){
            ret = true;

            String tmpAppDomain     = "domain=" + UrlString.getSendCookieAppDomainName() + "; path=/";
            String tmpExpireTime = createCookieExpireFormat(-86400L);
            // Expires the flag 86.4 seconds in the past. The same string, carrying the app domain
            // attribute, is written to both URLs.
            String tmpMigration = "Migration=delete; expires=" + tmpExpireTime + ";" + tmpAppDomain;

            cookieManager.setCookie(url, tmpMigration);
            cookieManager.setCookie(ekoCookieUrl, tmpMigration);
            CookieSyncManager.getInstance().sync();
        }

        // The result is false when neither cookie holds Migration=1.
        DebugLog.d("checkMigration", "migration ret ="+ ret);

        return ret;
    }

    // メール送信処理
    public void startMail(String strTitle, String strBody) {
        // Returns without doing anything only when both subject and body are empty. The
        // message/rfc822 type limits the choice to apps that handle that MIME type.
        if (strTitle.length() == 0 && strBody.length() == 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
        intent.putExtra(Intent.EXTRA_TEXT, strBody);
        startActivity(intent);
    }

    // ログインデータの設定が完了しているかを返す
    public boolean isFinishedLoginDataSettings() {
        // ログインに必要なデータがセットされているかチェック
        if (AppInfo.getConnectAppId() != null && !AppInfo.getConnectAppId().equals("") && AppInfo.getAppVersion() != null && !AppInfo.getAppVersion().equals("")
                && ((AppInfo.getConnectId() != null && !AppInfo.getConnectId().equals("")) || (AppInfo.getConnectPw() != null && !AppInfo.getConnectPw().equals("")))) {
            // ログインデータは立ち上がっている
            return true;
        }
        else {
            // ログインデータの初期化に失敗している
            return false;
        }
    }

    // native ログイン処理の完了判定
    public boolean isFinishedNativeLoginPhase() {
        // True once BrowserActivity's wake-up login status is false.
        return !BrowserActivity.getWakeupLoginStatus();
    }

    /*
     * アプリ内情報ダイアログ
     */

    // 情報ダイアログ表示
    public void openInfomationDialog(int infoIndex) {
        // UIスレッドでダイアログを表示する
        eko_.runOnUiThread(new Runnable() {
            // Runs on the UI thread of the published instance. Index 0 shows the utilization
            // agreement, 1 the personal information policy, and 2 the commercial transactions
            // text. Any other index shows a dialog with no title and no message.
            @Override
            public void run() {
                String title = null;
                String message = null;

                // 表示セレクト
                switch (infoIndex) {
                case 0:
                    title = getString(R.string.utilization_agreement_title);
                    message = getString(R.string.utilization_agreement_message);
                    break;

                case 1:
                    title = getString(R.string.personal_information_protection_policy_title);
                    message = getString(R.string.personal_information_protection_policy_message);
                    break;

                case 2:
                    title = getString(R.string.specified_commercial_transactions_title);
                    message = getString(R.string.specified_commercial_transactions_message);
                    break;
                default:
                    break;
                }

                // ダイアログの設定
                AlertDialog.Builder builder = new AlertDialog.Builder(eko_);
                builder.setTitle(title);
                builder.setMessage(message);
                // Close
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ;
                    }
                });
                // Cancelable, so the back key also dismisses the dialog. The Close button adds
                // nothing beyond the default dismiss.
                builder.setCancelable(true);

                // ダイアログの表示
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /*
     * 広告関連処理
     */
    // AppDriver設定値を取得
    public int getAppDriverSiteId() {
        // Returns -1 when ENABLE_APP_DRIVER is off or the resource does not parse as an int.
        // Otherwise it reads the real resource when urlBase is URL_BASE_REAL and the dev resource
        // in every other case.
        int siteId = -1;
        if(ProjectConfig.ENABLE_APP_DRIVER) {
            try {
                if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
                    siteId = Integer.parseInt(getString(R.string.appdriver_siteId_real));
                } else {
                    siteId = Integer.parseInt(getString(R.string.appdriver_siteId_dev));
                }
            } catch (Exception e) {
                DebugLog.e("getAppDriverSiteId", "error:" + e.toString());
            }
        }

        return siteId;
    }

    // AppDriver設定値を取得
    public String getAppDriverSiteKey() {
        // Returns "" when ENABLE_APP_DRIVER is off or reading the resource throws. Real and dev
        // values are chosen the same way as in getAppDriverSiteId.
        String siteKey = "";
        if(ProjectConfig.ENABLE_APP_DRIVER) {
            try {
                if (UrlString.urlBase == UrlString.URL_BASE_REAL) {
                    siteKey = getString(R.string.appdriver_siteKey_real);
                } else {
                    siteKey = getString(R.string.appdriver_siteKey_dev);
                }
            } catch (Exception e) {
                DebugLog.e("getAppDriverSiteKey", "error:" + e.toString());
            }
        }
        return siteKey;
    }

    /**
     * This and the following popup methods pass their calls and arguments unchanged to mWebDialog,
     * so they all require onCreate to have created it.
     */
    public void loadPopupUrl(String inUrl) {
        mWebDialog.loadPopupUrl(inUrl);
    }

    public void startPopup(String inUrl, String strCookies, boolean inIsInitPopup) {
        mWebDialog.startPopup(inUrl, strCookies, inIsInitPopup);
    }

    public int getStatusPopup() {
        return mWebDialog.getStatusPopup();
    }

    public void closeWebDialog() {
        mWebDialog.closeWebDialog();
    }

    public String getPopUpUrl() {
        return mWebDialog.getPopUpUrl();
    }

    /**
     * Arguments keep their order, so height is passed before width.
     */
    public void updateWebView(String inStrCmd, boolean inResizeOk, boolean inShow, int inPosX, int inPosY, int inH, int inW) {
        mWebDialog.updateWebView(inStrCmd, inResizeOk, inShow, inPosX, inPosY, inH, inW);
    }

    // WebViewからのメッセージを取得
    public String pollWebViewMessage() {
        // The message and what comes back when none is waiting are decided entirely by mWebDialog.
        return mWebDialog.pollWebViewMessage();
    }
}
