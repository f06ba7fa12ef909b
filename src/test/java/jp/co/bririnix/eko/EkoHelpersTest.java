/*
 * Runs FontString, ScreenShot and PhoneInfo on Robolectric with native graphics, so bitmaps, PNG
 * and JPEG data are real. FontString is drawn into PNG bytes and files, and the size, color and
 * line layout of the result are checked. ScreenShot turns raw bottom-up RGBA into gallery rows
 * through a fake media provider. PhoneInfo's static fields are fed battery broadcasts, faked
 * network and Wi-Fi state, locales and system services, and its packed info word and bar values
 * are then checked.
 */
package jp.co.bririnix.eko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The helper classes Unity's scripts call: FontString, ScreenShot and PhoneInfo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EkoHelpersTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Looks for an exact ARGB match, so anti-aliased edge pixels count only when they are fully
	 * that color.
	 */
	static boolean hasPixel(Bitmap b, int color) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == color) return true;
		return false;
	}

	/**
	 * StringDrawToPngData returns the PNG's length, and GetStringPngImage then copies that many
	 * bytes into the buffer. The four-byte check confirms the bytes begin with the PNG signature
	 * before they are decoded.
	 */
	static Bitmap png(int size) {
		byte[] buf = new byte[size];
		FontString.GetStringPngImage(buf);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(buf, 4));
		return BitmapFactory.decodeByteArray(buf, 0, size);
	}

	@Test
	public void fontStringDrawsTextIntoPng() throws Exception {
		FontString.init(app);
		Paint.FontMetrics fm = FontString.m_paint.getFontMetrics();
		// One text line is the distance from the font's top to its bottom, truncated to whole
		// pixels. Every image height below is a multiple of it, plus the outline.
		int line = (int) (fm.bottom - fm.top);

		Bitmap plain = png(FontString.StringDrawToPngData("Eko", false));
		assertEquals(line, plain.getHeight());
		assertTrue(plain.getWidth() > 0);
		// The corner pixel is transparent, so the background is left unfilled and only the glyphs
		// are white.
		assertEquals(Color.TRANSPARENT, plain.getPixel(0, 0));
		assertTrue(hasPixel(plain, Color.WHITE));
		assertFalse(hasPixel(plain, Color.BLACK));

		// an empty message is an empty image of one line
		Bitmap empty = png(FontString.StringDrawToPngData("", false));
		assertEquals(line, empty.getHeight());
		assertEquals(Color.TRANSPARENT, empty.getPixel(0, 0));

		// lines of the first two tab segments; a third segment is not drawn
		Bitmap lines = png(FontString.StringDrawToPngData("Eko\nA\tB\tC", false));
		// "Eko", "A" and "B" give three lines, so the height is 3 * line, and "Eko" is the widest
		// of them.
		assertEquals(3 * line, lines.getHeight());
		// as wide as the widest line
		assertEquals(plain.getWidth(), lines.getWidth());

		Bitmap outlined = png(FontString.StringDrawToPngData("Eko", true));
		// The outline adds one pixel on every side: two pixels to the height and two to the width,
		// and black appears only in this version.
		assertEquals(line + 2, outlined.getHeight());
		assertEquals(plain.getWidth() + 2, outlined.getWidth());
		assertTrue(hasPixel(outlined, Color.WHITE));
		assertTrue(hasPixel(outlined, Color.BLACK));

		String path = FontString.StringToFile("Eko", true, "label");
		// StringToFile writes <cacheDir>/<name>.png and returns its path. The file was drawn with
		// the outline, so it matches the outlined image's size.
		assertEquals(new File(app.getCacheDir(), "label.png").getPath(), path);
		byte[] written = Files.readAllBytes(new File(path).toPath());
		Bitmap file = BitmapFactory.decodeByteArray(written, 0, written.length);
		assertEquals(outlined.getWidth(), file.getWidth());
		assertEquals(outlined.getHeight(), file.getHeight());
	}

	/**
	 * Reads the gallery's titles ordered by _ID, which is the order in which the rows were
	 * inserted.
	 */
	List<String> galleryTitles() {
		List<String> titles = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.TITLE }, null, null, MediaStore.MediaColumns._ID)) {
			while (c.moveToNext()) titles.add(c.getString(0));
		}
		return titles;
	}

	@Test
	public void screenShotSavesFlippedRgbaIntoTheGallery() throws Exception {
		// 8x8 RGBA as GL reads it, bottom row first: the first four rows red, the last four blue
		byte[] rgba = new byte[8 * 8 * 4];
		for (int i = 0; i < 64; i++) {
			// Each pixel takes four bytes, and rows are eight pixels long. Pixels 0 to 31 (rows 0
			// to 3) set byte 0, which is red, and pixels 32 to 63 set byte 2, which is blue. Every
			// alpha byte is 255.
			rgba[i * 4 + (i < 32 ? 0 : 2)] = (byte) 255;
			rgba[i * 4 + 3] = (byte) 255;
		}
		File raw = new File(app.getCacheDir(), "shot.rgba");
		Files.write(raw.toPath(), rgba);
		// insertImage writes the picture to its gallery row's URI: take the bytes of rows 1 and 2 here
		// (closing the fake media provider's file needs java.io opened to Robolectric on this JVM)
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), jpeg);
		// The second row's stream takes the bytes of copyPicture's insert, which the test does not
		// read.
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), new ByteArrayOutputStream());

		assertTrue(ScreenShot.savePicture(app, raw.getPath(), 8, 8));
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
		// The file's last rows were blue, and after the flip they sit at the top (y 0), while the
		// red rows sit at the bottom (y 7). The thresholds leave room for JPEG loss.
		assertTrue(Color.blue(saved.getPixel(4, 0)) > 200 && Color.red(saved.getPixel(4, 0)) < 50);
		assertTrue(Color.red(saved.getPixel(4, 7)) > 200 && Color.blue(saved.getPixel(4, 7)) < 50);

		File photo = new File(app.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), jpeg.toByteArray());
		assertTrue(ScreenShot.copyPicture(app, photo.getPath()));
		List<String> titles = galleryTitles();
		assertEquals(2, titles.size());
		// savePicture's row is titled "EkoImage" followed by 14 digits, and copyPicture's row is
		// titled with 14 digits only.
		assertTrue(titles.get(0).matches("EkoImage\\d{14}"));
		assertTrue(titles.get(1).matches("\\d{14}"));

		assertFalse(ScreenShot.savePicture(app, new File(app.getCacheDir(), "none").getPath(), 8, 8));
		// An 8x9 image needs 8 * 9 * 4 = 288 bytes, but the file holds 256.
		assertFalse(ScreenShot.savePicture(app, raw.getPath(), 8, 9)); // the file is too short
		assertFalse(ScreenShot.copyPicture(app, new File(app.getCacheDir(), "none").getPath()));
		// The failed calls add no gallery rows.
		assertEquals(titles, galleryTitles());
	}

	static void battery(Context c, int level, int status) {
		// The scale is 100, so the level is a percentage. Idling delivers the broadcast to any
		// receiver registered on the main looper.
		c.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A negative type sets no active network, which is the disconnected case.
	 */
	static void network(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// the platform names the type; ShadowNetworkInfo leaves the name unset
		if (type >= 0) ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
	}

	@Test
	public void signalBarsSpanZeroToFourAndAnUnknownRadioKeepsTheWifiBar() {
		PhoneInfo.init(app, 0);
		// Pairs of mobile dBm and the bar expected for it, from -110 dBm with 0 bars up to -85 dBm
		// with 4 bars.
		int[][] dBmToBar = {{-110, 0}, {-104, 1}, {-99, 2}, {-91, 3}, {-85, 4}};
		for (int[] c : dBmToBar) {
			PhoneInfo.m_mobiledBm = c[0];
			assertEquals(c[1], PhoneInfo.getSignalBar());
		}

		// a non-GSM phone whose data connection has not said its type yet, on Wi-Fi
		PhoneInfo.m_isGsm = false;
		network(ConnectivityManager.TYPE_WIFI);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-60);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// With m_isGsm false and no data connection type known, the mobile bar is -1.
		assertEquals(-1, PhoneInfo.getSignalBar());
		// In the low byte, the high nibble holds the Wi-Fi bar and 0x0f stands for the unknown
		// mobile bar. A Wi-Fi bar of 3, for example, gives 0x3f.
		assertEquals(PhoneInfo.getWifiSignalBar() << 4 | 0x0f, PhoneInfo.getPhoneInfo() & 0xff);
	}

	@Test
	public void phoneInfoReportsDeviceState() {
		PhoneInfo.init(app, 0);
		// start() makes the broadcast below reach PhoneInfo, and after stop() a later broadcast
		// leaves m_bat_level at 42.
		PhoneInfo.start();
		battery(app, 42, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(42, PhoneInfo.m_bat_level);
		assertTrue(PhoneInfo.m_bat_charging);

		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(PhoneInfo.isWifi());
		int info = PhoneInfo.getPhoneInfo();
		// The low byte is masked off, since it holds the signal bars. The top byte is 0x05 on
		// Wi-Fi, 0x06 on mobile and 0x04 with no connection.
		assertEquals(0x05642a00, info & 0xffffff00);
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(PhoneInfo.isMobile());
		assertFalse(PhoneInfo.isWifi());
		assertEquals(0x06, PhoneInfo.getPhoneInfo() >>> 24);
		network(-1);
		assertFalse(PhoneInfo.isConnected());
		assertEquals(0x04, PhoneInfo.getPhoneInfo() >>> 24);

		PhoneInfo.stop();
		battery(app, 10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(42, PhoneInfo.m_bat_level);

		// The default locale is global to the JVM, so it is put back in finally whether the
		// assertions pass or fail.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			assertEquals(PhoneInfo.LANGUAGE_JAPANESE, PhoneInfo.getLanguage());
			assertEquals("ja", PhoneInfo.getNativeLanguage());
			assertEquals("JP", PhoneInfo.getNativeCountry());
			Locale.setDefault(Locale.TAIWAN);
			assertEquals(PhoneInfo.LANGUAGE_TAIWAN, PhoneInfo.getLanguage());
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			assertEquals(PhoneInfo.LANGUAGE_CHINESE, PhoneInfo.getLanguage());
			Locale.setDefault(Locale.FRANCE);
			// A locale that is not Japanese or Chinese falls back to English.
			assertEquals(PhoneInfo.LANGUAGE_ENGLISH, PhoneInfo.getLanguage());
		} finally {
			Locale.setDefault(before);
		}

		assertTrue(PhoneInfo.setClipboard("invite K77"));
		assertEquals("invite K77", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789L;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		// The free memory is the availMem that ActivityManager reports.
		assertEquals(123456789L, PhoneInfo.getFreeMemory());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", PhoneInfo.getAndroidId());
	}
}
