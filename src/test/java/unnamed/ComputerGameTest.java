/*
 * Plays games against the computer through the canvas, pressing keys as a player would and reading
 * the game's state, some of it private via reflection. LoadedDice replaces the game's random
 * source before each test so the test sets every roll. Helpers start a game at a difficulty, roll,
 * move a checker with the cursor and lay out positions. The tests check turns, round and match
 * ends, leftovers kept from a game that was left, and the legal-move table the game computes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class ComputerGameTest extends PhoneTestBase
{

    /** Dice that come up as the test says: the two dice of a roll take the two values in turn. */
    static class LoadedDice extends Random
    {
        /**
         * The values, 1 to 6, that the two dice of the next roll take.
         */
        int first = 1, second = 1;
        private boolean odd;

        /**
         * odd flips on every call, so calls 1, 3, 5 give first - 1 and calls 2, 4 give second - 1,
         * e.g. first 3 and second 1 give 2, then 0.
         */
        public int nextInt()
        {
            odd = !odd;
            return (odd ? first : second) - 1;
        }
    }

    final LoadedDice dice = new LoadedDice();

    @Before
    public void loadDice() throws Exception
    {
        // Installed before every test, since setStatic replaces a static field other tests also
        // set.
        setStatic(BackgammonGame.class, "random", dice);
    }

    BackgammonGame game()
    {
        return canvas.game;
    }

    /** Main menu, "Yeni Oyun", the difficulty at that index: the board waits for the roll. */
    void newGame(int difficulty) throws Exception
    {
        toMainMenu();
        choose(0);
        assertEquals(9, TavlaCanvas.screenState);
        // selection is the highlighted difficulty; DOWN raises it until it equals the index.
        while(TavlaCanvas.selection < difficulty)
            press(DOWN);
        press(FIRE);
        // State 1 is the game against the computer.
        assertEquals(1, TavlaCanvas.screenState);
        // the game's thread takes up to a tenth of a second to ask for the roll
        Thread.sleep(300L);
    }

    void roll(int a, int b) throws Exception
    {
        dice.first = a;
        dice.second = b;
        press(FIRE);
    }

    boolean selecting() throws Exception
    {
        return ((Boolean)get(game(), "selectingTarget")).booleanValue();
    }

    /** Picks the checker on from and moves it to the point to, with LEFT and FIRE as a player does. */
    void move(int from, int to) throws Exception
    {
        waitFor("the player's turn", () -> game().statusText.endsWith("Sıra sizde."));
        // The cursor is stepped with LEFT while below from and RIGHT while above it.
        while(game().cursor != from)
            press(game().cursor < from ? LEFT : RIGHT);
        press(FIRE);
        waitFor("the checker to be picked", this::selecting);
        while(game().cursor != to)
            press(LEFT);
        int before = game().points[to].count;
        press(FIRE);
        waitFor("the move", () -> !selecting());
        // A winning move ends the round and may reset the board, so the count is checked only
        // while the round goes on.
        if(!game().roundOver)
            assertEquals(before + 1, game().points[to].count);
    }

    /** Empties the board, then places count checkers of owner on each point given in pairs. */
    void position(int owner, int pointsAndCounts[]) throws Exception
    {
        // the computer's opening book is for the opening position only
        setField(game(), "needsAutoMove", Boolean.FALSE);
        // Only owner 1's call clears all 28 places, so owner 1 is placed first and owner 2 second.
        if(owner == 1)
            for(int i = 0; i < 28; i++)
            {
                game().points[i].count = 0;
                game().points[i].owner = 0;
            }
        for(int i = 0; i < pointsAndCounts.length; i += 2)
        {
            game().points[pointsAndCounts[i]].owner = owner;
            game().points[pointsAndCounts[i]].count = pointsAndCounts[i + 1];
        }
    }

    boolean openingPosition()
    {
        // Each triple is point, count, owner: owner 2 on 1, 12, 17 and 19, and owner 1 on 6, 8, 13
        // and 24.
        int opening[][] = {{1, 2, 2}, {12, 5, 2}, {17, 3, 2}, {19, 5, 2}, {6, 5, 1}, {8, 3, 1}, {13, 5, 1}, {24, 2, 1}};
        for(int i = 0; i < opening.length; i++)
            if(game().points[opening[i][0]].count != opening[i][1] || game().points[opening[i][0]].owner != opening[i][2])
                return false;
        return true;
    }

    @Test
    public void playerMovesThenComputerRepliesAndTheTurnComesBack() throws Exception
    {
        newGame(0);
        // LL holds the chosen difficulty, 0 here.
        assertEquals("0", record("LL"));
        roll(3, 1);
        // With 3-1 the checker goes 1 to 2 with the 1, then 2 to 5 with the 3.
        move(1, 2);
        move(2, 5);
        assertEquals(1, game().points[1].count);
        assertEquals(2, game().points[5].owner);
        waitFor("the computer's reply", () -> game().statusText.startsWith("Ben 1-3"));
        assertFalse(openingPositionForComputer());
        press(FIRE);
        waitFor("the turn to come back", () -> "Zar at.".equals(game().statusText));
        assertEquals(2, game().currentPlayer);
    }

    private boolean openingPositionForComputer()
    {
        // Four of owner 1's opening points; moving a checker from any of them makes this false.
        return game().points[6].count == 5 && game().points[8].count == 3 && game().points[13].count == 5 && game().points[24].count == 2;
    }

    @Test
    public void winningWithADieLeftStartsTheNextRoundCleanly() throws Exception
    {
        newGame(1);
        // The computer has all 15 on 20; the player has one on 24 and 14 off on 26, so bearing it
        // off wins.
        position(1, new int[] {20, 15});
        position(2, new int[] {24, 1, 26, 14});
        roll(1, 2);
        move(24, 26);
        waitFor("the round to be settled", () -> game().currentPlayer == 1);
        assertTrue(game().roundOver);
        assertEquals("two points while the computer has a checker outside its home", 2, game().opponentScore);
        // The fourth line of the skor record holds the 2 points.
        assertTrue(record("skor").startsWith("0\n0\n0\n2\n0\n0\n"));
        press(FIRE);
        waitFor("the next round's roll", () -> "Zar at.".equals(game().statusText));
        assertEquals(2, game().currentPlayer);
        // The next round opens from the starting layout with the player to roll.
        assertTrue(openingPosition());
    }

    @Test
    public void aNewGameAfterTheComputerWinsTheMatchStartsWithThePlayersRoll() throws Exception
    {
        canvas.setEndScore(3);
        newGame(0);
        // The computer has 11 off and two each on 3 and 4, so the player's checker on 2 finds both
        // 3 and 4 blocked with 1-2 and cannot move.
        position(1, new int[] {3, 2, 4, 2, 27, 11});
        position(2, new int[] {2, 1, 26, 14});
        game().myScore = 1;
        roll(1, 2);
        waitFor("no move for the player", () -> game().statusText.startsWith("Oynayacak"));
        dice.first = 6;
        dice.second = 6;
        press(FIRE);
        waitFor("the computer to win", () -> game().roundOver);
        // The computer's win adds 2 to the 1 set above, reaching the end score of 3.
        assertEquals(3, game().myScore);
        waitFor("the computer's turn to end", () -> game().turnDone);
        press(FIRE);
        assertEquals("the match is over", 0, TavlaCanvas.screenState);
        // Yeni Oyun and FIRE on the preselected difficulty start a fresh match.
        choose(0);
        press(FIRE);
        Thread.sleep(300L);
        roll(3, 1);
        waitFor("the player's turn", () -> game().statusText.endsWith("Sıra sizde."));
        assertEquals(2, game().currentPlayer);
        assertEquals(0, game().myScore);
    }

    int checkers(int owner)
    {
        int n = 0;
        // All 28 places are summed, bars and borne-off piles included, so a whole side comes to
        // 15.
        for(int i = 0; i < 28; i++)
            if(game().points[i].owner == owner)
                n += game().points[i].count;
        return n;
    }

    @Test
    public void theComputersTurnEndsWithTheRoundItWinsWithMovesLeft() throws Exception
    {
        newGame(0);
        // With 13 off and two on 3, a 6-6 bears both off and leaves two moves unused.
        position(1, new int[] {3, 2, 27, 13});
        position(2, new int[] {2, 1, 26, 14});
        roll(1, 1);
        waitFor("no move for the player", () -> game().statusText.startsWith("Oynayacak"));
        roll(6, 6);
        waitFor("the computer to win", () -> game().roundOver);
        press(FIRE);
        // Gives the game's thread time to act on any leftover moves before the board is checked.
        Thread.sleep(1500L);
        assertTrue(openingPosition());
        roll(3, 1);
        waitFor("the computer's opening move", () -> game().statusText.startsWith("Ben 1-3"));
        assertEquals(15, checkers(1));
        assertEquals(15, checkers(2));
        assertFalse(openingPositionForComputer());
    }

    @Test
    public void aMoveLeftHalfMadeDoesNotCarryIntoTheNextGame() throws Exception
    {
        newGame(2);
        roll(3, 1);
        waitFor("the player's turn", () -> game().statusText.endsWith("Sıra sizde."));
        // A checker is picked, and the game is left mid-move through in-game menu item 3.
        press(FIRE);
        waitFor("the checker to be picked", this::selecting);
        press(LEFT_SOFT);
        choose(3);
        press(LEFT_SOFT);
        assertEquals(0, TavlaCanvas.screenState);
        choose(0);
        assertEquals("the difficulty kept in LL is preselected", 2, TavlaCanvas.selection);
        press(FIRE);
        assertEquals(2, game().strategy);
        Thread.sleep(300L);
        roll(3, 1);
        waitFor("the player's turn", () -> game().statusText.endsWith("Sıra sizde."));
        assertFalse(selecting());
        press(LEFT);
        // With no selection carried over, LEFT moves among the player's checkers and lands on 12,
        // one of its opening points.
        assertEquals("the cursor visits the checkers, not an old move's targets", 12, game().cursor);
    }

    @Test
    public void leavingDuringTheComputersTurnLeavesTheNextBoardAlone() throws Exception
    {
        newGame(0);
        // The player's 15 checkers sit on the bar and the computer holds points 1 to 6, so no roll
        // enters.
        position(1, new int[] {1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 6, 2, 24, 3});
        position(2, new int[] {0, 15});
        roll(6, 6);
        waitFor("no move for the player", () -> game().statusText.startsWith("Oynayacak"));
        press(FIRE);
        waitFor("the computer's turn", () -> game().statusText.startsWith("Sıra bende"));
        press(LEFT_SOFT);
        choose(3);
        press(LEFT_SOFT);
        choose(0);
        press(FIRE);
        // Waits so a move still pending from the left game would have time to land.
        Thread.sleep(2500L);
        assertTrue(openingPosition());
        assertEquals(2, game().currentPlayer);
    }

    // The rules the game rests on, checked on the live game of the canvas.

    int[][] legalMoves(int player, int a, int b) throws Exception
    {
        // Sets the mover and the dice, then runs the private computeLegalMoves by reflection.
        game().currentPlayer = player;
        setField(game(), "usedDie", new Integer(999));
        int d[] = (int[])get(game(), "dice");
        d[0] = a;
        d[1] = b;
        Method compute = BackgammonGame.class.getDeclaredMethod("computeLegalMoves", new Class[0]);
        compute.setAccessible(true);
        compute.invoke(game(), new Object[0]);
        // legalMoves[d][p] is the target of point p with die d, or 999 for none.
        return (int[][])get(game(), "legalMoves");
    }

    @Test
    public void legalMovesFollowBlocksHitsTheBarAndBearingOff() throws Exception
    {
        // The computer has a block of two on 5 and a single on 4; the player has two on 1 and one
        // on 20.
        position(1, new int[] {5, 2, 4, 1});
        position(2, new int[] {1, 2, 20, 1});
        int moves[][] = legalMoves(2, 3, 4);
        assertEquals("3 from point 1 hits the single checker on 4", 4, moves[0][1]);
        assertEquals("4 from point 1 lands on a blocked point", 999, moves[1][1]);
        // 20 + 3 = 23 and 20 + 4 = 24.
        assertEquals(23, moves[0][20]);
        assertEquals(24, moves[1][20]);

        position(2, new int[] {0, 1, 19, 1});
        moves = legalMoves(2, 3, 4);
        assertEquals("the bar enters first", 3, moves[0][0]);
        // While a checker waits on the bar, the others have no moves.
        assertEquals(999, moves[0][19]);

        // Only 20 and 23 keep a checker, both in the player's home.
        position(2, new int[] {0, 0, 1, 0, 19, 0, 20, 1, 23, 1});
        moves = legalMoves(2, 2, 5);
        assertEquals("exact bear-off", 26, moves[0][23]);
        assertEquals("the farthest checker bears off with a larger die", 26, moves[1][20]);
        assertEquals("a nearer checker does not", 999, moves[1][23]);

        // One checker on 12, outside home, stops bearing off.
        position(2, new int[] {12, 1});
        moves = legalMoves(2, 2, 5);
        assertEquals("no bearing off while a checker is outside home", 999, moves[0][23]);
    }
}
