import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front end (PuzzleScreen): records, and continuing a lost arcade run. The game runs once for
 * the class, from the main menu; the tests run in name order and each ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	private static final int[] ICON_GROUPS = { 49, 51, 53, 55, 57, 59, 61, 81 };
	private static GameDriver game;

	@BeforeClass
	public static void startAtTheMainMenu() {
		game = new GameDriver();
		Flow.toMainMenu(game);
	}

	/** Mode 1 keeps a card's best clear time; 2'10" must not beat 1'30", while 1'20" does. */
	@Test
	public void bestTimeIsReplacedOnlyByAShorterTime() {
		PuzzleScreen front = game.front();
		BattleScreen battle = game.battle();
		int[][] best = (int[][]) GameDriver.get(front, "bestTimes");
		Object mode = GameDriver.get(front, "gameMode");
		game.whilePaused(() -> {
			GameDriver.set(front, "gameMode", 1);
			battle.winnerCategory = 0;
			best[0][0] = 1;
			best[1][0] = 30;
			best[2][0] = 500;
			try {
				battle.totalTime = 2 * 60000 + 10 * 1000;
				GameDriver.call(front, "saveRecord");
				assertArrayEquals("2'10\" keeps 1'30\"500", new int[] { 1, 30, 500 },
						new int[] { best[0][0], best[1][0], best[2][0] });
				battle.totalTime = 60000 + 20 * 1000;
				GameDriver.call(front, "saveRecord");
				assertArrayEquals("1'20\" replaces it", new int[] { 1, 20, 0 },
						new int[] { best[0][0], best[1][0], best[2][0] });
			} finally {
				GameDriver.set(front, "gameMode", mode);
			}
		});
	}

	/**
	 * The placeholder icons are square, so they are widened to 60 x 28 here: the records text
	 * panel must start right of the icon column, the indented selected icon included.
	 */
	@Test
	public void recordPanelClearsTheIconColumn() {
		int width = 60;
		Image wide = Image.createImage(width, 28);
		Image[] saved = swapIconImages(wide);
		try {
			game.press(GameDriver.DOWN);
			game.press(GameDriver.FIRE);
			game.awaitFront(5);
			PuzzleScreen front = game.front();
			int listX = (Integer) GameDriver.get(front, "listX");
			TextPanel panel = ((TextPanel[]) GameDriver.get(front, "panels"))[0];
			int iconRight = listX + width / 2 - 7 + width;
			assertTrue("panel x " + panel.x + " clears the icons' right edge " + iconRight, panel.x >= iconRight);
		} finally {
			swapIconImages(saved);
			game.press(GameDriver.RIGHT_SOFT);
			game.awaitFront(3);
		}
	}

	/**
	 * Lose an arcade match (set to one won round in the options), continue through the roulette
	 * into the re-pick, pause it and leave for mode select: the next arcade run is a fresh one,
	 * whose back key leaves the board at once (a continue re-pick would pause instead).
	 */
	@Test
	public void runAfterLeavingAPausedContinueRepickStartsAfresh() {
		game.press(GameDriver.FIRE);
		game.awaitFront(10);
		chooseOneWonRoundMatches();
		game.press(GameDriver.FIRE);
		game.awaitFront(11);
		loseTheMatch();
		game.awaitFront(19);
		game.press(GameDriver.FIRE);
		game.awaitFront(21);
		game.press(GameDriver.FIRE);
		game.awaitFront(22);
		game.press(GameDriver.FIRE);
		game.awaitFront(11);
		awaitBoardInput();
		game.press(GameDriver.RIGHT_SOFT);
		assertTrue("the continue re-pick pauses", (Boolean) GameDriver.get(game.front(), "paused"));
		game.press(GameDriver.FIRE);
		game.awaitFront(10);

		game.press(GameDriver.FIRE);
		game.awaitFront(11);
		awaitBoardInput();
		game.press(GameDriver.RIGHT_SOFT);
		assertTrue("back leaves the new run's board", GameDriver.waitFor(() -> game.front().state == 10, 2000));
		game.press(GameDriver.RIGHT_SOFT);
		game.awaitFront(3);
	}

	/** From mode select: Options, row 3 (rounds) to its first choice, back to mode select. */
	private static void chooseOneWonRoundMatches() {
		for (int i = 0; i < 4; i++) {
			game.press(GameDriver.DOWN);
		}
		game.press(GameDriver.FIRE);
		game.awaitFront(14);
		for (int i = 0; i < 3; i++) {
			game.press(GameDriver.DOWN);
		}
		int[] values = (int[]) GameDriver.get(game.front(), "optionValues");
		for (int i = 0; i < 3 && values[3] != 0; i++) {
			game.press(GameDriver.LEFT);
		}
		game.press(GameDriver.RIGHT_SOFT);
		game.awaitFront(10);
	}

	/** Picks the player's card and knocks the player out in every round until the match is lost. */
	private static void loseTheMatch() {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			PuzzleScreen front = game.front();
			if (front != null && front.state == 19) {
				return;
			}
			BattleScreen battle = game.battle();
			if (battle.getPhase() == 1 && front != null && front.state < 19) {
				game.press(GameDriver.FIRE);
			} else if (battle.getPhase() == 2 && battle.stage != null
					&& (Integer) GameDriver.get(battle.stage, "stage") == 4 && battle.leftFighter.health >= 0) {
				game.whilePaused(() -> battle.leftFighter.health = -1);
			}
			GameDriver.pause(100);
		}
		throw new AssertionError("the match did not end");
	}

	private static void awaitBoardInput() {
		GameDriver.await("the board to take keys", () -> (Boolean) GameDriver.get(game.front(), "inputReady"), 5000);
	}

	/** Gives every card icon the given images (one, or one per icon) and returns the old ones. */
	private static Image[] swapIconImages(Image... images) {
		ResourceLoader2 res = game.screen.engine;
		Image[] old = new Image[ICON_GROUPS.length];
		for (int i = 0; i < ICON_GROUPS.length; i++) {
			SpriteLayer layer = ((SpriteGroup) res.getResource(ICON_GROUPS[i])).frames[0].items[0];
			short id = ((short[]) GameDriver.get(layer, "spriteIds"))[0];
			PngSprite icon = (PngSprite) res.getResource(id);
			old[i] = icon.image;
			icon.image = images[images.length == 1 ? 0 : i];
		}
		return old;
	}
}
