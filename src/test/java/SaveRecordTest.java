/*
 * Writes saves through the game's own writeSaveSlot and checks the raw record or the values the
 * game reads back. Emu.start deletes the record store first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The nine-byte save record in record store "mythSetup", written and read by Game. */
public class SaveRecordTest {

	private Emu emu;

	@Before
	public void start() {
		emu = Emu.start();
	}

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void eachSlotKeepsItsStageAndThreeByteProgress() {
		emu.writeSave(2, 70000, false, false);
		// The normal slot holds the stage, then the progress as three big-endian bytes: 70000 is
		// 0x011170, giving 1, 17 and 112.
		assertArrayEquals(new byte[] { 2, 1, 17, 112, 0, 0, 0, 0, 0 }, emu.record());
		emu.writeSave(3, 258, true, false);
		emu.writeSave(0, 0, false, true);
		// The alternate slot takes bytes 4 to 7, with 258 giving 0, 1, 2, and the last byte holds
		// the finished flag.
		assertArrayEquals(new byte[] { 2, 1, 17, 112, 3, 0, 1, 2, 1 }, emu.record());
	}

	@Test
	public void loadingReadsTheSlotOfTheChosenMode() throws Exception {
		emu.writeSave(3, 258, true, false);
		// With only the alternate slot saved, loadSetting returns false, yet it still records that
		// an alternate save exists.
		assertFalse((Boolean) emu.callGame("loadSetting", new Class<?>[] { String.class }, "mythSetup"));
		assertTrue(emu.flag("ResourceLoader.hardSaveExists"));
		emu.set("ResourceLoader.hardMode", true);
		Object game = emu.game();
		// With hardMode set, readVersion reads the alternate slot's stage into game.mode.
		game.getClass().getMethod("readVersion").invoke(game);
		assertEquals(3, emu.num("game.mode"));
		assertEquals(258, game.getClass().getMethod("readSaveValue").invoke(game));
	}
}
