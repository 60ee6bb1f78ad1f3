import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
		// the tutorial foe walks in; the hero strikes it
		emu.hold(Emu.DOWN, 300);
		emu.hold(Emu.RIGHT, 700);
		emu.press(Emu.FIRE);
		emu.waitFor("the jump-slash prompt", () -> emu.num("game.comboTimer2") == 28, 20000);
		Emu.sleep(1000);
		emu.press('3');
		emu.waitFor("the special prompt", () -> emu.num("game.comboTimer2") == 30, 8000);
		Emu.sleep(3000);
		int health = emu.num("game.hero.tag");
		emu.press('0');
		emu.waitFor("the tutorial to end", () -> emu.num("game.comboTimer2") == 31, 8000);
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
		while (emu.num("game.hero.tag") >= health && emu.num("game.currentMode") == 2 && System.currentTimeMillis() < end) {
			Emu.sleep(Emu.FRAME);
		}
		assertTrue("a foe hit back", emu.num("game.hero.tag") < health || emu.num("game.currentMode") < 2);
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
}
