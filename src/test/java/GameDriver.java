import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet Seed through MicroEmulator's headless host in the test's JVM (each test
 * class gets a JVM of its own) and drives the GameScreen that Seed started.
 */
class GameDriver {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

	final GameScreen screen;

	GameDriver() {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Seed" });
		screen = GameScreen2.getSharedState();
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

	/** Presses and releases a key, each held for a little more than a frame. */
	void press(int keyCode) {
		screen.keyPressed(keyCode);
		pause(200);
		screen.keyReleased(keyCode);
		pause(200);
	}

	/** Reads a field of the game's own objects, private ones too, from the class or a superclass. */
	static Object get(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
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
