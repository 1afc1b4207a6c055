/*
 * Drives mission 1 of the battle screen through TestPhone, one frame and key at a time, and checks
 * state numbers, unit fields, building energy, gold and painted pixels after each action. Each
 * test starts from a fresh new game on the map with the cursor on the headquarters, so the cursor
 * helper counts tiles from (2,16), and up lowers the row. Private fields of the screen are read
 * and written by reflection through TestPhone. After a unit is moved by hand, refreshOccupancy
 * must run so the screen's occupancy grid matches the units. Actions follow the game's own order:
 * select a tile, pick a menu item, pick a target, then run frames while the animating state lasts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * Mission 1 as the player sees it: the headquarters of side 2 stands at (2,16), its factory at
 * (4,14), and its engineer, infantry, archer and rider at (3,16), (3,15), (4,16) and (5,15).
 */
public class BattleTest {
    // the screen's states, as BattleScreen numbers them
    static final int MAP = 1, MOVE_MENU = 3, MOVE_TARGET = 4, WALK = 5, ACTION_MENU = 6,
            BUILD_MENU = 7, ATTACK_TARGET = 8, ATTACK = 10, SHOP = 11, END_MENU = 12,
            COMPUTER_TURN = 13, COMPUTER_SPAWN = 17, LEVEL_UP = 21, DEFEATED = 23, INFO = 25,
            INTRO = 26, RESULT = 27, SPELL_AREA = 29, SPELL = 30, SPELL_DONE = 31, ENDING = 32;

    private BattleScreen battle;

    @Before
    public void openMissionOne() throws Exception {
        // The emulator boots only on the first call; later tests reuse the same engine, so engine
        // state such as a saved game carries over between tests.
        battle = TestPhone.newBattle();
    }

    private Unit unit(int col, int row) {
        // Returns null on an empty tile, which the kill test uses to show that the defeated unit
        // is gone.
        return battle.findAnyUnit(col, row);
    }

    /** Moves the map cursor from the headquarters by whole tiles. */
    private void cursor(int right, int up) throws Exception {
        // Each step is a key frame followed by an empty frame; for example, cursor(1, 1) from
        // (2,16) ends on the infantry at (3,15).
        for (int i = 0; i < Math.abs(right); i++) {
            TestPhone.step(right > 0 ? TestPhone.RIGHT : TestPhone.LEFT);
        }
        for (int i = 0; i < Math.abs(up); i++) {
            TestPhone.step(up > 0 ? TestPhone.UP : TestPhone.DOWN);
        }
    }

    /** Picks item index of the open menu, counted from the first. */
    private void choose(int index) throws Exception {
        // Uses press, so an empty frame comes before each DOWN and each one counts as a fresh key;
        // it assumes the highlight opens on the first item.
        for (int i = 0; i < index; i++) {
            TestPhone.press(TestPhone.DOWN);
        }
        TestPhone.press(TestPhone.CHOOSE);
    }

    private void runWhile(int state, int limit) throws Exception {
        // Stops as soon as the state changes or after limit frames, so a state that never ends
        // makes the following assertions fail instead of hanging the test.
        for (int i = 0; i < limit && battle.state == state; i++) {
            TestPhone.frame(0);
        }
    }

    /** The script entry on screen, its lines joined. */
    private String pageText() throws Exception {
        // pageLines holds the page already split for the screen; joining it allows a comparison
        // with a whole line of the script resource.
        return TestPhone.joined((String[]) TestPhone.get(battle, "pageLines"));
    }

    /** Ends the player's turn from the empty tile above the headquarters. */
    private void endTurn() throws Exception {
        // (2,15) is free in mission 1, so CHOOSE there opens the end menu rather than a unit's
        // menu; item 0 of that menu ends the turn.
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        choose(0);
    }

    /** Runs the computer's turn until the map is the player's again. */
    private void runToPlayersTurn() throws Exception {
        // 3000 frames caps the computer's turn; if it never hands back, the caller's assertion on
        // MAP fails.
        for (int i = 0; i < 3000 && battle.state != MAP; i++) {
            TestPhone.frame(0);
        }
    }

