/*
 * Serializes values into a fixed-size byte buffer and keeps it, with a CRC32 trailer, as a private
 * file in app internal storage. A state field gates each step: READY needs both a buffer and a
 * Context, and pushes append big-endian values at a cursor only while READY. save appends the
 * checksum and writes the file. load reads the file back, checks the checksum and switches to
 * STORE, so pops read values from the start in push order. Any overflow or failure sets a negative
 * error state, after which pushes, pops, save and load refuse to act.
 */
package jp.co.bririnix.android.connect.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import jp.co.bririnix.android.connect.DebugLog;

/**
 *
 *	自動保存機能
 *		アプリの内部ストレージに「saveData.bin」（既定名）というファイルを作成し、フォーマットにしたがってデータを格納させる。
 *		(詳しいフォーマットは個々のプログラムで設定してください)
 *		・データの保持（内部ストレージ）
 *		・セーブデータの復帰
 *		・CRC32による破損チェック
 */
public class Strage {

	/**
	 * 自動保存データの状態
	 *		整合性が取れていたり、取れていなかったりと判定する。
	 */
	public final static int WLSTRAGE_STATE_NONE = 0;
		//		初期状態
	public final static int WLSTRAGE_STATE_READY = 1;
		//		読み込み（保存）準備ができた
		//			読み込み及び保存実行ができる
	public final static int WLSTRAGE_STATE_STORE = 2;
		//		読み込み（保存）ができた
	public final static int WLSTRAGE_STATE_ERROR =			-1;
		//		なんらかのエラー
	public final static int WLSTRAGE_STATE_ERROR_LOAD =		-2;
		//		読み込みエラー
	public final static int WLSTRAGE_STATE_ERROR_CRC =		-3;
		//		保存データの破損
	public final static int WLSTRAGE_STATE_ERROR_SAVE =		-4;
		//		保存エラー

	public final static int	WLSTRAGE_DEFAULT_BUFFER_SIZE = 256;			/*!< 自動保存サイズ						*/
	/**
	 * Written after each pushString's bytes and searched for by popString, so a string whose bytes
	 * contain 0 comes back cut at that byte.
	 */
	public final static byte 	WLSTRAGE_STRING_ENDCODE = 0;				/*!< データの保存に使う文字終端コード	*/

	/**
	 * Default file name passed to openFileOutput and openFileInput; init(name) replaces it.
	 */
	public final static String	WLSTRAGE_DEFAULT_STRAGE_NAME = "saveData.bin";
		//	保存先名称

	/**
	 * ファイル入出力に使うコンテキスト
	 * @no_commit
	 */
	private Context 	context = null;

	/**
	 * Fixed capacity for the pushed data plus the 8-byte CRC that save appends; load reads at most
	 * this many bytes of the file.
	 */
	private byte[] 		buff;					/*!< 自動保存先							*/
	private int 		state;					/*!< 現在の状態							*/
	/**
	 * Set true after a successful save or after a load whose checksum matches; set false after a
	 * CRC mismatch.
	 */
	private boolean 	dataStore;				/*!< データが存在しているか				*/
	private CRC32		crc = new CRC32();		/*!< Cyclic redundancy checkの計算ツール	*/

	private String		strageName;				/*! 保存名称							*/
   /**
    * @~english
    * Initialization of class.
    * @~japanese
    * クラスを初期化します.
    */
	public Strage(){
		// With no Context the state stays NONE after buffInit; setContext must be called before
		// any push, save or load.
		context = null;
		buffInit( WLSTRAGE_DEFAULT_BUFFER_SIZE );
		setStrageName( WLSTRAGE_DEFAULT_STRAGE_NAME );
	}

	/**
	 * 自動保存データ補助クラス
	 * @param size 初期サイズ（可変） [byte]
	 * @no_commit
	 */
	public Strage(int size){
		context = null;
		buffInit(size);
		setStrageName( WLSTRAGE_DEFAULT_STRAGE_NAME );
	}

	private void buffInit(int size)
		//	内部バッファを初期化する
	{
		// Replacing the buffer discards earlier data and resets the cursor, so the object starts
		// empty, and READY only if a Context was already set.
		buff 	= null;
		buff = new byte[size];
		state = WLSTRAGE_STATE_NONE;

		if( context != null ){
			state = WLSTRAGE_STATE_READY;
		}
		dataStore = false;
		point = 0;
	}

