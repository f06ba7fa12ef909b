package jp.co.bririnix.android.connect.account;

/**
 * アカウント一覧の1行。
 */
public class ListItem {
	/**
	 * Account address that AccountActivity lists and returns when chosen.
	 */
	public String address;
}
