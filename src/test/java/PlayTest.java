import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Job 4: playing a stage: the hero's moves, foes, sections, traps and the helicopter. */
public class PlayTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void stageZeroTutorialTeachesWalkAttackJumpSlashAndSpecial() {
		emu = Emu.start().toTitle().toPlay();
		int x = emu.num("game.hero.x");
		emu.press('6');
		assertTrue(emu.num("game.hero.x") > x);
		for (int key : new int[] { '2', '4', '8' }) {
			emu.press(key);
		}
		emu.waitFor("the attack prompt", () -> emu.num("game.confirmIndex") == 1, 5000);
		// the tutorial foe walks in; the hero strikes it, again while a strike comes too early
		emu.hold(Emu.DOWN, 300);
		emu.hold(Emu.RIGHT, 700);
		emu.press(Emu.FIRE);
		emu.waitFor("the tutorial foe to fall", () -> {
			if (!emu.flag("game.actors.2.enabled")) {
				emu.press(Emu.FIRE);
			}
			return emu.flag("game.actors.2.enabled");
		}, 20000);
		emu.waitFor("the jump-slash prompt", () -> emu.num("game.entranceStep") == 28, 20000);
		Emu.sleep(1000);
		emu.press('3');
		emu.waitFor("the special prompt", () -> emu.num("game.entranceStep") == 30, 8000);
		Emu.sleep(3000);
		int health = emu.num("game.hero.tag");
		emu.press('0');
		emu.waitFor("the tutorial to end", () -> emu.num("game.entranceStep") == 31, 8000);
		assertEquals(health - 40, emu.num("game.hero.tag"));
		emu.display().keyPressed(Emu.RIGHT);
		emu.waitFor("the first wave section", () -> emu.num("game.subMode") == 1, 10000);
		emu.display().keyReleased(Emu.RIGHT);
	}

	@Test
	public void foesFightBackFallAndCountTowardsTheWaves() {
		emu = Emu.start().loadStage(1);
		int health = emu.num("game.hero.tag");
		long end = System.currentTimeMillis() + 90000;
		while (emu.num("game.budget") == 0 && System.currentTimeMillis() < end) {
			emu.strikeNearestFoe(2);
		}
		assertTrue("a foe fell", emu.num("game.budget") > 0);
		while (emu.num("game.hero.tag") >= health && emu.num("game.heroLives") == 2 && System.currentTimeMillis() < end) {
			Emu.sleep(Emu.FRAME);
		}
		assertTrue("a foe hit back", emu.num("game.hero.tag") < health || emu.num("game.heroLives") < 2);
	}

	@Test
	public void stageOneBladesHurtTheHeroAndTheHelicopterFliesUntilTimeRunsOut() {
		emu = Emu.start().loadStage(1);
		emu.clearWaves();
		emu.clearWaves();
		assertEquals(2, emu.num("game.subMode"));
		int health = emu.num("game.hero.tag");
		emu.display().keyPressed(Emu.RIGHT);
		emu.waitFor("a blade to hit", () -> emu.num("game.hero.tag") < health, 20000);
		emu.display().keyReleased(Emu.RIGHT);
		emu.clearWaves();
		emu.clearWaves();
		emu.clearWaves();
		assertEquals(5, emu.num("game.subMode"));
		emu.skipCutscenes();
		assertNotNull(emu.value("game.boss"));
		int planeX = emu.num("game.boss.posX");
		long timeLeft = ((Number) emu.value("game.timeLeft")).longValue();
		// it drifts at random inside its hover box and often rests on the box's right edge
		emu.waitFor("the helicopter to move", () -> emu.num("game.boss.posX") != planeX, 10000);
		assertTrue(((Number) emu.value("game.timeLeft")).longValue() < timeLeft);
		// time runs out at once: the helicopter leaves and the section result follows
		emu.set("game.timeLimitA", 1000L);
		emu.waitFor("the section result", () -> emu.num("game.state") == 7, 60000);
	}

	/** A full redraw of the scene paints the shown and the spare foreground buffer alike. */
	@Test
	public void aFullRedrawFillsBothForegroundBuffers() {
		emu = Emu.start().loadStage(1);
		emu.pause();
		Image[] buffers = (Image[]) emu.value("game.fgFrames");
		Graphics spare = ((Graphics[]) emu.value("game.fgGraphics"))[1];
		spare.setColor(0xff0000);
		spare.fillRect(0, 0, buffers[1].getWidth(), buffers[1].getHeight());
		emu.set("game.needsRedraw", true);
		emu.waitFor("the redraw", () -> !emu.flag("game.needsRedraw"), 3000);
		Emu.sleep(2 * Emu.FRAME);
		assertArrayEquals(pixels(buffers[0]), pixels(buffers[1]));
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	/** Knocked down after the special, the hero gets up with a kick of power 5. */
	@Test
	public void theGetUpKickHitsWithItsOwnPower() {
		emu = Emu.start().loadStage(1);
		emu.waitFor("a foe", () -> livingFoe() != null, 30000);
		emu.pause();
		Object foe = livingFoe();
		Object hero = emu.value("game.hero");
		// the special, then a blow that knocks the hero down
		Emu.setAnim(hero, 8, 1);
		Emu.setAnim(hero, 10, 1);
		for (int i = 0; i < 100 && (Byte) Emu.get(hero, "priority") != 11; i++) {
			Emu.update(hero);
		}
		// up and kicking, next to a standing foe
		Emu.setAnim(foe, 0, 0);
		emu.set("game.hero.y", Emu.get(foe, "y"));
		emu.set("game.hero.x", (Integer) Emu.get(foe, "x") - 20);
		int health = (Integer) Emu.get(foe, "tag");
		for (int i = 0; i < 100 && (Byte) Emu.get(hero, "priority") == 11; i++) {
			Emu.update(hero);
		}
		assertEquals(5 - (Integer) Emu.get(foe, "lastY"), health - (Integer) Emu.get(foe, "tag"));
	}

	private Object livingFoe() {
		Object[] actors = (Object[]) emu.value("game.actors");
		for (int i = 2; i < actors.length; i++) {
			if ((Boolean) Emu.get(actors[i], "visible") && !(Boolean) Emu.get(actors[i], "enabled")) {
				return actors[i];
			}
		}
		return null;
	}
}
