import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BattleScreen {
    /**
     * Phase that update, enter, tick, step and leave switch on; values 1 to 5 have handlers, and
     * any other value makes every dispatcher return without doing anything.
     */
    private int phase;
    /**
     * Phase that render switches on. It normally equals phase, but changePhase holds it at -2,
     * which matches no case, so render draws nothing while one phase is torn down and the next is
     * built.
     */
    private int renderPhase;
    private GameScreen host;
    /**
     * Resource engine shared with the host; loadSpriteFrames marks which resource ids to keep
     * before reloading, and the drawing and text lookups read from it.
     */
    private ResourceLoader2 sprites;
    public Actor2 leftFighter;
    public Actor2 rightFighter;
    /**
     * Animation player whose current frame data becomes the left fighter's pending script on every
     * full round step, right after advance is called on it.
     */
    public AnimationPlayer menu;
    /**
     * Stage object that supplies the camera values used for clamping and view limits, receives the
     * result stage number from settleRound, and whose finished flag ends phase 3.
     */
    public BattleIntroScene stage;
    public int attack;
    public int armor;
    /**
     * Read from data table row 4 by setData; 0 picks the first input notation arrays in
     * loadSelectData and any other value the second, and it also indexes hintLabels.
     */
    public int controlScheme;
    /**
     * Read from data table row 5; only when it equals 1 do key codes 8, 9 and 10 reach
     * menu.selectAction outside mode 2.
     */
    public int floorY;
    public String leftName;
    public String rightName;
    /**
     * Set only at the end of startBattle, so round input, round steps and round drawing stay idle
     * until the fighters, stage and names are loaded.
     */
    private boolean active;
    /**
     * Turned on by startTiming and off by initBattle and resetRound; updateEnergy counts nothing
     * while it is false.
     */
    private boolean timing;
    /**
     * Together with mode, chooses the handicap that applyMode applies at battle start and at each
     * round reset; when false no handicap is applied.
     */
    private boolean modeEnabled;
    public int mode;
    /**
     * Counter shared by two phases: in a round it numbers full steps for the clock, starting at 1,
     * and in the viewer it counts steps spent on the demo script's last frame, starting at 0.
     */
    private int tickCount;
    /**
     * Full round steps since the right fighter last had guard or hurt contact, used by
     * updateOverdrive in mode 2.
     */
    private int idleTicks;
    /**
     * Stall counter for tickStall; it is set to 1 when both fighters are idle and decreases on
     * every non-idle step, going below zero afterwards.
     */
    private int stallFrames;
    /**
     * Number of scripted inputs sent to the right fighter in mode 2 since key code 10 last reset
     * it.
     */
    private int sendIndex;
    /**
     * Round clock in milliseconds, raised by 1000 for every ten counted steps; lastTime holds a
     * copy taken on pause or on a mode 1 left win.
     */
    private long timeMs;
    private long lastTime;
    /**
     * The four vectors are the caller's own objects stored by setup and handed back to the front
     * end through setBoardData; selectedIds is changed in place by endRound.
     */
    private Vector roster;
    private Vector selectedIds;
    private Vector unlockNames;
    private Vector ownedIds;
    /**
     * Distance in pixels that each fighter advances per test in the swept collision check of
     * resolveCollision.
     */
    private static int stepSize = 5;
    /**
     * Whether the left fighter's body centre was left of the right one's at the start of the step,
     * saved by saveCollisionState and compared after movement to detect the fighters passing
     * through each other.
     */
    private boolean leftInFront;
    /**
     * Positions at the start of the step, the origin of the collision sweep; savedLeftHp is also
     * the base health a mode 1 battle starts from.
     */
    private int savedLeftX;
    private int savedRightX;
    private int savedLeftY;
    private int savedRightY;
    private int savedLeftHp;
    /**
     * First two values of the last overlap found by resolveCollision; a push is applied only when
     * both are positive.
     */
    private int contactX;
    private int contactY;
    /**
     * How far the collision sweep moved each fighter back from its post-step position; each keeps
     * its previous value when the sweep leaves that fighter at its post-step x.
     */
    private int leftPush;
    private int rightPush;
    /**
     * Front end state to enter next, consumed by startRound; set by endRound, by a confirmed quit
     * in mode 2 and by leaving the viewer.
     */
    public int resultCode;
    /**
     * Set by startRound; until then the front end receives no input, steps or drawing and the init
     * screen is drawn instead.
     */
    private boolean sceneReady;
    private PuzzleScreen frontEnd;
    /**
     * Set once openPauseMenu has entered the pause controller; gates pause input, steps and
     * drawing the same way sceneReady does for the front end.
     */
    private boolean pauseReady;
    /**
     * Phase interrupted by pauseForMenu, restored by resumeFromPause.
     */
    private int returnPhase;
    private GameStateController pauseMenu;
    /**
     * Per-category move scripts for the viewer, indexed by the demo fighter's category 0 to 7;
     * each script starts and ends with 0 like the generic ones, and the row counts 6, 4, 6, 4, 5,
     * 3, 4 and 3 match the name, notation and flag arrays built for the same category in
     * loadSelectData.
     */
    public static byte[][][] movePresets = {{{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0},
            {0, 106, 107, 108, 109, 110, 0}, {0, 106, 107, 108, 109, 110, 111, 112, 0},
            {0, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 106, 107, 108, 109, 110, 0},
            {0, 106, 107, 108, 109, 110, 111, 112, 0}, {0, 113, 114, 115, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0},
            {0, 109, 110, 112, 113, 114, 115, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 109, 110, 111, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 112, 0}},
            {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 109, 110, 111, 0}}};
    /**
     * Set at the end of loadSelectData; viewer input, steps and drawing wait for it.
     */
    private boolean selectReady;
    /**
     * Whether the viewer's help dialog is open; while it is, the demo fighter and the backdrop
     * scroll are frozen and key codes 1 and 7 leave the viewer.
     */
    private boolean menuOpen;
    /**
     * Index into the four parallel viewer vectors, kept in range by wrapping in handleSelectInput.
     */
    private int selectedIndex;
    /**
     * menuX and altMenuX are the quarter and three-quarter points of the viewer panel and menuY
     * its bottom line; applyMoveTiming places the demo fighter at one of the two x values.
     */
    private int menuX;
    private int menuY;
    private int altMenuX;
    private int titleX;
    private int titleY;
    private int hintX;
    private int hintY;
    private int textX;
    private int textY;
    private int descX;
    private int descY;
    private int nameX;
    private int nameY;
    private int labelX;
    private int labelY;
    private String titleText;
    private String subTitle;
    private String[] menuLabels;
    private String[] hintLabels;
    /**
     * Parallel viewer lists, all the same length: script, input notation, display name and start
     * side for each move, all read with the same selectedIndex.
     */
    private Vector moveSets;
    private Vector moveFrames;
    private Vector menuNames;
    private Vector moveFlags;
    private TextPanel menuPanel;
    private TextPanel helpPanel;
    private TextPanel dialog;
    /**
     * Draw result of the last settleRound; runBattleStep treats a draw as needing another round.
     */
    public boolean stalemate;
    /**
     * Set by settleRound: a left win gives flipped false and favorLeft true, a right win the
     * reverse, and a draw sets both true.
     */
    public boolean flipped;
    public boolean favorLeft;
    public boolean timedRound;
    private boolean loaded;
    /**
     * Resource id marked for loading outside mode 3, stored through setSelectedId.
     */
    private int selectedId;
    /**
     * Data table rows are read with the index given for the same row, as
     * dataTable[r][sidIndices[r]].
     */
    private int[] sidIndices;
    private short[][] dataTable;
    public byte[][] animFrames;
    /**
     * Set by checkKnockout; resetRound clears both.
     */
    public boolean matchOver;
    public boolean roundOver;
    /**
     * Count of mode 0 left wins that end with the left fighter at health 1024.
     */
    public int perfectCount;
    public int hitCount;
    /**
     * Categories of the winner and loser of the last decided round, recorded by settleRound; a
     * draw leaves them unchanged.
     */
    public int winnerCategory;
    public int totalDamage;
    public int snapHp;
    public int loserCategory;
    public int gameMode;
    /**
     * Start at 1 in initBattle and rise by one for each round that side wins, so each holds that
     * side's wins plus one; resetRound does not clear them.
     */
    public int leftCombo;
    public int rightCombo;
    /**
     * Round counter starting at 1 and raised after each decided round; draws do not raise it.
     */
    public int stepCount;
    public int winTarget;
    /**
     * Countdown loaded from data table row 1 when that value is positive and the mode is not 2;
     * updateEnergy lowers it once every ten counted steps, and reaching 0 ends a timed round in
     * checkKnockout.
     */
    public int energy;
    /**
     * Mode 0 totals: damageDealt adds the countdown left at each left win and totalDamage the left
     * fighter's health at that win.
     */
    public int damageDealt;
    public long totalTime;
    /**
     * Element 0 is the character id used for names, frame sets and music; element 1 is marked for
     * loading outside mode 3; element 2 of leftIds is marked and drawn as the viewer's portrait.
     */
    public int[] leftIds;
    public int[] rightIds;
    /**
     * Backdrop tile metrics from resource 79: rowStep is twice the tile height, scrollY cycles
     * within one row step and scrollX carries a row's starting x between frames.
     */
    private int spriteWidth;
    private int spriteHeight;
    private int rowStep;
    private int scrollY;
    private int scrollX;
    private int scrollSpeed;
    /**
     * Quit confirmation in mode 2; while set, stepRound freezes the round and the dialog is drawn
     * over it.
     */
    private boolean confirmPending;
    private String roundBanner;

    /**
     * A resultCode of -1 means no state is pending for the front end.
     */
    public BattleScreen(GameScreen host) {
        // Holds eight entries, one per index 0 to 7; entry 4 has two values and the others one.
        this.animFrames = new byte[][]{{113}, {109}, {113}, {109}, {109, 112}, {109}, {109}, {109}};
        this.host = host;
        this.sprites = host.engine;
        this.resultCode = -1;
        // Play starts in the front end; update must run before enter so that startRound finds a
        // frontEnd.
        this.phase = 1;
        this.renderPhase = 1;
    }

    /**
     * Builds the objects of the current phase; changePhase calls it after the new phase is set,
     * and enter finishes the loading afterwards.
     */
    public void update() {
        switch (this.phase) {
            case 1:
                enterFrontEnd();
                return;
            case 2:
                initBattle();
                return;
            case 3:
                enterEnd();
                return;
            case 4:
                enterPause();
                return;
            case 5:
                enterSelect();
                return;
            default:
                return;
        }
    }

    /**
     * Tears down the current phase; changePhase calls it before switching. Leaving phase 2 frees
     * nothing, so the fighters and stage survive into phase 3.
     */
    public void leave() {
        switch (this.phase) {
            case 1:
                exitFrontEnd();
                return;
            case 2:
                leaveBattle();
                return;
            case 3:
                releaseBattle();
                return;
            case 4:
                exitPause();
                return;
            case 5:
                exitSelect();
                return;
            default:
                return;
        }
    }

    /**
     * Handles the host's current key for the phase; each handler reads host.currentKey itself.
     */
    public void tick() {
        switch (this.phase) {
            case 1:
                updateFrontEnd();
                return;
            case 2:
                handleBattleInput();
                return;
            case 3:
                handleRetry();
                return;
            case 4:
                updatePause();
                return;
            case 5:
                handleSelectInput();
                return;
            default:
                return;
        }
    }

    public void step() {
        // Requested on every step, whichever phase is active.
        this.host.needsRepaint = true;
        switch (this.phase) {
            case 1:
                stepFrontEnd();
                return;
            case 2:
                stepRound();
                return;
            case 3:
                runBattleStep();
                return;
            case 4:
                stepPause();
                return;
            case 5:
                updateSelect();
                return;
            default:
                return;
        }
    }

    /**
     * Uses renderPhase rather than phase, so the -2 held during changePhase draws nothing.
     */
    public void render(Graphics g) {
        switch (this.renderPhase) {
            case 1:
                renderFrontEnd(g);
                return;
            case 2:
                renderRound(g);
                return;
            case 3:
                renderBattle(g);
                return;
            case 4:
                renderPause(g);
                return;
            case 5:
                renderSelect(g);
                return;
            default:
                return;
        }
    }

    /**
     * Switches phases in a fixed order: old phase torn down, memory collected, new phase set and
     * built, then drawing turned back on. enter is not called here.
     */
    public void changePhase(int next) {
        this.renderPhase = -2;
        leave();
        // Runs between releasing the old phase's objects and building the new ones.
        System.gc();
        this.phase = next;
        update();
        this.renderPhase = next;
    }

    public int getPhase() {
        return this.phase;
    }

    /**
     * Builds a fresh player, fighters and stage and resets the counters of a new battle. setData
     * must have run, because resetRoundState reads the data table; startBattle, run through enter,
     * completes the setup.
     */
    private void initBattle() {
        this.menu = new AnimationPlayer(this, this.host);
        this.leftFighter = new Actor2(this, this.host);
        this.rightFighter = new Actor2(this, this.host);
        this.stage = new BattleIntroScene(this, this.host);
        this.stepCount = 1;
        this.tickCount = 1;
        this.idleTicks = 0;
        this.stallFrames = 0;
        this.leftCombo = 1;
        this.rightCombo = 1;
        this.timing = false;
        this.matchOver = false;
        this.roundOver = false;
        this.active = false;
        // enterFrontEnd and enterSelect set the same flag before they load assets.
        this.sprites.resetOnLoad = true;
        resetRoundState();
        // Marks the resources the battle keeps and reloads them.
        loadSpriteFrames();
    }

    private void leaveBattle() {
    }

    /**
     * Outside mode 2 most key codes go to menu.selectAction. In mode 2, key code 1 opens a quit
     * confirmation and a second press of 1 or 7 confirms it, key codes 2 and 20 cancel it or
     * otherwise pause, and key code 10 restarts the scripted input to the right fighter.
     */
    private void handleBattleInput() {
        if (!this.active) {
            return;
        }
        switch (this.host.currentKey) {
            case 1:
            case 7:
                if (this.gameMode != 2) {
                    this.menu.selectAction();
                    return;
                } else if (this.confirmPending) {
                    // The front end enters state 13 once it has loaded.
                    this.resultCode = 13;
                    this.confirmPending = false;
                    changePhase(1);
                    return;
                } else if (this.host.currentKey == 1) {
                    this.confirmPending = true;
                    this.host.setSoftKeys(1, 2);
                    return;
                } else {
                    this.menu.selectAction();
                    return;
                }
            case 2:
            case 20:
                // Outside a pending confirmation these keys pause the round.
                if (this.gameMode == 2 && this.confirmPending) {
                    this.confirmPending = false;
                    this.host.setSoftKeys(105, 100);
                    return;
                } else {
                    pauseForMenu();
                    return;
                }
            case 8:
            case 9:
                // Outside mode 2 these keys act only when floorY is 1.
                if (this.gameMode != 2 && this.floorY == 1) {
                    this.menu.selectAction();
                    return;
                }
                return;
            case 10:
                if (this.gameMode == 2) {
                    // A single value 10 goes to the right fighter now, and because sendIndex
                    // restarts at 0, sendPendingInput repeats it for the next ten full steps.
                    byte[] pend = new byte[1];
                    pend[0] = 10;
                    this.sendIndex = 0;
                    this.rightFighter.setPendingScript(pend);
                    return;
                } else if (this.floorY == 1) {
                    this.menu.selectAction();
                    return;
                } else {
                    return;
                }
            default:
                this.menu.selectAction();
                return;
        }
    }

    /**
     * One full round step. The body sweep depends on positions saved before the fighters move, so
     * saveCollisionState must run first; a settled knockout changes to phase 3 and skips the rest
     * of the step.
     */
    private void stepRound() {
        if (!this.active) {
            return;
        }
        // The round stays frozen while the quit confirmation is shown, and the confirm soft keys
        // are set again each step.
        if (this.confirmPending) {
            this.host.setSoftKeys(1, 2);
            return;
        }
        // False while tickStall holds the fighters to animation only.
        if (tickStall()) {
            saveCollisionState();
            if (!checkKnockout()) {
                this.menu.advance();
                // The player's current frame becomes the left fighter's input, and in mode 2 the
                // right fighter then gets its scripted input.
                this.leftFighter.setPendingScript(this.menu.getFrameData());
                sendPendingInput();
                this.leftFighter.chooseNextAction();
                this.rightFighter.chooseNextAction();
                // Damage is applied before movement.
                this.leftFighter.applyDamage();
                this.rightFighter.applyDamage();
                this.leftFighter.advance();
                this.rightFighter.advance();
                // Body collision is resolved on the moved positions before the edge clamp, so a
                // collision push that carries a fighter off the stage is clamped in the same step.
                resolveCollision();
                separateFighters();
                assignFacing();
                // Attack boxes are tested after facing is updated.
                resolveOverlap();
                this.leftFighter.keepInView(this.stage.cameraX);
                this.rightFighter.keepInView(this.stage.cameraX);
                this.leftFighter.resolveHits();
                this.rightFighter.resolveHits();
                this.leftFighter.updateStage();
                this.rightFighter.updateStage();
                this.stage.updateStage();
                // The clock and regeneration run last.
                updateEnergy();
                updateOverdrive();
            }
        }
    }

    /**
     * Draws the init screen until startBattle has run, then the stage, the confirmation dialog
     * when pending, and the host banners on top.
     */
    private void renderRound(Graphics g) {
        if (!this.active) {
            this.host.drawInitScreen(g);
            return;
        }
        this.stage.paint(g);
        if (this.confirmPending) {
            this.host.drawPanelFrame(g, this.dialog);
            this.dialog.paintLines(g, 3);
            this.host.drawTiledPanel(g, this.dialog, 84);
        }
        this.host.drawBanners(g);
    }

    /**
     * Needs setData first. winTarget comes from the table only in mode 0; in other modes it is 1. A
     * positive table time limit makes the round timed, except in mode 2.
     */
    private void resetRoundState() {
        this.energy = 0;
        this.timedRound = false;
        this.winTarget = 1;
        if (this.gameMode == 0) {
            this.winTarget = this.dataTable[3][this.sidIndices[3]];
        }
        if (this.gameMode != 2 && this.dataTable[1][this.sidIndices[1]] > 0) {
            this.energy = this.dataTable[1][this.sidIndices[1]];
            this.timedRound = true;
        }
    }

    /**
     * Counts full steps while timing is on in modes 0 and 1. With tickCount starting at 1, the
     * pre-increment value i is a multiple of ten at steps 10, 20 and so on; at each one a timed
     * round loses one countdown unit and the clock gains 1000 ms, so a countdown of 60 lasts 600
     * counted steps.
     */
    private void updateEnergy() {
        if (this.timing && (this.gameMode == 0 || this.gameMode == 1)) {
            // Once a timed round's countdown reaches 0 neither the countdown nor the clock changes
            // further.
            if (this.timedRound && this.energy == 0) {
                return;
            }
            int i = this.tickCount;
            this.tickCount = i + 1;
            if (i % 10 == 0) {
                if (this.timedRound) {
                    this.energy--;
                }
                // Untimed rounds advance the clock too.
                this.timeMs += 1000;
            }
        }
    }

    /**
     * In mode 2 the right fighter regains health after a spell without contact. Contact resets
     * idleTicks to 0 before the check and idleTicks grows after it, so regeneration starts on the
     * 26th step after the last contact and adds 20 per step up to 1024; for example 1010 becomes
     * 1030 and is cut back to 1024.
     */
    private void updateOverdrive() {
        if (this.gameMode != 2) {
            return;
        }
        if (this.rightFighter.guardContact || this.rightFighter.hurtContact) {
            this.idleTicks = 0;
        }
        if (this.idleTicks > 25 && this.rightFighter.health < 1024) {
            this.rightFighter.health += 20;
            if (this.rightFighter.health > 1024) {
                this.rightFighter.health = 1024;
            }
        }
        this.idleTicks++;
    }

    /**
     * Resolves attack overlap between the two fighters' tethers. It acts only when both tethers
     * are running, neither has already connected and both have hit boxes; left.isHit then decides
     * whether the overlap counts.
     */
    private void resolveOverlap() {
        if (!this.leftFighter.tether.running || !this.rightFighter.tether.running) {
            return;
        }
        if (this.leftFighter.tether.hitConnected || this.rightFighter.tether.hitConnected) {
            return;
        }
        if (this.leftFighter.tether.getHitBoxes() == null || this.rightFighter.tether.getHitBoxes() == null) {
            return;
        }
        int[] hit = DrawUtil.findOverlap(this.leftFighter.tether.posX, this.leftFighter.tether.posY, this.leftFighter.tether.getHitBoxes(), this.rightFighter.tether.posX, this.rightFighter.tether.posY, this.rightFighter.tether.getHitBoxes());
        if (!this.leftFighter.isHit(hit)) {
            return;
        }
        // The tether with the lower hitGroup gets onHit; equal groups give onHit to both.
        if (this.leftFighter.tether.hitGroup > this.rightFighter.tether.hitGroup) {
            this.rightFighter.tether.onHit(hit);
        } else if (this.leftFighter.tether.hitGroup == this.rightFighter.tether.hitGroup) {
            this.leftFighter.tether.onHit(hit);
            this.rightFighter.tether.onHit(hit);
        } else if (this.leftFighter.tether.hitGroup < this.rightFighter.tether.hitGroup) {
            this.leftFighter.tether.onHit(hit);
        }
    }

    /**
     * Keeps both fighters between cameraMargin and cameraMaxX, naming the one with the smaller x
     * lo. Only one edge is corrected per call, the left one first. For example with cameraMargin
     * 20 and lo at 12, lo moves to 20 and hi moves by the same 8 when the bodies are in contact or
     * lo is an unlanded bubble, so the pair keeps its spacing.
     */
    private void separateFighters() {
        Actor2 lo;
        Actor2 hi;
        int overlap;
        if (this.leftFighter.posX > this.rightFighter.posX) {
            lo = this.rightFighter;
            hi = this.leftFighter;
        } else {
            lo = this.leftFighter;
            hi = this.rightFighter;
        }
        if (lo.posX < this.stage.cameraMargin) {
            int overlap2 = this.stage.cameraMargin - lo.posX;
            lo.posX = this.stage.cameraMargin;
            // startsLeft is set by resolveCollision when the bodies were pushed apart this step.
            if (hi.startsLeft || (lo.isBubble && !lo.landed)) {
                hi.posX += overlap2;
                return;
            }
            return;
        }
        if (hi.posX > this.stage.cameraMaxX) {
            overlap = hi.posX - this.stage.cameraMaxX;
            hi.posX = this.stage.cameraMaxX;
            // Same rule at the right edge, moving lo left by the excess.
            if (lo.startsLeft || (hi.isBubble && !hi.landed)) {
                lo.posX -= overlap;
            }
        }
    }

    /**
     * In mode 2, sends the right fighter a one-byte script each step: the value 10 while sendIndex
     * is below 10, and 0 from then on, since a new byte array starts at 0. Key code 10 resets
     * sendIndex to start the run again.
     */
    private void sendPendingInput() {
        if (this.gameMode == 2) {
            byte[] pend = new byte[1];
            if (this.sendIndex < 10) {
                pend[0] = 10;
            } else if (this.sendIndex == 10) {
                pend[0] = 0;
            }
            this.sendIndex++;
            this.rightFighter.setPendingScript(pend);
        }
    }

    /**
     * Decides whether a full round step runs. When both fighters are idle it returns true and sets
     * stallFrames to at least 1. Otherwise it advances both animations and returns false while the
     * decremented count is still 0 or more: after an idle step the next non-idle step goes 1 to 0
     * and is held to animation only, and the one after goes 0 to -1 and runs in full, on top of
     * its extra animation advance.
     */
    private boolean tickStall() {
        if (this.leftFighter.isIdle() && this.rightFighter.isIdle()) {
            if (this.stallFrames <= 0) {
                this.stallFrames = 1;
            }
        } else {
            this.leftFighter.advanceAnim();
            this.rightFighter.advanceAnim();
            int i = this.stallFrames - 1;
            this.stallFrames = i;
            if (i >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when it settles the round and changes to phase 3. A result is due when
     * either health is below 0 or a timed round's countdown has reached 0.
     */
    private boolean checkKnockout() {
        if (this.leftFighter.health >= 0 && this.rightFighter.health >= 0 && (!this.timedRound || this.energy != 0)) {
            return false;
        }
        // In mode 2 the right fighter's health is set back to 0 and its finished flag cleared, so
        // the round carries on.
        if (this.gameMode == 2) {
            this.rightFighter.health = 0;
            this.rightFighter.finished = false;
        } else {
            // No result is recorded while either fighter is forced.
            if (this.leftFighter.forced || this.rightFighter.forced) {
                return false;
            }
            boolean leftWin = this.leftFighter.health > this.rightFighter.health && this.leftFighter.health >= 0;
            boolean rightWin = this.leftFighter.health < this.rightFighter.health && this.rightFighter.health >= 0;
            // matchOver means the winner, on either side, completes the match with this round.
            // Any other result, a draw included, sets roundOver. Example: winTarget 2 and
            // leftCombo 2 after one win gives 2 + 1 > 2, which ends the match. Outside mode 0
            // winTarget is 1, so the first win ends it.
            if ((leftWin && this.leftCombo + 1 > this.winTarget) || (rightWin && this.rightCombo + 1 > this.winTarget)) {
                this.matchOver = true;
            } else {
                this.roundOver = true;
            }
            // The result flags are set again on every step until both fighters report finished;
            // only then is the round settled.
            if (this.leftFighter.finished && this.rightFighter.finished) {
                settleRound();
                changePhase(3);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Turns fighters toward each other, but only those in state 0, 38 or 70 to 99; others keep
     * their facing. The fighter with the smaller x gets facing 0 and the other 1; with equal x the
     * left fighter gets 1 and the right 0.
     */
    private void assignFacing() {
        boolean freeLeft = this.leftFighter.state == 0 || this.leftFighter.state == 38 || (this.leftFighter.state >= 70 && this.leftFighter.state <= 99);
        boolean freeRight = this.rightFighter.state == 0 || this.rightFighter.state == 38 || (this.rightFighter.state >= 70 && this.rightFighter.state <= 99);
        if (this.leftFighter.posX < this.rightFighter.posX) {
            if (freeLeft) {
                this.leftFighter.facing = 0;
            }
            if (freeRight) {
                this.rightFighter.facing = 1;
                return;
            }
            return;
        }
        if (freeLeft) {
            this.leftFighter.facing = 1;
        }
        if (freeRight) {
            this.rightFighter.facing = 0;
        }
    }

    /**
     * Both clock values return to 0 when timing starts.
     */
    private void resetTiming() {
        this.lastTime = 0;
        this.timeMs = 0;
    }

    /**
     * Copies the clock on pause, readable through getLastTime.
     */
    private void saveTime() {
        this.lastTime = this.timeMs;
    }

    private void clearHud() {
    }

    /**
     * Handles body contact. Body boxes are read with index 0 as the x offset from posX and index 2
     * as the width, as isLeftInFront uses them. Nothing happens when the fighters kept their side
     * order and do not overlap; when they swapped sides, their moves are swept from the saved
     * positions to find where they first touch, and an overlap with positive size pushes them
     * apart.
     */
    private void resolveCollision() {
        // Cleared each step; set again below only when an overlap is pushed out.
        this.leftFighter.startsLeft = false;
        this.rightFighter.startsLeft = false;
        short[] leftBox = this.leftFighter.getBodyBox();
        short[] rightBox = this.rightFighter.getBodyBox();
        if (leftBox == null || rightBox == null) {
            return;
        }
        int[] hit = DrawUtil.findOverlap(this.leftFighter.posX, this.leftFighter.posY, leftBox, this.rightFighter.posX, this.rightFighter.posY, rightBox);
        boolean currentLeft = isLeftInFront();
        if (currentLeft == this.leftInFront && hit == null) {
            return;
        }
        int dir = 1;
        // The side order changed, so the fighters passed through each other during the move.
        if (currentLeft != this.leftInFront) {
            hit = null;
            // When the fighters face different ways, each box is made three times as wide, growing
            // toward lower x for facing 0 and toward higher x otherwise: a facing 0 box at offset
            // x with width w then covers x-2w to x+w.
            if (this.leftFighter.facing != this.rightFighter.facing) {
                if (this.leftFighter.facing == 0) {
                    leftBox[0] = (short) (leftBox[0] - (leftBox[2] << 1));
                }
                if (this.rightFighter.facing == 0) {
                    rightBox[0] = (short) (rightBox[0] - (rightBox[2] << 1));
                }
                leftBox[2] = (short) (leftBox[2] * 3);
                rightBox[2] = (short) (rightBox[2] * 3);
            }
            int dl = this.leftFighter.posX - this.savedLeftX;
            int dr = this.rightFighter.posX - this.savedRightX;
            int sl = this.savedLeftX;
            int sr = this.savedRightX;
            int y = this.leftFighter.posY;
            int y2 = this.rightFighter.posY;
            // Steps each fighter from its saved x toward its current x by stepSize, stopping at
            // the first overlap. For example a left fighter moving from 100 to 130 is tested at
            // 100, 105 and so on up to 130, while a right one moving from 150 to 120 is tested at
            // 150, 145 and so on; a fighter that reaches its target stays there.
            while (true) {
                if (sl != this.leftFighter.posX || sr != this.rightFighter.posX) {
                    hit = DrawUtil.findOverlap(sl, y, leftBox, sr, y2, rightBox);
                    if (hit != null) {
                        break;
                    }
                    sl += (dl >= 0 ? 1 : -1) * stepSize;
                    sr += (dr >= 0 ? 1 : -1) * stepSize;
                    if ((dl >= 0 && sl > this.leftFighter.posX) || (dl < 0 && sl < this.leftFighter.posX)) {
                        sl = this.leftFighter.posX;
                    }
                    if ((dr >= 0 && sr > this.rightFighter.posX) || (dr < 0 && sr < this.rightFighter.posX)) {
                        sr = this.rightFighter.posX;
                    }
                } else {
                    // Both have arrived: the final positions are tested too.
                    hit = DrawUtil.findOverlap(sl, y, leftBox, sr, y2, rightBox);
                    break;
                }
            }
            // Dividing the tripled width by 3 and shifting back restores the original offset and
            // width exactly.
            if (this.leftFighter.facing != this.rightFighter.facing) {
                leftBox[2] = (short) (leftBox[2] / 3);
                rightBox[2] = (short) (rightBox[2] / 3);
                if (this.leftFighter.facing == 0) {
                    leftBox[0] = (short) (leftBox[0] + (leftBox[2] << 1));
                }
                if (this.rightFighter.facing == 0) {
                    rightBox[0] = (short) (rightBox[0] + (rightBox[2] << 1));
                }
            }
            // The fighters are placed where the sweep stopped.
            if (this.leftFighter.posX != sl) {
                this.leftPush = sl - this.leftFighter.posX;
            }
            if (this.rightFighter.posX != sr) {
                this.rightPush = sr - this.rightFighter.posX;
            }
            this.leftFighter.posX = sl;
            this.leftFighter.posY = y;
            this.rightFighter.posX = sr;
            this.rightFighter.posY = y2;
            // dir is set from the side order after placement when it still differs from the order
            // at step start.
            currentLeft = isLeftInFront();
            if (currentLeft != this.leftInFront) {
                dir = currentLeft ? -1 : 1;
            }
        }
        // An overlap from either the direct test or the sweep is pushed out below.
        if (hit == null) {
            return;
        }
        this.contactX = hit[0];
        this.contactY = hit[1];
        // Both of the first two overlap values must be positive to count as contact.
        boolean overlap = this.contactX > 0 && this.contactY > 0;
        if (overlap) {
            this.leftFighter.startsLeft = true;
            this.rightFighter.startsLeft = true;
            // dir starts at 1 unless the swap check changed it. Without a swap the push separates
            // the pair: with the left fighter on the left, dir becomes -1, and a contact width of
            // 9 moves it by -10/2 = -5 and the right fighter by +5, 10 pixels apart in total.
            if (currentLeft) {
                dir = -dir;
            }
            if (this.contactX > 0) {
                this.leftFighter.posX += (dir * (this.contactX + 1)) / 2;
                this.rightFighter.posX += ((-dir) * (this.contactX + 1)) / 2;
            }
        }
    }

    /**
     * Snapshot taken before any movement of a full step.
     */
    private void saveCollisionState() {
        this.savedLeftX = this.leftFighter.posX;
        this.savedRightX = this.rightFighter.posX;
        this.savedLeftY = this.leftFighter.posY;
        this.savedRightY = this.rightFighter.posY;
        // Also kept between battles: startBattle builds the left fighter's mode 1 health from it.
        this.savedLeftHp = this.leftFighter.health;
        this.leftInFront = isLeftInFront();
    }

    /**
     * Compares horizontal body centres, posX plus box offset plus half width, falling back to posX
     * when a fighter has no box. Example: posX 100, offset -10 and width 20 give centre 100. Equal
     * centres return false.
     */
    private boolean isLeftInFront() {
        short[] lb = this.leftFighter.getBodyBox();
        short[] rb = this.rightFighter.getBodyBox();
        int lCx = this.leftFighter.posX;
        int rCx = this.rightFighter.posX;
        if (lb != null) {
            lCx = this.leftFighter.posX + lb[0] + (lb[2] / 2);
        }
        if (rb != null) {
            rCx = this.rightFighter.posX + rb[0] + (rb[2] / 2);
        }
        return lCx < rCx;
    }

    /**
     * Records the round result. Untimed rounds are won by knockout, the winner at 0 or above and
     * the loser below 0; timed rounds go to the higher health when it is at least 0. Anything else
     * is a draw.
     */
    private void settleRound() {
        this.stalemate = false;
        boolean leftKo = !this.timedRound && this.leftFighter.health >= 0 && this.rightFighter.health < 0;
        boolean leftTime = this.timedRound && this.leftFighter.health >= 0 && this.leftFighter.health > this.rightFighter.health;
        boolean rightKo = !this.timedRound && this.rightFighter.health >= 0 && this.leftFighter.health < 0;
        boolean rightTime = this.timedRound && this.leftFighter.health < this.rightFighter.health && this.rightFighter.health >= 0;
        if (leftKo || leftTime) {
            this.snapHp = this.leftFighter.health;
            this.winnerCategory = this.leftFighter.getCategory();
            this.loserCategory = this.rightFighter.getCategory();
            this.flipped = false;
            this.favorLeft = true;
            this.leftCombo++;
        } else if (rightKo || rightTime) {
            this.snapHp = this.rightFighter.health;
            this.winnerCategory = this.rightFighter.getCategory();
            this.loserCategory = this.leftFighter.getCategory();
            this.flipped = true;
            this.favorLeft = false;
            this.rightCombo++;
        } else {
            this.flipped = true;
            this.favorLeft = true;
            this.stalemate = true;
        }
        // The stage gets 5 when the loser's health went below 0, 6 for a timed win on health, and
        // 9 below for a draw.
        if (leftKo || rightKo || ((leftTime && this.rightFighter.health < 0) || (rightTime && this.leftFighter.health < 0))) {
            this.stage.setStage(5);
        } else if (leftTime || rightTime) {
            this.stage.setStage(6);
        }
        // Decided rounds add to the mode's totals and the round count; mode 0 totals count only
        // left wins.
        if (!this.stalemate) {
            if (this.gameMode == 1) {
                recordTime();
            } else if (this.gameMode == 0 && !this.flipped) {
                this.damageDealt += this.energy;
                this.totalDamage += this.snapHp;
                // Matches the 1024 full health that startBattle gives outside mode 1.
                if (this.leftFighter.health == 1024) {
                    this.perfectCount++;
                }
            }
            this.stepCount++;
            return;
        }
        this.stage.setStage(9);
    }

    /**
     * Builds the front end and starts its asset load; sceneReady stays false until enter runs
     * startRound.
     */
    private void enterFrontEnd() {
        this.loaded = false;
        this.sceneReady = false;
        this.frontEnd = new PuzzleScreen(this, this.host);
        this.sprites.resetOnLoad = true;
        this.frontEnd.loadAllAssets();
    }

    /**
     * Stops music, closes the front end and drops it.
     */
    private void exitFrontEnd() {
        this.host.stopMusic();
        this.frontEnd.exitState();
        this.frontEnd = null;
    }

    private void updateFrontEnd() {
        if (!this.sceneReady) {
            return;
        }
        this.frontEnd.handleInput();
    }

    private void stepFrontEnd() {
        if (!this.sceneReady) {
            return;
        }
        this.frontEnd.updateState();
    }

    private void renderFrontEnd(Graphics g) {
        if (!this.sceneReady) {
            this.host.drawInitScreen(g);
        } else {
            this.frontEnd.paintState(g);
        }
    }

    /**
     * A nonnegative resultCode sends the front end to that state and is then consumed by
     * resetting it to -1. A value of -1 resumes the front end where it was.
     */
    private void startRound() {
        this.frontEnd.initResources();
        if (this.resultCode >= 0) {
            this.frontEnd.setBoardData(this.leftIds, this.rightIds, this.gameMode, this.roster, this.unlockNames, this.selectedIds, this.ownedIds);
            this.frontEnd.goState(this.resultCode);
            if (this.gameMode == 1) {
                this.frontEnd.setPaused(true);
            }
            this.resultCode = -1;
        } else {
            this.frontEnd.enterState();
        }
        this.loaded = false;
        this.sceneReady = true;
        this.host.playMusicLoop(12);
    }

    /**
     * Creates the pause controller and opens it at once, so pauseReady is true on return; enter
     * for phase 4 calls openPauseMenu again, releasing and re-entering the same controller.
     */
    private void enterPause() {
        this.pauseMenu = new GameStateController(this, this.host);
        this.pauseReady = false;
        openPauseMenu();
    }

    private void exitPause() {
        this.pauseMenu.exitState();
        this.pauseMenu = null;
    }

    private void updatePause() {
        if (!this.pauseReady) {
            return;
        }
        this.pauseMenu.handleInput();
    }

    private void stepPause() {
        if (!this.pauseReady) {
            return;
        }
        this.pauseMenu.updateState();
    }

    private void renderPause(Graphics g) {
        if (!this.pauseReady) {
            this.host.drawInitScreen(g);
        } else {
            this.pauseMenu.render(g);
        }
    }

    /**
     * Pauses without changePhase, so the interrupted phase's leave never runs and its objects are
     * intact on resume.
     */
    public void pauseForMenu() {
        // A second pause request would otherwise overwrite returnPhase with 4.
        if (this.phase == 4) {
            return;
        }
        this.returnPhase = this.phase;
        this.phase = 4;
        this.renderPhase = 4;
        saveTime();
        enterPause();
    }

    /**
     * Returns to the saved phase directly, without rerunning enter. The soft keys match those each
     * phase sets on entry: the viewer's pair, the mode 2 battle pair or the default battle pair.
     */
    public void resumeFromPause() {
        this.phase = this.returnPhase;
        this.renderPhase = this.returnPhase;
        // The controller's exitState runs only when phase 4 is left through changePhase.
        this.pauseMenu = null;
        if (this.phase == 5) {
            this.host.setSoftKeys(104, 105);
        } else if (this.gameMode == 2) {
            this.host.setSoftKeys(105, 100);
        } else {
            this.host.setSoftKeys(-1, 100);
        }
        this.host.restartMusic();
        clearHud();
    }

    /**
     * release comes before enterState on every opening.
     */
    private void openPauseMenu() {
        this.pauseMenu.release();
        this.pauseMenu.enterState();
        this.pauseReady = true;
    }

    /**
     * Phase 3 builds nothing: the fighters and stage from phase 2 remain, since leaving phase 2
     * frees nothing.
     */
    private void enterEnd() {
    }

    /**
     * Runs when phase 3 is left through changePhase; entering the next round sets the phase
     * directly and keeps these objects.
     */
    private void releaseBattle() {
        this.menu = null;
        this.leftFighter = null;
        this.rightFighter = null;
        this.stage = null;
        this.loaded = false;
    }

    /**
     * In the round-end phase only key codes 2 and 20 are handled, and they pause.
     */
    private void handleRetry() {
        switch (this.host.currentKey) {
            case 2:
            case 20:
                pauseForMenu();
                return;
            default:
                return;
        }
    }

    /**
     * While the stage's result sequence runs, the fighters keep choosing actions and staying in
     * view with no damage, collision or clock. When it finishes, a match won outright ends the
     * match and anything else starts the next round.
     */
    private void runBattleStep() {
        if (this.stage.finished) {
            if (this.matchOver && !this.stalemate) {
                endRound();
            } else {
                enterRoundPlay();
            }
        } else {
            this.leftFighter.chooseNextAction();
            this.rightFighter.chooseNextAction();
            this.leftFighter.keepInView(this.stage.cameraX);
            this.rightFighter.keepInView(this.stage.cameraX);
            this.stage.updateStage();
        }
    }

    /**
     * Round end draws exactly like a round.
     */
    private void renderBattle(Graphics g) {
        renderRound(g);
    }

    /**
     * Sets only phase; renderPhase stays 3, which draws the same way as 2, and no leave, update or
     * enter runs.
     */
    private void enterRoundPlay() {
        this.phase = 2;
        resetRound();
    }

    /**
     * Clears the round flags and reloads the countdown, win target, scene and fighter positions;
     * combo counters and the round count carry over.
     */
    private void resetRound() {
        this.timing = false;
        this.roundOver = false;
        this.matchOver = false;
        this.stalemate = false;
        resetRoundState();
        this.stage.loadSceneData();
        this.leftFighter.reset(this.stage.cameraX);
        this.rightFighter.reset(this.stage.cameraX);
        // The handicap is applied again each round.
        applyMode();
    }

    /**
     * Sets the result code the front end receives on entering phase 1. In mode 1, a left win
     * moves the opponent's id to the end of selectedIds unless it is owned; removing before adding
     * keeps a single copy.
     */
    private void endRound() {
        // Modes other than 0 and 1 leave resultCode as it was.
        if (this.gameMode == 0) {
            this.resultCode = 19;
        } else if (this.gameMode == 1) {
            if (this.flipped) {
                this.resultCode = 23;
            } else {
                boolean owned = isOwned(this.rightIds[0]);
                if (!owned) {
                    this.selectedIds.removeElement(new Integer(this.rightIds[0]));
                    this.selectedIds.addElement(new Integer(this.rightIds[0]));
                }
                // Code 24 is chosen only when the opponent was already owned and selectedIds has
                // reached the collection size.
                if (this.selectedIds.size() >= PuzzleScreen.COLLECTION_SIZE && owned) {
                    this.resultCode = 24;
                } else {
                    this.resultCode = 11;
                }
            }
        }
        changePhase(1);
    }

    /**
     * Linear scan comparing the int values of the Integer elements.
     */
    private boolean isOwned(int id) {
        for (int i = 0; i < this.ownedIds.size(); i++) {
            if (id == ((Integer) this.ownedIds.elementAt(i)).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a left win in mode 1 adds the round's clock to totalTime.
     */
    private void recordTime() {
        if (this.gameMode == 1 && !this.flipped) {
            this.lastTime = this.timeMs;
            this.totalTime += this.lastTime;
        }
    }

    /**
     * The viewer uses only the left fighter. loadSpriteFrames marks the viewer's resources only
     * when gameMode is 3, and loadSelectData, run by enter, fills the move lists.
     */
    private void enterSelect() {
        this.leftFighter = new Actor2(this, this.host);
        initSpriteMetrics();
        this.tickCount = 0;
        this.menuOpen = false;
        this.selectReady = false;
        this.sprites.resetOnLoad = true;
        loadSpriteFrames();
    }

    /**
     * Only the music stops; the demo fighter is left in place.
     */
    private void exitSelect() {
        this.host.stopMusic();
    }

    /**
     * With the help dialog closed, key codes 1 and 7 restart the move and 5 and 6 step backward
     * and forward through the list with wraparound; with it open, 1 and 7 return to the front end
     * in state 18. Key codes 2 and 20 toggle the dialog.
     */
    private void handleSelectInput() {
        if (!this.selectReady) {
            return;
        }
        switch (this.host.currentKey) {
            case 1:
            case 7:
                if (!this.menuOpen) {
                    applySelection();
                    return;
                } else {
                    this.resultCode = 18;
                    changePhase(1);
                    return;
                }
            case 2:
            case 20:
                this.menuOpen = !this.menuOpen;
                if (this.menuOpen) {
                    this.host.setSoftKeys(1, 3);
                    return;
                } else {
                    this.host.setSoftKeys(104, 102);
                    return;
                }
            case 5:
                if (!this.menuOpen) {
                    Vector vector = this.moveSets;
                    int i = this.selectedIndex - 1;
                    this.selectedIndex = i;
                    // Adding the size before the modulo keeps the index non-negative: from 0 with
                    // 24 moves, -1 becomes 23.
                    this.selectedIndex = (this.selectedIndex + vector.size()) % this.moveSets.size();
                    applySelection();
                    return;
                }
                return;
            case 6:
                if (!this.menuOpen) {
                    // From the last index, 23 of 24, this wraps to 0.
                    this.selectedIndex = (this.selectedIndex + 1) % this.moveSets.size();
                    applySelection();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Frozen while loading or while the help dialog is open. After the script reaches its last
     * frame, steps 11 to 15 there re-place the fighter and step 16 restarts the move with
     * frameIndex set to 0.
     */
    private void updateSelect() {
        if (!this.selectReady || this.menuOpen) {
            return;
        }
        this.leftFighter.keepInView(0);
        scrollStep();
        this.leftFighter.stepFrame();
        this.leftFighter.clampMove(this.menuX, this.altMenuX, this.menuY);
        if (this.leftFighter.onLastFrame) {
            this.tickCount++;
            if (this.tickCount > 15) {
                applySelection();
                this.leftFighter.frameIndex = 0;
            } else if (this.tickCount > 10) {
                applyMoveTiming();
            }
        }
    }

    /**
     * Draws the viewer in layers: scrolling backdrop, panel, demo fighter clipped to the panel,
     * panel tiles, portrait, texts, then the help dialog and banners on top.
     */
    private void renderSelect(Graphics g) {
        if (!this.selectReady) {
            this.host.drawInitScreen(g);
            return;
        }
        drawScroll(g);
        this.host.drawPanelFrame(g, this.menuPanel);
        this.menuPanel.paintLines(g, 12);
        g.setClip(this.menuPanel.x, this.menuPanel.y, this.menuPanel.width, this.menuPanel.height);
        this.leftFighter.draw(g, 0);
        // Clip reset to the full screen for everything drawn after the fighter.
        g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
        this.host.drawTiledPanel(g, this.menuPanel, 84);
        this.sprites.drawFrame(g, this.leftIds[2], 0, 0, this.labelX, this.labelY);
        g.setColor(255);
        TextUtils.drawString(g, this.menuLabels[3], this.titleX, this.titleY, 20, this.host.idMenu);
        DrawUtil.drawShadowText(g, new StringBuffer().append("< ").append((String) this.menuNames.elementAt(this.selectedIndex)).append(" >").toString(), 255, 16777215, this.hintX, this.hintY, 36);
        String timeStr = "";
        // An extra fixed string follows the subtitle only for category 4's last move.
        if (this.leftFighter.getCategory() == 4 && this.selectedIndex == this.moveSets.size() - 1) {
            timeStr = "\u5728\u8d85\u5fc5\u67401\u4e2d\u6309";
        }
        DrawUtil.drawShadowText(g, new StringBuffer().append(this.subTitle).append(timeStr).toString(), 255, 16777215, this.textX, this.textY, 20);
        String tmpStr = "";
        // Notation is shown as comma-separated absolute values, so signs are dropped: {6, -6} is
        // drawn as "6,6".
        byte[] tmp = (byte[]) this.moveFrames.elementAt(this.selectedIndex);
        for (int i = 0; i < tmp.length; i++) {
            if (i != 0) {
                tmpStr = new StringBuffer().append(tmpStr).append(",").toString();
            }
            int b = tmp[i];
            if (b < 0) {
                b = -b;
            }
            tmpStr = new StringBuffer().append(tmpStr).append(b).toString();
        }
        TextUtils.drawString(g, tmpStr, this.textX, this.textY + this.host.fontHeight * 3 / 2, 20, 38);
        // Label chosen by controlScheme.
        TextUtils.drawString(g, new StringBuffer().append(this.menuLabels[2]).append(this.hintLabels[this.controlScheme]).toString(), this.descX, this.descY, 20, 38);
        TextUtils.drawString(g, this.leftName, this.nameX, this.nameY, 36, this.host.idNext);
        if (this.menuOpen) {
            this.host.drawPanelFrame(g, this.helpPanel);
            this.helpPanel.paintLines(g, 3);
            this.host.drawTiledPanel(g, this.helpPanel, 84);
        }
        this.host.drawBanners(g);
    }

    /**
     * Loads the selected script on the demo fighter, places it by the move's flag, and restarts
     * the frame and hold counters.
     */
    private void applySelection() {
        this.leftFighter.loadScript((byte[]) this.moveSets.elementAt(this.selectedIndex));
        applyMoveTiming();
        this.leftFighter.frameIndex = -1;
        this.tickCount = 0;
    }

    /**
     * A true flag places the fighter at menuX, the panel's quarter point; false at altMenuX, its
     * three-quarter point.
     */
    private void applyMoveTiming() {
        if (((Boolean) this.moveFlags.elementAt(this.selectedIndex)).booleanValue()) {
            this.leftFighter.setPosition(this.menuX, this.menuY);
        } else {
            this.leftFighter.setPosition(this.altMenuX, this.menuY);
        }
    }

    /**
     * Builds the viewer: texts, help dialog, panel layout and the four parallel move lists, 18
     * generic moves followed by the demo fighter's category moves.
     */
    private void loadSelectData() {
        this.selectedIndex = 0;
        this.titleText = ((TextResource) this.sprites.getResource(28)).getStrings()[0];
        this.menuLabels = ((TextResource) this.sprites.getResource(21)).getStrings();
        this.subTitle = this.menuLabels[1];
        int textW = TextUtils.stringWidth(this.titleText, -1) * 3 / 2;
        int textH = TextUtils.fontHeight(-1) * 2;
        // The help dialog is 1.5 times the text width and two lines high, centred: text 120 wide
        // on a 240-wide screen gives width 180 at x 30.
        this.helpPanel = TextPanel.createText((this.host.screenWidth - textW) / 2, (this.host.screenHeight - textH) / 2, textW, textH, false);
        this.helpPanel.setLines(this.titleText, 0, -1);
        this.helpPanel.setColors(-1, 0);
        this.hintLabels = ((TextResource) this.sprites.getResource(13)).getStrings();
        this.leftName = ((TextResource) this.sprites.getResource(20)).getStrings()[this.leftIds[0]];
        int leftW = this.sprites.getSequenceValue(this.leftIds[2], 0, 0, 2);
        int leftH2 = this.sprites.getSequenceValue(this.leftIds[2], 0, 0, 3);
        int sw = this.sprites.getSequenceValue(48, 0, 0, 3);
        // The panel starts a third of the portrait width plus 10 from the left and ends 10 from
        // the right, and runs from a quarter of the portrait height plus 10 down to 10 above a
        // strip the height of resource 48. Example: a portrait 90 wide on a 240-wide screen gives
        // panelX 40, panelW 190, menuX 87 and altMenuX 182.
        int panelX = leftW / 3 + 10;
        int panelW = this.host.screenWidth - panelX - 10;
        int panelY = 10 + leftH2 / 4;
        int panelH = this.host.screenHeight - panelY - sw - 10;
        this.menuPanel = TextPanel.createText(panelX, panelY, panelW, panelH, false);
        int frameH = TextUtils.fontHeight(this.host.idMenu);
        int fh = TextUtils.fontHeight(38);
        this.menuX = panelX + panelW / 4;
        this.menuY = panelY + panelH - 20 - fh;
        this.altMenuX = panelX + panelW * 3 / 4;
        // initAt runs before the category switch below, which reads the fighter's category.
        this.leftFighter.initAt(this.leftIds[0], this.menuX, this.menuY);
        this.labelX = 10;
        this.labelY = 10;
        this.nameY = this.labelY + leftH2;
        this.nameX = this.labelX;
        this.hintY = this.labelY + leftH2;
        this.hintX = this.labelX + leftW + 10;
        this.titleX = this.hintX;
        // The title sits midway in the space between the panel top and one small-font line above
        // the hint row, allowing for its own font height.
        this.titleY = this.menuPanel.y + (this.hintY - fh - this.menuPanel.y - frameH) / 2;
        this.textY = this.hintY + 10;
        this.textX = this.menuPanel.x + 10;
        this.descX = this.textX;
        this.descY = this.menuPanel.y + this.menuPanel.height - 10 - fh;
        this.menuNames = new Vector();
        this.moveSets = new Vector();
        this.moveFrames = new Vector();
        this.moveFlags = new Vector();
        byte[][] verbs = null;
        // Generic moves: the name, script, flag and notation arrays each hold 18 entries in the
        // same order.
        String[] names = {"\u8e72\u4e0b", "\u76f4\u8df3", "\u524d\u8fdb", "\u540e\u9000", "\u8f7b\u62f3", "\u91cd\u62f3", "\u8f7b\u811a", "\u91cd\u811a", "\u524d\u659c\u8df3", "\u540e\u659c\u8df3", "\u524d\u56de\u907f", "\u540e\u56de\u907f", "\u5954\u8dd1", "\u75be\u9000", "\u8e72\u8f7b\u62f3", "\u8e72\u91cd\u62f3", "\u8e72\u8f7b\u811a", "\u8e72\u91cd\u811a"};
        for (String s : names)
            this.menuNames.addElement(s);
        // Each script begins and ends with 0.
        byte[][] scripts1 = {{0, 1, 2, 2, 2, 2, 2, 0}, {0, 4, 5, 6, 7, 8, 0}, {0, 37, 37, 0}, {0, 38, 38, 0}, {0, 25, 0}, {0, 26, 0}, {0, 27, 0}, {0, 28, 0}, {0, 9, 10, 11, 12, 13, 0}, {0, 14, 15, 16, 17, 18, 0}, {0, 19, 20, 21, 0}, {0, 22, 23, 24, 0}, {0, 39, 39, 0}, {0, 40, 0}, {0, 1, 2, 29, 3, 0}, {0, 1, 2, 30, 3, 0}, {0, 1, 2, 31, 3, 0}, {0, 1, 2, 32, 3, 0}};
        for (byte[] sc : scripts1)
            this.moveSets.addElement(sc);
        // False entries place the demo fighter at the three-quarter point.
        boolean[] flags1 = {true, true, true, false, true, true, true, true, true, false, true, false, true, false, true, true, true, true};
        for (boolean f : flags1)
            this.moveFlags.addElement(new Boolean(f));
        // controlScheme selects which input notation is shown for each move.
        if (this.controlScheme == 0) {
            // Negative values are shown without their sign by renderSelect.
            verbs = new byte[][]{{8}, {2}, {-6}, {-4}, {3}, {1}, {9}, {7}, {6, 2}, {4, 2}, {5, 6}, {5, 4}, {6, -6}, {4, 4}, {8, 3}, {8, 1}, {8, 9}, {8, 7}};
        } else {
            verbs = new byte[][]{{8}, {2}, {6}, {4}, {5}, {5}, {5}, {5}, {6, 2}, {4, 2}, {4, 6}, {6, 4}, {6, 6}, {4, 4}, {8, 5}, {8, 5}, {8, 5}, {8, 5}};
        }
        for (byte[] v : verbs)
            this.moveFrames.addElement(v);
        // Every category case replaces all four arrays with arrays of one common length, 3 to 6,
        // so the four vectors stay parallel.
        switch (leftFighter.getCategory()) {
            case 0:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u8fde\u51fb1", "\u8fde\u51fb2", "\u8fde\u51fb3", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[0];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 1, 5, 1}, {5, 1, 5, 1, 5, 1}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 6, 5, 6}, {5, 6, 5, 6, 5, 6}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true, true, true, true};
                break;
            case 1:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u5fc5\u67403", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[1];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true, true};
                break;
            case 2:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u8fde\u51fb1", "\u8fde\u51fb2", "\u8fde\u51fb3", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[2];
                flags1 = new boolean[]{true, true, true, true, true, true};
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 1, 5, 1}, {5, 1, 5, 1, 5, 1}, {5, 5, 5, 9}};
                    break;
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 6, 5, 6}, {5, 6, 5, 6, 5, 6}, {5, 5, 5, 8}};
                    break;
                }
            case 3:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u5fc5\u67403", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[3];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true, true};
                break;
            case 4:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u5fc5\u67403", "\u8d85\u5fc5\u6740-1", "\u8d85\u5fc5\u6740-2"};
                scripts1 = movePresets[4];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}, {5, 1}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}, {5, 6}};
                }
                flags1 = new boolean[]{true, true, true, true, true};
                break;
            case 5:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[5];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true};
                break;
            case 6:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u5fc5\u67403", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[6];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true, true};
                break;
            case 7:
                names = new String[]{"\u5fc5\u67401", "\u5fc5\u67402", "\u8d85\u5fc5\u6740"};
                scripts1 = movePresets[7];
                if (this.controlScheme == 0) {
                    verbs = new byte[][]{{5, 3}, {5, 7}, {5, 5, 5, 9}};
                } else {
                    verbs = new byte[][]{{5, 2}, {5, 4}, {5, 5, 5, 8}};
                }
                flags1 = new boolean[]{true, true, true};
                break;
        }
        for (String n : names)
            this.menuNames.addElement(n);
        for (byte[] sc : scripts1)
            this.moveSets.addElement(sc);
        for (byte[] v2 : verbs)
            this.moveFrames.addElement(v2);
        for (boolean f : flags1)
            this.moveFlags.addElement(new Boolean(f));
        // selectReady is set last so input, steps and drawing begin only with the lists complete;
        // the music follows the character.
        this.host.setSoftKeys(104, 102);
        this.loaded = false;
        this.host.setFrameInterval(165);
        this.selectReady = true;
        selectBgm(this.leftIds[0]);
    }

    /**
     * True only after startBattle; every other path that sets it clears it.
     */
    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Second loading step after update; phase 3 has none.
     */
    public void enter() {
        switch (this.phase) {
            case 1:
                startRound();
                return;
            case 2:
                startBattle();
                return;
            case 4:
                openPauseMenu();
                return;
            case 5:
                loadSelectData();
                return;
            default:
                return;
        }
    }

    /**
     * Stores the caller's arrays and vectors by reference, so later changes, such as endRound
     * editing selectedIds, are shared with the caller.
     */
    public void setup(int[] leftIds, int[] rightIds, int gameMode, Vector roster, Vector unlocks, Vector selected, Vector owned, boolean modeEnabled, int mode) {
        this.leftIds = leftIds;
        this.rightIds = rightIds;
        this.gameMode = gameMode;
        this.roster = roster;
        this.unlockNames = unlocks;
        this.ownedIds = owned;
        this.selectedIds = selected;
        this.modeEnabled = modeEnabled;
        this.mode = mode;
    }

    /**
     * Must run before a battle is built: resetRoundState reads rows 1 and 3 and this method rows
     * 0, 2, 4 and 5, each at the index sidIndices gives for that row.
     */
    public void setData(int[] sidIndices, short[][] dataTable) {
        this.sidIndices = sidIndices;
        this.dataTable = dataTable;
        this.attack = dataTable[0][sidIndices[0]];
        this.controlScheme = dataTable[4][sidIndices[4]];
        this.armor = dataTable[2][sidIndices[2]];
        this.floorY = dataTable[5][sidIndices[5]];
    }

    /**
     * Starts the round clock and queues both fighters' moves; timeMs and lastTime restart from 0.
     */
    public void startTiming() {
        this.timing = true;
        this.leftFighter.queueMove();
        this.rightFighter.queueMove();
        resetTiming();
    }

    public long getLastTime() {
        return this.lastTime;
    }

    public void setGameMode(int gameMode) {
        this.gameMode = gameMode;
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public int getSelectedId() {
        return this.selectedId;
    }

    /**
     * Run by startBattle at the start of every battle.
     */
    public void resetCounters() {
        this.perfectCount = 0;
        this.damageDealt = 0;
        this.totalDamage = 0;
    }

    /**
     * A savedLeftHp of 1024 means the next mode 1 battle starts the left fighter at 1024, since
     * the bonus is capped.
     */
    public void resetHitStats() {
        this.totalTime = 0L;
        this.hitCount = 0;
        this.savedLeftHp = 1024;
    }

    /**
     * The scene is loaded first, because fighter setup reads stage.cameraX; each fighter is then
     * set up against the other.
     */
    private void startBattle() {
        this.stage.loadSceneData();
        this.menu.start();
        this.leftFighter.initFrom(this.rightFighter, this.leftIds[0], this.stage.cameraX, 80, true);
        this.rightFighter.initFrom(this.leftFighter, this.rightIds[0], this.stage.cameraX, 80, false);
        this.leftName = ((TextResource) this.sprites.getResource(20)).getStrings()[this.leftIds[0]];
        this.rightName = ((TextResource) this.sprites.getResource(20)).getStrings()[this.rightIds[0]];
        int leftBonus = 0;
        resetCounters();
        // Mode 1 carries the left fighter's health from the last battle plus a bonus, capped at
        // 1024: 600 with no countdown gives 941, and 600 with a countdown of 20 gives 600 + 300 =
        // 900. The countdown here is the starting value resetRoundState loaded in initBattle.
        if (this.gameMode == 1) {
            if (this.timedRound) {
                leftBonus = 200 + (this.energy * 5);
            } else {
                leftBonus = 341;
            }
            this.leftFighter.health = Math.min(this.savedLeftHp + leftBonus, 1024);
        } else {
            this.leftFighter.health = 1024;
        }
        // Applied after health is set, so mode 0's division acts on the starting health.
        applyMode();
        // Mode 2 prepares the quit dialog, sized like the viewer's help dialog.
        if (this.gameMode == 2) {
            this.confirmPending = false;
            this.roundBanner = ((TextResource) this.sprites.getResource(29)).getStrings()[0];
            int w = TextUtils.stringWidth(this.roundBanner, -1) * 3 / 2;
            int h = TextUtils.fontHeight(-1) * 2;
            this.dialog = TextPanel.createText((this.host.screenWidth - w) / 2, (this.host.screenHeight - h) / 2, w, h, false);
            this.dialog.setLines(this.roundBanner, 0, -1);
            this.dialog.setColors(-1, 0);
            this.host.setSoftKeys(105, 100);
        } else {
            this.host.setSoftKeys(-1, 100);
        }
        selectBgm(this.rightIds[0]);
        this.loaded = true;
        this.host.setFrameInterval(165);
        // Turned on last so input and steps start only after setup.
        this.active = true;
    }

    /**
     * Handicaps, only when modeEnabled: mode 0 cuts the right fighter's health to a third (1024
     * becomes 341), modes 1 and 2 set one fighter's stage and flag, and mode 3 sets the right
     * fighter's patience to 10.
     */
    private void applyMode() {
        if (this.modeEnabled) {
            switch (this.mode) {
                case 0:
                    this.rightFighter.health /= 3;
                    return;
                case 1:
                    this.leftFighter.stage = 3;
                    this.leftFighter.exhausted = true;
                    return;
                case 2:
                    this.rightFighter.stage = 0;
                    this.rightFighter.dying = true;
                    return;
                case 3:
                    this.rightFighter.patience = 10;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Character ids 2, 4, 5 and 7 have their own loop; every other id plays track 7.
     */
    private void selectBgm(int cid) {
        switch (cid) {
            case 2:
                this.host.playMusicLoop(6);
                return;
            case 4:
                this.host.playMusicLoop(8);
                return;
            case 5:
                this.host.playMusicLoop(10);
                return;
            case 7:
                this.host.playMusicLoop(9);
                return;
            default:
                this.host.playMusicLoop(7);
                return;
        }
    }

    /**
     * Reads the backdrop tile size from resource 79 and restarts the scroll; a row step is two
     * tile heights.
     */
    public void initSpriteMetrics() {
        this.spriteWidth = this.sprites.getSequenceValue(79, 0, 0, 2);
        this.spriteHeight = this.sprites.getSequenceValue(79, 0, 0, 3);
        this.host.log(new StringBuffer().append("kofHeight = ").append(this.spriteHeight).toString());
        this.rowStep = this.spriteHeight * 2;
        this.scrollX = 0;
        this.scrollY = 0;
        this.scrollSpeed = 2;
    }

    /**
     * Moves the pattern up by scrollSpeed, wrapping through Java's remainder, which keeps the
     * value above -rowStep and at most 0: with rowStep 40, -38 goes to -40 % 40 = 0.
     */
    public void scrollStep() {
        this.scrollY = (this.scrollY - this.scrollSpeed) % this.rowStep;
    }

    /**
     * Tiles resource 79 in rows rowStep apart from scrollY down, spacing tiles 1.25 widths apart
     * and carrying each row's end x into the next so rows are staggered.
     */
    public void drawScroll(Graphics g) {
        drawBackdrop(g);
        int startX = this.scrollX;
        int row = this.scrollY;
        while (row < this.host.screenHeight) {
            if (startX >= this.host.screenWidth) {
                // A run past the right edge wraps to a negative start: tiles 40 wide on a 240-wide
                // screen end at x 250, and the next row starts at -(40 - (10 - 10)) = -40.
                startX = -(this.spriteWidth - ((startX - this.host.screenWidth) - (this.spriteWidth / 4)));
            }
            // The row lying between 0 and scrollSpeed stores its start in scrollX, so drawing also
            // updates scroll state for the next frame.
            if (row >= 0 && row - this.scrollSpeed <= 0) {
                this.scrollX = startX;
            }
            while (startX < this.host.screenWidth) {
                this.sprites.drawFrame(g, 79, 0, 0, startX, row);
                startX += this.spriteWidth + (this.spriteWidth / 4);
            }
            row += this.rowStep;
        }
    }

    /**
     * Two gradients, each half the screen less half a seam, meet at a dark strip one twentieth of
     * the screen wide: a 240-wide screen gives a 12-pixel strip from x 114 to 126.
     */
    public void drawBackdrop(Graphics g) {
        int seam = this.host.screenWidth / 20;
        DrawUtil.fillGradient(g, 16, 64, 216, 10, 10, 10, 0, 0, (this.host.screenWidth / 2) - (seam / 2), this.host.screenHeight, true);
        DrawUtil.fillGradient(g, 10, 10, 10, 208, 32, 0, (this.host.screenWidth / 2) + (seam / 2), 0, (this.host.screenWidth / 2) - (seam / 2), this.host.screenHeight, true);
        g.setColor(10, 10, 10);
        g.fillRect((this.host.screenWidth - seam) / 2, 0, seam, this.host.screenHeight);
    }

    /**
     * Marks the resources to keep for the next phase, then reloads. Mode 3 swaps the battle
     * resources for the text and backdrop resources the viewer reads, and mode 2 adds the dialog
     * text read by startBattle.
     */
    public void loadSpriteFrames() {
        this.sprites.clearUsed();
        this.sprites.markUsed(0);
        loadFrameSet();
        this.sprites.markUsed(80);
        if (this.gameMode != 3) {
            this.sprites.markUsed(this.selectedId);
        }
        this.sprites.markUsed(48);
        this.sprites.markUsed(70);
        this.sprites.markUsed(84);
        if (this.gameMode != 3) {
            this.sprites.markUsed(74);
            this.sprites.markUsed(73);
            this.sprites.markUsed(71);
            this.sprites.markUsed(72);
            this.sprites.markUsed(77);
            this.sprites.markUsed(78);
            this.sprites.markUsed(47);
            this.sprites.markUsed(46);
            this.sprites.markUsed(75);
            this.sprites.markUsed(76);
        }
        this.sprites.markUsed(this.host.idNext);
        this.sprites.markUsed(this.host.idCancel);
        this.sprites.markUsed(this.host.idSelect);
        if (this.gameMode != 3) {
            this.sprites.markUsed(this.host.idStart);
            this.sprites.markUsed(41);
            this.sprites.markUsed(this.host.idHelp);
            this.sprites.markUsed(43);
        }
        this.sprites.markUsed(20);
        this.sprites.markUsed(22);
        this.sprites.markUsed(7);
        this.sprites.markUsed(19);
        this.sprites.markUsed(8);
        if (this.gameMode != 3) {
            this.sprites.markUsed(31);
            this.sprites.markUsed(4);
            this.sprites.markUsed(27);
            this.sprites.markUsed(32);
        }
        if (this.gameMode == 3) {
            this.sprites.markUsed(28);
            this.sprites.markUsed(79);
            this.sprites.markUsed(38);
            this.sprites.markUsed(this.host.idMenu);
            this.sprites.markUsed(21);
            this.sprites.markUsed(13);
        }
        if (this.gameMode == 2) {
            this.sprites.markUsed(29);
        }
        // Load progress resets, and the frame interval drops to 1 until startBattle or
        // loadSelectData sets it back to 165.
        this.host.sliderPos = 0;
        this.host.percent = 0;
        this.host.setFrameInterval(1);
        this.sprites.reloadDefault();
    }

    /**
     * Maps a character id, the first value of each row, to its resource ids. The left character's
     * row is always marked, the right's only outside mode 3: a left id of 2 marks 89 and 90.
     */
    private void loadFrameSet() {
        short[][] defs = {new short[]{0, 99, 100, 101, 102}, new short[]{1, 103, 104, 105, 106}, new short[]{2, 89, 90}, new short[]{3, 107, 108, 109, 110}, new short[]{4, 85, 86, 87, 88}, new short[]{5, 91, 92, 93, 94}, new short[]{6, 95, 96, 97, 98}, new short[]{7, 111, 112, 113, 114}};
        if (this.gameMode != 3) {
            this.sprites.markUsed(this.leftIds[1]);
            this.sprites.markUsed(this.rightIds[1]);
        } else {
            this.sprites.markUsed(this.leftIds[2]);
        }
        for (int i = 0; i < defs.length; i++) {
            if (defs[i][0] == this.leftIds[0]) {
                for (int j = 1; j < defs[i].length; j++) {
                    this.sprites.markUsed(defs[i][j]);
                }
            }
            if (this.gameMode != 3 && defs[i][0] == this.rightIds[0]) {
                for (int j2 = 1; j2 < defs[i].length; j2++) {
                    this.sprites.markUsed(defs[i][j2]);
                }
            }
        }
    }
}
