import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The sound prompt (scene 1002): its image and soft keys, keys other than the answers do nothing,
 * and F2 (right soft) goes on to loading with sound left off. F1 is SoundOnTest's; fire (Enter)
 * is answered in LoadingScreenTest.
 */
public class SoundPromptTest {
	@Test
	public void rightSoftLeavesSoundOffAndGoesOnToLoading() {
		GameDriver game = new GameDriver();
		GameScreen s = game.screen;
		Flow.toSoundPrompt(game);
		assertNotNull("prompt image 3.png", GameDriver.get(s, "imageIntro"));
		assertEquals("left soft key shows the sound-on icon", 1, s.getSoftKeyLeft());
		assertEquals("right soft key shows the sound-off icon", 3, s.getSoftKeyRight());

		game.press(GameDriver.UP);
		game.press('*');
		assertEquals("only the answer keys leave the prompt", 1002, s.sceneId);

		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(s.isSoundEnabled());
		Flow.arrive("loading screen", () -> Flow.loadingStarted(s));
		assertFalse("sound still off", s.isSoundEnabled());
	}
}
