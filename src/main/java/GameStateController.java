import javax.microedition.lcdui.Graphics;

/**
 * State codes 20 to 24 select the menu, options, game-over, help and result handlers.
 */
public class GameStateController {
	private int state;

	private int drawState;

	private BattleScreen canvas;

	private GameScreen screen;

	private ResourceLoader2 renderer;

	private int lineHeight;

	private int savedIndex;

	public GameStateController(BattleScreen canvas, GameScreen screen) {
		this.canvas = canvas;
		this.screen = screen;
		// The screen must be a GameScreen2; it is cast here and throughout.
		this.renderer = ((GameScreen2)screen).engine;
		// The menu state is set without running enterMenu, so lineHeight stays 0 until that runs.
		drawState = state = 20;
	}

	public void enterState() {
		switch (state) {
			case 20:
				enterMenu();
				break;
			case 21:
				enterOptions();
				break;
			case 22:
				enterGameOver();
				break;
			case 23:
				enterHelp();
				break;
			case 24:
				enterResult();
			default:
				break;
		}
	}

	public void exitState() {
		switch (state) {
			case 20:
				exitMenu();
			default:
				break;
		}
	}

	public void updateState() {
		switch (state) {
			case 20:
				updateMenu();
				break;
			case 21:
				updateOptions();
				break;
			case 22:
				updateGameOver();
				break;
			case 23:
				updateHelp();
				break;
			case 24:
				updateResult();
			default:
				break;
		}
	}

	/**
	 * Every input marks the screen for repaint, whatever the state.
	 */
	public void handleInput() {
		((GameScreen2)screen).needsRepaint = true;
		switch (state) {
			case 20:
				leaveMenu();
				break;
			case 22:
				leaveGameOver();
				break;
			case 23:
				leaveHelp();
				break;
			case 24:
				leaveResult();
			default:
				break;
		}
	}

	public void render(Graphics g) {
		canvas.drawBackdrop(g);
		switch (drawState) {
			case 20:
				renderMenu(g);
				break;
			case 21:
				renderOptions(g);
				break;
			case 22:
				renderGameOver(g);
				break;
			case 23:
				renderHelp(g);
				break;
			case 24:
				renderResult(g);
			default:
				break;
		}
	}

	/**
	 * drawState -2 matches no render case, so only the backdrop is drawn while the old state exits
	 * and the new one is built. It is restored only after enterState finishes.
	 */
	public void setState(int newState) {
		drawState = -2;
		exitState();
		System.gc();
		state = newState;
		enterState();
		drawState = newState;
	}

	private void enterMenu() {
		if (((GameScreen2)screen).isSoundEnabled()) {
			((GameScreen2)screen).stopMusic();
		}
		// Other states reuse lineHeight for their layout, so the menu must be entered before them.
		lineHeight = TextUtils.fontHeight(screen.idSelect);
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		screen.showList(-1, -1, 6, 0, -1, screen.idSelect, screen.idSelect, screen.idSelect);
	}

	private void exitMenu() {
	}

	private void updateMenu() {
		int selectedIndex = screen.getSelectedIndex();
		switch (((GameScreen2)screen).currentKey) {
			case 1:
			case 7:
				switch (selectedIndex) {
					case 0:
						canvas.resumeFromPause();
						break;
					case 1:
						setState(21);
						break;
					case 2:
						setState(24);
						break;
					case 3:
						// The result code is set before switching, so it is already in place when
						// the help state enters.
						canvas.resultCode = 3;
						setState(23);
					default:
						break;
				}
				break;
			case 3:
				screen.cursorUp();
				break;
			case 4:
				screen.cursorDown();
			default:
				break;
		}
	}

	private void leaveMenu() {
	}

	private void renderMenu(Graphics g) {
		screen.drawList(g);
	}

	private void enterOptions() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		// Items 0 and 1 are alternatives; only the one matching the current sound setting stays
		// visible.
		screen.setupList(-1, 0, 21, 1, -1, 2, false, true, screen.idSelect, screen.idSelect, screen.idSelect);
		if (((GameScreen2)screen).isSoundEnabled()) {
			screen.setItemEnabled(1, false);
		} else {
			screen.setItemEnabled(0, false);
			// Moves the selection, since item 0 is now hidden.
			screen.cursorDown();
		}
	}

	private void updateOptions() {
		switch (((GameScreen2)screen).currentKey) {
			case 2:
			case 20:
				setState(20);
				break;
			case 5:
			case 6:
				// Toggles sound and swaps which of items 0 and 1 is visible. The break keeps the
				// disabling branch from falling into the enabling code.
				if (((GameScreen2)screen).isSoundEnabled()) {
					((GameScreen2)screen).setSoundEnabled(false);
					screen.setItemEnabled(0, false);
					screen.setItemEnabled(1, true);
					screen.cursorDown();
					break;
				}
				((GameScreen2)screen).setSoundEnabled(true);
				screen.setItemEnabled(0, true);
				screen.setItemEnabled(1, false);
				screen.cursorUp();
			default:
				break;
		}
	}

	private void renderOptions(Graphics g) {
		screen.drawList(g);
	}

	private void enterResult() {
		// Reset, so the game-over panel starts at 0 unless a result is chosen.
		savedIndex = 0;
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		screen.setupList(-1, 0, 31, -1, 0, 2, false, false, screen.idSelect, screen.idSelect, screen.idSelect);
	}

	private void updateResult() {
		switch (((GameScreen2)screen).currentKey) {
			case 1:
			case 7:
				// The selection is saved before setState rebuilds the screen; enterGameOver passes
				// it to showLabel.
				savedIndex = screen.getSelectedIndex();
				setState(22);
				break;
			case 2:
			case 20:
				setState(20);
				break;
			case 3:
				screen.cursorUp();
				break;
			case 4:
				screen.cursorDown();
			default:
				break;
		}
	}

	private void leaveResult() {
	}

	private void renderResult(Graphics g) {
		screen.drawList(g);
	}

	private void enterGameOver() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
		screen.showLabel(-1, 0, 3, savedIndex, screen.idSelect, -1);
	}

	private void updateGameOver() {
		int key = ((GameScreen2)screen).currentKey;
		// With no new key (-1) the held key is used, so options keep stepping while a key is held.
		if (key == -1) {
			key = ((GameScreen2)screen).heldKey;
		}
		switch (key) {
			case 2:
			case 20:
				setState(24);
				break;
			case 3:
				screen.scrollMessageUp();
				break;
			case 4:
				screen.scrollMessageDown();
			default:
				break;
		}
	}

	private void leaveGameOver() {
	}

	private void enterHelp() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
		screen.showLabelText(-1, 0, 7, 1, screen.idSelect, -1, 0, 2, 3);
	}

	private void updateHelp() {
		switch (((GameScreen2)screen).currentKey) {
			case 1:
			case 7:
				canvas.changePhase(1);
				break;
			case 2:
			case 20:
				setState(20);
			default:
				break;
		}
	}

	private void leaveHelp() {
	}

	private void renderGameOver(Graphics g) {
		screen.drawMessage(g);
		screen.drawTiledPanel(g, screen.messagePanel, 84);
	}

	private void renderHelp(Graphics g) {
		screen.drawMessage(g);
		screen.drawTiledPanel(g, screen.messagePanel, 84);
	}

	public void release() {
	}
}
