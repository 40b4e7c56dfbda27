/*
 * Runs one puzzle level: a board loaded from a level resource, seven pieces in a bottom tray that
 * the player grabs, moves, turns and drops onto matching board cells, plus a timer, a pause menu
 * and dialogs. Control is a small state machine: key handlers and updateGame only write nextState,
 * update() runs an entry action when nextState differs from state, tick() advances animation and
 * game logic for the current state, and render() draws it. A few paths set state and nextState
 * together, which changes state without running an entry action. The board grid is shared by the
 * drop check, placement and removal, which add and subtract piece cell values in place.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
    Game game;

    /**
     * tick, render and the key handlers act on state, while nextState is a request that update()
     * applies. prevState is the state before the last change; drawDialog and handleDialogKey read
     * it to tell the menu's quit confirmation apart from the end-of-level dialog.
     */
    protected byte state, prevState, nextState;

    /**
     * finishLevelSlide copies this into nextState once the dialog slide ends: 48 replays a random
     * level of the same world after a timeout, and 52 moves on to the next level.
     */
    private byte returnState;

    // Block structure at the board
    public byte[][] grid;

    /**
     * Slot of the selected piece, 0 to 6. It wraps in both directions and decides the cursor
     * position and which piece the keys act on.
     */
    private int pieceIndex;
    private String menuItems[];

    private int menuCount;
    /**
     * Static, so it is shared by every instance. While it is true, tick skips updateGame in state
     * 41.
     */
    private static boolean paused = false;
    private int level;
    /**
     * Runs 1 to 10 and indexes TIME_TABLE and worldStatus as world - 1.
     */
    public int world;
    /**
     * Compared against 1, 2 and 3 below; introShowing is indexed by mode - 1.
     */
    public byte mode;

    /**
     * Each world owns a block of 20 level-file indices (see loadLevel).
     */
    private static byte levelsPerWorld = 20;
    private ShapeModel[] pieces; // Maximum of seven pieces
    private final byte pieceCount = 7;
    private byte holding; // 1 while a piece is grabbed, 0 otherwise
    /**
     * Set by a passing drop check in handleGameKey and consumed by updateGame on the next tick,
     * which writes the piece into grid.
     */
    private boolean placePending;
    /**
     * Number of pieces currently on the board; reaching pieceCount ends the level.
     */
    private byte placedCount;
    public int score;
    // current game score
    public int elapsed; // Timer in seconds; counts down in mode 2
    /**
     * Start of the current one-second timer step. updateGame compares against it, the 3-second
     * timeout wait measures from it, and resetLevel and resumeGame restart it.
     */
    private long startMillis;

    private boolean timedOut; // Indicates timeout (when time equal to zero - true, false otherwise)
    /**
     * The board is COLUMNS by ROWS cells, and each cell is drawn 3 pixels wide from the pixel
     * origin (23, 24).
     */
    public static final byte COLUMNS = 25;

    public static final byte ROWS = 22;

    /**
     * Cell where a grabbed tray piece first appears on the board.
     */
    public static final byte PIECE_START_X = 8;

    public static final byte PIECE_START_Y = 6;

    /**
     * Top-left pixel of each tray slot, all at y 102, in the same order as pieces.
     */
    private byte[][] slotOrigins;

    /**
     * Clip width of each tray slot; drawGame fixes the height at 33.
     */
    private byte[] slotWidths;

    /**
     * x of the cursor arrow drawn above each slot.
     */
    private byte[] slotX;

    /** Offsets used to shake the selected piece in its slot */
    private byte[][] shakeOffsets;

    /**
     * ShapeModel type for each slot, 1-based, so drawing code indexes SIZE_TABLE and blockImages
     * with type - 1.
     */
    private byte[] pieceTypes;

    public static final byte DIFFICULTY_EASY = 0;

    public static final byte DIFFICULTY_NORMAL = 1;

    public static final byte DIFFICULTY_HARD = 2;

    /**
     * Animation counter. It is reset when a sliding state starts and wraps to 0 once it passes
     * 65534.
     */
    private int frame;

    /**
     * y of the slider bar drawn by drawStatusBar. It is 90 at level start and moves 7 pixels per
     * frame during the slide states.
     */
    private int sliderY;
    public int pointCount;

    /**
     * Pixel coordinates read from the level file, already scaled to board pixels.
     */
    public int[][] points;

    /**
     * Copied from game.bestScores[0] in mode 2 so that drawStatusBar can show it.
     */
    private int bestScore;

    // Per mode: whether the intro text is still shown
    private boolean[] introShowing;

    /**
     * Starts with state -1 and nextState 41, so the first update() call runs startLevel. Each slot
     * gets a ShapeModel of its type at the start cell.
     */
    public PuzzleScreen(Game game)
    {
        slotOrigins = new byte[][] {
            {8, 102}, {29, 102}, {40, 102}, {57, 102}, {73, 102},
            {79, 102}, {102, 102}
        };

        slotWidths = new byte[] {
            18, 14, 11, 11, 11, 21, 18
        };

        slotX = new byte[] {
            16, 30, 43, 58, 73, 88, 103
        };

        shakeOffsets = new byte[][] {
            {-2, 0}, {-1, -1}, {0, -2}, {1, -1}, {2, 0}, {1, 1}, {0, 2}, {-1, 1}
        };

        pieceTypes = new byte[] {
            1, 4, 7, 5, 6, 3, 2
        };
        // One flag per mode, indexed mode - 1.
        introShowing = new boolean[] {true, true, true, true};

        this.game = game;

        prevState = -1;
        state = -1;
        nextState = 41;

        pieces = new ShapeModel[pieceCount];

        for (int i = 0; i < pieces.length; i++)
        {
            pieces[i] = new ShapeModel(pieceTypes[i], PIECE_START_X, PIECE_START_Y);
        }
    }

    /**
     * Applies a pending state change once. After the entry action runs, prevState takes the old
     * state and state takes the new one, so the state that startLevel writes is replaced at once,
     * leaving prevState 0 and state 41.
     */
    public void update()
    {
        byte switchState = nextState;

        // Repeated calls do nothing until some handler writes a different nextState.
        if (switchState == state)
        {
            return;
        }

        switch (switchState)
        {
            case 41:
                startLevel();

                break;

            case 45:
                openMenu();

                break;

            case 47:
                game.clearScreen();
                game.setScreen(1);
                // The dialog always opens with its first option selected.
                game.menuSelection = 1;

                break;

            case 48:
                frame = 0;
                resetLevel();
                // Replay after a timeout: the timer is reset and a random level is picked with %
                // 10 + 1 in the same world; for example nextInt 1234 gives level 5. Score is kept.
                loadLevel(Math.abs(Game.RANDOM.nextInt()) % 10 + 1);

                break;

            case 49:
                game.clearScreen();
                game.setScreen(3);
                // frame restarts so finishLevelSlide can time the slide.
                frame = 0;

                break;

            case 52:
                /* End of Level state, then go to the next level */
                frame = 0;
                // nextLevel reloads the board while the slider is up, before tick slides it back
                // down.
                nextLevel();

                break;
        }

        prevState = state;
        state = switchState;
    }

    public void tick()
    {
        frame++;

        // Keeps frame bounded; frame % 8 and frame & 1 are the only other uses.
        if (frame > 65534)
        {
            frame = 0;
        }

        switch (state)
        {
            case 41:
                if (paused)
                {
                    return;
                }

                updateGame();

                break;

            case 48:
                // update sets frame to 0 and tick increments it before this check, so frames 1 to
                // 9 each add 7, which is 63 in all and returns sliderY from 27 to 90.
                if (frame < 10)
                {
                    sliderY += 7;
                }
                else
                {
                    // Setting both fields to 41 makes update() see no change, so startLevel is not
                    // run and the level loaded on entry is kept.
                    state = 41;
                    nextState = 41;
                }

                break;

            case 49:
                // Same 9-step timing as the slide-down, but upward.
                finishLevelSlide();

                break;

            case 52:
                if (frame < 10)
                {
                    sliderY += 7;
                }
                else
                {
                    state = 41;
                    nextState = 41;
                }

                break;
        }
    }

    public void render(Graphics g)
    {
        // The game board stays visible during the dialog and slide states; only the pause menu
        // replaces it.
        switch (state)
        {
            case 41:
            case 47:
            case 48:
            case 49:
            case 52:
                drawGame(g);

                // The time-up panel takes priority over the dialog while the timeout wait is
                // running.
                if (timedOut)
                {
                    // drawGame leaves a narrow clip behind, so the full screen is restored before
                    // the panel.
                    g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
                    game.drawPanel(g, 8, 40, 112, 25, 2500134, 0);
                    g.setColor(12566463);
                    g.drawString(Strings.timeUpText[game.language - 1], 64,
                                     43, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    if (state == 47)
                    {
                        drawDialog(g);
                    }
                }

                break;

            case 45:
                drawMenu(g);

                break;
        }
    }

    public void onKeyPressed(int key)
    {
        // Only the play, menu and dialog states take keys; the sliding states ignore input.
        switch (state)
        {
            case 41:
                handleGameKey(key);

                break;

            case 45:
                handleMenuKey(key);

                break;

            case 47:
                handleDialogKey(key);

                break;
        }
    }

    public void onKeyReleased(int key)
    {
        switch (state)
        {
            case 41:
                // Key releases matter only during play, where they stop the held piece.
                stopPieceMove(key);

                break;
        }
    }

    /**
     * Started level.
     */
    public void startLevel()
    {
        // The board is not loaded here; grid keeps whatever loadLevel last stored.
        game.setScreen(3);
        prevState = 0;
        state = 0;
        frame = 0;
        sliderY = 90;

        resetLevel();

        // A continued game keeps its score; a new one starts at 0.
        if (!game.continued)
        {
            score = 0;
        }

        // introShowing stays true until the intro is dismissed in handleGameKey. After that it is
        // not shown again for that mode.
        if (introShowing[mode - 1])
        {
            // The intro text is queued each time a level of that mode starts, until the player
            // dismisses it once.
            game.showText(Strings.startMessages[game.language - 1][mode - 1], 96, 90, 75);
        }
    }

    private void resetLevel()
    {
        // Clears the selection, the held piece, the placed count and the pause flag, but leaves
        // grid and piece statuses to loadLevel.
        pieceIndex = 0;
        holding = 0;
        placedCount = 0;
        paused = false;

        if (mode == 2)
        {
            // Mode 2 counts down from the world's TIME_TABLE entry, with world running 1 to 10.
            elapsed = GameConstants.TIME_TABLE[world - 1];
            // In mode 2 the best score is copied so the status bar shows it next to the countdown.
            bestScore = game.bestScores[0];
        }
        else
        {
            elapsed = 0;
        }

        // Restarts the one-second step so the new timer begins with a full second.
        startMillis = System.currentTimeMillis();
    }

    /**
     * Loading level.
     */
    public void loadLevel(int level)
    {
        for (int i = 0; i < pieceCount; i++)
        {
            // Every piece goes back to the tray as status 0 before the new board is loaded.
            pieces[i].setStatus((byte) 0);
        }

        this.level = level;
        // File index = (world - 1) * 20 + level; for example world 3, level 5 loads index 45.
        grid = loadLevelMap((world - 1) * levelsPerWorld + this.level);
    }

    /**
     * Picks the next world and level for the current mode and loads it.
     */
    private void nextLevel()
    {
        // Mode 1 picks a random world and level, mode 2 advances the world up to 10 and picks a
        // random level, and other modes keep both.
        if (mode == 1)
        {
            world = Math.abs(Game.RANDOM.nextInt()) % 10 + 1;
            level = Math.abs(Game.RANDOM.nextInt()) % 10 + 1;
        }
        else if (mode == 2)
        {
            if (world < 10)
            {
                world++;
            }

            level = Math.abs(Game.RANDOM.nextInt()) % 10 + 1;
        }

        resetLevel();
        loadLevel(level);
    }

    /**
     * Runs once per tick in state 41, in this order: intro gate, timeout wait, one-second timer
     * step, then any pending drop.
     */
    private void updateGame()
    {
        /* the game waits while the mode's intro text is shown */
        if (introShowing[mode - 1])
        {
            return;
        }

        if (timedOut)
        {
            // Three seconds after time ran out, the end dialog is requested with returnState 48,
            // so confirming it replays a level.
            if (System.currentTimeMillis() - startMillis > 3000)
            {
                timedOut = false;
                returnState = 48;
                nextState = 47;
            }

            return;
        }

        // Because startMillis is set to now after each step, any time beyond the second is
        // dropped, so the timer never catches up on late ticks.
        if (System.currentTimeMillis() - startMillis > 1000)
        {
            if (mode != 2)
            {
                // Caps counting up at 5999 seconds, which the timer shows as 99:59.
                if (elapsed < (10 * 60 * 10) - 1)
                {
                    elapsed++;
                }
            }
            else
            {
                if (elapsed > 0)
                {
                    elapsed--;
                }
                else
                {
                    // timedOut is set one step after elapsed reaches 0, so 00:00 stays on screen
                    // for a full second.
                    timedOut = true;
                }
            }

            startMillis = System.currentTimeMillis();
        }

        /* piece dropping state */
        if (placePending)
        {
            // pieceIndex cannot change between the drop and this step, because handleGameKey
            // returns early while placePending is set.
            placePiece();
            pieces[pieceIndex].setStatus((byte) 2);
            holding = 0;
            placedCount++;
            placePending = false;

            if (placedCount == pieceCount)
            {
                // Example: 40 seconds left in world 3 adds 40 * 15 = 600 points.
                if (mode == 2)
                {
                    /* in mode 2 the remaining time is added to the score */
                    score += elapsed * (5 * world);

                    // Finishing world 10 in mode 2 ends the run; pendingScreen picks 10 for a new
                    // best score and 7 otherwise.
                    if (world == 10)
                    {
                        /* last world finished */
                        Game.running = false;

                        if (game.isNewBest())
                        {
                            Game.pendingScreen = 10;
                        }
                        else
                        {
                            Game.pendingScreen = 7;
                        }
                    }
                    else
                    {
                        // Any other completed level opens the dialog, and confirming it leads
                        // through the slide to state 52 and the next level.
                        returnState = 52;
                        nextState = 47;
                    }
                }
                else
                {
                    returnState = 52;
                    nextState = 47;
                }
            }
        }
    }

    /**
     * Draws, in order: background, board cells, status bar, tray slots, placed pieces, the held
     * piece, the cursor, and the intro overlay on top.
     */
    public void drawGame(Graphics g)
    {
        drawBackground(g);

        drawPlacedCells(g);
        drawStatusBar(g);

        int activeIndex = -1;

        for (int i = 0; i < pieceCount; i++)
        {
            // Each tray slot is clipped to its own width so its piece image cannot spill into the
            // next slot.
            g.setClip(slotOrigins[i][0], slotOrigins[i][1], slotWidths[i], 33);

            if (pieces[i].status == 0)
            {
                // The selected slot shakes only while nothing is held, stepping through the eight
                // offsets once every eight frames.
                if (holding == 0 && i == pieceIndex)
                {
                    /* shake currently selected piece */
                    g.setClip(slotOrigins[i][0] + shakeOffsets[frame % 8][0],
                                  slotOrigins[i][1] + shakeOffsets[frame % 8][1], slotWidths[i],
                                  33);
                    g.drawImage(game.pieceImages[i], slotOrigins[i][0] +
                                    shakeOffsets[frame % 8][0],
                                    slotOrigins[i][1] +
                                    shakeOffsets[frame % 8][1],
                                    Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(game.pieceImages[i], slotOrigins[i][0], slotOrigins[i][1],
                                    Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                // Placed and held pieces show the image shifted left by one slot width, so the
                // clip shows the next slot-wide section of the image instead of the first.
                g.drawImage(game.pieceImages[i], slotOrigins[i][0] - slotWidths[i],
                                slotOrigins[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(23, 24, 125, sliderY - 24);

        for (int i = 0; i < pieceCount; i++)
        {
            // A placed piece sits at 3 pixels per cell from (23, 24). blockImages holds one
            // SIZE_TABLE-wide frame per variant side by side, so shifting left by (variant - 1) *
            // size selects it; for example variant 3 with size 12 shifts 24 pixels.
            if (pieces[i].status == 2)
            {
                g.setClip(23 + (pieces[i].x * 3), 24 + (pieces[i].y * 3),
                              GameConstants.SIZE_TABLE[pieces[i].type - 1],
                              GameConstants.SIZE_TABLE[pieces[i].type - 1]);
                g.drawImage(game.blockImages[pieces[i].type - 1],
                                23 + (pieces[i].x * 3) -
                                ((pieces[i].variant - 1) * GameConstants.SIZE_TABLE[pieces[i].type -
                                1]), 24 + (pieces[i].y * 3),
                                Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if (pieces[i].status == 1)
                {
                    // Only one piece is expected to be held, so the last status-1 piece found is
                    // the one drawn.
                    activeIndex = i;
                }
            }
        }

        if (activeIndex != -1)
        {
            // move() is called during drawing, so the held piece advances once per drawGame call.
            // It is then drawn one pixel right of and one pixel above its cell position.
            pieces[activeIndex].move();
            g.setClip(23 + (pieces[activeIndex].x * 3) + 1,
                          24 + (pieces[activeIndex].y * 3) - 1,
                          GameConstants.SIZE_TABLE[pieces[activeIndex].type - 1],
                          GameConstants.SIZE_TABLE[pieces[activeIndex].type - 1]);
            g.drawImage(game.blockImages[pieces[activeIndex].type - 1],
                            23 + (pieces[activeIndex].x * 3) + 1 -
                            ((pieces[activeIndex].variant - 1) *
                             GameConstants.SIZE_TABLE[pieces[activeIndex].type - 1]),
                             24 + (pieces[activeIndex].y * 3) - 1,
                             Graphics.TOP | Graphics.LEFT);
        }

        /* draw pointer to indicated bottom slot */
        g.setClip(slotX[pieceIndex], 94, 7, 9);
        // The cursor sits at y 95 above the selected slot, inside a 7 by 9 clip.
        g.drawImage(game.cursorImages[0], slotX[pieceIndex],
                        95,
                        Graphics.TOP | Graphics.LEFT);

        // While the intro is showing, updateGame is gated and the paginated text covers the board.
        if (introShowing[mode - 1])
        {
            /* draw the mode's intro text */
            game.drawBackdrop(g, 16030512);
            game.paginator.drawPage(g, 6, 25, 3750201,
                                  game.page);
            game.drawFooter(g);
        }
    }

    public void drawBackground(Graphics g)
    {
        /* draw colored stripes background */
        g.setColor(11648237);
        // Four 32-pixel bands in different colours fill the 128 rows from y 0.
        g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, 32);
        g.setColor(11922166);
        g.fillRect(0, 32, KeyMapper.SCREEN_WIDTH, 32);
        g.setColor(14978279);
        g.fillRect(0, 64, KeyMapper.SCREEN_WIDTH, 32);
        g.setColor(16142784);
        g.fillRect(0, 96, KeyMapper.SCREEN_WIDTH, 32);

        g.setColor(2239565);
        g.drawLine(9, 18, 9, 97);
        g.drawLine(116, 18, 116, 97);
        g.drawLine(9, 97, 116, 97);

        /* draw game grid lines */
        for (int i = 0; i < 23; i++)
        {
            g.drawLine(20, 23 + (i * 3), 105, 23 + (i * 3));
        }

        for (int i = 0; i < 28; i++)
        {
            g.drawLine(22 + (3 * i), 22, 22 + (3 * i), 91);
        }
    }

    private void drawPlacedCells(Graphics g)
    {
        // Walks the board in row-major order through one index; for example i = 53 gives row 2 and
        // column 3.
        for (int i = 0; i < ROWS * COLUMNS; i++)
        {
            int row = i / COLUMNS;
            int col = i % COLUMNS;

            // Only values 1 to 5 are drawn, each with the pieceImages entry that follows the seven
            // tray images.
            if ((grid[row][col] > 0) && (grid[row][col] < 6))
            {
                g.drawImage(game.pieceImages[grid[row][col] - 1 + pieceCount], 23 + (col * 3),
                                24 + (row * 3), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Rebuilds the selected piece's shape after a rotation and moves it back inside the board.
     */
    private void clampPiece()
    {
        /* rebuild the shape of the selected piece and keep it inside the board */
        pieces[pieceIndex].x += pieces[pieceIndex].pivotX;
        pieces[pieceIndex].y += pieces[pieceIndex].pivotY;

        // x and y hold the pivot cell only while loadShape runs. Afterwards the new shape's pivot
        // is subtracted, so the piece turns about that cell.
        pieces[pieceIndex].loadShape();

        pieces[pieceIndex].x -= pieces[pieceIndex].pivotX;
        pieces[pieceIndex].y -= pieces[pieceIndex].pivotY;

        // Pushes the piece back inside an edge. Example: x 23 with 4 columns ends at 27, which is
        // 2 past 25, so x becomes 21.
        if (pieces[pieceIndex].x + pieces[pieceIndex].cols > COLUMNS)
        {
            pieces[pieceIndex].x -= pieces[pieceIndex].x + pieces[pieceIndex].cols - COLUMNS;
        }
        else if (pieces[pieceIndex].x < 0)
        {
            pieces[pieceIndex].x = 0;
        }

        if (pieces[pieceIndex].y + pieces[pieceIndex].rows > ROWS)
        {
            pieces[pieceIndex].y -= pieces[pieceIndex].y + pieces[pieceIndex].rows - ROWS;
        }
        else if (pieces[pieceIndex].y < 0)
        {
            pieces[pieceIndex].y = 0;
        }
    }

    /**
     * Handles play keys. While holding, the direction keys pass their own code to setMoveCode;
     * while not holding, left and right change the selected slot.
     */
    private void handleGameKey(int keyCode)
    {
        // Input is ignored once the level has timed out or all seven pieces are placed, and while
        // a drop waits for updateGame.
        if (timedOut || (placedCount == pieceCount) || placePending)
        {
            return;
        }

        // During the intro, up and down keys go to game.forwardKey and keys 5 and 10 dismiss the
        // text for this mode.
        if (introShowing[mode - 1])
        {
            switch (keyCode)
            {
                case 2:
                case 12:
                case 8:
                case 18:
                    game.forwardKey(keyCode);

                    break;

                case 5:
                case 10:
                    introShowing[mode - 1] = false;
                    game.paginator.clear();

                    break;
            }

            return;
        }

        switch (keyCode)
        {
            case 2:
            case 12:
                if (holding == 1)
                {
                    pieces[pieceIndex].setMoveCode((byte) 2);
                }

                break;

            case 4:
            case 14:

                // previous piece
                if (holding == 0)
                {
                    pieceIndex--;
                    // Adding pieceCount before the modulo keeps the index non-negative: from 0, -1
                    // becomes (6 % 7) = 6.
                    pieceIndex = (pieceIndex + pieceCount) % pieceCount;
                }
                else
                {
                    pieces[pieceIndex].setMoveCode((byte) 4);
                }

                break;

            case 5:
            case 15:

                // piece grabbing and dropping actions
                if (holding == 0)
                {
                    // Grabbing a tray piece puts it at the start cell. Grabbing a placed piece
                    // lifts it from the board, so grid and placedCount drop back before it becomes
                    // held.
                    if (pieces[pieceIndex].status == 0)
                    {
                        pieces[pieceIndex].setPosition(PIECE_START_X, PIECE_START_Y);
                    }
                    else if (pieces[pieceIndex].status == 2)
                    {
                        removePiece(pieceIndex);
                        placedCount--;
                    }

                    pieces[pieceIndex].setStatus((byte) 1);
                    holding = 1;
                }
                else
                {
                    // The drop is only flagged here, and updateGame adds the piece on its next
                    // tick. A drop that fails canPlace leaves the piece held; one that passes
                    // stops it where it was checked.
                    placePending = canPlace();

                    // Movement stops at the checked cell so the position placePiece uses matches
                    // the one canPlace accepted.
                    if (placePending)
                    {
                        pieces[pieceIndex].setMoveCode((byte) 0);
                    }
                }

                break;

            case 6:
            case 16:

                // next piece
                if (holding == 0)
                {
                    pieceIndex++;
                    pieceIndex = (pieceIndex + pieceCount) % pieceCount;
                }
                else
                {
                    pieces[pieceIndex].setMoveCode((byte) 6);
                }

                break;

            case 8:
            case 18:
                if (holding == 1)
                {
                    pieces[pieceIndex].setMoveCode((byte) 8);
                }

                break;

            case 10:
                frame = 0;
                // Opens the pause menu through update(), which runs openMenu.
                nextState = 45;

                break;

            case 11:

                /* Rotate Piece Left */
                if (pieces[pieceIndex].status == 1)
                {
                    // Variants per type: 8 for types 1, 2, 4, 6 and 7, 4 for type 3, and 2 for
                    // type 5. Turning left below 1 wraps to the highest variant.
                    pieces[pieceIndex].variant--;

                    switch (pieces[pieceIndex].type)
                    {
                        case 1:
                        case 2:

                            if (pieces[pieceIndex].variant < 1)
                            {
                                pieces[pieceIndex].variant = 8;
                            }

                            break;

                        case 3:
                            if (pieces[pieceIndex].variant < 1)
                            {
                                pieces[pieceIndex].variant = 4;
                            }

                            break;

                        case 4:
                            if (pieces[pieceIndex].variant < 1)
                            {
                                pieces[pieceIndex].variant = 8;
                            }

                            break;

                        case 5:
                            if (pieces[pieceIndex].variant < 1)
                            {
                                pieces[pieceIndex].variant = 2;
                            }

                            break;

                        case 6:
                        case 7:

                            if (pieces[pieceIndex].variant < 1)
                            {
                                pieces[pieceIndex].variant = 8;
                            }

                            break;
                    }

                    // The new variant changes the shape's size, so clampPiece reloads it and fits
                    // it inside the board.
                    clampPiece();
                }

                break;

            case 13:

                // Rotate Piece Right
                if (pieces[pieceIndex].status == 1)
                {
                    switch (pieces[pieceIndex].type)
                    {
                        case 1:
                        case 2:

                            // (variant % n) + 1 turns right with wrap-around; with n 8, variant 8
                            // gives 1 and variant 3 gives 4.
                            pieces[pieceIndex].variant = (byte)((pieces[pieceIndex].variant % 8) + 1);

                            break;

                        case 3:
                            pieces[pieceIndex].variant = (byte)((pieces[pieceIndex].variant % 4) + 1);

                            break;

                        case 4:
                            pieces[pieceIndex].variant = (byte)((pieces[pieceIndex].variant % 8) + 1);

                            break;

                        case 5:
                            pieces[pieceIndex].variant = (byte)((pieces[pieceIndex].variant % 2) + 1);

                            break;

                        case 6:
                        case 7:
                            pieces[pieceIndex].variant = (byte)((pieces[pieceIndex].variant % 8) + 1);

                            break;
                    }

                    clampPiece();
                }

                break;

            case 20:

                // grabbed piece return back to slot
                if (pieces[pieceIndex].status == 1)
                {
                    // Returns the held piece to its slot by replacing it with a fresh ShapeModel
                    // at the start cell.
                    pieces[pieceIndex] = new ShapeModel(pieceTypes[pieceIndex], PIECE_START_X, PIECE_START_Y);
                    holding = 0;
                }

                break;

            case 21:
                // Clears the whole board: every placed piece is subtracted from grid and every
                // slot gets a fresh ShapeModel, so placedCount returns to 0.
                for (int i = 0; i < pieceCount; i++)
                {
                    holding = 0;

                    if (pieces[i].status == 2)
                    {
                        removePiece(i);
                    }

                    pieces[i] = new ShapeModel(pieceTypes[i], PIECE_START_X, PIECE_START_Y);
                }

                placedCount = 0;

                break;
        }
    }

    private void stopPieceMove(int keyCode)
    {
        // Any release except code -100 stops the selected piece's movement.
        if (keyCode != -100)
        {
            pieces[pieceIndex].setMoveCode((byte) 0);
        }
    }

    private void openMenu()
    {
        // paused makes tick skip updateGame, so the timer and any pending drop wait until
        // resumeGame.
        paused = true;
        game.clearScreen();
        game.setScreen(1);
        game.menuSelection = 1;
        // Menu labels follow the current language; menuCount sets the wrap range in handleMenuKey
        // and drawMenu.
        menuItems = Strings.menuLabels[game.language - 1];
        menuCount = menuItems.length;
        frame = 0;
        game.menuY = 90;
    }

    private void drawMenu(Graphics g)
    {
        drawBackground(g);

        int menuTop = 25;

        game.drawBackdrop(g, 16030512);

        for (int i = 0; i < menuCount; i++)
        {
            int textColor;

            // Row i sits 14 pixels below row i - 1; the selected row gets a filled highlight with
            // black text, the others white text.
            g.setClip(19, menuTop + 12 + i * 14, 100, 18);

            if (game.menuSelection == i + 1)
            {
                game.drawPanel(g, 22, menuTop + 16 + i * 14, 90, 13, 4504318, 0xFFFFFF);
                textColor = 0;
            }
            else
            {
                game.drawPanel(g, 22, menuTop + 16 + i * 14, 90, 13, 0, 10329760);
                textColor = 0xFFFFFF;
            }

            g.setColor(textColor);
            g.drawString(menuItems[i], 69, i * 14 + menuTop + 17,
                             Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Setting all three state fields to 41 returns to play without rerunning startLevel. The new
     * startMillis keeps paused time out of the timer.
     */
    private void resumeGame()
    {
        game.clearScreen();
        game.setScreen(3);

        paused = false;
        prevState = 41;
        state = 41;
        nextState = 41;
        startMillis = System.currentTimeMillis();
    }

    private void handleMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case 2:
            case 12:
                // The selection wraps between 1 and menuCount in both directions.
                if (game.menuSelection > 1)
                {
                    game.menuSelection--;
                }
                else
                {
                    game.menuSelection = (byte) menuCount;
                }

                break;

            case 8:
            case 18:
                if (game.menuSelection < menuCount)
                {
                    game.menuSelection++;
                }
                else
                {
                    game.menuSelection = 1;
                }

                break;

            case 5:
            case 10:
                switch (game.menuSelection)
                {
                    case 1:
                        resumeGame();

                        break;

                    case 2:
                        // Opens the dialog with prevState 45, which drawDialog and handleDialogKey
                        // treat as the quit confirmation.
                        nextState = 47;

                        break;

                    case 3:
                        // With state -1, tick, render and the key handlers match no case, so this
                        // screen stays idle while pendingScreen hands control to screen 4.
                        state = -1;
                        Game.pendingScreen = 4;
                        break;
                }

                break;
        }
    }

    private void drawDialog(Graphics g)
    {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

        int dialogX = 64;
        int dialogY = 57;

        // prevState 45 means the menu opened this dialog, so it asks for confirmation with yes and
        // no; otherwise it is the end-of-level resume or exit choice.
        if (prevState == 45)
        {
            game.drawPanel(g, 14, dialogY - 15, 100, 36, 3951969, 0);
            g.setColor(0xFFFFFF);
            g.drawString(Strings.confirmText[game.language - 1], 64, dialogY - 10,
                             Graphics.TOP | Graphics.HCENTER);
            // The selected option is white and the other black: selection 1 gives white for the
            // first (1 % 2 = 1) and black for the second ((1 - 1) % 2 = 0).
            g.setColor((game.menuSelection % 2) * 0xFFFFFF);
            g.drawString(Strings.yesText[game.language - 1], dialogX - 45, dialogY + 5,
                             Graphics.TOP | Graphics.LEFT);
            g.setColor(((game.menuSelection - 1) % 2) * 0xFFFFFF);
            g.drawString(Strings.noText[game.language - 1], dialogX + 25, dialogY + 5,
                             Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            game.drawPanel(g, 14, dialogY - 15, 100, 36, 3951969, 0);
            g.setColor((game.menuSelection % 2) * 0xFFFFFF);
            g.drawString(Strings.resumeText[game.language - 1], dialogX - 45, dialogY - 5,
                             Graphics.TOP | Graphics.LEFT);
            g.setColor(((game.menuSelection - 1) % 2) * 0xFFFFFF);
            g.drawString(Strings.exitText[game.language - 1], dialogX + 30, dialogY - 5,
                             Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void handleDialogKey(int keyCode)
    {
        switch (keyCode)
        {
            // Left selects the first option and right selects the second; there is no wrap.
            case 4:
            case 14:
                game.menuSelection = 1;
                break;

            case 6:
            case 16:
                game.menuSelection = 2;

                break;

            case 5:
            case 10:
                // In the quit confirmation, yes ends the run and no returns to the pause menu
                // through prevState.
                if (prevState == 45)
                {
                    if (game.menuSelection == 1)
                    {
                        if (mode == 2)
                        {
                            // Quitting during mode 2 records event (3, 0).
                            game.recordEvent(3, 0);
                        }

                        Game.running = false;
                        Game.pendingScreen = -4;
                    }
                    else
                    {
                        nextState = prevState;
                    }
                }
                else
                {
                    // A completed mode 2 level records event (3, 1) whichever option is chosen.
                    if ((returnState == 52) && (mode == 2))
                    {
                        game.recordEvent(3, 1);
                    }

                    if (game.menuSelection == 1)
                    {
                        // Choosing the first option starts the slide-up; finishLevelSlide then
                        // hands over to returnState.
                        nextState = 49;
                    }
                    else
                    {
                        Game.running = false;
                        Game.pendingScreen = -4;
                    }
                }

                break;
        }
    }

    private void finishLevelSlide()
    {
        // frames 1 to 9 each take 7 off sliderY, 63 in all; frames 10 and 11 pause, and frame 12
        // acts once.
        if (frame < 10)
        {
            sliderY -= 7;
        }
        else if (frame == 12)
        {
            // Mode 3 ends the run after each level and records in worldUnfinished whether this
            // level finished the world.
            if (mode == 3)
            {
                // worldUnfinished becomes true when this level did not complete the world, and
                // false when it did.
                if (!completeLevel())
                {
                    game.worldUnfinished = true;
                }
                else
                {
                    game.worldUnfinished = false;
                }

                Game.running = false;
                Game.pendingScreen = 6;
            }
            else
            {
                nextState = returnState;
            }
        }
    }

    /**
     * Accepts the drop only if every filled piece cell lies on a non-zero board cell. A board cell
     * of 1 takes any piece value, and a cell above 1 takes only a piece value that sums with it to
     * 6; for example a board 4 takes a piece 2.
     */
    private boolean canPlace()
    {
        /* check if piece can be placed on the desired position */
        for (int i = 0; i < pieces[pieceIndex].rows; i++)
        {
            for (int j = 0; j < pieces[pieceIndex].cols; j++)
            {
                // Indices y + i and x + j assume the piece lies inside the 22 by 25 board.
                if ((pieces[pieceIndex].grid[i][j] != 0) &&
                        (grid[pieces[pieceIndex].y + i][pieces[pieceIndex].x + j] == 0))
                {
                    return false;
                }
                else if ((grid[pieces[pieceIndex].y + i][pieces[pieceIndex].x + j] > 1) &&
                             (pieces[pieceIndex].grid[i][j] != 0) &&
                             (pieces[pieceIndex].grid[i][j] + grid[pieces[pieceIndex].y + i][pieces[pieceIndex].x + j] !=
                             6))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reverses placePiece cell by cell, which depends on the piece's x, y and grid being unchanged
     * since it was placed.
     */
    private void removePiece(int index)
    {
        for (int i = 0; i < pieces[index].rows; i++)
        {
            for (int j = 0; j < pieces[index].cols; j++)
            {
                grid[pieces[index].y + i][pieces[index].x + j] -= pieces[index].grid[i][j];
            }
        }
    }

    /**
     * Adds each piece cell value into the board, so empty piece cells leave the board unchanged.
     */
    private void placePiece()
    {
        for (int i = 0; i < pieces[pieceIndex].rows; i++)
        {
            for (int j = 0; j < pieces[pieceIndex].cols; j++)
            {
                grid[pieces[pieceIndex].y + i][pieces[pieceIndex].x + j] += pieces[pieceIndex].grid[i][j];
            }
        }
    }

    /**
     * When player successfully has finished the current level then this method must be called to record
     * completion.
     *
     * @return <code>true</code> if this completion finished the current world, <code>false</code> otherwise
     */
    private boolean completeLevel()
    {
        // Counts a level only when its world is unlocked (status 1) and the level has not been
        // collected yet; otherwise nothing changes and the result is false.
        if ((game.worldStatus[world - 1] == 1) &&
                (game.collected[level - 1] != 1))
        {
            /* mark current level as collected */
            game.collected[level - 1] = 1;
            // collectedCount is never reset here, so the world completes at each multiple of 10,
            // such as the 10th or 20th collection.
            game.collectedCount++;

            /* every tenth collected level completes the world and unlocks the next one */
            if (game.collectedCount % 10 == 0)
            {
                // Status 2 marks the world finished.
                game.worldStatus[world - 1] = 2;

                if (world < 10)
                {
                    // worldStatus is indexed by world - 1, so index world is the next world. World
                    // 10 has no next world.
                    game.worldStatus[world] = 1;
                }

                /* clean completion status for next world */
                game.collected = new byte[10];
                game.recordEvent(4, 0);

                return true;
            }
            else
            {
                game.recordEvent(4, 0);
            }
        }

        return false;
    }

    private void drawStatusBar(Graphics g)
    {
        /* draw timer on the top bar at right side */
        g.setColor(0);
        g.drawString(Strings.timeLabel[game.language - 1], 110, 0, Graphics.TOP | Graphics.HCENTER);

        // In mode 2 with less than 30 seconds left, the timer panel pulses: on odd frames it grows
        // one pixel on each side and gets a red border.
        if ((mode == 2) && (elapsed < 30))
        {
            game.drawPanel(g, 97 - (frame & 1), 13 - (frame & 1),
                          24 + 4 + (frame & 1) * 2, 5 + (frame & 1) * 2, 8158591, 0xFF0000);
        }
        else
        {
            game.drawPanel(g, 97, 13, 24 + 4, 5, 8158591, 0);
        }

        // Two triangles mark the slider's ends at x 8 and x 116.
        drawTriangle(g, 8, sliderY, 8, sliderY + 6, 13, sliderY + 3);
        drawTriangle(g, 112, sliderY + 3, 116, sliderY, 116, sliderY + 6);

        g.setColor(11927538);
        // The remainder of nextInt() by 2 is -1, 0 or 1, so the slider line jitters by up to one
        // pixel.
        int yOffset = Game.RANDOM.nextInt() % 2;
        g.drawLine(14, sliderY + 2 + yOffset, 112, sliderY + 2 + yOffset);
        yOffset %= 3;
        g.drawLine(14, sliderY + 2 + yOffset, 112, sliderY + 2 + yOffset);
        drawTimer(g);

        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

        if (mode == 2)
        {
            game.drawPanel(g, 6, 13, 24 + 6, 5, 16159378, 0);
        }
        else
        {
            g.setColor(0);
            g.drawString(Strings.levelLabel[game.language - 1], 3, 0, Graphics.TOP | Graphics.LEFT);
            game.drawPanel(g, 6, 13, 24 + 6, 5, 8158591, 0);
        }

        /* level info */
        if (mode != 1)
        {
            g.setColor(0);
            // mode / 3 picks row 0 for mode 2 and row 1 for mode 3.
            g.drawString(Strings.modeNames[mode / 3][game.language - 1], 59, 0,
                             Graphics.TOP | Graphics.HCENTER);
            game.drawPanel(g, 48, 13, 24 + 11, 5, 8158591, 0);
        }

        game.drawPanel(g, 44, 117, 28 + 26, 11, 10478662, 0);
        g.setColor(0);
        g.drawString(Strings.levelLabel[game.language - 1], 47, 117,
                    Graphics.TOP | Graphics.LEFT);
        // The bottom panel shows the world number as plain text.
        g.drawString(String.valueOf(world), 82, 117, Graphics.TOP | Graphics.LEFT);

        if (mode == 2)
        {
            // Mode 2 shows the best score in the top-left panel instead of world and level.
            drawDigits(g, game.digits, 34, 13, bestScore, 5, 5, 0);
        }
        else
        {
            drawLevelNumbers(g);
        }

        if (mode == 3)
        {
            g.setClip(49, 13, 24 + 11, 7);
            g.drawImage(game.cursorImages[3], 72, 13, Graphics.TOP | Graphics.LEFT);
            // Mode 3 shows the collected-level count, mode 2 the current score.
            drawDigits(g, game.digits, 69, 13, game.collectedCount, 5, 5, 1);
        }
        else if (mode == 2)
        {
            drawDigits(g, game.digits, 78, 13, score, 5, 5, 1);
        }
    }

    private void drawTriangle(Graphics g, int px1, int py1, int px2, int py2, int px3, int py3)
    {
        g.drawLine(px1, py1, px2, py2);
        g.drawLine(px1, py1, px3, py3);
        g.drawLine(px2, py2, px3, py3);
    }

    private void drawTimer(Graphics g)
    {
        g.setColor(0xFFFFFF);
        // The two white dots form the colon between minutes and seconds.
        g.fillRect(111, 14, 1, 1);
        g.fillRect(111, 17, 1, 1);

        // Example: elapsed 65 draws seconds 5 ending at x 124, a leading 0 ending at 119, minutes
        // 1 ending at 111 and a leading 0 ending at 106, which reads 01:05.
        int seconds = elapsed % 60;
        /* draw seconds */
        drawDigits(g, game.digits, 124, 13, seconds, 5, 5, 1);

        if (seconds < 10)
        {
            drawDigits(g, game.digits, 119, 13, 0, 5, 5, 1);
        }

        if (elapsed / 60 < 10)
        {
            drawDigits(g, game.digits, 106, 13, 0, 5, 5, 1);
        }

        /* draw minutes */
        drawDigits(g, game.digits, 111, 13, elapsed / 60, 5, 5, 1);
    }

    private void drawLevelNumbers(Graphics g)
    {
        g.setClip(10, 13, 24 + 6, 7);
        g.setColor(0xFFFFFF);
        // The short line between the two numbers separates world from level.
        g.drawLine(19, 16, 23, 16);
        drawDigits(g, game.digits, 18, 13, world, 5, 5, 1);
        drawDigits(g, game.digits, 36, 13, level, 5, 5, 1);
    }

    /**
     * Draws a number right-aligned at the desired position.
     *
     * @param  g  Graphical abstraction
     * @param  digits  Digits image set
     * @param  dx  Right edge of the number; digits are drawn from right to left
     * @param  dy  Vertical position for drawing
     * @param  number  A non-negative number
     * @param  w  Single digit's width
     * @param  h  Line height
     * @param  bias  Row of the digits image to use
     */
    public void drawDigits(Graphics g, Image digits, int dx, int dy, int number, int w,
                           int h, int bias)
    {
        // Digits are taken from one strip image with each digit w pixels wide, and bias picks the
        // row of h pixels. Each digit is drawn shifted left by digit * w so that a w-wide clip
        // shows only that digit.
        int tenPower = 1;
        int count = 0;

        // Zero needs its own case because the loop below would draw nothing for it.
        if (number == 0)
        {
            g.setClip(dx - w, dy, w, h);
            g.drawImage(digits, dx - w, dy - (bias * h), Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Peels digits from the ones place leftward; 307 draws 7, then 0, then 3, each one
            // width further left. A negative number draws nothing.
            while ((number / tenPower) > 0)
            {
                g.setClip(dx - (count + 1) * w, dy, w, h);
                g.drawImage(digits, (dx - (count + 1) * w) -
                    (((number / tenPower) % 10) * w), dy - (bias * h),
                    Graphics.TOP | Graphics.LEFT);
                tenPower *= 10;
                count++;
            }
        }
    }

    public byte[][] loadLevelMap(int index)
    {
        try
        {
            // The name has no leading slash, so it is resolved relative to this class's package;
            // for index 45 it is "45.sce".
            InputStream resourceStream = getClass().getResourceAsStream(index + ".sce");
            DataInputStream dis = new DataInputStream(resourceStream);
            byte[][] map = new byte[ROWS][COLUMNS];
            // Two header ints are read and discarded before the board bytes.
            dis.readInt();
            dis.readInt();

            for (int j = 0; j < ROWS; j++)
            {
                for (int i = 0; i < COLUMNS; i++)
                {
                    // The board is stored row by row, ROWS rows of COLUMNS bytes.
                    map[j][i] = dis.readByte();
                }
            }

            pointCount = dis.readShort();
            points = new int[pointCount][2];

            for (int i = 0; i < pointCount; i++)
            {
                // File coordinates are in 16ths of a cell and converted to board pixels; for
                // example 160 becomes (160 / 16) * 3 + 23 = 53.
                points[i][0] = (dis.readShort() / 16) * 3 + 23;
                points[i][1] = (dis.readShort() / 16) * 3 + 24;
            }

            resourceStream.close();

            return map;
        }
        catch (Exception ex)
        {
            // Any failure, including a missing resource (which makes the stream null so the first
            // read throws), returns null, and that null becomes grid in loadLevel.
            return null;
        }
    }
}
