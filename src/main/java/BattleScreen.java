/*
 * Runs one mission of a turn-based tile battle between team 2, which is steered by keys, and team
 * 1, which is planned by code. The constructor loads the map, units and script text, update
 * advances a numbered state machine once per frame, and paint draws whatever the current state
 * shows. Menu choices reach onSelect, while runEnemyTurn and the pick helpers plan team 1 one unit
 * per frame. Units live in three Vectors by team, buildings are the map's own pieces, and the
 * occupancy grid mirrors unit tiles and is rebuilt by refreshOccupancy after moves, spawns and
 * removals. Each frame ends with a win check on both sides' TYPE_HEADQUARTERS buildings.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The inherited state field is the single switch value for both update and paint. The inherited
 * game field reaches the engine for key mapping, saving and screen changes. Implementing
 * MenuListener lets every Menu built in initMenus hand its chosen item to onSelect.
 */
public class BattleScreen  extends Entity implements MenuListener
{
	/**
	 * Seeded from the clock, so the unit types bought in state 17 differ from run to run.
	 * rollRandomUnit is its only user.
	 */
	private Random random = new Random(System.currentTimeMillis());
	private SpriteBank sprites;
	private TileViewport camera;
	private Level gameMap;
	/**
	 * The same array object as gameMap.pieces, so changes to a Piece's side, energy or type are
	 * seen both here and by the map.
	 */
	private Piece[] buildings;
	/**
	 * Team 1 units. runEnemyTurn walks this list in order through findIdleUnit, and state 23
	 * removes a defeated unit from it.
	 */
	private Vector enemyUnits;
	private Vector playerUnits;
	/**
	 * Team 0 units. They are drawn, updated and marked in occupancy, but they get no turn: neither
	 * resetUnitFlags nor runEnemyTurn reads this list, and removeDeadUnits does not sweep it.
	 */
	private Vector fixedUnits;
	private CellData unitCatalog;
	private TerrainMatrix combatRules;
	private Player cursor;
	/**
	 * Team 1's purse. State 17 spends it on spawns, and addIncome(1) refills it at the start of
	 * each team-1 turn.
	 */
	private int enemyGold;
	/**
	 * Team 2's purse, which drawHud shows. The shop and the spell spend it, and addIncome(2) adds
	 * to it when state 18 starts a new team-2 turn.
	 */
	private int gold;
	/**
	 * Unit limits per team. recountCap replaces them during construction and after captures, so
	 * the literal starting values never take effect.
	 */
	private int enemyCap;
	private int playerCap;
	/**
	 * Per-tile occupant codes indexed [column][row], sized to the map's width by height. -1 marks
	 * an empty tile. refreshOccupancy writes 0 for team 0, 1 for team 1 and 2 for team 2. Path
	 * planning, spawning and the spawn check all read it, so it must be rebuilt whenever a unit
	 * moves, appears or is removed.
	 */
	private byte[][] occupancy;
	/**
	 * Tiles the active team-2 unit may move to, filled by findPath when the move item is chosen.
	 * State 4 accepts a destination only if inMoveRange finds it here.
	 */
	private Vector moveRange;
	/**
	 * Tiles within attack reach of activeUnit. getReachable replaces it when team 2 picks the
	 * attack item and again in every pickBestUnit or pickBestBuilding call. State 8 and
	 * drawAttackRange therefore see whatever range the last caller set.
	 */
	private Vector attackRange;
	private int moveIconSprite;
	private int moveIconFrame;
	private int attackIconSprite;
	private int attackIconFrame;
	/**
	 * Reused buffer of team-2 units in reach. collectTargets clears and refills it before
	 * pickBestUnit scores it.
	 */
	private Vector candidates;
	private Vector attackTargets;
	/**
	 * Unit being attacked. When it is non-null, states 10 and 16 and drawAttackEffect use it, and
	 * the building in chosenBuilding is used only while this is null.
	 */
	private Unit selectedUnit;
	/**
	 * Unit currently acting. It is the team-2 unit chosen on the map, the team-1 unit picked by
	 * findIdleUnit, or, on the info screen, whatever unit stands under the cursor. Attacks,
	 * captures, repairs and level-ups all act through it.
	 */
	private Unit activeUnit;
	/**
	 * Tile the unit left in state 4. It is kept so that cancelling the action menu in state 6 can
	 * put the unit back.
	 */
	private Point savedPos;
	/**
	 * Tile a walk must reach. States 5 and 15 wait, with no time limit, until the active unit's
	 * tile equals it.
	 */
	private Point targetPos;
	/**
	 * Building whose build menu or shop is open. The info key also overwrites it with any building
	 * under the cursor.
	 */
	private Piece targetBuilding;
	/**
	 * Building being attacked. It is used only while selectedUnit is null.
	 */
	private Piece chosenBuilding;
	/**
	 * Tile id under the cursor when the info screen opened, with hoverX and hoverY holding that
	 * tile's position. A value of -1 makes drawUnitInfo skip the terrain part.
	 */
	private int hoverTerrain;
	private int hoverX;
	private int hoverY;
	private Menu unitMenu;
	private Menu moveMenu;
	private Menu attackMenu;
	private Menu buildMenu;
	private Menu endTurnMenu;
	private Menu statusBar;
	private int statX;
	private int statY;
	private int listX;
	private int listY;
	/**
	 * Shop list position. shopIndex is the selected catalog column, shopScroll is the first column
	 * shown and shopRows is how many rows fit. handleShopKey keeps shopScroll <= shopIndex <=
	 * shopScroll + shopRows - 1.
	 */
	private int shopIndex;
	private int shopScroll;
	private int shopRows;
	private Animation selectionCursor;
	private int rowHeight;
	private Menu infoPanelA;
	private Menu infoPanelB;
	private Animation scrollUp;
	private Animation scrollDown;
	/**
	 * State to go back to. onSelect stores 3 or 6 here before entering state 8, so the back key in
	 * targeting reopens the menu it came from. State 28 also jumps to this value.
	 */
	private int returnState;
	/**
	 * Key filter state for update. keyLock arms the next accepted key, and keyRepeat counts held
	 * frames against keyRepeatLimit to pace repeats.
	 */
	private boolean keyLock = false;
	private int keyRepeat = 0;
	private int keyRepeatLimit = 1;
	/**
	 * Cleared by startEffect each time an attack effect begins.
	 */
	private int pendingTick;
	/**
	 * Frame counters. turnTimer times the turn banners in states 13 and 18, animTimer times
	 * level-ups, unitAnimTimer times removals and the spell's aftermath, and endTimer times the
	 * result delay.
	 */
	private int turnTimer;
	private int animTimer;
	private int unitAnimTimer;
	private int endTimer;
	/**
	 * Mission number from the constructor. It selects the map resource and the script entry. When
	 * it equals GameEngine.MAX_LEVEL, a win leads to the ending text.
	 */
	private int missionNo;
	/**
	 * Blink control for range markers. States 4, 8 and 29 flip blinkOn every second frame, and the
	 * marker draw methods return early while it is false.
	 */
	private int toggleTicks;
	private boolean blinkOn;
	private Animation attackEffect;
	private TableLoader terrainData;
	private ByteGrid attackBonus;
	private short leftPanelSprite;
	private short leftPanelFrame;
	private Point leftPanelPos;
	private short rightPanelSprite;
	private short rightPanelFrame;
	private Point rightPanelPos;
	/**
	 * Script text split into fixed-width lines for states 26 and 32. textY is the pixel row of the
	 * top drawn line, pageTop is that line's index, charsPerLine is the split width, visibleLines
	 * is how many lines drawTextPage draws, scrollSpeed is the pixels moved per frame and
	 * fontHeight is the line spacing.
	 */
	private String[] pageLines;
	private int introTicks;
	private int textY;
	private int pageTop;
	private int charsPerLine;
	private int visibleLines;
	private int scrollSpeed;
	private int fontHeight;
	/**
	 * Outcome shown in state 27: 1 when team 2 has won, 2 when team 1 has. missionWon is true only
	 * when team 2 wins on mission GameEngine.MAX_LEVEL.
	 */
	private int resultType;
	private boolean missionWon;
	private int turnNumber;
	/**
	 * One-line banner. drawMessage draws messages[0] over messageBox in messageColor, and the
	 * banner states call it.
	 */
	private Menu messageBox;
	private int messageColor;
	private String[] messages;
	/**
	 * State 28 counts waitTicks up and leaves once the count passes waitLimit, which takes
	 * waitLimit + 1 frames.
	 */
	private int waitTicks;
	private int waitLimit;
	/**
	 * Spell area: floodArea around the target tile with radius unitRange, plus the target tile
	 * itself. effects holds one Animation per tile in the same order, effectsSpawned counts how
	 * many have been created, and effectId is their sprite id.
	 */
	private Vector reachable;
	private int unitRange;
	private int effectsSpawned;
	private Vector effects;
	private int effectId;
	/**
	 * Spell timers. spawnTicks paces new effects in state 30, and pauseTicks is zeroed when the
	 * spell is cast and again when it resolves.
	 */
	private int pauseTicks;
	private int spawnTicks;
	/**
	 * Tile for which reachable was last computed, so state 29 reruns floodArea only when the
	 * cursor moves.
	 */
	private Point selectedPos;
	/**
	 * Lift in pixels of the level-up text. State 21 adds levelUpSpeed to it each frame.
	 */
	private int levelUpOffset;
	private int levelUpSpeed;

	/**
	 * State numbers. update and paint switch on the bare literals rather than on these names, so
	 * changing a value here also means changing both case lists. STATE_ENDING is 32, placed after
	 * the magic states.
	 */
	public static final int STATE_MAP = 1;
	public static final int STATE_UNIT_MENU = 2;
	public static final int STATE_MOVE_MENU = 3;
	public static final int STATE_MOVE_PATH = 4;
	public static final int STATE_WALK = 5;
	public static final int STATE_ATTACK_MENU = 6;
	public static final int STATE_BUILD_MENU = 7;
	public static final int STATE_TARGET = 8;
	public static final int STATE_WAIT = 9;
	public static final int STATE_EFFECT = 10;
	public static final int STATE_SHOP = 11;
	public static final int STATE_END_MENU = 12;
	public static final int STATE_ENEMY_TURN = 13;
	public static final int STATE_ENEMY_MOVE = 14;
	public static final int STATE_ENEMY_WALK = 15;
	public static final int STATE_ENEMY_ATTACK = 16;
	public static final int STATE_ENEMY_BUILD = 17;
	public static final int STATE_ENEMY_END = 18;
	public static final int STATE_LEVEL_UP = 19;
	public static final int STATE_LEVEL_UP_WAIT = 20;
	public static final int STATE_PLAYER_LEVEL_UP = 21;
	public static final int STATE_ENEMY_LEVEL_UP = 22;
	public static final int STATE_ENEMY_UNIT_DOWN = 23;
	public static final int STATE_PLAYER_UNIT_DOWN = 24;
	public static final int STATE_INFO = 25;
	public static final int STATE_TEXT = 26;
	public static final int STATE_RESULT = 27;
	public static final int STATE_MESSAGE = 28;
	public static final int STATE_ENDING = 32;
	public static final int STATE_MAGIC_SETUP = 29;
	public static final int STATE_MAGIC_EFFECT = 30;
	public static final int STATE_MAGIC_DONE = 31;
	public static final int MOVE_ACTION = 1;
	public static final int ATTACK_ACTION = 2;
	public static final int BUILD_ACTION = 6;
	public static final int OCCUPY_ACTION = 2;
	public static final int REPAIR_ACTION = 1;
	/**
	 * Gold paid per TYPE_MINE building in addIncome, on top of a flat 100 per turn.
	 */
	public static final int UNIT_INCOME = 200;
	public static final int CURSOR_STEP = 5;
	public static final int TILE_SIZE = 44;
	public static final int HUD_MARGIN = 5;
	public static final int MENU_HEIGHT = 25;
	public static final int MENU_GAP = 15;
	public static final int LIST_ROWS = 10;
	/**
	 * Frames the turn banner stays up before states 13 and 18 move on.
	 */
	public static final int MESSAGE_TICKS = 10;
	/**
	 * Animation wait for states 21 to 24 and 31. Their timers must pass this value, so each waits
	 * 11 frames.
	 */
	public static final int ANIM_TICKS = 10;
	public static final int PANEL_WIDTH = 20;
	public static final int PANEL_GAP = 5;
	/**
	 * Gold charged when the spell is cast in state 29. The build menu enters spell targeting only
	 * when gold covers this amount.
	 */
	public static final int MAGIC_COST = 2000;
	
