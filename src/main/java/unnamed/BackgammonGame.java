/*
 * Runs one backgammon game for the Java ME lcdui canvas. It holds a 28-slot board, rolls dice,
 * works out legal moves, lets player 2 pick moves with a cursor, has a rule-driven player 1 choose
 * its own moves, and handles the doubling cube, scoring and drawing. A background thread runs
 * either the local turn loop or, in remote mode, a polled state machine that trades small byte
 * messages with a peer through the canvas. Each turn goes roll, computeLegalMoves, a chosen move
 * (chooseMove or selectAndMove), executeMove, then the win check. The input side steers the thread
 * only through shared fields such as cursor, keyPressed, rollConfirmed and inPlay, which drawBoard
 * also reads.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player 1 moves toward index 1 and bears off to 27, and its moves are chosen by the rule routines
 * below. Player 2 moves toward index 24 and bears off to 26, and its moves come from key input, or
 * from a peer in remote mode.
 */
public final class BackgammonGame implements Runnable
{

    /**
     * Indices 1 to 24 are board points, 0 is player 2's bar, 25 is player 1's bar, 26 is player
     * 2's borne-off pile and 27 is player 1's. Each Point carries a count and an owner, where
     * owner 0 means empty.
     */
    public Point[] points;
    /**
     * The cube value multiplies every round score in awardRound. Its owner is 0 while centred,
     * otherwise 1 or 2 for the side that may double next.
     */
    public DoublingCube cube;
    /**
     * Board index the hand image points at. Index 0 and index 26 have their own fixed hand
     * positions in drawBoard.
     */
    public int cursor;
    /**
     * Player 1's running total. opponentScore below holds player 2's, and drawBoard swaps their
     * screen positions when colorsSwapped is set.
     */
    public int myScore;
    public int opponentScore;
    /**
     * 1 or 2 during play. setupBoard and resetBoard set it to 0, and at 0 sortDice leaves the dice
     * in rolled order.
     */
    public int currentPlayer;
    /**
     * Selects both the opening table used by tryEscapePoints and the playStrategy routine used by
     * chooseMove: 0, 1 or 2.
     */
    public int strategy;
    /**
     * Set by awardRound. It makes drawBoard show the win or lose image, and it also ends
     * runGameLoop's idle wait.
     */
    public boolean roundOver;
    /**
     * Written from outside this class. When it drops during waitForSelection, the pending input is
     * abandoned through the aborted flag.
     */
    public boolean inPlay;
    /**
     * Set by the input side and consumed by waitForSelection and by remote state 18, each of which
     * clears it before waiting so an earlier press is not counted.
     */
    public boolean keyPressed;
    /**
     * Player 2's request to roll. awaitRollRequest and remote state 5 poll it, and remote state 4
     * clears it first.
     */
    public boolean rollConfirmed;
    /**
     * Set when a side finishes its turn. runGameLoop keeps waiting while it stays set and inPlay
     * holds, so the input side must clear it to hand over the turn.
     */
    public boolean turnDone;
    /**
     * 1 or 2. drawBoard shows the win image for 2 and the lose image for 1, and the remote code
     * sends the opposite number because the peer sees the players swapped.
     */
    public int lastWinner;
    // 1 plays without the doubling cube and scores a won round 1 or 2; 0 plays with the cube.
    public int ruleSet;
    /**
     * Set either when message 4 arrives or when sendRoundEnd sends it, so state 18 sends the
     * round-end message only once per round.
     */
    public boolean roundEnded;
    /**
     * True when this side sent the round-end message rather than received it.
     */
    public boolean startedLocally;
    /**
     * Winner number carried with the remote round-end exchange.
     */
    public int roundWinner;
    /**
     * Set in remote state 15 when the loser's pip count is exactly 30 at the moment the winner's
     * reaches zero.
     */
    public boolean gammon;
    /**
     * Drawn under the dice and blinking. Turn code overwrites it at each step.
     */
    public String statusText;

    // Drawing resources
    private static Image backgroundImage;
    private static Image blueCheckerImage;
    private static Image redCheckerImage;
    private static Image currentCheckerImage;
    private static Image handDownImage;
    private static Image handImage;
    private static Image handEmptyDownImage;
    private static Image handDieDownImage;
    private static Image handEmptyImage;
    private static Image handDieImage;
    private static Image firstDieImage;
    private static Image secondDieImage;
    private static Image die1Image;
    private static Image die2Image;
    private static Image die3Image;
    private static Image die4Image;
    private static Image die5Image;
    private static Image die6Image;
    private static Image winImage;
    private static Image loseImage;

    /**
     * Read when a checker image is loaded, so it only changes the picture after resetColors clears
     * the cached images.
     */
    private boolean colorsSwapped;
    /**
     * Snapshot of counts and owners taken at turn start, so chooseMove can undo a turn and replay
     * it with the dice swapped.
     */
    private Point[] savedPoints;
    /**
     * Second half of a two-move plan found by tryPriorityMoves. The next chooseMove call executes
     * it before any other rule.
     */
    private PendingMove pendingMove;
    /**
     * Moves still to play in the current pass. executeMove decrements it, and loops end at 0.
     */
    private int movesLeft;
    /**
     * 999 when no die is used up, otherwise the legalMoves row (0 or 1) that addMovesForDie skips.
     */
    private int usedDie;
    /**
     * Two-move passes left for player 1: 1 normally and 2 for doubles, so a double gives four
     * moves.
     */
    private int extraRolls;
    /**
     * 1 while chooseMove may still undo the turn and retry with the dice swapped. It is cleared
     * after one retry.
     */
    private int swapAllowed;
    /**
     * Value resetCube puts back on the cube.
     */
    private int baseCube;
    /**
     * Start at 1 to 6 and are advanced modulo 55 by nextShuffledValue.
     */
    private int shuffleIndexA;
    private int shuffleIndexB;
    /**
     * True from newGame until the first chooseMove or the first player-2 selection, and only while
     * it is true may tryEscapePoints play an opening table.
     */
    private boolean needsAutoMove;
    /**
     * Two die faces, 1 to 6 once rolled. Before the first roll they are 0, which drawBoard shows
     * as a one.
     */
    private int[] dice;
    /**
     * legalMoves[die][from] holds the destination index for that die from that point, or 999 when
     * there is no move. Row 0 is for dice[0] and row 1 for dice[1].
     */
    private int[][] legalMoves;
    /**
     * Source point picked by player 2. Its legal targets are highlighted and cursor steps are
     * limited to them.
     */
    private int selectedFrom;
    /**
     * Scratch target point shared by the priority routines and by move rules 17, 18 and 19.
     * Callers set it before each rule scan.
     */
    private int targetPoint;
    private int answer;
    /**
     * True between picking a source and picking a target, which switches both cursor stepping and
     * the hand image.
     */
    private boolean selectingTarget;
    /**
     * While true, moveCursor ignores key steps.
     */
    private boolean rolling;
    private boolean cubeAnswered;
    private boolean doubleOffered;
    /**
     * Set by waitForSelection when inPlay drops. Callers unwind to their loop, which clears it.
     */
    private boolean aborted;
    private Thread gameThread;
    private static TavlaCanvas canvas;
    /**
     * Every polling loop tests this flag, so clearing it lets the thread finish.
     */
    private boolean running;
    private static Random random = new Random();
    /**
     * Set when a loop method exits. stopThread waits on it.
     */
    private boolean loopFinished;
    /**
     * Set when run() returns. handleMessage waits on it before starting a replacement thread.
     */
    private boolean runFinished;
    private boolean remoteMode;
    private boolean gameOver;
    /**
     * Set when the peer's dice arrive and cleared once state 3 takes them.
     */
    private boolean remoteRollReady;
    private int remoteDie1;
    private int remoteDie2;
    /**
     * Peer move already translated into this board's indices.
     */
    private int remoteFrom;
    private int remoteTo;
    private int remoteUsedDie;
    private int remoteMovesLeft;
    /**
     * True while the peer is still moving. Message 3 clears it to end state 8.
     */
    private boolean remoteMoving;
    private boolean remoteMoveReady;
    private String playerName;
    /**
     * While true, sendBytes sends nothing, so rebuilding from a peer snapshot produces no outgoing
     * traffic.
     */
    private boolean restoring;
    /**
     * Start time of the 2.5 second pause in remote state 16.
     */
    private static long gameOverTime;
    /**
     * Static remote state number. It is shared by all instances, and newGame sets it to 14.
     */
    private static int state;
    private static int lastState;
    /**
     * Peer's state at snapshot time. State 20 translates it to this side's matching state.
     */
    private static int savedState;
    /**
     * Makes remote state 10 keep movesLeft and usedDie from the snapshot instead of starting a
     * fresh move count.
     */
    private boolean resumeSelect;
    private final Font scoreFont;
    private final Font labelFont;

    /**
     * Loads the image on first use and keeps it in a static field, so every instance shares one
     * copy. Each image getter below follows the same pattern.
     */
    private static Image getBackgroundImage()
    {
        if (backgroundImage == null)
        {
            backgroundImage = TavlaCanvas.loadImage("/Background.png");
        }
        return backgroundImage;
    }

    /**
     * Sets colorsSwapped and drops both cached checker images, so the next getter call loads each
     * colour from the other file. It only ever sets the flag, never clears it.
     */
    public final void resetColors()
    {
        colorsSwapped = true;
        redCheckerImage = null;
        blueCheckerImage = null;
    }

    /**
     * Used for owner 2 and for bar 0. The file name is picked from colorsSwapped at load time.
     */
    private Image getBlueCheckerImage()
    {
        if (blueCheckerImage == null)
        {
            blueCheckerImage = TavlaCanvas.loadImage(colorsSwapped ? "/mavitas.png" : "/kirmizitas.png");
        }
        return blueCheckerImage;
    }

    /**
     * Used for owner 1 and for bar 25. It loads the opposite file from getBlueCheckerImage under
     * the same flag.
     */
    private Image getRedCheckerImage()
    {
        if (redCheckerImage == null)
        {
            redCheckerImage = TavlaCanvas.loadImage(colorsSwapped ? "/kirmizitas.png" : "/mavitas.png");
        }
        return redCheckerImage;
    }

    private static Image getHandEmptyDownImage()
    {
        if (handEmptyDownImage == null)
        {
            handEmptyDownImage = TavlaCanvas.loadImage("/elbosasagi.png");
        }
        return handEmptyDownImage;
    }

    private static Image getHandDieDownImage()
    {
        if (handDieDownImage == null)
        {
            handDieDownImage = TavlaCanvas.loadImage("/eldepulasagi.png");
        }
        return handDieDownImage;
    }

    private static Image getHandEmptyImage()
    {
        if (handEmptyImage == null)
        {
            handEmptyImage = TavlaCanvas.loadImage("/elbos.png");
        }
        return handEmptyImage;
    }

    private static Image getHandDieImage()
    {
        if (handDieImage == null)
        {
            handDieImage = TavlaCanvas.loadImage("/eldepul.png");
        }
        return handDieImage;
    }

    private static Image getDie1Image()
    {
        if (die1Image == null)
        {
            die1Image = TavlaCanvas.loadImage("/zar1.png");
        }
        return die1Image;
    }

    private static Image getDie2Image()
    {
        if (die2Image == null)
        {
            die2Image = TavlaCanvas.loadImage("/zar2.png");
        }
        return die2Image;
    }

    private static Image getDie3Image()
    {
        if (die3Image == null)
        {
            die3Image = TavlaCanvas.loadImage("/zar3.png");
        }
        return die3Image;
    }

    private static Image getDie4Image()
    {
        if (die4Image == null)
        {
            die4Image = TavlaCanvas.loadImage("/zar4.png");
        }
        return die4Image;
    }

    private static Image getDie5Image()
    {
        if (die5Image == null)
        {
            die5Image = TavlaCanvas.loadImage("/zar5.png");
        }
        return die5Image;
    }

    private static Image getDie6Image()
    {
        if (die6Image == null)
        {
            die6Image = TavlaCanvas.loadImage("/zar6.png");
        }
        return die6Image;
    }

    private static Image getWinImage()
    {
        if (winImage == null)
        {
            winImage = TavlaCanvas.loadImage("/kazan.png");
        }
        return winImage;
    }

    private static Image getLoseImage()
    {
        if (loseImage == null)
        {
            loseImage = TavlaCanvas.loadImage("/kaybet.png");
        }
        return loseImage;
    }

