/*
 * Drives the fight's presentation overlay on top of the stage scenery and the two fighters, as a
 * stage machine. setStage runs each stage's init and then switches paint to it, updateStage
 * advances the current stage once per tick, and paint draws whichever stage paintState selects.
 * loadSceneData must run first: it resets layout and camera through initLayout, reads the stage's
 * scene rows from a resource file and only then sets loaded, which the opening slide-in waits on.
 * Each intro or outro stage plays one sprite sequence frame by frame, holds a few ticks, then
 * calls setStage for the next. Every stage update except the HUD's calls refreshActors, which
 * picks draw order, scrolls the camera, restarts scenery sway, steps the palette flash and updates
 * the scene rows, all state that paintWorld then reads.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Battle scene overlay: runs the fight's intro and outro animations and the
 * HUD on top of the stage background and the two fighters. Runs as a little
 * state machine of its own: each {@code stage} has an enter / update / paint
 * triple.
 */
public class BattleIntroScene {

    /**
     * Set only after loadSceneData finishes reading the scene file; until then the slide-in
     * neither advances nor paints, so a failed load leaves the scene stuck on its first stage.
     */
    private boolean loaded;

    /**
     * Stage numbers used: 0 slide-in, 1 title, 2 round, 3 flash, 4 HUD, 5 count, 6 fight, 9 outro,
     * 10 finale. Stages 0 through 4 chain on their own, 4 holds until setStage is called from
     * outside, 5 leads to 6, and 6 and 9 both end in 10.
     */
    private int     stage;
    /**
     * Kept apart from stage so setStage can park it at -2, which falls to paint's default and
     * draws nothing while the next stage's fields are being set up.
     */
    private int     paintState;
    private BattleScreen game;
    private GameScreen canvas;
    private ResourceLoader2  sprites;
    /**
     * Height in pixels of each black bar covering the top and bottom of the screen during the
     * slide-in and the finale.
     */
    private int     slideOffset;
    /**
     * Grows by 20 every tick, so the bars move faster on each tick.
     */
    private int     slideStep;

    /**
     * Paired by index with swayFrames in notifyEffects; the two arrays must keep equal length.
     */
    private static int[] swayStates = new int[]{81, 82, 83, 84, 85, 86, 87, 87, 88, 88, 89};
    private static int[] swayFrames = new int[]{1, 4, 1, 1, 4, 1, 2, 5, 3, 6, 2};
    private static int[] emptyPalette;
    private static int[] whitePalette;
    /**
     * Fighter states that decide draw order in refreshActors before the hit-based ordering is
     * tried.
     */
    private static int[] sceneIds = new int[]{19, 20, 21, 22, 23, 24};
    /**
     * One-shot flags for the white flash on match over and the black flash on round over;
     * initLayout clears them for the next fight.
     */
    private boolean keyPaletteShown;
    private boolean altPaletteShown;

    /**
     * While true, paintWorld fills the background with paletteColor instead of painting scene
     * rows, and advancePalette steps through paletteColors one entry per tick.
     */
    private boolean paletteRunning;
    private int     waitTicks;
    private int     paletteIndex;
    private int     paletteColor;
    /**
     * Heights of the black letterbox bands at top and bottom; initLayout sets both to half the
     * screen height left over by the 208-pixel view.
     */
    private int     bannerHeight;
    private int     bannerBottom;
    /**
     * Screen-space x limits that scrollCamera keeps fighters within; set from screenWidth in
     * initLayout.
     */
    private int     leftEdge;
    private int     rightEdge;
    private int     lineCount;
    private int     lineIndex;
    private int     titleWidth;
    private int     titleX;
    private int     lineWidth;
    private int[]   paletteColors;
    /**
     * Replaced on load by the last block read from the scene file; refreshActors and paint read
     * its length, so it must be loaded before the first update or paint.
     */
    private SceneRow[]   sceneRows;
    /**
     * Draw-order roles, not sides: paintWorld draws rightFighter first and leftFighter over it,
     * and refreshActors may assign either game fighter to either field.
     */
    private Actor2   leftFighter;
    private Actor2   rightFighter;
    private int     frameIndex;
    private int     frameCount;
    private int     flashIndex;
    private int     flashCount;
    private int     contentX;
    private int     contentY;
    private int     contentWidth;
    private int     contentHeight;
    private int     footerHeight;
    private int     portraitX;
    private int     portraitY;
    private int     portraitWidth;
    private int     portraitHeight;
    private int     leftMargin;
    private int     panelY;
    private int     barLeftX;
    private int     barY;
    private int     barWidth;
    private int     barHeight;
    private int     sampleWidth;
    private int     nameX;
    private int     nameY;
    private int     nameWidth;
    private int     fontHeight;
    private int     lineSpacing;
    private int     valueX;
    private int     valueY;
    private int     centerX;
    private int     centerY;
    private int     leftTextX;
    private int     rowY;
    private int     rowStartX;
    private int     iconWidth;
    private int     iconHeight;
    private int     smallIconWidth;
    private int     smallIconHeight;
    private int     bigIconWidth;
    private int     bigIconHeight;
    private int     pipWidth;
    private int     pipHeight;
    private int     gaugeWidth;
    private int     gaugeSegmentWidth;
    private int     gaugeEndWidth;
    private int     gaugeLeftX;
    private int     gaugeY;
    private int     gaugeTotalWidth;
    private int     gaugeHeight;
    private int     animFrame;
    private int     leftComboCount;
    private int     rightComboCount;
    /**
     * Ticks since the matching fighter last had stunTicks above zero; its count is shown only
     * while this is below 5, and the starting value of 5 hides it until the first stun.
     */
    private int     leftComboTimer;
    private int     rightComboTimer;
    private String  comboLabel;
    private String[] names;
    private int     textIndex;
    private int     textTotal;
    private int     tickIndex;
    private int     roundNumber;
    private int     fighterHeight;
    private int     extraHeight;
    private int     fadeFrameCount;
    private int     fadeIndex;
    
