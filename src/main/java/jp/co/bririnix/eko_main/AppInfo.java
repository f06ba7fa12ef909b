/*
 * Keeps app-wide connection and device values in static fields, each read and written through its
 * own static getter and setter, so all code in the process shares one copy without an instance.
 * The String getters return "" in place of null, except getAppBootParam, which returns the field
 * as stored. The int getters return 0 until their setter runs.
 */
package jp.co.bririnix.eko_main;

import android.content.pm.ActivityInfo;

import jp.co.bririnix.android.connect.UrlString;

public class AppInfo {

	private static String m_connectId;
	private static String m_connectPw;
	private static String m_connectSessionId;
	private static String m_connectAppId;
	private static String m_appVersion;
	private static String m_eventPageUrl;
	private static String m_userAgent;
	private static String m_migrationId;
	private static String m_smartphoneMigrationId;
	private static String m_termUUID;
	/**
	 * Holds the mapped ActivityInfo value, not the code passed to setScreenOrientation.
	 */
	private static int m_screenOrientation;
	private static int m_appStartMode;

	private static String m_appBootParam;

	/**
	 * Reads UrlString.urlBase on each call rather than storing it, so it matches the table
	 * AppDefine.getUrl picks at that moment.
	 */
	public static int getConnectionEnvironmentID() {
		return UrlString.urlBase;
	}


	public static int getAppStartMode() {
		return m_appStartMode;
	}

	public static void setAppStartMode(int value) {
		m_appStartMode = value;
	}
	
	public static String getConnectId() {
		return m_connectId == null ? "" : m_connectId;
	}

	public static void setConnectId(String value) {
		m_connectId = value;
	}

	public static String getConnectPw() {
		return m_connectPw == null ? "" : m_connectPw;
	}

	public static void setConnectPw(String value) {
		m_connectPw = value;
	}

	public static String getConnectSessionId() {
		return m_connectSessionId == null ? "" : m_connectSessionId;
	}

	public static void setConnectSessionId(String value) {
		m_connectSessionId = value;
	}

	public static String getConnectAppId() {
		return m_connectAppId == null ? "" : m_connectAppId;
	}

	/**
	 * Unlike the other setters, returns the value it just assigned.
	 */
	public static String setConnectAppId(String value) {
		return m_connectAppId = value;
	}

	public static String getAppVersion() {
		return m_appVersion == null ? "" : m_appVersion;
	}

	public static void setAppVersion(String value) {
		m_appVersion = value;
	}

	public static String getEventPageUrl() {
		return m_eventPageUrl == null ? "" : m_eventPageUrl;
	}

	public static void setEventPageUrl(String value) {
		m_eventPageUrl = value;
	}

	public static String getUserAgent() {
		return m_userAgent == null ? "" : m_userAgent;
	}

	public static void setUserAgent(String value) {
		m_userAgent = value;
	}

	public static String getMigrationId() {
		return m_migrationId == null ? "" : m_migrationId;
	}

	public static void setMigrationId(String value) {
		m_migrationId = value;
	}

	public static String getSmartphoneMigrationId() {
		return m_smartphoneMigrationId == null ? "" : m_smartphoneMigrationId;
	}

	public static void setSmartphoneMigrationId(String value) {
		m_smartphoneMigrationId = value;
	}

	public static String getTermUUID() {
		return m_termUUID == null ? "" : m_termUUID;
	}

	public static void setTermUUID(String value) {
		m_termUUID = value;
	}

	public static int getScreenOrientation() {
		return m_screenOrientation;
	}

	// 0: 縦固定(センサー), 1: 横固定(センサー), その他: 全方向
	public static void setScreenOrientation(int value) {
		// Stores an ActivityInfo constant, not the code itself: 1 becomes
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE, and values such as 2 or -1 fall to the default,
		// SCREEN_ORIENTATION_FULL_SENSOR.
		switch (value) {
		case 0:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			break;
		case 1:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			break;
		default:
			m_screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
			break;
		}
	}

	/**
	 * Always false, and this class has no setter for it.
	 */
	public static boolean getDebugLogFlag() {
		return false;
	}
	
	/**
	 * Can return null, either before setAppBootParam runs or after it is given null.
	 */
	public static String getAppBootParam() {
		return m_appBootParam;
	}

	public static void setAppBootParam(String value) {
		m_appBootParam = value;
	}

}
