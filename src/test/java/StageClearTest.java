/*
 * Plays through the clear of stage 3 and into stage 4 with one Emu, which is stopped after the
 * test. It clears three waves and checks the sub-mode, then runs ten rounds of respawns to collect
 * foe types. It then sets the kill budget so the last section ends, and passes the result screen,
 * the closing cutscene and the save prompt. Finally it checks that the saved record holds stage 4
 * and the hero's progress.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Job 5: stage clear, the save prompt and the next stage. */
public class StageClearTest {

	private Emu emu;

	@After
	public void stop() {
		emu.stop();
	}

	@Test
	public void clearingStageThreeSavesAndLoadsStageFour() {
		emu = Emu.start().loadStage(3);
		emu.clearWaves();
		emu.clearWaves();
		emu.clearWaves();
		assertEquals(3, emu.num("game.subMode"));
		emu.skipCutscenes();
		// here each foe that falls comes back at once, as type 2, 3 or 4 at random
		Set<Byte> types = new HashSet<>();
		Object[] actors = (Object[]) emu.value("game.actors");
		// Ten rounds give the random respawn types room to show all three values; if any type
		// never appears, the set comparison below fails.
		for (int round = 0; round < 10; round++) {
			emu.set("game.respawnCount", 0);
			// The loop starts at index 2, so the first two actor slots are never switched on or
			// read here.
			for (int i = 2; i < actors.length; i++) {
				emu.set("game.actors." + i + ".enabled", true);
			}
			// Waits up to 3 s until every slot from index 2 reads not enabled, and only then reads
			// their types.
			emu.waitFor("the foes to come back", () -> {
				for (int i = 2; i < actors.length; i++) {
					if ((Boolean) Emu.get(actors[i], "enabled")) {
						return false;
					}
				}
				return true;
			}, 3000);
			for (int i = 2; i < actors.length; i++) {
				types.add((Byte) Emu.get(actors[i], "type"));
			}
		}
		assertEquals(new HashSet<>(Arrays.asList((byte) 2, (byte) 3, (byte) 4)), types);
		// the last section ends after 30 kills
		emu.set("game.budget", 30);
		emu.waitFor("the result screen", () -> emu.num("game.state") == 7, 30000);
		emu.waitFor("the result panel to settle", () -> emu.num("game.phase") == 3, 10000);
		emu.press(Emu.FIRE);
		emu.waitFor("the closing cutscene", () -> emu.num("game.state") == 1, 10000);
		emu.waitFor("the save prompt", () -> {
			// '#' is pressed on each poll, so the cutscene is pushed on until state 2 with phase 1
			// shows the save prompt.
			emu.press('#');
			return emu.num("game.state") == 2 && emu.num("game.phase") == 1;
		}, 30000);
		// Progress is read before the save is confirmed so it can be matched against the stored
		// record.
		int progress = emu.num("game.hero.progress");
		emu.press(Emu.FIRE);
		emu.waitFor("the next stage", () -> emu.num("game.mode") == 4 && emu.num("game.state") == 1, 30000);
		byte[] record = emu.record();
		assertEquals(4, record[0]);
		// Bytes 1 to 3 form a big-endian 24-bit number: 0x01, 0x02, 0x03 give 65536 + 512 + 3 =
		// 66051; the 0xff mask turns byte -1 into 255, not -1.
		assertEquals(progress, ((record[1] & 0xff) << 16) + ((record[2] & 0xff) << 8) + (record[3] & 0xff));
	}
}
