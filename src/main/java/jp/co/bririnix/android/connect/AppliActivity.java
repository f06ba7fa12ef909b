package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

public class AppliActivity extends Activity {
    // パラメータ名対応表
    /** iKeyパラメータName **/
    private static final String PARAM_IKEY = "ikey";

    private static final String SAVE_INVITE = "connectInvite";
    private static final String SAVE_INVITE_IS_FIRST = "isFirst";

    /**
     * Static, so it lasts for the life of the process. Only setStartedActivity changes it.
     */
    private static boolean flagStartedActivity = false;

    /** sessionid. **/
    private static String connectSessionIdFromOtherApp = "";
    private static String inviteParamIkeyValue = "";
    private static String startedFromOtherApp = "";
    private static String urlGameTop = "";

    /** sessionid. **/
    private String connectSessionId = "";
    /** bootParams. **/
    private String bootParams = "";

    public static boolean isStartedActivity() {
        return flagStartedActivity;
    }
    public static void setStartedActivity() {
    	flagStartedActivity = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProjectConfig.readFile(this);
        
        Intent intent = this.getIntent();
        ProjectConfig.setIntentParam(intent);
    }

    /**
     * onStart runs again each time the activity comes back to the foreground. The session id is
     * taken from the launching intent only while none is held, so one that the browser result
     * gave (onActivityResult runs after onStart and just before onResume) is kept.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!hasConnectSessionId()) {
            setUpConnectSessionId(getIntent());
        }
        setUpStartedFromOtherAppParam(getIntent());
        DebugLog.d("AppliActivity_getConnectSessionId", "hasConnectSessionId=" + hasConnectSessionId());
        DebugLog.d("AppliActivity_getConnectSessionId", "connectSessionId=" + this.getConnectSessionId());
    }
    /**
     * ブラウザActivityを起動する。
     * @param url
     */
    public void startBrowserActivity(String url) {
        // SCREEN_ORIENTATION_USER is used when there are no extras or the key is absent.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            orientation = extras.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            DebugLog.w("AppliActivity_startBrowserActivity", "Orientation Default Setting! ");
        }
        DebugLog.d("AppliActivity_startBrowserActivity", "Orientation = " + orientation);
        DebugLog.d("AppliActivity_startBrowserActivity", "url=" + url);
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("connectAtoBStartAppli", "true");
        // The URL extra is omitted entirely for a null or empty url, rather than sent as an empty
        // string.
        if (url != null && !url.equals("")) {
            DebugLog.d("AppliActivity_startBrowserActivity", "urlを設定");
            intent.putExtra("connecAtoBtUrl", url);
        }
        // inviteParamIkeyValue is static, so this is the value that setUpInviteCookie last parsed
        // in this process, not one tied to this instance.
        if (!this.inviteParamIkeyValue.equals("")) {
            DebugLog.d("AppliActivity_startBrowserActivity", "connect_invite_keyを設定");
            intent.putExtra("connectAtoBIkey", inviteParamIkeyValue);
        }
        intent.putExtra("SCREEN_ORIENTATION", orientation);
        startActivityForResult(intent, 0);
    }
    
    public String getConnectAppId() {
        return getString(R.string.connect_app_id);
    }
    
    protected void setUpConnectSessionId(Intent intent) {
    	if (intent == null) {
            DebugLog.d("AppliActivity_setUpConnectSessionId", "error: intent null");
            return;
    	}
        Bundle extras = intent.getExtras();
        DebugLog.d("AppliActivity_setUpConnectSessionId", "extras=" + extras);
        if (extras != null) {
            // getString returns null when the key is absent, so connectSessionId may become null.
            // hasConnectSessionId treats null and "" alike.
            this.connectSessionId = extras.getString("connectBtoASessionId");
        }
        DebugLog.d("AppliActivity_setUpConnectSessionId", "connectSessionId=" + this.connectSessionId);
    }

    public String getConnectSessionId() {
        return connectSessionId;
    }
    
    public boolean hasConnectSessionId() {
        return (this.connectSessionId != null && !this.connectSessionId.equals(""));
    }
    
    protected void setUpBootParams(Intent intent) {
        if (intent == null) {
            DebugLog.d("AppliActivity_setUpBootParams", "error: intent null");
            return;
        }
        Bundle extras = intent.getExtras();
        DebugLog.d("AppliActivity_setUpBootParams", "extras=" + extras);
        if (extras != null) {
            // bootParams may likewise become null here, and getBootParams then returns null.
            this.bootParams = extras.getString("connectBtoABootParams");
        }
        DebugLog.d("AppliActivity_setUpBootParams", "bootParams=" + this.bootParams);
    }
    
    public String getBootParams() {
        return this.bootParams;
    }

    public void clearBootParams() {
        bootParams = "";
    }

    public static void clearInviteParam() {
        inviteParamIkeyValue = "";
    }
    
    public static void startInviteAckPage(Context context) {
        // The flag is written before the view is started, so isFirstOfInvite returns false
        // afterwards even if no activity handles the URI.
        writeInviteFirst(context);
        String uriString = UrlString.getUrlConnectFirstViewOfEntryRoute(context.getString(R.string.connect_app_id), context.getString(R.string.invite_id));
        DebugLog.d("AppliActivity_start", "uriString=" + uriString);
        Uri uri = Uri.parse(uriString);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));        
    }
    
    public static boolean isFirstOfInvite(Context context) {
        boolean result = false;
        DebugLog.d("AppliActivity_isFirstOfInvite", "start");
        String site_id = context.getString(R.string.invite_id);
        // With no invite_id configured, this never reports a first launch.
        if (site_id == null || site_id.length() == 0) {
            DebugLog.d("AppliActivity_isFirstOfInvite", "site_id未設定");
            return false;
        }
        SharedPreferences shared = context.getSharedPreferences(SAVE_INVITE, Activity.MODE_PRIVATE);
        String isFirst = shared.getString(SAVE_INVITE_IS_FIRST, "");
        DebugLog.d("AppliActivity_isFirstOfInvite", "isFirst=" + isFirst + "****");
        // The preference is empty only until writeInviteFirst stores "false", so any stored value
        // means the invite page was already opened.
        if (isFirst.equals("")) {
            result = true;
        }
        return result;
    }

    public void setUpInviteCookie() {
    	this.setUpInviteCookie(getIntent().getDataString());
    }

    public static String setUpInviteCookie(String uri) {
        DebugLog.d("AppliActivity_setUpInviteCookie", "start");
        DebugLog.d("AppliActivity_setUpInviteCookie", "uri=" + uri);
        if (uri != null) {
            // Only the text after the first "?" is parsed. With no query, the earlier value is
            // returned unchanged rather than cleared.
            String[] divParam = uri.split("\\?");
            if (divParam == null || divParam.length < 2) {
                return inviteParamIkeyValue;
            }
            String[] params = divParam[1].split("&");
            if (params != null) {
                for (int i = 0; i < params.length; ++i) {
                    params[i] = params[i].trim();
                    DebugLog.d("setUpInviteCookie", "i=" + i + "   " + params[i]);
                    String[] kv = params[i].split("=");
                    if (kv != null && kv.length == 2) {
                        if (kv[0].equals(PARAM_IKEY)) {
                            inviteParamIkeyValue = kv[1];
                        }
                    }
                }
            }
        }
        return inviteParamIkeyValue;
    }

    /**
     * ブラウザActivityのリザルトを受け取り、セッションIDと起動パラメータを設定する
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent intent) {
        DebugLog.d("AppliActivity_onActivityResult", "");
        // Request code 0 matches the one used by startBrowserActivity.
        if (requestCode == 0) {
            if (RESULT_OK == resultCode) {
                DebugLog.d("AppliActivity_onActivityResult", "abc");
            	setUpConnectSessionId(intent);
                setUpBootParams(intent);
            }
        }
    }
    
    private static void writeInviteFirst(Context context) {
        DebugLog.d("AppliActivity_writeInviteFirst", "start");
        SharedPreferences shared = context.getSharedPreferences(SAVE_INVITE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit(); 
        editor.putString(SAVE_INVITE_IS_FIRST, "false");
        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        editor.commit(); //確定
    }

    public static boolean getBrowsePushBackKey() {
        return BrowserActivity.isPushBackKey;
    }

    public static void resetBrowsePushBackKeyFlag() {
        BrowserActivity.isPushBackKey = false;
    }
    
    protected void setUpStartedFromOtherAppParam(Intent intent) {
        if (intent == null) {
            DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "error: intent null");
            return;
        }
        Bundle extras = intent.getExtras();
        DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "extras=" + extras);
        if (extras != null) {
            // When extras exist but a key is missing, these static fields become null.
            // isStartedFromOtherApp checks for null before comparing.
            startedFromOtherApp = extras.getString("startedFromOtherApp");
            connectSessionIdFromOtherApp = extras.getString("connectBtoASessionId");
        }
        DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "startedFromOtherApp=" + startedFromOtherApp);
        DebugLog.d("AppliActivity_setUpStartedFromOtherAppParam", "connectSessionIdFromOtherApp=" + connectSessionIdFromOtherApp);
    }
    
    public static boolean isStartedFromOtherApp() {
        if (startedFromOtherApp != null && !startedFromOtherApp.equals("")) {
            DebugLog.d("AppliActivity_isStartedFromOtherApp", "isStartedFromOtherApp() true");
            return true;
        }
        DebugLog.d("AppliActivity_isStartedFromOtherApp", "isStartedFromOtherApp() false");
        return false;
    }

    public static String getConnectSessionIdFromOtherApp() {
        return connectSessionIdFromOtherApp;
    }

    public static void setUrlGameTop(String url) {
    	urlGameTop = url;
    }
    
    public static String getUrlGameTop() {
       	return urlGameTop;
    }
    
}
