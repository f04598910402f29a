/*
 * Runs a pause menu and its sub-screens as a state machine over GameScreen's list and message
 * widgets, painted over BattleScreen's backdrop. handleInput and updateState dispatch on state,
 * while render dispatches on drawState. setState runs the old state's exit hook, then the new
 * state's enter hook. lineHeight is set only when the menu is entered, and the other enter steps
 * reuse half of it as list spacing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State codes 20 to 24 select the menu, options, help text, quit and help menu handlers.
 */
public class GameStateController {
	private int state;

	/**
	 * The value -2 matches no case, so while setState is switching, render draws only the
	 * backdrop.
	 */
	private int drawState;

	private BattleScreen battle;

	private GameScreen screen;

	private ResourceLoader2 renderer;

	private int lineHeight;

	private int savedIndex;

	/**
	 * The constructor starts in the menu state but does not run enterMenu; the list is built only
	 * once enterState is called.
	 */
	public GameStateController(BattleScreen battle, GameScreen screen) {
		this.battle = battle;
		this.screen = screen;
		this.renderer = screen.engine;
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
				enterHelpText();
				break;
			case 23:
				enterQuit();
				break;
			case 24:
				enterHelpMenu();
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

	public void handleInput() {
		switch (state) {
			case 20:
				handleMenuInput();
				break;
			case 21:
				handleOptionsInput();
				break;
			case 22:
				handleHelpTextInput();
				break;
			case 23:
				handleQuitInput();
				break;
			case 24:
				handleHelpMenuInput();
			default:
				break;
		}
	}

	/**
	 * Every frame marks the screen for repaint, whatever the state.
	 */
	public void updateState() {
		screen.needsRepaint = true;
		switch (state) {
			case 20:
				updateMenu();
				break;
			case 22:
				updateHelpText();
				break;
			case 23:
				updateQuit();
				break;
			case 24:
				updateHelpMenu();
			default:
				break;
		}
	}

	public void render(Graphics g) {
		// The backdrop goes first so that each state's widgets paint over it.
		battle.drawBackdrop(g);
		switch (drawState) {
			case 20:
				renderMenu(g);
				break;
			case 21:
				renderOptions(g);
				break;
			case 22:
				renderHelpText(g);
				break;
			case 23:
				renderQuit(g);
				break;
			case 24:
				renderHelpMenu(g);
			default:
				break;
		}
	}

	/**
	 * drawState is set to newState only after enterState has built the new widgets, so render
	 * never paints a half-built state. System.gc runs between the old state's teardown and the new
	 * state's setup.
	 */
	public void setState(int newState) {
		drawState = -2;
		exitState();
		System.gc();
		state = newState;
		enterState();
		drawState = newState;
	}

	/**
	 * Entering the menu stops the music if sound is on. lineHeight comes from the font given by
	 * screen.idSelect.
	 */
	private void enterMenu() {
		if (screen.isSoundEnabled()) {
			screen.stopMusic();
		}
		lineHeight = TextUtils.fontHeight(screen.idSelect);
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		screen.showList(-1, -1, 6, 0, -1, screen.idSelect, screen.idSelect, screen.idSelect);
	}

	private void exitMenu() {
	}

	private void handleMenuInput() {
		int selectedIndex = screen.getSelectedIndex();
		// Key codes 1 and 7 confirm the highlighted item; codes 3 and 4 move the cursor.
		switch (screen.currentKey) {
			case 1:
			case 7:
				// Item 0 resumes the battle, item 1 opens options, item 2 opens the help menu, and
				// item 3 asks to quit.
				switch (selectedIndex) {
					case 0:
						battle.resumeFromPause();
						break;
					case 1:
						setState(21);
						break;
					case 2:
						setState(24);
						break;
					case 3:
						// The result code is set before switching, so it is already in place when
						// the quit state enters.
						battle.resultCode = 3;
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

	private void updateMenu() {
	}

	private void renderMenu(Graphics g) {
		screen.drawList(g);
	}

	private void enterOptions() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		screen.setupList(-1, 0, 21, 1, -1, 2, false, true, screen.idSelect, screen.idSelect, screen.idSelect);
		// Of items 0 and 1, the one matching the current sound setting is disabled. With sound
		// off, the cursor moves down so that it starts on item 1.
		if (screen.isSoundEnabled()) {
			screen.setItemEnabled(1, false);
		} else {
			screen.setItemEnabled(0, false);
			screen.cursorDown();
		}
	}

	private void handleOptionsInput() {
		// Codes 2 and 20 return to the menu. Codes 5 and 6 toggle sound, swap which item is
		// enabled, and move the cursor onto the enabled item.
		switch (screen.currentKey) {
			case 2:
			case 20:
				setState(20);
				break;
			case 5:
			case 6:
				if (screen.isSoundEnabled()) {
					screen.setSoundEnabled(false);
					screen.setItemEnabled(0, false);
					screen.setItemEnabled(1, true);
					screen.cursorDown();
					// This break ends the case, so the turn-on steps below run only when sound was
					// off.
					break;
				}
				screen.setSoundEnabled(true);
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

	private void enterHelpMenu() {
		// Reset, so the help text starts at topic 0 unless a topic is chosen.
		savedIndex = 0;
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
		screen.setupList(-1, 0, 31, -1, 0, 2, false, false, screen.idSelect, screen.idSelect, screen.idSelect);
	}

	private void handleHelpMenuInput() {
		switch (screen.currentKey) {
			case 1:
			case 7:
				// The selection is saved before setState rebuilds the screen; enterHelpText passes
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

	private void updateHelpMenu() {
	}

	private void renderHelpMenu(Graphics g) {
		screen.drawList(g);
	}

	private void enterHelpText() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
		// Shows the help topic held in savedIndex.
		screen.showLabel(-1, 0, 3, savedIndex, screen.idSelect, -1);
	}

	private void handleHelpTextInput() {
		int key = screen.currentKey;
		// With no new key (-1) the held key is used, so the text keeps scrolling while a key is held.
		if (key == -1) {
			key = screen.heldKey;
		}
		// Codes 2 and 20 go back to the help menu rather than the main menu.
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

	private void updateHelpText() {
	}

	private void enterQuit() {
		screen.setListLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
		screen.showLabelText(-1, 0, 7, 1, screen.idSelect, -1, 0, 2, 3);
	}

	private void handleQuitInput() {
		switch (screen.currentKey) {
			case 1:
			case 7:
				// Confirming ends the battle through changePhase(1); codes 2 and 20 return to the
				// menu.
				battle.changePhase(1);
				break;
			case 2:
			case 20:
				setState(20);
			default:
				break;
		}
	}

	private void updateQuit() {
	}

	/**
	 * The help text and the quit screen paint the same way: first the message, then the tiled
	 * panel over messagePanel.
	 */
	private void renderHelpText(Graphics g) {
		screen.drawMessage(g);
		screen.drawTiledPanel(g, screen.messagePanel, 84);
	}

	private void renderQuit(Graphics g) {
		screen.drawMessage(g);
		screen.drawTiledPanel(g, screen.messagePanel, 84);
	}

	public void release() {
	}
}