    /** An enemy infantry unit taken from its base and set down at (col, row). */
    private Unit enemyAt(int col, int row) throws Exception {
        // Takes the enemy infantry standing at (16,4) in mission 1; only its position changes, so
        // it keeps its side and its health of 30.
        Unit enemy = unit(16, 4);
        enemy.tileX = (byte) col;
        enemy.tileY = (byte) row;
        // Without this call the occupancy grid still marks (16,4) and leaves the new tile free, so
        // moves and attacks would see the old position.
        battle.refreshOccupancy();
        return enemy;
    }

    @Test
    public void mapShowsBuildingsUnitsCursorAndHud() throws Exception {
        // The pixel checks read TestPhone's image of the last painted frame.
        assertEquals(MAP, battle.state);
        // The camera starts on the headquarters, which is drawn at (32,64).
        assertEquals(0xb4402c, TestPhone.pixel(34, 66));
        assertEquals(0xffff00, TestPhone.pixel(39, 70));
        assertEquals(0xf0f0e8, TestPhone.pixel(53, 70));
        assertEquals(0x48a848, TestPhone.pixel(20, 100));
        assertEquals(0x000000, TestPhone.pixel(6, 6));
        assertEquals(0xb8c4dc, TestPhone.pixel(20, 115));
    }

    @Test
    public void unitWalksToTheChosenTileAndWaits() throws Exception {
        Unit infantry = unit(3, 15);
        // (3,15) holds the infantry; selecting it opens the move menu, whose item 0 starts the
        // choice of a destination.
        cursor(1, 1);
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(MOVE_MENU, battle.state);
        choose(0);
        assertEquals(MOVE_TARGET, battle.state);
        // Two tiles up to (3,13), within the infantry's movement of 4.
        cursor(0, 2);
        TestPhone.press(TestPhone.CHOOSE);
        // The walk animates over several frames and ends in the action menu, with the unit on its
        // new tile.
        runWhile(WALK, 50);
        assertEquals(ACTION_MENU, battle.state);
        assertEquals(3, infantry.tileX);
        assertEquals(13, infantry.tileY);
        // Item 3 closes the action menu and returns to the map, with the unit marked as having
        // acted.
        choose(3);
        assertEquals(MAP, battle.state);
        assertTrue(infantry.hasActed());
    }

    @Test
    public void tileOutOfReachIsNotAMove() throws Exception {
        Unit infantry = unit(3, 15);
        cursor(1, 1);
        TestPhone.press(TestPhone.CHOOSE);
        choose(0);
        // Five tiles up costs more than the infantry's movement of 4.
        cursor(0, 5);
        TestPhone.press(TestPhone.CHOOSE);
        // The choice is refused: the state stays on picking a target and the unit has not moved.
        assertEquals(MOVE_TARGET, battle.state);
        assertEquals(15, infantry.tileY);
    }

    @Test
    public void attackTakesDamageOffTheEnemy() throws Exception {
        Unit enemy = enemyAt(3, 14);
        Unit infantry = unit(3, 15);
        cursor(1, 1);
        TestPhone.press(TestPhone.CHOOSE);
        // Item 1 of the move menu picks an attack target instead of a destination.
        choose(1);
        assertEquals(ATTACK_TARGET, battle.state);
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        // The enemy starts at 30 health, so 30 - (12 - 4) = 22 remains.
        runWhile(ATTACK, 50);
        // attack 12 less defence 4 on plain ground, no bonus
        assertEquals(22, enemy.health);
        assertTrue(infantry.hasActed());
        assertEquals(MAP, battle.state);
    }

    @Test
    public void killGivesExperienceAndPromotes() throws Exception {
        Unit enemy = enemyAt(3, 14);
        // 5 health is less than the 8 damage this attack deals, so the blow kills.
        enemy.health = 5;
        Unit infantry = unit(3, 15);
        // 20 plus the 15 that a kill gives makes the 35 asserted below, which is enough to
        // promote.
        infantry.experience = 20;
        cursor(1, 1);
        TestPhone.press(TestPhone.CHOOSE);
        choose(1);
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        // The states come one after another: the attack, then the removal of the defeated unit,
        // then the level-up.
        runWhile(ATTACK, 50);
        runWhile(DEFEATED, 50);
        assertNull(unit(3, 14));
        assertEquals(35, infantry.experience);
        runWhile(LEVEL_UP, 50);
        assertEquals(1, infantry.level);
        assertEquals(36, infantry.health);
    }

