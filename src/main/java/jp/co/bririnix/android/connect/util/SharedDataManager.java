/*
 * Stores strings in Android SharedPreferences in two ways. Instance methods keep one value under
 * the key "key" in a preference file whose name the caller chooses. They can read that file from
 * this app, or from each package in a comma-separated resource list until one returns a value.
 * Static helpers save and load fixed-name entries in a preference file called "pref" of the
 * Context passed in. On one hard-coded device code the instance methods skip preferences entirely
 * and report false or null.
 */
package jp.co.bririnix.android.connect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.co.bririnix.android.connect.DebugLog;
import jp.co.bririnix.android.connect.R;

public class SharedDataManager {

	private static final String PREFERENCES_KEY = "key";
	private static final String PREFERENCES_DATA_SEPARATE = ",";

	private static final int PREFERENCESDATA_INDEX_DATA = 0;
	private static final int PREFERENCESDATA_INDEX_TIME = 1;
	private static final int PREFERENCESDATA_INDEX_MAX = 2;

	/**
	 * Static, so every new SharedDataManager overwrites the list for all instances. It is null
	 * when the resource lookup fails, which makes readPreferencesData return null.
	 */
	private static String[] mPackageNameList = null;

	private Activity mActivity;

	public SharedDataManager(Activity activity) {

		this.mActivity = activity;

		try {
			// A resource value "a.b,c.d" becomes {"a.b", "c.d"}; entries are used exactly as
			// split, so surrounding spaces stay part of a package name.
			mPackageNameList = mActivity.getString(R.string.app_package_name_list).split(PREFERENCES_DATA_SEPARATE);
		} catch (Exception e) {
			mPackageNameList = null;
			DebugLog.d("SharedDataManager", "SharedDataManager() error : " + e);
		}
	}

	public boolean writePreferencesData(String writeData, String savePreferencesName) {

		try {
			// On the listed device code nothing is written and false is returned, matching the
			// null that both read methods return on that device.
			if (!Build.DEVICE.equals("SC-02B")) {		// GALAXY対応
				// 読み込み/書き込み可能 共有プリファレンス
				SharedPreferences sharedPref = mActivity.getSharedPreferences(savePreferencesName, android.content.Context.MODE_PRIVATE);

				SharedPreferences.Editor edit = sharedPref.edit();

				edit.putString(PREFERENCES_KEY, writeData);
				// commit writes synchronously; true is returned once it returns without throwing.
				edit.commit();

				DebugLog.d("SharedDataManager", "writePreferencesData() writeData : " + writeData);

				return true;
			}
		} catch (Exception e) {
			DebugLog.d("SharedDataManager", "writePreferencesData() error : " + e);
		}

		return false;
	}

	// GALAXY対応
	public String readPreferenceData(String savePreferencesName) {

		String readStr = null;

		try {
			if (Build.DEVICE.equals("SC-02B")) {
				return null;
			}

			// 読み込み/書き込み可能 共有プリファレンス
			SharedPreferences sharedPref = mActivity.getSharedPreferences(savePreferencesName, android.content.Context.MODE_PRIVATE);

			readStr = sharedPref.getString(PREFERENCES_KEY, null);

			DebugLog.d("SharedDataManager", "readPreferencesData() readStr=" + readStr);

		} catch (Exception e) {
			DebugLog.d("SharedDataManager", "readPreferenceData() error : " + e);
			readStr = null;
		}

		return readStr;
	}

