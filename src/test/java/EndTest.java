import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Job 6: game over when the hero falls, and the last boss and the ending after him; both lead to the title. */
public class EndTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void theHerosLastFallEndsTheGame() {
		emu = Emu.start().loadStage(1);
		// the last life, with one point of health left
		emu.set("game.heroLives", (byte) 0);
		emu.set("game.hero.tag", 1);
		emu.waitFor("game over", () -> emu.num("game.state") == 4, 60000);
		emu.waitFor("the picture to drop in", () -> emu.num("game.phase") >= 1, 10000);
		emu.hold(Emu.FIRE, 20 * Emu.FRAME);
		emu.waitFor("the title menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 10000);
		assertFalse(emu.flag("gameStarted"));
		assertEquals(0, emu.num("menuIndex"));
	}

	@Test
	public void beatingTheLastBossShowsTheEndingAndMarksTheGameFinished() {
		emu = Emu.start().loadStage(4);
		emu.clearWaves();
		emu.clearWaves();
		emu.clearWaves();
		emu.skipCutscenes();
		// the professor with one point of health left
		emu.set("game.actors.1.tag", 1);
		emu.waitFor("the professor to fall", () -> {
			emu.strikeNearestFoe(1);
			return emu.num("game.state") == 7;
		}, 60000);
		emu.waitFor("the result panel to settle", () -> emu.num("game.phase") == 3, 10000);
		emu.press(Emu.FIRE);
		emu.waitFor("the ending", () -> {
			emu.press('#');
			return emu.num("game.state") == 3;
		}, 30000);
		emu.waitFor("the ending's last picture", () -> emu.num("game.phase") == 3, 60000);
		emu.press(Emu.FIRE);
		emu.waitFor("the title menu", () -> emu.num("state") == 4 && emu.num("phase") == 3, 10000);
		assertFalse(emu.flag("gameStarted"));
		byte[] record = emu.record();
		assertEquals(1, record[8]);
	}

	/** In hard mode the professor's grab (his state 10) takes 40 from the hero, not the normal 20. */
	@Test
	public void inHardModeTheProfessorsGrabTakesForty() {
		emu = Emu.start().loadStage(4);
		emu.clearWaves();
		emu.clearWaves();
		emu.clearWaves();
		emu.skipCutscenes();
		emu.pause();
		emu.set("ResourceLoader.hardMode", true);
		Object professor = emu.value("game.actors.1");
		Object hero = emu.value("game.hero");
		assertEquals(14, emu.num("game.actors.1.type"));
		Emu.setAnim(professor, 10, 1);
		// the hero stands inside his reach as he grabs
		int[] reach = (int[]) Emu.get(professor, "bounds");
		Emu.setAnim(hero, 1, 0);
		emu.set("game.hero.y", Emu.get(professor, "y"));
		emu.set("game.hero.x", (Integer) Emu.get(professor, "x") + reach[0] + reach[2] / 2);
		int health = emu.num("game.hero.tag");
		for (int i = 0; i < 4 && emu.num("game.hero.tag") == health; i++) {
			Emu.update(professor);
		}
		assertEquals(40 - (Integer) Emu.get(hero, "lastY"), health - emu.num("game.hero.tag"));
	}
}
