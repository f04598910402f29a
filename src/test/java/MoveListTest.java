import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class MoveListTest {
	private static byte[] notation(BattleScreen b) {
		int i = (Integer) GameDriver.get(b, "selectedIndex");
		return (byte[]) ((Vector) GameDriver.get(b, "moveFrames")).elementAt(i);
	}

	private static GameDriver game;

	/** Starts the game on the first call; then picks card 2 on the move list board. */
	private static GameDriver moveList() {
		if (game == null) {
			game = new GameDriver();
			Flow.toMainMenu(game);
			Play.chooseMode(game, Play.MOVE_LIST);
		}
		GameDriver g = game;
		if (Play.phase(g) != Play.MOVES) {
			Play.waitBoard(g);
			g.press(GameDriver.FIRE); // card 2
		}
		assertTrue(GameDriver.waitFor(() -> Play.phase(g) == Play.MOVES
			&& (Boolean) GameDriver.get(Play.battle(g), "selectReady"), 20000));
		return g;
	}

	@Test
	public void leftAndRightPlayTheSharedMovesAndTheSpecialsAndTheBoardIsReachedFromThePanel() {
		GameDriver g = moveList();
		BattleScreen b = Play.battle(g);
		Actor2 fighter = b.leftFighter;

		// right steps on through the shared moves: the fifth is the light punch, keypad 3
		for (int i = 0; i < 4; i++) {
			g.press(GameDriver.RIGHT);
		}
		assertTrue("light punch plays", GameDriver.waitFor(() -> fighter.state == 25, 5000));
		assertArrayEquals(new byte[] {3}, notation(b));

		// left steps back and wraps round to the fighter's last special, the super: 5 5 5 9
		for (int i = 0; i < 5; i++) {
			g.press(GameDriver.LEFT);
		}
		assertTrue("super plays", GameDriver.waitFor(() -> fighter.state == 113, 5000));
		assertArrayEquals(new byte[] {5, 5, 5, 9}, notation(b));

		// F2 opens the panel and stops the show; confirming leaves for the board
		g.press(GameDriver.RIGHT_SOFT);
		int state = fighter.state, frame = fighter.frameIndex;
		GameDriver.pause(1000);
		assertEquals(state, fighter.state);
		assertEquals(frame, fighter.frameIndex);
		g.press(GameDriver.FIRE);
		Play.waitFront(g, Play.MOVE_LIST_BOARD);
	}

	@Test
	public void aMoveIsShownAgainAfterItsLastFrame() {
		GameDriver g = moveList();
		BattleScreen b = Play.battle(g);
		Actor2 fighter = b.leftFighter;
		g.press(GameDriver.RIGHT);
		// Every state the fighter passes through, watched from before the key, so a short one is
		// not missed while the key is pressed.
		List<Integer> states = Collections.synchronizedList(new ArrayList<>());
		Thread watch = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				int s = fighter.state;
				if (states.isEmpty() || states.get(states.size() - 1) != s) {
					states.add(s);
				}
				GameDriver.pause(5);
			}
		});
		watch.start();
		g.press(GameDriver.LEFT); // the crouch, from its start
		boolean again = GameDriver.waitFor(() -> states.toString().matches(".*\\b2\\b.*\\b0\\b.*\\b2\\b.*"), 15000);
		watch.interrupt();
		assertTrue("crouch plays, ends and plays again: " + states, again);
	}
}
