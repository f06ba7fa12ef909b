/*
 * Wraps an org.json JSONObject and reads fields without throwing: each lookup catches failures and
 * falls back to null for strings and objects, 0 for integers and -1 for array length. The root is
 * set by a constructor or replaced by setParam; while it is null, every getter returns its
 * fallback.
 */
package jp.co.bririnix.android.connect.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONパラメータ取得クラス
 */

public class JSONParam
{
 /** JSONオブジェクト */
 private JSONObject rootObject = null;

 /** レスポンス結果ステータス */
 static final int RESPOND_FLAG_NONE = -1;
 static final int RESPOND_FLAG_OK = 1;
 static final int RESPOND_FLAG_NG = 0;
 
 
 /**
  * コンストラクタ
  */
 public JSONParam()
 {
  // 処理なし
 }
 
 /**
  * コンストラクタ
  */
 public JSONParam(String retString)
 {
  setParam(retString);
 }
 /**
  * コンストラクタ
  */
 public JSONParam(JSONObject param)
 {
  if(this.rootObject != null)
  {
   // 解放
   this.rootObject = null;
  }
  this.rootObject = param;
 }
 /**
  * レスポンスパラメータの解析
  */
 public boolean setParam(String retString)
 {
  boolean ret = false;
  try {
   if(this.rootObject != null)
   {
    // 解放
    this.rootObject = null;
   }
   // The previous root is cleared before parsing, so a failed setParam leaves the object empty
   // rather than keeping the old data.
   this.rootObject = new JSONObject(retString);
   ret = true;
  } catch (JSONException e) {
  }
  
  return ret;
 }
 
 public JSONObject getJSONObject(String name)
 {
  JSONObject jObject = null;
  if(rootObject == null)
  {
   return null;
  }
  try
  {
   jObject = rootObject.getJSONObject(name);
  }
  catch (JSONException e)
  {
  }
  
  return jObject;
 }
 
 /**
  * レスポンスパラメータの取値
  */
 private String getJSONParam(String name)
 {
  return getJSONParam(this.rootObject, name);
 }
 private String getJSONParam(JSONObject jObject, String name)
 {
  String ret = null;
  
  if(jObject != null)
  {
   try
   {
    ret = jObject.getString(name);
   }
   catch (JSONException e)
   {
   }
  }
  
  return ret;
 }

 /**
  * 取ったパラメータはIntegerに解析して戻る
  */
 public int getResponseInteger(String name)
 {
  String retString = this.getJSONParam(this.rootObject, name);

  int ret = 0;
  try
  {
   // Any failure, including a missing key (null) or "abc", yields 0, which cannot be told apart
   // from a real 0.
   ret = Integer.parseInt(retString);
  }
  catch (Exception e)
  {
  }
  
  return ret;
 }

 public int getResponseHexInteger(String name)
 {
  String retString = this.getJSONParam(this.rootObject, name);

  int ret = 0;
  try
  {
   // Integer.decode reads prefixes, so "0x1F" or "#1F" gives 31 and "010" is read as octal 8.
   ret = Integer.decode(retString);
  }
  catch (Exception e)
  {
  }
  
  return ret;
 }

 /**
  * 取ったパラメータはStringに解析して戻る
  */
 public String getResponseData(String name)
 {
  return this.getJSONParam(this.rootObject, name);
 }

 /**
  * 取ったパラメータはStringに解析して戻る
  */
 public String getResponseData(String parent, int num, String name)
 {
  JSONObject object = null;
  if(this.rootObject != null)
  {
   try
   {
    // If parent is not an array or num is out of range, object stays null and getJSONParam returns
    // null.
    object = this.rootObject.getJSONArray(parent).getJSONObject(num);
   }
   catch (JSONException e)
   {
   }
  }
  return this.getJSONParam(object, name);
 }
 
 /**
  * 配列パラメータの配列宣言の数を調べて戻る
  */
 public int getResponseArrayLength(String parent)
 {
  int ret = -1;

  if(this.rootObject != null)
  {
   try
   {
    ret = this.rootObject.getJSONArray(parent).length();
   }
   catch (JSONException e)
   {
   }
  }
  return ret;
 }
}
