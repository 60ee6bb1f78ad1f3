/*
 * Walks the start-up sequence with one Emu: first logo, a skip to the splash, sound accepted with
 * the left soft key, the loading bar, then the title. There it checks music is on, the UI image is
 * loaded and the intro is still running, and that fire ends the intro.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 1: logos, the splash with its sound question, the loading bar and the title intro. */
public class StartTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void logosSplashLoadingAndTitle() {
		emu = Emu.start();
		emu.waitFor("the first logo", () -> emu.num("state") == 2 && emu.value("logoImage") != null, 5000);
		emu.press(Emu.RIGHT);
		emu.waitFor("the splash", () -> emu.num("state") == 10 && emu.num("phase") == 1, 3000);
		emu.press(Emu.SOFT_LEFT);
		emu.waitFor("loading", () -> emu.num("phase") == 2, 3000);
		// Loading counts as done once loadStep reaches 48, within 30 s.
		emu.waitFor("the loading bar to fill", () -> emu.num("game.loadStep") >= 48, 30000);
		emu.waitFor("the title", () -> emu.num("state") == 4 && emu.num("phase") == 3, 10000);
		assertTrue(emu.flag("GameCanvas.musicEnabled"));
		assertNotNull(emu.value("uiImage"));
		assertFalse(emu.flag("GameCanvas.introFinished"));
		emu.press(Emu.FIRE);
		emu.waitFor("the intro to be skipped", () -> emu.flag("GameCanvas.introFinished"), 3000);
		// Skipping must leave the intro at frame 55 or later, not just raise the finished flag.
		assertTrue(emu.num("introFrame") >= 55);
	}
}