    /**
     * Set by the finale once the bars have covered the screen again; the scene itself never clears
     * it except in initLayout.
     */
    public boolean finished;
    public int  worldWidth;
    public int  viewHeight;
    /**
     * World x of the screen's left edge, kept between 0 and worldWidth - screenWidth by
     * scrollCamera.
     */
    public int  cameraX;
    public int  cameraRight;
    public int  cameraMargin;
    public int  cameraMaxX;

    /**
     * sprites is taken from the canvas's engine, and stage 0 is set here without running its init;
     * loadSceneData does that later through initLayout.
     */
    public BattleIntroScene(BattleScreen game, GameScreen canvas) {
        this.game = game;
        this.canvas = canvas;
        this.sprites = canvas.engine;
        stage = 0;
        paintState = 0;
        loaded = false;
    }

    /**
     * Runs the init for the current stage; 7, 8 and any other unlisted value do nothing.
     */
    public void enterStage() {
        switch (stage) {
            case 0:
                initPrologue();
                return;

            case 1:
                initTitle();
                return;

            case 2:
                initRound();
                return;

            case 3:
                initFlash();
                return;

            case 4:
                initHud();
                return;

            case 5:
                initCount();
                return;

            case 6:
                initFight();
                return;

            case 9:
                initOutro();
                return;

            case 10:
                initFinale();
                return;
        }
    }

    public void endStage() {
        switch (stage) {
            default:
                return;
        }
    }