	// GALAXY対応
	public String readPreferencesData(String savePreferencesName) {

		String readStr = null;

		try {
			if (!Build.DEVICE.equals("SC-02B") && mPackageNameList != null) {
				DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList.length : " + mPackageNameList.length);
				// Packages are tried in list order and the first non-null value wins. readStr is
				// reset on each pass, so a package without the key leaves null for the break test.
				for (int i = 0; i < mPackageNameList.length; i++) {
					readStr = null;
					// 読み込み/書き込み可能 共有プリファレンス
					// 他のアプリの設定データを取得
					Context context;
					try {
						context = mActivity.createPackageContext (mPackageNameList[i], Context.MODE_PRIVATE);
					} catch (PackageManager.NameNotFoundException e) {
						// Not installed: the next package in the list may hold the data.
						continue;
					}
					// Reads the same file name and key that writePreferencesData uses, but inside
					// the other package's data; any exception other than NameNotFoundException
					// ends the whole search with null.
					SharedPreferences sharedPref = context.getSharedPreferences(savePreferencesName, android.content.Context.MODE_PRIVATE);

					readStr = sharedPref.getString(PREFERENCES_KEY, null);

					DebugLog.d("SharedDataManager", "readPreferencesData() mPackageNameList[" + i + "] : " + mPackageNameList[i]);
					// データが取れたらループを抜ける。
					if (readStr != null)
						break;
				}
			}

		} catch (Exception e) {
			DebugLog.d("SharedDataManager", "readPreferencesData() error : " + e);
			readStr = null;
		}

		DebugLog.d("SharedDataManager", "readPreferencesData() readStr : " + readStr);
		return readStr;
	}

	static public void saveAutoInputId(Context context, String id, String passwd){
		DebugLog.d("saveAutoInputId", "autoInputId : " + id);
		// && binds tighter than ||, so saving happens when either the id or the password is
		// non-empty; both keys are then written, even the empty or null one.
		if (id != null && !id.equals("") || passwd != null && !passwd.equals("")) {
			try {
				SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = store.edit();
				edit.putString("connect_auto_input", id);
				edit.putString("connect_auto_input_pw", passwd);
				edit.commit();
			} catch (Exception e) {
			    DebugLog.e("saveAutoInputId", "preference save error. autoInputId : " + id);
			}
		}
	}

	static public void saveMigrationId(Context context, String id){
		DebugLog.d("saveMigrationId", "migrationId : " + id);
		if (id != null && !id.equals("")) {
			try {
				SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = store.edit();
				edit.putString("migration_id", id);
				edit.commit();
			} catch (Exception e) {
			    DebugLog.e("saveMigrationId", "preference save error. saveMigrationId : " + id);
			}
		}
	}
	static public void saveSmartphoneMigrationId(Context context, String id){
		DebugLog.d("saveSmartphoneMigrationId", "smartphoneMigrationId : " + id);
		if (id != null && !id.equals("")) {
			try {
				SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = store.edit();
				edit.putString("smartphone_migration_id", id);
				edit.commit();
			} catch (Exception e) {
			    DebugLog.e("saveSmartphoneMigrationId", "preference save error. saveSmartphoneMigrationId : " + id);
			}
		}
	}

	static public String loadAutoInputId(Context context){
		// The load helpers return an empty string, not null, when the key was never saved, so
		// callers test for "" rather than null.
		SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		return store.getString("connect_auto_input", "");
	}
	static public String loadAutoInputPw(Context context){
		SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		return store.getString("connect_auto_input_pw", "");
	}
	static public String loadMigrationId(Context context){
		SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		return store.getString("migration_id", "");
	}
	static public String loadSmartphoneMigrationId(Context context){
		SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		return store.getString("smartphone_migration_id", "");
	}

	static public String loadTermUUID(Context context){
		SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
		return store.getString("term_uuid", "");
	}

	/**
	 * 端末のidを保存します。
	 * @param context
	 * @param uuid 保存するid（nullまたは空の場合は保存しない）
	 * @return 保存できた場合true
	 */
	static public boolean saveTermUUID(Context context, String uuid){
		// Returns false without touching storage for null or empty input, and false if writing
		// throws; it returns true once commit returns.
		if (uuid != null && uuid.length() > 0) {
			try {
				SharedPreferences store = context.getSharedPreferences("pref", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = store.edit();
				edit.putString("term_uuid", uuid);
				edit.commit();
				return true;
			} catch (Exception e) {
			    DebugLog.e("saveTermUUID", "preference save error. saveTermUUID : " + uuid);
			}
		}
		return false;
	}
}
