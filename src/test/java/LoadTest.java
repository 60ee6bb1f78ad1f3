import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 8: Load from the main menu after the program was restarted. */
public class LoadTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void loadResumesTheSavedStageAfterARestart() {
		emu = Emu.start();
		// The save a stage clear writes: stage 2 with progress 1234 in the normal slot.
		emu.writeSave(2, 1234, false, false);
		emu.stop();
		emu = Emu.restart().toTitle();
		emu.menuTo("menuIndex", 2);
		emu.press(Emu.FIRE);
		emu.modeMenu();
		// Nothing is saved in the alternate slot, so it cannot be loaded.
		emu.menuTo("selectedItem", 1);
		emu.press(Emu.FIRE);
		Emu.sleep(4 * Emu.FRAME);
		assertEquals(4, emu.num("state"));
		emu.menuTo("selectedItem", 0);
		emu.press(Emu.FIRE);
		emu.waitFor("the saved stage", () -> emu.num("game.state") == 1, 30000);
		assertEquals(2, emu.num("game.mode"));
		assertEquals(1234, emu.num("game.hero.progress"));
	}
}