   /**
    * @~english
    * Function for releasing resources of Strage class.
    * @~japanese
    * 参照するリソースを解放します.
    */
	public void release()
		//	クラスを解放する
	{
		buff = null;
		point = 0;
		context = null;
		state = WLSTRAGE_STATE_NONE;
		dataStore = false;
		// After release, state NONE makes save and load return false before crc is used;
		// setContext alone cannot restore READY because buff is null.
		crc = null;
	}

	/**
	 * データ保存先を初期化
	 * @no_commit
	 */
	public void init(){
		setStrageName( WLSTRAGE_DEFAULT_STRAGE_NAME );
	}
	/**
	 * データ保存先を初期化
	 * @param name　保存名称
	 * @no_commit
	 */
	public void init( String name ){
		setStrageName( name );
					// データ保存名称
	}

	private void setStrageName( String name )
		//	保存データ名称の設定
	{
		strageName = name;
	}

   /**
    * @~english
    * Function for setting a reference of Context class.
    * @param c a reference of context
    * @~japanese
    * Contextを設定します
    * @param c 代入先のContext
    */
	public void setContext( Context c )
		//	コンテキストを設定
	{
		// READY is set whenever a buffer exists, even over an error or STORE state, so setContext
		// makes the object pushable again; the cursor is not reset.
		context = c;

		if( buff != null ){
			state = WLSTRAGE_STATE_READY;
		}
	}

   /**
    * @~english
    * Function for output error of Strage.
    * @param id debug ID
    * @~japanese
    * Strageの状況に応じて、デバッグログをOUTPUTします
    * @param id デバッグID
    */
	public void checkState(int id){
		switch( state ){
		case WLSTRAGE_STATE_NONE:
			DebugLog.d("Strage_checkState", "ID:"+id+"-> INIT" );
			break;
		case WLSTRAGE_STATE_ERROR:
			DebugLog.e("Strage_checkState", "ID:"+id+"-> ERROR" );
			break;
		case WLSTRAGE_STATE_ERROR_CRC:
			DebugLog.e("Strage_checkState", "ID:"+id+"-> CRC ERROR" );
			break;
		case WLSTRAGE_STATE_ERROR_LOAD:
			DebugLog.e("Strage_checkState", "ID:"+id+"-> LOAD ERROR" );
			break;
		case WLSTRAGE_STATE_ERROR_SAVE:
			DebugLog.e("Strage_checkState", "ID:"+id+"-> SAVE ERROR" );
			break;
		case WLSTRAGE_STATE_READY:
			DebugLog.d("Strage_checkState", "ID:"+id+"-> READY" );
			break;
		case WLSTRAGE_STATE_STORE:
			DebugLog.d("Strage_checkState", "ID:"+id+"-> STORE" );
			break;
		}
	}

   /**
    * @~english
    * Function for return of this state.
    * @~japanese
    * 自身の状態を返します
    */
	public int getState(){
		return state;
	}

   /**
    * @~english
    * Function for save state of Strage.
    * @~japanese
    * 状態を保存します
    */
	public boolean save(){
			//	データの保存を行う
		if( state != WLSTRAGE_STATE_READY ){
			return false;
		}
		DebugLog.d("Strage_save", "save start");
		FileOutputStream fos = null;
		try{
			// The checksum covers bytes 0..point-1, the pushed data only, and is then pushed as 8
			// bytes. With 12 data bytes the CRC covers 0..11 and fills 12..19, so 20 bytes are
			// written.
			crc.reset();
			crc.update( buff, 0, point );	//	データ破損チェックのため、CRCチェックデータを加える
			long cval = crc.getValue();
			pushLong( cval );
			// pushLong reports a full buffer only by changing state, so this recheck catches a CRC
			// that did not fit, for example point 250 in a 256-byte buffer.
			if( state != WLSTRAGE_STATE_READY ){
				throw new Exception("no room for the CRC");	//	CRCなしでは保存しない
			}
			DebugLog.d("Strage_save", "set Save Data CRC:"+cval);
			fos = context.openFileOutput(strageName, Context.MODE_PRIVATE );	//	データ保存
			fos.write( buff, 0, point );
			fos.close();
			// STORE blocks further pushes; pops become possible, but the cursor still sits after
			// the CRC until testClearPoint sets it to 0.
			state = WLSTRAGE_STATE_STORE;
			dataStore = true;
			DebugLog.d("Strage_save", "STATE save ok :"+strageName+" --size->"+point );
		}catch( Exception e ){
			if( fos != null ){
				try{
				fos.close();
				}catch(Exception e0 ){
				}
			}
			DebugLog.e("Strage_save", "ERROR save :"+e );
			state = WLSTRAGE_STATE_ERROR_SAVE;
			return false;
		}
		return true;
	}