    /**
     * Fields are set before the image getters run because the checker getters read colorsSwapped.
     * The thread is created here but not started: startThread or startRemoteGame starts it.
     */
    public BackgammonGame(TavlaCanvas gameCanvas)
    {
        cube = null;
        scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        cursor = 1;
        colorsSwapped = false;
        pendingMove = null;
        selectedFrom = -1;
        targetPoint = 0;
        strategy = 1;
        lastWinner = 1;
        ruleSet = 0;
        selectingTarget = false;
        rolling = false;
        turnDone = false;
        rollConfirmed = false;
        roundOver = false;
        cubeAnswered = false;
        inPlay = false;
        doubleOffered = false;
        aborted = false;
        keyPressed = false;
        statusText = null;
        gameThread = null;
        remoteMode = false;
        playerName = "";
        roundEnded = false;
        roundWinner = 0;
        gammon = false;
        restoring = false;
        resumeSelect = false;
        canvas = gameCanvas;

        // Preload images
        getBackgroundImage();
        getBlueCheckerImage();
        getRedCheckerImage();
        getHandEmptyDownImage();
        getHandDieDownImage();
        getHandEmptyImage();
        getHandDieImage();
        getDie1Image();
        getDie2Image();
        getDie3Image();
        getDie4Image();
        getDie5Image();
        getDie6Image();
        getWinImage();
        getLoseImage();

        statusText = "";
        // Seeds both shuffle positions with a value from 1 to 6.
        shuffleIndexA = Math.abs(random.nextInt()) % 6 + 1;
        shuffleIndexB = Math.abs(random.nextInt()) % 6 + 1;
        points = new Point[28];
        dice = new int[2];
        cube = new DoublingCube();
        // One row per die, one column per board index.
        legalMoves = new int[2][28];
        pendingMove = new PendingMove();
        savedPoints = new Point[28];

        int i;
        for (i = 0; i < 28; i++)
        {
            points[i] = new Point();
        }

        // savedPoints gets its own Point objects so saveBoardState copies values rather than
        // sharing objects with points.
        for (i = 0; i < 28; i++)
        {
            savedPoints[i] = new Point();
        }

        // Zeroes scores, dice and currentPlayer, and fills the layout coordinates. The checkers
        // are placed later by newGame.
        setupBoard();
        gameThread = new Thread(this);
    }

    /**
     * Starts the local loop, because run() picks runGameLoop while remoteMode is false.
     */
    public final void startThread()
    {
        running = true;
        gameThread.start();
    }

