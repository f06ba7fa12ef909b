/*
 * Wraps java.util.Base64 so that decoding strips whitespace first and reports bad input as an
 * IOException instead of IllegalArgumentException.
 */
package jp.co.bririnix.android.connect.util;

import java.io.IOException;

/**
 * 標準Base64の符号化・復号。
 */
public class Base64 {

	/**
	 * Base64文字列を復号する。改行などの空白は読み飛ばす。
	 * @throws IOException Base64でない文字列の場合
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * バイト列をBase64文字列にする。
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