    @Test
    public void engineerCapturesABuilding() throws Exception {
        Unit engineer = unit(3, 16);
        // Placed two tiles below the neutral village at (5,8), within one move.
        engineer.tileX = 5;
        engineer.tileY = 10;
        battle.refreshOccupancy();
        Piece village = battle.findBuilding(5, 8);
        assertEquals(0, village.side);
        // From (2,16), three right and six up is (5,10), where the engineer now stands.
        cursor(3, 6);
        TestPhone.press(TestPhone.CHOOSE);
        choose(0);
        cursor(0, 2);
        TestPhone.press(TestPhone.CHOOSE);
        runWhile(WALK, 50);
        // Item 1 of the action menu captures the building the engineer stands on, so side 0
        // becomes the player's side 2.
        choose(1);
        assertEquals(2, village.side);
        assertEquals(10, TestPhone.get(battle, "playerCap"));
    }

    @Test
    public void engineerRepairsItsFactory() throws Exception {
        Piece factory = battle.findBuilding(4, 14);
        // Lowered so the repair can show: it adds 250, which gives 350.
        factory.energy = 100;
        // One right of (2,16) is the engineer at (3,16); one right and two up from there is the
        // factory's tile (4,14).
        cursor(1, 0);
        TestPhone.press(TestPhone.CHOOSE);
        choose(0);
        cursor(1, 2);
        TestPhone.press(TestPhone.CHOOSE);
        runWhile(WALK, 50);
        // Item 2 of the action menu repairs and returns to the map.
        choose(2);
        assertEquals(350, factory.energy);
        assertEquals(MAP, battle.state);
    }

    @Test
    public void shopBuysAUnitBesideTheFactory() throws Exception {
        // (4,14) is the player's factory, which opens the build menu; item 0 of that menu opens
        // the shop.
        cursor(2, 2);
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(BUILD_MENU, battle.state);
        choose(0);
        assertEquals(SHOP, battle.state);
        // Item 1 costs 150, so gold goes from 1000 to 850, and the unit appears on (5,14), one of
        // the tiles beside the factory.
        choose(1);
        assertEquals(BUILD_MENU, battle.state);
        assertEquals(850, TestPhone.get(battle, "gold"));
        Unit bought = unit(5, 14);
        // 1 is the type that the other tests build as infantry with new Unit.
        assertEquals(1, bought.moveType);
        assertEquals(2, bought.team);
        // The four starting units plus the one just bought.
        assertEquals(5, TestPhone.units(battle, 2).size());
    }

    @Test
    public void shopSellsNothingItCannotPayForOrPlace() throws Exception {
        // 120 is below the 150 this item costs, so the purchase is refused and the shop stays
        // open.
        TestPhone.set(battle, "gold", Integer.valueOf(120));
        cursor(2, 2);
        TestPhone.press(TestPhone.CHOOSE);
        choose(0);
        choose(1);
        assertEquals(SHOP, battle.state);
        assertEquals(120, TestPhone.get(battle, "gold"));
        // with every tile beside the factory taken, the gold stays too
        TestPhone.set(battle, "gold", Integer.valueOf(1000));
        // The grid is indexed [column][row]; these are the four tiles beside the factory at
        // (4,14), and this test treats 0 as a taken tile.
        byte[][] occupancy = (byte[][]) TestPhone.get(battle, "occupancy");
        occupancy[4][13] = occupancy[4][15] = occupancy[3][14] = occupancy[5][14] = 0;
        // The highlight is still on item 1, so this press tries the same purchase again.
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(SHOP, battle.state);
        assertEquals(1000, TestPhone.get(battle, "gold"));
        assertEquals(4, TestPhone.units(battle, 2).size());
    }

    @Test
    public void spellTakesFourFifthsOffEverythingInTheArea() throws Exception {
        // The spell costs 2000, which leaves 500 of the 2500.
        TestPhone.set(battle, "gold", Integer.valueOf(2500));
        Unit rider = unit(5, 15);
        cursor(2, 2);
        TestPhone.press(TestPhone.CHOOSE);
        // Item 1 of the build menu is the spell, which first asks for its area.
        choose(1);
        assertEquals(SPELL_AREA, battle.state);
        // the area follows the cursor: the headquarters' tile and the four around it
        cursor(-1, -2);
        // The cursor has gone from the factory at (4,14) one left and two down, to (3,16).
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(500, TestPhone.get(battle, "gold"));
        runWhile(SPELL, 300);
        runWhile(SPELL_DONE, 50);
        // Each unit keeps a fifth of its health: the infantry's 30 becomes 6, and the headquarters
        // keeps 200 energy.
        assertEquals(4, unit(3, 16).health);
        assertEquals(6, unit(3, 15).health);
        assertEquals(5, unit(4, 16).health);
        assertEquals(200, battle.findBuilding(2, 16).energy);
        // The rider at (5,15) lies outside the area and is untouched.
        assertEquals(34, rider.health);
        assertEquals(MAP, battle.state);
    }