	/**
	 * The order of steps matters. occupancy is sized from the loaded map before loadUnits marks
	 * it, buildings is set before recountCap counts it, and charsPerLine and fontHeight are set
	 * before the script text is split. The screen starts in state 26, the scrolling mission text,
	 * with the camera on team 2's TYPE_HEADQUARTERS building if one exists.
	 */
	public BattleScreen(GameEngine eng, SpriteBank sb, TableLoader tl, ByteGrid dmg, CellData cd, TerrainMatrix cm, int mis)
	{
	     super(eng);
	     this.sprites = sb;
	     this.terrainData = tl;
	     this.attackBonus = dmg;
	     this.missionNo = mis;
	     this.gameMap = new Level(sb, tl, dmg);
	     // An IOException from the map load is caught and ignored, and construction continues with
	     // whatever the Level then holds.
	     try {
	         this.gameMap.load("/mission" + mis + "_1.map", cd);
	     } catch (IOException ie) {
	     }
	     // Every tile starts at -1, the empty code, before loadUnits marks the starting units.
	     this.occupancy = new byte[this.gameMap.width][];
	     for (int i = 0; i < this.occupancy.length; i++) {
	         this.occupancy[i] = new byte[this.gameMap.height];
	         for (int j = 0; j < this.gameMap.height; j++) {
	             this.occupancy[i][j] = -1;
	         }
	     }
	     this.unitCatalog = cd;
	     this.combatRules = cm;
	     // Shares the map's array, so pieces changed by captures and attacks stay in step with the
	     // map.
	     this.buildings = this.gameMap.pieces;
	     this.enemyUnits = new Vector(20);
	     this.playerUnits = new Vector(20);
	     this.fixedUnits = new Vector(20);
	     this.loadUnits(this.gameMap.units);
	     this.camera = new TileViewport(this.gameMap.width, this.gameMap.height);
	     this.cursor = new Player(24, sb, this.camera, this.gameMap.width, this.gameMap.height);
	     // Both sides open with 1000 gold. recountCap at once overwrites the caps set here with 6
	     // plus 2 per TYPE_VILLAGE building owned. With 2 such buildings, a side may field 10
	     // units.
	     this.enemyGold = 1000;
	     this.gold = 1000;
	     this.enemyCap = 16;
	     this.playerCap = 8;
	     this.recountCap(2);
	     this.recountCap(1);
	     this.moveRange = new Vector();
	     this.attackRange = new Vector();
	     // Move and attack markers use frames 0 and 1 of the sprite with id 3. The bottom panels
	     // use frames 6 and 7 of the same sprite.
	     this.moveIconSprite = sb.indexOfId(3);
	     this.moveIconFrame = sb.frameIndex(this.moveIconSprite, 0);
	     this.attackIconSprite = sb.indexOfId(3);
	     this.attackIconFrame = sb.frameIndex(this.attackIconSprite, 1);
	     this.candidates = new Vector();
	     this.attackTargets = new Vector();
	     this.selectedUnit = null;
	     this.activeUnit = null;
	     this.hoverTerrain = -1;
	     this.savedPos = new Point(0, 0);
	     this.targetPos = new Point(0, 0);
	     this.keyLock = false;
	     this.initMenus();
	     this.statX = 30;
	     this.statY = 20;
	     this.listX = 20;
	     this.listY = 40;
	     this.shopIndex = 0;
	     this.shopScroll = 0;
	     this.shopRows = 4;
	     this.selectionCursor = new Animation(19, sb);
	     this.rowHeight = 10;
	     this.returnState = 0;
	     this.leftPanelSprite = (short)sb.indexOfId(3);
	     this.leftPanelFrame = (short)sb.frameIndex(this.leftPanelSprite, 6);
	     this.leftPanelPos = new Point(10, 111);
	     this.rightPanelSprite = (short)sb.indexOfId(3);
	     this.rightPanelFrame = (short)sb.frameIndex(this.leftPanelSprite, 7);
	     // The right panel is shifted left by its own width so that its right edge lands at x 118.
	     // A 30-pixel frame is therefore drawn from x 88.
	     this.rightPanelPos = new Point(118 - sb.getFrameWidth(this.rightPanelSprite, this.rightPanelFrame), 111);
	     this.scrollUp = new Animation(20, sb);
	     this.scrollDown = new Animation(21, sb);
	     this.introTicks = 0;
	     this.textY = 128;
	     this.pageTop = 0;
	     this.charsPerLine = 8;
	     this.scrollSpeed = 4;
	     // fontHeight sets the text line spacing. visibleLines covers the 128-pixel screen plus
	     // one line, so a line half scrolled off the top still leaves the bottom filled. With a
	     // 13-pixel font that is 128 / 13 + 1 = 10 lines.
	     this.fontHeight = Font.getFont(0, 0, 0).getHeight();
	     this.visibleLines = 128 / this.fontHeight + 1;
	     try {
	         // Reads script entry number mis. A read failure is only printed.
	         this.loadMissionText("/scripts.txt", mis);
	     } catch (IOException ie) {
	         ie.printStackTrace();
	     }
	     this.turnNumber = 1;
	     this.waitTicks = 0;
	     this.waitLimit = 20;
	     this.unitRange = 1;
	     this.effectId = 23;
	     this.selectedPos = new Point(0, 0);
	     this.effects = new Vector();
	     // One shared attack effect serves every attack, and startEffect rewinds it before each
	     // use.
	     this.attackEffect = new Animation(22, sb, 2);
	     this.levelUpOffset = 0;
	     this.levelUpSpeed = 2;
	     this.keyLock = false;
	     // startGame sets state 26 again after placing the camera, so the intro text always runs
	     // first.
	     this.state = 26;
	     this.startGame();
	}
	