   /**
    * @~english
    * Function for load state of Strage.
    * @~japanese
    *保存された状態を読み出し、このクラスの状態を復帰させます
    */
	public boolean load(){
			//	データの読み込み
		if( state != WLSTRAGE_STATE_READY ){
			return false;
		}
		DebugLog.d("Strage_load", "load start");

		FileInputStream fis = null;
		boolean rt = true;;
		try{
			fis = context.openFileInput( strageName );
			// Reads at most buff.length bytes in one call; size is the count actually read. An
			// empty file gives -1, which makes point negative, so crc.update throws and the catch
			// sets the LOAD error.
			int size = fis.read(buff);
			fis.close();

			DebugLog.d("Strage_load", "STATE load ok :"+strageName+"--size->"+size);

			dataStore = true;
			// STORE is set before popLong because pops run only in STORE; the stored CRC is then
			// read from the last 8 bytes.
			state = WLSTRAGE_STATE_STORE;
			// A 20-byte file gives point 12: the CRC is computed over bytes 0..11 and popLong
			// reads bytes 12..19.
			point = size - 8;		//	CRCデータを抜いた場所を有効データとして見る
			crc.reset();
			crc.update(buff, 0, point );

			long lval = popLong();	//	CRCを取り出す・・・。

			// The cursor returns to 0 so the caller's first pop reads the first value pushed
			// before save.
			point = 0;
			if( lval != crc.getValue() ){	//	データ破損チェック。
				state = WLSTRAGE_STATE_ERROR_CRC;
				dataStore = false;
				// On a mismatch the state stays at the CRC error, so every later pop returns 0,
				// false or null.
				rt = false;
			}
			DebugLog.d("Strage_load", "check1 Save Data CRC:"+lval);
			DebugLog.d("Strage_load", "check2 Save Data CRC:"+crc.getValue() );
			point = 0;			//	初期化
		}catch( Exception e ){
			if( fis != null ){
				try{
				fis.close();
				}catch(Exception e0 ){
				}
			}
			DebugLog.d("Strage_load", "ERROR load :"+e );
			state = WLSTRAGE_STATE_ERROR_LOAD;
			return false;
		}
		return rt;
	}

	/**
	 * Cursor into buff: the next write position while READY and the next read position while
	 * STORE. buffInit, release, load and testClearPoint set it to 0.
	 */
	private int	point;				/*!< 参照バッファ位置		*/

	private boolean checkBufferFlow( int size )
		//	バッファがサイズ内に存在しているか
	{
		// Example: with a 256-byte buffer and point 250, an 8-byte request fails because 258 >
		// 256. This check runs before the state check, so an overflow sets ERROR even when the
		// call would have been refused anyway.
		if( point+size > buff.length ){
			DebugLog.d("Strage_checkBufferFlow","ERROR strage buffer over flow");
			state = WLSTRAGE_STATE_ERROR;
			return false;
		}
		return true;
	}


	private boolean checkPushParam()
		//	パラメーターがバッファ内のパラメーターにセットできるか
	{
		if( state != WLSTRAGE_STATE_READY ){
			return false;
		}
		return true;
	}

	private boolean checkPopParam()
		//	バッファ内のパラメーターを取り出せるか
	{
		if( state != WLSTRAGE_STATE_STORE ){
			return false;
		}
		return true;
	}