    @Test
    public void infoScreenShowsTheUnitAndItsGround() throws Exception {
        // Two right of (2,16) is the archer at (4,16).
        cursor(2, 0);
        // STAR is key code 42, Canvas's '*' key, which opens the information screen for the tile
        // under the cursor.
        TestPhone.press(TestPhone.STAR);
        assertEquals(INFO, battle.state);
        assertEquals(0x48a848, TestPhone.pixel(100, 20));
        assertEquals(0xf0f0e8, TestPhone.pixel(17, 17));
        TestPhone.press(TestPhone.BACK);
        assertEquals(MAP, battle.state);
    }

    @Test
    public void endOfTurnPlaysTheComputerAndHandsBack() throws Exception {
        // The computer's engineer, read before the turn so that its later position can be
        // compared.
        Unit enemyEngineer = unit(16, 3);
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        assertEquals(END_MENU, battle.state);
        choose(0);
        assertEquals(COMPUTER_TURN, battle.state);
        runToPlayersTurn();
        assertEquals(MAP, battle.state);
        // Turn 1 becomes turn 2 once the computer hands back.
        assertEquals(2, TestPhone.get(battle, "turnNumber"));
        // 100 a turn and 200 for the one mine
        assertEquals(1300, TestPhone.get(battle, "gold"));
        assertTrue(TestPhone.units(battle, 1).size() > 3);
        // it heads for the nearest free building
        assertTrue(enemyEngineer.tileX < 16);
    }

    @Test
    public void computerTurnEndsWhenItsEngineerFindsNoFreeBuilding() throws Exception {
        // a neutral unit on every building leaves the engineer at (16,3) nowhere to go
        Piece[] buildings = (Piece[]) TestPhone.get(battle, "buildings");
        // Puts a side-0 unit of type 1 on every building, so no building is free for the
        // computer's engineer.
        for (int i = 0; i < buildings.length; i++) {
            Unit guard = new Unit(buildings[i].column, buildings[i].row, (byte) 0, (byte) 1, (byte) 0);
            // Given a sprite from the screen's bank, as the game's units have, since every test
            // frame paints the map.
            guard.createSprite((SpriteBank) TestPhone.get(battle, "sprites"),
                    (CellData) TestPhone.get(battle, "unitCatalog"));
            ((Vector) TestPhone.get(battle, "fixedUnits")).addElement(guard);
        }
        // Run after adding the guards, so that the grid is rebuilt with the guards on their
        // buildings.
        battle.refreshOccupancy();
        endTurn();
        runToPlayersTurn();
        // The turn still hands back within runToPlayersTurn's 3000 frames, and the engineer stays
        // on its tile.
        assertEquals(MAP, battle.state);
        assertNotNull(unit(16, 3));
    }

    @Test
    public void computerBuysBesideAHeadquartersOnTheTopRow() throws Exception {
        // Moves side 1's headquarters to row 0, so there is no tile above it.
        battle.findHeadquarters(1).row = 0;
        battle.findBuilding(15, 5).energy = 0;
        endTurn();
        // At most 20 frames of the computer's turn, then one more frame before the purchase is
        // checked.
        runWhile(COMPUTER_TURN, 20);
        TestPhone.frame(0);
        // the headquarters now stands at (17,0); the tile to its right wins
        assertEquals(1, unit(18, 0).team);
    }

    @Test
    public void destroyingTheEnemyHeadquartersOpensTheNextMission() throws Exception {
        // Sets the enemy headquarters down on (3,14), one tile above the infantry, with 12 energy
        // that this attack removes.
        Piece enemyBase = battle.findHeadquarters(1);
        enemyBase.column = 3;
        enemyBase.row = 14;
        enemyBase.energy = 12;
        cursor(1, 1);
        TestPhone.press(TestPhone.CHOOSE);
        choose(1);
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        runWhile(ATTACK, 50);
        // The attack ends the battle, so the state goes to the result screen rather than back to
        // the map.
        assertEquals(RESULT, battle.state);
        runWhile(RESULT, 50);
        // One more frame applies the pending change, after which the engine shows a new battle
        // screen for mission 2.
        TestPhone.frame(0);
        assertEquals(2, TestPhone.get(TestPhone.screen(), "missionNo"));
    }