	/**
	 * Advances one frame. The first switch filters key, the second runs the current state with the
	 * filtered key, and the closing block checks whether either side has won. A key of 0 means no
	 * key this frame.
	 */
	public void update(int dt, int key)
	{
	     // Debounce the soft keys and throttle held keys depending on the state
	     switch (this.state) {
	         // In cursor states, direction keys pass every frame. A soft key passes only when
	         // keyLock was set by a frame without one. For frames 0, -6, -6, the first -6 passes
	         // and the second is swallowed, so one press confirms once.
	         case 1:                 
	         case 4: 
	         case 8: 
	         case 29: 
	             if (key == -6 || key == -7) {
	                 if (this.keyLock) {
	                     this.keyLock = false;
	                 } else {
	                     key = 0;
	                 }
	             } else {
	                 this.keyLock = true;
	             } break;
	         // In menu and animation states, a key passes only after a frame with no key has armed
	         // keyLock. A held direction key then repeats every third frame. The first frame
	         // passes; on the second, keyRepeat counts to 1; on the third, it passes
	         // keyRepeatLimit, re-arms the lock and is swallowed; the fourth passes. A held soft
	         // key never repeats.
	         default:
	             if (key != 0)
	             {
	                 if (this.keyLock) {
	                     this.keyLock = false;
	                 } else {
	                     if (key != -6 && key != -7)
	                     {
	                         this.keyRepeat++;
	                         if (this.keyRepeat > this.keyRepeatLimit) {
	                             this.keyRepeat = 0;
	                             this.keyLock = true;
	                         }
	                     }
	                     key = 0;
	                 }
	             } else {
	                 this.keyLock = true;
	             } break;
	     }
	     switch (this.state) {
	         case 1: 
	             this.cursor.update(dt, key, mapKey(key), true);
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // Confirm on the map chooses what to open, in this order. A team-2 unit standing
	             // on a team-2 building gets the unit-or-building choice. Otherwise, a team-2 unit
	             // that has not acted gets the move menu. Otherwise, a team-2 TYPE_HEADQUARTERS or
	             // TYPE_FACTORY building gets the build menu. A tile with neither a team-2 unit
	             // nor a team-2 building opens the end-turn menu. An acted unit or any other
	             // building type opens nothing.
	             if (key == -6) {
	                 if (this.hasUnitAndBuilding(this.cursor.col, this.cursor.row))
	                 {
	                     this.unitMenu.visible = true;
	                     this.unitMenu.setSelectedIndex(0); this.state = 2;
	                 } else {
	                     this.activeUnit = this.findUnit(this.cursor.col, this.cursor.row, 2);
	                     if (this.activeUnit != null)
	                     {
	                         if (!this.activeUnit.hasActed())
	                         {
	                             this.moveMenu.visible = true;
	                             this.moveMenu.setSelectedIndex(0); this.state = 3; }
	                     }
	                     else
	                     {
	                         this.targetBuilding = this.findBuildingOfSide(this.cursor.col, this.cursor.row, 2);
	                         if (this.targetBuilding != null)
	                         {
	                             if ((this.targetBuilding.pieceType == Piece.TYPE_HEADQUARTERS) || (this.targetBuilding.pieceType == Piece.TYPE_FACTORY))
	                             {
	                                 this.buildMenu.visible = true;
	                                 this.buildMenu.setSelectedIndex(0); this.state = 7;
	                             }
	                         }
	                         else {
	                             this.endTurnMenu.visible = true;
	                             this.endTurnMenu.setSelectedIndex(0); this.state = 12;
	                         }
	                     }
	                 } } else if (key == 42) {
	                     this.activeUnit = this.findAnyUnit(this.cursor.col, this.cursor.row);
	                     this.targetBuilding = this.findBuilding(this.cursor.col, this.cursor.row);
	                     this.hoverTerrain = this.gameMap.getTileId(this.cursor.col, this.cursor.row);
	                     this.hoverX = this.cursor.col;
	                     this.hoverY = this.cursor.row;
	                     this.state = 25;
	                 } else if (key == 35) {
	                     // '#' jumps the cursor to the first team-2 unit that has not acted. When
	                     // none qualifies, the loop leaves u at the last unit. u stays null only
	                     // when the list is empty.
	                     Unit u = null;
	                     for (int i = 0; i < this.playerUnits.size(); i++) {
	                         u = (Unit)this.playerUnits.elementAt(i);
	                         if (!u.hasActed()) {
	                             break;
	                         }
	                     }
	                     if (u != null)
	                     {
	                         this.cursor.col = u.tileX;
	                         this.cursor.row = u.tileY;
	                         this.camera.centerOnTile(this.cursor.col, this.cursor.row);
	                     }
	                 } break;
	         // Menu states only pass keys on. The Menu calls onSelect on confirm, and onSelect
	         // makes the state change.
	         case 2: 
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             this.unitMenu.handleKey(dt, key);
	             if (key == -7) {
	                 this.unitMenu.visible = false;
	                 this.state = 1;
	             }
	             break;
	         case 3: 
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             this.moveMenu.handleKey(dt, key);
	             if (key == -7) {
	                 this.unitMenu.visible = false;
	                 this.state = 1;
	             }
	             break;
	         case 4: 
	             this.cursor.update(dt, key, mapKey(key), true);
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // A destination outside moveRange is ignored. savedPos keeps the old tile for the
	             // cancel in state 6, and planPath also receives the occupancy grid.
	             if (key == -6) {
	                 if (this.inMoveRange(this.cursor.col, this.cursor.row))
	                 {
	                     this.savedPos.x = this.activeUnit.tileX;
	                     this.savedPos.y = this.activeUnit.tileY;
	                     this.targetPos.x = this.cursor.col;
	                     this.targetPos.y = this.cursor.row;
	                     this.activeUnit.planPath(this.cursor.col, this.cursor.row, this.gameMap, this.occupancy);
	                     // State 5 waits until the unit's tile equals targetPos, so targetPos must
	                     // be the tile given to planPath.
	                     this.state = 5;
	                 }
	             } else if (key == -7) {
	                 this.moveMenu.visible = true;
	                 this.state = 3;
	             }
	             // toggleTicks counts 1, then 2, which flips blinkOn and resets the count. Markers
	             // therefore show for two frames and hide for two.
	             this.toggleTicks += 1;
	             if (this.toggleTicks > 1)
	             {
	                 this.toggleTicks = 0;
	                 this.blinkOn = (!this.blinkOn);
	             } break;
	         case 5: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             // This state only waits for the unit's tile to reach targetPos, while the map and
	             // units keep updating, and then it offers the action menu.
	             if ((this.activeUnit.tileX == this.targetPos.x) && (this.activeUnit.tileY == this.targetPos.y))
	             {
	                 this.attackMenu.visible = true;
	                 this.attackMenu.setSelectedIndex(0); this.state = 6; }
	             break;
	         case 6: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             this.attackMenu.handleKey(dt, key);
	             if (key == -7) {
	                 // Back from the action menu undoes the walk by writing the saved tile back as
	                 // bytes, then returns to choosing a destination.
	                 this.activeUnit.tileX = ((byte)this.savedPos.x);
	                 this.activeUnit.tileY = ((byte)this.savedPos.y);
	                 this.attackMenu.visible = false;
	                 this.state = 4;
	             }
	             break;
	         case 7: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             this.buildMenu.handleKey(dt, key);
	             if (key == -7) {
	                 this.unitMenu.visible = false;
	                 this.buildMenu.visible = false;
	                 this.state = 1;
	             }
	             break;
	         case 8: 
	             this.cursor.update(dt, key, mapKey(key), true);
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // Confirm first looks for a unit on the tile. A unit counts only if it is not on
	             // team 2 and its tile is in attackRange. If any unit is on the tile, buildings
	             // there are not considered. With no unit, a non-team-2 TYPE_FACTORY or
	             // TYPE_HEADQUARTERS building in range becomes the target. Either way the effect
	             // starts, and damage waits for state 10.
	             if (key == -6) {
	                 Unit enemy = this.findAnyUnit(this.cursor.col, this.cursor.row);
	                 if (enemy != null)
	                 {
	                     if ((enemy.team != 2) && (this.inAttackRangeUnit(enemy)))
	                     {
	                         this.selectedUnit = enemy;
	                         this.chosenBuilding = null;
	                         this.startEffect();
	                         this.state = 10;
	                     }
	                 } else {
	                     Piece target = this.findBuilding(this.cursor.col, this.cursor.row);
	                     if ((target != null) &&
	                       (target.side != 2) && ((target.pieceType == Piece.TYPE_FACTORY) || (target.pieceType == Piece.TYPE_HEADQUARTERS)) && 
	                       (this.inAttackRangeBuilding(target)))
	                     {
	                         this.chosenBuilding = target;
	                         this.selectedUnit = null;
	                         this.startEffect();
	                         this.state = 10;
	                     }
	                 }
	             } else if (key == -7) {
	                 // Back returns to the menu recorded in returnState. Any other value leaves
	                 // targeting active.
	                 if (this.returnState == 3) {
	                     this.moveMenu.visible = true;
	                     this.state = 3;
	                 } else if (this.returnState == 6) {
	                     this.attackMenu.visible = true;
	                     this.state = 6;
	                 }
	             }
	             this.toggleTicks += 1;
	             if (this.toggleTicks > 1)
	             {
	                 this.toggleTicks = 0;
	                 this.blinkOn = (!this.blinkOn);
	             } break;
	         case 10: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // The shared effect plays to its end before attackUnit runs, so health changes
	             // only after the animation.
	             this.attackEffect.advance();
	             if (this.attackEffect.isFinished())
	             {
	                 if (this.selectedUnit != null)
	                 {
	                     // The acted flag marks a unit that has acted this turn. resetUnitFlags
	                     // clears it when that side's turn begins again.
	                     this.activeUnit.attackUnit(this.selectedUnit, this.unitCatalog, this.gameMap, this.combatRules);
	                     this.activeUnit.acted = true;
	                     this.refreshOccupancy();
	                     // A target at zero health goes through state 23. That state removes it
	                     // from enemyUnits after 11 frames and then checks for a level-up.
	                     if (this.selectedUnit.isHealthDepleted()) {
	                         this.unitAnimTimer = 0;
	                         this.state = 23;
	                     } else {
	                         this.state = 1;
	                     }
	                 }
	                 else if (this.chosenBuilding != null)
	                 {
	                     this.activeUnit.attackTarget(this.chosenBuilding, this.unitCatalog);
	                     this.activeUnit.acted = true;
	                     this.refreshOccupancy();
	                     this.state = 1;
	                 }
	             }
	             break;
	         case 11: 
	             // The shop screen freezes the map and units; only the camera and the shop keys
	             // advance.
	             this.camera.update();
	             this.handleShopKey(dt, key);
	             break;
	         case 12: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             this.endTurnMenu.handleKey(dt, key);
	             if (key == -7) {
	                 this.endTurnMenu.visible = false;
	                 this.state = 1;
	             }
	             break;
	         case 13: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             // The team-1 banner stays up for MESSAGE_TICKS frames. Then team 1's acted flags
	             // are cleared so runEnemyTurn sees every unit as idle, units on their own
	             // villages heal, and income is paid. Buying in state 17 comes before planning in
	             // state 14.
	             this.turnTimer += 1;
	             if (this.turnTimer >= MESSAGE_TICKS)
	             {
	                 this.turnTimer = 0;
	                 this.resetUnitFlags(1);
	                 this.healOnVillages(1);
	                 this.addIncome(1);
	                 this.state = 17;
	             }
	             break;
	         case 14: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // runEnemyTurn plans at most one unit per frame. It moves to state 15 when the
	             // unit walks and to state 16 when it attacks. State 14 is re-entered until no
	             // team-1 unit is left with its acted flag clear.
	             this.runEnemyTurn();
	             break;
	         case 15: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             if ((this.activeUnit.tileX == this.targetPos.x) && (this.activeUnit.tileY == this.targetPos.y))
	             {
	                 // Occupancy is rebuilt first, so later picks and captures see the unit on its
	                 // new tile. A moveType 0 unit repairs a team-1 building or captures any other
	                 // building it stands on, then ends its action. Other units try to attack a
	                 // unit, then a building, from where they stopped, and end if nothing scores.
	                 this.refreshOccupancy();
	                 this.cursor.col = this.activeUnit.tileX;
	                 this.cursor.row = this.activeUnit.tileY;
	                 if (this.activeUnit.moveType == 0) {
	                     Piece site = this.findBuilding(this.activeUnit.tileX, this.activeUnit.tileY);
	                     if (site != null)
	                     {
	                         if (site.side == 1) {
	                             this.activeUnit.repair(site);
	                         } else {
	                             this.activeUnit.capture(site);
	                             this.recountCap(1);
	                         }
	                     }
	                     this.activeUnit.acted = true;
	                     this.state = 14;
	                 } else {
	                     this.selectedUnit = this.pickBestUnit();
	                     if (this.selectedUnit != null)
	                     {
	                         this.camera.centerOnTile(this.selectedUnit.tileX, this.selectedUnit.tileY);
	                         this.startEffect();
	                         this.state = 16;
	                     }
	                     else
	                     {
	                         this.chosenBuilding = this.pickBestBuilding();
	                         if (this.chosenBuilding != null)
	                         {
	                             this.camera.centerOnTile(this.chosenBuilding.column, this.chosenBuilding.row);
	                             this.startEffect();
	                             this.state = 16;
	                         }
	                         else {
	                             this.activeUnit.acted = true;
	                             this.state = 14;
	                         }
	                     }
	                 }
	             }
	             break;
	         case 16: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             // As in state 10, damage waits for the effect to finish. Every outcome returns to
	             // team-1 planning, either directly or through state 24.
	             this.attackEffect.advance();
	             if (this.attackEffect.isFinished())
	             {
	                 if (this.selectedUnit != null)
	                 {
	                     this.activeUnit.attackUnit(this.selectedUnit, this.unitCatalog, this.gameMap, this.combatRules);
	                     this.activeUnit.acted = true;
	                     this.refreshOccupancy();
	                     // A team-2 target at zero health goes through state 24, which removes it
	                     // from playerUnits.
	                     if (this.selectedUnit.isHealthDepleted()) {
	                         this.state = 24;
	                     } else {
	                         this.state = 14;
	                     }
	                 }
	                 else if (this.chosenBuilding != null)
	                 {
	                     this.activeUnit.attackTarget(this.chosenBuilding, this.unitCatalog);
	                     this.activeUnit.acted = true;
	                     this.refreshOccupancy();
	                     this.state = 14;
	                 }
	             }
	             break;
	         case 17: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // Spawning needs enemyGold covering type 0 and a unit count under enemyCap. This is
	             // checked before a type is rolled.
	             if ((this.enemyGold >= this.unitCatalog.getPrice(0, 0)) && 
	                 (this.enemyUnits.size() < this.enemyCap))
	             {
	                 Piece spawnZone = this.pickSpawnBuilding();
	                 if (spawnZone != null) {
	                     this.camera.centerOnTile(spawnZone.column, spawnZone.row);
	                     this.cursor.col = spawnZone.column;
	                     this.cursor.row = spawnZone.row;
	                     // rarity is team 1's integer share of all buildings, in percent. A larger
	                     // share moves rollRandomUnit to tiers that include types 5, 6 and 8. With
	                     // 4 of 10 buildings the share is 40, which is tier 1.
	                     int rarity = percentOfBuildings(1);
	                     Unit enemy;
	                     int uType;
	                     // Keeps buying at the same building until a roll is unaffordable or
	                     // spawnUnit returns null. The state is set back to 17 below, so the next
	                     // frame rolls again. Spawning ends only through the enemyGold, cap and
	                     // building checks.
	                     do
	                     {
	                         enemy = null;
	                         uType = rollRandomUnit(rarity, this.random);
	                         if ((this.enemyGold >= this.unitCatalog.getPrice(uType, 0)) && 
	                           (this.enemyUnits.size() < this.enemyCap))
	                         {
	                             enemy = spawnZone.spawnUnit((byte)uType, (byte)0, this.gameMap, this.occupancy, this.unitCatalog, this.sprites);
	                             if (enemy != null)
	                             {
	                                 this.enemyGold -= this.unitCatalog.getPrice(uType, 0);
	                                 this.enemyUnits.addElement(enemy);
	                             } else {
	                                 this.state = 14; }
	                         }
	                         // Rebuilt after every attempt so the next spawnUnit sees the tile just
	                         // filled.
	                         this.refreshOccupancy();
	                     }
	                     while (enemy != null);
	                     this.state = 17;
	                 } else {
	                     this.state = 14;
	                 }
	             } else {
	                 this.state = 14;
	             }break;
	         case 18: 
	             this.gameMap.update(dt, key);
	             this.camera.update();
	             this.updateObjects();
	             this.tickBuildings();
	             // turnNumber grows only here, so the HUD's turn count counts team-2 turns from 1.
	             // Team 2 then gets cleared flags, village healing and income before the cursor
	             // moves to its first unit.
	             this.turnTimer += 1;
	             if (this.turnTimer >= MESSAGE_TICKS)
	             {
	                 this.turnTimer = 0;
	                 this.turnNumber += 1;
	                 this.resetUnitFlags(2);
	                 this.healOnVillages(2);
	                 this.addIncome(2);
	                 Unit first = this.firstUnit(2);
	                 if (first != null)
	                 {
	                     this.camera.centerOnTile(first.tileX, first.tileY);
	                     this.cursor.col = first.tileX;
	                     this.cursor.row = first.tileY;
	                 }
	                 else {
	                     // base is not null here. Without a team-2 status-3 building,
	                     // hasWon(1) would have switched to state 27 at the end of the frame
	                     // that entered state 18.
	                     Piece base = this.findHeadquarters(2);
	                     this.camera.centerOnTile(base.column, base.row);
	                     this.cursor.col = base.column;
	                     this.cursor.row = base.row;
	                 }
	                 this.state = 1;
	             }
	             break;
	         case 21: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // The level-up text rises levelUpSpeed pixels a frame. After 11 frames, about 22
	             // pixels, promote applies and control returns to team 2.
	             this.levelUpOffset += this.levelUpSpeed;
	             this.animTimer += 1;
	             if (this.animTimer > ANIM_TICKS)
	             {
	                 this.animTimer = 0;
	                 this.activeUnit.promote(this.unitCatalog, this.sprites);
	                 this.state = 1;
	             }
	             break;
	         case 22: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // Team 1's level-up waits the same 11 frames without moving the text, then
	             // promotes the unit and resumes planning.
	             this.animTimer += 1;
	             if (this.animTimer > ANIM_TICKS)
	             {
	                 this.animTimer = 0;
	                 this.activeUnit.promote(this.unitCatalog, this.sprites);
	                 this.state = 14;
	             }
	             break;
	         case 23: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             this.unitAnimTimer += 1;
	             if (this.unitAnimTimer > ANIM_TICKS)
	             {
	                 this.unitAnimTimer = 0;
	                 this.enemyUnits.removeElement(this.selectedUnit);
	                 this.refreshOccupancy();
	                 if (this.activeUnit.canLevelUp(this.unitCatalog))
	                 {
	                     this.levelUpOffset = 0;
	                     this.animTimer = 0;
	                     this.state = 21;
	                 }
	                 else {
	                     this.state = 1;
	                 }
	             }
	             break;
	         case 24: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             // Mirror of state 23 for a team-2 unit beaten by a team-1 attacker. After the
	             // wait, the unit leaves playerUnits, occupancy is rebuilt, and the attacker may
	             // level up through state 22.
	             this.unitAnimTimer += 1;
	             if (this.unitAnimTimer > ANIM_TICKS)
	             {
	                 this.unitAnimTimer = 0;
	                 this.playerUnits.removeElement(this.selectedUnit);
	                 this.refreshOccupancy();
	                 if (this.activeUnit.canLevelUp(this.unitCatalog))
	                 {
	                     this.levelUpOffset = 0;
	                     this.animTimer = 0;
	                     this.state = 22;
	                 }
	                 else {
	                     this.state = 14;
	                 }
	             }
	             break;
	         case 25: 
	             // The info screen only animates its arrows, and the back key returns to the map.
	             this.scrollUp.advance();
	             this.scrollDown.advance();
	             if (key == -7) {
	                 this.state = 1;
	             }
	             break;
	         case 26: 
	             // Text enters at y 128 and moves up scrollSpeed pixels a frame. Once the top line
	             // has gone fully above the screen, textY resets to 0 and pageTop moves on one
	             // line. With a 13-pixel font and speed 4, the first line takes 36 frames and each
	             // later line takes 4. Past the last line, or on any key, the text is released and
	             // the map opens.
	             this.textY -= this.scrollSpeed;
	             if (this.textY <= -this.fontHeight)
	             {
	                 this.textY = 0;
	                 this.pageTop += 1;
	                 if (this.pageTop > this.pageLines.length - 1) {
	                     this.state = 1;
	                     this.clearText();
	                 }
	             }
	             if (key != 0) {
	                 this.state = 1;
	                 this.clearText();
	             }break;
	         case 27: 
	             // The result stays up for 21 frames. A win on the last mission loads script entry
	             // 7 and plays the ending text. Any other win asks the engine for the next level,
	             // and a loss returns to the main menu.
	             this.endTimer += 1;
	             if (this.endTimer > 20)
	             {
	                 this.endTimer = 0;
	                 if (this.resultType == 1)
	                 {
	                     if (this.missionWon) {
	                         try {
	                             this.loadMissionText("/scripts.txt", 7);
	                         } catch (IOException ie) {
	                             ie.printStackTrace();
	                         }
	                         this.state = 32;
	                     } else {
	                         this.game.setPendingState(GameEngine.STATE_NEXT_LEVEL);
	                     }
	                 } else if (this.resultType == 2) {
	                     this.game.setPendingState(GameEngine.STATE_MAIN_MENU);
	                 }
	             }
	             break;
	         case 28: 
	             // Waits waitLimit + 1 frames, 21 with the constructor's value, then resumes
	             // returnState.
	             this.waitTicks += 1;
	             if (this.waitTicks > this.waitLimit)
	             {
	                 this.waitTicks = 0;
	                 this.state = this.returnState;
	             }
	             break;
	         case 29: 
	             this.cursor.update(dt, key, mapKey(key), true);
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             this.toggleTicks += 1;
	             if (this.toggleTicks > 1)
	             {
	                 this.toggleTicks = 0;
	                 this.blinkOn = (!this.blinkOn);
	             }
	             // floodArea runs only when the cursor has moved to a new tile since the last
	             // computation, and the centre tile is appended to the area it returns.
	             if ((this.cursor.col != this.selectedPos.x) || (this.cursor.row != this.selectedPos.y))
	             {
	                 this.selectedPos.x = this.cursor.col;
	                 this.selectedPos.y = this.cursor.row;
	                 this.reachable = Unit.floodArea(this.cursor.col, this.cursor.row, this.unitRange, this.gameMap, this.unitCatalog);
	                 this.reachable.addElement(new Point(this.cursor.col, this.cursor.row));
	             }
	             if (key == -6) {
	                 // The spell costs MAGIC_COST gold. The gold check was made
	                 // when the build-menu item was chosen, not here.
	                 this.gold -= MAGIC_COST;
	                 this.spawnTicks = 0;
	                 this.pauseTicks = 0;
	                 this.state = 30;
	             } else if (key == -7) {
	                 this.state = 1;
	             } break;
	         case 30: 
	             // A new effect starts every sixth frame until there is one per tile in reachable,
	             // and every started effect advances each frame. With 5 tiles, the last effect
	             // starts after 30 frames.
	             if (this.effectsSpawned < this.reachable.size())
	             {
	                 this.spawnTicks += 1;
	                 if (this.spawnTicks > 5)
	                 {
	                     this.spawnTicks = 0;
	                     this.effects.addElement(new Animation(this.effectId, this.sprites, 2));
	                     this.effectsSpawned += 1;
	                 }
	             }
	             for (int i = 0; i < this.effects.size(); i++) {
	                 Animation anim = (Animation)this.effects.elementAt(i);
	                 anim.advance();
	             }
	             Piece b = null;
	             Unit unit = null;
	             // Once every effect has started and finished, each team-1 and team-2 unit on an
	             // area tile loses 80 percent of its health, rounded down by integer division.
	             // TYPE_HEADQUARTERS and TYPE_FACTORY buildings on the area lose the same share of
	             // energy. Health 10 loses 8 and keeps 2; health 4 loses 3 and keeps 1. Team 0
	             // units are not touched.
	             if (this.allEffectsDone())
	             {
	                 this.pauseTicks = 0;
	                 for (int i = 0; i < this.playerUnits.size(); i++) {
	                     unit = (Unit)this.playerUnits.elementAt(i);
	                     if (this.reachable.contains(new Point(unit.tileX, unit.tileY))) {
	                         unit.health -= unit.health * 80 / 100;
	                     }
	                 }
	                 for (int i = 0; i < this.enemyUnits.size(); i++) {
	                     unit = (Unit)this.enemyUnits.elementAt(i);
	                     if (this.reachable.contains(new Point(unit.tileX, unit.tileY))) {
	                         unit.health -= unit.health * 80 / 100;
	                     }
	                 }
	                 for (int i = 0; i < this.buildings.length; i++) {
	                     b = this.buildings[i];
	                     if (((b.pieceType == Piece.TYPE_HEADQUARTERS) || (b.pieceType == Piece.TYPE_FACTORY)) && (this.reachable.contains(new Point(b.column, b.row)))) {
	                         b.energy -= b.energy * 80 / 100;
	                     }
	                 }
	                 this.unitAnimTimer = 0;
	                 this.state = 31;
	             }
	             break;
	         case 31: 
	             this.camera.update();
	             this.gameMap.update(dt, key);
	             this.updateObjects();
	             this.tickBuildings();
	             this.unitAnimTimer += 1;
	             // After 11 frames, units at zero health or below are removed and occupancy is
	             // rebuilt before the map returns.
	             if (this.unitAnimTimer > ANIM_TICKS)
	             {
	                 this.unitAnimTimer = 0;
	                 this.removeDeadUnits();
	                 this.refreshOccupancy();
	                 this.state = 1;
	             }
	             break;
	         case 32: 
	             this.textY -= this.scrollSpeed;
	             if (this.textY <= -this.fontHeight)
	             {
	                 this.textY = 0;
	                 this.pageTop += 1;
	                 if (this.pageTop > this.pageLines.length - 1) {
	                     this.game.setPendingState(GameEngine.STATE_MAIN_MENU);
	                 }
	             }
	             if (key != 0) {
	                 this.game.setPendingState(GameEngine.STATE_MAIN_MENU);
	             }break;
	     }
	     // The win check runs after every state except the result and ending ones. Team 2 is
	     // tested first, so if both TYPE_HEADQUARTERS buildings fall in the same frame, team 2
	     // wins. The result state then takes over from whatever state was running.
	     if ((this.state != 27) && (this.state != 32))
	     {
	         if (this.hasWon(2))
	         {
	             this.messages = new String[1];
	             this.messageBox.visible = true;
	             this.messageColor = 0;
	             if (this.missionNo == GameEngine.MAX_LEVEL) {
	                 this.messages[0] = "恭喜通关";
	                 this.missionWon = true;
	             } else {
	                 this.messages[0] = "恭喜过关";
	                 this.missionWon = false;
	             }
	             this.state = 27;
	             this.resultType = 1;
	         }
	         else if (this.hasWon(1))
	         {
	             this.messages = new String[1];
	             this.messageBox.visible = true;
	             this.messageColor = 0;
	             this.messages[0] = "游戏失败";
	             this.missionWon = false;
	             this.state = 27;
	             this.resultType = 2;
	         }
	     }
	}
	
