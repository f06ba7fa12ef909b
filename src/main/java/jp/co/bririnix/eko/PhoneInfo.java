/*
 * Collects phone status for a status bar (network type and connection, mobile and Wi-Fi signal
 * bars, battery) in static fields, and packs them into one int for getPhoneInfo. init stores the
 * context and system services and sets defaults. start registers a battery receiver and a
 * telephony listener, whose callbacks overwrite the fields; stop unregisters them and release
 * drops the references. The calls are meant to run in the order init, start, stop, release. It
 * also answers locale, free-memory, Android ID and clipboard requests through the same stored
 * context.
 */
package jp.co.bririnix.eko;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class PhoneInfo {
	/**
	 * Each IDX_ constant is a row index into uvTable; the 31 constants, 0 to 30, match its 31
	 * rows.
	 */
	static private final int IDX_MOBILE_LEVEL_0 = 0;
	static private final int IDX_MOBILE_LEVEL_1 = 1;
	static private final int IDX_MOBILE_LEVEL_2 = 2;
	static private final int IDX_MOBILE_LEVEL_3 = 3;
	static private final int IDX_MOBILE_LEVEL_4 = 4;
	static private final int IDX_WIFI_LEVEL_0 = 5;
	static private final int IDX_WIFI_LEVEL_1 = 6;
	static private final int IDX_WIFI_LEVEL_2 = 7;
	static private final int IDX_WIFI_LEVEL_3 = 8;
	static private final int IDX_WIFI_LEVEL_4 = 9;
	static private final int IDX_BATTERY_LEVEL_0 = 10;
	static private final int IDX_BATTERY_LEVEL_1 = 11;
	static private final int IDX_BATTERY_LEVEL_2 = 12;
	static private final int IDX_BATTERY_LEVEL_3 = 13;
	static private final int IDX_BATTERY2_LEVEL_0 = 14;
	static private final int IDX_BATTERY2_LEVEL_1 = 15;
	static private final int IDX_BATTERY2_LEVEL_2 = 16;
	static private final int IDX_BATTERY2_LEVEL_3 = 17;
	static private final int IDX_MARK_3G = 18;
	static private final int IDX_MARK_WIFI = 19;
	static private final int IDX_NUM_0 = 20;
	static private final int IDX_NUM_1 = 21;
	static private final int IDX_NUM_2 = 22;
	static private final int IDX_NUM_3 = 23;
	static private final int IDX_NUM_4 = 24;
	static private final int IDX_NUM_5 = 25;
	static private final int IDX_NUM_6 = 26;
	static private final int IDX_NUM_7 = 27;
	static private final int IDX_NUM_8 = 28;
	static private final int IDX_NUM_9 = 29;
	static private final int IDX_NUM_COLON = 30;

	// IDX_* ごとの {x, y, 幅, 高さ}
	static final int[][] uvTable = {
		{367, 1, 22, 20}, {267, 1, 22, 20}, {292, 1, 22, 20}, {317, 1, 22, 20},
		{342, 1, 22, 20}, {290, 27, 24, 20}, {182, 27, 24, 20}, {209, 27, 24, 20}, {236, 27, 24, 20},
		{263, 27, 24, 20}, {49, 4, 28, 15}, {80, 4, 28, 15}, {111, 4, 28, 15}, {142, 4, 28, 15}, {49, 4, 28, 15},
		{174, 4, 28, 15}, {205, 4, 28, 15}, {236, 4, 28, 15}, {3, 7, 20, 11}, {24, 0, 24, 26}, {4, 30, 14, 15},
		{20, 30, 14, 15}, {36, 30, 14, 15}, {53, 30, 14, 15}, {68, 30, 14, 15}, {84, 30, 14, 15}, {100, 30, 14, 15},
		{116, 30, 14, 15}, {132, 30, 14, 15}, {148, 30, 14, 15}, {170, 32, 2, 11},
	};

	static private Context m_context;
	static private ConnectivityManager m_conmng;
	static private TelephonyManager m_telmng;
	static private WifiManager m_wifimng;
	static private SignalStrengthListener m_signallistener;
	static public int m_dataState;
	static public int m_networkType;
	/**
	 * -999 marks an unknown or unusable mobile signal.
	 */
	static public int m_mobiledBm;
	static public int m_wifidBm;
	static public boolean m_isGsm;
	static public boolean m_isCdma;
	static public boolean m_isCdmaEvdo;
	/**
	 * When false, no TelephonyManager or listener is used, and getPhoneInfo leaves out the network
	 * flags and both signal bars.
	 */
	static public boolean m_dispSignalFlag;
	static private BroadcastReceiver m_battery;
	
	public static int m_bat_scale;
	public static int m_bat_level;
	public static boolean m_bat_charging;

	public static boolean m_is_show;
	static public SignalStrength m_signalStrength;

	public static int WIDTH = 480;
	public static int HEIGHT = 24;
	public static int HEIGHT_LAYOUT = 27;
	
	/**
	 * Codes returned by getLanguage.
	 */
	static public final int LANGUAGE_ENGLISH = 0;
	static public final int LANGUAGE_JAPANESE = 1;
	static public final int LANGUAGE_TAIWAN = 2;
	static public final int LANGUAGE_CHINESE = 3;
	static public final int LANGUAGE_KOREAN = 4;
	
	public static void init(Context context,int signalSystem)
	{
		// A signalSystem of 67 turns signal display off; any other value turns it on.
		m_dispSignalFlag = (signalSystem == 67)?false:true;

		PhoneInfo phoneinfo = new PhoneInfo();

		PhoneInfo.m_context = context;
		m_conmng = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( m_dispSignalFlag == true )
			m_telmng = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
		else
			m_telmng = null;

		m_wifimng = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
		if( m_dispSignalFlag == true ) {
			try{
				// SignalStrengthListener is an inner class, so it needs the PhoneInfo instance
				// made above; if construction throws, m_signallistener keeps its earlier value.
				m_signallistener = phoneinfo.new SignalStrengthListener();
			} catch (RuntimeException e){
			}
		}
		// Created here but registered only in start.
		m_battery = newBroadcastReceiver();
		m_signalStrength = null;
		m_isGsm = true;
		m_isCdma = false;
		m_isCdmaEvdo = false;
		m_mobiledBm = -999;
		m_networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
		m_dataState = TelephonyManager.DATA_DISCONNECTED;
		// Read once here; after that the value changes only through onDataConnectionStateChanged.
		if(m_telmng != null) m_dataState = m_telmng.getDataState();
		m_bat_scale = 100;
		m_bat_level = 100;
		m_bat_charging = false;
		m_is_show = true;
	}

	public static void show()
	{
		m_is_show = true;
	}

	public static void hide()
	{
		m_is_show = false;
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
	 * state right away.
	 */
	public static void start()
	{
		if( m_telmng != null )
			m_telmng.listen(m_signallistener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		if( m_context != null ) {
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			m_context.registerReceiver(m_battery,intentfilter);
		}
	}

	/**
	 * Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * registered, so call this only after start.
	 */
	public static void stop()
	{
		if( m_context != null )
			m_context.unregisterReceiver(m_battery);
		if( m_telmng != null )
			m_telmng.listen(m_signallistener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * m_wifimng is kept; afterwards the connection checks return false, while getFreeMemory,
	 * getAndroidId and setClipboard dereference m_context and need a new init first.
	 */
	public static void release()
	{
		m_context = null;
		m_conmng = null;
		m_telmng = null;
		m_signallistener = null;
		m_battery = null;
	}
	
	public static BroadcastReceiver newBroadcastReceiver()
	{
		BroadcastReceiver br = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if( action.equals(Intent.ACTION_BATTERY_CHANGED) ) {
					int status = intent.getIntExtra("status", 0);
					// Missing extras read as 0; level and scale are kept raw, for example level 45
					// of scale 100.
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 0);
					m_bat_charging = (status == BatteryManager.BATTERY_STATUS_CHARGING)?true:false;
					m_bat_scale = scale;
					m_bat_level = level;
				}
			}
		};

		return br;
	}
	
	
	/**
	 * Returns -1 when the radio is none of GSM, CDMA or EVDO, otherwise 0 to 4. With the GSM
	 * thresholds, -110 dBm gives 0, -104 gives 1, -100 gives 2, -90 gives 3 and -80 gives 4; the
	 * unknown -999 gives 0.
	 */
	public static int getSignalBar()
	{
		int levels[] = {-106,-102,-96,-88};
		int levels_cdma[] = {-100,-95,-85,-75};
		int levels_cdmaevdo[] = {-105,-90,-75,-65};
		int level;

		// GSM keeps the default thresholds.
		if(m_isGsm){
		}
		else if (m_isCdma == true){
			levels = levels_cdma;
		}
		else if (m_isCdmaEvdo == true) {
			levels = levels_cdmaevdo;
		}
		else return -1;

		// The level is the index of the first threshold above the dBm value, or 4 if none is; with
		// CDMA at -90, -100 and -95 are lower but -85 is higher, giving 2.
		if(levels[0] > m_mobiledBm) level = 0;
		else if(levels[1] > m_mobiledBm) level = 1;
		else if(levels[2] > m_mobiledBm) level = 2;
		else if(levels[3] > m_mobiledBm) level = 3;
		else level = 4;

		return level;
	}

	public static int getWifiSignalBar()
	{
		int level = 0;

		if ( m_wifimng != null) {
			try {
				WifiInfo wifiinfo = m_wifimng.getConnectionInfo();
				if(wifiinfo != null){
					// With 5 levels the result is 0 to 4; missing info or an exception leaves 0.
					level = WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 5);
				}
			} catch (Exception e) {
			}
		}
		return level;
	}
	
	
	/**
	 * asu 0 to 98 maps to -113 + 2 * asu, so asu 10 gives -93; negative values and 99 or more give
	 * -999.
	 */
	public static int getAsuTodBm(int asu)
	{
		if(asu < 0 || asu >= 99) return -999;
		else return -113+2*asu;
	}

	public String getActivityCacheDir()
	{
		return "bririnix JNI test";
	}

	public static boolean isConnected()
	{
		if(m_conmng == null) return false;
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
		if(info != null) {
			if(info.isAvailable() && info.isConnected()){
				return true;
			}
		}
		return false;
	}
	
	
	public static boolean isMobile()
	{
		if(m_conmng == null) return false;
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
		if(info != null){
			if(info.isAvailable() && info.isConnected()){
				// Accepts the type name in either upper or lower case; isWifi accepts only "WIFI".
				if(info.getTypeName().equals("MOBILE") || info.getTypeName().equals("mobile")) return true;
			}
		}
		return false;
	}
	
	public static boolean isWifi()
	{
		if(m_conmng == null) return false;
		NetworkInfo info = m_conmng.getActiveNetworkInfo();
		if(info != null){
			if(info.isAvailable() && info.isConnected()){
				if(info.getTypeName().equals("WIFI")) return true;
			}
		}
		return false;
	}
	
	/**
	 * Bits 24 to 26 hold flags (0x01 Wi-Fi, 0x02 mobile, 0x04 charging), bits 16 to 23 the battery
	 * scale, 8 to 15 the level, 4 to 7 the Wi-Fi bar and 0 to 3 the mobile bar. Wi-Fi, scale 100,
	 * level 80, Wi-Fi bar 3 and mobile bar 2 give 0x01645032; a scale or level above 255 spills
	 * into the next field.
	 */
	public static int getPhoneInfo()
	{
		int infonum = 0;
		if(m_dispSignalFlag == true) {
			if(isWifi() == true) infonum |= 0x01;
			if(isMobile() == true) infonum |= 0x02;
		}
		if(m_bat_charging == true)infonum |=0x04;
		infonum <<=24;
		infonum |= 0x00;
		infonum |= m_bat_scale <<16;
		infonum |= m_bat_level <<8;
		if(m_dispSignalFlag == true) {
			infonum |= getWifiSignalBar() << (4);
			int signalBar = getSignalBar();
			// -1 is sent as 0x0f, which fills the mobile bar's bits 0-3 only.
			if(signalBar == -1) signalBar = 0x0f;
			infonum |= signalBar;
		}
		return infonum;
	}

	public static int getLanguage()
	{
		int language = LANGUAGE_ENGLISH;
		String language_string = Locale.getDefault().getLanguage();
		// zh with country TW maps to Taiwan and other zh to Chinese; any language not listed maps
		// to English.
		if(language_string.equals("ja"))language = LANGUAGE_JAPANESE;
		else if(language_string.equals("zh") && Locale.getDefault().getCountry().equals("TW"))language = LANGUAGE_TAIWAN;
		else if(language_string.equals("zh"))language = LANGUAGE_CHINESE;
		else if(language_string.equals("ko"))language = LANGUAGE_KOREAN;
		return language;
	}

	public static String getNativeLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getNativeCountry()
	{
		return Locale.getDefault().getCountry();
	}

	public static long getFreeMemory()
	{
		ActivityManager activityManager = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// availMem is in bytes.
		return memoryInfo.availMem;
	}

	public static String getAndroidId()
	{
		return Settings.Secure.getString(m_context.getContentResolver(),Settings.Secure.ANDROID_ID);
	}

	public static boolean setClipboard(String str)
	{
		ClipboardManager clipboard = (ClipboardManager)m_context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard == null) return false;
		clipboard.setPrimaryClip(ClipData.newPlainText("",str));
		return true;
	}

	/**
	 * Runs on telephony callbacks and writes the static fields read by getSignalBar and
	 * getPhoneInfo.
	 */
	class SignalStrengthListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthChanged(int asu){
			super.onSignalStrengthChanged(asu);
			// Converts the asu value with getAsuTodBm, as onSignalStrengthsChanged does for GSM.
			m_mobiledBm = getAsuTodBm(asu);
		}
		
		@Override
		public void onSignalStrengthsChanged(SignalStrength signal) {
			super.onSignalStrengthsChanged(signal);
			m_signalStrength = signal;
			m_isGsm = m_signalStrength.isGsm();

			if (m_isGsm) {
				m_mobiledBm = getAsuTodBm(m_signalStrength.getGsmSignalStrength());
				m_isCdma = false;
				m_isCdmaEvdo = false;
				
			}
			else {
				// The network type comes from onDataConnectionStateChanged. Any known type other
				// than CDMA counts as EVDO; while it is still unknown, a non-GSM signal leaves
				// both flags false and getSignalBar returns -1.
				if(m_networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN){
					m_isCdma = (m_networkType == TelephonyManager.NETWORK_TYPE_CDMA);
					m_isCdmaEvdo = !m_isCdma;
				} else {
					m_isCdma = false;
					m_isCdmaEvdo = false;
				}
				if (m_isCdma == true) {
					m_mobiledBm = m_signalStrength.getCdmaDbm();
				} else if (m_isCdmaEvdo == true) {
					m_mobiledBm = m_signalStrength.getEvdoDbm();
				} else {
					m_mobiledBm = -999;
				}
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state,int networkType)
		{
			super.onDataConnectionStateChanged(state,networkType);
			m_dataState = state;
			m_networkType = networkType;
		}
	}

}
