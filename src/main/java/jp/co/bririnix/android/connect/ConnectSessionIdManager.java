/*
 * Holds a single connect session id for the whole process and extracts values from a raw Cookie
 * header string. The id lives in a static field, so every caller of getInstance sees the same
 * value. parseCookie updates the id from cookies, while getCookieValue reads any named cookie
 * without changing state.
 */
package jp.co.bririnix.android.connect;

/**
 * Connect Session Id 管理クラス<br>
 *
 */
public class ConnectSessionIdManager {

	/**
	 * Connect Session Id Cookie Key Name<br>
	 *
	 */
	public static final String COOKIE_KEY_NAME_CONNECT_SESSION_ID = "connect_session_id";

	/**
	 * シングルトン<br>
	 *
	 */
	private static ConnectSessionIdManager mInstance;

	/**
	 * セッションId<br>
	 *
	 */
	private static String mConnectSessionId = "";


	/**
	 * コンストラクタ<br>
	 *
	 */
	private ConnectSessionIdManager() {
	}

	/**
	 * インスタンス取得<br>
	 *
	 * @return Connect Session Id Manager
	 */
	public static ConnectSessionIdManager getInstance() {
		// Created on first use. All state lives in the static id, so the instance only gives
		// access to it.
		if (mInstance == null) {
			mInstance = new ConnectSessionIdManager();
		}

		return mInstance;
	}

	/**
	 * セッションIdの初期化<br>
	 *
	 */
	public void initSessionId() {
		mConnectSessionId = "";
	}


	/**
	 * セッションId保持確認<br>
	 *
	 * @return boolean
	 */
	public boolean hasSessionId() {
		// Null and empty both count as having no session.
		if ((mConnectSessionId == null) || (mConnectSessionId.equals(""))) return false;
		return true;
	}

	/**
	 * セッションId取得<br>
	 *
	 * @return String
	 */
	public String getSessionId() {
		return mConnectSessionId;
	}

	/**
	 * セッションId設定<br>
	 *
	 * @param sessionId セッションId
	 */
	public void setSessionId(String sessionId) {
		mConnectSessionId = sessionId;
	}

	/**
	 * セッションId値を取得<br>
	 *
	 * @param cookieFullString
	 */
	public void parseCookie(String cookieFullString) {

		// Null input, or no connect_session_id pair, leaves the current id unchanged.
		if (cookieFullString == null) return;
		String[] cookies = cookieFullString.split(";");

		if (cookies != null) {
			for (int i=0; i<cookies.length; i++) {
				cookies[i] = cookies[i].trim();
				DebugLog.d("parseCookie", "i=" + i + "   " + cookies[i]);
				String[] split = cookies[i].split("=");
				// A pair must split into exactly two parts, so "a=b=c" or a bare name is skipped.
				// The first matching pair wins.
				if ((split != null) && (split.length == 2)) {
					if (split[0].equals(COOKIE_KEY_NAME_CONNECT_SESSION_ID)) {
						mConnectSessionId = split[1];
						break;
					}
				}
			}
		}
		return;
	}


	/**
	 * Cookie値を取得<br>
	 *
	 * @param cookieFullString
	 * @param key
	 * @return String
	 */
	public String getCookieValue(String cookieFullString, String key) {

		if (cookieFullString == null) return null;
		String[] cookies = cookieFullString.split(";");

		if (cookies != null) {
			for (int i=0; i<cookies.length; i++) {
				cookies[i] = cookies[i].trim();
				String[] split = cookies[i].split("=");
				String name = "";
				String value = "";
				if (split != null) {
					if (split.length >= 1) {
						name = split[0];
					}
					if (split.length >= 2) {
						value = split[1];
					}
					DebugLog.d("parseCookie", "name=" + name + ", value=" + value);

					// Only exact name=value pairs can match. A name without a value is logged with
					// an empty value and skipped.
					if ((split != null) && (split.length == 2)) {
						if (split[0].equals(key)) {
							return split[1];
						}
					}
				}
			}
		}
		// Returns null when the key is absent.
		return null;
	}

}
