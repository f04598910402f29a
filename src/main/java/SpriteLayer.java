/*
 * Holds sprites, each with an id and a position, plus groups of frame indices, all read from a
 * stream. Loading marks every sprite id as used in the ResourceLoader2 singleton. Later, getExtent
 * and draw fetch each sprite's Drawable from that singleton by id. Bits 13 and 14 of each stored
 * coordinate carry transform flags: wrapCoord removes them to get the position, and draw passes
 * them on to Drawable.draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer {
    private short[] spriteIds;
    private short[] xPositions;
    private short[] yPositions;
    public short[][] frameIndices;

    public void load(DataInputStream stream) throws IOException {
        ResourceLoader2 renderer = ResourceLoader2.getInstance();
        short spriteCount = TextUtils.readShort(stream);
        // If the count is zero or below, the arrays are not created, and getExtent and draw then
        // treat the layer as empty.
        if (spriteCount > 0) {
            spriteIds = new short[spriteCount];
            xPositions = new short[spriteCount];
            yPositions = new short[spriteCount];
        }
        for (int i = 0; i < spriteCount; i++) {
            spriteIds[i] = TextUtils.readShort(stream);
            xPositions[i] = TextUtils.readShort(stream);
            yPositions[i] = TextUtils.readShort(stream);
            renderer.markUsed(spriteIds[i]);
        }
        // A group count of 0 leaves frameIndices unassigned; a group whose size is 0 stays null
        // within it.
        int groupCount = stream.read();
        if (groupCount > 0) {
            frameIndices = new short[groupCount][];
            for (int g = 0; g < groupCount; g++) {
                int groupSize = stream.read();
                if (groupSize > 0) {
                    frameIndices[g] = new short[groupSize];
                    for (int i = 0; i < groupSize; i++) {
                        frameIndices[g][i] = TextUtils.readShort(stream);
                    }
                }
            }
        }
    }

    /**
     * Edges 0 and 1 give the smallest x and y. Edges 2 and 3 give the bounding width and height:
     * the furthest right or bottom sprite edge minus the smallest x or y. Any other edge returns
     * -1.
     */
    public int getExtent(int edge) {
        if (spriteIds == null || spriteIds.length == 0) {
            return 0;
        }
        ResourceLoader2 renderer = ResourceLoader2.getInstance();
        int result = -1;
        switch (edge) {
            case 0 -> {
                result = wrapCoord(xPositions[0]);
                for (int i = 1; i < xPositions.length; i++) {
                    if (wrapCoord(xPositions[i]) < result) {
                        result = wrapCoord(xPositions[i]);
                    }
                }
            }
            case 1 -> {
                result = wrapCoord(yPositions[0]);
                for (int i = 1; i < yPositions.length; i++) {
                    if (wrapCoord(yPositions[i]) < result) {
                        result = wrapCoord(yPositions[i]);
                    }
                }
            }
            case 2 -> {
                int rightEdge = 0;
                for (int i = 0; i < spriteIds.length; i++) {
                    Drawable drawable = (Drawable) renderer.getResource(spriteIds[i]);
                    int right = wrapCoord(xPositions[i]) + drawable.getWidth();
                    // The check on i == 0 seeds the maximum from the first sprite, so an edge
                    // below 0 still counts.
                    if (i == 0 || right > rightEdge) {
                        rightEdge = right;
                    }
                }
                // Sprites at x 10 width 20 and at x 40 width 5 give a right edge of 45, so the
                // width is 45 - 10 = 35.
                result = rightEdge - getExtent(0);
            }
            case 3 -> {
                int bottomEdge = 0;
                for (int i = 0; i < spriteIds.length; i++) {
                    Drawable drawable = (Drawable) renderer.getResource(spriteIds[i]);
                    int bottom = wrapCoord(yPositions[i]) + drawable.getHeight();
                    if (i == 0 || bottom > bottomEdge) {
                        bottomEdge = bottom;
                    }
                }
                result = bottomEdge - getExtent(1);
            }
        }
        return result;
    }

    public void draw(Graphics g, int x, int y) {
        if (spriteIds == null || spriteIds.length == 0) {
            return;
        }
        ResourceLoader2 renderer = ResourceLoader2.getInstance();
        for (int i = 0; i < spriteIds.length; i++) {
            // bits 13-14 of each stored coordinate carry the transform flags
            byte flags = (byte)((xPositions[i] & 0x6000) >>> 11 | (yPositions[i] & 0x6000) >>> 13);
            short posX = wrapCoord(xPositions[i]);
            short posY = wrapCoord(yPositions[i]);
            Drawable drawable = (Drawable) renderer.getResource(spriteIds[i]);
            drawable.draw(g, x + posX, y + posY, flags);
        }
    }

    /**
     * A non-negative value keeps its low 13 bits, giving 0 to 8191. A negative value keeps its low
     * 13 bits with every higher bit set, giving -8192 to -1; for example, 0x9FFB becomes -5.
     */
    private short wrapCoord(short value) {
        return value >= 0 ? (short)(value & 8191) : (short)(value | 24576);
    }
}