    @Test
    public void losingTheHeadquartersReturnsToTheMenu() throws Exception {
        // The check for a lost headquarters runs within a frame, with no action by the player.
        battle.findHeadquarters(2).energy = 0;
        TestPhone.frame(0);
        assertEquals(RESULT, battle.state);
        runWhile(RESULT, 50);
        TestPhone.frame(0);
        // A loss goes back to the menu screen instead of on to the next mission.
        assertTrue(TestPhone.screen() instanceof MenuScreen);
    }

    @Test
    public void everyMissionLoadsAndTheLastEndsTheGame() throws Exception {
        // Opening a new game starts on mission 1's intro; the intro is not skipped here, so its
        // page can be read.
        battle = (BattleScreen) TestPhone.open(GameEngine.STATE_LEVEL_START);
        for (int mission = 1; mission <= 6; mission++) {
            if (mission > 1) {
                // Each change to the next mission gives a new BattleScreen whose missionNo is one
                // higher.
                battle = (BattleScreen) TestPhone.open(GameEngine.STATE_NEXT_LEVEL);
            }
            assertEquals(mission, TestPhone.get(battle, "missionNo"));
            assertEquals(INTRO, battle.state);
            Level map = (Level) TestPhone.get(battle, "gameMap");
            assertEquals(20, map.width);
            assertEquals(20, map.height);
            assertNotNull(battle.findHeadquarters(1));
            assertNotNull(battle.findHeadquarters(2));
            assertTrue(TestPhone.units(battle, 1).size() > 0);
            assertTrue(TestPhone.units(battle, 2).size() > 0);
            assertEquals(TestPhone.resourceLine("/scripts.txt", mission - 1), pageText());
        }
        // Skips mission 6's intro; side 1 then losing its headquarters in the last mission leads
        // to the ending instead of another mission.
        TestPhone.press(TestPhone.CHOOSE);
        battle.findHeadquarters(1).energy = 0;
        TestPhone.frame(0);
        runWhile(RESULT, 50);
        assertEquals(ENDING, battle.state);
        assertEquals(TestPhone.resourceLine("/scripts.txt", 6), pageText());
        // Leaving the ending returns to the menu once a frame applies the change.
        TestPhone.press(TestPhone.CHOOSE);
        TestPhone.frame(0);
        assertTrue(TestPhone.screen() instanceof MenuScreen);
    }

    @Test
    public void cursorStopsAtTheEdgeOfTheMap() throws Exception {
        // From (2,16), four left would be column -2 and five down would be row 21; the cursor
        // stops at 0 and 19 on the 20 by 20 map.
        cursor(-4, -5);
        Player mapCursor = (Player) TestPhone.get(battle, "cursor");
        assertEquals(0, mapCursor.col);
        assertEquals(19, mapCursor.row);
    }

    @Test
    public void groundCostsMovementAndOnlyFlyersCrossWater() throws Exception {
        Level map = (Level) TestPhone.get(battle, "gameMap");
        CellData catalog = (CellData) TestPhone.get(battle, "unitCatalog");
        byte[][] occupancy = (byte[][]) TestPhone.get(battle, "occupancy");
        // A player infantry (type 1) at (8,9) that is not in the unit lists, so it blocks nothing.
        Unit infantry = new Unit((byte) 8, (byte) 9, (byte) 2, (byte) 1, (byte) 0);
        // findPath returns the reachable tiles as Points; contains compares them with equals, so
        // these checks rely on Point comparing by column and row.
        Vector walk = infantry.findPath(map, catalog, occupancy);
        assertTrue(walk.contains(new Point(8, 5)));
        // (8,5) is four tiles up, the infantry's whole movement; (8,4) is one tile more.
        assertTrue(!walk.contains(new Point(8, 4)));
        // (9,9) is next to the start, yet it is not reached.
        assertTrue(!walk.contains(new Point(9, 9)));
        // Type 8 is the flyer, and it reaches (11,10).
        Unit dragon = new Unit((byte) 8, (byte) 9, (byte) 2, (byte) 8, (byte) 0);
        assertTrue(dragon.findPath(map, catalog, occupancy).contains(new Point(11, 10)));
        // from (3,3) to the forest at (5,2) the path goes round the forest at (4,2): 1 + 1 + 2
        Unit walker = new Unit((byte) 3, (byte) 3, (byte) 2, (byte) 1, (byte) 0);
        // findPath runs first; buildPath then returns the route to (5,2) as Points.
        walker.findPath(map, catalog, occupancy);
        assertTrue(walker.buildPath(5, 2, map, occupancy).contains(new Point(5, 3)));
    }

