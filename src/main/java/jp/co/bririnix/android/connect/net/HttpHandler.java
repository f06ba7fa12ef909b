/*
 * Base Handler that routes each Message to onPostCompleted or onPostFailed using the
 * "http_post_success" flag and the "http_response" value in its data Bundle.
 */
package jp.co.bririnix.android.connect.net;

import android.os.Handler;
import android.os.Message;

/**
 * 投稿結果をコールバック処理する。
 *
 */

abstract public class HttpHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		// 成否と結果を取り出す
		boolean boolResult = msg.getData().getBoolean("http_post_success");
		String strResult= msg.getData().get("http_response").toString();
		if(boolResult) {
			onPostCompleted(strResult);
		}else{
			onPostFailed(strResult);
		}
	}

	/**
	 * 投稿完了のコールバック
	 * 投稿後の結果を取得する。
	 */
	abstract public void onPostCompleted(String result);


	/**
	 * 投稿失敗の際の処理。
	 */
	abstract public void onPostFailed(String errmsg);
}
