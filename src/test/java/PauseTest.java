/*
 * Drives the running game through its pause menu and through hiding the app, with Emu pressing
 * keys and reading fields. Each test starts a fresh emulator and goes to play, and the @After
 * stops it. The first test picks pause entries by index: 1 for help, 2 for sound and 3 for the
 * main menu, then 0. It checks that Continue from the main menu brings back the state kept in
 * game.lastState. The second test makes a Form current to hide the canvas, then shows the canvas
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Job 7: the pause menu, pausing when the app is hidden, and Continue from the main menu. */
public class PauseTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	/**
	 * Steps the cursor down at most four times; the assert fails here if the entry was never
	 * reached, before FIRE picks a wrong entry.
	 */
	private void pauseMenuEntry(int entry) {
		for (int i = 0; i < 4 && emu.num("game.pauseIndex") != entry; i++) {
			emu.press(Emu.DOWN);
		}
		assertEquals(entry, emu.num("game.pauseIndex"));
		emu.press(Emu.FIRE);
	}

	@Test
	public void pauseMenuLeadsToHelpSoundAndTheMainMenuAndContinueResumes() {
		emu = Emu.start().toTitle().toPlay();
		emu.pause();
		// The state play was in before pausing, compared after Continue.
		int paused = emu.num("game.lastState");
		pauseMenuEntry(1);
		emu.waitFor("help", () -> emu.num("state") == 8, 3000);
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the pause menu", () -> emu.num("state") == 5 && emu.num("game.state") == 5, 3000);
		pauseMenuEntry(2);
		emu.waitFor("the sound options", () -> emu.num("state") == 4 && emu.num("phase") == 1, 3000);
		// Down then FIRE in the sound options turns music off, checked once the pause menu is
		// back.
		emu.press(Emu.DOWN);
		emu.press(Emu.FIRE);
		emu.waitFor("the pause menu", () -> emu.num("state") == 5 && emu.num("game.state") == 5, 3000);
		assertFalse(emu.flag("GameCanvas.musicEnabled"));
		pauseMenuEntry(3);
		emu.waitFor("the main menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 3000);
		assertEquals(1, emu.num("menuIndex"));
		emu.settle();
		emu.press(Emu.FIRE);
		emu.waitFor("the game to go on", () -> emu.num("state") == 5 && emu.num("game.state") != 5, 3000);
		assertEquals(paused, emu.num("game.lastState"));
		emu.pause();
		pauseMenuEntry(0);
		emu.waitFor("the game to go on", () -> emu.num("game.state") != 5, 3000);
	}

	@Test
	public void hidingTheAppPausesTheGame() {
		emu = Emu.start().toTitle().toPlay();
		Display display = emu.display().getDisplay();
		// Any other current displayable hides the canvas, which must set paused and open the pause
		// menu.
		display.setCurrent(new Form("hidden"));
		emu.waitFor("the pause menu", () -> emu.flag("paused") && emu.num("game.state") == 5, 3000);
		display.setCurrent((Displayable) emu.canvas());
		emu.waitFor("the canvas to show", () -> !emu.flag("paused"), 3000);
		// The game must stay paused after the canvas returns, so four frames pass before the
		// check.
		Emu.sleep(4 * Emu.FRAME);
		assertEquals(5, emu.num("game.state"));
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the game to go on", () -> emu.num("game.state") != 5, 3000);
		assertTrue(emu.num("game.state") <= 1);
	}
}