	/**
	 * Shop input. The three animations advance on every call, and the keys move the selection, go
	 * back to the build menu or try to buy.
	 */
	private void handleShopKey(int dt, int key)
	{
	     this.selectionCursor.advance();
	     this.scrollUp.advance();
	     this.scrollDown.advance();
	     switch (key)
	     {
	         // Moving down past the last visible row scrolls by one. With shopRows 4, shopScroll 0
	         // and shopIndex 3, the key gives shopScroll 1 and shopIndex 4. shopIndex stops at
	         // getCols() - 1.
	         case -2: 
	             if (this.shopIndex < this.unitCatalog.getCols() - 1)
	             {
	                 if (this.shopIndex == this.shopScroll + this.shopRows - 1) {
	                     this.shopScroll++;
	                 }
	                 this.shopIndex++;
	             } break;
	         // Moving up from the top visible row scrolls back by one, and shopIndex stops at 0.
	         case -1: 
	             if (this.shopIndex > 0)
	             {
	                 if (this.shopIndex == this.shopScroll) {
	                     this.shopScroll--;
	                 }
	                 this.shopIndex--;
	             }
	             break;
	         case -7: 
	             this.buildMenu.visible = true;
	             this.state = 7;
	             break;
	         case -6: 
	             // A purchase needs room under playerCap, a building of status 2 or 3 and enough
	             // gold. Gold is taken only after spawnUnit has placed a unit, so a failed
	             // placement costs nothing.
	             if ((this.playerUnits.size() < this.playerCap) && (
	                 (this.targetBuilding.pieceType == Piece.TYPE_FACTORY) || (this.targetBuilding.pieceType == Piece.TYPE_HEADQUARTERS)))
	             {
	                 if (this.gold >= this.unitCatalog.getPrice(this.shopIndex, 0))
	                 {
	                     // spawnUnit receives occupancy, the map and the catalog. A successful buy
	                     // returns to the build menu, while a failed placement leaves the shop
	                     // open.
	                     Unit u = this.targetBuilding.spawnUnit((byte)this.shopIndex, (byte)0, this.gameMap, this.occupancy, this.unitCatalog, this.sprites);
	                     if (u != null)
	                     {
	                         this.playerUnits.addElement(u);
	                         this.gold -= this.unitCatalog.getPrice(this.shopIndex, 0);
	                         this.buildMenu.visible = true;
	                         this.state = 7;
	                     }
	                 }
	             }
	             break;
	     }
	}
	
	/**
	 * Sorts the map's units by team: team 2 goes into playerUnits, team 1 into enemyUnits and
	 * team 0 into fixedUnits. Other team values are dropped. occupancy is indexed [tileX][tileY].
	 */
	public void loadUnits(Unit[] units)
	{
	     Unit no = null;
	     for (int i = 0; i < units.length; i++)
	     {
	         no = units[i];
	         switch (no.team) {
	             case 2: 
	                 this.playerUnits.addElement(no);
	                 this.occupancy[no.tileX][no.tileY] = 2;
	                 break;
	             case 1: 
	                 this.enemyUnits.addElement(no);
	                 this.occupancy[no.tileX][no.tileY] = 3;
	                 break;
	             case 0: 
	                 this.fixedUnits.addElement(no);
	                 this.occupancy[no.tileX][no.tileY] = 1;
	             // Team 0 falls through into default, which only breaks.
	             default: 
	                 break;
	         }
	     }
	}
	
