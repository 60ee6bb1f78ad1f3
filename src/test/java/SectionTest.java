import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * Section progress in a wave section: kills pay for each wave entry, each passed wave starts the
 * next event, and the section clears after the number of waves in column 9.
 */
public class SectionTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	private int started(int row) {
		return Array.getByte(Array.get(emu.value("Game.spawnTable"), row), 0);
	}

	private int cost(int row) {
		return Array.getByte(Array.get(emu.value("Game.spawnTable"), row), 1);
	}

	@Test
	public void killsPayForWavesAndTheLastWaveClearsTheSection() {
		emu = Emu.start().loadStage(1);
		int row = emu.num("game.waveRow");
		int event = emu.num("game.eventIndex");
		assertEquals(25, row);
		emu.set("game.budget", cost(row) - 1);
		Emu.sleep(4 * Emu.FRAME);
		assertEquals(0, started(row));
		emu.set("game.budget", cost(row));
		emu.waitFor("the wave to be paid", () -> started(row) == 1, 2000);
		emu.waitFor("the first wave to pass", () -> emu.num("game.wavesDone") == 1, 2000);
		// the next wave's foes come in, and that wave waits for its own kills
		assertEquals(event + 1, emu.num("game.eventIndex"));
		assertEquals(row + 1, emu.num("game.waveRow"));
		Emu.sleep(4 * Emu.FRAME);
		assertFalse(emu.flag("game.blinking"));
		emu.set("game.budget", cost(row + 1));
		emu.waitFor("the section to clear", () -> emu.flag("game.blinking"), 5000);
		assertEquals(2, emu.num("game.wavesDone"));
	}

	private int busyBullets() {
		int busy = 0;
		for (Object bullet : (Object[]) emu.value("game.bullets")) {
			busy += (Boolean) Emu.get(bullet, "done") ? 0 : 1;
		}
		return busy;
	}

	/** Events of types 12, 13, 11, 5 and 6 start objects in idle bullets only, and stop when none is left. */
	@Test
	public void eventsStartNoMoreObjectsThanThereAreIdleBullets() throws Exception {
		emu = Emu.start().loadStage(1);
		// paused, nothing moves or ends while the events are fired one after another
		emu.pause();
		Method spawnEvent = emu.game().getClass().getDeclaredMethod("spawnEvent");
		spawnEvent.setAccessible(true);
		int[][] rows = { { 47, 10 }, { 49, 10 }, { 41, 13 }, { 50, 6 }, { 52, 7 }, { 47, 10 } };
		for (int[] row : rows) {
			int busy = busyBullets();
			emu.set("game.eventIndex", row[0]);
			spawnEvent.invoke(emu.game());
			assertEquals(Math.min(30, busy + row[1]), busyBullets());
		}
	}
}
