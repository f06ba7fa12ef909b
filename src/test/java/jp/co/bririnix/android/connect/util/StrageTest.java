/*
 * Saves four bytes through a Strage with a 32-byte buffer and reads them back through fresh
 * instances. It checks the boolean answers of popByteArray, and that a save that fails leaves the
 * earlier saved file in place.
 */
package jp.co.bririnix.android.connect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrageTest {

	private static Strage open() {
		// Every call builds a new instance on the same file name, so each load() reads only what a
		// previous save() left on disk.
		Strage strage = new Strage(32);
		strage.init("strage-test.bin");
		strage.setContext(RuntimeEnvironment.getApplication());
		return strage;
	}

	@Test
	public void popByteArrayAnswersTrueWhenItReadsAndASaveWithoutRoomForTheCrcFails() {
		Strage saved = open();
		saved.pushByteArray(new byte[]{1, 2, 3, 4});
		assertTrue(saved.save());

		Strage strage = open();
		assertTrue(strage.load());
		byte[] data = new byte[4];
		assertTrue(strage.popByteArray(data));
		assertArrayEquals(new byte[]{1, 2, 3, 4}, data);
		// Only four bytes were saved and they have been read, so asking for 32 more answers false.
		assertFalse(strage.popByteArray(new byte[32]));

		// with no room left for the CRC, nothing is written and the last save stays
		Strage full = open();
		full.pushByteArray(new byte[28]);
		// 28 of the 32 bytes are pushed, and that is the case the comment above describes, so
		// save() answers false and the next load() still finds 1, 2, 3, 4.
		assertFalse(full.save());
		Strage again = open();
		assertTrue(again.load());
		assertTrue(again.popByteArray(data));
		assertArrayEquals(new byte[]{1, 2, 3, 4}, data);
	}
}
