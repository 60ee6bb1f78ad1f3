import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless host inside the test JVM, presses the keys a player
 * presses, and reads the game's fields. The game's classes live in MicroEmulator's MIDlet class
 * loader, so they are read by reflection.
 */
final class Emu {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** One frame of the game loop is at least 120 ms. */
	static final int FRAME = 120;

	final Object midlet;

	private Emu(Object midlet) {
		this.midlet = midlet;
	}

	/** Starts the game with no saved record. */
	static Emu start() {
		deleteRecords(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** Starts the game; the record store lives in files under user.home, so it outlasts a restart. */
	static Emu restart() {
		Headless.main(new String[] { "--quiet", "--rms", "file", "--resizableDevice", "240", "320", "MainMidlet" });
		Emu emu = new Emu(MIDletBridge.getCurrentMIDlet());
		emu.waitFor("the canvas is shown", () -> emu.canvas() != null && emu.display().getCurrent() == emu.canvas(), 10000);
		return emu;
	}

	private static void deleteRecords(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecords(child);
			}
		}
		file.delete();
	}

	/** Skips the logos, turns the sound on, waits for loading and skips the title intro. */
	Emu toTitle() {
		waitFor("the logo screen", () -> num("state") == 2, 5000);
		press(FIRE);
		waitFor("the sound question", () -> num("state") == 10 && num("phase") == 1, 5000);
		press(FIRE);
		waitFor("the title menu", () -> num("state") == 4 && num("phase") == 3, 30000);
		press(FIRE);
		waitFor("menu input", () -> flag("GameCanvas.introFinished") && num("GameCanvas.menuPhase") == 0, 5000);
		return this;
	}

	/** Waits for the menu's press animation to end, so the next key counts. */
	void settle() {
		waitFor("the menu to settle", () -> num("GameCanvas.menuPhase") == 0, 3000);
	}

	/** Waits for the mode sub-menu (normal or alternate) that New game and Load open. */
	void modeMenu() {
		waitFor("the mode sub-menu", () -> num("phase") == 4, 3000);
		settle();
	}

	/** The save record as the game reads it back from record store "mythSetup". */
	byte[] record() {
		return (byte[]) callGame("readSaveSlot", new Class<?>[] { String.class }, "mythSetup");
	}

	/** Writes the save record through the game's own Game.writeSaveSlot. */
	void writeSave(int stage, int progress, boolean alternate, boolean finished) {
		callGame("writeSaveSlot", new Class<?>[] { String.class, byte.class, int.class, boolean.class, boolean.class },
				"mythSetup", (byte) stage, progress, alternate, finished);
	}

	/** Opens the pause menu in play; nothing in the stage moves until it closes. */
	void pause() {
		press(SOFT_LEFT);
		waitFor("the pause menu", () -> num("game.state") == 5, 3000);
	}

	/** Moves the main-menu or sub-menu cursor with the right arrow until the path reads the value. */
	void menuTo(String path, int value) {
		for (int i = 0; i < 8 && num(path) != value; i++) {
			press(RIGHT);
			settle();
		}
		if (num(path) != value) {
			throw new AssertionError(path + " never reached " + value);
		}
	}

	/** New game from the title menu, in the normal or the alternate mode; returns once play begins. */
	void newGame(boolean alternate) {
		menuTo("menuIndex", 0);
		press(FIRE);
		modeMenu();
		menuTo("selectedItem", alternate ? 1 : 0);
		press(FIRE);
		waitFor("the opening cutscene", () -> num("state") == 5 && num("game.state") == 1, 30000);
	}

	/** New game in the normal mode, then '#' skips the opening text until play begins. */
	Emu toPlay() {
		newGame(false);
		skipCutscenes();
		return this;
	}

