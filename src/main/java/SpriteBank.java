/*
 * Keeps sprite sheets keyed by numeric id: a text list maps ids to image files, per-sprite frame
 * tables give each frame's source rectangle, and images are created and dropped on request. Calls
 * go in order: load, then loadFrames for each sprite (load can do this), then buildGlyphTables and
 * loadGroups, which translate ids through those tables, and loadImage before drawing that sprite.
 * Id lookups are linear scans that return -1 or null when nothing matches. drawFrame shows one
 * frame by clipping the whole sheet, and the text methods render glyph frames through it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteBank {
    private short[] ids;
    private String[] files;
    private Image[] images;
    /**
     * Per sprite, one row per frame: {frame id, source x, source y, width, height} within the
     * sheet.
     */
    private short[][][] frames;
    private short[][][] groupCells;
    private short[][] groupHeaders;
    /**
     * letterGlyphs[group][glyph] and symbolGlyphs[symbol] hold {sprite index, frame index} pairs.
     */
    private byte[][][] letterGlyphs;
    private byte[][] symbolGlyphs;
    public static final int GLYPH_WIDTH = 8;
    public static final int GLYPH_HEIGHT = 8;

    /**
     * Takes every glyph from sprite id 0: group 0 uses frame ids 0 to 35, group 1 uses 36 to 71
     * and the symbols 72 to 75, so group 1 glyph 2 is frame 38. Sprite 0's frames must already be
     * loaded.
     */
    public void buildGlyphTables() {
        int groupCount = 2;
        int letterCount = 36;
        int frameBase = 0;
        int spriteId = 0;
        letterGlyphs = new byte[groupCount][][];
        for (int group = 0; group < groupCount; ++group) {
            letterGlyphs[group] = new byte[letterCount][];
            for (int letter = 0; letter < letterCount; ++letter) {
                letterGlyphs[group][letter] = new byte[2];
                letterGlyphs[group][letter][0] = (byte) indexOfId(spriteId);
                letterGlyphs[group][letter][1] = (byte) frameIndex(letterGlyphs[group][letter][0], frameBase + letter);
            }
            frameBase += letterCount;
        }
        symbolGlyphs = new byte[4][];
        for (int symbol = 0; symbol < 4; ++symbol) {
            symbolGlyphs[symbol] = new byte[2];
            symbolGlyphs[symbol][0] = (byte) indexOfId(spriteId);
            symbolGlyphs[symbol][1] = (byte) frameIndex(symbolGlyphs[symbol][0], frameBase + symbol);
        }
    }

    public void load(String resourcePath, boolean loadAll) throws IOException {
        InputStream is = getClass().getResourceAsStream(resourcePath);
        LeTextReader reader = new LeTextReader(is);
        // A first pass only counts lines to size the arrays; a fresh stream is then opened to
        // parse from the start.
        int count = reader.countLines();
        reader.close();
        reader = new LeTextReader(getClass().getResourceAsStream(resourcePath));
        ids = new short[count];
        files = new String[count];
        images = new Image[count];
        frames = new short[count][][];
        String line = null;
        String[] entries = new String[2];
        int index = 0;
        try {
            // Reads "id, file" lines until the end or the first empty line
            while (true) {
                line = reader.readTextLine();
                if (line != null && !line.equals("")) {
                    // Splits at the first comma (char 44), trimming both halves; the parsed id is
                    // cast to short.
                    int comma = line.indexOf(44);
                    entries[0] = line.substring(0, comma).trim();
                    entries[1] = line.substring(comma + 1).trim();
                    ids[index] = (short) Integer.parseInt(entries[0]);
                    files[index] = entries[1];
                    ++index;
                    continue;
                }
                reader.close();
                break;
            }
        }
        catch (NumberFormatException e) {
        }
        if (loadAll) {
            // Directory of the list, through its last '/' (char 47), so sprite 7's table is looked
            // up beside the list as 7.sid.
            String sidTable = resourcePath.substring(0, resourcePath.lastIndexOf(47) + 1);
            for (int si = 0; si < ids.length; ++si) {
                String sidPath = sidTable + ids[si] + ".sid";
                InputStream sidIs = getClass().getResourceAsStream(sidPath);
                // Sprites without a table file are skipped and keep frames null; the probe stream
                // is closed because loadFrames opens its own.
                if (sidIs == null) continue;
                sidIs.close();
                loadFrames(ids[si], sidPath);
            }
        }
    }

    /**
     * When ids repeat, the first match wins.
     */
    public int indexOfId(int spriteId) {
        int idsLength = ids.length;
        for (int i = 0; i < idsLength; ++i) {
            if (ids[i] != spriteId) continue;
            return i;
        }
        return -1;
    }

    public void loadImage(int spriteId) throws IOException {
        int idx = indexOfId(spriteId);
        images[idx] = Image.createImage(files[idx]);
    }

    public void loadImages(int[] spriteIds) throws IOException {
        for (int i = 0; i < spriteIds.length; ++i) {
            loadImage(spriteIds[i]);
        }
    }

    public void loadAllImages() throws IOException {
        for (int i = 0; i < ids.length; ++i) {
            images[i] = Image.createImage(files[i]);
        }
    }

    public void releaseImage(int spriteId) {
        int idx = indexOfId(spriteId);
        images[idx] = null;
        // After the reference is dropped, requesting collection and yielding gives the runtime a
        // chance to free the image memory.
        System.gc();
        Thread.yield();
    }

    public void releaseImages(int[] spriteIds) {
        for (int i = 0; i < spriteIds.length; ++i) {
            releaseImage(spriteIds[i]);
        }
    }

    public void releaseAllImages() {
        for (int i = 0; i < ids.length; ++i) {
            images[i] = null;
        }
        System.gc();
        Thread.yield();
    }

    public void loadFrames(int spriteId, String filePath) throws IOException {
        int si = indexOfId(spriteId);
        InputStream is = getClass().getResourceAsStream(filePath);
        LeTextReader reader = new LeTextReader(is);
        // The stream holds a frame count, then per frame an id followed by four readLeShort
        // values: source x, source y, width, height.
        int frameCount = reader.read();
        frames[si] = new short[frameCount][];
        for (int i = 0; i < frameCount; ++i) {
            frames[si][i] = new short[5];
            frames[si][i][0] = (short) reader.read();
            frames[si][i][1] = reader.readLeShort();
            frames[si][i][2] = reader.readLeShort();
            frames[si][i][3] = reader.readLeShort();
            frames[si][i][4] = reader.readLeShort();
        }
        reader.close();
    }

    public int frameIndex(int spriteIdx, int frameId) {
        for (int i = 0; i < frames[spriteIdx].length; ++i) {
            if (frames[spriteIdx][i][0] != frameId) continue;
            return i;
        }
        return -1;
    }

    public int getFrameWidth(int spriteIdx, int frameIdx) {
        return frames[spriteIdx][frameIdx][3];
    }

    public int getFrameHeight(int spriteIdx, int frameIdx) {
        return frames[spriteIdx][frameIdx][4];
    }

    public void drawFrame(int spriteIdx, int frameIdx, Graphics g, int screenX, int screenY) {
        // Clips to the frame's size at the target, then draws the whole sheet shifted by the
        // frame's source offset; a 16x16 frame at source (32,16) drawn at (10,20) puts the sheet
        // at (-22,4). The clip stays set afterwards.
        g.setClip(screenX, screenY, frames[spriteIdx][frameIdx][3], frames[spriteIdx][frameIdx][4]);
        g.drawImage(images[spriteIdx], screenX - frames[spriteIdx][frameIdx][1], screenY - frames[spriteIdx][frameIdx][2], 20);
    }

    public void drawSprite(int spriteId, int frameId, Graphics g, int screenX, int screenY) {
        int si = indexOfId(spriteId);
        // Two id lookups on every call, where drawFrame takes the indices directly.
        drawFrame(si, frameIndex(si, frameId), g, screenX, screenY);
    }

    public void drawText(String text, Graphics g, int startX, int startY, int group) {
        char[] chars = text.toCharArray();
        int x = startX;
        int y = startY;
        for (int i = 0; i < chars.length; ++i) {
            drawChar(chars[i], g, x, y, group);
            // Advances 8 pixels per character, including characters drawChar skips, so spacing
            // stays fixed.
            x += 8;
        }
    }

    public void drawChar(char ch, Graphics g, int screenX, int screenY, int group) {
        // Only the low byte of the char is used.
        int code = ch & 0xFF;
        int glyphIdx = 0;
        // Letters and digits use the group's table, + - $ / the symbol table
        boolean lookupTable = true;
        // Lowercase a to z (codes 97 to 122) map to glyphs 0 to 25 and digits to 26 to 35, so '7'
        // (55) gives 33; any other character, capitals included, draws nothing.
        if (code >= 97 && code <= 122) {
            glyphIdx = code - 97;
        } else if (code >= 48 && code <= 57) {
            glyphIdx = code + -48 + 26;
        } else if (ch == '+') {
            glyphIdx = 0;
            lookupTable = false;
        } else if (ch == '-') {
            glyphIdx = 1;
            lookupTable = false;
        } else if (ch == '$') {
            glyphIdx = 2;
            lookupTable = false;
        } else if (ch == '/') {
            glyphIdx = 3;
            lookupTable = false;
        } else {
            return;
        }
        if (lookupTable) {
            drawFrame(letterGlyphs[group][glyphIdx][0], letterGlyphs[group][glyphIdx][1], g, screenX, screenY);
        } else {
            drawFrame(symbolGlyphs[glyphIdx][0], symbolGlyphs[glyphIdx][1], g, screenX, screenY);
        }
    }

    /**
     * Reads a skipped leading int, a group count, then per group an id, a cell count and two
     * header values, followed by cells of sprite id, frame id and three more values. Ids become
     * indices, so the frames of the sprites named here must be loaded first.
     */
    public void loadGroups(String filePath) throws IOException {
        InputStream is = getClass().getResourceAsStream(filePath);
        LeTextReader reader = new LeTextReader(is);
        int header = reader.readLeInt();
        int groupCount = reader.readLeInt();
        groupCells = new short[groupCount][][];
        groupHeaders = new short[groupCount][];
        for (int group = 0; group < groupCount; ++group) {
            int groupId = reader.read();
            int cellCount = reader.read();
            groupCells[group] = new short[cellCount][];
            groupHeaders[group] = new short[3];
            groupHeaders[group][0] = (short) groupId;
            groupHeaders[group][1] = (short) reader.readRawByte();
            groupHeaders[group][2] = (short) reader.readRawByte();
            for (int cell = 0; cell < cellCount; ++cell) {
                groupCells[group][cell] = new short[5];
                int spriteIdx = indexOfId(reader.read());
                groupCells[group][cell][0] = (short) spriteIdx;
                groupCells[group][cell][1] = (short) frameIndex(spriteIdx, reader.read());
                groupCells[group][cell][2] = reader.readByte();
                groupCells[group][cell][3] = reader.readByte();
                groupCells[group][cell][4] = reader.readByte();
            }
        }
        reader.close();
    }

    /**
     * Linear search on each header's id; null when no group has it.
     */
    public short[][] getGroupCells(int groupId) {
        int length = groupHeaders.length;
        for (int i = 0; i < length; ++i) {
            if (groupHeaders[i][0] != groupId) continue;
            return groupCells[i];
        }
        return null;
    }

    public short[] getGroupHeader(int groupId) {
        int length = groupHeaders.length;
        for (int i = 0; i < length; ++i) {
            if (groupHeaders[i][0] != groupId) continue;
            return groupHeaders[i];
        }
        return null;
    }

    public int getGroupCount() {
        return groupCells.length;
    }
}
