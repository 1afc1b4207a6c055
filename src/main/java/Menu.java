/*
 * A boxed list of text items with an animated cursor, drawn from eight border frames and driven by
 * key codes. Items are added and removed at runtime; selected is -1 while there are none, and the
 * navigation methods do nothing in that state. handleKey moves the selection with wraparound,
 * stepping over highlightIndex, and hands select presses to the MenuListener. paint draws
 * background, border, item text and cursor, in that order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {
    public boolean visible;
    /**
     * Eight frame refs, converted in place to {sprite index, frame index}: 0 to 3 are the
     * top-left, top-right, bottom-left and bottom-right corners, 4 and 6 the top and bottom edges,
     * 5 and 7 the left and right edges.
     */
    private int[][] spriteRefs;
    public int originX;
    public int originY;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    private Animation cursor;
    private Vector items;
    private MenuListener listener;
    private int selected;
    public int textOffsetX;
    public int textOffsetY;
    public int lineHeight;
    public int background;
    public int highlight = 9342864;
    /**
     * Item drawn in the highlight colour and skipped by handleKey; -1 means none.
     */
    public int highlightIndex = -1;
    public static final int PAD_X = 8;
    public static final int PAD_Y = 8;

    public Menu(SpriteBank sprites, int[][] frameRefs, int x, int y, int columnCount, int rowCount, int cursorId, int background) {
        visible = true;
        spriteRefs = frameRefs;
        // Turn sprite ids and frame ids into indices
        for (int i = 0; i < spriteRefs.length; ++i) {
            spriteRefs[i][0] = sprites.indexOfId(spriteRefs[i][0]);
            spriteRefs[i][1] = sprites.frameIndex(spriteRefs[i][0], spriteRefs[i][1]);
        }
        originX = x;
        originY = y;
        columns = columnCount;
        rows = rowCount;
        // Cell size comes from the top edge frame's width and the left edge frame's height.
        cellWidth = sprites.getFrameWidth(frameRefs[4][0], frameRefs[4][1]);
        cellHeight = sprites.getFrameHeight(frameRefs[5][0], frameRefs[5][1]);
        cursor = new Animation(cursorId, sprites);
        selected = -1;
        textOffsetX = 5;
        textOffsetY = 5;
        items = new Vector();
        this.background = background;
    }

    /**
     * Key -1 moves up and -2 down, both wrapping; -6 calls the listener, which must be set first.
     * With three items and highlightIndex 2, up from 0 wraps to 2 and then steps to 1.
     */
    public void handleKey(int keys, int key) {
        if (selected == -1) {
            return;
        }
        if (!visible) {
            return;
        }
        cursor.advance();
        if (key == -6) {
            listener.onSelect(this);
        } else if (key == -1) {
            --selected;
            if (selected < 0) {
                selected = items.size() - 1;
            }
            if (selected == highlightIndex) {
                --selected;
            }
            if (selected < 0) {
                selected = items.size() - 1;
            }
        } else if (key == -2) {
            ++selected;
            if (selected > items.size() - 1) {
                selected = 0;
            }
            if (selected == highlightIndex) {
                ++selected;
            }
            if (selected > items.size() - 1) {
                selected = 0;
            }
        }
    }

    public void paint(SpriteBank sprites, Graphics g) {
        if (!visible) {
            return;
        }
        // Clears any clip left by earlier drawFrame calls before filling the background.
        g.setClip(0, 0, 128, 128);
        g.setColor(background);
        // The background covers the cells plus PAD_X and PAD_Y on each side, hence the +16.
        g.fillRect(originX, originY, columns * cellWidth + 16, rows * cellHeight + 16);
        int x = originX;
        int y = originY;
        sprites.drawFrame(spriteRefs[0][0], spriteRefs[0][1], g, x, y);
        for (int col = 0; col < columns; ++col) {
            x += cellWidth;
            sprites.drawFrame(spriteRefs[4][0], spriteRefs[4][1], g, x, y);
        }
        x += cellWidth;
        sprites.drawFrame(spriteRefs[1][0], spriteRefs[1][1], g, x, y);
        x = originX;
        y = originY + 8 + rows * cellHeight;
        sprites.drawFrame(spriteRefs[2][0], spriteRefs[2][1], g, x, y);
        for (int col = 0; col < columns; ++col) {
            x += cellWidth;
            sprites.drawFrame(spriteRefs[6][0], spriteRefs[6][1], g, x, y);
        }
        x += cellWidth;
        sprites.drawFrame(spriteRefs[3][0], spriteRefs[3][1], g, x, y);
        x = originX;
        y = originY + 8;
        for (int row = 0; row < rows; ++row) {
            sprites.drawFrame(spriteRefs[5][0], spriteRefs[5][1], g, x, y);
            y += cellHeight;
        }
        x = originX + 8 + columns * cellWidth;
        y = originY + 8;
        for (int row = 0; row < rows; ++row) {
            sprites.drawFrame(spriteRefs[7][0], spriteRefs[7][1], g, x, y);
            y += cellHeight;
        }
        // Reset again, since drawFrame left the clip at the last border frame's rectangle and
        // would cut off the item text.
        g.setClip(0, 0, 128, 128);
        // Line height is recomputed on every paint from the current font, and the cursor position
        // depends on it.
        lineHeight = g.getFont().getHeight() + 1;
        x = originX + 8 + textOffsetX;
        y = originY + 8 + textOffsetY;
        for (int item = 0; item < items.size(); ++item) {
            if (item == highlightIndex) {
                g.setColor(highlight);
            } else {
                g.setColor(0);
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString((String) items.elementAt(item), x, y, 20);
            y += lineHeight;
        }
        if (selected == -1) {
            return;
        }
        x = originX;
        // The cursor sits in the left border column, level with the selected line.
        y = originY + 8 + textOffsetY + lineHeight * selected;
        cursor.draw(sprites, g, x, y);
    }

    public void addItem(String text) {
        // Every add resets the selection to the first item.
        selected = 0;
        items.addElement(text);
    }

    public void removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.removeElementAt(index);
        // Selection moves back one unless index 0 was removed or the first item is selected, and
        // becomes -1 when the list empties.
        if (items.size() <= 0) {
            selected = -1;
        } else if (index != 0 && selected > 0) {
            --selected;
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        if (selected >= 0 && selected <= items.size() - 1) {
            return selected;
        }
        return -1;
    }

    public String getSelectedItem() {
        if (selected >= 0 && selected <= items.size() - 1) {
            return (String) items.elementAt(selected);
        }
        return "";
    }

    /**
     * Clamps into range, so index 9 with four items gives 3; while nothing is selected it changes
     * nothing and returns -1. highlightIndex is not skipped here.
     */
    public int setSelectedIndex(int index) {
        if (selected == -1) {
            return -1;
        }
        selected = index;
        if (index < 0) {
            selected = 0;
        }
        if (index > items.size() - 1) {
            selected = items.size() - 1;
        }
        return selected;
    }
}
