import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 3: a new game in the alternate mode, after backing out of the mode sub-menu once. */
public class NewGameTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void alternateModeLoadsStageZeroAndItsCutscenesLeadToPlay() {
		emu = Emu.start().toTitle();
		emu.press(Emu.FIRE);
		emu.modeMenu();
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the main menu", () -> emu.num("phase") == 3 && emu.num("GameCanvas.menuPhase") == 0, 3000);
		emu.newGame(true);
		assertTrue(emu.flag("ResourceLoader.hardMode"));
		assertEquals(0, emu.num("game.mode"));
		assertEquals(0, emu.num("game.count"));
		emu.skipCutscenes();
		assertEquals(2, emu.num("game.count"));
		assertEquals(0, emu.num("game.subMode"));
		// the first tutorial prompt waits for the hero to walk
		assertTrue(emu.flag("game.isConfirm"));
	}
}
