/*
 * Drives the MIDlet's Bluetooth game over an emulated radio in this JVM, pressing keys through
 * PhoneTestBase while a peer on a second emulated stack plays the other device with raw frames.
 * Frames both ways are a 2-byte length and the message bytes, as in DialogBox, and their first
 * byte gives the type. Each test starts from the main menu with loaded dice so rolls are known.
 * closePeer runs after every test so no link or service carries into the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The Bluetooth game over BlueCove's emulated radio, run in this JVM: the MIDlet's device is the
 * default stack, and the other device a plain JSR-82 peer on a stack of its own.
 */
public class BluetoothGameTest extends PhoneTestBase
{

    /**
     * The service UUID the peer looks for and offers; the canvas's app key must match it for the
     * two sides to meet.
     */
    static final String KEY = "C9555988E13D43B9A016F423F995DF01";
    /**
     * The peer's side of the link, set on the peer's stack thread and used from the test thread.
     */
    StreamConnection peer;
    DataInputStream peerIn;
    DataOutputStream peerOut;
    StreamConnectionNotifier peerService;
    /**
     * openLobby installs it as the game's random source.
     */
    final ComputerGameTest.LoadedDice dice = new ComputerGameTest.LoadedDice();

    @BeforeClass
    public static void startRadio() throws Exception
    {
        // Each thread gets its own emulated stack, and the test thread's stack becomes the default
        // so the MIDlet's own threads use the same device.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    @After
    public void closePeer() throws Exception
    {
        // a link ends once the connection and each of its streams are closed
        if(peerIn != null)
            peerIn.close();
        if(peerOut != null)
            peerOut.close();
        if(peer != null)
            peer.close();
        if(peerService != null)
            peerService.close();
        // Cleared so readFrame and sendFrames open new streams for the next link.
        peerIn = null;
        peerOut = null;
        peer = null;
    }

    /** Runs the other device's part on its own stack, and waits for it. */
    void onPeer(PeerPart part) throws Exception
    {
        // The part runs on another thread, so its exception is carried back in this array and
        // rethrown once join returns.
        final Exception failure[] = new Exception[1];
        // A new stack gives the peer a device distinct from the MIDlet's.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try
            {
                part.run();
            }
            catch(Exception e)
            {
                failure[0] = e;
            }
        }).join();
        if(failure[0] != null)
            throw failure[0];
    }

    interface PeerPart
    {
        void run() throws Exception;
    }

    byte[] readFrame() throws Exception
    {
        // Streams are opened once per link and reused, so consecutive frames are read in order.
        if(peerIn == null)
            peerIn = peer.openDataInputStream();
        // One frame: an unsigned 2-byte length, then exactly that many bytes.
        byte msg[] = new byte[peerIn.readUnsignedShort()];
        peerIn.readFully(msg);
        return msg;
    }

    void sendFrames(byte frames[][]) throws Exception
    {
        if(peerOut == null)
            peerOut = peer.openDataOutputStream();
        for(int i = 0; i < frames.length; i++)
        {
            peerOut.writeShort(frames[i].length);
            peerOut.write(frames[i]);
        }
        // One flush for all frames, so the MIDlet can receive them back to back.
        peerOut.flush();
    }

    /** Main menu, "Bluetooth Oyun", and the lobby's choice at that index. */
    void openLobby(int choice) throws Exception
    {
        setStatic(BackgammonGame.class, "random", dice);
        toMainMenu();
        // Main menu item 1 leads to the lobby, screen state 8.
        choose(1);
        assertEquals(8, TavlaCanvas.screenState);
        // Choice 0 creates a game; DOWN moves MenuScreen's highlight to joining.
        if(choice == 1)
            press(DOWN);
        press(FIRE);
    }

    /** The MIDlet creates a game; the peer finds it, joins and is sent the full state. */
    void createAndJoin() throws Exception
    {
        openLobby(0);
        onPeer(() -> {
            String url = null;
            // Tried up to three times in case a search comes back without the newly offered
            // service.
            for(int i = 0; i < 3 && url == null; i++)
                url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(KEY, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            peer = (StreamConnection)Connector.open(url);
        });
        // State 7 is the Bluetooth game, entered once linked.
        waitFor("the game to start", () -> TavlaCanvas.screenState == 7);
        assertTrue("the lowest id hosts", canvas.isHost);
        // The host's first frame is the full state: type 6, then byte 1 + i for point i, its low
        // bits the count and 64 or 128 marking the owner.
        byte state[] = readFrame();
        assertEquals(42, state.length);
        assertEquals(6, state[0]);
        assertEquals("the board is mirrored: this side's point 1 is the peer's 24", (byte)(128 | 2), state[1 + 24]);
        assertEquals("and its point 24 the peer's 1", 64 | 2, state[1 + 1]);
    }

    /** Picks the checker under the cursor and moves it to its first target. */
    void moveOneStepOn() throws Exception
    {
        // the game's thread asks for the selection a tenth of a second after its last step
        Thread.sleep(300L);
        press(FIRE);
        waitFor("the checker to be picked", () -> ((Boolean)get(canvas.game, "selectingTarget")).booleanValue());
        press(LEFT);
        press(FIRE);
    }

    @Test
    public void createdGameIsJoinedAndPlayedWithDiceAndMovesBothWays() throws Exception
    {
        createAndJoin();
        // Gives the game thread time to ask for the roll before FIRE rolls.
        Thread.sleep(300L);
        dice.first = 3;
        dice.second = 1;
        press(FIRE);
        // Type 1 and the rolled values 1 and 3, with a trailing 0.
        assertArrayEquals(new byte[] {1, 1, 3, 0}, readFrame());
        waitFor("the player's turn", () -> canvas.game.statusText.endsWith("Sıra sizde."));
        moveOneStepOn();
        // A move frame, type 2, from point 1 to 2 in the sender's own numbering.
        byte move[] = readFrame();
        assertEquals(2, move[0]);
        assertEquals(1, move[1]);
        assertEquals(2, move[2]);
        moveOneStepOn();
        assertEquals(2, readFrame()[0]);
        // Type 3 ends the turn once both dice are used.
        assertEquals("the turn is acknowledged", 3, readFrame()[0]);

        // the peer rolls 6-5 and moves its checker from its point 1 (here 24) to its 7 (here 18)
        sendFrames(new byte[][] {{1, 5, 6, 0}, {2, 1, 7, 0, 1}});
        // The peer's point 7 is 25 - 7 = 18 here, so one checker lands on 18 and one stays on 24.
        waitFor("the peer's move", () -> canvas.game.points[18].count == 1);
        assertEquals(1, canvas.game.points[18].owner);
        assertEquals(1, canvas.game.points[24].count);
        // Peer's 7 to 12 is here 18 to 13, raising point 13 from 5 to 6.
        sendFrames(new byte[][] {{2, 7, 12, 1, 0}});
        waitFor("the peer's second move", () -> canvas.game.points[13].count == 6);
        // Type 3 hands the turn back and the game asks for a roll again.
        sendFrames(new byte[][] {{3, 0, 0, 0}});
        waitFor("the turn to come back", () -> "Zar at.".equals(canvas.game.statusText));
        // currentPlayer 2 is this device's player.
        assertEquals(2, canvas.game.currentPlayer);
    }

    /** The peer reports three rounds in a row that this side won; the match ends at 3. */
    void winMatch() throws Exception
    {
        for(int round = 1; round <= 3; round++)
        {
            // Captured first so the wait checks this round's game even if canvas.game changes.
            final BackgammonGame game = canvas.game;
            sendFrames(new byte[][] {{4, 2, 0, 0}});
            waitFor("the round's end", () -> game.roundEnded);
            frame();
        }
        // 0x300 is FIRE and the left soft key; only 0x200 passes, so FIRE is held back.
        assertEquals("only the soft keys reach the match-end choice", 0x200, canvas.dialog.filterKeys(0x300));
    }

    @Test
    public void roundsAreSettledKeptAndAMatchEndsWithARematchOrTheMainMenu() throws Exception
    {
        createAndJoin();
        // The match ends at 3 points, so three reported rounds finish it.
        canvas.setEndScore(3);
        winMatch();
        assertEquals(3, canvas.game.opponentScore);
        String record = record("skorb");
        // The skorb record starts with the emulated peer's name and ends with 0 and 3, one per
        // line.
        assertTrue(record, record.startsWith("EmuDevice") && record.endsWith("\n0\n3\n"));
        press(LEFT_SOFT);
        // Left soft sends a type 5 frame and resets both scores to 0.
        assertArrayEquals("Yeni oyun asks the peer for a rematch", new byte[] {5, 3, 0, 0}, readFrame());
        assertEquals(0, canvas.game.opponentScore + canvas.game.myScore);
        assertEquals("a rematch records no round", record, record("skorb"));
        winMatch();
        // The second match adds to the record: 3 + 3 gives 6.
        assertTrue(record("skorb").endsWith("\n0\n6\n"));
        press(RIGHT_SOFT);
        assertEquals("Ana menu goes back", 0, TavlaCanvas.screenState);
    }

    @Test
    public void inGameMenuContinuesTheGameAndLeavingDropsTheLinkForThePeer() throws Exception
    {
        createAndJoin();
        // Left soft opens the in-game menu, whose item 0 returns to the game.
        press(LEFT_SOFT);
        choose(0);
        assertEquals("Oyuna Devam goes back to the Bluetooth game", 7, TavlaCanvas.screenState);
        final boolean ended[] = new boolean[1];
        // Reads until the link closes; an EOFException shows the peer saw the stream end cleanly.
        new Thread(() -> {
            try
            {
                while(true)
                    readFrame();
            }
            catch(Exception e)
            {
                ended[0] = e instanceof java.io.EOFException;
            }
        }).start();
        press(LEFT_SOFT);
        // Item 3 and then the left soft key lead to the main menu, state 0, which closes the link
        // the peer reads from.
        choose(3);
        press(LEFT_SOFT);
        assertEquals(0, TavlaCanvas.screenState);
        waitFor("the peer's read to end", () -> ended[0]);
    }

    @Test
    public void joiningSideIsSynchronisedFromTheFullStateAndToldWhenTheLinkDrops() throws Exception
    {
        // The peer creates the game here, accepting on a thread of its own so onPeer returns
        // before the MIDlet connects.
        onPeer(() -> {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            peerService = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + KEY + ";name=bt_tavla");
            new Thread(() -> {
                try
                {
                    peer = peerService.acceptAndOpen();
                }
                catch(Exception e) { }
            }).start();
        });
        openLobby(1);
        // 0x100 is FIRE; an open lobby passes no keys to the board.
        assertEquals("the lobby takes the keys", 0, canvas.dialog.filterKeys(0x100));
        // Waits for one listed game and the search's end, since FIRE is ignored while searching.
        waitFor("the peer's game in the list", () -> ((java.util.Vector)get(canvas.dialog, "urls")).size() == 1 && !((Boolean)get(canvas.dialog, "searching")).booleanValue());
        press(FIRE);
        waitFor("the link", () -> peer != null && TavlaCanvas.screenState == 7);
        // 0x500 is FIRE plus the right soft key; only 0x400 passes while the message waits for the
        // state.
        waitFor("the synchronising message, which lets only the soft keys through", () -> canvas.dialog.filterKeys(0x500) == 0x400);

        // A 42-byte state frame as in createAndJoin, byte 1 + i for point i.
        byte state[] = new byte[42];
        state[0] = 6;
        // Point 0, the bar: 64 with a count of 1 gives this side one checker there.
        state[1] = (byte)(64 | 1);
        state[1 + 1] = (byte)(64 | 2);
        state[1 + 24] = (byte)(128 | 2);
        state[29] = 2;
        state[31] = 14;
        state[36] = 5;
        state[37] = 10;
        state[39] = 1;
        sendFrames(new byte[][] {state});
        // Once the state is applied the message is taken down and FIRE passes again.
        waitFor("the state to be taken and the message taken down", () -> canvas.dialog.filterKeys(0x100) == 0x100);
        assertEquals(2, canvas.game.points[24].count);
        assertEquals(1, canvas.game.points[24].owner);
        assertEquals(2, canvas.game.points[1].owner);
        assertEquals("a checker on the bar", 1, canvas.game.points[0].count);
        waitFor("the roll request", () -> "Zar at.".equals(canvas.game.statusText));

        // Closing the peer's end makes the MIDlet's reader fail, which shows the link-lost message
        // and then blocks every key.
        closePeer();
        waitFor("the dropped link to be told", () -> canvas.dialog.filterKeys(0x100) == 0);
        press(LEFT_SOFT);
        assertEquals("the in-game menu is the way out", 0, TavlaCanvas.screenState);
    }

    @Test
    public void backingOutOfTheLobbyReturnsStepByStep() throws Exception
    {
        openLobby(0);
        frame();
        // Right soft steps back from the Bluetooth screen to MenuScreen, and a second press to the
        // main menu.
        press(RIGHT_SOFT);
        assertEquals(8, TavlaCanvas.screenState);
        assertTrue(canvas.dialog instanceof MenuScreen);
        press(RIGHT_SOFT);
        assertEquals(0, TavlaCanvas.screenState);
        assertSame(TavlaCanvas.mainMenuItems, TavlaCanvas.currentMenuItems);
    }

    @Test
    public void theLowestIdPlaysTheHostRole() throws Exception
    {
        toMainMenu();
        choose(1);
        byte local = canvas.dialog.getLocalId();
        // onEvent is called directly, with no radio: a remote id of local - 1 is lower, so this
        // side does not host; local + 1 is higher, so it does.
        canvas.setRemoteIds(new byte[] {local, (byte)(local - 1)}, new String[] {"me", "other"});
        canvas.onEvent(3, null);
        assertFalse(canvas.isHost);
        canvas.setRemoteIds(new byte[] {(byte)(local + 1), local}, new String[] {"other", "me"});
        canvas.onEvent(3, null);
        assertTrue(canvas.isHost);
    }
}
