/*
 * Starts the game with the demo jad's properties and follows the demo flow. Scene 1004 shows the
 * demo page (menu index 0) with the full demo time left; right soft toggles its second text, and
 * left soft goes on into the game. The remaining time is then cut so the red clock counts down
 * fast. It reaches exactly zero on the expiry page (menu index 2), where left soft requests the
 * URL and destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 13: the demo mode that the demo jad (DemoMode on, DemoTime 1 minute, DemoURL) switches on. */
public class DemoModeTest {
	@Test
	public void demoPageThenCountdownToTheExpiryPageWhoseLeftKeyOpensTheUrlAndEndsTheGame() {
		// Headless reports a platformRequest as an info message naming the URL.
		List<String> messages = new CopyOnWriteArrayList<>();
		// Every message text is kept so a later wait can search it; the copy-on-write list lets
		// the test thread read while the listener appends.
		Message.addListener((level, title, text, cause) -> messages.add(text));
		GameDriver game = new GameDriver("--propertiesjad", "src/main/jad/seed-demo.jad");
		GameScreen screen = game.screen;

		game.skipLogo();
		GameDriver.await("the demo page", () -> screen.sceneId == 1004, 5000);
		assertEquals(0, screen.menuIndex);
		assertEquals("no demo time is spent in the logo and demo scenes", 60000L, screen.demoTimeMs);

		game.press(GameDriver.RIGHT_SOFT);
		assertTrue("right soft shows the second text", screen.optionSelected);
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(screen.optionSelected);

		// Lowered here, where nothing counts it, so that the test need not wait a minute.
		screen.demoTimeMs = 3000;
		game.press(GameDriver.LEFT_SOFT);
		assertTrue("left soft goes on into the game", screen.sceneId != 1004);
		GameDriver.await("the clock to count down", () -> screen.demoTimeMs < 3000, 2000);
		int red = redPixelsAtTopLeft(game.snapshot(), screen.getWidth());
		assertTrue("the clock is drawn in red at the top left", red > 0);
		GameDriver.await("the expiry page", () -> screen.sceneId == 1004 && screen.menuIndex == 2, 10000);
		assertEquals(0L, screen.demoTimeMs);

		game.press(GameDriver.LEFT_SOFT);
		GameDriver.await("the request for the DemoURL",
				() -> messages.stream().anyMatch(m -> m.endsWith(" http://localhost/")), 5000);
		GameDriver.await("the game to end", () -> (Boolean) GameDriver.get(screen.getMidlet(), "destroyed"), 5000);
	}

	/**
	 * Pixels are row-major, so width must be the snapshot's own width. Only the 40x16 block at the
	 * top left is scanned.
	 */
	private static int redPixelsAtTopLeft(int[] pixels, int width) {
		int count = 0;
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 40; x++) {
				// Masking off the alpha byte leaves the RGB, which must be exactly pure red.
				if ((pixels[y * width + x] & 0xFFFFFF) == 0xFF0000) {
					count++;
				}
			}
		}
		return count;
	}
}
