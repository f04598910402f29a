/*
 * Keeps a fixed-capacity list of text labels with enabled flags and shows them as a scrolling
 * page. The cursor moves over enabled rows only and wraps at both ends. scrollTop is the first row
 * drawn, and drawPage draws up to pageSize enabled rows from it. Style 0 colours text through
 * Graphics; any other style passes the colour to TextUtils and reads the row height from the
 * shared assets.
 */
import javax.microedition.lcdui.Graphics;

public class TextMenu {
    public String[] labels;
    public boolean[] enabled;
    public int top;
    public int height;
    public int count;
    public int cursor;
    public int normalColor;
    public int style;
    private int capacity;
    public int selectedColor;
    public int rowHeight;
    public int pageSize;
    public int scrollTop;

    private GameScreen2 game;

    /**
     * A rowHeight of 0 or less takes the current font height.
     */
    public TextMenu(int top, int height, int rowHeight, int style, int normalColor,
            int selectedColor, int capacity) {
        this.top = top;
        this.height = height;

        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.style = style;

        game = GameScreen2.getSharedState();

        if (rowHeight <= 0) {
            if (style == 0) {
                this.rowHeight = game.fontHeight;
            } else {
                // In this style, normalColor is passed to setFontIndex.
                GameScreen2.getSharedState().assets.setFontIndex(normalColor);
                this.rowHeight = GameScreen2.getSharedState().assets.getLineHeight();
            }
        } else {
            this.rowHeight = rowHeight;
        }

        // The number of visible rows comes from the height. For example, height=200 with
        // 20-pixel rows gives a page of 10.
        pageSize = height / this.rowHeight;
        this.capacity = capacity;

        // With a capacity of 0 the arrays stay null, and addItem returns at once because count is
        // not below capacity.
        if (this.capacity > 0) {
            labels = new String[this.capacity];
            enabled = new boolean[this.capacity];
        }

        count = 0;
    }

    public void addItem(String item, boolean param) {
        if (count >= capacity) {
            return;
        }

        labels[count] = item;
        enabled[count] = param;
        count++;
    }

    public void setEnabled(int i, boolean param) {
        enabled[i] = param;
    }

    /**
     * Expects at least one enabled item, since the backward scan below stops only on an enabled
     * row.
     */
    public void moveUp() {
        int a = cursor;

        wrapScan:
        {
            if (--a < 0) {
                // wrapped to the end: scroll so the last page is shown
                a = count - 1;
                scrollTop = count - 1;
                int j = pageSize;

                if (count < pageSize) {
                    j = count;
                }

                // Walks back from the last row, counting enabled rows, so that the last page is
                // full. With 10 enabled rows and pageSize 4, it stops at scrollTop 6 and shows
                // rows 6-9.
                do {
                    if (j <= 1) {
                        break wrapScan;
                    }

                    if (enabled[scrollTop]) {
                        j--;
                    }

                    scrollTop--;
                } while (scrollTop >= 0);

                // If the walk passes the top, the whole list fits on one page.
                scrollTop = 0;
            }
        }

        // Steps back to the nearest enabled row, wrapping through the end of the list.
        while (!enabled[(a + count) % count]) {
            a = (a - 1 + count) % count;
        }

        cursor = a;

        if (cursor < scrollTop) {
            scrollTop = cursor;
        }
    }

    /**
     * Steps forward, with wrap, to the next enabled row. It resets scrollTop when the cursor wraps
     * to the first enabled row. Otherwise it scrolls by one enabled row only when the cursor falls
     * below the page.
     */
    public void moveDown() {
        int a = cursor;

        do {
            a %= count;
            a++;
        } while (!enabled[a % count]);

        cursor = a % count;

        int i = 0;

        // i counts the enabled rows above the cursor; 0 means the cursor wrapped to the first
        // enabled row.
        for (int j = 0; j < cursor; j++) {
            if (enabled[j]) {
                i++;
            }
        }

        if (i == 0) {
            scrollTop = cursor;
        }

        int fromCursor = 0;

        for (int j = cursor; j < count; j++) {
            if (enabled[j]) {
                fromCursor++;
            }
        }

        int j = 0;

        for (int k = scrollTop; k < count; k++) {
            if (enabled[k]) {
                j++;
            }
        }

        if (i >= pageSize) {
            if (j <= pageSize || fromCursor < 1) {
                return;
            }

            // j - fromCursor + 1 counts the enabled rows from scrollTop through the cursor. With
            // pageSize 4, 10 enabled rows, scrollTop 0 and cursor 4, it is 10-6+1=5, so the page
            // scrolls to 1.
            if (j - fromCursor + 1 <= pageSize) {
                return;
            }

            scrollTop += 1;

            do {
                if (!enabled[scrollTop]) {
                    scrollTop += 1;
                }
            } while (!enabled[scrollTop]);
        }
    }

    public String getLabel(int i) {
        return labels[i];
    }

    /**
     * Gives the cursor's position among enabled rows; flags {on, off, on} with cursor 2 give 1.
     */
    public int getEnabledIndex() {
        int j = 0;

        for (int i = 0; i < count; i++) {
            if (i == cursor) {
                return j;
            }

            if (enabled[i]) {
                j++;
            }
        }

        return j;
    }

    public void drawLabel(Graphics g, int i, int x, int y, int rp) {
        int a = normalColor;

        if (i == cursor) {
            a = selectedColor;
        }

        if (style == 0) {
            g.setColor(a);
            TextUtils.drawString(g, labels[i], x, y, rp, -1);
        } else {
            TextUtils.drawString(g, labels[i], x, y, rp, a);
        }
    }

    public void drawPage(Graphics g, int x, int rp) {
        int usedX = x;
        int usedY = top;
        int j = 0;

        // Disabled rows take no space, so the page shows up to pageSize enabled rows from
        // scrollTop.
        for (int i = scrollTop; i < count && j < pageSize
                && j < count; i++) {
            if (enabled[i]) {
                drawLabel(g, i, usedX, usedY, rp);
                usedY += rowHeight;
                j++;
            }
        }
    }
}
