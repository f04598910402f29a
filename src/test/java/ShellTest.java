import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shell around the scenes: its music players and the list layout the menus share. The game
 * runs once for the class, with sound on; the tests run in name order, title first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
	private static GameDriver game;

	@BeforeClass
	public static void startAtTheTitle() {
		game = new GameDriver();
		game.toTitle(GameDriver.LEFT_SOFT);
	}

	/**
	 * Without a MIDI device MicroEmulator's players still keep their state, so a jingle that stop
	 * cannot reach stays STARTED until the next piece of music releases it.
	 */
	@Test
	public void jingleStopsWhenFireLeavesTheTitle() {
		Player jingle = (Player) ((Object[]) GameDriver.get(game.screen, "players"))[2];
		assertEquals(Player.STARTED, jingle.getState());

		game.screen.keyPressed(GameDriver.FIRE);
		GameDriver.await("the battle scene", () -> game.screen.sceneId == 4, 2000);
		int state = jingle.getState();
		game.screen.keyReleased(GameDriver.FIRE);
		assertNotEquals("the title jingle plays on into the next scene", Player.STARTED, state);
	}

	/** The main menu is the first list with scroll triangles; a later one must not differ. */
	@Test
	public void listLayoutIsTheSameOnTheFirstAndALaterMainMenu() {
		game.awaitFront(3);
		int[] first = listLayout();
		game.press(GameDriver.FIRE);
		game.awaitFront(10);
		game.press(GameDriver.RIGHT_SOFT);
		game.awaitFront(3);
		assertArrayEquals("list y, panel y, panel height, triangle y of the first menu", listLayout(), first);
	}

	private static int[] listLayout() {
		String[] names = { "listY", "panelY", "panelHeight", "triangleY1", "triangleY2" };
		int[] values = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			values[i] = (Integer) GameDriver.get(game.screen, names[i]);
		}
		return values;
	}
}
