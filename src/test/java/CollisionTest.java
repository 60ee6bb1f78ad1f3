import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprite.collidesWith, the test every strike and contact rests on: own bounds against the other
 * sprite's hitBox, both lifted by layer, after a vertical pre-check within collideRange.
 */
public class CollisionTest {

	private static Emu emu;

	private static Object hero;

	private static Object foe;

	@BeforeClass
	public static void start() {
		emu = Emu.start();
		hero = emu.value("game.actors.0");
		foe = emu.value("game.actors.2");
	}

	@AfterClass
	public static void stop() {
		emu.stop();
	}

	/** The hero at (100, 150) strikes with the given box; the foe's body is a 10x10 box at its feet. */
	private static boolean strikes(int[] strike, int foeX, int foeY, int heroLayer, int range) throws Exception {
		place(hero, 100, 150, heroLayer, range, strike);
		place(foe, foeX, foeY, 0, range, new int[] { 0, 0, 0, 0 });
		int[] body = (int[]) Emu.get(foe, "hitBox");
		body[0] = 0;
		body[1] = -10;
		body[2] = 10;
		body[3] = 10;
		Method collides = hero.getClass().getSuperclass().getDeclaredMethod("collidesWith", hero.getClass().getSuperclass());
		collides.setAccessible(true);
		return (Boolean) collides.invoke(hero, foe);
	}

	private static void place(Object sprite, int x, int y, int layer, int range, int[] bounds) throws Exception {
		sprite.getClass().getSuperclass().getField("x").set(sprite, x);
		sprite.getClass().getSuperclass().getField("y").set(sprite, y);
		sprite.getClass().getSuperclass().getField("layer").set(sprite, layer);
		sprite.getClass().getSuperclass().getField("collideRange").set(sprite, range);
		System.arraycopy(bounds, 0, (int[]) Emu.get(sprite, "bounds"), 0, 4);
	}

	private static final int[] LOW = { 0, -10, 20, 10 };

	@Test
	public void overlappingBoxesCollideAndTouchingOnesDoNot() throws Exception {
		assertTrue(strikes(LOW, 115, 150, 0, 20));
		assertFalse(strikes(LOW, 120, 150, 0, 20));
	}

	@Test
	public void aJumpLiftsTheStrikeOverTheFoe() throws Exception {
		assertFalse(strikes(LOW, 115, 150, -30, 20));
	}

	@Test
	public void foesOutsideTheVerticalRangeAreNotTested() throws Exception {
		int[] tall = { 0, 0, 20, 60 };
		assertFalse(strikes(tall, 115, 200, 0, 20));
		assertTrue(strikes(tall, 115, 200, 0, 60));
	}
}
