import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, played through the program as MicroEmulator's headless start runs it: Tangram shows
 * its Game, and the tests press the device's keys on it. A test holds the Game's lock while it
 * presses keys and paints frames, so the Game's own loop cannot step in between.
 */
public class TangramTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6;

    // Where the arrangement behind 1.sce has each tray piece: variant, x, y
    private static final int[][] SOLUTION = {
        {8, 18, 3}, {8, 8, 12}, {4, 5, 14}, {1, 14, 4}, {6, 9, 16}, {1, 9, 8}, {7, 8, 12}
    };

    private static MIDlet midlet;
    private static Game game;
    private static Graphics graphics;
    private static Object startScreen;
    private PuzzleScreen puzzle;

    @BeforeClass
    public static void startTheMidlet() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "Tangram"});

        for (int i = 0; i < 200 && game == null; i++)
        {
            Thread.sleep(50);
            Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            game = current instanceof Game ? (Game) current : null;
        }

        midlet = MIDletBridge.getCurrentMIDlet();
        startScreen = get(game, "screen");
        graphics = Image.createImage(176, 176).getGraphics();
    }

    /** Each test starts at the main menu with no progress and a PuzzleScreen whose intros show. */
    @Before
    public void toMainMenu() throws Exception
    {
        synchronized (game)
        {
            puzzle = new PuzzleScreen(game);
            set(game, "puzzle", puzzle);
            set(game, "savedWorld", 0);
            game.bestScores[0] = 0;
            game.worldStatus = new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            game.collected = new byte[10];
            game.collectedCount = 0;
            toMenu();
        }
    }

    /** Ends the run, as the pause menu's quit does, and shows the main menu. */
    private static void toMenu()
    {
        synchronized (game)
        {
            Game.running = false;
            Game.pendingScreen = -4;
            game.step();
        }
    }

    @Test
    public void startOpensTheMainMenu() throws Exception
    {
        assertTrue(midlet instanceof Tangram);
        assertEquals(4, startScreen);
        // No run and no saved run: the first item is mode 1, not Continue
        press(SELECT);
        assertEquals(1, puzzle.mode);
        assertTrue(Game.running);
    }

    @Test
    public void mainMenuStartsEachModeAndExitEndsTheMidlet() throws Exception
    {
        for (int mode = 1; mode <= 3; mode++)
        {
            toMainMenu();
            start(mode);
            assertEquals(mode, puzzle.mode);
            assertEquals(3, get(game, "screen"));
        }

        // Mode 2 starts at world 1, mode 3 at the open world's first level not collected
        assertEquals(1, puzzle.world);
        assertEquals(1, get(puzzle, "level"));
        toMainMenu();
        press(DOWN, DOWN, DOWN, SELECT);
        assertFalse((Boolean) get(game, "alive"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void modeIntroPagesAndClosesOnce() throws Exception
    {
        press(SELECT);
        game.step();
        assertTrue(modeIntroShown());
        assertTrue(game.paginator.getPageCount() > 1);
        press(DOWN);
        assertEquals(1, game.page);
        press(UP, UP);
        assertEquals(0, game.page);
        press(SOFT_LEFT);
        assertFalse(modeIntroShown());
        // A new run of the same mode shows no intro
        toMenu();
        press(SELECT);
        game.step();
        assertFalse(modeIntroShown());

        // A wrapped word is measured once on its new line, so "mm" still fits beside it on a
        // two-line page; an empty text gives one empty page
        Font font = Font.getFont(64, 0, 8);
        TextPaginator paginator = new TextPaginator();
        paginator.setSize(font.stringWidth("mmmm mm") + 4, 2 + 2 * (font.getHeight() + 2));
        paginator.paginate("mmmm mmmm mm");
        assertEquals(1, paginator.getPageCount());
        paginator.paginate("");
        paginator.drawPage(graphics, 0, 0, 0, 0);
    }

    @Test
    public void heldPieceMovesTurnsDropsAndGoesBack() throws Exception
    {
        playMap(1);
        press(RIGHT, SELECT);
        ShapeModel piece = piece(1);
        assertEquals(1, piece.status);
        hold(RIGHT, 3);
        hold(DOWN, 2);
        assertEquals(11, piece.x);
        assertEquals(8, piece.y);
        // * puts the held piece back in its slot
        press('*');
        assertEquals(0, piece(1).status);

        place(1);
        assertFalse(Arrays.deepEquals(puzzle.loadLevelMap(1), puzzle.grid));
        // 5 lifts a placed piece again, and # clears the board
        press(SELECT);
        assertEquals(1, piece(1).status);
        assertTrue(Arrays.deepEquals(puzzle.loadLevelMap(1), puzzle.grid));
        assertTrue(drop());
        press('#');
        assertEquals(0, piece(1).status);
        assertTrue(Arrays.deepEquals(puzzle.loadLevelMap(1), puzzle.grid));

        // A drop is added on the next step as it was checked: a direction still held and a turn
        // in between change nothing
        take(1);

        synchronized (game)
        {
            game.keyPressed(RIGHT);
            game.keyPressed(SELECT);
            game.paint(graphics);
            press('3');
            game.step();
        }

        assertEquals(2, piece(1).status);
        assertEquals(SOLUTION[1][0], piece(1).variant);
        assertEquals(SOLUTION[1][1], piece(1).x);
    }

    @Test
    public void dropFollowsTheBoardValues() throws Exception
    {
        playMap(1);
        // Slot 4 is a small triangle; variant 1 is 4 x 4 with 1 on the diagonal and 5 below it
        puzzle.grid = new byte[22][25];
        byte[][] shape = ShapeModel.shapeTable1;

        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                puzzle.grid[6 + i][8 + j] = (byte) (shape[i][j] == 5 ? 1 : 6 - shape[i][j]);
            }
        }

        press(RIGHT, RIGHT, RIGHT, RIGHT, SELECT);
        // A triangle needs 6 minus its value; a board cell of 4 wants triangle 2
        puzzle.grid[6][11] = 4;
        assertFalse(drop());
        // 1 takes any cell
        puzzle.grid[6][11] = 1;
        assertTrue(drop());
        // No cell may lie outside the silhouette
        press(SELECT);
        puzzle.grid = new byte[22][25];
        assertFalse(drop());
    }

    @Test
    public void rotationWrapsAndStaysOnTheBoard() throws Exception
    {
        playMap(1);
        int[] slots = {0, 5, 3};
        int[] variants = {8, 4, 2};

        for (int i = 0; i < slots.length; i++)
        {
            while ((Integer) get(puzzle, "pieceIndex") != slots[i])
            {
                press(RIGHT);
            }

            press(SELECT, '1');
            assertEquals(variants[i], piece(slots[i]).variant);
            press('3');
            assertEquals(1, piece(slots[i]).variant);
            hold(RIGHT, 25);
            press('1');
            assertTrue(piece(slots[i]).x + piece(slots[i]).cols <= 25);
            press('*');
        }
    }

    @Test
    public void timerCountsUpInMode1AndDownInMode2ToARetry() throws Exception
    {
        playMap(1);
        secondPasses(1);
        assertEquals(1, puzzle.elapsed);

        toMainMenu();
        start(2);
        assertEquals(GameConstants.TIME_TABLE[0], puzzle.elapsed);
        secondPasses(1);
        assertEquals(GameConstants.TIME_TABLE[0] - 1, puzzle.elapsed);
        puzzle.elapsed = 0;
        secondPasses(1);
        assertTrue((Boolean) get(puzzle, "timedOut"));
        secondPasses(3);
        game.step();
        assertEquals(47, puzzle.state);
        press(SELECT);
        stepUntilPlaying();
        assertEquals(1, puzzle.world);
        assertEquals(GameConstants.TIME_TABLE[0], puzzle.elapsed);
        assertFalse((Boolean) get(puzzle, "timedOut"));
    }

    @Test
    public void finishedLevelLeadsToTheNextOne() throws Exception
    {
        playMap(1);
        solve();
        game.step();
        assertEquals(47, puzzle.state);
        press(SELECT);
        stepUntilPlaying();
        assertEquals(0, piece(0).status);
        assertEquals(0, puzzle.elapsed);

        // Mode 2: the time left, times 5 and the world, is added, and the next world follows
        toMainMenu();
        start(2);
        puzzle.grid = puzzle.loadLevelMap(1);

        synchronized (game)
        {
            solve();
            assertEquals(puzzle.elapsed * 5, puzzle.score);
        }

        game.step();
        press(SELECT);
        stepUntilPlaying();
        assertEquals(2, puzzle.world);
        assertEquals(GameConstants.TIME_TABLE[1], puzzle.elapsed);
        // The finished world is kept for Continue: the next world and the score
        assertEquals(2, get(game, "savedWorld"));
        assertEquals(puzzle.score, get(game, "savedScore"));
    }

    @Test
    public void pauseMenuResumesQuitsAndLeavesTheRunForContinue() throws Exception
    {
        playMap(1);
        press(SOFT_LEFT);
        game.step();
        assertEquals(45, puzzle.state);
        press(SELECT);
        assertEquals(41, puzzle.state);

        // Quit asks first: No returns to the menu, Yes ends the run
        press(SOFT_LEFT);
        game.step();
        press(DOWN, SELECT);
        game.step();
        press(RIGHT, SELECT);
        game.step();
        assertEquals(45, puzzle.state);
        press(DOWN, SELECT);
        game.step();
        press(SELECT);
        game.step();
        assertFalse(Game.running);
        assertEquals(4, get(game, "screen"));

        // Main menu keeps the run, and Continue returns to its pause menu
        playMap(1);
        press(SOFT_LEFT);
        game.step();
        press(UP, SELECT);
        game.step();
        assertEquals(4, get(game, "screen"));
        assertTrue(Game.running);
        press(SELECT);
        game.step();
        assertEquals(45, puzzle.state);
        assertEquals(1, get(game, "screen"));
    }

    @Test
    public void lastWorldOfMode2EndsWithTheScoreAndKeepsTheBest() throws Exception
    {
        finishWorld10(GameConstants.TIME_TABLE[0]);
        assertEquals(10, get(game, "screen"));
        int best = puzzle.score;
        assertEquals(best, game.bestScores[0]);
        assertTrue(best > 0);
        assertEquals(best, new Game((Tangram) midlet).bestScores[0]);

        // A lower score ends at screen 7 and leaves the best; the board shows it
        press(SELECT);
        assertEquals(4, get(game, "screen"));
        start(2);
        assertEquals(best, get(puzzle, "bestScore"));
        toMenu();
        finishWorld10(100);
        assertEquals(7, get(game, "screen"));
        assertEquals(best, game.bestScores[0]);
        assertEquals(0, get(game, "savedWorld"));
    }

    @Test
    public void mode3CollectsLevelsAndTheTenthFinishesTheWorld() throws Exception
    {
        start(3);
        puzzle.grid = puzzle.loadLevelMap(1);
        solveAndContinue();
        assertEquals(6, get(game, "screen"));
        assertTrue(game.worldUnfinished);
        assertEquals(1, game.collected[0]);
        assertEquals(1, game.collectedCount);

        game.collected = new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
        game.collectedCount = 9;
        press(SELECT);
        start(3);
        assertEquals(10, get(puzzle, "level"));
        puzzle.grid = puzzle.loadLevelMap(1);
        solveAndContinue();
        assertFalse(game.worldUnfinished);
        assertEquals(2, game.worldStatus[0]);
        assertEquals(1, game.worldStatus[1]);
        assertEquals(0, game.collected[9]);

        // The finished world and the open one survive a restart
        Game again = new Game((Tangram) midlet);
        assertEquals(2, again.worldStatus[0]);
        assertEquals(1, again.worldStatus[1]);
        assertEquals(10, again.collectedCount);
    }

    @Test
    public void progressAndTheMode2RunSurviveARestart() throws Exception
    {
        start(2);
        puzzle.score = 500;
        press(SOFT_LEFT);
        game.step();
        press(DOWN, SELECT);
        game.step();
        press(SELECT);

        // Made again, the Game offers Continue: mode 2 at the saved world with the saved score
        Game again = new Game((Tangram) midlet);
        again.keyPressed(SELECT);
        again.step();
        PuzzleScreen resumed = (PuzzleScreen) get(again, "puzzle");
        assertEquals(2, resumed.mode);
        assertEquals(1, resumed.world);
        assertEquals(500, resumed.score);
    }

    private void finishWorld10(int timeLeft) throws Exception
    {
        start(2);
        puzzle.elapsed = timeLeft;
        puzzle.world = 10;
        // A run saved on the way, as a quit would save it
        game.recordEvent(3, 0);
        puzzle.grid = puzzle.loadLevelMap(1);
        solve();
        game.step();
    }

    private void solveAndContinue() throws Exception
    {
        solve();
        game.step();
        press(SELECT);

        for (int i = 0; i < 40 && Game.running; i++)
        {
            game.step();
        }

        game.step();
    }

    /** Starts mode 1 from the main menu and plays map 1.sce. */
    private void playMap(int map) throws Exception
    {
        start(1);
        puzzle.world = 1;
        puzzle.loadLevel(map);
    }

    /** Picks the mode in the main menu, as it shows with no run, and closes its intro. */
    private void start(int mode) throws Exception
    {
        for (int i = 1; i < mode; i++)
        {
            press(DOWN);
        }

        press(SELECT);
        game.step();

        if (modeIntroShown())
        {
            press(SELECT);
        }
    }

    private boolean modeIntroShown() throws Exception
    {
        return ((boolean[]) get(puzzle, "introShowing"))[puzzle.mode - 1];
    }

    private void solve() throws Exception
    {
        for (int slot = 0; slot < SOLUTION.length; slot++)
        {
            place(slot);
        }
    }

    private void place(int slot) throws Exception
    {
        take(slot);
        assertTrue(drop());
    }

    /** Takes the tray piece, and turns and moves it to where the arrangement has it. */
    private void take(int slot) throws Exception
    {
        while ((Integer) get(puzzle, "pieceIndex") != slot)
        {
            press(RIGHT);
        }

        press(SELECT);

        while (piece(slot).variant != SOLUTION[slot][0])
        {
            press('3');
        }

        int dx = SOLUTION[slot][1] - piece(slot).x;
        int dy = SOLUTION[slot][2] - piece(slot).y;
        hold(dx > 0 ? RIGHT : LEFT, Math.abs(dx));
        hold(dy > 0 ? DOWN : UP, Math.abs(dy));
    }

    /** Presses 5 on the held piece; true when the next step has placed it. */
    private boolean drop() throws Exception
    {
        synchronized (game)
        {
            int slot = (Integer) get(puzzle, "pieceIndex");
            press(SELECT);
            game.step();

            return piece(slot).status == 2;
        }
    }

    private void secondPasses(int seconds) throws Exception
    {
        synchronized (game)
        {
            set(puzzle, "startMillis", System.currentTimeMillis() - seconds * 1000 - 1);
            game.step();
        }
    }

    private void stepUntilPlaying() throws Exception
    {
        for (int i = 0; i < 40 && (puzzle.state != 41 || puzzle.nextState != 41); i++)
        {
            game.step();
        }

        assertEquals(41, puzzle.state);
    }

    private static void press(int... keys)
    {
        synchronized (game)
        {
            for (int key : keys)
            {
                game.keyPressed(key);
                game.keyReleased(key);
            }
        }
    }

    /** Holds a key down while the given number of frames is drawn. */
    private static void hold(int key, int frames)
    {
        synchronized (game)
        {
            game.keyPressed(key);

            for (int i = 0; i < frames; i++)
            {
                game.paint(graphics);
            }

            game.keyReleased(key);
        }
    }

    private ShapeModel piece(int slot) throws Exception
    {
        return ((ShapeModel[]) get(puzzle, "pieces"))[slot];
    }

    private static Object get(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);

        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
