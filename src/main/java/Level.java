/*
 * Reads a map resource into a column-major tile grid and holds the map's animations, pieces and
 * units. load must run first: it fills width, height, tiles and the lists, translating sprite and
 * frame ids through the SpriteBank, so that bank's frame tables must already be loaded. draw picks
 * layers by flag bits through a TileViewport, and update steps every animation. The terrain id
 * kept in each cell drives the move cost and defence lookups in tables.stats and the attack bonus
 * lookup in grid.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Level {
    private SpriteBank bank;
    public int width;
    public int height;
    public TableLoader tables;
    public ByteGrid grid;
    /**
     * Indexed [col][row]; each cell holds sprite index, frame index and terrain id, in that order.
     */
    public byte[][][] tiles;
    /**
     * One {x, y} pair per animation, each twice the stored value, so a stored 40 becomes 80; the
     * viewport treats them as map coordinates.
     */
    public short[][] animOffsets;
    public Animation[] animations;
    public Piece[] pieces;
    public Unit[] units;
    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;
    /**
     * Bit values tested by draw's flags argument.
     */
    public static final int LAYER_TERRAIN = 1;
    public static final int LAYER_ANIMATIONS = 2;
    public static final int VIEW_TILES_WIDTH = 20;
    public static final int VIEW_TILES_HEIGHT = 20;

    public Level(SpriteBank bank, TableLoader tables, ByteGrid grid) {
        this.bank = bank;
        this.tables = tables;
        this.grid = grid;
    }

    public void load(String path, CellData catalog) throws IOException {
        InputStream is = getClass().getResourceAsStream(path);
        LeTextReader reader = new LeTextReader(is);
        // Leading int is read only to move past it.
        int header = reader.readLeInt();
        width = reader.readSignedByte();
        height = reader.readSignedByte();
        // The file lists cells row by row, but the array is allocated column first so lookups use
        // [col][row].
        tiles = new byte[width][][];
        int line = 0;
        for (line = 0; line < width; ++line) {
            tiles[line] = new byte[height][];
        }
        for (line = 0; line < height; ++line) {
            for (int col = 0; col < width; ++col) {
                tiles[col][line] = new byte[3];
                tiles[col][line][0] = (byte) bank.indexOfId(reader.readRawByte());
                tiles[col][line][1] = (byte) bank.frameIndex(tiles[col][line][0], reader.readRawByte());
                int flags = reader.readRawByte();
                // Only the low four bits become the terrain id, 0 to 15; flags 0x23 yields 3.
                tiles[col][line][2] = (byte) (flags & 0xF);
            }
        }
        byte animCount = reader.readSignedByte();
        animOffsets = new short[animCount][];
        animations = new Animation[animCount];
        for (int i = 0; i < animCount; ++i) {
            animOffsets[i] = new short[2];
            animOffsets[i][0] = (short) (reader.readRawByte() * 2);
            animOffsets[i][1] = (short) (reader.readRawByte() * 2);
            animations[i] = new Animation(reader.readRawByte(), bank);
        }
        byte pieceCount = reader.readSignedByte();
        pieces = new Piece[pieceCount];
        for (int i = 0; i < pieceCount; ++i) {
            Piece piece = new Piece();
            piece.load(reader, bank);
            pieces[i] = piece;
        }
        // Skips a block not used here, four times the count read just before it, so a count of 3
        // skips 12.
        reader.skip(4 * reader.readSignedByte());
        byte unitCount = reader.readSignedByte();
        units = new Unit[unitCount];
        for (int i = 0; i < unitCount; ++i) {
            Unit unit = new Unit();
            unit.readFrom(reader, bank, catalog);
            units[i] = unit;
        }
        reader.close();
    }

    public void update(int cameraX, int cameraY) {
        updateAnimations(cameraX, cameraY);
    }

    public void draw(Graphics g, TileViewport vp, int flags) {
        if ((flags & 1) != 0) {
            drawTerrain(g, vp);
        }
        if ((flags & 2) != 0) {
            drawAnimations(g, vp);
        }
    }

    /**
     * Every animation advances one step per call, wherever it is on the map.
     */
    private void updateAnimations(int cameraX, int cameraY) {
        for (int i = 0; i < animOffsets.length; ++i) {
            animations[i].advance();
        }
    }

    private void drawTerrain(Graphics g, TileViewport vp) {
        // Column and row bounds are inclusive, so the last visible tile is drawn too.
        for (int col = vp.getFirstCol(); col <= vp.getLastCol(); ++col) {
            for (int row = vp.getFirstRow(); row <= vp.getLastRow(); ++row) {
                bank.drawFrame(tiles[col][row][0], tiles[col][row][1], g, vp.tileToScreenX(col), vp.tileToScreenY(row));
            }
        }
    }

    private void drawAnimations(Graphics g, TileViewport vp) {
        for (int i = 0; i < animOffsets.length; ++i) {
            // Animations whose box misses the viewport are skipped before drawing.
            if (!vp.intersects(animOffsets[i][0], animOffsets[i][1], animations[i].getWidth(), animations[i].getHeight())) continue;
            animations[i].draw(bank, g, vp.toScreenX(animOffsets[i][0]), vp.toScreenY(animOffsets[i][1]));
        }
    }

    /**
     * The row of tables.stats is the cell's terrain id; column 0 is the move cost and column 1,
     * below, the defence.
     */
    public byte getMoveCost(int col, int row) {
        return tables.stats[tiles[col][row][2]][0];
    }

    public byte getDefence(int col, int row) {
        return tables.stats[tiles[col][row][2]][1];
    }

    /**
     * Attack bonus in percent, looked up by the unit's terrain id and its moveType.
     */
    public byte getAttackBonus(Unit unit) {
        return grid.get(tiles[unit.tileX][unit.tileY][2], unit.moveType);
    }

    public byte getTileId(int col, int row) {
        return tiles[col][row][2];
    }

    public byte getTileSprite(int col, int row) {
        return tiles[col][row][0];
    }

    public byte getTileFrame(int col, int row) {
        return tiles[col][row][1];
    }
}
