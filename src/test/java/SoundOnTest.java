import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** F1 (left soft) on the sound prompt turns sound on and goes on to loading. */
public class SoundOnTest {
	@Test
	public void leftSoftTurnsSoundOnAndGoesOnToLoading() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		Flow.toSoundPrompt(game);
		game.press(GameDriver.LEFT_SOFT);
		assertTrue(s.isSoundEnabled());
		Flow.arrive("loading screen", () -> Flow.loadingStarted(s));
		assertTrue("sound still on", s.isSoundEnabled());
	}
}
