import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: the startup image, then the logo animation (GameScreen2's scene 1000), which a key
 * skips part by part. One game for the class, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	private static GameDriver game;

	@BeforeClass
	public static void start() {
		game = new GameDriver();
	}

	@Test
	public void seedStartsTheRunLoopIntoTheLogoScene() {
		assertTrue(GameDriver.waitFor(() -> game.screen.sceneId == 1000, 5000));
	}

	@Test
	public void theLogoShowsTheStartupImageThenItsAnimationAndKeysSkipEachPart() throws java.io.IOException {
		GameScreen s = game.screen;
		Flow.arrive("logo set loaded", () -> s.sceneId == 1000 && !s.engine.resetOnLoad && s.phase >= 2);

		// Phases below 20 show the startup image cmcc.png centred on white.
		assertTrue(s.phase < 20);
		Image startup = Image.createImage("/cmcc.png");
		int[] rgb = new int[1];
		startup.getRGB(rgb, 0, 1, startup.getWidth() / 2, startup.getHeight() / 2, 1, 1);
		assertEquals("startup image at the centre", rgb[0] & 0xFFFFFF, Flow.centrePixel(s));

		// A key jumps to phase 20: the first animation of the logo set's sprite 3.
		game.press(GameDriver.FIRE);
		assertTrue("first key skips to the first animation, phase " + s.phase, s.phase >= 20 && s.phase < 40);
		int firstAnimation = Flow.centrePixel(s);
		assertNotEquals(0xFFFFFF, firstAnimation);
		assertNotEquals(rgb[0] & 0xFFFFFF, firstAnimation);

		// Another key (any mapped key) jumps to phase 40 and the second animation.
		game.press(GameDriver.RIGHT_SOFT);
		assertTrue("second key skips to the second animation, phase " + s.phase, s.phase > 40 && s.phase < 60);
		int secondAnimation = Flow.centrePixel(s);
		assertNotEquals(0xFFFFFF, secondAnimation);
		assertNotEquals(firstAnimation, secondAnimation);
		assertEquals("still the logo scene", 1000, s.sceneId);

		// A third key ends the logo: the sound prompt follows.
		game.press(GameDriver.FIRE);
		Flow.arrive("sound prompt after the third key", () -> s.sceneId == 1002);
		assertTrue("no sound chosen yet", !s.isSoundEnabled());
	}
}
