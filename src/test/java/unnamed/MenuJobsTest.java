/*
 * Drives the game's menus through the shared harness by pressing keys and painting frames by hand,
 * then checks the screen state, the menu array in use, values kept in record stores and recorded
 * device calls. Most tests call toMainMenu and then choose an entry by its index, so each index
 * stands for one place in the main menu list. Screen state and menu arrays are static fields of
 * TavlaCanvas, which the base class resets before each test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuJobsTest extends PhoneTestBase
{

    @Test
    public void splashGivesWayToMainMenuAfterItsTime() throws Exception
    {
        frame();
        assertEquals(3, TavlaCanvas.screenState);
        frame();
        assertEquals(3, TavlaCanvas.screenState);
        // Two back-to-back frames both stay in state 3; only a frame painted after this 1.6 second
        // wait reaches state 0.
        Thread.sleep(1600L);
        frame();
        assertEquals(0, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.mainMenuItems, TavlaCanvas.currentMenuItems);
    }

    @Test
    public void licenceCheckEndsTheMidletWithoutTheDistributorsDescriptor() throws Exception
    {
        // Starting and at once stopping the loop is enough for exitApp to run once; TestTavla
        // counts the call instead of ending the JVM.
        canvas.startLoop();
        canvas.stopLoop();
        assertEquals(1, tavla.exits);
    }

    @Test
    public void inGameMenuContinuesAndAsksBeforeLeaving() throws Exception
    {
        toMainMenu();
        choose(0);
        press(FIRE);
        assertEquals(1, TavlaCanvas.screenState);
        // From the board in state 1, the left soft key opens the sub-menu, which also uses state 0
        // but with the sub-menu items.
        press(LEFT_SOFT);
        assertEquals(0, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.subMenuItems, TavlaCanvas.currentMenuItems);
        press(FIRE);
        assertEquals("Oyuna Devam goes back to the board", 1, TavlaCanvas.screenState);

        press(LEFT_SOFT);
        choose(3);
        assertEquals(11, TavlaCanvas.screenState);
        frame();
        // pixel drops the alpha byte, so the colour compares directly with a plain RGB value.
        assertEquals("the confirmation text is drawn over the board", 0x202020, pixel(10, 160));
        press(RIGHT_SOFT);
        assertEquals("Hayir goes back to the board", 1, TavlaCanvas.screenState);
        frame();
        assertTrue("the message is taken down", (pixel(10, 160)) != 0x202020);

        press(LEFT_SOFT);
        choose(3);
        // In state 11 the left soft key confirms and the right soft key declines.
        press(LEFT_SOFT);
        assertEquals("Evet leaves to the main menu", 0, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.mainMenuItems, TavlaCanvas.currentMenuItems);
        assertFalse(canvas.game.inPlay);
    }

    @Test
    public void soundSwitchIsKeptAndPlaysTheMusic() throws Exception
    {
        toMainMenu();
        choose(2);
        assertEquals("1", record("S"));
        Player player = (Player)get(canvas, "midiPlayer");
        assertEquals(Player.STARTED, player.getState());
        // The selection stays on entry 2 after choose, so this FIRE flips the same switch again,
        // from 1 to 0.
        press(FIRE);
        assertEquals("0", record("S"));
        assertTrue(player.getState() != Player.STARTED);
    }

    @Test
    public void vibrationSwitchIsKeptAndVibrates() throws Exception
    {
        toMainMenu();
        choose(3);
        assertEquals("1", record("T"));
        assertEquals(1, TestDevice.vibrations.size());
        press(FIRE);
        assertEquals("0", record("T"));
        // Calling vibrate directly shows that the off switch, not the menu, holds back the device
        // call.
        TavlaCanvas.vibrate(true);
        assertEquals("no vibration once switched off", 1, TestDevice.vibrations.size());
    }

    @Test
    public void endScoreCyclesFiveSevenThree() throws Exception
    {
        toMainMenu();
        // The end score starts at 5, and each FIRE on entry 4 moves it one step along 7, 3, 5.
        assertEquals(5, canvas.getEndScore());
        choose(4);
        assertEquals("7", record("bitis"));
        press(FIRE);
        assertEquals("3", record("bitis"));
        press(FIRE);
        assertEquals("5", record("bitis"));
    }

    @Test
    public void scoreTablesShowDifficultiesThenBluetoothOpponents() throws Exception
    {
        // One score for strategy 2 lands in row 4 of the table, with the label Zor and 2 in column
        // 2.
        canvas.game.strategy = 2;
        canvas.addScore(false, 2);
        toMainMenu();
        choose(5);
        assertEquals(10, TavlaCanvas.screenState);
        String table[][] = (String[][])get(canvas, "scoreTable");
        assertEquals("Zor", table[4][0]);
        assertEquals("2", table[4][2]);
        press(RIGHT);
        assertEquals(1, get(canvas, "scorePage"));
        press(RIGHT);
        assertEquals("one Bluetooth page only", 1, get(canvas, "scorePage"));
        press(LEFT);
        assertEquals(0, get(canvas, "scorePage"));
        press(FIRE);
        assertEquals(0, TavlaCanvas.screenState);
    }

    @Test
    public void rulesAndAboutPagesOpenAndReturn() throws Exception
    {
        toMainMenu();
        choose(6);
        assertEquals(2, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.helpText, TavlaCanvas.listItems);
        press(FIRE);
        assertEquals(0, TavlaCanvas.screenState);
        choose(7);
        assertSame(TavlaCanvas.aboutText, TavlaCanvas.listItems);
        press(LEFT_SOFT);
        assertEquals(0, TavlaCanvas.screenState);
    }

    @Test
    public void quitFromTheMainMenu() throws Exception
    {
        toMainMenu();
        choose(8);
        assertEquals(1, tavla.exits);
    }
}