	/**
	 * Plans one action for the first team-1 unit whose acted flag is clear. moveType 0 units head
	 * for a building. Other units attack something in reach. Failing that, they walk toward the
	 * nearest team-2 unit, and failing that, toward the nearest team-2 building of status 2 or 3.
	 * When no route end comes back, the unit is marked done so the next call moves on.
	 */
	private void runEnemyTurn()
	{
	     // findIdleUnit returns the first team-1 unit whose acted flag is clear, so units act in
	     // list order, one per call.
	     this.activeUnit = this.findIdleUnit();
	     if (this.activeUnit != null) {
	         this.camera.centerOnTile(this.activeUnit.tileX, this.activeUnit.tileY);
	         this.cursor.col = this.activeUnit.tileX;
	         this.cursor.row = this.activeUnit.tileY;
	         if (this.activeUnit.moveType == 0) {
	             Piece goal = this.pickBuildingTarget();
	             if (goal != null) {
	                 // Distances are recomputed from the unit's current tile before every
	                 // chooseMove, with 1000 as the limit passed in. The fifth argument to
	                 // chooseMove is 1 for a moveType 0 unit's building approach and 0 for the
	                 // other approaches.
	                 this.activeUnit.computeDistances((short)1000, this.gameMap, this.unitCatalog, this.occupancy);
	                 this.activeUnit.chooseMove(goal.column, goal.row, this.gameMap, this.unitCatalog, 1, this.occupancy);
	                 Point end = this.activeUnit.getDestination();
	                 if (end != null) {
	                     this.targetPos.x = end.x;
	                     this.targetPos.y = end.y;
	                     this.state = 15;
	                 } else {
	                     this.activeUnit.acted = true;
	                 }
	             } else {
	                 // With no free building to head for, a moveType 0 unit acts on the building
	                 // it stands on, if there is one, and is marked done either way.
	                 Piece site = this.findBuilding(this.activeUnit.tileX, this.activeUnit.tileY);
	                 if (site != null) {
	                     if (site.side == 1) {
	                         this.activeUnit.repair(site);
	                     } else {
	                         this.activeUnit.capture(site);
	                         this.recountCap(1);
	                     }
	                     this.refreshOccupancy();
	                 }
	                 this.activeUnit.acted = true;
	             }
	         } else {
	             // Attacking comes before any walk. A team-2 unit in reach is preferred, then a
	             // team-2 building, and both picks work from the attackRange that the pick call
	             // itself sets.
	             this.selectedUnit = this.pickBestUnit();
	             if (this.selectedUnit != null) {
	                 this.chosenBuilding = null;
	                 this.camera.centerOnTile(this.selectedUnit.tileX, this.selectedUnit.tileY);
	                 this.startEffect();
	                 this.state = 16;
	             } else {
	                 this.chosenBuilding = this.pickBestBuilding();
	                 if (this.chosenBuilding != null) {
	                     this.selectedUnit = null;
	                     this.camera.centerOnTile(this.chosenBuilding.column, this.chosenBuilding.row);
	                     this.startEffect();
	                     this.state = 16;
	                 } else {
	                     Unit prey = this.pickNearestPlayerUnit();
	                     if (prey != null) {
	                         this.activeUnit.computeDistances((short)1000, this.gameMap, this.unitCatalog, this.occupancy);
	                         this.activeUnit.chooseMove(prey.tileX, prey.tileY, this.gameMap, this.unitCatalog, 0, this.occupancy);
	                         Point end = this.activeUnit.getDestination();
	                         if (end != null) {
	                             this.targetPos.x = end.x;
	                             this.targetPos.y = end.y;
	                             this.state = 15;
	                         } else {
	                             this.activeUnit.acted = true;
	                         }
	                     } else {
	                         Piece goal = this.pickNearestPlayerBuilding();
	                         if (goal != null) {
	                             this.activeUnit.computeDistances((short)1000, this.gameMap, this.unitCatalog, this.occupancy);
	                             this.activeUnit.chooseMove(goal.column, goal.row, this.gameMap, this.unitCatalog, 0, this.occupancy);
	                             Point end = this.activeUnit.getDestination();
	                             if (end != null) {
	                                 this.targetPos.x = end.x;
	                                 this.targetPos.y = end.y;
	                                 this.state = 15;
	                             } else {
	                                 this.activeUnit.acted = true;
	                             }
	                         } else {
	                             this.activeUnit.acted = true;
	                         }
	                     }
	                 }
	             }
	         }
	     } else {
	         // With no idle team-1 unit left, the team-2 banner shows and state 18 starts the next
	         // team-2 turn.
	         this.messages = new String[1];
	         this.messages[0] = "我方回合";
	         this.messageBox.visible = true;
	         this.messageColor = 0;
	         this.state = 18;
	     }
	}
	
	/**
	 * Calls recalc on every building on each frame of the states that call this.
	 */
	private void tickBuildings()
	{
	     for (int i = 0; i < this.buildings.length; i++) {
	         Piece b = this.buildings[i];
	         b.recalc();
	     }
	}
	
	/**
	 * Rewinds the single shared attack effect so the next attack plays from its first frame.
	 */
	private void startEffect()
	{
	     this.attackEffect.reset();
	     this.pendingTick = 0;
	}
	
	/**
	 * Updates every unit with the catalog and camera: team 0 first, then team 1, then team 2, the
	 * same order drawUnits uses.
	 */
	private void updateObjects()
	{
	     for (int i = 0; i < this.fixedUnits.size(); i++) {
	         Unit u = (Unit)this.fixedUnits.elementAt(i);
	         u.update(this.unitCatalog, this.camera);
	     }
	     for (int j = 0; j < this.enemyUnits.size(); j++) {
	         ((Unit)this.enemyUnits.elementAt(j)).update(this.unitCatalog, this.camera);
	     }
	     for (int j = 0; j < this.playerUnits.size(); j++) {
	         ((Unit)this.playerUnits.elementAt(j)).update(this.unitCatalog, this.camera);
	     }
	}
	
