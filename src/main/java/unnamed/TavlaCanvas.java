/*
 * A full-screen MIDP canvas runs every screen of the app on a fixed 240×320 layout. A render
 * thread started by startLoop repaints about every 100 ms. Each paint takes the key bits gathered
 * since the last frame, clears them and dispatches on the static screenState to the splash, menu,
 * board, info, difficulty, score or exit-confirm method, which both reacts to those keys and
 * draws. Single-player rounds come from resetGame and the difficulty screen; Bluetooth play begins
 * when the dialog screens report events through onEvent, after which startMultiplayer,
 * onRemoteMessage, drawMultiplayer and finishRound pass messages to and from the BackgammonGame
 * and carry scores between rounds. Settings and score tables are kept as one UTF string per record
 * store through saveRecord and loadRecord, and much of the state is static and reached through the
 * static instance field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import tavla.Tavla;

public final class TavlaCanvas extends Canvas
    implements Runnable, MessageListener
{

    /**
     * Sets up the screens, the game and the stored preferences, then leaves the canvas on the
     * splash screen; frames are only produced regularly once startLoop starts the render thread.
     */
    public TavlaCanvas(Tavla mid)
    {
        game = null;
        flags = 0;
        isHost = false;
        remoteId = 0;
        remoteName = "";
        gameOver = false;
        wonGame = false;
        rematchRequested = false;
        transImage = null;
        instance = this;
        midlet = mid;
        setFullScreenMode(true);
        // Preferences are stored as decimal text. When nothing is stored, loadRecord returns an
        // empty string, parseInt throws, and the setting falls back to 0, which means off.
        String vibState = loadRecord("T");
        try {
            vibrateOn = Integer.parseInt(vibState);
        }
        catch(Exception e) {
            vibrateOn = 0;
        }
        String soundState = loadRecord("S");
        try {
            soundOn = Integer.parseInt(soundState);
        }
        catch(Exception e) {
            soundOn = 0;
        }
        // State 3 is the splash screen; drawSplash moves on to the main menu by itself after 1.5
        // seconds.
        screenState = 3;
        bluetoothScreen = new BluetoothScreen(this, 2);
        menuScreen = new MenuScreen(this);
        game = new BackgammonGame(this);
        // The game's thread runs from construction; resetGame, startMultiplayer and finishRound
        // stop it before replacing the BackgammonGame.
        game.startThread();
        startMusic();
    }

    /**
     * Used for single-player starts and for the in-game Continue item when busy is set; it does
     * not change screenState, so callers set it themselves.
     */
    private void resetGame()
    {
        // The old game's thread is stopped and a new game takes its place, so nothing of a turn,
        // a half-made move or a finished match carries over.
        game.stopThread();
        game = new BackgammonGame(this);
        game.startThread();
        gameRunning = false;
        flags = 0;
        // Each reset that happens while busy is set flips toggleState. While toggleState is true,
        // one bit from 0 to 8, picked from the clock, is set in flags; a clock value with
        // remainder 4 modulo 9 gives flags = 1 << 4 = 16.
        if(busy)
            toggleState = !toggleState;
        if(toggleState)
            flags |= 1 << (int)(System.currentTimeMillis() % 9L);
        busy = false;
        // gameMode values 0, 1 and 2 become the matching strategy; any other value keeps the
        // strategy the new BackgammonGame was created with.
        switch(gameMode)
        {
        case 0:
            game.strategy = 0;
            break;

        case 1:
            game.strategy = 1;
            break;

        case 2:
            game.strategy = 2;
            break;

        default:
            break;
        }
        // Scores are cleared before newGame(), and the static ruleSet and currentPlayer 2 are
        // written after it, so these are the values the round starts with.
        game.myScore = 0;
        game.opponentScore = 0;
        game.newGame();
        game.ruleSet = ruleSet;
        game.currentPlayer = 2;
        game.inPlay = true;
    }

    // Marks every 9-bit value that contains all bits of the given mask.
    private static void markMasks(int mask)
    {
        // Example: mask 7 marks 7, 15, 23 and every other index whose low three bits are all set,
        // while index 8 (binary 1000) is left false.
        for(int i = 0; i < 511; i++)
            if((i & mask) == mask)
                maskTable[i] = true;
    }

    /**
     * Runs the board screen for one frame: it applies at most one cursor or FIRE key from keyMask,
     * then draws the board. Other screens call it with keyMask 0 to get the board drawn as a
     * background without changing any state.
     */
    private void handleGameInput(Graphics g, int keyMask)
    {
        int startCursor = 0;
        // The soft key with code -6 (bit 0x200) opens the in-game menu, but the rest of this frame
        // still runs, so cursor keys in the same mask are still applied and the board is still
        // drawn.
        if((keyMask & 0x200) != 0)
        {
            screenState = 0;
            setMenu(1);
        }
        // While busy is set, cursor and FIRE keys are ignored. Only the first matching bit in the
        // order LEFT, RIGHT, DOWN, UP, FIRE is used. Key 1 maps to UP|LEFT (6), so it moves the
        // cursor by +1 and its UP part is dropped.
        if(!busy)
            if((keyMask & 4) != 0)
                game.moveCursor(1);
            else
            if((keyMask & 0x20) != 0)
                game.moveCursor(-1);
            else
            if((keyMask & 0x40) != 0)
            {
                // DOWN only acts on points 1–12. The cursor is stepped forward up to nine times
                // until moveCursor lands in 13–24; if no step gets there, the start point is put
                // back and the key has no effect.
                if(game.cursor >= 1 && game.cursor <= 12)
                {
                    startCursor = game.cursor;
                    boolean reached = false;
                    for(int step = 0; step < 9; step++)
                    {
                        game.moveCursor(1);
                        if(game.cursor >= 13 && game.cursor <= 24)
                        {
                            reached = true;
                            break;
                        }
                    }

                    if(!reached)
                        game.cursor = startCursor;
                }
            } else
            if((keyMask & 2) != 0)
            {
                // UP mirrors DOWN: from 13–24 it steps backward up to nine times looking for a
                // point in 1–12, and restores the start point when none is reached.
                if(game.cursor >= 13 && game.cursor <= 24)
                {
                    startCursor = game.cursor;
                    boolean reached = false;
                    for(int step = 0; step < 9; step++)
                    {
                        game.moveCursor(-1);
                        if(game.cursor <= 12 && game.cursor >= 1)
                        {
                            reached = true;
                            break;
                        }
                    }

                    if(!reached)
                        game.cursor = startCursor;
                }
            } else
            if((keyMask & 0x100) != 0)
            {
                // FIRE ends the turn. If a round is over and either score has reached the end
                // score, the main menu is opened first.
                game.turnDone = false;
                game.rollConfirmed = true;
                if(game.roundOver)
                {
                    game.roundOver = false;
                    // The two-second sleep runs inside this paint call, so the board stays on
                    // screen that long before the main menu is drawn.
                    if(game.myScore >= getEndScore() || game.opponentScore >= getEndScore())
                    {
                        screenState = 0;
                        setMenu(0);
                        try
                        {
                            Thread.sleep(2000L);
                        }
                        catch(Exception e) { }
                    }
                }
                // keyPressed is set after the round-over check, so the game still sees this FIRE
                // press even when the main menu has just been opened.
                game.keyPressed = true;
            }
        if(game != null)
            game.drawBoard(g, frameCounter);
    }

    /**
     * The splash works in two phases. The first call paints the orange background and the centred
     * image once and records splashStart. Later calls paint nothing except the optional text line
     * below.
     */
    private void drawSplash(Graphics g, int keyMask)
    {
        if(splashStart == -1L)
        {
            g.setColor(0xf46f16);
            g.fillRect(0, 0, 240, 320);
            try
            {
                Image splashImage = loadImage("/akiza.png");
                g.drawImage(splashImage, 120, 160 - splashImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            catch(Exception e) { }
            System.gc();
            splashStart = System.currentTimeMillis();
            return;
        }
        // 1500 ms after the first splash frame, setMenu(0) prepares the main menu items and layout
        // that drawMainMenu needs, and the screen switches to the menu.
        if(System.currentTimeMillis() - splashStart > 1500L)
        {
            setMenu(0);
            screenState = 0;
            return;
        }
        // A line of contact text is drawn at the bottom edge only when LEFT and RIGHT bits arrive
        // in the same frame; no single key maps to both.
        if((keyMask & 4) != 0 && (keyMask & 0x20) != 0)
        {
            g.setColor(0);
            g.drawString("info@norvek.example", 120, 317, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Reads the application property CCHECKER and asks the MIDlet to exit when it differs from the
     * expected text. The render thread is then started in either case, and errors from either call
     * are ignored.
     */
    public final synchronized void startLoop()
    {
        String appProperty = "";
        try
        {
            appProperty = ((MIDlet) midlet).getAppProperty("CCHECKER");
        }
        catch(Exception e) { }
        // A missing property comes back as null and is turned into an empty string, which then
        // fails the comparison.
        if(appProperty == null)
            appProperty = "";
        try
        {
            if(!appProperty.equals("AKZERG"))
            {
                midlet.exitApp();
            }
        }
        catch(Exception e) { }
        renderThread = new Thread(this);
        renderThread.start();
    }

    /**
     * Clearing renderThread ends the loop in run() at its next check, after at most one frame's
     * wait; the thread is not interrupted.
     */
    public final synchronized void stopLoop()
    {
        renderThread = null;
    }

    /**
     * Frame loop: it runs while renderThread still points at this thread, repaints synchronously
     * through serviceRepaints, then waits out the rest of a 100 ms frame. An InterruptedException
     * ends the loop.
     */
    public final void run()
    {
        final Thread me = Thread.currentThread();
        try
        {
            while (renderThread == me)
            {
                long frameStart = System.currentTimeMillis();
                // frameCounter is the animation tick passed to drawBoard. It is reset on reaching
                // 120, so it stays in 0–119.
                frameCounter++;
                if (frameCounter % 120 == 0)
                    frameCounter = 0;
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;

                // Example: a frame that took 30 ms waits 70 ms, while one that took 100 ms or more
                // only yields. wait() must hold the monitor, hence the synchronized block; it
                // releases the monitor while waiting, so startLoop and stopLoop can still enter.
                if (elapsed < 100L)
                {
                    synchronized (this)
                    {
                        wait(100L - elapsed);
                    }
                }
                else
                    Thread.yield();
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Loads /Splash.png on first use and keeps it in the static field. A failed load leaves the
     * field null, so the next call tries again.
     */
    private static Image getSplashImage()
    {
        if (splashImage == null)
            splashImage = loadImage("/Splash.png");
        return splashImage;
    }

    /**
     * Splits text at each '\n' into trimmed paragraphs, then breaks each paragraph into lines no
     * wider than maxWidth in the given font, returning all lines in order. Null text gives a
     * single " " line. With a width of 10000, callers use it to split stored records into one
     * entry per line; a trailing '\n' adds one empty last entry, so "5\n3\n" gives {"5", "3", ""}.
     */
    static String[] wrapText(String text, int maxWidth, Font font)
    {
        if (text == null)
            return new String[]
            {
                " "
            };
        Vector paragraphs = new Vector();
        int nlIndex = -1;
        do
        {
            int nextIndex;

            // indexOf(10, ...) finds the next newline character. The piece after the last newline
            // is added even when it is empty.
            if ((nextIndex = text.indexOf(10, nlIndex + 1)) < 0)
            {
                paragraphs.addElement(text.substring(nlIndex + 1, text.length()).trim());
                break;
            }
            paragraphs.addElement(text.substring(nlIndex + 1, nextIndex).trim());
            nlIndex = nextIndex;
        }
        while (true);
        System.gc();
        Vector wrappedLines = new Vector();
        for (int p = 0; p < paragraphs.size(); p++)
        {
            String para = (String) paragraphs.elementAt(p);
            Vector paraLines = new Vector();
            // lineDone turns false once the rest of the paragraph has been emitted, which ends the
            // outer loop. wordStart points at 0 or at a space, so each word taken keeps its
            // leading space, and lines are trimmed as they are added.
            boolean lineDone = true;
            int wordStart = 0;
            do
            {
                if (!lineDone)
                    break;
                int spaceIndex;

                // When no space follows, the rest of the paragraph is the final line. The search
                // starts at wordStart + 1 so that the space wordStart points at is not found
                // again.
                if ((spaceIndex = para.indexOf(" ", wordStart + 1)) <= 0)
                {
                    paraLines.addElement(para.substring(wordStart, para.length()).trim());
                    lineDone = false;
                    break;
                }
                String word = para.substring(wordStart, spaceIndex);
                wordStart = spaceIndex;
                boolean addingWords = true;
                char wordChars[] = word.toCharArray();
                int wordWidth;

                // A single word wider than maxWidth gets a line of its own and is not split.
                if ((wordWidth = font.charsWidth(wordChars, 0, wordChars.length)) > maxWidth)
                {
                    paraLines.addElement(word.trim());
                    continue;
                }
                do
                {
                    if (!addingWords)
                        break;
                    int nextSpace;

                    // Words are appended while the candidate still fits. The first word that would
                    // overflow closes the line, and the outer loop starts the next line from that
                    // word's space.
                    if ((nextSpace = para.indexOf(" ", wordStart + 1)) > 0)
                    {
                        String candidate = word + para.substring(wordStart, nextSpace);
                        char candidateChars[] = candidate.toCharArray();
                        int candidateWidth;

                        if ((candidateWidth = font.charsWidth(candidateChars, 0, candidateChars.length)) > maxWidth)
                        {
                            paraLines.addElement(word.trim());
                            addingWords = false;
                        }
                        else
                        {
                            word += para.substring(wordStart, nextSpace);
                            wordStart = nextSpace;
                        }
                        continue;
                    }
                    // At the last word, the rest of the paragraph joins the current line only if
                    // the result is strictly narrower than maxWidth. Otherwise the current line is
                    // emitted and the rest becomes a line of its own.
                    String finalText = (word + para.substring(wordStart, para.length())).trim();
                    char finalChars[] = finalText.toCharArray();
                    int finalWidth;

                    if ((finalWidth = font.charsWidth(finalChars, 0, finalChars.length)) < maxWidth)
                        word += para.substring(wordStart, para.length());
                    else
                    {
                        paraLines.addElement(word.trim());
                        word = para.substring(wordStart, para.length());
                    }
                    paraLines.addElement(word.trim());
                    addingWords = false;
                    lineDone = false;
                }
                while (true);
            }
            while (true);
            for (int l = 0; l < paraLines.size(); l++)
                wrappedLines.addElement(paraLines.elementAt(l));

        }

        if (wrappedLines.size() == 0)
            return new String[]
            {
                " "
            };
        String resultLines[] = new String[wrappedLines.size()];
        for (int i = 0; i < resultLines.length; i++)
            resultLines[i] = (String) wrappedLines.elementAt(i);

        return resultLines;
    }

    /**
     * Switches the menu list (0 main, 1 in-game) and recomputes the box layout; any other id keeps
     * the current list but still sets menuType. Sound and vibration are re-read from storage so
     * the labels match what was saved. Selection and scroll start at the top, and lastInputTime is
     * reset so the box is visible.
     */
    private void setMenu(int menuId)
    {
        // Returning to the main menu during a Bluetooth game closes the active dialog first.
        if(gameRunning && menuId == 0)
            dialog.close();
        try
        {
            if(menuId == 0)
                currentMenuItems = mainMenuItems;
            else
            if(menuId == 1)
                currentMenuItems = subMenuItems;
            menuType = menuId;
            System.gc();
            String vibState = loadRecord("T");
            try
            {
                vibrateOn = Integer.parseInt(vibState);
            }
            catch(Exception e)
            {
                vibrateOn = 0;
            }
            String soundState = loadRecord("S");
            try
            {
                soundOn = Integer.parseInt(soundState);
            }
            catch(Exception e)
            {
                soundOn = 0;
            }
        }
        catch(Exception e) { }
        selection = 0;
        // Box width is the widest item plus 6 pixels plus the width of the "*  *" markers, with a
        // minimum of 180; the box is centred on the 240×320 screen.
        menuWidth = menuFont.stringWidth(currentMenuItems[0]);
        for(int i = 1; i < currentMenuItems.length; i++)
        {
            int w;
            if((w = menuFont.stringWidth(currentMenuItems[i])) > menuWidth)
                menuWidth = w;
        }

        menuWidth += 6 + menuFont.stringWidth("*  *");
        if(menuWidth < 180)
            menuWidth = 180;
        visibleRows = 4;
        // The height fits four rows of one font height plus 1 pixel each, plus 4. A 12-pixel font
        // gives 13 × 4 + 4 = 56 and menuY = 160 − 28 = 132.
        menuHeight = (menuFont.getHeight() + 1) * visibleRows + 4;
        menuY = 160 - menuHeight / 2;
        menuX = 120 - menuWidth / 2;
        selection = 0;
        scrollOffset = 0;
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Starts a fresh single-player game and shows the three difficulty labels over it,
     * preselecting the index saved under "LL", or 0 when none is stored.
     */
    private void openDifficultyMenu()
    {
        listItems = new String[3];
        listItems[0] = "Kolay";
        listItems[1] = "Orta";
        listItems[2] = "Zor";
        resetGame();
        game.statusText = "Zorluk seviyesi se\u00E7";
        try
        {
            selection = Integer.parseInt(loadRecord("LL"));
        }
        catch(Exception e)
        {
            selection = 0;
        }
        screenState = 9;
    }

    /**
     * Draws the board without input, then the three-row difficulty box on top. The box reuses
     * menuWidth and menuX from the last setMenu call. The clip limits the translucent image to the
     * box area and is reset to the full screen at the end.
     */
    private void drawDifficultyScreen(Graphics g, int keyMask)
    {
        game.statusText = "Zorluk seviyesi se\u00E7";
        handleGameInput(g, 0);
        int bh = smallFont.getHeight() * 3 + 5;
        g.setClip(120 - menuWidth / 2, 160 - bh / 2, menuWidth, bh);
        g.drawImage(getTransImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffbfa0);
        g.drawRect(120 - menuWidth / 2, 160 - bh / 2, menuWidth - 1, bh - 1);
        g.setColor(0xffffff);
        g.setFont(smallFont);
        // The selected row is yellow with "*" markers at both box edges; row i sits at the box top
        // + 1 + i × (font height + 1).
        for(int i = 0; i < listItems.length; i++)
        {
            if(i == selection)
            {
                g.setColor(0xffff00);
                g.drawString("*", (menuX - 2) + menuWidth, (160 - bh / 2 + 1) + i * (smallFont.getHeight() + 1), Graphics.TOP | Graphics.RIGHT);
                g.drawString("*", menuX + 2, (160 - bh / 2 + 1) + i * (smallFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
            } else
            {
                g.setColor(0xffffff);
            }
            g.drawString(listItems[i], 120, (160 - bh / 2 + 1) + i * (smallFont.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
        }

        // UP and DOWN move the selection within 0–2 without wrapping.
        if((keyMask & 2) != 0)
        {
            if(selection > 0)
                selection--;
        } else
        if((keyMask & 0x40) != 0)
        {
            if(selection < listItems.length - 1)
                selection++;
        } else
        if((keyMask & 0x100) != 0 || (keyMask & 0x200) != 0)
        {
            // FIRE or the -6 soft key starts play: the row index becomes the game strategy (0, 1
            // or 2) and is saved under "LL" for next time.
            screenState = 1;
            game.statusText = "Zar at";
            game.strategy = selection;
            vibrate(true);
            saveRecord("LL", String.valueOf(selection));
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Handles one frame of either menu: it applies at most one key, keeps the four visible rows
     * scrolled to the selection, then draws the background and the box. Items that return early
     * skip this frame's drawing because they have already switched screens.
     */
    private void drawMainMenu(Graphics g, int keyMask)
    {
        int oldSel = selection;
        try
        {
            if((keyMask & 2) != 0)
            {
                // UP and DOWN wrap around the list. Adding the length before % keeps the index
                // non-negative: 0 − 1 + 9 = 8 on the nine-item main menu.
                selection = (selection - 1 + currentMenuItems.length) % currentMenuItems.length;
            } else
            if((keyMask & 0x40) != 0)
                selection = (selection + 1) % currentMenuItems.length;
            else
            if((keyMask & 0x200) != 0 || (keyMask & 0x100) != 0)
                if(menuType == 0)
                {
                    switch(selection)
                    {
                    case 0:
                        // New game goes through the difficulty screen, which sets screenState
                        // itself.
                        openDifficultyMenu();
                        return;

                    case 1:
                        // Bluetooth play first resets the local game, then hands keys and drawing
                        // to the menu dialog in state 8.
                        resetGame();
                        menuScreen.open();
                        dialog = menuScreen;
                        screenState = 8;
                        break;

                    case 2:
                        // Sound and vibration toggle between 0 and 1 and are saved at once.
                        // startMusic applies the sound state immediately, and turning vibration on
                        // gives a short buzz as feedback.
                        soundOn = (soundOn + 1) % 2;
                        saveRecord("S", String.valueOf(soundOn));
                        startMusic();
                        break;

                    case 3:
                        vibrateOn = (vibrateOn + 1) % 2;
                        saveRecord("T", String.valueOf(vibrateOn));
                        if(vibrateOn == 1)
                            vibrate(false);
                        break;

                    case 4:
                        int gameEnd;
                        // The end score cycles 5 → 7 → 3 → 5; any other stored value goes to 5.
                        if((gameEnd = getEndScore()) == 5)
                            setEndScore(7);
                        else
                        if(gameEnd == 7)
                            setEndScore(3);
                        else
                            setEndScore(5);
                        break;

                    case 5:
                        // loadScoreTables builds both tables and switches to state 10 itself.
                        loadScoreTables();
                        return;

                    case 6:
                        screenState = 2;
                        openInfoScreen(11);
                        return;

                    case 7:
                        screenState = 2;
                        openInfoScreen(12);
                        return;

                    case 8:
                        midlet.exitApp();
                        return;

                    default:
                        break;
                    }
                } else
                if(menuType == 1)
                {
                    switch(selection)
                    {
                    case 0:
                        // Continue: when busy is set, a fresh single-player game replaces the
                        // current one. Otherwise play resumes in the Bluetooth game screen (7)
                        // while a Bluetooth game runs, or on the board (1).
                        if(busy)
                        {
                            screenState = 1;
                            resetGame();
                            return;
                        } else
                        {
                            screenState = gameRunning ? 7 : 1;
                            return;
                        }

                    case 1:
                        soundOn = (soundOn + 1) % 2;
                        saveRecord("S", String.valueOf(soundOn));
                        startMusic();
                        break;

                    case 2:
                        vibrateOn = (vibrateOn + 1) % 2;
                        saveRecord("T", String.valueOf(vibrateOn));
                        if(vibrateOn == 1)
                            vibrate(false);
                        break;

                    case 3:
                        // Both returning to the main menu (3) and leaving the app (4) ask for
                        // confirmation first; drawExitConfirm carries out the stored action.
                        showExitConfirm(3);
                        return;

                    case 4:
                        showExitConfirm(4);
                        return;

                    default:
                        break;
                    }
                }
        }
        catch(Exception e) { }
        // Scrolling for four visible rows: wrapping to the top shows rows 0–3, and wrapping to the
        // bottom shows the last four (9 items give scrollOffset 5 and rows 5–8). Otherwise the
        // window moves one row when the selection leaves it above or below.
        if(oldSel == currentMenuItems.length - 1 && selection == 0)
        {
            scrollOffset = 0;
            selection = 0;
        } else
        if(oldSel == 0 && selection == currentMenuItems.length - 1)
        {
            selection = currentMenuItems.length - 1;
            if(currentMenuItems.length >= 4)
                scrollOffset = currentMenuItems.length - 4;
            else
                scrollOffset = 0;
        } else
        if(oldSel > selection)
        {
            if(selection - scrollOffset < 0)
                scrollOffset--;
        } else
        if(selection - scrollOffset == visibleRows)
            scrollOffset++;
        // The main menu sits on the splash image and the in-game menu on the live board.
        if(menuType == 0)
            g.drawImage(getSplashImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        else
        if(game != null)
        {
            // Refreshing lastInputTime on every frame keeps the in-game menu box visible, so only
            // the main menu box hides after the idle timeout.
            lastInputTime = System.currentTimeMillis();
            game.drawBoard(g, frameCounter);
        }
        // The menu box hides after 5 seconds without input
        if(System.currentTimeMillis() - lastInputTime >= 5000L)
            return;
        g.setClip(menuX, menuY, menuWidth, menuHeight);
        g.drawImage(getTransImage(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xffffff);
        g.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
        g.setFont(menuFont);
        for(int i = 0; i < visibleRows; i++)
            if(i + scrollOffset < currentMenuItems.length)
            {
                if(i + scrollOffset == selection)
                {
                    g.setColor(0xffff00);
                    g.drawString("*", menuX + 2, menuY + i * (menuFont.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
                    g.drawString("*", (menuX - 2) + menuWidth, menuY + i * (menuFont.getHeight() + 1), Graphics.TOP | Graphics.RIGHT);
                }
                String item;
                // Three items show their current state: vibration and sound as on or off text, and
                // the end score as a number between angle brackets. The match depends on the exact
                // item strings in mainMenuItems and subMenuItems.
                if(currentMenuItems[i + scrollOffset].equals("Titre\u015Fim"))
                    item = vibrateOn == 1 ? "Titre\u015Fim A\u00E7\u0131k" : "Titre\u015Fim Kapal\u0131";
                else 
                if(currentMenuItems[i + scrollOffset].equals("Ses"))
                    item = soundOn == 0 ? "Ses Kapal\u0131" : "Ses A\u00E7\u0131k";
                else 
                if(currentMenuItems[i + scrollOffset].equals("Biti\u015F"))
                    item = "Biti\u015F Puan\u0131 < " + getEndScore() + " >";
                else
                    item = currentMenuItems[i + scrollOffset];
                g.drawString(item, 120, menuY + i * (menuFont.getHeight() + 1), Graphics.TOP | Graphics.HCENTER);
                // The colour goes back to white after the selected row so the rows after it draw
                // white.
                if(i + scrollOffset == selection)
                    g.setColor(0xffffff);
            }

    }

    /**
     * Shows a confirmation text for action 3 (back to the main menu) or 4 (quit) and switches to
     * state 11. During a Bluetooth game the text names the opponent and goes through the active
     * dialog; otherwise it goes through menuScreen.
     */
    private void showExitConfirm(int action)
    {
        if(gameRunning)
        {
            String msg = remoteName + " ile devam etti\u011Finiz oyundan \u00E7\u0131karsan\u0131z ";
            msg += "bu oyuna devam edemezsiniz. Tekrar oynamak i\u00E7in yeniden ";
            msg += "oyun kurmal\u0131s\u0131n\u0131z.\nOyundan \u00E7\u0131kmak istiyor musunuz?";
            dialog.showMessage(msg, -1, 0, 160, false, 2);
        } else
        {
            String msg = "E\u011Fer oyundan \u00E7\u0131karsan\u0131z, oyuna devam edemezsiniz. Tekrar oynamak i\u00E7in yeniden ";
            msg += "oyun kurmal\u0131s\u0131n\u0131z.\nOyundan \u00E7\u0131kmak istiyor musunuz?";
            menuScreen.showMessage(msg, -1, 0, 160, false, 2);
        }
        screenState = 11;
        confirmAction = action;
    }

    /**
     * Draws the board, the pending message and a bottom bar with two labels. The left label is
     * answered by the -6 soft key (bit 0x200) and the right one by the -7 soft key (bit 0x400).
     * gameRunning picks the message drawer, matching the object that showExitConfirm used.
     */
    private void drawExitConfirm(Graphics g, int keyMask)
    {
        game.drawBoard(g, frameCounter);
        if(!gameRunning)
            MenuScreen.drawMessage(g, keyMask);
        else
            dialog.draw(g, keyMask);
        g.setFont(smallFont);
        g.setColor(0);
        // The bar is the small font height plus 3 pixels tall, with a white line along its top
        // edge.
        g.fillRect(0, 320 - smallFont.getHeight() - 3, 240, smallFont.getHeight() + 3);
        g.setColor(0xffffff);
        g.drawLine(0, 320 - smallFont.getHeight() - 3, 240, 320 - smallFont.getHeight() - 3);
        g.setColor(0xff0000);
        g.drawString("Evet", 3, 319, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Hay\u0131r", 237, 319, Graphics.BOTTOM | Graphics.RIGHT);
        if((keyMask & 0x200) != 0)
        {
            if(confirmAction == 3)
            {
                // Action 3 stops the local game and returns to the main menu; setMenu closes the
                // dialog itself when a Bluetooth game is running.
                game.inPlay = false;
                screenState = 0;
                setMenu(0);
                busy = false;
            } else
            if(confirmAction == 4)
                midlet.notifyDestroyed();
        } else
        if((keyMask & 0x400) != 0)
        {
            // Declining clears the message and returns to the screen the exit came from: 7 for a
            // Bluetooth game, otherwise 1.
            if(gameRunning)
                dialog.clearMessage();
            else
                menuScreen.clearMessage();
            screenState = gameRunning ? 7 : 1;
        }
    }

    /**
     * Returns the cached end score and reads "bitis" only on the first call, while endScore is
     * still -1. loadRecord gives an empty string, not null, when nothing is stored, so a first run
     * reaches the catch, which saves and uses 5.
     */
    public final int getEndScore()
    {
        if(endScore != -1)
            return endScore;
        String val;
        if((val = loadRecord("bitis")) == null)
        {
            saveRecord("bitis", "5");
            endScore = 5;
        } else
        {
            try
            {
                endScore = Integer.parseInt(val);
            }
            catch(Exception e)
            {
                saveRecord("bitis", "5");
                endScore = 5;
            }
        }
        return endScore;
    }

    /**
     * Writes the value to storage and to the cache together, so getEndScore returns it at once.
     */
    public final void setEndScore(int value)
    {
        saveRecord("bitis", String.valueOf(value));
        endScore = value;
    }

    /**
     * Drops the info text so it can be collected and resets the selection to 0.
     */
    private static void clearListState()
    {
        try
        {
            System.gc();
            listItems = null;
            System.gc();
            selection = 0;
        }
        catch(Exception e) { }
    }

    /**
     * Selects the text for an info screen (11 rules, 12 about, 10 level setting) and starts at
     * page 0; any other id keeps whatever listItems held. The level saved under "L" is loaded as
     * well, 0 when none is stored.
     */
    private static void openInfoScreen(int infoId)
    {
        try
        {
            infoScreen = infoId;
            listScroll = 0;
            switch(infoId)
            {
            case 11:
                listItems = helpText;
                break;

            case 12:
                listItems = aboutText;
                break;

            case 10:
                listItems = emptyText;
                break;

            default:
                break;
            }
            System.gc();
            String val = loadRecord("L");
            try {
                level = Integer.parseInt(val);
            }
            catch(Exception e)    {
                level = 0;
            }

        }
        catch(Exception e)
        {
            System.out.println("  hata var = ");
        }
    }

    /**
     * Handles paging and leaving for the info screens, then draws the current page. LEFT and RIGHT
     * change the page. FIRE or the -6 soft key returns to the main menu, and on the level screen
     * the chosen level is saved under "L" first.
     */
    private void drawInfoScreen(Graphics g, int keyMask)
    {
        if((keyMask != 0) && ((keyMask & 4) != 0))
        {
            listScroll--;
            if(listScroll < 0)
                listScroll = 0;
        }else
        if((keyMask != 0) && ((keyMask & 0x20) != 0))
        {
            listScroll++;
        } else
        if((keyMask & 0x200) != 0 || (keyMask & 0x100) != 0)
            switch(infoScreen)
            {
            case 11:
            case 12:
            case 13:
                clearListState();
                setMenu(0);
                screenState = 0;
                return;

            default:
                if(infoScreen != 10)
                    break;
                else
                {
                    saveRecord("L", String.valueOf(level));
                    clearListState();
                    screenState = 0;
                    setMenu(0);
                }
                return;
            }
        g.drawImage(getSplashImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        // The translucent image is drawn over the splash image as the background for the text.
        g.drawImage(getTransImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(boldFont);
        g.setColor(0xff0000);
        switch(infoScreen)
        {
        default:
            break;

        case 12:
            g.setColor(0xffffff);
            g.drawString("HAKKINDA", 120, 5, Graphics.TOP | Graphics.HCENTER);
            break;

        case 11:
            g.setColor(0xffffff);
            g.drawString("KURALLAR", 120, 5, Graphics.TOP | Graphics.HCENTER);
            break;

        // On the level screen the same LEFT and RIGHT keys that page the list also move the level,
        // clamped to 1–10. The bar fill is 220 × level / 10 − 2 pixels wide, so level 5 gives 108.
        case 10:
            g.setColor(-16777216);
            g.drawRoundRect(10, 160, 220, 10, 10, 10);
            g.drawString("SEV\u0130YE", 121, 91, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(level), 120, 106, Graphics.TOP | Graphics.HCENTER);
            try
            {
                Image arrow = loadImage("/menuImage.png");
                g.drawImage(arrow, 0, 288, Graphics.TOP | Graphics.LEFT);
            }
            catch(Exception e) { }
            g.setColor(0x7bcb66);
            if((keyMask != 0) && ((keyMask & 4) != 0))
            {
                level--;
                if(level < 1)
                    level = 1;
            }else
            if((keyMask != 0) && ((keyMask & 0x20) != 0))
            {
                level++;
                if(level > 10)
                    level = 10;
            }
            g.fillRoundRect(11, 162, (220 * level / 10 - 2), 8, 10, 10);

        }
        g.setFont(smallFont);
        g.setColor(0xffffff);
        // Pages hold eight rows and listScroll is the page number. A later page is clamped to the
        // last page: 9 lines on page 1 or 2 are pinned to page 1 showing 1 row, and 6 lines on any
        // later page fall back to page 0 showing all 6. When the length is a multiple of 8, any
        // page after 0 jumps to the last full page.
        int maxListRows = 8;
        int listRows;
        if(listScroll == 0)
        {
            if(listItems.length < maxListRows)
                listRows = listItems.length;
            else
                listRows = maxListRows;
        } else
        {
            if(listItems.length % maxListRows == 0)
            {
                listScroll = listItems.length / maxListRows - 1;
                listRows = maxListRows;
            }else if(listScroll * maxListRows > listItems.length - maxListRows)
            {
                listScroll = (listItems.length / maxListRows);
                listRows = listItems.length - listScroll * maxListRows;                
            }
            else
                listRows = maxListRows;
        }
        g.setFont(smallFont);
        // Row y is 25 + (row on the page) × (font height + 3).
        for(int i = listScroll * maxListRows; i < listScroll * maxListRows + listRows; i++)
            g.drawString(listItems[i], 120, 25 + (i - listScroll * maxListRows) * (smallFont.getHeight() + 3), Graphics.TOP | Graphics.HCENTER);

        g.drawString("Ana Men\u00FC", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Vibrates only when the setting is 1: 1500 ms for a long buzz, 500 ms otherwise. Errors from
     * the display are ignored.
     */
    public static void vibrate(boolean isLong)
    {
        if(vibrateOn != 1)
            return;
        try
        {
            if(isLong)
                Display.getDisplay(midlet).vibrate(1500);
            else
                Display.getDisplay(midlet).vibrate(500);
        }
        catch(Exception e) { }
    }

    /**
     * Paints one frame. The whole screen is filled black only on the very first paint, then the
     * keys gathered since the last frame are taken and cleared, and screenState picks the screen
     * method that reacts to them and draws.
     */
    public final void paint(Graphics g)
    {
        if(!backgroundPainted)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            backgroundPainted = true;
        }
        // Keys are read once per frame and then fully cleared, held ones included, so holding a
        // key down acts only on the frame after it is pressed.
        int keyMask = takePressedKeys();
        clearKeys();
        switch(screenState)
        {
        case 3:
            drawSplash(g, keyMask);
            break;

        case 1:
            handleGameInput(g, keyMask);
            break;

        case 2:
            drawInfoScreen(g, keyMask);
            break;

        case 0:
            drawMainMenu(g, keyMask);
            break;

        case 10:
            drawScoreScreen(g, keyMask);
            break;

        case 7:
        // Bluetooth screens: the dialog decides through filterKeys which keys reach the board, the
        // board is drawn with those, and the dialog is drawn on top with the full key set.
        case 8:
            int panelKeys = dialog.filterKeys(keyMask);
            drawMultiplayer(g, panelKeys);
            dialog.draw(g, keyMask);
            break;

        case 9:
            drawDifficultyScreen(g, keyMask);
            break;

        // States 4–6 and unknown values only log a message and draw nothing.
        case 4:
        case 5:
        case 6:
        default:
            System.out.println("tan\u0131mlanmayan ekran:" + screenState);
            break;

        case 11:
            drawExitConfirm(g, keyMask);
            break;
        }
    }

    /**
     * Stores the time of the event in eventTimes, which has 30 slots, so event must be 0–29 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static void recordEvent(int event)
    {
        if(lastEvent != event)
            lastEvent = event;
        eventTimes[event] = System.currentTimeMillis();
    }

    /**
     * Returns the held keys plus those pressed since the last call, and clears the pressed set.
     */
    private int takePressedKeys()
    {
        int result = heldKeys | pressedKeys;
        pressedKeys = 0;
        return result;
    }

    private void clearKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Turns a key code into one or more bits: -6 gives 0x200, -7 gives 0x400, and other keys give
     * 1 << getGameAction(keyCode), so UP gives 2, LEFT 4, RIGHT 0x20, DOWN 0x40 and FIRE 0x100. A
     * key with no game action gives bit 1, which no screen tests.
     */
    private final int mapKeyCode(int keyCode)
    {
        int action;
        if(keyCode == -6)
            action = 512;
        else
        if(keyCode == -7)
            action = 1024;
        else
            // Keys 1, 3, 7 and 9 map to two game actions at once
            switch(keyCode)
            {
            default:
                action = 1 << getGameAction(keyCode);
                break;

            // 49 ('1') gives UP|LEFT = 2 + 4, 51 gives UP|RIGHT = 2 + 32, 55 gives LEFT|DOWN = 4 +
            // 64 and 57 gives RIGHT|DOWN = 32 + 64.
            case 49:
                action = 6;
                break;

            case 51:
                action = 34;
                break;

            case 55:
                action = 68;
                break;

            case 57:
                action = 96;
                break;
            }
        return action;
    }

    public final void keyPressed(int keyCode)
    {
        // Refreshing lastInputTime on each press makes the main menu box visible again after the
        // idle timeout.
        lastInputTime = System.currentTimeMillis();
        heldKeys |= mapKeyCode(keyCode);
        // pressedKeys takes every held key, so a press is still seen when the key is released
        // before the next frame.
        pressedKeys = heldKeys;
    }

    public final void keyReleased(int keyCode)
    {
        // A release only clears held bits; a press already copied into pressedKeys is still
        // delivered on the next frame.
        heldKeys &= ~mapKeyCode(keyCode);
    }

    public final void showNotify()
    {
        super.showNotify();
    }

    public final void hideNotify()
    {
        super.hideNotify();
    }

    /**
     * Stores value in its own record store named by key, created on demand, as a single writeUTF
     * record. IO and record-store errors are ignored, so a failed save keeps the old value. The
     * finally block closes the streams and the store in every case.
     */
    private static void saveRecord(String key, String value)
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream writer = null;
        try
        {
            rs = RecordStore.openRecordStore(key, true);
            baos = new ByteArrayOutputStream();
            writer = new DataOutputStream(baos);
            writer.writeUTF(value);
            byte buffer[] = baos.toByteArray();
            // Record ids in a new store start at 1, so the first addRecord gets id 1, the id that
            // setRecord here and getRecord in loadRecord use later.
            if(rs.getNumRecords() == 0)
                rs.addRecord(buffer, 0, buffer.length);
            else
                rs.setRecord(1, buffer, 0, buffer.length);
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
        finally
        {
            if(writer != null)
                try
                {
                    writer.close();
                }
                catch(IOException e) { }
            if(baos != null)
                try
                {
                    baos.close();
                }
                catch(IOException e) { }
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException e) { }
        }
    }

    /**
     * Creates the MIDI player once from the /xx resource, prefetches it and sets it to loop
     * without end (-1). Each call then starts or stops it to match soundOn. Any failure is
     * swallowed; if creation fails, midiPlayer stays null and the next call tries again.
     */
    private void startMusic()
    {
        try
        {
            if(midiPlayer == null)
            {
                InputStream is = getClass().getResourceAsStream("/xx");
                try
                {
                    midiPlayer = Manager.createPlayer(is, "audio/midi");
                    midiPlayer.prefetch();
                }
                finally
                {
                    // The stream is closed once the player has been created or its creation has
                    // failed.
                    is.close();
                }
                midiPlayer.setLoopCount(-1);
            }
            if(soundOn == 0)
                midiPlayer.stop();
            else
                midiPlayer.start();
        }
        catch(Exception e) { }
    }

    /**
     * Reads the single UTF string stored under key. The store is opened without creating it, so a
     * key never saved, or any read error, gives the empty string rather than null.
     */
    private static String loadRecord(String key)
    {
        String recordValue = "";
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream reader = null;
        try
        {
            rs = RecordStore.openRecordStore(key, false);
            byte buffer[] = rs.getRecord(1);
            bais = new ByteArrayInputStream(buffer);
            reader = new DataInputStream(bais);
            recordValue = reader.readUTF();
        }
        catch(IOException e) { }
        catch(RecordStoreException e) { }
        finally
        {
            if(reader != null)
                try
                {
                    reader.close();
                }
                catch(IOException e) { }
            if(bais != null)
                try
                {
                    bais.close();
                }
                catch(IOException e) { }
            if(rs != null)
                try
                {
                    rs.closeRecordStore();
                }
                catch(RecordStoreException e) { }
        }
        return recordValue;
    }

    /**
     * Logs the path and returns null instead of throwing when the image cannot be created, so
     * callers must cope with null.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(Exception ex)
        {
            System.out.println("err load image: " + path + ":" + ex);
        }
        return null;
    }

    /**
     * Starts a Bluetooth match with the peers given by setRemoteIds. The local id and each remote
     * id are compared to find the lowest, and the last id in remoteIds that differs from the local
     * one becomes the opponent. The lowest-id device plays as role 2, the others as role 1, and
     * that role goes to startRemoteGame.
     */
    private void startMultiplayer()
    {
        game.stopThread();
        game = new BackgammonGame(this);
        // The device with the lowest id acts as server
        byte idLowest = dialog.getLocalId();
        for(int i = 0; i < remoteIds.length; i++)
        {
            if(remoteIds[i] < idLowest)
                idLowest = remoteIds[i];
            if(remoteIds[i] == dialog.getLocalId())
                continue;
            remoteId = remoteIds[i];
            remoteName = remoteNames[i];
        }

        System.out.println("friendID:" + remoteId);
        isHost = idLowest == dialog.getLocalId();
        byte roleId;
        if(isHost)
        {
            System.out.println("SERVER olarak ba\u015Flad\u0131");
            roleId = 2;
        } else
        {
            System.out.println("CLIENT olarak ba\u015Flad\u0131");
            roleId = 1;
        }
        // gameRunning marks a Bluetooth game for the menus and the exit confirmation; state 7 is
        // the Bluetooth game screen.
        gameRunning = true;
        busy = false;
        game.myScore = 0;
        game.opponentScore = 0;
        game.newGame();
        game.inPlay = true;
        game.startRemoteGame(remoteName, roleId);
        // The non-host calls resetColors after starting; finishRound does the same for every new
        // round.
        if(!isHost)
            game.resetColors();
        vibrate(true);
        screenState = 7;
    }

    /**
     * Hands every received message to the current game. msg[0] is read for the log line, so a
     * message must be at least one byte long.
     */
    public final void onRemoteMessage(byte fromId, byte msg[])
    {
        System.out.println("runthis:" + fromId + "," + msg[0]);
        if(game != null)
            game.handleMessage(msg);
        else
            System.out.println("eng_game null olamaz!!! (ama null)");
    }
    /**
     * Until game.roundEnded is set, keys go straight to the board. After that the board is
     * drawn without input, and the round is either settled or the match-end choices are offered.
     */
    private void drawMultiplayer(Graphics g, int keyMask)
    {
        if(!game.roundEnded)
        {
            handleGameInput(g, keyMask);
            return;
        }
        // Once the round has ended, the board is still drawn but gets no keys.
        handleGameInput(g, 0);
        if(gameOver)
        {
            g.setColor(0);
            g.setFont(smallFont);
            g.fillRect(0, 320 - smallFont.getHeight() - 4, 240, smallFont.getHeight() + 4);
            g.setColor(0xffff00);
            g.drawLine(0, 320 - smallFont.getHeight() - 5, 240, 320 - smallFont.getHeight() - 5);
            g.drawString("Yeni oyun", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("Ana men\u00FC", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
            // A rematch starts when rematchRequested is set or when the -6 soft key is pressed,
            // which first sends the start message. Both clear the scores and call finishRound with
            // the local role as winner, which starts a new round; the scores are cleared again
            // afterwards because finishRound has already added that round's points to the new
            // game.
            if(rematchRequested)
            {
                dialog.clearMessage();
                dialog.showMessage(remoteName + " yeni oyun ba\u015Flatt\u0131.", 4000, 0, 160, true, 2);
                game.opponentScore = 0;
                game.myScore = 0;
                finishRound(isHost ? 2 : 1);
                game.opponentScore = 0;
                game.myScore = 0;
            } else
            if((keyMask & 0x200) != 0)
            {
                game.sendStartMessage();
                dialog.clearMessage();
                dialog.showMessage("Yeni oyun ba\u015Flatt\u0131n\u0131z.", 4000, 0, 160, true, 2);
                game.opponentScore = 0;
                game.myScore = 0;
                finishRound(isHost ? 2 : 1);
                game.opponentScore = 0;
                game.myScore = 0;
            } else
            if((keyMask & 0x400) != 0)
            {
                dialog.close();
                setMenu(0);
                screenState = 0;
            }
        } else
        {
            // The round has ended but the match is still open. A message with the round result,
            // who started and whose turn it is goes up first; finishRound then tallies the round
            // and may replace it with the match-result message.
            String status;
            String result;
            // A roundWinner of 2 is reported as a local win.
            if(game.roundWinner == 2)
            {
                status = "S\u0131ra sizde.";
                result = "Tebrikler kazand\u0131n\u0131z. ";
                if(game.gammon)
                    result += remoteName + " mars oldu.";
            } else
            {
                status = remoteName + " oynuyor.";
                result = "Kaybettiniz.";
                if(game.gammon)
                    result += " Mars oldunuz.";
            }
            result += "\n";
            String message;
            if(game.startedLocally)
                message = result + "Oyunu ba\u015Flatt\u0131n\u0131z. " + status;
            else
                message = result + remoteName + " oyunu ba\u015Flatt\u0131. " + status;
            dialog.clearMessage();
            dialog.showMessage(message, -1, 0, 160, true, 2);
            finishRound(game.roundWinner);
        }
    }

    /**
     * Adds the round result to the match scores. The local copies are named the other way round
     * from the game fields: remoteScore starts from game.myScore. Winner 1 adds to that copy, any
     * other value to the other one. A rematch, begun while gameOver is set, keeps no round in
     * "skorb".
     */
    private void finishRound(int winner)
    {
        // Example with end score 5: game.myScore is 4 and a gammon round is won by winner 1,
        // giving 4 + 2 = 6 ≥ 5, so the match ends with wonGame false and 6 stored back in
        // game.myScore.
        int remoteScore = game.myScore;
        int localScore = game.opponentScore;
        // A round flagged by gammon is worth 2 points instead of 1.
        int scoreBoost = game.gammon ? 2 : 1;
        if(winner == 1)
            remoteScore += scoreBoost;
        else
            localScore += scoreBoost;
        // The per-opponent tally in "skorb" gets the same points; wonRound is true exactly when
        // winner is 1.
        if(!gameOver)
            recordBoardScore(remoteName, winner == 1, scoreBoost);
        // Both flags are cleared before the end check, and gameOver is set again only if a score
        // reaches the end score.
        rematchRequested = false;
        gameOver = false;
        if(remoteScore >= getEndScore())
        {
            gameOver = true;
            wonGame = false;
            game.myScore = remoteScore;
        } else
        if(localScore >= getEndScore())
        {
            gameOver = true;
            wonGame = true;
            game.opponentScore = localScore;
        }
        // The old game's thread is stopped in both cases. When the match ends, the old game object
        // stays in place and goes on being drawn with its final scores.
        game.stopThread();
        if(gameOver)
        {
            dialog.clearMessage();
            if(wonGame)
                dialog.showMessage("Tebrikler oyunu kazand\u0131n\u0131z. Yeni bir oyun oynayabilir veya ana men\u00FCye d\u00F6nebilirsiniz.", -1, 0, 160, false, 2);
            else
                dialog.showMessage("Bu seferlik kaybettiniz. Yeni bir oyun oynayabilir veya ana men\u00FCye d\u00F6nebilirsiniz.", -1, 0, 160, false, 2);
        } else
        {
            // Otherwise a new game takes over the carried scores with the same mapping they were
            // read with, and winner is passed as the role to startRemoteGame.
            game = new BackgammonGame(this);
            game.opponentScore = localScore;
            game.myScore = remoteScore;
            gameRunning = true;
            busy = false;
            game.newGame();
            if(!isHost)
                game.resetColors();
            vibrate(true);
            game.inPlay = true;
            game.startRemoteGame(remoteName, winner);
        }
    }

    public final void sendGameMessage(byte msg[])
    {
        // Sends to the opponent chosen in startMultiplayer through the active dialog.
        System.out.println("send game message:" + dialog.getLocalId() + "," + remoteId);
        dialog.send(remoteId, msg);
    }

    /**
     * Adds scoreBoost to the wins or losses of remoteName in the "skorb" record, appending a new
     * entry when the name is not found. Example: "X\n2\n1\n" with a lost round worth 2 becomes
     * "X\n2\n3\n". An empty record is first seeded with the name and two zeros, so the first
     * result lands on that entry.
     */
    private static void recordBoardScore(String remoteName, boolean wonRound, int scoreBoost)
    {
        String updated = "";
        String record;
        if((record = loadRecord("skorb")).equals(""))
            record = remoteName + "\n0\n0\n";
        boolean found = false;
        remoteName = remoteName.trim();
        // With width 10000, wrapText only splits at newlines, and names that contain spaces stay
        // whole. The trailing newline adds an empty entry, which the division by 3 drops.
        String entries[] = wrapText(record, 10000, smallFont);
        String line = "";
        // Records are stored as name, count, count triples
        for(int i = 0; i < entries.length / 3; i++)
        {
            String entryName = entries[i * 3].trim();
            int entryWins = Integer.parseInt(entries[i * 3 + 1]);
            int entryLosses = Integer.parseInt(entries[i * 3 + 2]);
            if(entryName.equals(remoteName))
            {
                found = true;
                if(wonRound)
                    entryWins += scoreBoost;
                else
                    entryLosses += scoreBoost;
            }
            line = entryName + "\n" + entryWins + "\n" + entryLosses + "\n";
            updated += line;
        }

        if(!found)
        {
            System.out.println("no found");
            int wins = 0;
            int losses = 0;
            if(wonRound)
                wins += scoreBoost;
            else
                losses += scoreBoost;
            line = remoteName + "\n" + wins + "\n" + losses + "\n";
            updated += line;
        }
        saveRecord("skorb", updated);
    }

    /**
     * Adds points to one of six counters in "skor", two per strategy: index strategy × 2 for a win
     * and strategy × 2 + 1 for a loss. Example: strategy 1 and a loss worth 2 change entry 3 from
     * 0 to 2. Nothing happens when there is no game.
     */
    public final void addScore(boolean playerWon, int points)
    {
        if(game == null)
            return;
        String scoreRecord;
        if((scoreRecord = loadRecord("skor")).equals(""))
            scoreRecord = "0\n0\n0\n0\n0\n0\n";
        String entries[] = wrapText(scoreRecord, 10000, smallFont);
        int index = game.strategy * 2 + (playerWon ? 0 : 1);
        int current = Integer.parseInt(entries[index]);
        current += points;
        entries[index] = String.valueOf(current);
        scoreRecord = "";
        // The record is rebuilt from every split entry, each followed by a newline, including the
        // empty entry that the trailing newline produced.
        for(int i = 0; i < entries.length; i++)
            scoreRecord += entries[i] + "\n";

        saveRecord("skor", scoreRecord);
    }

    /**
     * Prepares both score screens and opens state 10 at page 0. scoreTable holds a header, a blank
     * row and one row per strategy from "skor". btScoreRows holds the per-opponent rows from
     * "skorb", split into pages that each start with a header and a blank row.
     */
    private void loadScoreTables()
    {
        String scoreRecord = loadRecord("skor");
        String btRecord = loadRecord("skorb");
        if(scoreRecord.equals(""))
            scoreRecord = "0\n0\n0\n0\n0\n0\n";
        // An empty Bluetooth record becomes three newlines, which split into four empty entries
        // and so into one blank row.
        if(btRecord.equals(""))
            btRecord = "\n\n\n";
        String entries[] = wrapText(scoreRecord, 10000, smallFont);
        scoreTable = new String[5][3];
        scoreTable[0][0] = "Seviye";
        scoreTable[0][1] = "Kaybetme";
        scoreTable[0][2] = "Kazanma";
        scoreTable[1][0] = "";
        scoreTable[1][1] = "";
        scoreTable[1][2] = "";
        scoreTable[2][0] = "Kolay";
        scoreTable[3][0] = "Orta";
        scoreTable[4][0] = "Zor";
        // The third column starts so its header ends 4 pixels from the right edge, the second
        // column sits just left of it, and the first starts at x = 10.
        col3X = 240 - smallFont.stringWidth("Kazanma") - 4;
        col2X = col3X - smallFont.stringWidth("Kaybetme") - 4;
        col1X = 10;
        int entryIdx = 0;
        // Rows 2–4 take the counters in pairs, strategy 0 first: the even slot of each pair goes
        // into index 1 and the odd slot into index 2.
        for(int i = 2; i < scoreTable.length; i++)
        {
            scoreTable[i][1] = entries[entryIdx++];
            scoreTable[i][2] = entries[entryIdx++];
        }

        String btEntries[] = wrapText(btRecord, 10000, smallFont);
        int recordCount = btEntries.length / 3;
        entryIdx = 0;
        Vector rows = new Vector();
        for(int i = 0; i < recordCount; i++)
        {
            String row[] = new String[3];
            row[0] = btEntries[entryIdx++];
            int nameWidth = smallFont.stringWidth(row[0]);
            // Shorten names that do not fit into the first column
            if(nameWidth > col2X - col1X)
            {
                // Characters are added one at a time until the text plus ".." and a 7-pixel margin
                // would be wider than the column, and ".." is appended at that point.
                String nameBuf = "";
                for(int ch = 0; ch < row[0].length(); ch++)
                {
                    nameBuf += row[0].charAt(ch);
                    if(smallFont.stringWidth(nameBuf + "..") + 7 > col2X - col1X)
                    {
                        nameBuf += "..";
                        break;
                    }
                }

                row[0] = nameBuf;
            }
            row[1] = btEntries[entryIdx++];
            row[2] = btEntries[entryIdx++];
            rows.addElement(row);
        }

        // Every sixth data row starts a new eight-row page with a header and a blank row. Seven
        // opponents give 11 rows: a full page of 8, then a page with the header, the blank row and
        // the seventh opponent.
        Vector pageRows = new Vector();
        for(int i = 0; i < rows.size(); i++)
        {
            Object row = rows.elementAt(i);
            if(i % 6 == 0)
            {
                String headerRow[] = {
                    "Oyuncu", "Kaybetme", "Kazanma"
                };
                String emptyRow[] = {
                    "", "", ""
                };
                pageRows.addElement(headerRow);
                pageRows.addElement(emptyRow);
            }
            pageRows.addElement(row);
        }

        btScoreRows = new String[pageRows.size()][];
        for(int i = 0; i < btScoreRows.length; i++)
            btScoreRows[i] = (String[])pageRows.elementAt(i);

        scorePage = 0;
        screenState = 10;
    }

    /**
     * Page 0 shows the local table. Pages 1 and up show eight btScoreRows each, page p starting at
     * index 8 × (p − 1). The last page is (rows − 1) / 8 + 1, so 11 rows give page 2.
     */
    private void drawScoreScreen(Graphics g, int keyMask)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(getSplashImage(), 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(getTransImage(), 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0xffffff);
        int tableTop = 0;
        int tableBottom = 0;
        if(scorePage == 0)
        {
            g.setFont(boldFont);
            g.drawString("SKORLAR", 120, 10, Graphics.TOP | Graphics.HCENTER);
            g.setFont(smallFont);
            int cy = 10;
            cy += boldFont.getHeight() + 4;
            tableTop = cy;
            for(int i = 0; i < scoreTable.length; i++)
            {
                g.drawString(scoreTable[i][0], col1X, cy, Graphics.TOP | Graphics.LEFT);
                g.drawString(scoreTable[i][1], col2X, cy, Graphics.TOP | Graphics.LEFT);
                g.drawString(scoreTable[i][2], col3X, cy, Graphics.TOP | Graphics.LEFT);
                cy += smallFont.getHeight() + 2;
            }

            tableBottom = cy;
        } else
        {
            g.setFont(boldFont);
            g.drawString("BLUETOOTH SKORLAR", 120, 10, Graphics.TOP | Graphics.HCENTER);
            g.setFont(smallFont);
            int cy = 10;
            cy += boldFont.getHeight() + 4;
            tableTop = cy;
            int idx = 0;
            for(int i = 0; i < 8; i++)
            {
                idx = 8 * (scorePage - 1) + i;
                if(idx >= btScoreRows.length)
                    break;
                g.drawString(btScoreRows[idx][0], col1X, cy, Graphics.TOP | Graphics.LEFT);
                g.drawString(btScoreRows[idx][1], col2X, cy, Graphics.TOP | Graphics.LEFT);
                g.drawString(btScoreRows[idx][2], col3X, cy, Graphics.TOP | Graphics.LEFT);
                cy += smallFont.getHeight() + 2;
            }

            tableBottom = cy;
        }
        g.drawLine(col2X - 2, tableTop, col2X - 2, tableBottom);
        g.drawLine(col3X - 2, tableTop, col3X - 2, tableBottom);
        // Page hint: page 0 shows only the right arrow, the last page only the left one, and pages
        // in between show both.
        g.drawString(scorePage != 0 ? scorePage != (btScoreRows.length - 1) / 8 + 1 ? "< >" : "<  " : "  >", 120, 315 - smallFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("Ana Men\u00FC", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        // DOWN or RIGHT go forward and UP or LEFT go back, each stopping at the ends. FIRE or the
        // -6 soft key return to the main menu only when no direction key arrives in the same
        // frame.
        if((keyMask & 0x40) != 0 || (keyMask & 0x20) != 0)
        {
            if(scorePage < (btScoreRows.length - 1) / 8 + 1)
                scorePage++;
            return;
        }
        if((keyMask & 2) != 0 || (keyMask & 4) != 0)
        {
            if(scorePage > 0)
            {
                scorePage--;
                return;
            }
        } else
        if((keyMask & 0x100) != 0 || (keyMask & 0x200) != 0)
        {
            setMenu(0);
            screenState = 0;
        }
    }

    public final void openBluetoothMenu()
    {
        // Opens the Bluetooth dialog and makes it the active dialog that paint, drawMultiplayer
        // and sendGameMessage use.
        bluetoothScreen.open();
        dialog = bluetoothScreen;
    }

    public final void showMainMenu()
    {
        // Makes menuScreen the active dialog again.
        dialog = menuScreen;
    }

    public final void setRemoteIds(byte ids[], String names[])
    {
        // Stores the peers for startMultiplayer. The arrays are kept as given, and ids and names
        // must line up by index.
        remoteIds = ids;
        remoteNames = names;
    }

    public final String getAppKey()
    {
        return "C9555988E13D43B9A016F423F995DF01";
    }

    public final String getServiceName()
    {
        return "bt_tavla";
    }

    public final void drawGame(Graphics g)
    {
        game.drawBoard(g, frameCounter);
    }

    public final void endTurn(byte friendID)
    {
        // Answers the end of a turn by sending the full game state.
        game.sendFullState();
    }

    public final Image getTransImage()
    {
        if(transImage == null)
            transImage = loadImage("/trans.png");
        return transImage;
    }

    /**
     * Reacts to dialog events: 3 starts a Bluetooth match, and 4 does the same and then shows a
     * found-game message. 1 returns to the main menu only when obj is the CANCEL constant; 2 and
     * all other values are ignored.
     */
    public final void onEvent(int eventType, Object obj)
    {
        switch(eventType)
        {
        case 3:
            startMultiplayer();
            break;

        case 4:
            startMultiplayer();
            dialog.showMessage("Bluetooth oyun bulundu.\nSekronizasyon yap\u0131l\u0131yor..", -1, 0, 160, false, 2);
            break;

        case 1:
            if(obj == CANCEL)
            {
                setMenu(0);
                screenState = 0;
            }
            break;

        case 2:
        default: 
            break;
        }
    }

    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Current screen: 0 menus, 1 board, 2 info text, 3 splash, 7 and 8 Bluetooth dialogs, 9
     * difficulty, 10 scores, 11 exit confirmation.
     */
    public static int screenState = 0;
    private volatile Thread renderThread;
    /**
     * Animation tick in 0–119, advanced once per frame by run().
     */
    public static int frameCounter = 0;
    public static int level;
    public static Tavla midlet;
    public BackgammonGame game;
    /**
     * resetGame leaves at most one of bits 0–8 set here.
     */
    public int flags;
    /**
     * Filled once by the static initializer: true at every index that contains all bits of at
     * least one of the eight masks.
     */
    public static boolean maskTable[] = new boolean[512];
    public static boolean toggleState = false;
    /**
     * While busy is set, board cursor and FIRE keys are ignored; a reset that finds it set flips
     * toggleState.
     */
    public static boolean busy = false;
    private static int gameMode;
    public static int ruleSet = 1;
    public static TavlaCanvas instance;
    private BluetoothScreen bluetoothScreen;
    private MenuScreen menuScreen;
    public DialogBox dialog;
    public static boolean gameRunning = false;
    /**
     * Stays -1 until the first splash frame records its start time.
     */
    private static long splashStart = -1L;
    public static Image splashImage;
    public static int menuType = 0;
    public static final String mainMenuItems[] = {
        "Yeni Oyun", "Bluetooth Oyun", "Ses", "Titre\u015Fim", "Biti\u015F", "Skorlar", "Kurallar", "Hakk\u0131nda", 
        "\u00C7\u0131k\u0131\u015F"
    };
    public static final String subMenuItems[] = {
        "Oyuna Devam", "Ses", "Titre\u015Fim", "Ana Menu", "\u00C7\u0131k\u0131\u015F"
    };
    /**
     * Set by setMenu, which must run before drawMainMenu reads the list.
     */
    public static String currentMenuItems[] = null;
    public static int selection = 1;
    public static int vibrateOn = 0;
    public static int soundOn = 0;
    public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Menu box geometry, computed by setMenu and reused by the difficulty screen.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuY;
    private int menuX;
    private int visibleRows;
    private int scrollOffset;
    private long lastInputTime;
    private int confirmAction;
    /**
     * -1 means the value has not yet been read from storage.
     */
    private int endScore = -1;
    public static int infoScreen;
    /**
     * Page number on the info screens, eight lines per page.
     */
    public static int listScroll = 0;
    public static final String helpText[] = {
        "4 ve 6 tu\u015Flar\u0131yla", "hareket edin.", "5 tu\u015Fu ile Onaylay\u0131n.", "2 ile \u00E7ifte katlamay\u0131", "rakibinize sorun.", "", "Bol \u015Fanslar.", "", 
        ""
    };
    public static final String aboutText[] = {
        "Tavla", "Bluetooth", "version 1.0", "All Rights reserved.", "NORVEK", "norvek.example"
    };
    public static final String emptyText[] = {
        " "
    };
    public static String listItems[] = null;
    public static boolean backgroundPainted = false;
    /**
     * One timestamp per event number, so recordEvent accepts only 0–29.
     */
    private static long eventTimes[] = new long[30];
    public static int lastEvent;
    /**
     * heldKeys follows presses and releases, while pressedKeys keeps what was pressed since the
     * last frame; paint clears both.
     */
    private int heldKeys;
    private int pressedKeys;
    private Player midiPlayer;
    public boolean isHost;
    /**
     * Id and name of the opponent chosen by startMultiplayer.
     */
    private byte remoteId;
    private String remoteName;
    private boolean gameOver;
    private boolean wonGame;
    public boolean rematchRequested;
    private String scoreTable[][];
    private String btScoreRows[][];
    private int scorePage;
    private int col1X;
    private int col2X;
    private int col3X;
    private byte remoteIds[];
    private String remoteNames[];
    private Image transImage;

    /**
     * Runs once when the class loads, so maskTable is filled for the eight masks before any
     * instance exists.
     */
    static 
    {
        markMasks(7);
        markMasks(56);
        markMasks(448);
        markMasks(73);
        markMasks(146);
        markMasks(292);
        markMasks(273);
        markMasks(84);
    }
}