    public void updateStage() {
        switch (stage) {
            case 0:
                slideIn();
                return;

            case 1:
                updateTitle();
                return;

            case 2:
                updateRound();
                return;

            case 3:
                updateFlash();
                return;

            case 4:
                updateHud();
                return;

            case 5:
                updateCount();
                return;

            case 6:
                updateFight();
                return;

            case 9:
                updateOutro();
                return;

            case 10:
                updateFinale();
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on paintState rather than stage, so a frame painted while setStage is running
     * draws nothing.
     */
    public void paint(Graphics g) {
        switch (paintState) {
            case 0:
                paintSlideIn(g);
                return;

            case 1:
                paintTitle(g);
                return;

            case 2:
                paintRound(g);
                return;

            case 3:
                paintFlash(g);
                return;

            case 4:
                paintHud(g);
                return;

            case 5:
                paintCount(g);
                return;

            case 6:
                paintFight(g);
                return;

            case 9:
                paintOutro(g);
                return;

            case 10:
                paintFinale(g);
                return;
            default:
                return;
        }
    }

    /**
     * Order matters: paintState goes to -2 first so paint skips the half-initialised stage, then
     * the new stage's init runs, and only then is paint switched to it. System.gc only asks the VM
     * to collect.
     */
    public void setStage(int i) {
        paintState = -2;
        endStage();
        System.gc();
        stage = i;
        enterStage();
        paintState = i;
    }

    private void initPrologue() {
        // Each bar starts at half the screen height, so together they hide the whole view; a
        // 320-pixel screen starts with 160-pixel bars.
        slideOffset = canvas.screenHeight / 2;
        slideStep = 20;
        // Draw order starts as the game's own left/right pairing until refreshActors reorders it.
        leftFighter = game.leftFighter;
        rightFighter = game.rightFighter;
    }

    private void slideIn() {
        if (!loaded) return;
        // With screenHeight 320 the offset runs 160, 140, 100, 40, -40, and the tick after it
        // reaches 0 or below switches to the title stage.
        if (slideOffset <= 0) {
            setStage(1);
        } else {
            slideOffset -= slideStep;
            slideStep += 20;
        }
        refreshActors();
    }

    private void paintSlideIn(Graphics g) {
        if (!loaded || rightFighter == null || leftFighter == null) return;
        paintWorld(g);
        // The top bar covers rows 0 to slideOffset and the bottom bar the same height up from the
        // bottom edge; colour 0 is black.
        canvas.fillRectColor(g, 0, 0, canvas.screenWidth, slideOffset, 0);
        canvas.fillRectColor(g, 0, canvas.screenHeight - slideOffset, canvas.screenWidth, slideOffset, 0);
    }

    private void initTitle() {
        waitTicks = 0;
        lineIndex = -1;
        // Frame count of sequence 71 and the width (value 2) of its current frame; the title is
        // that frame followed by " " and the step count in font 43, centred together as one line.
        lineCount = sprites.getFrameDuration(71, 0);
        lineWidth = sprites.getSequenceValue(71, 0, 0, 2);
        titleWidth = TextUtils.stringWidth(" " + game.stepCount, 43);
        // For example screenWidth 240, a frame 100 wide and text 20 wide give titleX 60, with the
        // text starting at 160.
        titleX = (canvas.screenWidth - lineWidth - titleWidth) / 2;
    }

    private void updateTitle() {
        // Advances one frame per tick and re-centres, since each frame can have its own width;
        // after the last frame it holds until waitTicks reaches 11, then goes to stage 2.
        if (lineIndex < lineCount - 1) {
            lineIndex++;
            lineWidth = sprites.getSequenceValue(71, 0, lineIndex, 2);
            titleX = (canvas.screenWidth - lineWidth - titleWidth) / 2;
        } else if (++waitTicks > 10) {
            setStage(2);
        }
        refreshActors();
    }

    private void paintTitle(Graphics g) {
        paintWorld(g);
        // initTitle leaves lineIndex at -1 so the first update shows frame 0; a paint that comes
        // before that update clamps it here.
        if (lineIndex < 0) lineIndex = 0;
        sprites.drawFrame(g, 71, 0, lineIndex, titleX, canvas.screenHeight / 2);
        TextUtils.drawString(g, " " + game.stepCount, titleX + lineWidth, canvas.screenHeight / 2, 6, 43);
    }

    /**
     * Picks the draw order for this tick, then runs the shared per-tick world steps in a fixed
     * order: camera, sway, palette, scene rows. sceneRows must already be loaded.
     */
    private void refreshActors() {
        boolean positionsSet = false;

        // For each listed state the game's left fighter is tested before the right; a fighter in a
        // listed state is put in rightFighter, so it is drawn underneath, and the search stops at
        // the first match.
        for (int i = 0; i < sceneIds.length; i++) {
            if (game.leftFighter.state == sceneIds[i]) {
                leftFighter = game.rightFighter;
                rightFighter = game.leftFighter;
                positionsSet = true;
                break;
            }
            if (game.rightFighter.state == sceneIds[i]) {
                leftFighter = game.leftFighter;
                rightFighter = game.rightFighter;
                positionsSet = true;
                break;
            }
        }

        // Used only when no listed state matched and exactly one fighter hit last tick: that
        // fighter becomes leftFighter and is drawn on top. If both or neither hit, the previous
        // order stays.
        if (!positionsSet && (game.leftFighter.hitLastTick && !game.rightFighter.hitLastTick || !game.leftFighter.hitLastTick && game.rightFighter.hitLastTick)) {
            if (game.rightFighter.hitLastTick) {
                leftFighter = game.rightFighter;
                rightFighter = game.leftFighter;
            } else {
                leftFighter = game.leftFighter;
                rightFighter = game.rightFighter;
            }
        }
        scrollCamera();
        notifyEffects();
        advancePalette();
        for (int j = 0; j < sceneRows.length; j++)
            sceneRows[j].update();
    }

    /**
     * Layer order: back scene rows (or a flat palette colour during a flash), both shadows, both
     * fighters with leftFighter last, front scene rows, then the black letterbox bands over
     * everything.
     */
    private void paintWorld(Graphics g) {
        if (!paletteRunning) {
            paintSceneRows(g, false);
        } else {
            canvas.fillBackground(g, paletteColor);
        }
        rightFighter.drawShadow(g, cameraX);
        leftFighter.drawShadow(g, cameraX);
        rightFighter.draw(g, cameraX);
        leftFighter.draw(g, cameraX);
        if (!paletteRunning) {
            paintSceneRows(g, true);
        }

        // On a 320-pixel screen each band is 56 pixels, which leaves the 208-pixel view between
        // them.
        g.setColor(0);
        g.fillRect(0, 0, canvas.screenWidth, bannerHeight);
        g.fillRect(0, canvas.screenHeight - bannerBottom, canvas.screenWidth, bannerBottom);
    }

    private void paintSceneRows(Graphics g, boolean front) {
        for (int i = 0; i < sceneRows.length; i++) {
            if (sceneRows == null || sceneRows[i] == null) continue;
            sceneRows[i].paint(g, front);
        }
    }

    private void initRound() {
        waitTicks = 0;
        frameIndex = 0;
        // Same pattern as the title: one frame of sequence 72 per tick, then 11 held ticks before
        // stage 3.
        frameCount = sprites.getFrameDuration(72, 0);
    }

    private void updateRound() {
        if (frameIndex < frameCount - 1) {
            frameIndex++;
        } else if (++waitTicks > 10) {
            setStage(3);
        }
        refreshActors();
    }

    private void paintRound(Graphics g) {
        paintWorld(g);
        sprites.drawFrame(g, 72, 0, frameIndex, canvas.screenWidth / 2, canvas.screenHeight / 2);
    }

    private void initFlash() {
        flashIndex = 0;
        flashCount = sprites.getFrameDuration(73, 0);
    }

    private void updateFlash() {
        // Unlike the other intro stages there is no hold: the tick after the last frame of
        // sequence 73 goes straight to the HUD.
        if (flashIndex < flashCount - 1) {
            flashIndex++;
        } else {
            setStage(4);
        }
        refreshActors();
    }

    private void paintFlash(Graphics g) {
        paintWorld(g);
        sprites.drawFrame(g, 73, 0, flashIndex, canvas.screenWidth / 2, canvas.screenHeight / 2);
    }

    /**
     * Measures HUD sprites and fonts once and lays out the top band, with two portraits and health
     * bars around a central timer, and then the bottom band's two gauges. game.startTiming is
     * called last, once the layout is ready.
     */
    private void initHud() {
        leftComboCount = 0;
        rightComboCount = 0;
        leftComboTimer = 5;
        rightComboTimer = 5;
        comboLabel = ((TextResource)sprites.getResource(27)).getStrings()[0];
        names = ((TextResource)sprites.getResource(31)).getStrings();
        animFrame = 0;
        portraitWidth = sprites.getSequenceValue(game.leftIds[1], 0, 0, 2);
        portraitHeight = sprites.getSequenceValue(game.leftIds[1], 0, 0, 3);
        int leftPad = 0;
        int rightPad = 0;
        // Each portrait sits in a box 2 pixels wider and taller than the image.
        int totalWidth = portraitWidth + 2;  // portrait box width
        int headHeight = portraitHeight + 2;  // portrait box height
        barWidth = sprites.getSequenceValue(76, 0, 0, 2);
        barHeight = sprites.getSequenceValue(76, 0, 0, 3);
        nameWidth = TextUtils.stringWidth(names[0], canvas.idNext);
        fontHeight = TextUtils.fontHeight(canvas.idNext);
        sampleWidth = TextUtils.stringWidth("00", 41);
        lineSpacing = TextUtils.fontHeight(canvas.idNext);
        // Two portrait boxes and two bars plus the width of "00" for the timer; portrait 30, bar
        // 80 and sample 16 give 2*(32+80)+16 = 240, so on a 256-wide screen contentX is 8 and
        // leftMargin 6.
        contentWidth = (totalWidth + barWidth) * 2 + sampleWidth;
        contentX = (canvas.screenWidth - contentWidth) / 2;
        // When the block is wider than the screen the margin is pinned to 0; otherwise it starts 2
        // pixels left of the centred block.
        if (contentX < 0) {
            leftMargin = 0;
        } else {
            leftMargin = contentX - 2;
        }
        contentHeight = fontHeight + barHeight + lineSpacing;
        // Centred in the top band but never above y 10; contentY is the top of the name row, and
        // the bars sit below it.
        contentY = (bannerHeight - contentHeight) / 2;
        if (contentY < 10) contentY = 10;
        // The left bar ends 1 pixel left of the centred timer text, and paint mirrors the right
        // bar at screenWidth - barLeftX - barWidth; screenWidth 240, sample 16 and bar 80 give
        // barLeftX 31, timer 112 to 128 and the right bar at 129.
        barLeftX = (canvas.screenWidth - sampleWidth) / 2 - barWidth - 1;
        barY = contentY + fontHeight;
        // The portrait box is centred vertically on the bar.
        panelY = barY + barHeight / 2 - headHeight / 2;
        nameY = contentY - 2;
        nameX = leftMargin + totalWidth + 2;
        valueX = leftMargin + totalWidth + 2;
        valueY = barY + barHeight + 2;
        centerX = canvas.screenWidth / 2;
        centerY = barY + barHeight / 2;
        portraitX = leftMargin + (totalWidth - portraitWidth) / 2;
        portraitY = panelY + (headHeight - portraitHeight) / 2;
        iconWidth = sprites.getSequenceValue(74, 0, 0, 2);
        iconHeight = sprites.getSequenceValue(74, 0, 0, 3);
        smallIconWidth = sprites.getSequenceValue(74, 1, 0, 2);
        smallIconHeight = sprites.getSequenceValue(74, 1, 0, 3);
        bigIconWidth = sprites.getSequenceValue(74, 2, 0, 2);
        bigIconHeight = sprites.getSequenceValue(74, 2, 0, 3);
        // The story-mode icon row starts at the portrait box's midline, one small icon's height
        // below the box.
        leftTextX = leftMargin + totalWidth / 2;
        rowY = panelY + headHeight + smallIconHeight;
        rowStartX = leftTextX + iconWidth + smallIconWidth;
        footerHeight = sprites.getSequenceValue(48, 0, 0, 3);
        pipWidth = sprites.getSequenceValue(75, 2, 0, 2);
        pipHeight = sprites.getSequenceValue(75, 2, 0, 3);
        gaugeWidth = sprites.getSequenceValue(75, 0, 0, 2);
        gaugeSegmentWidth = sprites.getSequenceValue(75, 0, 1, 2);
        gaugeEndWidth = sprites.getSequenceValue(75, 0, 2, 2);
        gaugeHeight = sprites.getSequenceValue(75, 0, 0, 3);
        // The gauge is three pieces side by side; the score fill covers only the middle segment.
        gaugeTotalWidth = gaugeWidth + gaugeSegmentWidth + gaugeEndWidth;
        gaugeLeftX = gaugeWidth;
        // If footer, gauge and a 2-pixel gap fit in the bottom band, the gauge is centred in the
        // band's space above the footer height; otherwise it sits 2 pixels above the footer at the
        // screen bottom. For screenHeight 320, band 56, footer 16 and gauge 10: 28 < 56, so gaugeY
        // = 264 + 15 = 279.
        if (footerHeight + gaugeHeight + 2 < bannerBottom) {
            gaugeY = (canvas.screenHeight - bannerBottom) + (bannerBottom - footerHeight - gaugeHeight) / 2;
        } else {
            gaugeY = canvas.screenHeight - footerHeight - gaugeHeight - 2;
        }
        game.startTiming();
    }

    /**
     * The HUD stage never changes stage itself; it only ticks counters, and the world moves only
     * while game.getPhase() is 2.
     */
    private void updateHud() {
        animFrame++;
        leftComboTimer++;
        rightComboTimer++;
        // A stun count above zero restarts that side's display timer and records the count, so the
        // number stays visible for 5 ticks after the last stunned tick.
        if (game.leftFighter.stunTicks > 0) {
            leftComboCount = game.leftFighter.stunTicks;
            leftComboTimer = 0;
        }
        if (game.rightFighter.stunTicks > 0) {
            rightComboCount = game.rightFighter.stunTicks;
            rightComboTimer = 0;
        }
        if (game.getPhase() == 2) refreshActors();
    }

    private void paintHud(Graphics g) {
        paintWorld(g);
        if (!paletteRunning) {
            paintBars(g);
        } else {
            // during a palette flash, paint the bars only while the color is not black
            if (paletteColor != 0) paintBars(g);
        }
    }

    /**
     * The match-over check hides both panels and gauges, including when the outro calls this.
     */
    private void paintBars(Graphics g) {
        if (game.matchOver) return;
        paintHudPanels(g);
        paintGauges(g);
    }

    private void paintHudPanels(Graphics g) {
        // game.energy is drawn as the central timer; untimed rounds show "@" instead.
        String timerStr = "" + game.energy;
        if (!game.timedRound) timerStr = "@";
        TextUtils.drawString(g, timerStr, centerX, centerY, 3, 41);

        // left fighter portrait panel
        DrawUtil.drawFramedBox(g, game.leftIds[1], 0, 0, 
                portraitX, portraitY, 0xFFFFFF);
        g.setColor(0xFF);
        TextUtils.drawString(g, names[0], nameX, nameY, 20, canvas.idNext);

        // left HP bar
        sprites.drawFrame(g, 76, 0, 0, barLeftX, barY);

        // left fighter name
        TextUtils.drawString(g, game.leftName, valueX, valueY, 20, canvas.idNext);

        int count = 0;
        int i = 0;
        int segBarX = 0;
        int segBarY = 0;

        // left combo meter (story mode)
        if (game.gameMode == 0) {
            // Story mode only: a header icon at the midline, then winTarget icons; for example
            // winTarget 3 and leftCombo 2 draw one small icon and two big ones.
            sprites.drawFrame(g, 74, 0, 0, leftTextX, rowY);
            int tx = rowStartX;
            // Draws winTarget icons: the first combo - 1 are small and the rest big, each
            // centred vertically against iconHeight with 1 px gaps.
            for (i = 0; i < game.winTarget; i++) {
                int ty = rowY;
                int ff;
                if (i < game.leftCombo - 1) {
                    ty += (iconHeight - smallIconHeight) / 2;
                    ff = 1;
                } else {
                    ty += (iconHeight - bigIconHeight) / 2;
                    ff = 2;
                }
                sprites.drawFrame(g, 74, ff, 0, tx, ty);
                if (i < game.leftCombo - 1)
                    tx += smallIconWidth + 1;
                else
                    tx += bigIconWidth + 1;
            }
        }

        // left "x N" combo text
        if (rightComboCount > 1 && rightComboTimer < 5) {
            // The right fighter's stun count is shown on the left side, label first and then the
            // number in another font, 2 pixels apart.
            int cx = leftTextX;
            int cy = rowY + smallIconHeight * 2;
            TextUtils.drawString(g, comboLabel, cx, cy, 20, canvas.idHelp);
            cx += TextUtils.stringWidth(comboLabel, canvas.idHelp) + 2;
            TextUtils.drawString(g, "" + rightComboCount, cx, cy, 20, canvas.idSelect);
        }

        // right fighter portrait panel
        DrawUtil.drawFramedBox(g, game.rightIds[1], 0, 1, 
                canvas.screenWidth - portraitX - portraitWidth, portraitY, 0xFFFFFF);
        g.setColor(0xFF0000);
        TextUtils.drawString(g, names[1], canvas.screenWidth - nameX, nameY, 24, canvas.idStart);

        // right HP bar
        sprites.drawFrame(g, 76, 0, 0, canvas.screenWidth - barLeftX - barWidth, barY);

        // right fighter name
        TextUtils.drawString(g, game.rightName, canvas.screenWidth - valueX, valueY, 24, canvas.idStart);

        // right combo meter (story mode)
        if (game.gameMode == 0) {
            // Mirror of the left meter: each icon's x is screenWidth - tx - its own width, so the
            // row grows leftwards from the right edge.
            sprites.drawFrame(g, 74, 0, 0, canvas.screenWidth - leftTextX - iconWidth, rowY);
            int tx = rowStartX;
            int iw = 0;
            for (i = 0; i < game.winTarget; i++) {
                int ty = rowY;
                int iw2;
                int ff;
                if (i < game.rightCombo - 1) {
                    ty += (iconHeight - smallIconHeight) / 2;
                    ff = 1;
                    iw2 = smallIconWidth;
                } else {
                    ty += (iconHeight - bigIconHeight) / 2;
                    ff = 2;
                    iw2 = bigIconWidth;
                }
                sprites.drawFrame(g, 74, ff, 0, canvas.screenWidth - tx - iw2, ty);
                if (i < game.rightCombo - 1)
                    tx += smallIconWidth + 1;
                else
                    tx += bigIconWidth + 1;
            }
        }

        // right "N x" combo text
        if (leftComboCount > 1 && leftComboTimer < 5) {
            // Mirror of the left text: the number is drawn first, right-anchored, and the label is
            // placed to its left.
            int cx = canvas.screenWidth - leftTextX;
            int cy = rowY + smallIconHeight * 2;
            TextUtils.drawString(g, "" + leftComboCount, cx, cy, 24, canvas.idSelect);
            cx -= TextUtils.stringWidth("" + leftComboCount, canvas.idSelect) + 2;
            TextUtils.drawString(g, comboLabel, cx, cy, 24, canvas.idHelp);
        }

        // health bar fills
        g.setColor(0xFF00);
        // Health 0..1024 is scaled to the bar's inner width, barWidth - 4 inside a 2-pixel frame;
        // a scaled width of 0 is raised to a 1-pixel sliver only when health is 0 or more.
        int hp = DrawUtil.interpolate(game.leftFighter.health, 0, 1024, 0, barWidth - 4, false);
        if (hp == 0 && game.leftFighter.health >= 0) hp = 1;
        // The left fill is anchored at the bar's inner end next to the timer and grows towards the
        // screen edge; the right fill mirrors it from its own inner end.
        g.fillRect(barLeftX + barWidth - hp - 2, barY + 2, hp, barHeight - 4);

        int bx = DrawUtil.interpolate(game.rightFighter.health, 0, 1024, 0, barWidth - 4, false);
        if (bx == 0 && game.rightFighter.health >= 0) bx = 1;
        g.fillRect(canvas.screenWidth - barLeftX - barWidth + 2, barY + 2, bx, barHeight - 4);
    }

    /**
     * Bottom band: each fighter's score gauge and a row of pips, one per point of its stage value,
     * with the right side mirrored.
     */
    private void paintGauges(Graphics g) {
        int i = 0;
        // gaugeLeftX equals the start piece's width, so the left gauge is inset by that much from
        // the screen edge.
        int barX = gaugeLeftX;

        // left gauge frame
        sprites.drawFrame(g, 75, 0, 0, barX, gaugeY);
        // The three frames of sequence 0 (sequence 1 on the right) are the gauge's pieces, all
        // drawn at the same origin.
        sprites.drawFrame(g, 75, 0, 1, barX, gaugeY);
        sprites.drawFrame(g, 75, 0, 2, barX, gaugeY);
        g.setColor(0xFF0000);
        // Score 0..100 is scaled to the middle segment; the left fill starts just after the start
        // piece, and the right fill ends gaugeWidth before the right gauge's outer edge and grows
        // leftwards.
        int fill = DrawUtil.interpolate(game.leftFighter.score, 0, 100, 0, gaugeSegmentWidth, false);
        g.fillRect(gaugeLeftX + gaugeWidth, gaugeY + 2, fill, gaugeHeight - 4);

        barX = canvas.screenWidth - gaugeLeftX - gaugeTotalWidth;
        sprites.drawFrame(g, 75, 1, 0, barX, gaugeY);
        sprites.drawFrame(g, 75, 1, 1, barX, gaugeY);
        sprites.drawFrame(g, 75, 1, 2, barX, gaugeY);
        fill = DrawUtil.interpolate(game.rightFighter.score, 0, 100, 0, gaugeSegmentWidth, false);
        g.fillRect(canvas.screenWidth - gaugeLeftX - gaugeWidth - fill, gaugeY + 2, fill, gaugeHeight - 4);

        // Pips start 3 pixels into the end piece and step pipWidth + 3; all use animFrame, which
        // the HUD update advances every tick.
        barX = gaugeLeftX + gaugeTotalWidth - gaugeEndWidth + 3;
        int py = gaugeY + (gaugeHeight - pipHeight) / 2;

        for (i = 0; i < game.leftFighter.stage; i++) {
            sprites.drawFrame(g, 75, 2, animFrame, barX, py);
            barX += 3 + pipWidth;
        }
        barX = gaugeLeftX + gaugeTotalWidth - gaugeEndWidth + 3;
        for (i = 0; i < game.rightFighter.stage; i++) {
            // Right pips mirror the x as screenWidth - barX - pipWidth.
            sprites.drawFrame(g, 75, 2, animFrame, canvas.screenWidth - barX - pipWidth, py);
            barX += 3 + pipWidth;
        }
    }

    /**
     * Steps a running flash by one colour per tick and ends it after its last entry, so an n-entry
     * palette shows for n ticks. When idle it may start a new flash, trying the fighters first,
     * then the match-over white flash, then the round-over black one.
     */
    public void advancePalette() {
        if (paletteRunning) {
            if (++paletteIndex != paletteColors.length) {
                paletteColor = paletteColors[paletteIndex];
                return;
            }
            // The tick on which a flash ends does not look for a new one; that waits for the next
            // tick.
            paletteRunning = false;
            paletteIndex = 0;
        } else {
            applyPalette(leftFighter);
            applyPalette(rightFighter);
            // Each one-shot flash fires once per fight until initLayout clears its flag; the white
            // flash lasts 10 ticks and the black one 3.
            if (!paletteRunning && !keyPaletteShown && game.matchOver) {
                keyPaletteShown = true;
                paletteRunning = true;
                paletteIndex = 0;
                paletteColors = whitePalette;
                paletteColor = paletteColors[paletteIndex];
            } else if (!paletteRunning && !altPaletteShown && game.roundOver) {
                altPaletteShown = true;
                paletteRunning = true;
                paletteIndex = 0;
                paletteColors = emptyPalette;
                paletteColor = paletteColors[paletteIndex];
            }
        }
    }

    /**
     * Does nothing while a flash runs. A category-7 fighter in state 109 starts a black flash and
     * in state 110 a white one; otherwise any state listed in game.animFrames for the fighter's
     * category starts a black flash. Either flash lasts fighter.frameCount ticks.
     */
    private void applyPalette(Actor2 fighter) {
        if (paletteRunning) {
            return;
        }
        if (fighter.getCategory() == 7 && (fighter.state == 110 || fighter.state == 109)) {
            paletteRunning = true;
            paletteIndex = 0;
            int[] flashColors = new int[fighter.frameCount];
            for (int l = 0; l < flashColors.length; l++) {
                if (fighter.state == 109) {
                    flashColors[l] = 0;
                } else {
                    flashColors[l] = 0xFFFFFF;
                }
            }
            paletteColors = flashColors;
            paletteColor = paletteColors[0];
            return;
        }
        // The first match wins, so a repeated entry in the list has no further effect.
        byte triggerStates[] = game.animFrames[fighter.getCategory()];
        for (int i = 0; i < triggerStates.length; i++) {
            if (triggerStates[i] != fighter.state)
                continue;
            paletteRunning = true;
            paletteIndex = 0;
            int blackColors[] = new int[fighter.frameCount];
            for (int k = 0; k < blackColors.length; k++) {
                blackColors[k] = 0;
            }

            paletteColors = blackColors;
            paletteColor = paletteColors[paletteIndex];
            break;
        }

    }

    public void notifyEffects() {
        // swayStates and swayFrames are parallel (state, frameIndex) pairs and must stay the same
        // length; states 87 and 88 each appear with two frames. The first fighter found on a
        // listed pair restarts every scene row's sway, at most once per tick, and again on every
        // tick that the pair still holds.
        for (int i = 0; i < swayStates.length; i++) {
            // For each pair the front-drawn fighter is checked before the other; both branches do
            // the same restart.
            if (swayStates[i] != leftFighter.state || swayFrames[i] != leftFighter.frameIndex) {
                if (swayStates[i] != rightFighter.state || swayFrames[i] != rightFighter.frameIndex) {
                    continue;
                } else {
                    for (int j = 0; j < sceneRows.length; j++) {
                        if (sceneRows == null || sceneRows[j] == null) {
                            continue;
                        }
                        sceneRows[j].restartSway();
                    }

                    return;
                }
            }
            for (int k = 0; k < sceneRows.length; k++) {
                if (sceneRows == null || sceneRows[k] == null) {
                    continue;
                }
                sceneRows[k].restartSway();
            }

            return;
        }

    }

    /**
     * Moves the camera only when at least one fighter has nonzero posY. A fighter beyond either
     * screen margin flags that side; fighters past both margins centre the camera on their
     * midpoint and go through keepInView, otherwise the camera shifts just enough to put the
     * outermost fighter on that margin.
     */
    public void scrollCamera() {
        if (leftFighter.posY == 0 && rightFighter.posY == 0) {
            return;
        }
        boolean leftLeft = false;
        boolean rightRight = false;
        if (leftFighter.posX - cameraX < leftEdge) {
            leftLeft = true;
        }
        if (rightFighter.posX - cameraX < leftEdge) {
            leftLeft = true;
        }
        if (leftFighter.posX - cameraX > rightEdge) {
            rightRight = true;
        }
        if (rightFighter.posX - cameraX > rightEdge) {
            rightRight = true;
        }
        if (leftLeft && rightRight) {
            if (leftFighter.posX < rightFighter.posX) {
                cameraX = leftFighter.posX + (rightFighter.posX - leftFighter.posX) / 2 - canvas.screenWidth / 2;
            } else {
                cameraX = rightFighter.posX + (leftFighter.posX - rightFighter.posX) / 2 - canvas.screenWidth / 2;
            }
            keepInView(leftFighter, rightFighter);
        } else if (leftLeft) {
            // Same as cameraX = x - leftEdge: with leftEdge 42, a leftmost fighter at 250 moves
            // cameraX to 208, which puts it 42 pixels from the screen's left.
            if (leftFighter.posX < rightFighter.posX) {
                cameraX += (leftFighter.posX - leftEdge) - cameraX;
            } else {
                cameraX += (rightFighter.posX - leftEdge) - cameraX;
            }
        } else if (rightRight) {
            if (leftFighter.posX > rightFighter.posX) {
                cameraX += (leftFighter.posX - rightEdge) - cameraX;
            } else {
                cameraX += (rightFighter.posX - rightEdge) - cameraX;
            }
        }
        // The clamp keeps the screen inside the world; worldWidth 704 and screenWidth 240 allow
        // cameraX 0 to 464. cameraRight is refreshed afterwards.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX + canvas.screenWidth > worldWidth) {
            cameraX = worldWidth - canvas.screenWidth;
        }
        cameraRight = cameraX + canvas.screenWidth;
    }

    /**
     * Used when the fighters are further apart than the screen: with k and l 16 pixels in from
     * each screen edge, it pulls them to l - k apart. If both or neither have nonzero posY, both
     * are pinned to k and l; otherwise the one with nonzero posY is moved to l - k from the other
     * and the camera follows so the leftmost sits at k. cameraX is not clamped here; scrollCamera
     * clamps it afterwards.
     */
    public void keepInView(Actor2 first, Actor2 second) {
        int k = cameraX + 16;
        int l = cameraX + canvas.screenWidth - 16;

        if (first.posX < k && second.posX > l) {
            if (first.posY != 0 && second.posY != 0 || first.posY == 0 && second.posY == 0) {
                first.posX = k;
                second.posX = l;
            } else if (first.posY != 0) {
                first.posX = second.posX - (l - k);
                cameraX = first.posX - 16;
            } else if (second.posY != 0) {
                second.posX = first.posX + (l - k);
                cameraX = first.posX - 16;
            }
        } else if (second.posX < k && first.posX > l) {
            if (first.posY != 0 && second.posY != 0 || first.posY == 0 && second.posY == 0) {
                first.posX = l;
                second.posX = k;
            } else if (first.posY != 0) {
                first.posX = second.posX + (l - k);
                cameraX = second.posX - 16;
            } else if (second.posY != 0) {
                second.posX = first.posX - (l - k);
                cameraX = second.posX - 16;
            }
        }
    }

    private void initCount() {
        waitTicks = 0;
        textIndex = 0;
        // Same pattern with sequence 78, holding 6 ticks after the last frame before stage 6.
        textTotal = sprites.getFrameDuration(78, 0);
    }

    private void updateCount() {
        if (textIndex < textTotal - 1) {
            textIndex++;
        } else if (++waitTicks > 5) {
            setStage(6);
        }
        refreshActors();
    }

    private void paintCount(Graphics g) {
        paintWorld(g);
        sprites.drawFrame(g, 78, 0, textIndex, canvas.screenWidth / 2, canvas.screenHeight / 2);
    }

    private void initFight() {
        waitTicks = 0;
        tickIndex = 0;
        // roundNumber holds the frame count of sequence 77; the heights of sequences 77 and 47
        // place the banner in paintFight.
        roundNumber = sprites.getFrameDuration(77, 0);
        fighterHeight = sprites.getSequenceValue(77, 0, 0, 3);
        extraHeight = sprites.getSequenceValue(47, 0, 0, 3);
        // Combo counts are cleared so no combo text carries over into the HUD redraw.
        rightComboCount = 0;
        leftComboCount = 0;
    }

    /**
     * Holds 21 ticks after the last frame, enough for both phases of paintFight, then goes to the
     * finale.
     */
    private void updateFight() {
        if (tickIndex < roundNumber - 1) {
            tickIndex++;
        } else if (++waitTicks > 20) {
            setStage(10);
        }
        refreshActors();
    }

    private void paintFight(Graphics g) {
        paintWorld(g);
        int cx = canvas.screenWidth / 2;
        int cy = 0;
        int cx2 = 0;
        // waitTicks stays 0 while the sequence animates, so the first phase covers the whole
        // animation plus 5 held ticks; held ticks 5 to 19 redraw the HUD with the frame beside one
        // side's panel, and from 20 only the world shows.
        if (waitTicks < 5) {
            // If either fighter still has full health (1024), sequence 47 is drawn 4 pixels below
            // sequence 77 and the pair is centred together.
            if (game.leftFighter.health != 1024 && game.rightFighter.health != 1024) {
                cy = (canvas.screenHeight - fighterHeight) / 2;
            } else {
                cy = (canvas.screenHeight - fighterHeight - extraHeight) / 2;
                sprites.drawFrame(g, 47, 0, tickIndex, cx, cy + fighterHeight + 4);
            }
            sprites.drawFrame(g, 77, 0, tickIndex, cx, cy);
        } else if (waitTicks < 20) {
            paintHudPanels(g);
            paintGauges(g);
            cx2 = leftTextX + sprites.getSequenceValue(77, 0, tickIndex, 2) / 2;
            cy = rowY + iconHeight * 2;
            // The frame goes beside the left panel when favorLeft is set and flipped is not, and
            // mirrored beside the right panel for the opposite pairing; other combinations draw
            // only the HUD. In game mode 1 the left case also shows the last time centred.
            if (game.favorLeft && !game.flipped) {
                sprites.drawFrame(g, 77, 0, tickIndex, cx2, cy);
                if (game.gameMode == 1) {
                    cx = canvas.screenWidth / 2;
                    cy = canvas.screenHeight / 2;
                    TextUtils.drawString(g, DrawUtil.formatTime(game.getLastTime(), false), cx, cy, 3, 41);
                }
            } else if (!game.favorLeft && game.flipped) {
                sprites.drawFrame(g, 77, 0, tickIndex, canvas.screenWidth - cx2, cy);
            }
        }
    }

    private void initOutro() {
        waitTicks = 0;
        fadeIndex = 0;
        // Same pattern with sequence 46: 11 held ticks, then the finale; paint drops the frame
        // from the 10th held tick while the HUD stays.
        fadeFrameCount = sprites.getFrameDuration(46, 0);
    }

    private void updateOutro() {
        if (fadeIndex < fadeFrameCount - 1) {
            fadeIndex++;
        } else if (++waitTicks > 10) {
            setStage(10);
        }
        refreshActors();
    }

    private void paintOutro(Graphics g) {
        paintWorld(g);
        paintBars(g);
        if (waitTicks < 10) {
            sprites.drawFrame(g, 46, 0, fadeIndex, canvas.screenWidth / 2, canvas.screenHeight / 2);
        }
    }

    private void initFinale() {
        // The bars restart at 0 and grow back over the screen, the reverse of the opening
        // slide-in.
        slideOffset = 0;
        slideStep = 20;
    }

    /**
     * Mirror of slideIn: 0, 20, 60, 120, 200 until past half the height. After finished is set,
     * the scene rows keep updating.
     */
    private void updateFinale() {
        if (slideOffset > canvas.screenHeight / 2) {
            finished = true;
        } else {
            slideOffset += slideStep;
            slideStep += 20;
        }
        refreshActors();
    }

    private void paintFinale(Graphics g) {
        paintWorld(g);
        canvas.fillRectColor(g, 0, 0, canvas.screenWidth, slideOffset, 0);
        canvas.fillRectColor(g, 0, canvas.screenHeight - slideOffset, canvas.screenWidth, slideOffset, 0);
    }

    /**
     * Resets world size, camera, letterbox and flash state for a new fight, then enters stage 0.
     * On a 240x320 screen: leftEdge 42, rightEdge 198, cameraX 232 (the world centre) and
     * bannerHeight 56.
     */
    public void initLayout() {
        worldWidth = 704;
        viewHeight = 208;
        finished = false;
        leftEdge = canvas.screenWidth * 3 / 17;
        rightEdge = canvas.screenWidth - leftEdge;
        paletteRunning = false;
        altPaletteShown = false;
        keyPaletteShown = false;
        paletteIndex = 0;
        paletteColor = 0;
        cameraX = (worldWidth - canvas.screenWidth) / 2;
        cameraRight = cameraX + canvas.screenWidth;
        cameraX = (worldWidth - canvas.screenWidth) / 2;
        cameraRight = cameraX + canvas.screenWidth;
        cameraMargin = 16;
        // 16 matches the inset keepInView uses from each screen edge.
        cameraMaxX = worldWidth - 16;
        bannerHeight = (canvas.screenHeight - viewHeight) / 2;
        bannerBottom = bannerHeight;
        setStage(0);
    }

    /**
     * Resets layout, then reads the scene rows for the selected scene and re-runs the current
     * stage's init. loaded becomes true only on success; a negative scene id or an IOException
     * returns with it still false.
     */
    public void loadSceneData() {
        loaded = false;
        initLayout();
        String s = "";
        int mapId = 0;
        try {
            int sceneId = game.getSelectedId();
            canvas.log("sceneId = " + sceneId);
            if (sceneId < 0) {
                canvas.log("get scence Id error!");
                return;
            }
            // scene id -> map file number
            int[][] sceneMaps = {
                    {
                            35, 0
                    }, {
                            119, 1
                    }, {
                            120, 2
                    }, {
                            118, 3
                    }
            };
            // Unlisted scene ids keep map 0: scene 120 loads "s2.ftg" and any unlisted id loads
            // "s0.ftg".
            for (int i = 0; i < sceneMaps.length; i++) {
                if (sceneMaps[i][0] == sceneId) {
                    mapId = sceneMaps[i][1];
                    break;
                }
            }

            // Scene 119 gets bands 2 pixels taller at top and bottom; this runs after initLayout
            // so the change is kept, and initHud later lays out against it.
            if (sceneId == 119) {
                bannerHeight += 2;
                bannerBottom = bannerHeight;
            }
            s = "s" + mapId + ".ftg";
            // The file is looked up with Class.getResourceAsStream on the midlet's class.
            DataInputStream datainputstream = new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(s));
            // One leading byte is skipped before the blocks.
            datainputstream.readByte();
            int rowCount;
            // read() returns the block's row count as 0..255. Each block then has 2 skipped bytes
            // and rows of 9 bytes plus 5 ints (29 bytes each), and each block allocates a fresh
            // scene row array.
            while ((rowCount = datainputstream.read()) != -1) {
                datainputstream.readByte();
                datainputstream.readByte();

                // Only the rows of the last block in the file remain once the loop ends.
                sceneRows = new SceneRow[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    byte mode = datainputstream.readByte();
                    byte velX = datainputstream.readByte();
                    byte velY = datainputstream.readByte();
                    byte sway = datainputstream.readByte();
                    byte bounce = datainputstream.readByte();
                    byte cached = datainputstream.readByte();
                    byte front = datainputstream.readByte();
                    byte autoScroll = datainputstream.readByte();
                    byte seq = datainputstream.readByte();
                    int posX = datainputstream.readInt();
                    int posY = datainputstream.readInt();
                    int width = datainputstream.readInt();
                    int height = datainputstream.readInt();
                    int fillColor = datainputstream.readInt();
                    sceneRows[i] = new SceneRow(canvas, this.sprites,this);
                    // Each flag byte becomes true only when it is exactly 1; the values go to
                    // configure in its own parameter order, not the file's.
                    sceneRows[i].configure(sceneId, seq, posX, posY, velX, velY, mode, width, height, autoScroll, fillColor, sway == 1, bounce == 1, cached == 1, front == 1);
                }
            }
            datainputstream.close();
            // initLayout already entered stage 0, so this re-runs its init and puts the slide-in
            // back at its start.
            enterStage();

            loaded = true;
            return;
        } catch (IOException ioexception) {
            canvas.log("load " + s + "error!");
            ioexception.printStackTrace();
        }

    }

    static {
        // Round-over flash: 3 black ticks. Match-over flash: 10 white ticks.
        emptyPalette = new int[]{0, 0, 0};
        whitePalette = new int[]{0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
    }
}
