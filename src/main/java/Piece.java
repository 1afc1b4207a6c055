/*
 * A map building on one tile: mine, village, factory or headquarters, owned by side 0, 1 or 2 as
 * named by the SIDE_ constants. load decodes its position, two sprite frames, type and side from
 * level data and fills energy to the type's maximum; recalc must follow any energy change so the
 * cached displayLevel shown by draw stays current. Factories and headquarters with energy left can
 * place new units on a free neighbouring tile of a shared roster grid, indexed [col][row], where
 * -1 marks a free cell.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Piece {
    public byte column;
    public byte row;
    public byte offsetX;
    public byte offsetY;
    public short spriteA;
    public short frameA;
    public short spriteB;
    public short frameB;
    public byte pieceType;
    public byte side;
    public short energy;
    public short maxEnergy;
    public byte extra;
    /**
     * Energy scaled to 0 to 9, cached by recalc for drawing.
     */
    public int displayLevel;
    public static final byte TYPE_MINE = 0;
    public static final byte TYPE_VILLAGE = 1;
    public static final byte TYPE_FACTORY = 2;
    public static final byte TYPE_HEADQUARTERS = 3;
    public static final int SIDE_NEUTRAL = 0;
    public static final int SIDE_ENEMY = 1;
    public static final int SIDE_PLAYER = 2;

    public void load(LeTextReader reader, SpriteBank sprites) throws IOException {
        // Column, row and drawing offsets are packed into one short
        int packed = reader.readLeShort();
        // Bits 0-4 are the column, 5-9 the row, 10-12 and 13-15 the negated x and y offsets; 1091
        // gives column 3, row 2, offsetX -1, offsetY 0.
        column = (byte) (packed & 31);
        row = (byte) (packed >> 5 & 31);
        offsetX = (byte) -(packed >> 10 & 7);
        offsetY = (byte) -(packed >> 13 & 7);
        spriteA = (short) sprites.indexOfId(reader.readRawByte());
        frameA = (short) sprites.frameIndex(spriteA, reader.readRawByte());
        spriteB = (short) sprites.indexOfId(reader.readRawByte());
        frameB = (short) sprites.frameIndex(spriteB, reader.readRawByte());
        int flags = reader.readSignedByte();
        // Bits 0-2 hold the type and bits 3-4 the side.
        pieceType = (byte) (flags & 7);
        side = (byte) (flags >> 3 & 3);
        // Headquarters start at 1000, factories at 500 and other types at 100, and maxEnergy takes
        // the same value, so every piece starts full.
        if (pieceType == TYPE_HEADQUARTERS) {
            energy = 1000;
        } else {
            if (pieceType == TYPE_FACTORY) {
                energy = 500;
            } else {
                energy = 100;
            }
        }
        maxEnergy = energy;
        recalc();
    }

    public void recalc() {
        // Integer scaling: 250 of 500 gives 5, while a full 500 of 500 gives 10, which is capped
        // to 9 so it stays one digit.
        displayLevel = energy * 10 / getMaxEnergy();
        if (displayLevel >= 10) {
            displayLevel = 9;
        }
    }

    public void draw(SpriteBank sprites, Graphics g, TileViewport vp) {
        if (!vp.containsTile(column, row)) {
            return;
        }
        // spriteA is drawn while energy is left, spriteB once it reaches zero or below.
        if (energy > 0) {
            sprites.drawFrame(spriteA, frameA, g, vp.tileToScreenX(column) + offsetX, vp.tileToScreenY(row) + offsetY);
        } else {
            sprites.drawFrame(spriteB, frameB, g, vp.tileToScreenX(column) + offsetX, vp.tileToScreenY(row) + offsetY);
        }
        String glyph = "";
        if (pieceType == TYPE_HEADQUARTERS) {
            glyph = "b";
        } else {
            if (pieceType == TYPE_FACTORY) {
                glyph = "f";
            } else {
                if (pieceType == TYPE_MINE) {
                    glyph = "g";
                } else {
                    if (pieceType == TYPE_VILLAGE) {
                        glyph = "v";
                    }
                }
            }
        }
        // The type letter, 9 pixels into the tile, uses glyph group 0 for side 2 and group 1 for
        // side 1; neutral pieces get none, and types above 3 get an empty string.
        if (side == 2) {
            sprites.drawText(glyph, g, vp.tileToScreenX(column) + 9, vp.tileToScreenY(row) + 9, 0);
        } else if (side == 1) {
            sprites.drawText(glyph, g, vp.tileToScreenX(column) + 9, vp.tileToScreenY(row) + 9, 1);
        }
        // Only factories and headquarters also show their displayLevel digit, at the tile's left
        // edge.
        if (pieceType == TYPE_HEADQUARTERS || pieceType == TYPE_FACTORY) {
            if (side == 2) {
                sprites.drawText(String.valueOf(displayLevel), g, vp.tileToScreenX(column), vp.tileToScreenY(row) + 9, 0);
            } else if (side == 1) {
                sprites.drawText(String.valueOf(displayLevel), g, vp.tileToScreenX(column), vp.tileToScreenY(row) + 9, 1);
            }
        }
    }

    /**
     * Only types 2 and 3 with energy left spawn a unit. It goes on a free neighbour (roster -1)
     * whose move cost does not exceed the movement of (unitType, unitLevel). Neighbours are
     * tested up, down, left, right, and a later match overwrites an earlier one, so right wins
     * over left, down and up.
     */
    public Unit spawnUnit(byte unitType, byte unitLevel, Level mapLevel, byte[][] roster, CellData cellData, SpriteBank sprites) {
        if (pieceType != TYPE_FACTORY && pieceType != TYPE_HEADQUARTERS) {
            return null;
        }
        if (energy <= 0) {
            return null;
        }
        int bestCol = -1;
        int bestRow = -1;
        if (row != 0) {
            if (roster[column][row - 1] == -1 && cellData.getMovement(unitType, unitLevel) >= mapLevel.getMoveCost(column, row - 1)) {
                bestCol = column;
                bestRow = row - 1;
            }
        }
        if (row != mapLevel.height - 1) {
            if (roster[column][row + 1] == -1 && cellData.getMovement(unitType, unitLevel) >= mapLevel.getMoveCost(column, row + 1)) {
                bestCol = column;
                bestRow = row + 1;
            }
        }
        if (column != 0) {
            if (roster[column - 1][row] == -1 && cellData.getMovement(unitType, unitLevel) >= mapLevel.getMoveCost(column - 1, row)) {
                bestCol = column - 1;
                bestRow = row;
            }
        }
        if (column != mapLevel.width - 1) {
            if (roster[column + 1][row] == -1 && cellData.getMovement(unitType, unitLevel) >= mapLevel.getMoveCost(column + 1, row)) {
                bestCol = column + 1;
                bestRow = row;
            }
        }
        // Roster codes differ from team for owned pieces: side 1 writes 2 and side 2 writes 1,
        // while side 0 writes 0. A factory at (5,5) with up and right both open places the unit at
        // (6,5).
        if (bestCol != -1 && bestRow != -1) {
            Unit unit = new Unit();
            unit.tileX = (byte) bestCol;
            unit.tileY = (byte) bestRow;
            switch (side) {
                case 0:
                    unit.team = 0;
                    roster[bestCol][bestRow] = 0;
                    break;
                case 1:
                    unit.team = 1;
                    roster[bestCol][bestRow] = 2;
                    break;
                case 2:
                    unit.team = 2;
                    roster[bestCol][bestRow] = 1;
                    break;
            }
            unit.moveType = unitType;
            unit.level = unitLevel;
            unit.createSprite(sprites, cellData);
            // New units come out marked as having acted.
            unit.acted = true;
            return unit;
        }
        return null;
    }

    /**
     * Manhattan distance in tiles, so (2,3) to (5,1) is 3 + 2 = 5.
     */
    public int distanceTo(Unit other) {
        return Math.abs(column - other.tileX) + Math.abs(row - other.tileY);
    }

    public int distanceTo(Piece other) {
        return Math.abs(column - other.column) + Math.abs(row - other.row);
    }

    /**
     * A neighbour counts only if its roster cell is -1 and its move cost is below 5. Only types 2
     * and 3 with energy left are checked.
     */
    public boolean canSpawn(byte[][] roster, Level mapLevel) {
        if (pieceType != TYPE_FACTORY && pieceType != TYPE_HEADQUARTERS) {
            return false;
        }
        if (energy <= 0) {
            return false;
        }
        // Returns true at the first passing neighbour, tested up, down, left, right; here the
        // upper bounds are fixed at 19 and the cost limit at 5, rather than the level size and
        // unit movement that spawnUnit uses.
        if (row > 0) {
            if (roster[column][row - 1] == -1 && mapLevel.getMoveCost(column, row - 1) < 5) {
                return true;
            }
        }
        if (row < 19) {
            if (roster[column][row + 1] == -1 && mapLevel.getMoveCost(column, row + 1) < 5) {
                return true;
            }
        }
        if (column > 0) {
            if (roster[column - 1][row] == -1 && mapLevel.getMoveCost(column - 1, row) < 5) {
                return true;
            }
        }
        if (column < 19) {
            if (roster[column + 1][row] == -1 && mapLevel.getMoveCost(column + 1, row) < 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same energy test that switches draw to spriteB and stops spawning.
     */
    public boolean isDead() {
        if (energy <= 0) {
            return true;
        }
        return false;
    }

    public short getMaxEnergy() {
        return maxEnergy;
    }

    /**
     * True when energy is at or above maxEnergy, as it is right after load.
     */
    public boolean isReady() {
        if (energy >= maxEnergy) {
            return true;
        }
        return false;
    }
}