   /**
    * @~english
    * Function for save long type value on status.
    * @param value long type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value
    */
	public void pushLong( long value )
		//	ロングをデータバッファに入れる
	{
		if( !checkBufferFlow( 8 ) ){
			return;
		}
		if( !checkPushParam() ){
			return;
		}

		// Most significant byte first: 0x0102030405060708 is stored as bytes 01 through 08, the
		// order in which popLong reassembles them.
		buff[point+0] = (byte)((value>>56)&0xFF);
		buff[point+1] = (byte)((value>>48)&0xFF);
		buff[point+2] = (byte)((value>>40)&0xFF);
		buff[point+3] = (byte)((value>>32)&0xFF);
		buff[point+4] = (byte)((value>>24)&0xFF);
		buff[point+5] = (byte)((value>>16)&0xFF);
		buff[point+6] = (byte)((value>>8)&0xFF);
		buff[point+7] = (byte)((value>>0)&0xFF);
		point+=8;
	}
   /**
    * @~english
    * Function for save int type value on status.
    * @param value int type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value
    */
	public void pushInt( int value )
		//	整数データをデータバッファに入れる
	{
		if( !checkBufferFlow( 4 ) ){
			return;
		}

		if( !checkPushParam() ){
			return;
		}

		buff[point+0] = (byte)((value>>24)&0xFF);
		buff[point+1] = (byte)((value>>16)&0xFF);
		buff[point+2] = (byte)((value>>8)&0xFF);
		buff[point+3] = (byte)((value>>0)&0xFF);
		point+=4;
	}
   /**
    * @~english
    * Function for save short type value on status.
    * @param value short type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value
    */
	public void pushShort( short value )
		//	整数データをデータバッファに入れる
	{
		if( !checkBufferFlow( 2 ) ){
			return;
		}
		if( !checkPushParam() ){
			return;
		}

		buff[point+0] = (byte)((value>>8)&0xFF);
		buff[point+1] = (byte)((value>>0)&0xFF);
		point+=2;
	}
   /**
    * @~english
    * Function for save boolean type value on status.
    * @param value boolean type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value
    */
	public void pushBoolean( boolean value )
		//	データに真偽データを登録する
	{
		if( value ){
			pushByte((byte)1);
		}else{
			pushByte((byte)0);
		}
	}
   /**
    * @~english
    * Function for save byte type value on status.
    * @param value byte type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value
    */
	public void pushByte( byte value )
		//	データにバイトデータを登録する
	{
		if( !checkBufferFlow( 1 ) ){
			return;
		}
		if( !checkPushParam() ){
			return;
		}
		buff[point+0] = (byte)((value>>0)&0xFF);
		point+=1;
	}
   /**
    * @~english
    * Function for save float type value on status.
    * @param value float type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param value float data
    */
	public void pushFloat( float value )
		//	小数点データを登録する
	{
		// Stores the float's bit pattern through pushInt, so popFloat restores the same value from
		// four bytes.
		int data = Float.floatToIntBits(value);
		pushInt(data);
	}
   /**
    * @~english
    * Function for save string type value on status.
    * @param text string type value
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param text String data
    */
	public void pushString( String text )
		//	データに文字列を登録する
	{
		// getBytes uses the platform default charset and popString decodes with the same default,
		// so writer and reader must run with matching charsets.
		byte data[] = text.getBytes();
		pushByteArray( data, data.length );
		// If the bytes did not fit, pushByteArray has already set the error state, so the
		// terminator write is refused as well.
		if( !checkBufferFlow(1) ){
			return;
		}
		if( !checkPushParam() ){
			return;
		}
		buff[point+0] = WLSTRAGE_STRING_ENDCODE;	//	文字終端をセット
		point+=1;
	}
   /**
    * @~english
    * Function for save byte array type value on status.
    * @param data byte array type of data
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param data byte array type of data
    */
	public void pushByteArray( byte[] data ){
		pushByteArray(data, data.length );
			//	バイト配列をデータバッファに登録する
	}
   /**
    * @~english
    * Function for save byte array type value on status.
    * @param data byte array type of data
    * @param size data size
    * @~japanese
    * 引数を該当のBUFFERに保存し、保存できたデータサイズ文だけPOINTERを加算する
    * @param data byte array type of data
    * @param size data size
    */
	public void pushByteArray( byte[] data, int size )
			//	データの登録
	{
		if( !checkBufferFlow( size ) ){
			return;
		}
		if( !checkPushParam() ){
			return;
		}

		// Copies only the first size bytes of data; a size larger than data.length throws
		// ArrayIndexOutOfBoundsException once the capacity check has passed.
		for( int i=0;i<size;i++ ){
			buff[point+i] = data[i];
		}
		point += size;
	}



