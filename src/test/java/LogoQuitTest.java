import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The clear key (Backspace, -8) on the logo quits the game instead of skipping. */
public class LogoQuitTest {
	@Test
	public void clearOnTheLogoQuits() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		Flow.arrive("logo set loaded", () -> s.sceneId == 1000 && !s.engine.resetOnLoad && s.phase >= 2);
		game.press(GameDriver.CLEAR);
		Flow.assertQuits(game);
		int phase = s.phase;
		assertTrue("the clear key does not skip like other keys", phase < 20);
		GameDriver.pause(500);
		assertEquals("the logo no longer runs", phase, s.phase);
		assertEquals(1000, s.sceneId);
	}
}