	/** Presses '#' through cutscenes (it is ignored during a wipe) until play holds for a moment. */
	void skipCutscenes() {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			if (num("game.state") == 1) {
				press('#');
			} else if (num("game.state") == 0) {
				sleep(5 * FRAME);
				if (num("game.state") == 0) {
					return;
				}
			} else {
				sleep(FRAME);
			}
		}
		throw new AssertionError("play never began");
	}

	/**
	 * Loads a stage from the main menu's Load entry after the game saved it (normal slot),
	 * and plays on until its opening cutscenes are skipped.
	 */
	Emu loadStage(int stage) {
		writeSave(stage, 0, false, false);
		toTitle();
		menuTo("menuIndex", 2);
		press(FIRE);
		modeMenu();
		press(FIRE);
		waitFor("the stage to load", () -> num("game.state") == 1 && num("game.mode") == stage, 30000);
		skipCutscenes();
		return this;
	}

	/**
	 * Clears the current wave section as if its foes had all fallen (kills and finished waves
	 * set; no fight), then steps the hero past the section's right bound, which the clearing
	 * opens, so the camera follows it into the next section. A walk there would turn on the
	 * blades, crates and foes left over, and could end the game on the way.
	 */
	void clearWaves() {
		int section = num("game.subMode");
		set("game.budget", 99);
		set("game.wavesDone", 99);
		waitFor("the section to clear", () -> flag("game.blinking"), 10000);
		short[][][] layout = (short[][][]) value("Game.stageLayout");
		set("game.hero.x", layout[num("game.mode")][section][1] + 100);
		waitFor("the next section", () -> num("game.subMode") != section || num("game.state") != 0, 10000);
	}

	/** Lines up with the nearest standing foe from firstSlot on and strikes it, as a player would. */
	void strikeNearestFoe(int firstSlot) {
		Object[] actors = (Object[]) value("game.actors");
		Object hero = actors[0];
		Object target = null;
		int best = Integer.MAX_VALUE;
		for (int i = firstSlot; i < actors.length; i++) {
			int distance = Math.abs(x(actors[i]) - x(hero));
			if (!(Boolean) get(actors[i], "enabled") && distance < best) {
				best = distance;
				target = actors[i];
			}
		}
		if (target == null) {
			sleep(FRAME);
			return;
		}
		int dx = x(target) - x(hero);
		int dy = (Integer) get(target, "y") - (Integer) get(hero, "y");
		if (Math.abs(dy) > 4) {
			hold(dy < 0 ? UP : DOWN, FRAME);
		} else if (Math.abs(dx) > 36) {
			hold(dx < 0 ? LEFT : RIGHT, FRAME);
		} else {
			hold(dx < 0 ? LEFT : RIGHT, 10);
			press(FIRE);
		}
	}

	private static int x(Object sprite) {
		return (Integer) get(sprite, "x");
	}

	/** Calls a static method of the game's own class Game. */
	Object callGame(String name, Class<?>[] types, Object... args) {
		try {
			java.lang.reflect.Method m = type("Game").getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a unit's setAnim(state, dir), as the game does to switch its state. */
	static void setAnim(Object unit, int state, int dir) {
		call(unit, "setAnim", new Class<?>[] { byte.class, byte.class }, (byte) state, (byte) dir);
	}

	/** Runs one frame of a unit's own update. */
	static void update(Object unit) {
		call(unit, "update", new Class<?>[0]);
	}

	/**
	 * Calls a public method of a unit through a method handle: many reflective calls would build an
	 * accessor that the MIDlet class loader refuses.
	 */
	private static void call(Object unit, String name, Class<?>[] types, Object... args) {
		try {
			MethodHandles.publicLookup().unreflect(unit.getClass().getMethod(name, types)).bindTo(unit).invokeWithArguments(args);
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}

	void stop() {
		try {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		MIDletBridge.notifyDestroyed();
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	Object canvas() {
		return get(midlet, "gameCanvas");
	}

	Object game() {
		return get(canvas(), "game");
	}

	/**
	 * A field path from the canvas ("state", "game.hero.tag", "game.actors.1.tag") or from a
	 * class ("ResourceLoader.hardMode").
	 */
	Object value(String path) {
		String[] parts = path.split("\\.");
		Object o = canvas();
		int i = 0;
		if (Character.isUpperCase(parts[0].charAt(0))) {
			o = type(parts[0]);
			i = 1;
		}
		for (; i < parts.length; i++) {
			o = Character.isDigit(parts[i].charAt(0)) ? Array.get(o, Integer.parseInt(parts[i])) : get(o, parts[i]);
		}
		return o;
	}

	int num(String path) {
		return ((Number) value(path)).intValue();
	}

	boolean flag(String path) {
		return (Boolean) value(path);
	}

	void set(String path, Object v) {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? canvas() : value(path.substring(0, dot));
		try {
			field(owner, path.substring(dot + 1)).set(owner instanceof Class ? null : owner, v);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError("no field " + name + " on " + o);
	}

	/** Presses and releases a key, holding it for a few frames. */
	void press(int key) {
		hold(key, 2 * FRAME);
		sleep(2 * FRAME);
	}

	void hold(int key, int millis) {
		display().keyPressed(key);
		sleep(millis);
		display().keyReleased(key);
	}

	void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
