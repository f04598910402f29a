/*
 * Draws and animates one layer of a battle scene. configure builds the layer from the items of a
 * sprite sequence, and mode selects how it paints: 0 fills a rectangle, 1 draws every item, 2
 * draws one item that changes each tick, and 3 draws a chain of randomly spaced segments that is
 * extended as it scrolls. update runs once per tick: it moves the base position, steps the bounce
 * and sway tables, cycles or extends items, and caches or frees per-item ImageBuffer images. paint
 * is called in a back pass and a front pass, and each layer draws in only one of them. configure
 * must run before paint or update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SceneRow {//活动图层  场景
    private int sheetId;
    private int sequenceId;
    private int mode;
    /**
     * Also selects which bounce table applyLayerY uses, so front and back layers bounce in
     * opposite directions.
     */
    private boolean front;

    private int baseX;
    private int baseY;

    private int scrollStep;
    private int yStep;

    private int autoScroll;

    private int itemWidth;
    private int itemHeight;

    private int fillColor;

    private int itemCount;

    private boolean hasItemObjects;

    private int activeItem;

    private boolean swayEnabled;
    private boolean bounceEnabled;

    private int bounceIndex;

    /**
     * Per-item extents read from sequence values 0-3. They are nulled after configure when
     * hasItemObjects is set, because the ImageBuffers then hold the extents.
     */
    private short[] itemStartX;
    private short[] itemStartY;
    private short[] itemWidths;
    private short[] itemHeights;

    /**
     * Each entry is int[5]: 0 is the x offset from baseX, 1 is y, 2 is width, 3 is height, 4 is
     * the item index.
     */
    private Vector segments;

    private Vector itemViews;

    private GameScreen context;
    private ResourceLoader2 renderer;
    private BattleIntroScene camera;

    private boolean swaying;

    private int swayIndex;

    /**
     * Played once, four ticks long, after each restartSway.
     */
    private static final byte[] swayOffsets = {2, -2, 1, -1};

    /**
     * A 16-tick loop; bounceDown is the negation of bounceUp.
     */
    private static final byte[] bounceUp = {1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1, 0, 0};

    private static final byte[] bounceDown = {-1, -1, -2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0};

    public SceneRow(GameScreen screen, ResourceLoader2 loader, BattleIntroScene scene) {
        context = screen;
        renderer = loader;
        camera = scene;
    }

    public void paint(Graphics g, boolean renderFg) {
        // Each layer is drawn in only one of the two passes: the pass whose flag equals
        // front.
        if (front != renderFg) {
            return;
        }

        switch (mode) {
            case 0:
                paintFill(g);
                break;
            case 1:
                paintItems(g);
                break;
            case 2:
                paintActiveItem(g);
                break;
            case 3:
                paintChain(g);
                break;
        }
    }

    private void paintItems(Graphics g) {
        if (sequenceId < 0) {
            return;
        }

        for (int i = 0; i < itemCount; i++) {
            // Every item shares the same anchor x,y; the per-item start offsets are used here only
            // to cull items that are off screen.
            int y = applySway(baseY);
            int x = computeX();

            if (!hasItemObjects) {
                drawIfVisible(g, sheetId, sequenceId, i, x, y, itemStartX[i],
                        itemWidths[i]);
            } else {
                ImageBuffer img = (ImageBuffer) itemViews.elementAt(i);
                img.paintImage(g, x, y);
            }
        }
    }

    private void paintActiveItem(Graphics g) {
        if (sequenceId < 0) {
            return;
        }

        int y = applySway(baseY);
        int x = computeX();

        if (!hasItemObjects) {
            drawIfVisible(g, sheetId, sequenceId, activeItem, x, y,
                    itemStartX[activeItem], itemWidths[activeItem]);
        } else {
            ImageBuffer img = (ImageBuffer) itemViews.elementAt(activeItem);
            img.paintImage(g, x, y);
        }
    }

    private void paintFill(Graphics g) {
        // 0xC0C0C0 serves as the no-fill value, so such a layer draws nothing.
        if (fillColor == 0xC0C0C0) {
            return;
        }

        g.setColor(fillColor);

        int[] rect = new int[4];
        rect[0] = computeX();
        rect[1] = applySway(baseY);
        rect[2] = itemWidth;
        rect[3] = itemHeight;

        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
    }

    private void paintChain(Graphics g) {
        if (sequenceId < 0) {
            return;
        }

        for (int i = 0; i < segments.size(); i++) {
            int y = applySway(baseY);
            int x = computeX();

            int[] seg = (int[]) segments.elementAt(i);
            x += seg[0];

            if (!hasItemObjects) {
                // In mode 3, each segment is culled by the extents of its own item, seg[4].
                drawIfVisible(g, sheetId, sequenceId, seg[4], x, y, itemStartX[seg[4]],
                        itemWidths[seg[4]]);
            } else {
                ImageBuffer img = (ImageBuffer) itemViews.elementAt(seg[4]);
                img.paintImage(g, x, y);
            }
        }
    }

    private int applySway(int y) {
        if (swayEnabled && swaying) {
            y += swayOffsets[swayIndex];
        }

        if (bounceEnabled) {
            if (front) {
                y += bounceUp[bounceIndex];
            } else {
                y += bounceDown[bounceIndex];
            }
        }

        return y;
    }

    private int computeX() {
        int x;

        if (mode == 1 || mode == 2) {
            // modes 1 and 2 map the camera position onto the screen width
            x = DrawUtil.interpolate(camera.cameraX, 0, camera.worldWidth - context.screenWidth, context.screenWidth - itemWidth, 0,
                    true) + itemWidth / 2;
        } else {
            x = baseX;
        }

        return x;
    }

    private void drawIfVisible(Graphics g, int cel, int seq, int item, int x,
            int y, int offset, int width) {
        // For example, x=-50 with offset 10 and width 30 gives a right edge of -10, so the item is
        // skipped.
        int right = x + offset + width;
        int left = x + offset;

        if (right < 0 || left >= context.screenWidth) {
            return;
        }

        renderer.drawFrame(g, cel, seq, item, x, y);
    }

    public void update() {
        // Horizontal drift needs autoScroll; vertical drift always applies.
        if (autoScroll != 0) {
            baseX += scrollStep;
        }

        baseY += yStep;

        if (bounceEnabled) {
            // The index runs 0..15 and then wraps to 0.
            bounceIndex = ++bounceIndex % bounceUp.length;
        }

        if (swayEnabled && swaying) {
            swayIndex++;

            // After four ticks the sway stops until restartSway is called again.
            if (swayIndex == swayOffsets.length) {
                swaying = false;
                swayIndex = 0;
            }
        }

        switch (mode) {
            case 2: {
                if (itemCount > 0) {
                    // Mode 2 shows the next item each tick, wrapping after the last.
                    activeItem = ++activeItem % itemCount;
                }
            }
            break;

            case 3: {
                int[] seg = (int[]) segments.elementAt(0);
                // x is the right edge of the first segment. The segment is dropped once that edge
                // is more than a quarter screen past the left edge, unless it is the only one
                // left. Only one segment is dropped per tick.
                int x = baseX + seg[0] + seg[2];

                if (x < -context.screenWidth / 4 && segments.size() > 1) {
                    segments.removeElementAt(0);
                }

                seg = (int[]) segments.elementAt(segments.size() - 1);
                x = baseX + seg[0] + seg[2];

                // A new segment is added while the right edge of the last one is still on screen;
                // appendSegment refuses once every item is already in use.
                if (x < context.screenWidth) {
                    appendSegment();
                }
            }
            break;
        }

        // Mode 3 keeps all its images. The other modes free an image once it is fully off screen
        // and render it again when it comes back.
        if (!hasItemObjects || mode == 3) {
            return;
        }
        for (int i = 0; i < itemViews.size(); i++) {
            int x = computeX();
            ImageBuffer img = (ImageBuffer) itemViews.elementAt(i);

            if (x + img.x + img.width < 0
                    || x + img.x >= context.screenWidth) {
                img.clearImage();
            } else if (img.img == null) {
                img.renderToImage(sheetId, sequenceId, i);
            }
        }
    }

    public void restartSway() {
        if (!swayEnabled) {
            return;
        }

        swaying = true;
        swayIndex = 0;
    }

    private void appendSegment() {
        // The chain can hold at most itemCount segments, because each item is used once; this
        // limit also ensures the do-while below finds an unused item.
        if (segments.size() >= itemCount) {
            return;
        }

        int[] prev = (int[]) segments.elementAt(segments.size() - 1);
        int[] seg = new int[5];

        // The gap past the previous right edge is a random quarter to half screen; with
        // screenWidth 240 that is 60 to 120 pixels.
        int offset = prev[0] + prev[2]
                + context.randomInRange(context.screenWidth / 4, context.screenWidth / 2);

        seg[0] = offset;

        int item;

        // pick an item that is not already in the chain
        do {
            item = context.randomInRange(0, itemCount);
        } while (hasSegmentAt(item));

        // Every segment keeps the y of the one before it, which is the first segment's baseY.
        seg[1] = prev[1];
        seg[2] = renderer.getSequenceValue(sheetId, sequenceId, item, 2);
        seg[3] = renderer.getSequenceValue(sheetId, sequenceId, item, 3);
        seg[4] = item;

        segments.addElement(seg);
    }

    private boolean hasSegmentAt(int item) {
        for (int i = 0; i < segments.size(); i++) {
            int[] seg = (int[]) segments.elementAt(i);

            if (seg[4] == item) {
                return true;
            }
        }

        return false;
    }

    public void configure(int cel, int seq, int posX, int posY, int velX,
            int velY, int mode, int width, int height, int autoScroll,
            int fillColor, boolean swayEnabled, boolean bounceEnabled,
            boolean hasItemObjects, boolean front) {
        sheetId = cel;
        sequenceId = seq;

        // Mode 0 uses posX as given; the other modes shift it right by half a screen.
        if (mode == 0) {
            baseX = posX;
        } else {
            baseX = posX + context.screenWidth / 2;
        }

        // Anchors the layer at the bottom of the vertically centred camera view; for example,
        // screenHeight 320 with viewHeight 200 gives 60+200+posY.
        baseY = (context.screenHeight - camera.viewHeight) / 2 + camera.viewHeight
                + posY;

        scrollStep = velX;
        yStep = velY;

        this.mode = mode;
        itemWidth = width;
        itemHeight = height;
        this.autoScroll = autoScroll;
        this.fillColor = fillColor;
        this.swayEnabled = swayEnabled;
        this.bounceEnabled = bounceEnabled;
        this.hasItemObjects = hasItemObjects;
        this.front = front;

        swaying = false;
        // The item count of the sequence comes from getFrameDuration(cel, seq).
        itemCount = renderer.getFrameDuration(cel, seq);
        itemStartX = new short[itemCount];
        itemStartY = new short[itemCount];
        itemWidths = new short[itemCount];
        itemHeights = new short[itemCount];

        for (int i = 0; i < itemCount; i++) {
            itemStartX[i] = (short) renderer.getSequenceValue(cel, seq, i, 0);
            itemStartY[i] = (short) renderer.getSequenceValue(cel, seq, i, 1);
            itemWidths[i] = (short) renderer.getSequenceValue(cel, seq, i, 2);
            itemHeights[i] = (short) renderer.getSequenceValue(cel, seq, i, 3);
        }

        activeItem = 0;
        bounceIndex = 0;

        if (mode == 3) {
            segments = new Vector();

            int[] seg = new int[5];

            // The first segment starts between half a screen to the left and 0.
            seg[0] = context.randomInRange(-context.screenWidth / 2, 0);

            seg[4] = context.randomInRange(0, itemCount);
            seg[1] = baseY;
            seg[2] = renderer.getSequenceValue(cel, seq, seg[4], 2);
            seg[3] = renderer.getSequenceValue(cel, seq, seg[4], 3);

            segments.addElement(seg);

            // Two more segments are added, each refused if the items run out.
            appendSegment();
            appendSegment();
        }

        if (this.hasItemObjects) {
            itemViews = new Vector();

            for (int i = 0; i < itemCount; i++) {
                int x = computeX();
                ImageBuffer img = new ImageBuffer(renderer, itemWidths[i],
                        itemHeights[i], itemStartX[i], itemStartY[i]);

                int right = x + itemStartX[i] + itemWidths[i];
                int left = x + itemStartX[i];

                // Only items that start on screen are rendered now. update renders the rest when
                // they scroll in; mode 3 keeps its images, so it renders them all now.
                if (mode == 3 || right >= 0 && left < context.screenWidth) {
                    img.renderToImage(cel, seq, i);
                }

                itemViews.addElement(img);
            }

            // With cached images every paint path reads from itemViews, so these arrays are no
            // longer needed.
            itemStartX = null;
            itemStartY = null;
            itemWidths = null;
            itemHeights = null;
        }
    }
}