    /**
     * Blocks the caller, checking every 33 ms, until the running loop sees running cleared and
     * sets loopFinished.
     */
    public final void stopThread()
    {
        for (running = false; !loopFinished; )
        {
            try
            {
                Thread.sleep(33L);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Clears all points, restores the opening position and a centred cube at 1, and re-arms the
     * opening table. State 14 makes the remote machine wait for play to start.
     */
    public final void newGame()
    {
        for (int i = 0; i < 28; i++)
        {
            points[i].owner = 0;
            points[i].count = 0;
        }

        needsAutoMove = true;
        cursor = 1;
        setupOpeningPosition();
        cube.value = 1;
        cube.owner = 0;
        state = 14;
    }

    /**
     * Local turn loop: idle until play starts, roll, play the turn, wait for the hand-over, swap
     * players and possibly offer a double. Aborted input restarts the loop without swapping
     * players.
     */
    private void runGameLoop()
    {
        for (loopFinished = false; running; )
        {
            TavlaCanvas.recordEvent(0);
            // Sleeps in 100 ms steps until play starts or a round result is showing.
            while (!inPlay && !roundOver && running)
            {
                TavlaCanvas.recordEvent(1);
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ignored)
                {
                }
            }

            awaitRollRequest();
            // aborted comes from waitForSelection when inPlay drops. It is cleared, and the same
            // player rolls again on the next pass.
            if (aborted)
            {
                aborted = false;
            }
            else
            {
                playTurn();
                if (aborted)
                {
                    aborted = false;
                }
                else
                {
                    // Runs only after player 1's turn.
                    if (currentPlayer == 1)
                    {
                        TavlaCanvas.vibrate(false);
                    }

                    // Holds the hand-over until the input side clears turnDone or play stops.
                    while (turnDone && inPlay && running)
                    {
                        TavlaCanvas.recordEvent(2);
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    // Player 1 considers doubling at the start of its own turn. When the sides
                    // have passed each other (isAheadInRace), it doubles if its rearmost checker
                    // is within 5 pips and shouldAcceptDouble agrees, or if its pip count is more
                    // than 8 below player 2's. Otherwise it doubles when all its checkers are
                    // within 6 pips of home. For example, a race at 60 pips against 70 doubles,
                    // because 60 < 70 - 8.
                    currentPlayer = otherPlayer(currentPlayer);
                    if (currentPlayer == 1 && (isAheadInRace() ? findLeadingPoint(1) < 6 && shouldAcceptDouble() || myPipCount() < yourPipCount() - 8 : isNearHome()))
                    {
                        offerDouble();
                    }
                }
            }
        }

        loopFinished = true;
    }

    /**
     * Records completion in runFinished so handleMessage can tell when the old thread has
     * returned.
     */
    public final void run()
    {
        runFinished = false;
        if (remoteMode)
        {
            runRemoteStateMachine();
        }
        else
        {
            runGameLoop();
        }
        runFinished = true;
    }

    /**
     * Paints the whole frame from board state. tick drives blinking: text and result images show
     * for 25 of every 30 ticks.
     */
    public final void drawBoard(Graphics g, int tick)
    {
        g.drawImage(getBackgroundImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        // The cube value is drawn only once doubled.
        if (cube.value > 1)
        {
            int savedColor = g.getColor();
            g.setColor(255, 255, 255);
            g.drawString("x" + cube.value, 28, 288, Graphics.TOP | Graphics.HCENTER);
            g.setColor(savedColor);
        }

        int i;
        int j;
        int x;
        int y;
        for (i = 0; i < 28; i++)
        {
            if (points[i].owner != 0)
            {
                if (points[i].owner == 1)
                {
                    currentCheckerImage = getRedCheckerImage();
                }
                else if (points[i].owner == 2)
                {
                    currentCheckerImage = getBlueCheckerImage();
                }

                // Points 1 to 6 fill the top right. The column x is 219 - 18*(i-1), so point 1 is
                // at 219 and point 6 at 129.
                if (i < 7 && i > 0)
                {
                    for (j = 0; j < points[i].count; j++)
                    {
                        x = 219 - 18 * (i - 1);
                        // The first five checkers step 15 pixels down from y 60, and later ones
                        // restart at a 10-pixel step with a 2-pixel offset. For example, checker
                        // j=6 lands at y 72, overlapping the second.
                        if (j < 5)
                        {
                            y = 60 + j * 15;
                        }
                        else
                        {
                            y = 60 + (j - 5) * 10 + 2;
                        }
                        g.drawImage(currentCheckerImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Points 7 to 12 continue leftward from x 97 on the top half.
                if (i < 13 && i > 6)
                {
                    for (j = 0; j < points[i].count; j++)
                    {
                        x = 97 - 18 * (i - 7);
                        if (j < 5)
                        {
                            y = 60 + j * 15;
                        }
                        else
                        {
                            y = 60 + (j - 5) * 10 + 2;
                        }
                        g.drawImage(currentCheckerImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Points 13 to 24 fill the bottom half, stacking upward from y 218 and mirroring
                // the top layout column for column.
                if (i < 19 && i > 12)
                {
                    for (j = 0; j < points[i].count; j++)
                    {
                        x = 97 - 18 * (18 - i);
                        if (j < 5)
                        {
                            y = 218 - j * 15;
                        }
                        else
                        {
                            y = 218 - ((j - 5) * 10 + 2);
                        }
                        g.drawImage(currentCheckerImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (i < 25 && i > 18)
                {
                    for (j = 0; j < points[i].count; j++)
                    {
                        x = 219 - 18 * (24 - i);
                        if (j < 5)
                        {
                            y = 218 - j * 15;
                        }
                        else
                        {
                            y = 218 - ((j - 5) * 10 + 2);
                        }
                        g.drawImage(currentCheckerImage, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        // Bar checkers are drawn at x 114: player 1's from index 25 stacking up from 204, and
        // player 2's from index 0 stacking down from 76.
        for (i = 0; i < points[25].count; i++)
        {
            g.drawImage(getRedCheckerImage(), 114, 204 - i * 15, Graphics.TOP | Graphics.LEFT);
        }

        for (i = 0; i < points[0].count; i++)
        {
            g.drawImage(getBlueCheckerImage(), 114, 76 + i * 15, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(scoreFont);
        g.setColor(16777215);
        g.setColor(0);
        // When colorsSwapped is set, the two scores trade positions so each score stays next to
        // its own colour.
        if (colorsSwapped)
        {
            g.drawString(String.valueOf(myScore), 163, 34, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString(String.valueOf(opponentScore), 163, 34, Graphics.TOP | Graphics.HCENTER);
        }

        // -1 has all RGB bits set, so the right-hand score is drawn in white.
        g.setColor(-1);
        if (colorsSwapped)
        {
            g.drawString(String.valueOf(opponentScore), 194, 34, Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
            g.drawString(String.valueOf(myScore), 194, 34, Graphics.TOP | Graphics.HCENTER);
        }

        // The hand shows a held checker while selectingTarget is set. The down variant is used on
        // the bottom half.
        if (!selectingTarget)
        {
            handImage = getHandEmptyImage();
            handDownImage = getHandEmptyDownImage();
        }
        else
        {
            handImage = getHandDieImage();
            handDownImage = getHandDieDownImage();
            g.setColor(16716032);
            // Frames each legal target of the selected source unless it already holds two or more
            // of player 1's checkers. Targets 26 and 27 fall outside all four ranges, so bearing
            // off gets no frame.
            if (legalMoves[0][selectedFrom] != 999 && (points[legalMoves[0][selectedFrom]].count <= 1 || points[legalMoves[0][selectedFrom]].owner != 1))
            {
                j = legalMoves[0][selectedFrom];
                if (j > 0 && j < 7)
                {
                    g.drawRect(219 - 18 * (j - 1), 60, 18, 80);
                }

                if (j < 13 && j > 6)
                {
                    g.drawRect(97 - 18 * (j - 7), 60, 18, 80);
                }

                if (j < 19 && j > 12)
                {
                    g.drawRect(97 - 18 * (18 - j), 153, 18, 80);
                }

                if (j < 25 && j > 18)
                {
                    g.drawRect(219 - 18 * (24 - j), 153, 18, 80);
                }
            }

            if (legalMoves[1][selectedFrom] != 999 && (points[legalMoves[1][selectedFrom]].count <= 1 || points[legalMoves[1][selectedFrom]].owner != 1))
            {
                j = legalMoves[1][selectedFrom];
                if (j > 0 && j < 7)
                {
                    g.drawRect(219 - 18 * (j - 1), 60, 18, 80);
                }

                if (j < 13 && j > 6)
                {
                    g.drawRect(97 - 18 * (j - 7), 60, 18, 80);
                }

                if (j < 19 && j > 12)
                {
                    g.drawRect(97 - 18 * (18 - j), 153, 18, 80);
                }

                if (j < 25 && j > 18)
                {
                    g.drawRect(219 - 18 * (24 - j), 153, 18, 80);
                }
            }
        }

        // The hand sits just under the top points or just over the bottom points, depending on
        // which quadrant cursor is in.
        if (cursor < 7 && cursor > 0)
        {
            g.drawImage(handImage, 218 - 18 * (cursor - 1), 135, Graphics.TOP | Graphics.LEFT);
        }

        if (cursor < 13 && cursor > 6)
        {
            g.drawImage(handImage, 97 - 18 * (cursor - 7), 135, Graphics.TOP | Graphics.LEFT);
        }

        if (cursor < 19 && cursor > 12)
        {
            g.drawImage(handDownImage, 97 - 18 * (18 - cursor), 118, Graphics.TOP | Graphics.LEFT);
        }

        if (cursor < 25 && cursor > 18)
        {
            g.drawImage(handDownImage, 219 - 18 * (24 - cursor), 118, Graphics.TOP | Graphics.LEFT);
        }

        if (cursor == 0)
        {
            g.drawImage(handImage, 120, 150, Graphics.TOP | Graphics.LEFT);
        }

        // Cursor 26 is player 2's bear-off pile, shown with the die-holding hand at a fixed spot.
        if (cursor == 26)
        {
            g.drawImage(getHandDieImage(), 200, 248, Graphics.TOP | Graphics.LEFT);
        }

        // Any value outside 1 to 6, such as the 0 before the first roll, is shown as a one.
        switch (dice[0])
        {
            case 1:
                firstDieImage = getDie1Image();
                break;
            case 2:
                firstDieImage = getDie2Image();
                break;
            case 3:
                firstDieImage = getDie3Image();
                break;
            case 4:
                firstDieImage = getDie4Image();
                break;
            case 5:
                firstDieImage = getDie5Image();
                break;
            case 6:
                firstDieImage = getDie6Image();
                break;
            default:
                firstDieImage = getDie1Image();
        }

        switch (dice[1])
        {
            case 1:
                secondDieImage = getDie1Image();
                break;
            case 2:
                secondDieImage = getDie2Image();
                break;
            case 3:
                secondDieImage = getDie3Image();
                break;
            case 4:
                secondDieImage = getDie4Image();
                break;
            case 5:
                secondDieImage = getDie5Image();
                break;
            case 6:
                secondDieImage = getDie6Image();
                break;
            default:
                secondDieImage = getDie1Image();
        }

        g.drawImage(firstDieImage, 83, 242, Graphics.TOP | Graphics.LEFT);
        g.drawImage(secondDieImage, 132, 242, Graphics.TOP | Graphics.LEFT);
        g.setFont(scoreFont);
        g.setColor(16777215);
        if (tick % 30 < 25)
        {
            g.drawString(statusText, 120, 288, Graphics.TOP | Graphics.HCENTER);
        }

        g.setFont(labelFont);
        g.setColor(14540253);
        String playerName;
        // The turn label depends on currentPlayer and flips with colorsSwapped.
        if (currentPlayer == 1)
        {
            playerName = "Siyahda";
            if (colorsSwapped)
            {
                playerName = "Beyazda";
            }
            g.drawString(playerName, 35, 32, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            playerName = "Beyazda";
            if (colorsSwapped)
            {
                playerName = "Siyahda";
            }
            g.drawString(playerName, 35, 32, Graphics.TOP | Graphics.LEFT);
        }

        // lastWinner 2 shows the win image and 1 the lose image, both blinking.
        if (roundOver)
        {
            if (lastWinner == 2 && tick % 30 < 25)
            {
                g.drawImage(getWinImage(), 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            }
            else if (lastWinner == 1 && tick % 30 < 25)
            {
                g.drawImage(getLoseImage(), 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Steps cursor to the next or previous index with a legal move. dir only matters by its sign,
     * and cursor stays put when no index qualifies.
     */
    public final void moveCursor(int dir)
    {
        if (!rolling)
        {
            // With a player-2 checker on bar 0 and no source chosen, the cursor is pinned to the
            // bar, because only bar moves are legal then.
            if (!selectingTarget && points[0].count > 0)
            {
                cursor = 0;
            }
            else
            {
                // Legal moves are rebuilt first, so stepping matches the current board and
                // usedDie.
                computeLegalMoves();
                int i;
                if (dir > 0)
                {
                    if (!selectingTarget)
                    {
                        // Source search runs forward only up to 24, skipping points without a move
                        // for either die.
                        for (i = cursor + 1; i < 25; i++)
                        {
                            if (i != 999 && (legalMoves[0][i] != 999 || legalMoves[1][i] != 999))
                            {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Target search runs up to 27, so player 2's bear-off pile 26 can be
                        // reached.
                        for (i = cursor + 1; i < 28; i++)
                        {
                            if (i != 999 && (legalMoves[0][selectedFrom] == i || legalMoves[1][selectedFrom] == i))
                            {
                                cursor = i;
                                break;
                            }
                        }
                    }
                }
                else if (dir < 0)
                {
                    if (!selectingTarget)
                    {
                        for (i = cursor - 1; i > 0; i--)
                        {
                            if (i != 999 && (legalMoves[0][i] != 999 || legalMoves[1][i] != 999))
                            {
                                cursor = i;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (i = cursor - 1; i > 0; i--)
                        {
                            // Stepping backward also stops at the selected source, which gives a
                            // way back to it. Picking it as the target then cancels the selection
                            // in selectAndMove.
                            if (i == selectedFrom)
                            {
                                cursor = i;
                                break;
                            }

                            if (i != 999 && (legalMoves[0][selectedFrom] == i || legalMoves[1][selectedFrom] == i))
                            {
                                cursor = i;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes layout columns. For j from 1 to 12, points j and 25-j share posA, starting at 68
     * and dropping 5 each step, with 38 skipped and left for the bars. So points 1 to 6 get 68
     * down to 43 and points 7 to 12 get 33 down to 8.
     */
    private void setupBoard()
    {
        currentPlayer = dice[1] = dice[0] = opponentScore = myScore = 0;

        int i;
        for (i = 0; i < 28; i++)
        {
            points[i].owner = 0;
            points[i].count = 0;
            points[i].posB = 0;
            points[i].posA = 0;
        }

        i = 68;
        for (int j = 1; j < 13; j++)
        {
            int k = 25 - j;
            points[k].posA = i;
            points[j].posA = i;
            i -= 5;
            points[j].posB = 4;
            points[k].posB = 18;
            if (i == 38)
            {
                i -= 5;
            }
        }

        points[0].posA = 38;
        points[25].posA = 38;
        points[26].posA = 75;
        points[27].posA = 75;
        points[27].posB = 5;
        points[25].posB = 5;
        points[26].posB = 17;
        points[0].posB = 17;
    }

    /**
     * Only the last write to each pile counts, so 26 and 27 end empty. Player 1 ends with 2
     * checkers on 24, 5 on 13, 3 on 8 and 5 on 6. Player 2 holds the mirror image on 1, 12, 17 and
     * 19, 15 checkers each.
     */
    private void setupOpeningPosition()
    {
        baseCube = 1;
        resetBoard();
        setPoint(27, 15, 1);
        setPoint(26, 15, 2);
        setPoint(26, 13, 2);
        setPoint(1, 2, 2);
        setPoint(26, 8, 2);
        setPoint(12, 5, 2);
        setPoint(26, 5, 2);
        setPoint(17, 3, 2);
        setPoint(26, 0, 0);
        setPoint(19, 5, 2);
        setPoint(27, 10, 1);
        setPoint(6, 5, 1);
        setPoint(27, 7, 1);
        setPoint(8, 3, 1);
        setPoint(27, 2, 1);
        setPoint(13, 5, 1);
        setPoint(27, 0, 0);
        setPoint(24, 2, 1);
    }

    /**
     * Resets currentPlayer and the cube, clears every point, then normalises through
     * syncBoardState.
     */
    private void resetBoard()
    {
        currentPlayer = 0;
        resetCube();

        for (int i = 0; i < 28; i++)
        {
            points[i].owner = 0;
            points[i].count = 0;
        }

        syncBoardState();
    }

    /**
     * A count below one always empties the point, so owner 0 and count 0 always go together.
     */
    private void setPoint(int index, int count, int owner)
    {
        if (count < 1)
        {
            count = 0;
            owner = 0;
        }

        points[index].count = count;
        points[index].owner = owner;
    }

    /**
     * Centres the cube at baseCube.
     */
    private void resetCube()
    {
        cube.value = baseCube;
        cube.owner = 0;
    }

    /**
     * Player 2 waits here for rollConfirmed. Player 1 rolls straight away.
     */
    private void awaitRollRequest()
    {
        if (currentPlayer == 2)
        {
            statusText = "Zar at.";
            rollConfirmed = false;
            while (!rollConfirmed && running)
            {
                TavlaCanvas.recordEvent(3);
                // A double offer from player 2 is handled only under rule set 0. If player 1 holds
                // the cube, the offer is refused with a short message; otherwise respondToCube
                // decides.
                if (doubleOffered && ruleSet == 0)
                {
                    doubleOffered = false;
                    if (cube.owner == 1)
                    {
                        statusText = "Zar bende!";
                        try
                        {
                            Thread.sleep(700L);
                        }
                        catch (Exception ignored)
                        {
                        }
                        statusText = "Zar at.";
                    }
                    else
                    {
                        respondToCube();
                    }
                }

                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ignored)
                {
                }
            }

            animateDiceRoll();
            rolling = false;
        }
        else
        {
            animateDiceRoll();
        }
    }

    /**
     * Rerolls five times, 100 ms apart, so drawBoard shows changing faces. The last pair is then
     * ordered by sortDice. rolling blocks cursor moves meanwhile.
     */
    private void animateDiceRoll()
    {
        rolling = true;

        int i;
        for (i = 0; i < 5; i++)
        {
            dice[0] = rollDie();
            nextShuffledValue();
            dice[1] = rollDie();
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception ignored)
            {
            }
        }

        sortDice();
        rolling = false;

    }

    /**
     * Advances both positions modulo 55 and returns the XOR of the two selected entries of the
     * local table.
     */
    private int nextShuffledValue()
    {
        int[] table = {4292, 60, 4947, 3972, 4489, 1917, 3916, 7579, 3048, 6856, 1832, 7589, 1798, 4954, 2880, 5142, 5187,
                3045, 1529, 3110, 4333, 167, 5556, 7237, 5906, 5419, 6632, 5833, 3760, 1081, 1434, 80, 6212, 344, 7303,
                3044, 7675, 5420, 457, 3434, 2657, 700, 6777, 4436, 620, 2129, 629, 3550, 1639, 4546, 1220, 6469, 862,
                3280, 4664};

        shuffleIndexA++;
        shuffleIndexB++;
        shuffleIndexA %= 55;
        shuffleIndexB %= 55;
        table[shuffleIndexA] ^= table[shuffleIndexB];
        return table[shuffleIndexA];
    }

    /**
     * Puts the smaller face first, for example 5-2 becomes 2-5. It does nothing when currentPlayer
     * is 0.
     */
    private void sortDice()
    {
        if (currentPlayer != 0)
        {
            int min = Math.min(dice[0], dice[1]);
            int max = Math.max(dice[0], dice[1]);
            dice[0] = min;
            dice[1] = max;
        }
    }

    /**
     * % of a negative int lies in -5..0, so abs gives 0..5 and the result is always 1..6.
     */
    private static int rollDie()
    {
        return Math.abs(random.nextInt() % 6) + 1;
    }

    /**
     * Re-applies the cube owner, and passes every point through setPoint, so any count below one
     * ends unowned.
     */
    private void syncBoardState()
    {
        if (cube.owner == 2)
        {
            setCubeOpponent();
        }
        else if (cube.owner == 1)
        {
            setCubeSelf();
        }
        else
        {
            resetCube();
        }

        for (int i = 0; i < 28; i++)
        {
            setPoint(i, points[i].count, points[i].owner);
        }

        myPipCount();
        yourPipCount();
    }

    private void setCubeOpponent()
    {
        cube.owner = 2;
    }

    private void setCubeSelf()
    {
        cube.owner = 1;
    }

    /**
     * Player 1's distance to bear off, where index equals pips. For example, 5 checkers on 6 and 2
     * on 24 give 30 + 48 = 78. A checker on bar 25 counts 25, and borne-off checkers in 27 are
     * outside the loop.
     */
    private int myPipCount()
    {
        int total = 0;
        for (int i = 0; i < 26; i++)
        {
            if (points[i].owner == 1)
            {
                total += points[i].count * i;
            }
        }

        return total;
    }

    /**
     * Player 2's distance, measured as 25 minus index, so bar 0 counts 25 and point 24 counts 1.
     */
    private int yourPipCount()
    {
        int total = 0;
        for (int i = 0; i < 26; i++)
        {
            if (points[i].owner == 2)
            {
                total += points[i].count * (25 - i);
            }
        }

        return total;
    }

    /**
     * One full turn for currentPlayer. It starts with two moves, or four on doubles, and snapshots
     * the board so chooseMove can retry.
     */
    private void playTurn()
    {
        usedDie = 999;
        movesLeft = 2;

        if (dice[0] == dice[1])
        {
            movesLeft += 2;
        }

        computeLegalMoves();
        saveBoardState();
        swapAllowed = 1;

        // With no legal move the turn ends at once for player 2. Player 1 still enters its loop,
        // where chooseMove finds nothing and may retry with the dice swapped.
        if (noLegalMoves())
        {
            turnDone = true;
            statusText = "Oynayacak ";
            String moves = currentPlayer == 1 ? "hamlem " : "hamleniz ";
            statusText += moves;
            statusText += "yok";
            if (currentPlayer == 2)
            {
                return;
            }
        }

        if (currentPlayer == 1)
        {
            rolling = true;
            statusText = "Sıra bende";
            // Player 1 plays in passes of two moves. Doubles get two passes, and each pass resets
            // usedDie so both rows are usable again.
            extraRolls = (movesLeft == 4 ? 2 : 1);
            clearPendingMove();

            while (extraRolls > 0 && running)
            {
                TavlaCanvas.recordEvent(4);
                usedDie = 999;
                movesLeft = 2;
                while (movesLeft > 0 && !roundOver && running)
                {
                    TavlaCanvas.recordEvent(5);
                    computeLegalMoves();
                    chooseMove();
                    // Pauses 600 ms after each player-1 move so the board visibly changes one move
                    // at a time.
                    try
                    {
                        Thread.sleep(600L);
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                extraRolls--;
            }

            statusText = "Ben " + dice[0] + "-" + dice[1] + " oynadım";
            turnDone = true;
            rolling = true;
        }
        else
        {
            statusText = "   Sıra sizde.";

            // Player 2 keeps selecting until movesLeft reaches 0. An abort returns to runGameLoop
            // with the flag still set.
            while (movesLeft > 0 && running)
            {
                TavlaCanvas.recordEvent(7);
                computeLegalMoves();
                playHumanMoves();
                if (aborted)
                {
                    return;
                }
            }
        }

    }

    /**
     * Resets every entry to 999, then fills one row per die for the current player.
     */
    private void computeLegalMoves()
    {
        for (int side = 0; side < 2; side++)
        {
            for (int i = 0; i < 28; i++)
            {
                legalMoves[side][i] = 999;
            }
        }

        addMovesForDie(0, dice[0]);
        addMovesForDie(1, dice[1]);
    }

    /**
     * The row for usedDie stays empty. The rearmost distance is computed once and reused for every
     * source.
     */
    private void addMovesForDie(int die, int steps)
    {
        if (die != usedDie)
        {
            int rearmost = findLeadingPoint(currentPlayer);

            for (int source = 0; source < 26; source++)
            {
                addMove(die, source, steps, rearmost);
            }

        }
    }

    /**
     * Distance of the player's rearmost checker from its bear-off edge, or 25 when it has a
     * checker on its bar. For example, player 2's rearmost checker on index 3 gives 22. With no
     * checker on the board the scan ends at 0.
     */
    private int findLeadingPoint(int player)
    {
        int result;
        if (points[barPoint(player)].count > 0)
        {
            result = 25;
        }
        else
        {
            for (result = 24; result > 0 && running; result--)
            {
                TavlaCanvas.recordEvent(8);
                int index = player == 1 ? result : 25 - result;
                if (points[index].count > 0 && points[index].owner == player)
                {
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Player 1's bar is 25 and player 2's is 0.
     */
    private static int barPoint(int player)
    {
        return player == 1 ? 25 : 0;
    }

    /**
     * source counts from the player's own start. For player 1 it is the index itself; for player 2
     * the index is 25 - source, so source 0 and 25 both mean player 2's bar. Overshooting the edge
     * becomes a bear-off target. For example, player 1 from 3 with a 5 gives -2, so 27, and player
     * 2 from 22 with a 4 gives 26, so 26.
     */
    private void addMove(int die, int source, int steps, int rearmost)
    {
        int oldPos;
        int newPos;
        if (source == 0)
        {
            oldPos = barPoint(currentPlayer);
            newPos = Math.abs(oldPos - steps);
        }
        else if (currentPlayer == 1)
        {
            oldPos = source;
            newPos = source - steps;
            if (newPos < 1)
            {
                newPos = 27;
            }
        }
        else
        {
            oldPos = 25 - source;
            newPos = 25 - source + steps;
            if (newPos > 24)
            {
                newPos = 26;
            }
        }

        if (points[oldPos].count > 0 && points[oldPos].owner == currentPlayer)
        {
            // A point holding two or more opposing checkers blocks the move. A single one can be
            // hit.
            if (points[newPos].owner != currentPlayer && points[newPos].count > 1)
            {
                return;
            }

            // Bearing off has its own rule, checked in bearOffBlocked.
            if (newPos == offPile(currentPlayer) && bearOffBlocked(oldPos, steps, rearmost))
            {
                return;
            }

            // A rearmost distance of 25 means a checker on the bar, so only moves from the bar
            // stay legal.
            if (rearmost == 25 && oldPos != barPoint(currentPlayer))
            {
                return;
            }

            legalMoves[die][oldPos] = newPos;
        }
    }

    private static int offPile(int player)
    {
        return player == 2 ? 26 : 27;
    }

    /**
     * index becomes the distance from the edge, using 25 - index above 6 for player 2. Bearing off
     * is blocked while any checker is beyond 6, and otherwise allowed only with an exact die or
     * from the rearmost point. For example, from 4 with a 6 is allowed when 4 is rearmost, and
     * from 3 with a 5 is blocked when the rearmost is 4.
     */
    private static boolean bearOffBlocked(int index, int steps, int rearmost)
    {
        if (index > 6)
        {
            index = 25 - index;
        }

        return rearmost > 6 || rearmost != index && index != steps;
    }

    /**
     * Copies values, not objects, so later moves leave the snapshot untouched.
     */
    private void saveBoardState()
    {
        for (int i = 0; i < 28; i++)
        {
            savedPoints[i].count = points[i].count;
            savedPoints[i].owner = points[i].owner;
        }
    }

    /**
     * True when both rows are entirely 999.
     */
    private boolean noLegalMoves()
    {
        for (int side = 0; side < 2; side++)
        {
            for (int i = 0; i < 28; i++)
            {
                if (legalMoves[side][i] != 999)
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void clearPendingMove()
    {
        pendingMove.ready = false;
    }

    /**
     * Picks and plays one player-1 move. It first retries a blocked turn with the dice swapped,
     * then tries the opening table, then any pending second move, then race rules, bar entry, or
     * the strategy routine.
     */
    private void chooseMove()
    {
        if (noLegalMoves())
        {
            // Playing one die first can leave the other unplayable. Once per turn, with unequal
            // dice, the board is restored to the snapshot and the turn restarts with the dice
            // swapped. The single pass and targetPoint 12 steer tryFollowUpMoves.
            if (swapAllowed != 0 && dice[0] != dice[1])
            {
                swapAllowed = 0;
                restoreBoardState();
                syncBoardState();
                int tmp = dice[0];
                dice[0] = dice[1];
                dice[1] = tmp;
                usedDie = 999;
                movesLeft = 2;
                extraRolls = 1;
                targetPoint = 12;
                tryFollowUpMoves();
                return;
            }

            // With no retry left, both loops are ended and the flag is re-armed for the next turn.
            swapAllowed = 1;
            movesLeft = 0;
            extraRolls = 0;
        }
        else if (tryEscapePoints())
        {
        }
        else
        {
            // A plan found earlier finishes here with die 1. Its first half was played with die 0.
            if (pendingMove.ready)
            {
                executeMoveWithDie(pendingMove.from, pendingMove.to, 1);
                clearPendingMove();
                return;
            }

            // When the sides have passed each other, bearing off comes first, then moves from
            // above 19, moves crossing a quadrant boundary, the isDangerousMove test, splitting,
            // and finally any legal move.
            if (isAheadInRace())
            {
                if (tryMoveRule(12))
                {
                }
                else if (tryMoveRule(9))
                {
                }
                else if (tryMoveRule(10))
                {
                }
                else if (tryMoveRule(11))
                {
                }
                else if (tryMoveRule(13))
                {
                }
                else
                {
                    tryMoveRule(16);
                }
            }
            else if (points[25].count > 0)
            {
                // With a player-1 checker on bar 25, a hitting entry is preferred, then any legal
                // entry.
                if (tryMoveRule(2))
                {
                }
                else
                {
                    tryMoveRule(16);
                }
            }
            else
            {
                switch (strategy)
                {
                    case 0:
                        playStrategyZero();
                        break;
                    case 1:
                        playStrategyOne();
                        break;
                    case 2:
                        playStrategyTwo();
                        break;
                }
            }
        }

    }

    /**
     * Undoes every move since saveBoardState.
     */
    private void restoreBoardState()
    {
        for (int i = 0; i < 28; i++)
        {
            points[i].count = savedPoints[i].count;
            points[i].owner = savedPoints[i].owner;
        }
    }

    /**
     * Tries a move from above targetPoint onto a single checker, then the nearest move from above
     * targetPoint, then any legal move.
     */
    private boolean tryFollowUpMoves()
    {
        return tryMoveRule(17) || tryInnerMoveRule(18) || tryMoveRule(16);
    }

    /**
     * After the first move of a two-move pass movesLeft drops below 2, so the die becomes used.
     * For example, in pass 2-5, a move from row 1 excludes row 1 from the next computeLegalMoves.
     */
    private void executeMoveWithDie(int from, int to, int die)
    {
        executeMove(from, to);
        if (movesLeft < 2)
        {
            usedDie = die;
        }
    }

    private static int otherPlayer(int player)
    {
        return player == 1 ? 2 : 1;
    }

    /**
     * Judges player 1's chances, and is used both to offer and to take a double. In a race it
     * turns pip counts into even roll estimates and compares them. For example, pips 40 and 50
     * with far checkers give 11 and 13, then 11 and 11 after the -2, then 12 and 12, then 13 and
     * 13 with empty 24 and 1. With rear 8 and lead 9, the first test fails because 13 is not below
     * 13, and the result is true.
     */
    private boolean shouldAcceptDouble()
    {
        if (isAheadInRace())
        {
            int lead = findLeadingPoint(2);
            int rear = findLeadingPoint(1);
            // Checkers still on the board for player 1, which is 15 minus its pile 27. The next
            // line does the same for player 2 with pile 26.
            int p2block = 15 - points[27].count;
            int p1block = 15 - points[26].count;
            if (lead >= 4 || p1block >= 3)
            {
                int myDice, yourDice;
                // With a checker beyond 6, the estimate is 2*(pips/8)+1. Otherwise it is the
                // number of checkers left.
                if (rear > 6 || lead > 6)
                {
                    myDice = 2 * (myPipCount() / 8) + 1;
                    yourDice = 2 * (yourPipCount() / 8) + 1;
                }
                else
                {
                    myDice = p2block;
                    yourDice = p1block;
                }

                yourDice += points[6].count;
                myDice += points[6].count;
                yourDice -= 2;
                // Odd estimates round up to even.
                if (myDice % 2 != 0)
                {
                    myDice++;
                }

                if (yourDice % 2 != 0)
                {
                    yourDice++;
                }

                if (myDice > 4 && rear > 3 && points[24].count == 0)
                {
                    myDice++;
                }

                if (yourDice > 4 && lead > 3 && points[1].count == 0)
                {
                    yourDice++;
                }

                if (rear < lead && myDice < yourDice)
                {
                    return true;
                }
                else if (lead < 5 && yourDice < myDice)
                {
                    return false;
                }
                else
                {
                    return yourDice >= myDice;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return isWinningRace();
        }
    }

    /**
     * Used outside races. If player 1 still has checkers deep in the far zone and player 2 is
     * within 11 pips, it needs a lead of at least 4 pips, or a held block there. Otherwise it
     * allows up to 23 pips behind.
     */
    private boolean isWinningRace()
    {
        if (findLeadingPoint(2) < 12 && findLeadingPoint(1) > 18)
        {
            if (myPipCount() < yourPipCount() + 4)
            {
                return true;
            }
            else
            {
                int blockCount = 0;
                int pipSum = 0;
                int highMine = 0;
                // Counts player 1's checkers on 19 to 24, and the points there it holds with two
                // or more. highMine ends at the lowest such index because the scan runs downward.
                for (int i = 24; i > 18 && running; i--)
                {
                    TavlaCanvas.recordEvent(9);
                    if (points[i].owner == 1)
                    {
                        highMine = i;
                        if (points[i].count > 1)
                        {
                            blockCount++;
                        }

                        pipSum += points[i].count;
                    }
                }

                if (highMine < findLeadingPoint(2) + 1 && blockCount > 1 && pipSum < 7)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        else
        {
            return myPipCount() < yourPipCount() + 24;
        }
    }

    /**
     * True when player 1's rearmost index lies below player 2's rearmost index, so no further
     * contact is possible. A checker on either bar makes it false.
     */
    private boolean isAheadInRace()
    {
        return 25 - findLeadingPoint(2) > findLeadingPoint(1);
    }

    /**
     * Player 1 offers a double unless rule set 1 is active or player 2 holds the cube. It polls
     * until cubeAnswered: answer 1 doubles the value and gives the cube to player 2, and answer 0
     * scores a single round for player 1.
     */
    private void offerDouble()
    {
        if (ruleSet == 1)
        {
            return;
        }

        if (cube.owner != 2)
        {
            TavlaCanvas.screenState = 0;
            cubeAnswered = false;
            statusText = "1-kabul     3-red";

            while (running)
            {
                TavlaCanvas.recordEvent(10);
                if (cubeAnswered && answer == 1)
                {
                    cubeAnswered = false;
                    cube.value *= 2;
                    setCubeOpponent();
                    return;
                }

                if (cubeAnswered && answer == 0)
                {
                    awardRound(1, 0);
                    return;
                }
            }
        }
    }

    /**
     * lastPoint is the loser's rearmost distance, or 0 for a refused double. The base is 1 if the
     * loser has borne off any checker, else 2, and 3 when lastPoint exceeds 18. Rule set 1 uses
     * only 2 beyond 6 and 1 otherwise. The cube then multiplies it; for example, no checkers off,
     * rearmost at 20 and cube 2 give 6.
     */
    private void awardRound(int winner, int lastPoint)
    {
        turnDone = true;
        int multiplier = points[offPile(otherPlayer(winner))].count > 0 ? 1 : 2;
        if (lastPoint == 0)
        {
            multiplier = 1;
        }
        else if (lastPoint > 18)
        {
            multiplier = 3;
        }

        lastWinner = winner == 1 ? 1 : 2;
        roundOver = true;
        TavlaCanvas.vibrate(true);
        if (ruleSet == 1)
        {
            multiplier = lastPoint > 6 ? 2 : 1;
        }

        multiplier *= cube.value;
        switch (winner)
        {
            case 1:
                myScore += multiplier;
                System.out.println("my arttı");
                break;
            case 2:
                System.out.println("yr arttı");
                opponentScore += multiplier;
        }

        // Locally the score is reported, a new game is set up, and both counters are cleared so
        // player 1's loops in playTurn stop.
        if (!remoteMode)
        {
            canvas.addScore(lastWinner == 1, multiplier);
            newGame();
            movesLeft = 0;
            extraRolls = 0;
        }

        // runGameLoop swaps players again after the turn returns, so who moves next depends on
        // where awardRound was called from.
        currentPlayer = otherPlayer(lastWinner);
        showScore();
    }

    private void showScore()
    {
        (new StringBuffer("SCORE:  You")).append(opponentScore).append(" Me ").append(myScore).toString();
    }

    /**
     * True when player 1's rearmost checker is within 6 pips.
     */
    private boolean isNearHome()
    {
        return findLeadingPoint(1) < 7;
    }

    /**
     * Ends the pass at once when nothing is legal. Otherwise it repeats until one move is actually
     * made or play stops.
     */
    private void playHumanMoves()
    {
        if (noLegalMoves())
        {
            movesLeft = 0;
        }
        else
        {
            boolean moveDone;
            do
            {
                if (!running)
                {
                    return;
                }

                TavlaCanvas.recordEvent(11);
                announceDice();
                moveDone = selectAndMove();
            }
            while (!moveDone);

        }
    }

    /**
     * Picks a face for each remaining move. Doubles or usedDie 1 give dice[0], usedDie 0 gives
     * dice[1], and otherwise the first remaining move takes dice[1] and the last takes dice[0].
     */
    private void announceDice()
    {
        int remaining = movesLeft;
        while (remaining-- != 0 && running)
        {
            TavlaCanvas.recordEvent(12);
            int die;
            if (dice[0] == dice[1] || usedDie == 1)
            {
                die = dice[0];
            }
            else if (usedDie == 0)
            {
                die = dice[1];
            }
            else if (remaining == 1)
            {
                die = dice[1];
            }
            else
            {
                die = dice[0];
            }

            (new StringBuffer(" ")).append(die).toString();
        }
    }

    /**
     * A pip count of 0 means every checker is borne off, since bars count 25. The loser's rearmost
     * distance is passed on for the multiplier.
     */
    private void checkBearOffWin()
    {
        if (myPipCount() == 0)
        {
            awardRound(1, findLeadingPoint(2));
        }

        if (yourPipCount() == 0)
        {
            awardRound(2, findLeadingPoint(1));
        }

    }

    /**
     * Returns the cursor when a key press arrives, checking every 100 ms. It returns 0 when play
     * stops, and also when inPlay drops, setting aborted in that case.
     */
    private int waitForSelection()
    {
        keyPressed = false;

        do
        {
            if (!running)
            {
                return 0;
            }

            TavlaCanvas.recordEvent(13);
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception ignored)
            {
            }

            if (!inPlay)
            {
                aborted = true;
                return 0;
            }
        }
        while (!keyPressed);

        keyPressed = false;
        return cursor;
    }

    /**
     * Two presses: a source with a move for either die, then one of its targets. A press elsewhere
     * cancels and returns false so playHumanMoves asks again. After a move, the die that produced
     * the target is marked used, with row 0 winning ties, and the move goes to the peer in remote
     * mode.
     */
    private boolean selectAndMove()
    {
        needsAutoMove = false;
        int source = waitForSelection();
        if (aborted)
        {
            return true;
        }
        else if (source != 999 && (legalMoves[0][source] != 999 || legalMoves[1][source] != 999))
        {
            selectedFrom = source;
            selectingTarget = true;
            int target = waitForSelection();
            if (aborted)
            {
                return true;
            }
            else if (target != 999 && (legalMoves[0][source] == target || legalMoves[1][source] == target))
            {
                selectingTarget = false;
                executeMove(source, target);
                if (movesLeft < 2)
                {
                    usedDie = legalMoves[0][source] == target ? 0 : 1;
                }

                sendMove(source, target, usedDie, movesLeft);
                return true;
            }
            else
            {
                selectingTarget = false;
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * A legal target can hold at most one opposing checker, so a hit sends it to its bar before
     * the move. Remote play checks for a win in state 15 instead of here.
     */
    private void executeMove(int from, int to)
    {
        int opponent = otherPlayer(currentPlayer);
        if (points[to].owner == opponent)
        {
            hitChecker(to, opponent);
        }

        int newFrom = points[from].count - 1;
        int newTo = points[to].count + 1;
        setPoint(from, newFrom, currentPlayer);
        setPoint(to, newTo, currentPlayer);
        --movesLeft;
        if (!remoteMode)
        {
            checkBearOffWin();
        }

    }

    /**
     * Empties the point and adds one checker to the opponent's bar.
     */
    private void hitChecker(int point, int opponent)
    {
        int bar = barPoint(opponent);
        setPoint(point, 0, 0);
        setPoint(bar, points[bar].count + 1, opponent);
    }

    /**
     * Scans both rows, sources 25 down to 1, so player 1's rearmost checkers come first. The first
     * legal move passing the predicate numbered rule is played with that row as the die, and true
     * is returned. Numbers without a case never match.
     */
    private boolean tryMoveRule(int rule)
    {
        for (int side = 0; side < 2; side++)
        {
            for (int i = 25; i > 0; i--)
            {
                if (legalMoves[side][i] != 999)
                {
                    switch (rule)
                    {
                        case 0:
                            if (isLoneCheckerLeaving(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 1:
                            if (isSafeStack(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 2:
                            if (isOpponentPoint(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 3:
                            if (isEmptyTarget(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 4:
                            if (isBlockedPath(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 5:
                            if (isLongBlock(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 6:
                            if (isExposedMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 7:
                            if (isOpponentAdvancedPoint(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 8:
                            if (isGoodHitMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 9:
                            if (isFarAdvanced(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 10:
                            if (crossesQuadrant(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 11:
                            if (isDangerousMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 12:
                            if (isOpponentBar(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 13:
                            if (canSplitStack(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 14:
                            if (isMidRange(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 15:
                            if (isSingleChecker(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 16:
                            if (allowAnyMove())
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 17:
                            if (isPastThreshold(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 18:
                            if (isPastTarget(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Always true, so rule 16 plays the first legal move found.
     */
    private static boolean allowAnyMove()
    {
        return true;
    }

    /**
     * Rule 13 matches when the source has two or more checkers without being a threatened pair,
     * and the empty target is not a guarded home point.
     */
    private boolean canSplitStack(int from, int to)
    {
        return !isPairAt(from) && !isGuardedPoint(to) && points[from].count > 1 && points[to].count == 0;
    }

    /**
     * Rule 12 matches bearing off into player 1's pile 27.
     */
    private static boolean isOpponentBar(int to)
    {
        return to == 27;
    }

    /**
     * Rule 11: false from the home board, true from 12, 18 or 24, false from 11, 17 or 23. For
     * other sources it is true when to%6 is below 3; for example, 9 to 7 gives 1, so true.
     */
    private static boolean isDangerousMove(int from, int to)
    {
        int remainder;
        if (from < 7)
        {
            return false;
        }
        else if ((remainder = from % 6) == 0)
        {
            return true;
        }
        else
        {
            return remainder != 5 ? to % 6 < 3 : false;
        }
    }

    /**
     * Rule 10: true when a move from 7 or above crosses down past 18, 12 or 6. For example, 14 to
     * 11 is true.
     */
    private static boolean crossesQuadrant(int from, int to)
    {
        if (from < 7)
        {
            return false;
        }
        else if (from > 18 && to <= 18)
        {
            return true;
        }
        else if (from > 12 && to <= 12)
        {
            return true;
        }
        else
        {
            return from > 6 && to <= 6;
        }
    }

    /**
     * Rule 9: source above 19.
     */
    private static boolean isFarAdvanced(int from)
    {
        return from > 19;
    }

    /**
     * Rule 8: never breaks a threatened pair. A lone checker qualifies only when moving from below
     * 19 to above 6. Otherwise the target must be a player-1 point with fewer than four checkers.
     */
    private boolean isGoodHitMove(int from, int to)
    {
        if (isPairAt(from))
        {
            return false;
        }
        else if (isSingleChecker(from))
        {
            return from < 19 && to > 6;
        }
        else
        {
            return points[to].owner == 1 && points[to].count < 4;
        }
    }

    /**
     * Rule 7: a move landing on a player-2 point above 17, which as a legal move is a hit.
     */
    private boolean isOpponentAdvancedPoint(int to)
    {
        return to > 17 && points[to].owner == 2;
    }

    /**
     * Rule 6: both rule 5 and rule 1 hold.
     */
    private boolean isExposedMove(int from, int to)
    {
        return isLongBlock(from, to) && isSafeStack(from, to);
    }

    /**
     * Rule 5: hitting a player-2 checker on a point above 9.
     */
    private boolean isLongBlock(int from, int to)
    {
        return isOpponentPoint(to) && to > 9;
    }

    /**
     * Rule 4: repeats the same step size from the source up to extraRolls*movesLeft times. It is
     * true on reaching any single checker, and false on reaching two or more player-2 checkers or
     * passing index 1. A bear-off target makes the step negative, so pos climbs, and running past
     * the array end is caught and gives false.
     */
    private boolean isBlockedPath(int from, int to)
    {
        int pos = from;
        int step = from - to;
        int passes = extraRolls * movesLeft;
        try
        {
            while (passes-- != 0 && running)
            {
                TavlaCanvas.recordEvent(14);
                pos -= step;
                if (pos < 1)
                {
                    return false;
                }

                if (points[pos].count != 0)
                {
                    if (points[pos].count == 1)
                    {
                        return true;
                    }

                    if (points[pos].owner == 2)
                    {
                        return false;
                    }
                }
            }
        }
        catch (Exception ignored)
        {
            return false;
        }

        return false;
    }

    /**
     * Rule 3: the target is empty and at least two moves remain, counting 2 extra when another
     * pass is due.
     */
    private boolean isEmptyTarget(int index)
    {
        int travel = extraRolls != 0 ? 2 + movesLeft : movesLeft;
        return travel > 1 && points[index].count == 0;
    }

    /**
     * Rule 2: the target belongs to player 2, so the move hits.
     */
    private boolean isOpponentPoint(int index)
    {
        return points[index].owner == 2;
    }

    /**
     * Rule 1: moves from a point not holding exactly two, onto an unguarded point with fewer than
     * two checkers and no player-2 checker within 6 pips below.
     */
    private boolean isSafeStack(int from, int to)
    {
        if (isGuardedPoint(to))
        {
            return false;
        }
        else
        {
            return points[from].count != 2 && points[to].count < 2 && distanceToOpponent(to) > 6;
        }
    }

    /**
     * Rule 0: from 8 or above onto a point with exactly one player-1 checker, making it two.
     */
    private boolean isLoneCheckerLeaving(int from, int to)
    {
        if (from < 8)
        {
            return false;
        }
        else
        {
            return points[to].count == 1 && points[to].owner == 1;
        }
    }

    /**
     * A home point counts as guarded if player 2 owns it or has any checker on bar 0 that could
     * enter there.
     */
    private boolean isGuardedPoint(int index)
    {
        return index < 7 && (points[index].owner == 2 || points[0].count > 0);
    }

    /**
     * Exactly two checkers on a point below 13 with a player-2 checker within 6 pips below.
     */
    private boolean isPairAt(int index)
    {
        return index < 13 && points[index].count == 2 && distanceToOpponent(index) < 7;
    }

    private boolean isSingleChecker(int index)
    {
        return points[index].count == 1;
    }

    /**
     * Pips from startIdx down to the nearest player-2 point, or 7 if none lies above index 0. For
     * example, start 10 with player 2 on 7 gives 3.
     */
    private int distanceToOpponent(int startIdx)
    {
        int dist = 0;
        while (--startIdx > 0 && running)
        {
            TavlaCanvas.recordEvent(15);
            ++dist;
            if (points[startIdx].owner == 2)
            {
                return dist;
            }
        }

        return 7;
    }

    /**
     * Rule 14: source from 10 through 18.
     */
    private static boolean isMidRange(int index)
    {
        return index >= 10 && index <= 18;
    }

    /**
     * Plays two fixed moves and ends the pass.
     */
    private boolean playTwoMoves(int a, int b, int c, int d)
    {
        executeMoveWithDie(a, b, 0);
        executeMoveWithDie(c, d, 0);
        movesLeft = 0;
        return true;
    }

    /**
     * Four fixed moves for a double. extraRolls is cleared so no second pass follows.
     */
    private boolean playDoubleMoves(int a, int b, int c, int d, int e, int f, int g, int h)
    {
        extraRolls = 0;
        playTwoMoves(a, b, c, d);
        playTwoMoves(e, f, g, h);
        return true;
    }

    /**
     * Opening table, used only once per game and only before any other move. A player-2 selection
     * also clears needsAutoMove, so the table is skipped when player 2 moves first.
     */
    private boolean tryEscapePoints()
    {
        if (!needsAutoMove)
        {
            return false;
        }
        else
        {
            needsAutoMove = false;
            int min = Math.min(dice[0], dice[1]);
            int max = Math.max(dice[0], dice[1]);
            switch (strategy)
            {
                case 0:
                    return applyCautiousRules(min, max);
                case 1:
                    return applyBalancedRules(min, max);
                case 2:
                    return applyAggressiveRules(min, max);
                default:
                    return false;
            }
        }
    }

    /**
     * Fixed openings keyed by lower then higher face, in player 1's indices from the starting
     * layout. For example, 3-1 plays 8 to 5 and 6 to 5. Case 6 can only be 6-6 because a is the
     * minimum.
     */
    private boolean applyCautiousRules(int a, int b)
    {
        switch (a)
        {
            case 1:
                switch (b)
                {
                    case 1:
                        return playDoubleMoves(8, 7, 8, 7, 6, 5, 6, 5);
                    case 2:
                        return playTwoMoves(24, 23, 13, 11);
                    case 3:
                        return playTwoMoves(8, 5, 6, 5);
                    case 4:
                        return playTwoMoves(24, 23, 13, 9);
                    case 5:
                        return playTwoMoves(24, 23, 13, 8);
                    case 6:
                        return playTwoMoves(13, 7, 8, 7);
                }
                break;
            case 2:
                switch (b)
                {
                    case 2:
                        return playDoubleMoves(6, 4, 6, 4, 13, 11, 13, 11);
                    case 3:
                        return playTwoMoves(13, 11, 13, 10);
                    case 4:
                        return playTwoMoves(8, 4, 6, 4);
                    case 5:
                        return playTwoMoves(13, 8, 13, 11);
                    case 6:
                        return playTwoMoves(24, 18, 13, 11);
                }
                break;
            case 3:
                switch (b)
                {
                    case 3:
                        return playDoubleMoves(13, 10, 13, 10, 10, 7, 10, 7);
                    case 4:
                        return playTwoMoves(13, 10, 13, 9);
                    case 5:
                        return playTwoMoves(13, 10, 13, 8);
                    case 6:
                        return playTwoMoves(24, 18, 13, 10);
                }
                break;
            case 4:
                switch (b)
                {
                    case 4:
                        return playDoubleMoves(13, 9, 13, 9, 24, 20, 24, 20);
                    case 5:
                        return playTwoMoves(13, 8, 13, 9);
                    case 6:
                        return playTwoMoves(24, 18, 18, 14);
                }
                break;
            case 5:
                switch (b)
                {
                    case 5:
                        return playDoubleMoves(13, 8, 13, 8, 8, 3, 8, 3);
                    case 6:
                        return playTwoMoves(24, 18, 18, 13);
                }
                break;
            case 6:
                return playDoubleMoves(13, 7, 13, 7, 24, 18, 24, 18);
        }

        return false;
    }

    /**
     * Same keying as the cautious table, with different choices for some rolls. For example, 2-1
     * plays 13 to 11 and 6 to 5.
     */
    private boolean applyBalancedRules(int a, int b)
    {
        switch (a)
        {
            case 1:
                switch (b)
                {
                    case 1:
                        return playDoubleMoves(8, 7, 8, 7, 6, 5, 6, 5);
                    case 2:
                        return playTwoMoves(13, 11, 6, 5);
                    case 3:
                        return playTwoMoves(8, 5, 6, 5);
                    case 4:
                        return playTwoMoves(13, 9, 6, 5);
                    case 5:
                        return playTwoMoves(13, 8, 6, 5);
                    case 6:
                        return playTwoMoves(13, 7, 8, 7);
                }
                break;
            case 2:
                switch (b)
                {
                    case 2:
                        return playDoubleMoves(6, 4, 6, 4, 13, 11, 13, 11);
                    case 3:
                        return playTwoMoves(13, 11, 13, 10);
                    case 4:
                        return playTwoMoves(8, 4, 6, 4);
                    case 5:
                        return playTwoMoves(13, 8, 13, 11);
                    case 6:
                        return playTwoMoves(13, 7, 7, 5);
                }
                break;
            case 3:
                switch (b)
                {
                    case 3:
                        return playDoubleMoves(13, 10, 13, 10, 8, 5, 8, 5);
                    case 4:
                        return playTwoMoves(13, 10, 13, 9);
                    case 5:
                        return playTwoMoves(13, 8, 8, 5);
                    case 6:
                        return playTwoMoves(13, 7, 13, 10);
                }
                break;
            case 4:
                switch (b)
                {
                    case 4:
                        return playDoubleMoves(13, 9, 13, 9, 9, 5, 9, 5);
                    case 5:
                        return playTwoMoves(13, 8, 13, 9);
                    case 6:
                        return playTwoMoves(13, 7, 13, 9);
                }
                break;
            case 5:
                switch (b)
                {
                    case 5:
                        return playDoubleMoves(13, 8, 13, 8, 8, 3, 8, 3);
                    case 6:
                        return playTwoMoves(13, 7, 13, 8);
                }
                break;
            case 6:
                return playDoubleMoves(13, 7, 13, 7, 24, 18, 24, 18);
        }

        return false;
    }

    /**
     * Same keying again. Several rolls also move a back checker from 24, for example 2-1 plays 13
     * to 11 and 24 to 23.
     */
    private boolean applyAggressiveRules(int a, int b)
    {
        switch (a)
        {
            case 1:
                switch (b)
                {
                    case 1:
                        return playDoubleMoves(8, 7, 8, 7, 6, 5, 6, 5);
                    case 2:
                        return playTwoMoves(13, 11, 24, 23);
                    case 3:
                        return playTwoMoves(8, 5, 6, 5);
                    case 4:
                        return playTwoMoves(13, 9, 24, 23);
                    case 5:
                        return playTwoMoves(13, 8, 24, 23);
                    case 6:
                        return playTwoMoves(13, 7, 8, 7);
                }
                break;
            case 2:
                switch (b)
                {
                    case 2:
                        return playDoubleMoves(6, 4, 6, 4, 24, 23, 24, 23);
                    case 3:
                        return playTwoMoves(13, 11, 13, 10);
                    case 4:
                        return playTwoMoves(8, 4, 6, 4);
                    case 5:
                        return playTwoMoves(13, 8, 13, 11);
                    case 6:
                        return playTwoMoves(13, 7, 13, 11);
                }
                break;
            case 3:
                switch (b)
                {
                    case 3:
                        return playDoubleMoves(13, 10, 13, 10, 10, 7, 10, 7);
                    case 4:
                        return playTwoMoves(13, 10, 13, 9);
                    case 5:
                        return playTwoMoves(13, 8, 8, 5);
                    case 6:
                        return playTwoMoves(13, 7, 13, 10);
                }
                break;
            case 4:
                switch (b)
                {
                    case 4:
                        return playDoubleMoves(13, 9, 13, 9, 9, 5, 9, 5);
                    case 5:
                        return playTwoMoves(13, 8, 13, 9);
                    case 6:
                        return playTwoMoves(13, 7, 13, 9);
                }
                break;
            case 5:
                switch (b)
                {
                    case 5:
                        return playDoubleMoves(13, 8, 13, 8, 8, 3, 8, 3);
                    case 6:
                        return playTwoMoves(13, 7, 13, 8);
                }
                break;
            case 6:
                return playDoubleMoves(13, 7, 13, 7, 24, 18, 24, 18);
        }

        return false;
    }

    /**
     * Rule 17: from above targetPoint onto a point with exactly one checker.
     */
    private boolean isPastThreshold(int from, int to)
    {
        return from > targetPoint && points[to].count == 1;
    }

    /**
     * Rule 18: from above targetPoint.
     */
    private boolean isPastTarget(int from)
    {
        return from > targetPoint;
    }

    /**
     * Same rules as tryMoveRule, but scanning sources 1 up to 24, so the checker nearest home is
     * tried first. It adds rule 19.
     */
    private boolean tryInnerMoveRule(int rule)
    {
        for (int side = 0; side < 2; side++)
        {
            for (int i = 1; i < 25; i++)
            {
                if (legalMoves[side][i] != 999)
                {
                    switch (rule)
                    {
                        case 0:
                            if (isLoneCheckerLeaving(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 1:
                            if (isSafeStack(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 2:
                            if (isOpponentPoint(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 3:
                            if (isEmptyTarget(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 4:
                            if (isBlockedPath(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 5:
                            if (isLongBlock(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 6:
                            if (isExposedMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 7:
                            if (isOpponentAdvancedPoint(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 8:
                            if (isGoodHitMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 9:
                            if (isFarAdvanced(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 10:
                            if (crossesQuadrant(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 11:
                            if (isDangerousMove(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 12:
                            if (isOpponentBar(legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 13:
                            if (canSplitStack(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 14:
                            if (isMidRange(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 15:
                            if (isSingleChecker(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 16:
                            if (allowAnyMove())
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 17:
                            if (isPastThreshold(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 18:
                            if (isPastTarget(i))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                            break;
                        case 19:
                            if (isTargetCapture(i, legalMoves[side][i]))
                            {
                                executeMoveWithDie(i, legalMoves[side][i], side);
                                return true;
                            }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Cautious play. It tries to make a key point with both dice, then to extend a prime. Doubles
     * try rules 4 and 3; otherwise it covers blots, bears off when all are home, or works through
     * a safety-first rule list. Rule 16 is the last resort.
     */
    private void playStrategyZero()
    {
        if (tryEscapePointsAlt())
        {
        }
        else if (tryPriorityPoints())
        {
        }
        else
        {
            if (dice[0] == dice[1])
            {
                if (tryInnerMoveRule(4))
                {
                    return;
                }

                if (tryInnerMoveRule(3))
                {
                    return;
                }

                if (tryMoveRule(16))
                {
                    return;
                }
            }
            else if (tryBarEscape())
            {
            }
            else if (isNearHome())
            {
                if (tryInnerMoveRule(12))
                {
                }
                else
                {
                    tryMoveRule(16);
                }
            }
            else
            {
                if (tryMoveRule(7))
                {
                    return;
                }

                if (tryMoveRule(1))
                {
                    return;
                }

                if (tryInnerMoveRule(0))
                {
                    return;
                }

                if (tryPriorityMoves(1))
                {
                    return;
                }

                if (tryMoveRule(8))
                {
                    return;
                }

                if (tryMoveRule(14))
                {
                    return;
                }

                if (tryMoveRule(13))
                {
                    return;
                }

                if (tryMoveRule(16))
                {
                }
            }

        }
    }

    /**
     * Same frame as strategy 0, but chooses between the hitting list and the safety list from
     * board shape.
     */
    private void playStrategyOne()
    {
        if (tryEscapePointsAlt())
        {
        }
        else if (tryPriorityPoints())
        {
        }
        else
        {
            if (dice[0] == dice[1])
            {
                if (tryInnerMoveRule(4))
                {
                    return;
                }

                if (tryInnerMoveRule(3))
                {
                    return;
                }

                tryMoveRule(16);
            }
            else if (tryBarEscape())
            {
            }
            else if (isNearHome())
            {
                if (tryInnerMoveRule(12))
                {
                }
                else
                {
                    tryMoveRule(16);
                }
            }
            else if (!hasManySingleCheckers() && isBlockedRace() || hasThreeOpponentsHome())
            {
                // With few player-1 blots and a strong home block, or three player-2 blots on 18
                // to 24, hitting comes first.
                if (tryMoveRule(2))
                {
                    return;
                }

                if (tryPriorityMoves(1))
                {
                    return;
                }

                if (tryMoveRule(8))
                {
                    return;
                }

                if (tryInnerMoveRule(14))
                {
                    return;
                }

                if (tryMoveRule(13))
                {
                    return;
                }

                tryMoveRule(16);
            }
            else
            {
                if (tryMoveRule(7))
                {
                    return;
                }

                if (tryMoveRule(1))
                {
                    return;
                }

                if (tryInnerMoveRule(0))
                {
                    return;
                }

                if (tryPriorityMoves(1))
                {
                    return;
                }

                if (tryMoveRule(8))
                {
                    return;
                }

                if (tryMoveRule(14))
                {
                    return;
                }

                if (tryMoveRule(13))
                {
                    return;
                }

                tryMoveRule(16);
            }

        }
    }

    /**
     * Same frame again, but always takes the hitting list after the shared steps.
     */
    private void playStrategyTwo()
    {
        if (tryEscapePointsAlt())
        {
        }
        else if (tryPriorityPoints())
        {
        }
        else
        {
            if (dice[0] == dice[1])
            {
                if (tryInnerMoveRule(4))
                {
                    return;
                }

                if (tryInnerMoveRule(3))
                {
                    return;
                }

                tryMoveRule(16);
            }
            else if (tryBarEscape())
            {
            }
            else if (isNearHome())
            {
                if (tryInnerMoveRule(12))
                {
                }
                else
                {
                    tryMoveRule(16);
                }
            }
            else
            {
                if (tryMoveRule(2))
                {
                    return;
                }

                if (tryPriorityMoves(1))
                {
                    return;
                }

                if (tryMoveRule(8))
                {
                    return;
                }

                if (tryInnerMoveRule(14))
                {
                    return;
                }

                if (tryMoveRule(13))
                {
                    return;
                }

                tryMoveRule(16);
            }

        }
    }

    /**
     * More than two lone player-1 checkers on 1 to 24.
     */
    private boolean hasManySingleCheckers()
    {
        int singleCount = 0;

        for (int i = 24; i != 0 && running; i--)
        {
            TavlaCanvas.recordEvent(16);
            if (points[i].count == 1 && points[i].owner == 1)
            {
                singleCount++;
            }
        }

        return singleCount > 2;
    }

    /**
     * Three or more single player-2 checkers on points 18 to 24.
     */
    private boolean hasThreeOpponentsHome()
    {
        int opponentCount = 0;

        for (int i = 18; i < 25 && running; i++)
        {
            TavlaCanvas.recordEvent(17);
            if (points[i].owner == 2 && points[i].count == 1)
            {
                opponentCount++;
            }
        }

        return opponentCount >= 3;
    }

    /**
     * True when player 1 holds more than four of points 4 to 9 with two or more checkers.
     * Otherwise, among home points 6 to 1, it needs more than three made points and fewer than two
     * blots.
     */
    private boolean isBlockedRace()
    {
        int myBlockedPoints = 0;

        int myScattered;
        int i;
        for (myScattered = 9; myScattered > 3 && running; myScattered--)
        {
            TavlaCanvas.recordEvent(18);
            if (points[myScattered].owner == 1 && points[myScattered].count > 1)
            {
                ++myBlockedPoints;
            }
        }

        if (myBlockedPoints > 4)
        {
            return true;
        }
        else
        {
            myScattered = 0;
            i = 0;

            for (int j = 6; j != 0 && running; j--)
            {
                TavlaCanvas.recordEvent(19);
                if (points[j].owner == 1)
                {
                    if (points[j].count == 1)
                    {
                        i++;
                    }
                    else
                    {
                        myScattered++;
                    }
                }
            }

            if (myScattered > 3 && i < 2)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Tries the listed points from the end of the table backward, which gives 7, 5, 8, 6, 4, 9,
     * 24, 22, 20, 3, 2, 1. It skips points already holding two or more, and stops at the first
     * that both dice can reach.
     */
    private boolean tryEscapePointsAlt()
    {
        int[] pointPriority = {999, 1, 2, 3, 20, 22, 24, 9, 4, 6, 8, 5, 7};

        for (int i = 12; i != 0 && running; i--)
        {
            TavlaCanvas.recordEvent(20);
            targetPoint = pointPriority[i];
            if (points[targetPoint].count <= 1 && tryPriorityMoves(0))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Pairs each row-0 move with each row-1 move. When the rule accepts a pair, the row-0 move is
     * played now and the row-1 move waits in pendingMove. A waiting plan blocks new ones.
     */
    private boolean tryPriorityMoves(int rule)
    {
        if (pendingMove.ready)
        {
            return false;
        }
        else
        {
            int p1Dest;
            int p2Dest;
            for (int p1 = 1; p1 < 26; p1++)
            {
                if ((p1Dest = legalMoves[0][p1]) != 999)
                {
                    for (int p2 = 1; p2 < 26; p2++)
                    {
                        if ((p2Dest = legalMoves[1][p2]) != 999)
                        {
                            switch (rule)
                            {
                                case 0:
                                    if (isPairSafe(p1, p1Dest, p2, p2Dest))
                                    {
                                        executeMoveWithDie(p1, p1Dest, 0);
                                        return true;
                                    }
                                    break;
                                case 1:
                                    if (tryCompleteMove(p1Dest, p2, p2Dest))
                                    {
                                        executeMoveWithDie(p1, p1Dest, 0);
                                        return true;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Accepts when both moves land on targetPoint. For example, with 1-3 and target 5, 6 to 5 is
     * played now and 8 to 5 waits. Doubles need two checkers on the first source. With unequal
     * dice it refuses to take a checker from a two-checker point below 8.
     */
    private boolean isPairSafe(int p1, int p1Dest, int p2, int p2Dest)
    {
        clearPendingMove();
        if (dice[0] == dice[1] && points[p1].count < 2)
        {
            return false;
        }
        else
        {
            if (p1Dest == targetPoint && p2Dest == targetPoint)
            {
                setPendingMove(p2, p2Dest);
            }

            if (dice[0] != dice[1])
            {
                if (p2 < 8 && points[p2].count == 2)
                {
                    clearPendingMove();
                }

                if (p1 < 8 && points[p1].count == 2)
                {
                    clearPendingMove();
                }
            }

            return pendingMove.ready;
        }
    }

    private void setPendingMove(int from, int to)
    {
        pendingMove.from = from;
        pendingMove.to = to;
        pendingMove.ready = true;
    }

    /**
     * Accepts when the row-0 move lands on p2 and p2's row-1 move reaches a single checker. Row-1
     * moves exist only from points already holding player 1, so p2 must already be occupied.
     */
    private boolean tryCompleteMove(int p1Dest, int p2, int p2Dest)
    {
        clearPendingMove();
        if (points[p2Dest].count == 1 && p1Dest == p2)
        {
            setPendingMove(p2, p2Dest);
        }

        return pendingMove.ready;
    }

    /**
     * Walks the same list as tryEscapePointsAlt, but for points holding exactly one checker, and
     * covers the first it can with rule 19, nearest source first.
     */
    private boolean tryBarEscape()
    {
        int[] pointPriority = {999, 1, 2, 3, 20, 22, 24, 9, 4, 6, 8, 5, 7};

        for (int i = 12; i != 0 && running; i--)
        {
            TavlaCanvas.recordEvent(21);
            targetPoint = pointPriority[i];
            if (points[targetPoint].count == 1 && tryInnerMoveRule(19))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Rule 19: onto targetPoint while player 1 owns it, from a point not holding exactly two.
     */
    private boolean isTargetCapture(int from, int to)
    {
        return to == targetPoint && points[targetPoint].owner == 1 && points[from].count != 2;
    }

    /**
     * Scans 12 down to 6 for a near-prime ending at i. For the first one found, it tries to bring
     * a checker from above it.
     */
    private boolean tryPriorityPoints()
    {
        for (int i = 12; i > 5 && running; i--)
        {
            TavlaCanvas.recordEvent(22);
            if (isPrimeBlock(i))
            {
                targetPoint = i;
                if (tryFollowUpMoves())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts points startIdx-5 through startIdx held by two or more player-1 checkers and needs at
     * least five. Callers pass 6 to 12, so indices stay at 1 or above.
     */
    private boolean isPrimeBlock(int startIdx)
    {
        int blockCount = 0;

        for (int k = 0; k < 6; k++)
        {
            int idx = startIdx - k;
            if (points[idx].owner == 1 && points[idx].count > 1)
            {
                ++blockCount;
            }
        }

        return blockCount > 4;
    }

    /**
     * Player 1's answer to player 2's double. Taking it doubles the value and moves the cube to
     * player 1; refusing scores player 2 a round at the current value.
     */
    private void respondToCube()
    {
        if (shouldAcceptDouble())
        {
            cube.value *= 2;
            setCubeSelf();
            statusText = "Kabul ediyorum...";
            try
            {
                Thread.sleep(700L);
            }
            catch (Exception ignored)
            {
            }

            statusText = "Zar at.";
        }
        else
        {
            awardRound(2, 0);
        }
    }

    /**
     * Switches run() to the remote machine before the thread starts. localPlayerNumber becomes
     * currentPlayer, which state 14 uses to choose who rolls first.
     */
    public final void startRemoteGame(String remotePlayerName, int localPlayerNumber)
    {
        roundEnded = false;
        gameOver = false;
        playerName = remotePlayerName;
        remoteMode = true;
        currentPlayer = localPlayerNumber;
        running = true;
        startedLocally = false;
        gammon = false;
        gameThread.start();
    }

    /**
     * Message 5 starts a game. Only the host fills byte 1 with the end score.
     */
    public final void sendStartMessage()
    {
        if (remoteMode)
        {
            byte[] msgBuffer = new byte[4];
            msgBuffer[0] = 5;
            if (canvas.isHost)
            {
                msgBuffer[1] = (byte) canvas.getEndScore();
            }

            sendBytes(msgBuffer);
        }
    }

    /**
     * Message 1 carries this side's two faces.
     */
    private void sendDiceRoll()
    {
        if (remoteMode)
        {
            byte[] msgBuffer = new byte[4];
            msgBuffer[0] = 1;
            msgBuffer[1] = (byte) dice[0];
            msgBuffer[2] = (byte) dice[1];
            sendBytes(msgBuffer);
        }
    }

    /**
     * Message 4 names the winner in the peer's numbering, which swaps 1 and 2. Marking the round
     * ended here keeps state 18 from sending it twice.
     */
    private void sendRoundEnd()
    {
        if (remoteMode)
        {
            byte[] msgBuffer = new byte[4];
            msgBuffer[0] = 4;
            msgBuffer[1] = (byte) otherPlayer(lastWinner);
            sendBytes(msgBuffer);
            roundWinner = lastWinner;
            roundEnded = true;
            startedLocally = true;
        }
    }

    /**
     * Message 3 tells the peer this side has finished moving, which ends its state 8.
     */
    private void sendMovesDone()
    {
        if (remoteMode)
        {
            byte[] msgBuffer = new byte[4];
            msgBuffer[0] = 3;
            sendBytes(msgBuffer);
        }
    }

    /**
     * Message 2 carries from, to, the used die row with 10 standing for 999, and the moves left.
     * Indices are sent unconverted; the receiver mirrors them.
     */
    private void sendMove(int from, int to, int die, int movesLeftCount)
    {
        if (remoteMode)
        {
            byte[] msgBuffer = new byte[5];
            msgBuffer[0] = 2;
            msgBuffer[1] = (byte) from;
            msgBuffer[2] = (byte) to;
            msgBuffer[3] = die == 999 ? (byte) 10 : (byte) die;
            msgBuffer[4] = (byte) movesLeftCount;
            sendBytes(msgBuffer);
        }
    }

    /**
     * Message 6 is a 42-byte snapshot. Byte 0 is the type, bytes 1 to 28 are the points, and the
     * rest hold turn, counters, state, dice, scores, end score and last winner.
     */
    public final void sendFullState()
    {
        byte[] msgBuffer = new byte[42];
        msgBuffer[0] = 6;

        // Points are mirrored so the opponent sees the board from its own side
        int i;
        // Wire slot i carries point j with 0 and 25 swapped, 26 and 27 swapped, and 25-i
        // otherwise. Each byte holds the count in its low bits, 128 for owner 2 and 64 for owner
        // 1; the receiver reads 128 as its own player 1.
        for (i = 0; i <= 27; i++)
        {
            int j;
            switch (i)
            {
                case 0:
                    j = 25;
                    break;
                case 25:
                    j = 0;
                    break;
                case 26:
                    j = 27;
                    break;
                case 27:
                    j = 26;
                    break;
                default:
                    j = 24 - i + 1;
                    break;
            }

            msgBuffer[i + 1] = (byte) points[j].count;
            if (points[j].owner == 2)
            {
                msgBuffer[i + 1] |= 128;
            }
            else if (points[j].owner == 1)
            {
                msgBuffer[i + 1] |= 64;
            }
        }

        // The turn is inverted for the peer, and the scores are written in both orders at 34/35
        // and 40/41.
        msgBuffer[29] = currentPlayer == 2 ? (byte) 1 : (byte) 2;
        msgBuffer[30] = (byte) movesLeft;
        msgBuffer[31] = (byte) state;
        System.out.println("gönderilen bl state:" + stateName(state));
        msgBuffer[32] = (byte) dice[0];
        msgBuffer[33] = (byte) dice[1];
        msgBuffer[34] = (byte) myScore;
        msgBuffer[35] = (byte) opponentScore;
        msgBuffer[36] = (byte) canvas.getEndScore();
        msgBuffer[37] = (byte) remoteUsedDie;
        msgBuffer[38] = (byte) remoteMovesLeft;
        msgBuffer[39] = (byte) lastWinner;
        msgBuffer[40] = (byte) opponentScore;
        msgBuffer[41] = (byte) myScore;
        System.out.println("CANTTTTTT!!!!!:" + remoteUsedDie);
        sendBytes(msgBuffer);
    }

    /**
     * Dispatches on data[0]. Types 1 and 2 are checked for length and range before use, and other
     * types are read as received.
     */
    public final void handleMessage(byte[] data)
    {
        int i;
        if (remoteMode)
        {
            switch (data[0])
            {
                case 1:
                    if (data.length < 3 || !isDieValue(data[1]) || !isDieValue(data[2]))
                    {
                        break;
                    }

                    canvas.dialog.show();
                    remoteDie1 = data[1];
                    remoteDie2 = data[2];
                    remoteRollReady = true;
                    break;
                case 2:
                    if (data.length < 5 || !isPointIndex(data[1]) || !isPointIndex(data[2]))
                    {
                        break;
                    }

                    // Mirrors the peer's index into this board: 25 and 0 swap, 26 and 27 swap, and
                    // any other index i becomes 25-i. For example, the peer's 24 becomes 1.
                    remoteFrom = data[1] == 25 ? 0 : (data[1] == 0 ? 25 : (data[1] == 26 ? 27 : (data[1] == 27 ? 26 : 24 - data[1] + 1)));
                    remoteTo = data[2] == 25 ? 0 : (data[2] == 0 ? 25 : (data[2] == 26 ? 27 : (data[2] == 27 ? 26 : 24 - data[2] + 1)));
                    remoteUsedDie = data[3];
                    remoteMovesLeft = data[4];
                    remoteMoveReady = true;
                    break;
                case 3:
                    TavlaCanvas.vibrate(false);
                    remoteMoving = false;
                    break;
                case 4:
                    roundWinner = data[1];
                    roundEnded = true;
                    break;
                case 5:
                    canvas.rematchRequested = true;
                    if (!canvas.isHost)
                    {
                        canvas.setEndScore(data[1]);
                    }
                    break;
                case 6:
                    // A snapshot replaces the game. The current thread is stopped and awaited
                    // until run() returns, the board is rebuilt with restoring set, and a new
                    // thread resumes through state 20.
                    running = false;

                    do
                    {
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    while (!runFinished);

                    running = true;
                    remoteMoving = true;
                    remoteMoveReady = false;
                    movesLeft = data[30];
                    remoteDie1 = data[32];
                    remoteDie2 = data[33];
                    opponentScore = data[34];
                    myScore = data[35];
                    canvas.setEndScore(data[36]);
                    restoring = true;
                    resetBoard();

                    for (i = 0; i <= 27; i++)
                    {
                        // Low six bits are the count. The owner bits are read the other way round
                        // from how sendFullState sets them, which puts the peer's own checkers on
                        // this side's player 2.
                        points[i].count = data[i + 1] & 63;
                        if ((data[i + 1] & 128) != 0)
                        {
                            points[i].owner = 1;
                        }
                        else if ((data[i + 1] & 64) != 0)
                        {
                            points[i].owner = 2;
                        }
                    }

                    currentPlayer = data[29];
                    canvas.dialog.show();
                    restoring = false;
                    savedState = data[31];
                    usedDie = data[37] == 10 ? 999 : data[37];
                    movesLeft = data[38];
                    myScore = data[40];
                    opponentScore = data[41];
                    // The peer's last winner is swapped into this side's numbering.
                    if (data[39] == 2)
                    {
                        lastWinner = 1;
                    }
                    else if (data[39] == 1)
                    {
                        lastWinner = 2;
                    }

                    state = 20;
                    gameThread = new Thread(this);
                    gameThread.start();
            }
        }
    }

    /**
     * Valid indices run from 0 to 27.
     */
    private static boolean isPointIndex(int index)
    {
        return index >= 0 && index <= 27;
    }

    private static boolean isDieValue(int value)
    {
        return value >= 1 && value <= 6;
    }

    /**
     * Sends through the canvas unless a snapshot is being restored.
     */
    private void sendBytes(byte[] data)
    {
        if (!restoring)
        {
            canvas.sendGameMessage(data);
        }
        else
        {
            System.out.println("blue_eski_oyun_davam_mod.mesaj gönderiyo:" + data[0]);
        }

    }

    /**
     * Log names for the remote state numbers. 13 and unknown numbers share the default name.
     */
    private static String stateName(int code)
    {
        switch (code)
        {
            case 1:
                return "BL_ROLLDICE_ME_1";
            case 2:
                return "BL_ROLLDICE_ME_2";
            case 3:
                return "BL_ROLLDICE_ME_3";
            case 4:
                return "BL_ROLLDICE_YU_1";
            case 5:
                return "BL_ROLLDICE_YU_2";
            case 6:
                return "BL_ROLLDICE_YU_3";
            case 7:
                return "BL_MOVE_ME_1";
            case 8:
                return "BL_MOVE_ME_2";
            case 9:
                return "BL_MOVE_ME_3";
            case 10:
                return "BL_MOVE_YU_1";
            case 11:
                return "BL_MOVE_YU_2";
            case 12:
                return "BL_MOVE_YU_3";
            case 13:
            default:
                return "BL_state_default";
            case 14:
                return "BL_FIRST";
            case 15:
                return "BL_LAST_1";
            case 16:
                return "BL_LAST_end_1";
            case 17:
                return "BL_LAST_3";
            case 18:
                return "BL_LAST_end_2";
        }
    }

    /**
     * Polls every 100 ms. Each case either continues to wait in the same state or sets next, which
     * becomes state at the bottom. States 1 to 3 and 7 to 9 follow the peer's roll and moves, 4 to
     * 6 and 10 to 12 are this side's roll and moves, 14 waits to start, 15 to 18 end a turn or
     * round, and 20 resumes a snapshot.
     */
    private void runRemoteStateMachine()
    {
        for (loopFinished = false; running; )
        {
            if (state != lastState)
            {
                System.out.println("BL_state change from:" + stateName(lastState) + " to:" + stateName(state));
                lastState = state;
            }

            try
            {
                Thread.sleep(100L);
            }
            catch (Exception ignored)
            {
            }

            int next;
            switch (state)
            {
                case 1:
                    statusText = playerName + " zar atıyor...";
                    next = 2;
                    break;
                case 2:
                    if (!remoteRollReady)
                    {
                        continue;
                    }

                    next = 3;
                    break;
                case 3:
                    // The animation's own roll is replaced by the peer's faces, so both screens
                    // show the same dice.
                    animateDiceRoll();
                    dice[0] = remoteDie1;
                    dice[1] = remoteDie2;
                    remoteRollReady = false;
                    remoteMoving = true;
                    next = 7;
                    break;
                case 4:
                    statusText = "Zar at.";
                    rollConfirmed = false;
                    next = 5;
                    break;
                case 5:
                    if (!rollConfirmed)
                    {
                        continue;
                    }

                    next = 6;
                    break;
                case 6:
                    animateDiceRoll();
                    sendDiceRoll();
                    next = 10;
                    break;
                case 7:
                    // Prepares the peer's turn here only for display and state. The moves
                    // themselves arrive as messages.
                    usedDie = 999;
                    movesLeft = 2;
                    if (dice[0] == dice[1])
                    {
                        movesLeft += 2;
                    }

                    computeLegalMoves();
                    saveBoardState();
                    swapAllowed = 1;
                    rolling = true;
                    statusText = playerName + " oynuyor";
                    extraRolls = movesLeft == 4 ? 2 : 1;
                    clearPendingMove();
                    next = 8;
                    break;
                case 8:
                    // Applies each peer move as it arrives, and leaves once message 3 clears
                    // remoteMoving.
                    if (remoteMoving)
                    {
                        if (remoteMoveReady)
                        {
                            remoteMoveReady = false;
                            executeMove(remoteFrom, remoteTo);
                        }
                        continue;
                    }

                    next = 9;
                    break;
                case 9:
                    turnDone = true;
                    rolling = false;
                    next = 15;
                    break;
                case 10:
                    // When resuming in the middle of a move, the snapshot's dice, movesLeft and
                    // usedDie are kept instead of starting a new count.
                    if (resumeSelect)
                    {
                        resumeSelect = false;
                        dice[0] = remoteDie1;
                        dice[1] = remoteDie2;
                    }
                    else
                    {
                        usedDie = 999;
                        movesLeft = 2;
                        if (dice[0] == dice[1])
                        {
                            movesLeft += 2;
                        }
                    }

                    computeLegalMoves();
                    saveBoardState();
                    swapAllowed = 1;
                    statusText = "   Sıra sizde.";
                    next = 11;
                    break;
                case 11:
                    computeLegalMoves();
                    playHumanMoves();
                    // An abort goes straight to sending moves done.
                    if (aborted)
                    {
                        aborted = false;
                        state = 12;
                    }

                    if (movesLeft > 0)
                    {
                        continue;
                    }

                    next = 12;
                    break;
                case 12:
                    sendMovesDone();
                    next = 15;
                    break;
                case 13:
                default:
                    continue;
                case 14:
                    // Waits for play to start. Then player 2 on this side rolls first, otherwise
                    // the peer does.
                    if (!inPlay && !roundOver && running)
                    {
                        continue;
                    }

                    next = currentPlayer == 2 ? 4 : 1;
                    break;
                case 15:
                    // A pip count of 0 ends the round. gammon is set only when the loser's count
                    // is exactly 30.
                    if (myPipCount() == 0)
                    {
                        lastWinner = 1;
                        if (yourPipCount() == 30)
                        {
                            gammon = true;
                        }

                        gameOver = true;
                    }
                    else if (yourPipCount() == 0)
                    {
                        if (myPipCount() == 30)
                        {
                            gammon = true;
                        }

                        lastWinner = 2;
                        gameOver = true;
                    }

                    if (gameOver)
                    {
                        movesLeft = 0;
                        statusText = lastWinner == 2 ? "Kazandız.." : "Kaybettiniz..";
                        gameOverTime = System.currentTimeMillis();
                        next = 16;
                    }
                    else
                    {
                        next = 17;
                    }
                    break;
                case 16:
                    // Keeps the result on screen for 2.5 seconds before asking for a key.
                    if (System.currentTimeMillis() - gameOverTime <= 2500L)
                    {
                        continue;
                    }

                    keyPressed = false;
                    statusText = "Tuşa basın";
                    next = 18;
                    break;
                case 17:
                    currentPlayer = otherPlayer(currentPlayer);
                    next = 14;
                    break;
                case 18:
                    if (!keyPressed)
                    {
                        continue;
                    }

                    // Sends the round end only if the peer has not already reported one.
                    if (!roundEnded)
                    {
                        sendRoundEnd();
                    }

                    next = 17;
                    break;
                case 20:
                    System.out.println("eski oyuna devam edicem:" + savedState + "," + stateName(savedState));
                    // The snapshot's state was the peer's view, so each state becomes its
                    // counterpart for the opposite side. For example, the peer watching our moves
                    // (8) resumes here as our move with resumeSelect, and the peer moving (11)
                    // resumes here as state 3. Unknown values leave state at 20.
                    switch (savedState)
                    {
                        case 1:
                        case 2:
                            state = 4;
                            break;
                        case 3:
                            state = 6;
                            break;
                        case 4:
                        case 5:
                            state = 1;
                            break;
                        case 6:
                            state = 3;
                            break;
                        case 7:
                            state = 10;
                            break;
                        case 8:
                            resumeSelect = true;
                            state = 10;
                            break;
                        case 9:
                            state = 12;
                            break;
                        case 10:
                            state = 7;
                            break;
                        case 11:
                            state = 3;
                            break;
                        case 12:
                            state = 9;
                            break;
                        case 14:
                            state = 14;
                            break;
                        case 15:
                            state = 15;
                            break;
                        case 16:
                            state = 16;
                            gameOverTime = System.currentTimeMillis();
                            break;
                        case 17:
                            state = 17;
                            break;
                        case 18:
                            keyPressed = false;
                            state = 18;
                            break;
                        default:
                            System.out.println("!!!eski oyuna devam edicem:" + savedState + "," + stateName(savedState));
                    }

                    System.out.println("eski oyuna devam edicem yeni state :" + state + "," + stateName(state));
                    continue;
            }

            state = next;
        }

        loopFinished = true;
    }

}
