/*
 * Writes and reads single text files in a fixed folder under the external storage root. Every
 * public call first runs the mount check. For two hard-coded device codes that check becomes a
 * size comparison, and the storage path is read from the EXTERNAL_STORAGE environment variable. A
 * write also needs free space, measured through the same path, that covers the UTF-8 byte length
 * of the data. All failures are caught, so callers get false or null instead of an exception.
 */
package jp.co.bririnix.android.connect.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import jp.co.bririnix.android.connect.DebugLog;

public class SDCardManager {

	/**
	 * Appended to the storage root, so a file name "a.txt" resolves to root +
	 * /Android/data/ConnectSDK/a.txt; the leading and trailing slashes supply both separators.
	 */
	private final static String READ_WRITE_DATA_PATH = "/Android/data/ConnectSDK/";

	/**
	 * Returns true only once the text has been flushed and closed. It returns false when storage
	 * is not mounted, free space is unknown (-1) or too small, the path is null, or any step
	 * throws.
	 */
	public static boolean writeSDCardData(String writeData, String fileName) {

		if (false == insertSDCardCheck()) {
			return false;
		}

		// getSDCardFreeSize runs twice here and repeats the mount check each time; a result of -1
		// means the size could not be read and always blocks the write.
		if (-1 != getSDCardFreeSize() && getSDCardFreeSize() >= writeData.getBytes(StandardCharsets.UTF_8).length) {

			FileOutputStream fileOutputStream = null;
			try {
				if (null != getSDCardPath()) {
					String filePath = getSDCardPath() + READ_WRITE_DATA_PATH + fileName;
					DebugLog.d("SDCardManager", "writeSDCardData() filePath : " + filePath);

					File file = new File(filePath);
					// Deleting first means the append-mode stream below starts on an empty file,
					// so each call replaces the earlier contents rather than adding to them.
					if (file.exists()) {
						file.delete();
					}

					File dir = file.getParentFile();
					// Creates the folder chain on first use; if that fails, the stream constructor
					// below throws and the catch returns false.
					dir.mkdirs();

					fileOutputStream = new FileOutputStream(file,true);
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
					BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

					DebugLog.d("SDCardManager", "writeSDCardData() writeData : " + writeData);
					bufferedWriter.write(writeData);

					bufferedWriter.flush();
					bufferedWriter.close();

					return true;
				}
			} catch (Exception e) {
				DebugLog.d("SDCardManager", "writeSDCardData() error : " + e);
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Exception e0) {
					}
				}
			}
		} else {
			DebugLog.d("SDCardManager", "writeSDCardData() Couldn't Write SDCard");
		}

		return false;
	}

	/**
	 * Returns the last line read, because each readLine replaces readStr. It returns null when
	 * storage is unavailable, the file is missing or empty, or reading fails.
	 */
	public static String readSDCardData (String fileName) {

		String readStr = null;

		if (insertSDCardCheck() && null != getSDCardPath()) {
			String filePath = getSDCardPath() + READ_WRITE_DATA_PATH + fileName;
			DebugLog.d("SDCardManager", "readSDCardData() filePath : " + filePath);

			BufferedReader reader = null;

			// ファイルを読み込む
			try {
				reader = new BufferedReader(new FileReader(filePath));
				while(reader.ready()){
					readStr = reader.readLine();
				}
			} catch (Exception e) {
				DebugLog.d("SDCardManager", "readSDCardData() error1 : " + e);
			}

			// ファイルを閉じる
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					DebugLog.d("SDCardManager", "readSDCardData() error2 : " + e);
				}
			}
		}

		DebugLog.d("SDCardManager", "readSDCardData() readStr : " + readStr);
		return readStr;
	}

	// GALAXY対応
	private static boolean insertSDCardCheck()
	{
		try {
			// The two device codes take the size-comparison check; every other device counts as
			// present only when the storage state equals MEDIA_MOUNTED.
			if (Build.DEVICE.equals("SC-02B") || Build.DEVICE.equals("SC-01C")) {
				return insertSDCardCheck_Galaxy();
			} else {
				String is_SD = Environment.getExternalStorageState();
				boolean b = is_SD.equals(Environment.MEDIA_MOUNTED);
				if (b) {
					DebugLog.d("SDCardManager", "insertSDCardCheck() true");
					return true;
				} else {
					DebugLog.d("SDCardManager", "insertSDCardCheck() false : " + is_SD);
					return false;
				}
			}
		} catch (Exception e) {
			DebugLog.d("SDCardManager", "insertSDCardCheck() error : " + e);
			return false;
		}
	}

	private static boolean insertSDCardCheck_Galaxy()
	{
		try {
			// GALAXY対応 外部ストレージとSDカードの空き領域・合計サイズが共に異なる場合にSDカードありとする
			String strFlashStoragePath = Environment.getExternalStorageDirectory().toString();
			String strSdCardPath = getSDCardPath();
			StatFs flashStat = new StatFs(strFlashStoragePath);
			StatFs sdCardStat = new StatFs(strSdCardPath);
			// 空き領域
			long flashStorageFree = (long) flashStat.getAvailableBlocks() * flashStat.getBlockSize();
			// 合計
			long flashStorageTotal = (long) flashStat.getBlockCount() * flashStat.getBlockSize();
			long sdCardFreeSize = (long) sdCardStat.getAvailableBlocks() * sdCardStat.getBlockSize();
			long sdCardTotalSize = (long) sdCardStat.getBlockCount() * sdCardStat.getBlockSize();
			// 空き領域と合計の比較
			if (flashStorageTotal != sdCardTotalSize && flashStorageFree != sdCardFreeSize) {
				DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() true");
				return true;
			}
		} catch (Exception e) {
			DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() error : " + e);
		}

		DebugLog.d("SDCardManager", "insertSDCardCheck_Galaxy() false");
		return false;
	}


	// GALAXY対応
	private static String getSDCardPath() {

		String path = null;

		try {
			if (Build.DEVICE.equals("SC-02B") || Build.DEVICE.equals("SC-01C")) {
				// On the two listed device codes the path comes from an environment variable,
				// which may be null. writeSDCardData and readSDCardData check for null before
				// building file paths.
				path = System.getenv("EXTERNAL_STORAGE");
			} else {
				path = Environment.getExternalStorageDirectory().toString();
			}
		} catch (Exception e) {
			path = null;
			DebugLog.d("SDCardManager", "getSDCardPath() error : " + e);
		}

		return path;
	}


	/**
	 * SDカードの空き領域を調べる
	 * @return -1 : 調べられない / それ以外 : 空き領域
	 */
	private static long getSDCardFreeSize() {

		long freeSize = -1;

		if (insertSDCardCheck())
		{
			try {
				String path = getSDCardPath();
				StatFs sf = new StatFs(path);
				long blockSize = sf.getBlockSize();
				long blockAvailable = sf.getAvailableBlocks();
				int  blockTotal = sf.getBlockCount();
				// blockSize is a long, so the product is computed as a long: 1,000 available
				// blocks of 4,096 bytes give 4,096,000.
				freeSize = blockAvailable * blockSize;
				long totalSize = blockTotal * blockSize;
				DebugLog.d("SDCardManager", "getSDCardFreeSize() : free->" + freeSize + "  /  total->" + totalSize);
			} catch (Exception e) {
				DebugLog.d("SDCardManager", "getSDCardFreeSize() error : " + e);
			}
		}
		return freeSize;
	}
}
