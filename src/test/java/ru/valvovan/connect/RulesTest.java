/*
 * Checks the pieces the jobs depend on: the cipher's output for a fixed key, how Preferences
 * counts and numbers the shop slots, and which messages Worker.parse gives for each failure.
 */
package ru.valvovan.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.valvovan.connect.ValvovanTest.shop;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Test
	public void rc4KnownAnswer()
	{
		byte[] plain = "Plaintext".getBytes(StandardCharsets.US_ASCII);
		byte[] out = new byte[plain.length];
		RC4 rc4 = new RC4();
		rc4.setKey("Key".getBytes(StandardCharsets.US_ASCII));
		// Decrypting plain text gives its encryption, because both XOR the same keystream.
		rc4.decrypt(plain, 0, out, 0, plain.length);
		assertArrayEquals(new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40,
				(byte) 0xAF, 0x0A, (byte) 0xD3 }, out);
	}

	@Test
	public void onlySlotsWithIDAndPasswordCount()
	{
		// Slot 0 has no password and slot 4 has no ID, so only slots 1 and 3 count and getCount is
		// 2.
		shop(0, "a", "");
		shop(1, "b", "22");
		shop(3, "d", "44");
		shop(4, "", "55");
		Preferences preferences = new Preferences();
		preferences.Load(RuntimeEnvironment.getApplication());
		assertEquals(2, preferences.getCount());
		assertEquals(1, preferences.m_current);
		// Visible index 1 is the second counted shop, slot 3; visible index 2 is past the two
		// counted shops and gives -1.
		assertEquals(3, preferences.visibleIndexToIndex(1));
		assertEquals(-1, preferences.visibleIndexToIndex(2));
		// An uncounted slot gets an empty name, and counted slots are numbered from 1 by their
		// place among counted shops, so slot 3 is №2.
		assertEquals("", preferences.getName(0));
		assertEquals("Магазин №1", preferences.getName(1));
		assertEquals("Магазин №2", preferences.getName(3));
	}

	@Test
	public void parseErrors()
	{
		Worker worker = new Worker();
		StrPtr error = new StrPtr();
		// Before anything is saved, the storage folder is missing, and that is the failure
		// reported.
		assertFalse(worker.parse("a.xml", new Statistics(), error));
		assertTrue(error.text.startsWith("В телефоне нет необходимых папок"));
		// Saving creates the folder, so a later missing file gives the "not found" message
		// instead.
		assertTrue(worker.save("bad.xml", "<sales_statistics", error));
		assertFalse(worker.parse("none.xml", new Statistics(), error));
		assertTrue(error.text.startsWith("Файл статистики продаж не найден"));
		// Cleared so that the next assertion shows that parsing the unclosed XML sets a message of
		// its own.
		error.text = null;
		assertFalse(worker.parse("bad.xml", new Statistics(), error));
		assertNotNull(error.text);
	}
}