    @Test
    public void damageFollowsTheTablesOfUnitsAndGround() throws Exception {
        Level map = (Level) TestPhone.get(battle, "gameMap");
        CellData catalog = (CellData) TestPhone.get(battle, "unitCatalog");
        TerrainMatrix rules = (TerrainMatrix) TestPhone.get(battle, "combatRules");
        // The third constructor argument is the side and the fourth is the type: 4 pike, 3 rider,
        // 2 archer, 1 infantry, 0 engineer.
        Unit pike = new Unit((byte) 3, (byte) 15, (byte) 2, (byte) 4, (byte) 0);
        Unit rider = new Unit((byte) 3, (byte) 14, (byte) 1, (byte) 3, (byte) 0);
        // pikes deal double to riders: (13 - 4) * 2
        assertEquals(18, Unit.computeDamage(pike, rider, catalog, map, rules));
        // an archer in the forest gains 20%, infantry there defends 2 more: (11 - 4 - 2) * 1.2
        Unit archer = new Unit((byte) 11, (byte) 12, (byte) 2, (byte) 2, (byte) 0);
        Unit infantry = new Unit((byte) 12, (byte) 12, (byte) 1, (byte) 1, (byte) 0);
        assertEquals(6, Unit.computeDamage(archer, infantry, catalog, map, rules));
        Unit engineer = new Unit((byte) 3, (byte) 15, (byte) 2, (byte) 0, (byte) 0);
        // An engineer deals no damage at all.
        assertEquals(0, Unit.computeDamage(engineer, rider, catalog, map, rules));
    }

    @Test
    public void savedGameContinuesAtItsMission() throws Exception {
        // Opens the next mission, which the final check shows to be mission 2, starting on its
        // intro.
        battle = (BattleScreen) TestPhone.open(GameEngine.STATE_NEXT_LEVEL);
        // Skips the intro; the cursor then goes to the tile above the headquarters, which the test
        // expects to be free, and item 1 of the end menu saves.
        TestPhone.press(TestPhone.CHOOSE);
        cursor(0, 1);
        TestPhone.press(TestPhone.CHOOSE);
        choose(1);
        assertEquals(MAP, battle.state);
        assertTrue(TestPhone.engine.hasSave);
        TestPhone.press(TestPhone.CHOOSE);
        // Item 2 of the end menu leaves for the menu screen.
        choose(2);
        TestPhone.frame(0);
        MenuScreen menu = (MenuScreen) TestPhone.screen();
        // -1 means nothing is highlighted while the start screen waits for a key.
        assertEquals(-1, ((Menu) TestPhone.get(menu, "mainMenu")).highlightIndex);
        // Any key leaves the start screen; with a save present, item 1 of the main menu continues
        // the game.
        TestPhone.press(TestPhone.RIGHT);
        choose(1);
        TestPhone.frame(0);
        assertEquals(2, TestPhone.get(TestPhone.screen(), "missionNo"));
    }

    @Test
    public void villagesHealTheirOwnSideAtTheStartOfItsTurn() throws Exception {
        // An enemy infantry with 10 of its 30 health, set on (13,2), which the test takes as a
        // village of side 1.
        Unit enemy = enemyAt(13, 2);
        enemy.health = 10;
        Unit infantry = unit(3, 15);
        infantry.tileX = 6;
        // (6,17) is taken here as a village of the player's side.
        infantry.tileY = 17;
        infantry.health = 10;
        battle.refreshOccupancy();
        endTurn();
        runWhile(COMPUTER_TURN, 20);
        // Side 1's units have healed by the time its turn reaches the spawn step.
        assertEquals(COMPUTER_SPAWN, battle.state);
        // a fifth of full health 30
        assertEquals(16, enemy.health);
        // The player's unit heals only when its own turn starts.
        assertEquals(10, infantry.health);
        runToPlayersTurn();
        assertEquals(16, infantry.health);
    }
}