   /**
    * @~english
    * Function for get long data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public long popLong()
						//	ロングデータを得る
	{
		long result = 0;
		if( !checkBufferFlow( 8 ) ){
			return 0;
		}
		if( !checkPopParam() ){
			return 0;
		}

		// Each byte is masked with 0xFF after widening, so sign extension of negative bytes cannot
		// set the high bits.
		result =
				((((long)buff[point+0])&0xFF) << 56 ) |
				((((long)buff[point+1])&0xFF) << 48 ) |
				((((long)buff[point+2])&0xFF) << 40 ) |
				((((long)buff[point+3])&0xFF) << 32 ) |
				((((long)buff[point+4])&0xFF) << 24 ) |
				((((long)buff[point+5])&0xFF) << 16 ) |
				((((long)buff[point+6])&0xFF) << 8 )  |
				((((long)buff[point+7])&0xFF) << 0 );
		point+=8;
		return result;
	}
   /**
    * @~english
    * Function for get int data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public int popInt()
						//	整数データを得る
	{
		int result = 0;
		if( !checkBufferFlow( 4 ) ){
			return 0;
		}
		if( !checkPopParam() ){
			return 0;
		}

		result =
				((((int)buff[point+0])&0xFF) << 24 ) |
				((((int)buff[point+1])&0xFF) << 16 ) |
				((((int)buff[point+2])&0xFF) << 8 )  |
				((((int)buff[point+3])&0xFF) << 0 );
		point+=4;
		return result;
	}
   /**
    * @~english
    * Function for get short data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public short popShort()
						//	整数データを得る
	{
		short result = 0;
		if( !checkBufferFlow( 2 ) ){
			return 0;
		}
		if( !checkPopParam() ){
			return 0;
		}

		result = (short)(
				(short)((((short)buff[point+0])&0xFF) << 8 )  |
				(short)((((short)buff[point+1])&0xFF) << 0 ) );
		point+=2;
		return result;
	}
   /**
    * @~english
    * Function for get boolean data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public boolean popBoolean()
							//	真偽データを得る
		{
			byte value = popByte();
			// Only exactly 1 is true; any other byte, including the 0 returned on failure, is
			// false.
			if( value == 1 ){
				return true;
			}
			return false;
		}
   /**
    * @~english
    * Function for get byte data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public byte popByte()
						//	整数データを得る
		{
			byte result = 0;
			if( !checkBufferFlow( 1 ) ){
				return 0;
			}

			if( !checkPopParam() ){
				return 0;
			}

			// Returns the signed byte as stored, so a pushed 0xFF reads back as -1.
			result = (byte)(((buff[point+0])&0xFF) << 0 );
			point+=1;
			return result;
		}
   /**
    * @~english
    * Function for get float data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public float popFloat()
							//	小数点データを読み込む
	{
		int data = popInt();
		return Float.intBitsToFloat(data);
	}

   /**
    * @~english
    * Function for get string type data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public String popString()
							//	文字列データを読み込む
	{
		int i;
		boolean end = false;
		int size = 0;
		String result = null;
		// Scans from the cursor to the buffer end for the terminator. For example, bytes 'a','b',0
		// at point 0 give size 2, then 3 with the terminator, so point advances by 3.
		for( i=point;i<buff.length;i++ ){
			if( buff[i] == WLSTRAGE_STRING_ENDCODE ){
				size = i - point;
				end = true;
				break;
			}
		}
		if( end ){
			size += 1;
			if( !checkBufferFlow( size ) ){
				return null;
			}
			if( !checkPopParam() ){
				return null;
			}

			result = new String( buff, point, size-1 );
			point += size;
		}else{
			// When no terminator is found the state becomes ERROR and null is returned, which
			// halts all later pops.
			DebugLog.e("Strage_popString", "ERROR strage string end error");
			state = WLSTRAGE_STATE_ERROR;
		}
		return result;
	}

	//	バイト配列のみの参照
	public boolean popByteArray( byte[] data )
		//	データの取り出し
	{
		return popByteArray( data, data.length );
	}

   /**
    * @~english
    * Function for get byte array type data from BUFFER.
    * @~japanese
    * BUFFERよりデータを抜き出し、POINTERを抜き出したデータバイト分だけ加算する
    */
	public boolean popByteArray( byte[] data, int size )
		//	データの取り出し
	{
		if( !checkBufferFlow( size ) ){
			return false;
		}
		if( !checkPopParam() ){
			return false;
		}

		// data must hold at least size bytes; the method returns false with data untouched when
		// the buffer is too short or the state is not STORE.
		for( int i=0;i<size;i++ ){
			data[i] = buff[point+i];
		}

		point += size;
		return true;
	}

   /**
    * @~english
    * Function for reset Point.
    * @~japanese
    * 取り扱いバッファのポインタをリセットする
    */
	public void testClearPoint(){
		//	バッファポインタの指定
		point = 0;
	}
};
