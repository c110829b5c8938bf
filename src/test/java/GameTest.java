/*
 * Drives whole games through the headless phone that Phone runs, pressing keys and checking the
 * player, monster, item and script arrays that it reads by reflection. Each test starts a new game
 * from the main menu and clears the monsters while paused. act and waitForProc block until the
 * game loop has finished an action or a sub-screen switch, so every assertion sees settled state.
 * Any set-up that writes game fields runs inside Phone.whilePaused. Most tests end with
 * quitToMenu, and the two ending tests confirm back to screen 3, so the next @Before finds the
 * main menu again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    /**
     * One MIDlet run serves every test in the class, so each test must leave it on the main menu.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /** Every test plays a new game from the main menu, in a dungeon emptied of monsters. */
    @Before
    public void newQuietGame() {
        // Screen 3 is the main menu; waiting here also lets the previous test's quit or ending
        // finish changing screens.
        Phone.waitForScreen(3);
        Phone.newGame();
        Phone.whilePaused(GameTest::removeMonsters);
    }

    /** After 100 kills on a level no more monsters come, so the freed slots stay empty. */
    private static void removeMonsters() {
        Phone.set("monstersKilled", 100);
        // Field 0 set to 0 frees a slot, the same value the kill test expects for a killed
        // monster.
        for (int[] monster : monsters()) {
            monster[0] = 0;
        }
        // The live count is kept in step with the emptied slots.
        Phone.set("aliveMonsters", 0);
    }

    /** Puts a waiting monster with the given hit points on a tile. */
    private static void placeMonster(int x, int y, int hitPoints) {
        // Reuses slot 0, which removeMonsters left empty; only the hit points and the tile in
        // fields 5 and 6 come from the arguments, and the other fields get fixed start values.
        int[] monster = monsters()[0];
        monster[0] = 7;
        monster[1] = 7;
        monster[2] = 1;
        monster[4] = hitPoints;
        monster[5] = x;
        monster[6] = y;
        monster[7] = 0;
        monster[8] = 64;
        monster[9] = 96;
        // Exactly one monster is live, matching the single filled slot.
        Phone.set("aliveMonsters", 1);
    }

    private static void placePlayer(int x, int y, int facing) {
        player()[4] = x;
        player()[5] = y;
        player()[2] = facing;
        // Set because the coordinates were written directly rather than reached by a step of the
        // game.
        Phone.set("needPathRefresh", true);
    }

    private static int[][] monsters() {
        return (int[][]) Phone.get("monsters");
    }

    private static int[] player() {
        return Phone.ints("playerStats");
    }

    private static int[] scriptVars() {
        return Phone.ints("scriptVars");
    }

    private static int[] items() {
        return Phone.ints("itemCounts");
    }

    /** Presses a key and waits until the player is idle again after the action it queued. */
    private static void act(int keyCode) {
        Phone.press(keyCode);
        // Idle needs all three conditions: player field 1 is 0, no move animation is running and
        // no action is queued (-1). A check on only one of them could return while the key's
        // action is still pending.
        Phone.waitFor("the player to be idle", () -> player()[1] == 0 && !(Boolean) Phone.get("playerMoving")
                && Phone.getInt("pendingAction") == -1, 5000);
    }

    /** Picks weapon 2 in the item menu. */
    private static void switchToWeaponTwo() {
        // Key 9 opens the item menu (sub-screen 5). Two presses of -4 move the selection, key 5
        // picks it, and play resumes on sub-screen 0.
        Phone.press(57);
        waitForProc(5);
        Phone.press(-4, 2);
        Phone.press(53);
        waitForProc(0);
    }

    private static void assertPlace(int x, int y, int facing) {
        assertEquals(x, player()[4]);
        assertEquals(y, player()[5]);
        assertEquals(facing, player()[2]);
    }

    private static void waitForProc(int index) {
        // The index can change before the transition ends, so switchingState must also be clear.
        Phone.waitFor("sub-screen " + index, () -> Phone.getInt("mainProcIndex") == index
                && !(Boolean) Phone.get("switchingState"), 30000);
    }

    @Test
    public void walkingTurningAndStrafingFollowTheMapAndWallsBlock() {
        // A new level-1 game starts on tile (18, 3) facing 1, and key 2 moves it along +y to (18,
        // 4).
        assertPlace(18, 3, 1);
        act(50);
        assertPlace(18, 4, 1);
        // a real step plays the footstep
        assertEquals(1, Phone.midlet.soundManager.currentIndex);
        assertEquals(0, Phone.midlet.getSoundState());
        // -2 steps back, key 4 turns to facing 2 without moving, and -4 turns back.
        act(-2);
        assertPlace(18, 3, 1);
        act(52);
        assertPlace(18, 3, 2);
        act(-4);
        assertPlace(18, 3, 1);
        // Key 1 strafes to x 19 and key 3 strafes back, with facing unchanged.
        act(49);
        assertPlace(19, 3, 1);
        act(51);
        assertPlace(18, 3, 1);
        // Key 8 moves along -y; two steps reach y 1, and a third is blocked by a wall.
        act(56);
        act(56);
        assertPlace(18, 1, 1);
        // Stopping the footstep first lets the blocked step show that it starts no sound: the
        // state stays stopped (1).
        Phone.midlet.stopSound(1);
        act(56);
        assertPlace(18, 1, 1);
        assertEquals(1, Phone.midlet.getSoundState());
        // The same array object is read again after the turn, so the game updates it in place.
        byte[][] ahead = (byte[][]) Phone.get("nearbyTiles");
        assertEquals(2, ahead[3][2]);
        // Two turns leave the player on the same tile facing 3.
        act(-3);
        act(52);
        assertPlace(18, 1, 3);
        assertEquals(1, ahead[3][2]);
        assertEquals(2, ahead[4][2]);
        Phone.quitToMenu();
    }

    @Test
    public void attackDamagesTheTargetAndAKilledMonsterIsFreedAndCounted() {
        // The monster, with 32 hit points, stands one tile ahead of the player at (18, 3) facing
        // 1.
        Phone.whilePaused(() -> placeMonster(18, 4, 32));
        // The attack is pressed only once this script field reads 0.
        Phone.waitFor("the target", () -> scriptVars()[21] == 0, 5000);
        act(53);
        // 32 down to 26, so one hit with the first weapon costs 6 here.
        Phone.waitFor("the hit", () -> monsters()[0][4] == 26, 5000);
        // the attack script played the weapon's sound
        assertEquals(2, Phone.midlet.soundManager.currentIndex);
        // Field 0 reads 8 after the hit, and the next attack waits until it changes.
        Phone.waitFor("the monster to recover", () -> monsters()[0][0] != 8, 5000);
        int health = items()[0];
        int ammo = items()[2];
        Phone.whilePaused(() -> {
            // 6 hit points is exactly one hit, so the next attack kills.
            monsters()[0][4] = 6;
            // a reward not yet taken opens the box whatever the drop roll gives
            Phone.set("rewardFlags", 1L);
            Phone.set("rewardAmount", 2);
        });
        act(53);
        waitForProc(7);
        assertEquals(0, monsters()[0][0]);
        // removeMonsters set the count to 100, so this kill makes it 101.
        assertEquals(101, Phone.getInt("monstersKilled"));
        // Key 5 closes the reward box that opened as sub-screen 7.
        Phone.press(53);
        waitForProc(0);
        assertEquals(0L, Phone.get("rewardFlags"));
        // Either outcome passes: health items up by the amount 2, or ammo up by 20.
        assertTrue(items()[0] == health + 2 || items()[2] == ammo + 20);
        Phone.quitToMenu();
        // the next game counts its own monsters and kills
        Phone.newGame();
        assertEquals(0, Phone.getInt("monstersKilled"));
        // The fresh level starts with 10 live monsters, not the 0 left by this test's set-up.
        assertEquals(10, Phone.getInt("aliveMonsters"));
        Phone.quitToMenu();
    }

    @Test
    public void monsterStrikesCostTenHitPointsUntilTheLossEnding() {
        Phone.whilePaused(() -> {
            // At 20 hit points, two strikes of 10 bring the player to 0.
            placeMonster(18, 4, 32);
            player()[0] = 20;
        });
        Phone.waitFor("a strike", () -> player()[0] != 20, 10000);
        assertEquals(10, player()[0]);
        // Sub-screen 8 is the ending, and endState 0 marks this loss, where the level-three test
        // sees 1 for the win.
        waitForProc(8);
        assertEquals(0, player()[0]);
        assertEquals(0, Phone.getInt("endState"));
        assertEquals(5, Phone.midlet.soundManager.currentIndex);
        Phone.waitFor("the red curtain", () -> (Boolean) Phone.get("endingReady"), 30000);
        assertNotNull(((Object[]) Phone.get("images"))[24]);
        // Confirm leaves the ending for the main menu that @Before expects.
        Phone.press(53);
        Phone.waitForScreen(3);
    }

    @Test
    public void starReloadsWeaponTwoAndAnEmptyClipReloadsByItself() {
        switchToWeaponTwo();
        assertEquals(2, player()[3]);
        // Weapon 2 starts with 7 in this field, and one shot takes it to 6 and plays sound 3.
        assertEquals(7, scriptVars()[4]);
        act(53);
        assertEquals(6, scriptVars()[4]);
        assertEquals(3, Phone.midlet.soundManager.currentIndex);
        // Star refills to 7 and takes the one used round from ammo: 30 becomes 29.
        act(42);
        assertEquals(7, scriptVars()[4]);
        assertEquals(29, items()[2]);
        // With 1 left, one shot empties the clip and the game reloads 7 by itself: 29 minus 7
        // gives 22.
        Phone.whilePaused(() -> scriptVars()[4] = 1);
        act(53);
        // The reload follows the shot, so this waits for both the refill and an idle player.
        Phone.waitFor("the reload", () -> scriptVars()[4] == 7 && player()[1] == 0, 5000);
        assertEquals(22, items()[2]);
        Phone.quitToMenu();
    }

    @Test
    public void itemMenuHealsUpToEightyAndNineClosesIt() {
        // Healing from 70 stops at 80 and uses one of the 5 health items, leaving 4.
        Phone.whilePaused(() -> player()[0] = 70);
        Phone.press(57);
        waitForProc(5);
        Phone.press(53);
        waitForProc(0);
        assertEquals(80, player()[0]);
        assertEquals(4, items()[0]);
        Phone.press(57);
        waitForProc(5);
        // -3 moves the selection to slot 2, and key 9 closes the menu without using it, so weapon
        // 1 stays.
        Phone.press(-3);
        assertEquals(2, Phone.getInt("selectedSlot"));
        Phone.press(57);
        waitForProc(0);
        assertEquals(1, player()[3]);
        Phone.quitToMenu();
    }

    @Test
    public void mapOpensWithSevenShowsVisitedFloorAndCloses() {
        act(50);
        Phone.press(55);
        waitForProc(3);
        // visitMap is indexed y * 40 + x on the 40-wide map; the cell at (18, 5), one beyond the
        // tile stepped to, is marked.
        assertEquals(1, ((byte[]) Phone.get("visitMap"))[5 * 40 + 18]);
        // Key 7 closes the map, and on the second opening select (-5) closes it as well.
        Phone.press(55);
        waitForProc(0);
        Phone.press(55);
        waitForProc(3);
        Phone.press(-5);
        waitForProc(0);
        Phone.quitToMenu();
    }

    @Test
    public void pauseMenuResumesAndReturnsFromSettingsAboutAndHelpToTheSameGame() {
        act(50);
        Phone.pause();
        // The right soft key resumes straight from the pause menu.
        Phone.press(-7);
        waitForProc(0);
        // Each row gives the screen reached (8 settings, 7 about, 6 help), the number of downs
        // from the pause menu's top entry, and the key that leaves that screen.
        int[][] visits = {{8, 1, 53}, {7, 2, -5}, {6, 3, -6}};
        for (int[] visit : visits) {
            Phone.pause();
            Phone.press(-2, visit[1]);
            Phone.press(53);
            Phone.waitForScreen(visit[0]);
            Phone.press(visit[2]);
            // Leaving goes back through screen 5, the game screen, with the tile and level
            // unchanged.
            Phone.waitForScreen(5);
            waitForProc(0);
            assertPlace(18, 4, 1);
            assertEquals(1, Phone.getInt("level"));
        }
        Phone.quitToMenu();
    }

    @Test
    public void levelExitSavesAndContinueResumesThatLevelAfterARestart() {
        switchToWeaponTwo();
        // One shot leaves the clip at 6, so the restored save can be checked against it.
        act(53);
        Phone.whilePaused(() -> {
            player()[0] = 50;
            // One forward step from (28, 37) facing 1 reaches the level exit.
            placePlayer(28, 37, 1);
        });
        Phone.press(50);
        // Sub-screen 6 shows while the level changes.
        waitForProc(6);
        Phone.waitFor("level 2", () -> Phone.getInt("level") == 2 && Phone.getInt("mainProcIndex") == 0, 30000);
        assertPlace(27, 1, 1);
        assertArrayEquals(Phone.midlet.loadMap(2), (byte[]) Phone.get("tileMap"));
        // the corridor view is of the new level: floor ahead of the start
        Phone.waitFor("floor ahead", () -> ((byte[][]) Phone.get("nearbyTiles"))[3][2] == 2, 1000);
        // Record 2 can be loaded once the level has changed.
        assertNotNull(Phone.midlet.loadRecord(false, 2));
        // the step that reached the exit does not hold up the first one on the new level
        act(50);
        assertPlace(27, 2, 1);
        Phone.quitToMenu();
        // Key 5 ends the MIDlet and Phone.start runs it again as a phone restart would; -2 then
        // select picks entry 1, Continue.
        Phone.exitFromMenu(53);
        Phone.start();
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitForScreen(5);
        waitForProc(0);
        // All values match the moment of the save: the level-2 start tile, 50 hit points, weapon
        // 2, clip 6 and items 5, 1, 30.
        assertEquals(2, Phone.getInt("level"));
        assertPlace(27, 1, 1);
        assertEquals(50, player()[0]);
        assertEquals(2, player()[3]);
        assertEquals(6, scriptVars()[4]);
        assertArrayEquals(new int[] {5, 1, 30}, items());
        Phone.quitToMenu();
    }

    @Test
    public void levelThreeExitPlaysTheWinEndingAndCreditsThenConfirmReturnsToTheMenu() {
        Phone.whilePaused(() -> {
            // With the level set to 3, the same exit tile now ends the game.
            Phone.set("level", 3);
            placePlayer(28, 37, 1);
        });
        Phone.press(50);
        waitForProc(8);
        assertEquals(1, Phone.getInt("endState"));
        assertEquals(4, Phone.midlet.soundManager.currentIndex);
        Phone.waitFor("the credits", () -> (Boolean) Phone.get("endingReady"), 60000);
        String[] credits = ((String[][]) Phone.get("textPages"))[3];
        assertArrayEquals(Phone.midlet.loadText(3), credits);
        // The counter ends at 20 per credit line plus 64; ten lines, for example, give 264.
        Phone.waitFor("the end of the credits", () -> Phone.getInt("fadeCounter") == credits.length * 20 + 64, 30000);
        Phone.press(53);
        Phone.waitForScreen(3);
    }
}
