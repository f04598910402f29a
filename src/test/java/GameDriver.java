import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet Seed through MicroEmulator's headless host in the test's JVM (each test
 * class gets a JVM of its own) and drives the GameScreen that Seed started.
 */
class GameDriver {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

	final GameScreen screen;

	/** Extra Headless arguments, such as "--propertiesjad", file, go before the MIDlet class name. */
	GameDriver(String... headlessArgs) {
		List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
		args.addAll(Arrays.asList(headlessArgs));
		args.add("Seed");
		Headless.main(args.toArray(new String[0]));
		screen = GameScreen2.getSharedState();
	}

	private GameDriver(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * After the game quit, starts Seed again in this JVM as the emulator's launcher would. The
	 * device stays, its record stores included; the game's singletons (the GameScreen and the
	 * ResourceLoader2) are dropped first, so the new MIDlet starts from fresh state as it would in
	 * the new VM of a phone.
	 */
	GameDriver restart() {
		clearStatic(GameScreen2.class, "sharedState");
		clearStatic(ResourceLoader2.class, "instance");
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new GameDriver(GameScreen2.getSharedState());
	}

	private static void clearStatic(Class<?> c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits up to the given time for the condition; returns whether it came true. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	/** Like waitFor, but a timeout fails with the given description. */
	static void await(String what, BooleanSupplier condition, long millis) {
		if (!waitFor(condition, millis)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/**
	 * Presses and releases a key, each held for a little more than a frame and until the run loop
	 * has taken it in, so a slow frame does not lose it.
	 */
	void press(int keyCode) {
		screen.keyPressed(keyCode);
		pause(200);
		waitFor(() -> screen.currentKey == -1, 2000);
		screen.keyReleased(keyCode);
		pause(200);
		waitFor(() -> screen.releasedKey == -1, 2000);
	}

	/** Fire skips the logo's pictures (phases 0, 1, 20 and 40 are never skipped) until it ends. */
	void skipLogo() {
		await("the logo", () -> screen.sceneId == 1000, 5000);
		long end = System.currentTimeMillis() + 20000;
		while (screen.sceneId == 1000 && System.currentTimeMillis() < end) {
			int p = screen.phase;
			if (p > 1 && p < 20 || p > 20 && p < 40 || p > 40 && p < 66) {
				press(FIRE);
			} else {
				pause(20);
			}
		}
	}

	/** Skips the logo, answers the sound question with the given soft key and waits for the title. */
	void toTitle(int soundKey) {
		skipLogo();
		await("the sound question", () -> screen.sceneId == 1002, 5000);
		press(soundKey);
		await("the title", () -> screen.sceneId == 3 && (Boolean) get(screen, "gameRunning"), 30000);
	}

	/** The battle scene (scene 4), or null outside it. */
	BattleScreen battle() {
		return (BattleScreen) get(screen, "battleScreen");
	}

	/** The battle scene's front end, or null while a fight runs. */
	PuzzleScreen front() {
		BattleScreen battle = battle();
		return battle == null ? null : (PuzzleScreen) get(battle, "frontEnd");
	}

	/** Waits until the front end shows the given state and takes keys. */
	void awaitFront(int state) {
		await("front end state " + state, () -> {
			PuzzleScreen front = front();
			return front != null && front.state == state && (Boolean) get(battle(), "sceneReady");
		}, 10000);
	}

	/** From the title, fire opens the front end at its main menu. */
	void toMainMenu() {
		press(FIRE);
		awaitFront(3);
	}

	/**
	 * Runs the action while the game's frames stand still: the run loop updates no scene while
	 * paused, and the frame under way is given time to finish first.
	 */
	void whilePaused(Runnable action) {
		screen.paused = true;
		pause(400);
		try {
			action.run();
		} finally {
			screen.paused = false;
		}
	}

	/** Paints the screen once into an image and returns its pixels (0xAARRGGBB, row by row). */
	int[] snapshot() {
		int w = screen.getWidth(), h = screen.getHeight();
		Image image = Image.createImage(w, h);
		screen.paint(image.getGraphics());
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/** Reads a field of the game's own objects, private ones too, from the class or a superclass. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field of the game's own objects, private ones too. */
	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the game's own objects, private ones too, found by name and argument count. */
	static Object call(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					} catch (InvocationTargetException e) {
						throw new AssertionError(e.getCause());
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
