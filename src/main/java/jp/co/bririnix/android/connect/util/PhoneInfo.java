/*
 * Reports the default locale's language code and full locale string, both read from
 * Locale.getDefault() on every call.
 */
package jp.co.bririnix.android.connect.util;

import java.util.Locale;

/**
 * 端末情報
 * 	端末の言語及びロケール情報を取得します。
 */
public class PhoneInfo {

	public static String getNativeLanguage(){
		return Locale.getDefault().getLanguage();
	}

	public static String getNativeLocale(){
		return Locale.getDefault().toString();
	}
}