	/**
	 * Draws the current state. The map goes first, then buildings, then range overlays, then
	 * units, so markers sit under units and menus and the HUD sit on top. The bottom panels are
	 * drawn in every state except 25, 26 and 32.
	 */
	public void paint(Graphics g)
	{
	     switch (this.state) {
	         case 1: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.cursor.draw(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 2: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.unitMenu.paint(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 3: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.moveMenu.paint(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 4: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawMoveRange(g);
	             this.drawUnits(g);
	             this.cursor.draw(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 5: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawMoveRange(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             break;
	         case 6: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.attackMenu.paint(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 7: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.buildMenu.paint(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 8: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawAttackRange(g);
	             this.drawUnits(g);
	             this.cursor.draw(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 10: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawAttackEffect(g);
	             this.drawHud(g);
	             break;
	         case 11: 
	             this.drawShop(g);
	             break;
	         case 12: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.endTurnMenu.paint(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 13: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawMessage(g);
	             this.drawHud(g);
	             break;
	         case 14: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             break;
	         case 15: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             break;
	         case 16: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawAttackEffect(g);
	             this.drawHud(g);
	             break;
	         case 17: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             break;
	         case 18: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawMessage(g);
	             this.drawHud(g);
	             break;
	         case 21: 
	         case 22: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             if (this.activeUnit != null)
	             {
	                 // The text sits 12 pixels left of the unit's tile and rises by levelUpOffset.
	                 // State 22 never changes that offset, so there the text stays put.
	                 int x = this.camera.tileToScreenX(this.activeUnit.tileX) - 12;
	                 int y = this.camera.tileToScreenY(this.activeUnit.tileY) - this.levelUpOffset;
	                 this.sprites.drawText("lv up", g, x, y, 0);
	             }
	             this.drawHud(g);
	             break;
	         case 23: 
	         case 24: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             break;
	         case 25: 
	             this.drawUnitInfo(g);
	             break;
	         case 26: 
	             this.drawTextPage(g);
	             break;
	         case 27: 
	             this.drawResultScreen(g);
	             break;
	         case 28: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             this.drawMessage(g);
	             break;
	         case 29: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawReachable(g);
	             this.drawUnits(g);
	             this.cursor.draw(this.sprites, g);
	             this.drawHud(g);
	             break;
	         case 30: 
	             // The spell scene draws no map. It clears the 128 by 128 screen, then draws
	             // buildings, units and effects.
	             g.setClip(0, 0, 128, 128);
	             g.setColor(0);
	             g.fillRect(0, 0, 128, 128);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawEffects(g);
	             break;
	         case 31: 
	             this.gameMap.draw(g, this.camera, 3);
	             this.drawBuildings(g);
	             this.drawUnits(g);
	             this.drawHud(g);
	             break;
	         case 32: 
	             this.drawTextPage(g);
	             break;
	     }
	     if ((this.state != 25) && (this.state != 26) && (this.state != 32)) {
	         this.drawPanels(g);
	     }
	}
	
	private void drawBuildings(Graphics g)
	{
	     for (int i = 0; i < this.buildings.length; i++) {
	         Piece b = this.buildings[i];
	         b.draw(this.sprites, g, this.camera);
	     }
	}
	
	private void drawUnits(Graphics g)
	{
	     for (int i = 0; i < this.fixedUnits.size(); i++) {
	         Unit u = (Unit)this.fixedUnits.elementAt(i);
	         u.draw(this.sprites, g, this.camera);
	     }
	     for (int i = 0; i < this.enemyUnits.size(); i++) {
	         Unit u = (Unit)this.enemyUnits.elementAt(i);
	         u.draw(this.sprites, g, this.camera);
	     }
	     for (int i = 0; i < this.playerUnits.size(); i++) {
	         Unit u = (Unit)this.playerUnits.elementAt(i);
	         u.draw(this.sprites, g, this.camera);
	     }
	}
	
	/**
	 * Draws the shared effect at the target's screen position. The unit comes first, and the
	 * building is used only when no unit is set.
	 */
	public void drawAttackEffect(Graphics g)
	{
	     if (this.selectedUnit != null) {
	         this.attackEffect.draw(this.sprites, g, this.camera.tileToScreenX(this.selectedUnit.tileX), this.camera.tileToScreenY(this.selectedUnit.tileY));
	     } else if (this.chosenBuilding != null) {
	         this.attackEffect.draw(this.sprites, g, this.camera.tileToScreenX(this.chosenBuilding.column), this.camera.tileToScreenY(this.chosenBuilding.row));
	     }
	}
	
	/**
	 * Draws a move marker on each moveRange tile inside the viewport, and draws nothing on frames
	 * when blinkOn is off.
	 */
	public void drawMoveRange(Graphics g)
	{
	     if (!this.blinkOn) {
	         return;
	     }
	     Point p = null;
	     Enumeration e = this.moveRange.elements();
	     while (e.hasMoreElements())
	     {
	         p = (Point)e.nextElement();
	         if (this.camera.containsTile(p.x, p.y)) {
	             this.sprites.drawFrame(this.moveIconSprite, this.moveIconFrame, g, this.camera.tileToScreenX(p.x), this.camera.tileToScreenY(p.y));
	         }
	     }
	}
	
	public void drawAttackRange(Graphics g)
	{
	     if (!this.blinkOn) {
	         return;
	     }
	     Point p = null;
	     Enumeration e = this.attackRange.elements();
	     while (e.hasMoreElements())
	     {
	         p = (Point)e.nextElement();
	         if (this.camera.containsTile(p.x, p.y)) {
	             this.sprites.drawFrame(this.attackIconSprite, this.attackIconFrame, g, this.camera.tileToScreenX(p.x), this.camera.tileToScreenY(p.y));
	         }
	     }
	}
	
	/**
	 * Full-screen shop. statusBar is the backdrop, gold sits at statX, statY, and shopRows catalog
	 * entries starting at shopScroll are listed, with each price 50 pixels right of its name.
	 * Anchor 20 is the MIDP TOP | LEFT combination.
	 */
	public void drawShop(Graphics g)
	{
	     g.setClip(0, 0, 128, 128);
	     g.setColor(0);
	     g.fillRect(0, 0, 128, 128);
	     this.statusBar.visible = true;
	     this.statusBar.paint(this.sprites, g);
	     g.setColor(0);
	     g.setClip(0, 0, 128, 128);
	     g.drawString("G " + this.gold, this.statX, this.statY, 20);
	     int x = this.listX;
	     int y = this.listY;
	     // Row height follows the current font and also places the selection cursor. With
	     // shopScroll 2, shopIndex 4 and a 12-pixel font, the cursor is at y 40 + 2 × 12 = 64.
	     this.rowHeight = g.getFont().getHeight();
	     for (int i = 0; i < this.shopRows; i++)
	     {
	         g.drawString(this.unitCatalog.getName(this.shopScroll + i, 0), x, y, 20);
	         g.drawString(String.valueOf(this.unitCatalog.getPrice(this.shopScroll + i, 0)), x + 50, y, 20);
	         y += this.rowHeight;
	     }
	     x = this.statusBar.originX;
	     y = this.listY + (this.shopIndex - this.shopScroll) * this.rowHeight;
	     this.selectionCursor.draw(this.sprites, g, x, y);
	     // The scroll arrows show only while more entries lie below. With 9 catalog columns and 4
	     // rows, that is while shopScroll is below 5.
	     if (this.shopScroll < this.unitCatalog.getCols() - this.shopRows)
	     {
	         this.scrollDown.draw(this.sprites, g, 102, 90);
	         this.scrollUp.draw(this.sprites, g, 103, 105);
	     }
	}
	
	public void drawHud(Graphics g)
	{
	     // Shows gold and the team-2 unit count against playerCap, for example "$1200 5/10".
	     this.sprites.drawText("$" + this.gold + " " + this.playerUnits.size() + "/" + this.playerCap, g, 5, 5, 0);
	     // Turn counter; turnNumber grows in state 18.
	     this.sprites.drawText("t-" + this.turnNumber, g, 5, 15, 0);
	}
	
	/**
	 * Draws both bottom panels. paint calls this in every state except the info and text screens.
	 */
	public void drawPanels(Graphics g)
	{
	     this.sprites.drawFrame(this.leftPanelSprite, this.leftPanelFrame, g, this.leftPanelPos.x, this.leftPanelPos.y);
	     this.sprites.drawFrame(this.rightPanelSprite, this.rightPanelFrame, g, this.rightPanelPos.x, this.rightPanelPos.y);
	}
	
	/**
	 * effects[i] is drawn on reachable[i], so the two must stay index-aligned. State 30 never
	 * creates more effects than there are tiles.
	 */
	public void drawEffects(Graphics g)
	{
	     Animation anim = null;
	     Point p = null;
	     for (int i = 0; i < this.effects.size(); i++)
	     {
	         anim = (Animation)this.effects.elementAt(i);
	         p = (Point)this.reachable.elementAt(i);
	         anim.draw(this.sprites, g, this.camera.tileToScreenX(p.x), this.camera.tileToScreenY(p.y));
	     }
	}
	
	/**
	 * Draws up to visibleLines lines from pageTop downward, fontHeight apart, starting at textY,
	 * and stops at the end of pageLines.
	 */
	public void drawTextPage(Graphics g)
	{
	     g.setClip(0, 0, 128, 128);
	     g.setColor(0);
	     g.fillRect(0, 0, 128, 128);
	     g.setColor(16777215);
	     int x = 0;
	     int y = this.textY;
	     int i = this.pageTop;
	     int c = 0;
	     while ((c < this.visibleLines) && (i <= this.pageLines.length - 1))
	     {
	         g.drawString(this.pageLines[i], x, y, 20);
	         i++;
	         y += this.fontHeight;
	         c++;
	     }
	}
	
	/**
	 * Draws the box, then messages[0] centred on x 64 at y 60, since anchor 17 is TOP | HCENTER.
	 * messages must hold at least one string.
	 */
	public void drawMessage(Graphics g)
	{
	     this.messageBox.paint(this.sprites, g);
	     g.setClip(0, 0, 128, 128);
	     g.setColor(this.messageColor);
	     g.drawString(this.messages[0], 64, 60, 17);
	}
	
	/**
	 * Entry id is the id-th text line of the resource, because id - 1 lines are skipped first.
	 * Resetting textY and pageTop here lets the ending text reuse the intro scroll.
	 */
	private void loadMissionText(String name, int id)
	       throws IOException
	{
	     this.textY = 128;
	     this.pageTop = 0;
	     InputStream is = getClass().getResourceAsStream(name);
	     LeTextReader reader = new LeTextReader(is);
	     for (int i = 0; i < id - 1; i++) {
	         reader.readTextLine();
	     }
	     String text = reader.readTextLine();
	     reader.close();
	     // Split the script entry into lines of charsPerLine characters
	     int len = 0;
	     // The line count rounds up. 20 characters at 8 per line give 3 lines: [0,8), [8,16) and
	     // [16,20).
	     if (text.length() % this.charsPerLine == 0) {
	         len = text.length() / this.charsPerLine;
	     } else {
	         len = text.length() / this.charsPerLine + 1;
	     }
	     this.pageLines = new String[len];
	     int start = 0;
	     int end = this.charsPerLine;
	     // end is capped at the text's length, so the last line keeps the last character.
	     if (end > text.length()) {
	         end = text.length();
	     }
	     for (int line = 0; line < len; line++)
	     {
	         this.pageLines[line] = text.substring(start, end);
	         start += this.charsPerLine;
	         end += this.charsPerLine;
	         if (end > text.length()) {
	             end = text.length();
	         }
	     }
	}
	
	/**
	 * Drops the text lines once the scroll ends and asks for a garbage collection.
	 */
	private void clearText()
	{
	     this.pageLines = null;
	     System.gc();
	}
	
	/**
	 * The result screen is the map scene with the banner on top.
	 */
	public void drawResultScreen(Graphics g)
	{
	     this.gameMap.draw(g, this.camera, 3);
	     this.drawBuildings(g);
	     this.drawUnits(g);
	     this.drawHud(g);
	     this.drawMessage(g);
	}
	
	/**
	 * Rebuilds occupancy from the three lists. Team 2 is written last, so a tile holding a team-2
	 * unit always shows 2. Call this after anything that moves, adds or removes a unit.
	 */
	public void refreshOccupancy()
	{
	     this.clearOccupancy();
	     Unit u = null;
	     for (int i = 0; i < this.fixedUnits.size(); i++)
	     {
	         u = (Unit)this.fixedUnits.elementAt(i);
	         this.occupancy[u.tileX][u.tileY] = 0;
	     }
	     for (int i = 0; i < this.enemyUnits.size(); i++)
	     {
	         u = (Unit)this.enemyUnits.elementAt(i);
	         this.occupancy[u.tileX][u.tileY] = 1;
	     }
	     for (int i = 0; i < this.playerUnits.size(); i++)
	     {
	         u = (Unit)this.playerUnits.elementAt(i);
	         this.occupancy[u.tileX][u.tileY] = 2;
	     }
	}
	
	/**
	 * Resets every tile to -1, the empty code.
	 */
	public void clearOccupancy()
	{
	     for (int j = 0; j < this.occupancy.length; j++) {
	         for (int i = 0; i < this.occupancy[j].length; i++) {
	             this.occupancy[j][i] = -1;
	         }
	     }
	}
	
	/**
	 * Removes units with health at zero or below from both team lists. The index advances only
	 * when the current unit is kept, so a removal does not skip the unit that slides into its
	 * place. State 31 rebuilds occupancy right after this call.
	 */
	public void removeDeadUnits()
	{
	     int i = 0;
	     Unit u = null;
	     while (i < this.playerUnits.size())
	     {
	         u = (Unit)this.playerUnits.elementAt(i);
	         if (u.health <= 0) {
	             this.playerUnits.removeElementAt(i);
	         } else {
	             i++;
	         }
	     }
	     i = 0;
	     while (i < this.enemyUnits.size())
	     {
	         u = (Unit)this.enemyUnits.elementAt(i);
	         if (u.health <= 0) {
	             this.enemyUnits.removeElementAt(i);
	         } else {
	             i++;
	         }
	     }
	}
	
	/**
	 * Vector.contains compares with equals, so this check and the two range checks below rely on
	 * Point comparing by coordinates. A fresh Point is built for each query.
	 */
	public boolean inMoveRange(int x, int y)
	{
	     Point p = new Point(x, y);
	     return this.moveRange.contains(p);
	}
	
	public boolean inAttackRangeUnit(Unit u)
	{
	     Point p = new Point(u.tileX, u.tileY);
	     return this.attackRange.contains(p);
	}
	
	public boolean inAttackRangeBuilding(Piece b)
	{
	     Point p = new Point(b.column, b.row);
	     return this.attackRange.contains(p);
	}
	
	/**
	 * True only when a team-2 unit and a team-2 building share the tile. It decides whether
	 * confirm offers the unit-or-building menu.
	 */
	public boolean hasUnitAndBuilding(int col, int row)
	{
	     if ((findUnit(col, row, 2) != null) && 
	       (findBuildingOfSide(col, row, 2) != null)) {
	         return true;
	     }
	     return false;
	}
	
	/**
	 * Clears the acted flag, which marks a unit that has acted, for the given team. Any other type
	 * value does nothing.
	 */
	public void resetUnitFlags(int type)
	{
	     Unit u = null;
	     if (type == 2)
	     {
	         for (int i = 0; i < this.playerUnits.size(); i++) {
	             u = (Unit)this.playerUnits.elementAt(i);
	             u.acted = false;
	         }
	     }
	     else if (type == 1) {
	         for (int i = 0; i < this.enemyUnits.size(); i++) {
	             u = (Unit)this.enemyUnits.elementAt(i);
	             u.acted = false;
	         }
	     }
	}
	
	/**
	 * Sets a side's cap to 6 plus 2 per TYPE_VILLAGE building it owns, so 3 such buildings give
	 * 12. Side values other than 1 and 2 change nothing.
	 */
	public void recountCap(int type)
	{
	     int numBuildings = 0;
	     for (int i = 0; i < this.buildings.length; i++) {
	         if ((this.buildings[i].side == type) && (this.buildings[i].pieceType == Piece.TYPE_VILLAGE)) {
	             numBuildings++;
	         }
	     }
	     if (type == 2) {
	         this.playerCap = (6 + 2 * numBuildings);
	     } else if (type == 1) {
	         this.enemyCap = (6 + 2 * numBuildings);
	     }
	}
	
	/**
	 * heal runs only for units standing on their own team's building of status 1.
	 */
	private void healOnVillages(int type)
	{
	     Unit u = null;
	     switch (type)
	     {
	         case 2:                 
	             for (int i = 0; i < this.playerUnits.size(); i++)
	             {
	                 u = (Unit)this.playerUnits.elementAt(i);
	                 if (this.isOnVillage(u.tileX, u.tileY, 2)) {
	                     u.heal(this.unitCatalog);
	                 }
	             } break;
	         case 1: 
	             for (int i = 0; i < this.enemyUnits.size(); i++)
	             {
	                 u = (Unit)this.enemyUnits.elementAt(i);
	                 if (this.isOnVillage(u.tileX, u.tileY, 1)) {
	                     u.heal(this.unitCatalog);
	                 }
	             } break;
	     }
	}
	
	/**
	 * A side wins when the other side has no TYPE_HEADQUARTERS building or that building's energy
	 * is zero or less. Any other side value returns false.
	 */
	public boolean hasWon(int side)
	{
	     Piece b = null;
	     if (side == 2)
	     {
	         b = findHeadquarters(1);
	         if (b == null) {
	             return true;
	         }
	         if (b.energy <= 0) {
	             return true;
	         }
	         return false;
	     }
	     if (side == 1)
	     {
	         b = findHeadquarters(2);
	         if (b == null) {
	             return true;
	         }
	         if (b.energy <= 0) {
	             return true;
	         }
	         return false;
	     }
	     return false;
	}
	
	/**
	 * Searches team 2, then team 1, then team 0, and returns the first unit found on the tile.
	 */
	public Unit findAnyUnit(int col, int row)
	{
	     Unit u = null;
	     if ((u = findUnit(col, row, 2)) != null) {
	         return u;
	     }
	     if ((u = findUnit(col, row, 1)) != null) {
	         return u;
	     }
	     if ((u = findUnit(col, row, 0)) != null) {
	         return u;
	     }
	     return null;
	}
	
	/**
	 * Linear scan of one team's list. The first unit on the tile is returned, and an unknown side
	 * returns null.
	 */
	private Unit findUnit(int col, int row, int side)
	{
	     Unit u = null;
	     switch (side)
	     {
	         case 0: 
	             for (int i = 0; i < this.fixedUnits.size(); i++)
	             {
	                 u = (Unit)this.fixedUnits.elementAt(i);
	                 if ((u.tileX == col) && (u.tileY == row)) {
	                     return u;
	                 }
	             } break;
	         case 1: 
	             for (int i = 0; i < this.enemyUnits.size(); i++)
	             {
	                 u = (Unit)this.enemyUnits.elementAt(i);
	                 if ((u.tileX == col) && (u.tileY == row)) {
	                     return u;
	                 }
	             } break;
	         case 2: 
	             for (int i = 0; i < this.playerUnits.size(); i++)
	             {
	                 u = (Unit)this.playerUnits.elementAt(i);
	                 if ((u.tileX == col) && (u.tileY == row)) {
	                     return u;
	                 }
	             }
	             break;
	     }
	     return null;
	}
	
	/**
	 * First building on the tile, whatever its side, or null if there is none.
	 */
	public Piece findBuilding(int col, int row)
	{
	     Piece b = null;
	     for (int i = 0; i < this.buildings.length; i++)
	     {
	         b = this.buildings[i];
	         if ((b.column == col) && (b.row == row)) {
	             return b;
	         }
	     }
	     return null;
	}
	
	public Piece findBuildingOfSide(int col, int row, int side)
	{
	     Piece b = null;
	     for (int i = 0; i < this.buildings.length; i++)
	     {
	         b = this.buildings[i];
	         if ((b.side == side) && (b.column == col) && (b.row == row)) {
	             return b;
	         }
	     }
	     return null;
	}
	
	/**
	 * Only side 2 is handled. It returns the first team-2 unit, or null if there is none or for
	 * any other side.
	 */
	public Unit firstUnit(int side)
	{
	     Unit u = null;
	     switch (side)
	     {
	         case 2: 
	             if (!this.playerUnits.isEmpty()) {
	                 u = (Unit)this.playerUnits.firstElement();
	             }
	             break;
	     }
	     return u;
	}
	
	public Unit findIdleUnit()
	{
	     Unit u = null;
	     for (int i = 0; i < this.enemyUnits.size(); i++)
	     {
	         u = (Unit)this.enemyUnits.elementAt(i);
	         if (!u.acted) {
	             return u;
	         }
	     }
	     return null;
	}
	
	/**
	 * Scores every team-2 unit in activeUnit's reach and keeps the highest. A score must beat the
	 * previous best, which starts at 0, so ties go to the earlier unit and all scores at 0 or
	 * below yield null. This call also replaces attackRange.
	 */
	public Unit pickBestUnit()
	{
	     this.attackRange = this.activeUnit.getReachable(this.gameMap, this.unitCatalog);
	     collectTargets(2);
	     if (this.candidates.isEmpty()) {
	         return null;
	     }
	     Unit best = null;
	     int bestScore = 0;
	     for (int i = 0; i < this.candidates.size(); i++)
	     {
	         Unit u = (Unit)this.candidates.elementAt(i);
	         int score = this.activeUnit.estimateAttackScore(u, this.unitCatalog, this.gameMap, this.combatRules);
	         if (score > bestScore)
	         {
	             bestScore = score;
	             best = u;
	         }
	     }
	     return best;
	}
	
	/**
	 * Like pickBestUnit, but for team-2 buildings of status 2 or 3. Again only scores above 0
	 * are chosen.
	 */
	private Piece pickBestBuilding()
	{
	     this.attackRange = this.activeUnit.getReachable(this.gameMap, this.unitCatalog);
	     collectBuildingTargets(2);
	     Piece chosen = null;
	     int bestScore = 0;
	     for (int i = 0; i < this.attackTargets.size(); i++)
	     {
	         Piece b = (Piece)this.attackTargets.elementAt(i);
	         if ((b.pieceType == Piece.TYPE_FACTORY) || (b.pieceType == Piece.TYPE_HEADQUARTERS))
	         {
	             int score = this.activeUnit.estimateTargetScore(b, this.unitCatalog);
	             if (score > bestScore)
	             {
	                 bestScore = score;
	                 chosen = b;
	             }
	         }
	     }
	     return chosen;
	}
	
	/**
	 * Refills candidates with the given team's units whose tiles lie in attackRange. An unknown
	 * side leaves it empty.
	 */
	public void collectTargets(int side)
	{
	     this.candidates.removeAllElements();
	     Unit u = null;
	     switch (side)
	     {
	         case 2: 
	             for (int i = 0; i < this.playerUnits.size(); i++)
	             {
	                 u = (Unit)this.playerUnits.elementAt(i);
	                 if (inAttackRangeUnit(u)) {
	                     this.candidates.addElement(u);
	                 }
	             }
	             break;
	         case 1: 
	             for (int i = 0; i < this.enemyUnits.size(); i++)
	             {
	                 u = (Unit)this.enemyUnits.elementAt(i);
	                 if (inAttackRangeUnit(u)) {
	                     this.candidates.addElement(u);
	                 }
	             }
	             break;
	         case 0: 
	             for (int i = 0; i < this.fixedUnits.size(); i++)
	             {
	                 u = (Unit)this.fixedUnits.elementAt(i);
	                 if (inAttackRangeUnit(u)) {
	                     this.candidates.addElement(u);
	                 }
	             }
	             break;
	     }
	}
	
	/**
	 * Refills attackTargets with the side's TYPE_FACTORY and TYPE_HEADQUARTERS buildings inside
	 * attackRange.
	 */
	private void collectBuildingTargets(int side)
	{
	     this.attackTargets.removeAllElements();
	     Piece p = null;
	     for (int i = 0; i < this.buildings.length; i++)
	     {
	         p = this.buildings[i];
	         if ((p.side == side) && 
	           (inAttackRangeBuilding(p)) && ((
	           (p.pieceType == Piece.TYPE_FACTORY) || (p.pieceType == Piece.TYPE_HEADQUARTERS)))) {
	             this.attackTargets.addElement(p);
	         }
	     }
	}
	
	/**
	 * Target for a moveType 0 team-1 unit. Only buildings with no unit on them count. Team-2 and
	 * team-0 buildings are preferred, and only when none is free are the remaining buildings, such
	 * as team 1's own, considered. The nearest by distanceTo wins, ties go to the earlier one, and
	 * distances of 100 or more are never chosen.
	 */
	public Piece pickBuildingTarget()
	{
	     Piece P = null;
	     Vector neutrals = new Vector();
	     Vector enemies = new Vector();
	     Piece chosen = null;
	     int bestDist = 100;
	     for (int i = 0; i < this.buildings.length; i++)
	     {
	         P = this.buildings[i];
	         if (findAnyUnit(P.column, P.row) == null) {
	             if ((P.side == 2) || (P.side == 0)) {
	                 neutrals.addElement(P);
	             } else {
	                 enemies.addElement(P);
	             }
	         }
	     }
	     Enumeration e = null;
	     if (!neutrals.isEmpty()) {
	         e = neutrals.elements();
	     } else {
	         e = enemies.elements();
	     }
	     while (e.hasMoreElements())
	     {
	         P = (Piece)e.nextElement();
	         int dist = P.distanceTo(this.activeUnit);
	         if (dist < bestDist)
	         {
	             bestDist = dist;
	             chosen = P;
	         }
	     }
	     return chosen;
	}
	
	/**
	 * True only once an effect exists for every area tile and each one has finished.
	 */
	private boolean allEffectsDone()
	{
	     if (this.effectsSpawned < this.reachable.size()) {
	         return false;
	     }
	     for (int i = 0; i < this.effects.size(); i++) {
	         Animation anim = (Animation)this.effects.elementAt(i);
	         if (!anim.isFinished()) {
	             return false;
	         }
	     }
	     return true;
	}
	
	/**
	 * Pays 100 plus UNIT_INCOME for each TYPE_MINE building the side owns, so 3 such buildings
	 * give 700.
	 */
	private void addIncome(int side)
	{
	     int numBuildings = 0;
	     Piece b = null;
	     for (int i = 0; i < this.buildings.length; i++) {
	         b = this.buildings[i];
	         if ((b.side == side) && (b.pieceType == Piece.TYPE_MINE)) {
	             numBuildings++;
	         }
	     }
	     if (side == 2) {
	         this.gold += numBuildings * UNIT_INCOME + 100;
	     } else if (side == 1) {
	         this.enemyGold += numBuildings * UNIT_INCOME + 100;
	     }
	}
	
	/**
	 * True when the side owns a TYPE_VILLAGE building on the tile; healOnVillages uses it.
	 */
	private boolean isOnVillage(int col, int row, int side)
	{
	     Piece b = findBuildingOfSide(col, row, side);
	     if (b == null) {
	         return false;
	     }
	     if ((b.pieceType != Piece.TYPE_VILLAGE) || (b.side != side)) {
	         return false;
	     }
	     return true;
	}
	
	/**
	 * Integer percent of all buildings owned by the side, rounded down, so 3 of 8 gives 37. A map
	 * with no buildings makes the division throw ArithmeticException.
	 */
	public int percentOfBuildings(int side)
	{
	     int total = this.buildings.length;
	     int ours = 0;
	     for (int i = 0; i < total; i++) {
	         if (this.buildings[i].side == side) {
	             ours++;
	         }
	     }
	     return ours * 100 / total;
	}
	
	/**
	 * First TYPE_HEADQUARTERS building of the side, or null. hasWon, startGame, state 18 and
	 * pickSpawnBuilding depend on it.
	 */
	public Piece findHeadquarters(int side)
	{
	     for (int i = 0; i < this.buildings.length; i++) {
	         if ((this.buildings[i].pieceType == Piece.TYPE_HEADQUARTERS) && (this.buildings[i].side == side)) {
	             return this.buildings[i];
	         }
	     }
	     return null;
	}
	
	/**
	 * Among team-1 buildings that report canSpawn, chooses the one nearest team 2's status-3
	 * building. Distances of 100 or more are never chosen.
	 */
	public Piece pickSpawnBuilding()
	{
	     Vector valid = new Vector();
	     for (int i = 0; i < this.buildings.length; i++) {
	         if ((this.buildings[i].side == 1) && 
	           (this.buildings[i].canSpawn(this.occupancy, this.gameMap))) {
	             valid.addElement(this.buildings[i]);
	         }
	     }
	     if (valid.isEmpty()) {
	         return null;
	     }
	     int bestDist = 100;
	     Piece chosen = null;
	     Piece goal = findHeadquarters(2);
	     for (int i = 0; i < valid.size(); i++)
	     {
	         Piece cand = (Piece)valid.elementAt(i);
	         int dist = cand.distanceTo(goal);
	         if (dist < bestDist)
	         {
	             bestDist = dist;
	             chosen = cand;
	         }
	     }
	     return chosen;
	}
	
	/**
	 * Turns team 1's building share into a unit type. Shares below 20 use tier 0, 20 to 49 use
	 * tier 1, and 50 to 100 use tier 2; anything else falls back to tier 0. The roll spans 0 to
	 * 100, which is 101 values, and each tier maps bands of it to types.
	 */
	public int rollRandomUnit(int percentMine, Random rng)
	{
	     int tier = 0;
	     if (percentMine < 20) {
	         tier = 0;
	     } else if (percentMine < 50) {
	         tier = 1;
	     } else if (percentMine <= 100) {
	         tier = 2;
	     } else {
	         tier = 0;
	     }
	     int result = 0;
	     // Math.abs of the smallest int stays negative. That gives a negative roll, which falls in
	     // the first band of every tier.
	     int roll = Math.abs(rng.nextInt()) % 101;
	     switch (tier)
	     {
	         // Tier 0 yields only types 0 to 4 and 7. A roll of 60 gives type 3.
	         case 0: 
	             if (roll < 30) {
	                 result = 0;
	             } else if (roll < 45) {
	                 result = 1;
	             } else if (roll < 55) {
	                 result = 2;
	             } else if (roll < 65) {
	                 result = 3;
	             } else if (roll < 90) {
	                 result = 4;
	             } else {
	                 result = 7;
	             }
	             break;
	         // Tier 1 adds types 5, 6 and 8. With a share of 37 and a roll of 72, the result is
	         // type 5.
	         case 1: 
	             if (roll < 10) {
	                 result = 0;
	             } else if (roll < 25) {
	                 result = 1;
	             } else if (roll < 40) {
	                 result = 2;
	             } else if (roll < 50) {
	                 result = 3;
	             } else if (roll < 70) {
	                 result = 4;
	             } else if (roll < 75) {
	                 result = 5;
	             } else if (roll < 80) {
	                 result = 6;
	             } else if (roll < 95) {
	                 result = 7;
	             } else {
	                 result = 8;
	             }
	             break;
	         // Tier 2 narrows type 0 to rolls below 5 and widens the bands for types 3, 5 and 6
	         // compared with tier 1.
	         case 2: 
	             if (roll < 5) {
	                 result = 0;
	             } else if (roll < 20) {
	                 result = 1;
	             } else if (roll < 30) {
	                 result = 2;
	             } else if (roll < 45) {
	                 result = 3;
	             } else if (roll < 60) {
	                 result = 4;
	             } else if (roll < 68) {
	                 result = 5;
	             } else if (roll < 76) {
	                 result = 6;
	             } else if (roll < 90) {
	                 result = 7;
	             } else {
	                 result = 8;
	             }
	             break;
	     }
	     return result;
	}
	
	/**
	 * Converts a raw key code to a game action through the engine, for cursor movement.
	 */
	private int mapKey(int key)
	{
	     return this.game.toGameAction(key);
	}
	
	/**
	 * Builds every menu and registers this screen as the listener. onSelect matches choices by
	 * their item text, so the labels here and the strings compared there must stay identical.
	 * statusBar has no items and serves as the shop backdrop, and its originX places the shop
	 * cursor.
	 */
	public void initMenus()
	{
	     this.unitMenu = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 25, 5, 5, 19, 14009775);
	     this.unitMenu.addItem("单位");
	     this.unitMenu.addItem("建筑");
	     this.unitMenu.setListener(this);
	     this.moveMenu = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 25, 5, 9, 19, 14009775);
	     this.moveMenu.addItem("移动");
	     this.moveMenu.addItem("攻击");
	     this.moveMenu.addItem("占领");
	     this.moveMenu.addItem("修复");
	     this.moveMenu.setListener(this);
	     this.attackMenu = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 25, 5, 9, 19, 14009775);
	     this.attackMenu.addItem("攻击");
	     this.attackMenu.addItem("占领");
	     this.attackMenu.addItem("修复");
	     this.attackMenu.addItem("待机");
	     this.attackMenu.setListener(this);
	     this.buildMenu = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 25, 5, 6, 19, 14009775);
	     this.buildMenu.addItem("建造");
	     this.buildMenu.addItem("魔法");
	     this.buildMenu.setListener(this);
	     this.statusBar = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 5, 13, 13, 19, 14009775);
	     this.statusBar.setListener(this);
	     this.statusBar.visible = true;
	     this.endTurnMenu = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 25, 7, 9, 19, 14009775);
	     this.endTurnMenu.setListener(this);
	     this.endTurnMenu.addItem("结束");
	     this.endTurnMenu.addItem("保存");
	     this.endTurnMenu.addItem("主菜单");
	     this.endTurnMenu.visible = true;
	     this.infoPanelA = new Menu(this.sprites, GameEngine.ICON_TABLE, 0, 0, 8, 14, 19, 14009775);
	     this.infoPanelA.setListener(this);
	     this.infoPanelA.visible = true;
	     this.infoPanelB = new Menu(this.sprites, GameEngine.ICON_TABLE, 80, 0, 4, 14, 19, 14009775);
	     this.infoPanelB.setListener(this);
	     this.infoPanelB.visible = true;
	     this.messageBox = new Menu(this.sprites, GameEngine.ICON_TABLE, 5, 50, 13, 3, 19, 14009775);
	     this.infoPanelB.setListener(this);
	     this.infoPanelB.visible = true;
	}
	
	/**
	 * Dispatches first on which menu reported, then on the chosen item's text. Each branch checks
	 * its own preconditions and leaves the state unchanged when they fail, which keeps the menu
	 * open.
	 */
	public void onSelect(Menu m)
	{
	     String choice = m.getSelectedItem();
	     if (m == this.moveMenu)
	     {
	         if (choice.equals("移动")) {
	             // The move item lists destinations with findPath and enters path choosing. It
	             // needs a team-2 unit that has not acted.
	             if ((this.activeUnit.team == 2) && (!this.activeUnit.acted))
	             {
	                 this.moveRange = this.activeUnit.findPath(this.gameMap, this.unitCatalog, this.occupancy);
	                 m.visible = false;
	                 this.state = 4;
	             }
	         } else if (choice.equals("攻击")) {
	             // Attacking needs a unit whose moveType is not 0. returnState records this menu's
	             // state so that back in targeting reopens it.
	             if ((this.activeUnit.team == 2) && (!this.activeUnit.acted) && (this.activeUnit.moveType != 0))
	             {
	                 this.attackRange = this.activeUnit.getReachable(this.gameMap, this.unitCatalog);
	                 collectTargets(1);
	                 this.returnState = this.state;
	                 this.state = 8;
	             }
	         }
	         else if (choice.equals("占领")) {
	             // Takes over the building under the unit when it is not team 2's. The unit's
	             // action ends, and playerCap is recounted since it depends on status-1 buildings.
	             if (this.activeUnit.moveType == 0)
	             {
	                 Piece site = findBuilding(this.activeUnit.tileX, this.activeUnit.tileY);
	                 if ((site != null) && (site.side != 2))
	                 {
	                     this.refreshOccupancy();
	                     this.activeUnit.capture(site);
	                     this.activeUnit.acted = true;
	                     this.recountCap(2);
	                     m.visible = false;
	                     this.state = 1;
	                 }
	             }
	         } else if (choice.equals("修复")) {
	             // Repair needs a moveType 0 unit on a team-2 building that isDead reports as not
	             // dead. The unit's action then ends.
	             if (this.activeUnit.moveType == 0)
	             {
	                 Piece site = this.findBuildingOfSide(this.activeUnit.tileX, this.activeUnit.tileY, 2);
	                 if (site != null)
	                 {
	                     this.refreshOccupancy();
	                     if (!site.isDead())
	                     {
	                         this.activeUnit.repair(site);
	                         this.activeUnit.acted = true;
	                         m.visible = false;
	                         this.state = 1;
	                     }
	                 }
	             }
	         }
	     }
	     else if (m == this.unitMenu)
	     {
	         if (choice.equals("单位")) {
	             // This menu opens only when hasUnitAndBuilding held, so a team-2 unit is on the
	             // cursor tile.
	             this.activeUnit = findUnit(this.cursor.col, this.cursor.row, 2);
	             if (!this.activeUnit.hasActed())
	             {
	                 this.moveMenu.visible = true;
	                 this.moveMenu.setSelectedIndex(0); this.state = 3; }
	         }
	         else if (choice.equals("建筑")) {
	             // For the same reason, a team-2 building is on the cursor tile here.
	             this.targetBuilding = findBuildingOfSide(this.cursor.col, this.cursor.row, 2);
	             if ((this.targetBuilding.pieceType == Piece.TYPE_HEADQUARTERS) || (this.targetBuilding.pieceType == Piece.TYPE_FACTORY))
	             {
	                 this.buildMenu.visible = true;
	                 this.buildMenu.setSelectedIndex(0); this.state = 7; }
	         }
	     }
	     else if (m == this.attackMenu)
	     {
	         if (choice.equals("攻击")) {
	             if ((this.activeUnit.team == 2) && (!this.activeUnit.hasActed()) && (this.activeUnit.moveType != 0))
	             {
	                 this.attackRange = this.activeUnit.getReachable(this.gameMap, this.unitCatalog);
	                 collectTargets(1);
	                 this.returnState = this.state;
	                 this.state = 8;
	             }
	         }
	         else if (choice.equals("占领")) {
	             if (this.activeUnit.moveType == 0)
	             {
	                 Piece site = findBuilding(this.activeUnit.tileX, this.activeUnit.tileY);
	                 if ((site != null) && (site.side != 2))
	                 {
	                     this.refreshOccupancy();
	                     this.activeUnit.capture(site);
	                     this.activeUnit.acted = true;
	                     this.recountCap(2);
	                     m.visible = false;
	                     this.state = 1;
	                 }
	             }
	         } else if (choice.equals("修复")) {
	             if (this.activeUnit.moveType == 0)
	             {
	                 Piece site = this.findBuildingOfSide(this.activeUnit.tileX, this.activeUnit.tileY, 2);
	                 if (site != null)
	                 {
	                     this.refreshOccupancy();
	                     if (!site.isDead())
	                     {
	                         this.activeUnit.repair(site);
	                         this.activeUnit.acted = true;
	                         m.visible = false;
	                         this.state = 1;
	                     }
	                 }
	             }
	         } else if (choice.equals("待机")) {
	             // This item ends the unit's action where it stands after its move.
	             this.refreshOccupancy();
	             this.activeUnit.acted = true;
	             this.attackMenu.visible = false;
	             this.state = 1;
	         }
	     } else { if (m == this.buildMenu) {
	             // The first build item opens the shop for targetBuilding.
	             if (choice.equals("建造"))
	             {
	                 if ((this.targetBuilding.pieceType == Piece.TYPE_HEADQUARTERS) || (this.targetBuilding.pieceType == Piece.TYPE_FACTORY))
	                 {
	                     this.buildMenu.visible = false;
	                     this.state = 11;
	                 }
	             }
	             else if (choice.equals("魔法")) {
	                 // The spell needs MAGIC_COST gold now, but the charge is taken on confirm in
	                 // state 29. Old effects are cleared and the area is computed around the
	                 // cursor before targeting starts.
	                 if (this.gold >= MAGIC_COST)
	                 {
	                     this.effects.removeAllElements();
	                     this.effectsSpawned = 0;
	                     this.selectedPos.x = this.cursor.col;
	                     this.selectedPos.y = this.cursor.row;
	                     this.reachable = Unit.floodArea(this.cursor.col, this.cursor.row, this.unitRange, this.gameMap, this.unitCatalog);
	                     this.reachable.addElement(new Point(this.cursor.col, this.cursor.row));
	                     this.state = 29;
	                 }
	             }
	         } else if (m == this.endTurnMenu) {
	             // Ending the turn shows the team-1 banner and starts team 1's turn in state 13.
	             if (choice.equals("结束"))
	             {
	                 this.messages = new String[1];
	                 this.messages[0] = "敌方回合";
	                 this.messageBox.visible = true;
	                 this.messageColor = 0;
	                 this.endTurnMenu.visible = false;
	                 this.state = 13;
	             }
	             else if (choice.equals("保存")) {
	                 // Saving goes through the engine and then returns to the map.
	                 this.game.writeSave();
	                 this.endTurnMenu.visible = false;
	                 this.state = 1;
	             }
	             else if (choice.equals("主菜单")) {
	                 this.game.setPendingState(GameEngine.STATE_MAIN_MENU);
	             } else if (choice.equals("下一关")) { this.game.setPendingState(GameEngine.STATE_NEXT_LEVEL);
	             }
	         }
	     }
	}
	
	/**
	 * Points the camera and cursor at team 2's TYPE_HEADQUARTERS building when there is one, then
	 * starts the mission text.
	 */
	public void startGame() {
	     Piece b = findHeadquarters(2);
	     if (b != null)
	     {
	         this.camera.centerOnTile(b.column, b.row);
	         this.cursor.col = b.column;
	         this.cursor.row = b.row;
	     }
	     this.state = 26;
	}
	
	/**
	 * Marks every spell tile with the attack marker. It draws nothing while blinkOn is off or
	 * before any area exists, and unlike drawMoveRange it does not check the viewport.
	 */
	public void drawReachable(Graphics g)
	{
	     if ((this.reachable == null) || (!this.blinkOn)) {
	         return;
	     }
	     Point p = null;
	     for (int i = 0; i < this.reachable.size(); i++)
	     {
	         p = (Point)this.reachable.elementAt(i);
	         this.sprites.drawFrame(this.attackIconSprite, this.attackIconFrame, g, this.camera.tileToScreenX(p.x), this.camera.tileToScreenY(p.y));
	     }
	}
	
	/**
	 * Info screen. The level is shown one higher than the stored value. Terrain bonuses come from
	 * column 1 of terrainData.stats and from attackBonus by terrain and the unit's moveType.
	 * hoverTerrain -1 hides that part.
	 */
	public void drawUnitInfo(Graphics g)
	{
	     g.setClip(0, 0, 128, 128);
	     g.setColor(16777215);
	     g.fillRect(0, 0, 128, 128);
	     this.infoPanelA.visible = true;
	     this.infoPanelA.paint(this.sprites, g);
	     this.infoPanelB.visible = true;
	     this.infoPanelB.paint(this.sprites, g);
	     int fh = g.getFont().getHeight();
	     int y = 39;
	     // Unit stats are drawn only if a unit stood on the tile. Attack, defence and movement
	     // come from the catalog for that unit.
	     if (this.activeUnit != null)
	     {
	         this.activeUnit.drawAt(this.sprites, g, 12, 12);
	         this.sprites.drawText(String.valueOf(this.activeUnit.health), g, 35, 24, 0);
	         g.setClip(0, 0, 128, 128);
	         g.setColor(0);
	         g.drawString("等级 " + (this.activeUnit.level + 1), 10, y, 20);
	         g.drawString("经验 " + this.activeUnit.experience, 10, y + fh * 1, 20);
	         g.drawString("攻击 " + this.unitCatalog.getAttack(this.activeUnit), 10, y + fh * 2, 20);
	         g.drawString("防御 " + this.unitCatalog.getDefence(this.activeUnit), 10, y + fh * 3, 20);
	         g.drawString("移动 " + this.unitCatalog.getMovement(this.activeUnit), 10, y + fh * 4, 20);
	     }
	     // The attack bonus line needs a unit, since it is looked up by that unit's moveType.
	     if (this.hoverTerrain != -1)
	     {
	         this.sprites.drawFrame(this.gameMap.getTileSprite(this.hoverX, this.hoverY), this.gameMap.getTileFrame(this.hoverX, this.hoverY), g, 96, 16);
	         g.setClip(0, 0, 128, 128);
	         g.setColor(0);
	         g.drawString("防+" + this.terrainData.stats[this.hoverTerrain][1], 89, y, 0);
	         if (this.activeUnit != null) {
	             g.drawString("攻+" + this.attackBonus.get(this.hoverTerrain, this.activeUnit.moveType), 89, y + fh * 1, 0);
	         }
	     }
	     this.scrollDown.draw(this.sprites, g, 110, 103);
	     this.scrollUp.draw(this.sprites, g, 111, 118);
	}
	
	/**
	 * Nearest team-2 unit to activeUnit by distanceTo. Ties go to the earlier unit, and distances
	 * of 100 or more are never chosen.
	 */
	private Unit pickNearestPlayerUnit()
	{
	     int best = 100;
	     Unit weakest = null;
	     for (int i = 0; i < this.playerUnits.size(); i++)
	     {
	         Unit u = (Unit)this.playerUnits.elementAt(i);
	         int dist = this.activeUnit.distanceTo(u);
	         if (dist < best)
	         {
	             best = dist;
	             weakest = u;
	         }
	     }
	     return weakest;
	}
	
	/**
	 * Nearest team-2 TYPE_FACTORY or TYPE_HEADQUARTERS building by distanceToTarget, with the same
	 * limit of 100 and the same tie rule.
	 */
	private Piece pickNearestPlayerBuilding()
	{
	     int best = 100;
	     Piece weakest = null;
	     for (int i = 0; i < this.buildings.length; i++)
	     {
	         Piece p = this.buildings[i];
	         if ((p.side == 2) && ((p.pieceType == Piece.TYPE_FACTORY) || (p.pieceType == Piece.TYPE_HEADQUARTERS)))
	         {
	             int dist = this.activeUnit.distanceToTarget(p);
	             if (dist < best)
	             {
	                 best = dist;
	                 weakest = p;
	             }
	         }
	     }
	     return weakest;
	}
}
