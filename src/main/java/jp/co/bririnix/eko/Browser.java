/*
 * Sends a start-up log entry as an HTTP GET and records whether it succeeded in a shared static
 * status that callers poll. sendStartedAppLog builds the query URL and passes it to doGet, which
 * reports failure as null. The status goes from NONE to OK or NG with each send, and
 * ReleaseBrowser puts it back to NONE.
 */
package jp.co.bririnix.eko;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Browser {
	/**
	 * Chosen by the srv argument of sendStartedAppLog, so srv must be 0 to 2 or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static public final String[] URL_STARTED_LOG_API = {
		"http://api.example/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
        "",
        "http://dev.example/connect_api/index_api.php?branchId=ConnectApi&leafId=RecordLoginLog",
	};
	static public final String LOG_API_CONNECT_APP_ID = "connect_app_id";
	static public final String LOG_API_CONNECT_ID = "connect_id";
	static public final String LOG_API_CONNECT_SES_ID = "connect_session_id";
	
    public static final int STAT_APPSTARTLOG_NONE     = 0;
    public static final int STAT_APPSTARTLOG_OK       = 1;
    public static final int STAT_APPSTARTLOG_NG       = 2;
    public static final int STAT_APPSTARTLOG_ERROR    = -1;

	/**
	 * Written only by sendStartedAppLog and ReleaseBrowser; STAT_APPSTARTLOG_ERROR is never
	 * assigned here.
	 */
	public static int m_appStartLogStatus = STAT_APPSTARTLOG_NONE;
	
	/**
	 * ログを送信する
	 * @param srv 送信先サーバーの番号
	 * @param appId アプリID
	 * @param userId 接続ID
	 */
	static public void sendStartedAppLog(int srv, String appId, String userId)
	{
		String url = URL_STARTED_LOG_API[srv];
		// Both values are appended as given, so they must already be valid in a query string; for
		// appId "A1" and userId "U9" the tail is "&connect_app_id=A1&connect_id=U9".
		url += "&" + LOG_API_CONNECT_APP_ID + "=" + appId;
		url += "&" + LOG_API_CONNECT_ID + "=" + userId;
		String sret = doGet(url);
		if (sret != null) {
			m_appStartLogStatus = STAT_APPSTARTLOG_OK;
		} else {
			m_appStartLogStatus = STAT_APPSTARTLOG_NG;
		}
	}

	/**
	 * Uses a new client per call and returns the body decoded as UTF-8 only on status 200; any
	 * other status, or any exception from the request or body read, gives null.
	 */
	static public String doGet (String url)
	{
		String str = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				str = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
			else
			{
				str = null;
				// Throwing sends the non-200 case through the same catch as network errors.
				throw new Exception("");
			}
		}
		catch (Exception e) {
			str = null;
		}
		finally {
			// Each call's client closes its connections.
			httpClient.getConnectionManager().shutdown();
		}
		return str;
	}
	
	public static int getStatusAppStartLog(){
		return m_appStartLogStatus;
	}
	
    public static void ReleaseBrowser() {
    	m_appStartLogStatus = STAT_APPSTARTLOG_NONE;
    }
    
}
