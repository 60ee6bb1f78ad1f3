/*
 * Tests on the title screen, each starting its own Emu: menu wrapping and the entries that stay
 * inert, the sound choice made on the splash and changed on the title, help tabs and scrolling,
 * about texts of set lengths, and exit. After each test the Emu is stopped only if its MIDlet is
 * still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 9, 10 and 11: the main menu, sound on and off, help and about, and exit. */
public class TitleMenuTest {

	private Emu emu;

	@After
	public void stop() {
		// The exit test has already ended the MIDlet, so stopping is skipped once its context is
		// gone.
		if (MIDletBridge.getMIDletContext((MIDlet) emu.midlet) != null) {
			emu.stop();
		}
	}

	@Test
	public void mainMenuWrapsAndKeepsContinueAndLoadDimmed() {
		emu = Emu.start().toTitle();
		// Seven DOWN presses starting from index 0 visit 1 to 6 and wrap back to 0, so the menu
		// has seven entries.
		for (int expected : new int[] { 1, 2, 3, 4, 5, 6, 0 }) {
			emu.press(Emu.DOWN);
			emu.settle();
			assertEquals(expected, emu.num("menuIndex"));
		}
		// LEFT from 0 wraps to 6 and UP then gives 5, so LEFT steps upward like UP.
		emu.press(Emu.LEFT);
		emu.settle();
		assertEquals(6, emu.num("menuIndex"));
		emu.press(Emu.UP);
		emu.settle();
		assertEquals(5, emu.num("menuIndex"));
		// Continue before any game and Load without a save do nothing.
		for (int entry : new int[] { 1, 2 }) {
			emu.menuTo("menuIndex", entry);
			emu.press(Emu.FIRE);
			// Four frames after fire, state 4 with phase 3 must still hold, showing that nothing
			// opened.
			Emu.sleep(4 * Emu.FRAME);
			assertEquals(3, emu.num("phase"));
			assertEquals(4, emu.num("state"));
		}
	}

	@Test
	public void soundIsAnsweredOnTheSplashAndSetOnTheTitle() {
		emu = Emu.start();
		emu.waitFor("the logo screen", () -> emu.num("state") == 2, 5000);
		emu.press(Emu.FIRE);
		emu.waitFor("the sound question", () -> emu.num("state") == 10 && emu.num("phase") == 1, 5000);
		// The right soft key answers the sound question with no, so music is off on the title.
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the title menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 30000);
		assertFalse(emu.flag("GameCanvas.musicEnabled"));
		emu.press(Emu.FIRE);
		emu.waitFor("menu input", () -> emu.flag("GameCanvas.introFinished"), 5000);
		emu.menuTo("menuIndex", 3);
		emu.press(Emu.FIRE);
		emu.waitFor("the sound options", () -> emu.num("phase") == 1, 3000);
		// UP moves to option 0, and fire on it turns music back on.
		emu.press(Emu.UP);
		assertEquals(0, emu.num("optionIndex"));
		emu.press(Emu.FIRE);
		emu.waitFor("the main menu", () -> emu.num("phase") == 3, 3000);
		assertTrue(emu.flag("GameCanvas.musicEnabled"));
		emu.settle();
		emu.press(Emu.FIRE);
		emu.waitFor("the sound options", () -> emu.num("phase") == 1, 3000);
		// DOWN picks the other option, and the left soft key confirms it, turning music off again.
		emu.press(Emu.DOWN);
		emu.press(Emu.SOFT_LEFT);
		emu.waitFor("the main menu", () -> emu.num("phase") == 3, 3000);
		assertFalse(emu.flag("GameCanvas.musicEnabled"));
	}

	@Test
	public void helpHasThreeScrollingTabsAndAboutOneText() {
		emu = Emu.start().toTitle();
		emu.menuTo("menuIndex", 4);
		emu.press(Emu.FIRE);
		emu.waitFor("the help screen", () -> emu.num("state") == 8 && emu.num("GameCanvas.slideOffset") == 0, 5000);
		// Three RIGHT presses cycle the tabs 1, 2 and back to 0.
		for (int tab : new int[] { 1, 2, 0 }) {
			emu.press(Emu.RIGHT);
			assertEquals(tab, emu.num("menuCursor"));
		}
		emu.hold(Emu.DOWN, 4 * Emu.FRAME);
		assertTrue(emu.num("scrollLine") > 0);
		emu.hold(Emu.UP, 20 * Emu.FRAME);
		assertEquals(0, emu.num("scrollLine"));
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the main menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 3000);
		emu.settle();
		emu.menuTo("menuIndex", 5);
		emu.press(Emu.FIRE);
		emu.waitFor("the about screen", () -> emu.num("state") == 9 && emu.num("GameCanvas.slideOffset") == 0, 5000);
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the main menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 3000);
	}

	/** The about screen with a text of exactly six lines, then with many short lines. */
	@Test
	public void textsOfSixLinesOrOfManyShortLinesOpenAndClose() {
		emu = Emu.start().toTitle();
		String[] strings = (String[]) emu.value("ResourceLoader.strings");
		// Six lines give a last scroll line of 0, so a text of that length does not scroll.
		strings[7] = "a\nb\nc\nd\ne\nf";
		openAboutAndGoBack(0);
		StringBuilder manyLines = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			manyLines.append(i % 10).append('\n');
		}
		strings[7] = manyLines.toString();
		openAboutAndGoBack(24);
	}

	private void openAboutAndGoBack(int lastLine) {
		emu.menuTo("menuIndex", 5);
		emu.press(Emu.FIRE);
		emu.waitFor("the about screen", () -> emu.num("state") == 9 && emu.num("GameCanvas.slideOffset") == 0, 5000);
		// DOWN is held until the last line is reached, then four frames more, to show the scroll
		// stops there.
		emu.display().keyPressed(Emu.DOWN);
		emu.waitFor("the last line", () -> emu.num("scrollLine") == lastLine, 10000);
		Emu.sleep(4 * Emu.FRAME);
		emu.display().keyReleased(Emu.DOWN);
		assertEquals(lastLine, emu.num("scrollLine"));
		emu.press(Emu.SOFT_RIGHT);
		emu.waitFor("the main menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 3000);
		emu.settle();
	}

	@Test
	public void exitEndsTheMidlet() {
		emu = Emu.start().toTitle();
		emu.menuTo("menuIndex", 6);
		emu.press(Emu.FIRE);
		emu.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext((MIDlet) emu.midlet) == null, 3000);
		// Exit also clears the thread field.
		assertNull(emu.value("thread"));
	}
}
