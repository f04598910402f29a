import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight: the Actor2 fighters and the BattleIntroScene stage and HUD. The game runs once for
 * the class, into the first round of an arcade fight; the tests run in name order, and the last
 * one ends the round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightStepAndMarkerTest {
	private static GameDriver game;
	private static BattleScreen battle;

	@BeforeClass
	public static void startAnArcadeFight() {
		game = new GameDriver();
		Flow.toMainMenu(game);
		game.press(GameDriver.FIRE);
		game.awaitFront(10);
		// Arcade, the player's card, then on through the opponent's and versus screens.
		for (int i = 0; i < 20 && game.battle().getPhase() != 2; i++) {
			game.press(GameDriver.FIRE);
		}
		battle = game.battle();
		GameDriver.await("the fight", () -> battle.getPhase() == 2 && stage() == 4, 15000);
	}

	/**
	 * A fresh key matcher, as each fight builds one: 5 released, a frame with no key, then 3 sends
	 * the keypad scheme's first special (command 100), not the light punch of 3 alone.
	 */
	@Test
	public void aSpecialKeyedFromTheFightsFirstFramesIsSent() {
		byte[][] sent = new byte[1][];
		game.whilePaused(() -> {
			GameScreen s = game.screen;
			AnimationPlayer keys = new AnimationPlayer(battle, s);
			keys.start();
			s.releasedKey = 7;
			keys.selectAction();
			s.releasedKey = -1;
			keys.advance();
			keys.advance();
			s.currentKey = 13;
			keys.selectAction();
			s.currentKey = -1;
			keys.advance();
			sent[0] = keys.getFrameData();
		});
		assertEquals("keypad scheme", 0, battle.controlScheme);
		assertArrayEquals(new byte[] { 100 }, sent[0]);
	}

	/** A layer's cached item image keeps the transparency around the frame drawn into it. */
	@Test
	public void cachedLayerImageIsClearAroundItsFrame() {
		// sprite 76, the life bar, is one 70x8 image at 0,0; the buffer reaches 10 px past it
		ImageBuffer buffer = new ImageBuffer(game.screen.engine, 90, 28, -10, -10);
		buffer.renderToImage(76, 0, 0);
		int[] corner = new int[1], centre = new int[1];
		buffer.img.getRGB(corner, 0, 1, 0, 0, 1, 1);
		buffer.img.getRGB(centre, 0, 1, 45, 14, 1, 1);
		assertEquals("outside the frame", 0, corner[0] >>> 24);
		assertEquals("the frame", 0xFF600000, centre[0]);
	}

	/** A chain layer (mode 3) of one item scrolls its only segment far off the left edge. */
	@Test
	public void chainLayerOfOneItemScrollsOffTheLeft() {
		game.whilePaused(() -> {
			SceneRow row = new SceneRow(game.screen, game.screen.engine, battle.stage);
			row.configure(76, 0, 0, 0, -20, 0, 3, 70, 8, 1, 0, false, false, false, false);
			assertEquals("one item", 1, GameDriver.get(row, "itemCount"));
			for (int i = 0; i < 40; i++) {
				row.update();
			}
			assertEquals(1, ((java.util.Vector<?>) GameDriver.get(row, "segments")).size());
		});
	}

	/**
	 * The placeholder fighters have no specials in states 4-18 and no transition states 33-36, so
	 * the player's fighter is given rows for special state 5 (6 to the side, 3 down per frame) and
	 * for transition state 33, and is sent from frame 1 of the one into the other.
	 */
	@Test
	public void transitionOutOfASpecialStepsOnlySideways() {
		Actor2 fighter = battle.leftFighter;
		Hashtable<Integer, byte[][]> rows = cacheOf(fighter);
		Object tablesA = GameDriver.get(fighter, "frameTablesA");
		int[] velY = new int[1];
		game.whilePaused(() -> {
			byte[][][] special = new byte[5][][];
			for (int i = 0; i < special.length; i++) {
				special[i] = frames(16, 6, 3);
			}
			GameDriver.set(fighter, "frameTablesA", special);
			rows.put(5, special[1]);
			rows.put(33, frames(16, 0, 0));
			try {
				GameDriver.call(fighter, "changeState", 5);
				fighter.frameIndex = 1;
				GameDriver.call(fighter, "changeState", 33);
				velY[0] = fighter.velY;
			} finally {
				GameDriver.set(fighter, "chainState", -1);
				GameDriver.call(fighter, "changeState", 0);
				GameDriver.set(fighter, "frameTablesA", tablesA);
				rows.remove(5);
				rows.remove(33);
			}
		});
		assertEquals("vertical step of the transition", 0, velY[0]);
	}

	/** The right fighter is knocked out; the marker under the winner's HUD side follows. */
	@Test
	public void winMarkerStandsOnTheWinnersSide() {
		game.whilePaused(() -> battle.rightFighter.health = -1);
		GameDriver.await("the win banner's second part",
				() -> stage() == 6 && waitTicks() >= 6 && waitTicks() <= 16, 15000);
		int[] marker = new int[1];
		game.whilePaused(() -> marker[0] = centreOfWidestRun(game.snapshot(), game.screen.getWidth(), 0xFFD000));
		assertTrue(battle.favorLeft && !battle.flipped);
		assertTrue("marker centre " + marker[0] + " lies on the left",
				marker[0] >= 0 && marker[0] < game.screen.getWidth() / 2);
	}

	private static int stage() {
		return (Integer) GameDriver.get(battle.stage, "stage");
	}

	private static int waitTicks() {
		return (Integer) GameDriver.get(battle.stage, "waitTicks");
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<Integer, byte[][]> cacheOf(Actor2 fighter) {
		return (Hashtable<Integer, byte[][]>) GameDriver.get(GameDriver.get(fighter, "frameTable"), "cache");
	}

	/** Frame rows as FrameCache reads them: x step, y step, power, hit type, hit group. */
	private static byte[][] frames(int count, int stepX, int stepY) {
		byte[][] rows = new byte[count][];
		for (int i = 0; i < count; i++) {
			rows[i] = new byte[] { (byte) stepX, (byte) stepY, 0, -1, -1 };
		}
		return rows;
	}

	/** The centre x of the widest horizontal run of the colour (sprite 77 is the only wide one). */
	private static int centreOfWidestRun(int[] pixels, int width, int rgb) {
		int best = 0, centre = -1;
		for (int y = 0; y < pixels.length / width; y++) {
			int run = 0;
			for (int x = 0; x <= width; x++) {
				if (x < width && (pixels[y * width + x] & 0xFFFFFF) == rgb) {
					run++;
				} else {
					if (run > best) {
						best = run;
						centre = x - run / 2;
					}
					run = 0;
				}
			}
		}
		return best >= 40 ? centre : -1;
	}
}
