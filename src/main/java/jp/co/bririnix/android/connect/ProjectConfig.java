/*
 * Holds the feature flags that switch integrations on or off, with built-in defaults that readFile
 * can override once from a text configuration. It also holds a push identifier taken from the
 * launching Intent. readFile(Activity) loads the configuration string resource and passes it to
 * readFile(String), which splits it into key and value tokens and converts each value with
 * toBoolean. Other classes read the public flags directly; LicenseManager, for one, checks
 * ENABLE_TSTORE_DRM.
 */
package jp.co.bririnix.android.connect;

import android.app.Activity;
import android.content.Intent;

import java.util.StringTokenizer;

public class ProjectConfig
{

    /**
     * These are the defaults in effect until readFile runs; only GOOGLE_ACCOUNT, PUSH_NOTIFICATION
     * and APPLICATION_FOOTER start out on.
     */
    public static boolean ENABLE_GOOGLE_ACCOUNT = true;

    public static boolean ENABLE_PUSH_NOTIFICATION = true;

    public static boolean ENABLE_APPLICATION_FOOTER = true;

    public static boolean ENABLE_LVL_CHECK = false;

    public static boolean ENABLE_AU_SMART_PASS = false;

    public static boolean ENABLE_GREE_REWARD = false;

    public static boolean ENABLE_APP_DRIVER = false;

    public static boolean ENABLE_TSTORE_DRM = false;

    public static boolean ENABLE_CHARTBOOST = false;

    public static boolean ENABLE_PARTYTRACK = false;

    public static boolean ENABLE_ADJUST = false;

    /**
     * Set after the first readFile(String) call whatever its outcome, so a later call, even with
     * different text, changes nothing.
     */
    private static boolean isReadFile = false;


    static public void readFile(Activity activity)
    {
        String configstring = activity.getString(R.string.connectsdkcfg);
        readFile(configstring);
    }
    static public void readFile(String configstring)
    {
        if(isReadFile)
        {
            return;
        }
        try
        {
            // The delimiters let several notations parse alike. "GOOGLE_ACCOUNT=true,
            // LVL_CHECK:YES" and "<GOOGLE_ACCOUNT>ON</GOOGLE_ACCOUNT>" both give key then value.
            // In the second, the token "/GOOGLE_ACCOUNT" matches no key and is skipped, as is
            // every unknown token.
            StringTokenizer tokens = new StringTokenizer(configstring, " \t\n\r\f,:;<=>");
            DebugLog.d("■■■■■config", configstring);
            if (configstring.length() > 0)
            {
                while(tokens.hasMoreTokens())
                {
                    String token = tokens.nextToken();
                    // The first five keys are written without the ENABLE_ prefix and the rest with
                    // it, so each must appear exactly as in these comparisons.
                    if(token.equals("GOOGLE_ACCOUNT"))
                    {
                        token = tokens.nextToken();
                        ENABLE_GOOGLE_ACCOUNT = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_GOOGLE_ACCOUNT] "+ENABLE_GOOGLE_ACCOUNT);
                    }
                    else if(token.equals("PUSH_NOTIFICATION"))
                    {
                        token = tokens.nextToken();
                        ENABLE_PUSH_NOTIFICATION = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_PUSH_NOTIFICATION] "+ENABLE_PUSH_NOTIFICATION);
                    }
                    else if(token.equals("APPLICATION_FOOTER"))
                    {
                        token = tokens.nextToken();
                        ENABLE_APPLICATION_FOOTER = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_APPLICATION_FOOTER] "+ENABLE_APPLICATION_FOOTER);
                    }
                    else if(token.equals("LVL_CHECK"))
                    {
                        token = tokens.nextToken();
                        ENABLE_LVL_CHECK = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_LVL_CHECK] "+ENABLE_LVL_CHECK);
                    }
                    else if(token.equals("AU_SMART_PASS"))
                    {
                        token = tokens.nextToken();
                        ENABLE_AU_SMART_PASS = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_AU_SMART_PASS] "+ENABLE_AU_SMART_PASS);
                    }
                    else if(token.equals("ENABLE_GREE_REWARD"))
                    {
                        token = tokens.nextToken();
                        ENABLE_GREE_REWARD = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_GREE_REWARD] "+ENABLE_GREE_REWARD);
                    }
                    else if(token.equals("ENABLE_APP_DRIVER"))
                    {
                        token = tokens.nextToken();
                        ENABLE_APP_DRIVER = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_APP_DRIVER] "+ENABLE_APP_DRIVER);
                    }
                    else if(token.equals("ENABLE_TSTORE_DRM"))
                    {
                        // This flag decides whether LicenseManager.start runs the T-Store check or
                        // reports licensed at once.
                        token = tokens.nextToken();
                        ENABLE_TSTORE_DRM = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_TSTORE_DRM] "+ENABLE_TSTORE_DRM);
                    }
                    else if(token.equals("ENABLE_CHARTBOOST"))
                    {
                            token = tokens.nextToken();
                            ENABLE_CHARTBOOST = toBoolean(token);
                            DebugLog.d("■■■■■config", "[ENABLE_CHARTBOOST] "+ENABLE_CHARTBOOST);
                    }
                    else if(token.equals("ENABLE_PARTYTRACK"))
                    {
                        token = tokens.nextToken();
                        ENABLE_PARTYTRACK = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_PARTYTRACK] "+ENABLE_PARTYTRACK);
                    }
                    else if(token.equals("ENABLE_ADJUST"))
                    {
                        token = tokens.nextToken();
                        ENABLE_ADJUST = toBoolean(token);
                        DebugLog.d("■■■■■config", "[ENABLE_ADJUST] "+ENABLE_ADJUST);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // When a key is the last token, nextToken throws and control lands here. Flags already
            // set stay set, the rest keep their defaults, and the configuration still counts as
            // read.
            DebugLog.d("■■■■■config", "error");
        }
        isReadFile = true;
    }

    /**
     * Only the exact strings true, TRUE, ON and YES give true. Anything else, such as "on" or "1",
     * gives false, so a misspelled value turns a flag that defaults to on off.
     */
    static private boolean toBoolean(String s)
    {
        boolean b = false;

        if(s.equals("true")){b = true;}
        if(s.equals("TRUE")){b = true;}

        if(s.equals("ON")){b = true;}

        if(s.equals("YES")){b = true;}

        return b;
    }




    /* PUSH通信識別子 */
    private static String pushID = null;
    /**
     * Concatenating onto an empty string stores a string even for a null id: it becomes "null",
     * and hasPushID then reports true.
     */
    public static void setPushID(String id)
    {
        pushID="";
        pushID+=id;
    }
    public static String getPushID()
    {
        return pushID;
    }
    public static void clearPushID()
    {
        pushID=null;
    }
    public static boolean hasPushID()
    {
        return pushID!=null;
    }


    /* Activity起動パラメータCheck */
    public static void setIntentParam(Intent intent)
    {
        // A missing push_id extra leaves any earlier identifier in place rather than clearing it.
        String pushData = intent.getStringExtra("push_id");
        if(pushData != null)setPushID(pushData);
    }

}
