/*
 * Runs the game on a canvas with its own loop thread: run calls step, repaints and sleeps, so each
 * frame takes about 100 ms. step first shows any screen that PuzzleScreen asked for through the
 * static pendingScreen, then updates and ticks the puzzle on screens 1 and 3. step, paint and both
 * key handlers are synchronized on the Game, so a key event never lands in the middle of a frame.
 * Screen 4 is the main menu, which starts a mode or resumes a run, and the other screens show
 * paginated text. The constructor reads the progress from a record store, and each recorded event
 * or end screen writes it back as one record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: its loop, its keys, the main menu and the end texts. Screens 1 and 3 are
 * PuzzleScreen (its menus and dialogs, its board), 4 the main menu, 6, 7 and 10 the end texts.
 */
public class Game extends Canvas implements Runnable
{
    /**
     * Device key code that the platform maps to FIRE, read once in the constructor.
     */
    static int selectKeyCode;

    static final Random RANDOM = new Random();

    // A run is going
    static boolean running;

    /**
     * A screen PuzzleScreen asks for. The loop shows it and sets it back to 0.
     */
    static int pendingScreen;

    /**
     * One-based, so Strings arrays are indexed with language - 1.
     */
    int language = 1;

    // The run was resumed from mode 2's saved run, so startLevel keeps the score
    boolean continued;

    /**
     * One-based row among the menu items on show; row 1 is the item at firstMainItem().
     */
    byte menuSelection;
    int menuY;

    /**
     * Page of the text on show, the one PuzzleScreen passes to paginator.drawPage.
     */
    int page;

    int[] bestScores = new int[1];

    // Per world: 0 locked, 1 open, 2 done
    byte[] worldStatus = new byte[10];

    // Levels collected in the open world
    byte[] collected = new byte[10];
    int collectedCount;
    /**
     * Chooses the text of screen 6: levelCountedText when true, worldFinishedText when false.
     */
    boolean worldUnfinished;

    Image[] pieceImages;
    Image[] blockImages;
    Image[] cursorImages;
    Image digits;

    TextPaginator paginator = new TextPaginator();

    private Tangram midlet;
    private PuzzleScreen puzzle;
    /**
     * 1 and 3 hand drawing and keys to PuzzleScreen, 4 is the main menu, and any other value shows
     * the paginator's text.
     */
    private int screen;
    /**
     * When set, the next paint blacks out the whole canvas, which can be larger than the KeyMapper
     * area drawn each frame.
     */
    private boolean clearPending;
    /**
     * Ends run's loop once it is false; the frame in progress still finishes.
     */
    private boolean alive = true;

    // Mode 2 run kept for Continue: its world (0 when none) and its score
    private int savedWorld;
    private int savedScore;

    public Game(Tangram midlet)
    {
        this.midlet = midlet;
        selectKeyCode = getKeyCode(FIRE);
        running = false;
        pendingScreen = 0;
        // Opens world 1 before loading; loadProgress overwrites the whole array when a record
        // exists.
        worldStatus[0] = 1;

        try
        {
            pieceImages = loadImages("piece", 12);
            blockImages = loadImages("block", 7);
            cursorImages = loadImages("cursor", 4);
            digits = Image.createImage("/digits.png");
        }
        catch (IOException ex)
        {
            // The constructor declares no checked exception, so a missing image is rethrown as an
            // unchecked one.
            throw new RuntimeException(ex.toString());
        }

        loadProgress();
        puzzle = new PuzzleScreen(this);
        showMainMenu();
    }

    private static Image[] loadImages(String name, int count) throws IOException
    {
        Image[] images = new Image[count];

        for (int i = 0; i < count; i++)
        {
            // Resources are named by index, e.g. name "piece" with count 12 loads /piece0.png to
            // /piece11.png.
            images[i] = Image.createImage("/" + name + i + ".png");
        }

        return images;
    }

    public void run()
    {
        while (alive)
        {
            long start = System.currentTimeMillis();

            step();
            repaint();
            serviceRepaints();

            // A frame of step and paint that took 30 ms sleeps 70 ms; one that took over 100 ms
            // does not sleep and is not made up later.
            long wait = 100 - (System.currentTimeMillis() - start);

            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    synchronized void step()
    {
        if (pendingScreen != 0)
        {
            int next = pendingScreen;
            // Reset before the switch so each request is handled once.
            pendingScreen = 0;
            showScreen(next);
        }

        if ((screen == 1) || (screen == 3))
        {
            puzzle.update();
            puzzle.tick();
        }
    }

    void clearScreen()
    {
        clearPending = true;
    }

    void setScreen(int screen)
    {
        this.screen = screen;
    }

    private void showScreen(int next)
    {
        // Both 4 and -4 lead to the main menu.
        if ((next == 4) || (next == -4))
        {
            showMainMenu();

            return;
        }

        String text;

        if (next == 6)
        {
            text = (worldUnfinished ? Strings.levelCountedText : Strings.worldFinishedText)[language - 1];
        }
        else
        {
            // Screens 7 and 10 end mode 2's run; 10 makes its score the best
            if (next == 10)
            {
                // The score is stored as the best with no comparison here; isNewBest is the
                // comparison.
                bestScores[0] = puzzle.score;
            }

            // Clearing the saved world removes Continue from the menu once no run is going, and
            // the save stores that.
            savedWorld = 0;
            saveProgress();
            // The score is appended to the text, e.g. "...Score: " + 1200.
            text = (next == 10 ? Strings.newBestText : Strings.gameOverText)[language - 1] + puzzle.score;
        }

        // A text area 96 wide and 75 high, on a backdrop 90 high.
        showText(text, 96, 90, 75);
        clearScreen();
        setScreen(next);
    }

    private void showMainMenu()
    {
        clearScreen();
        setScreen(4);
        menuSelection = 1;
        menuY = 90;
    }

    /**
     * Sizes the paginator to width by textHeight, paginates the text and shows its first page on a
     * backdrop height pixels high.
     */
    void showText(String text, int width, int height, int textHeight)
    {
        paginator.setSize(width, textHeight);
        paginator.paginate(text);
        menuY = height;
        page = 0;
    }

    void forwardKey(int key)
    {
        // Keys 2 and 12 page back and 8 and 18 page forward, and page stays between 0 and the page
        // count minus 1.
        if (((key == 2) || (key == 12)) && (page > 0))
        {
            page--;
        }
        else if (((key == 8) || (key == 18)) && (page < paginator.getPageCount() - 1))
        {
            page++;
        }
    }

    boolean isNewBest()
    {
        // Strictly greater, so a tie with the best is not a new best.
        return puzzle.score > bestScores[0];
    }

    void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border)
    {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // The outline is drawn one pixel short so it stays inside the w by h area that was filled.
        g.drawRect(x, y, w - 1, h - 1);
    }

    void drawBackdrop(Graphics g, int colour)
    {
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        drawPanel(g, 6, 22, 116, menuY, colour, 0);
    }

    void drawFooter(Graphics g)
    {
        g.setColor(0);
        // A rule and a page counter such as "2/3" sit just below the backdrop, centred at x 64.
        g.drawLine(12, 10 + menuY, 115, 10 + menuY);
        g.drawString((page + 1) + "/" + paginator.getPageCount(), 64, 11 + menuY,
                     Graphics.TOP | Graphics.HCENTER);
    }

    protected synchronized void paint(Graphics g)
    {
        if (clearPending)
        {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            clearPending = false;
        }

        // Clips every later drawing to the KeyMapper area.
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

        if ((screen == 1) || (screen == 3))
        {
            puzzle.render(g);
        }
        else
        {
            g.setColor(11648237);
            g.fillRect(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);

            if (screen == 4)
            {
                drawMainMenu(g);
            }
            else
            {
                drawBackdrop(g, 16030512);
                paginator.drawPage(g, 6, 25, 3750201, page);
                drawFooter(g);
            }
        }
    }

    /**
     * Index in Strings.mainMenuLabels of the first item shown: Continue only while a run is going
     * or a mode 2 run is saved.
     */
    private int firstMainItem()
    {
        return (running || (savedWorld != 0)) ? 0 : 1;
    }

    private void drawMainMenu(Graphics g)
    {
        String[] items = Strings.mainMenuLabels[language - 1];

        int first = firstMainItem();

        drawBackdrop(g, 16030512);
        g.setColor(0);
        g.drawString(GameConstants.APP_NAME, 64, 4, Graphics.TOP | Graphics.HCENTER);

        // Rows count from 0 whatever first is, so with Continue hidden "Free play" is row 0 at y
        // 30 and is picked by menuSelection 1.
        for (int i = first; i < items.length; i++)
        {
            int row = i - first;
            boolean selected = menuSelection == row + 1;

            drawPanel(g, 22, 30 + row * 15, 90, 13, selected ? 4504318 : 0,
                      selected ? 0xFFFFFF : 10329760);
            g.setColor(selected ? 0 : 0xFFFFFF);
            g.drawString(items[i], 67, 31 + row * 15, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void mainMenuKey(int key)
    {
        int first = firstMainItem();
        int count = Strings.mainMenuLabels[language - 1].length - first;

        switch (key)
        {
            case 2:
            case 12:
                // Wraps round: with Continue hidden count is 4, so Up on row 1 selects row 4,
                // Exit.
                menuSelection = (byte) (menuSelection > 1 ? menuSelection - 1 : count);

                break;

            case 8:
            case 18:
                menuSelection = (byte) (menuSelection < count ? menuSelection + 1 : 1);

                break;

            case 5:
            case 10:
                // Maps the row back to a label index, e.g. with first 1 row 1 gives item 1 (mode
                // 1) and row 4 gives item 4 (Exit).
                int item = first + menuSelection - 1;

                if (item == 0)
                {
                    if (running)
                    {
                        // PuzzleScreen's next update reopens its pause menu
                        clearScreen();
                        setScreen(3);
                    }
                    else
                    {
                        continued = true;
                        // The saved score is put back before startMode, which reads continued to
                        // pick the saved world.
                        puzzle.score = savedScore;
                        startMode(2);
                    }
                }
                else if (item < 4)
                {
                    continued = false;
                    startMode(item);
                }
                else
                {
                    alive = false;
                    midlet.notifyDestroyed();
                }

                break;
        }
    }

    /**
     * Mode 1 plays a random world and level, mode 2 world 1 (or the saved world when continued)
     * with a random level, mode 3 the open world's first level not collected.
     */
    private void startMode(int mode)
    {
        int world = continued ? savedWorld : 1;
        // E.g. nextInt 37 gives 37 % 10 + 1 = 8.
        int level = Math.abs(RANDOM.nextInt()) % 10 + 1;

        if (mode == 1)
        {
            world = Math.abs(RANDOM.nextInt()) % 10 + 1;
        }
        else if (mode == 3)
        {
            for (int i = 9; i >= 0; i--)
            {
                if (worldStatus[i] == 1)
                {
                    world = i + 1;
                }
            }

            level = 1;

            // Stops at the first level not collected, e.g. {1, 1, 0, ...} gives level 3; when
            // levels 1 to 9 are all collected it stops at 10.
            while ((level < 10) && (collected[level - 1] == 1))
            {
                level++;
            }
        }

        puzzle.mode = (byte) mode;
        puzzle.world = world;
        puzzle.loadLevel(level);
        // The next update enters state 41 and runs startLevel
        puzzle.state = -1;
        puzzle.nextState = 41;
        running = true;
        clearScreen();
        setScreen(3);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int key = KeyMapper.mapKeyCode(keyCode);

        // Puzzle screens get every mapped key; on the text screens key 5 returns to the main menu
        // and the other keys turn pages.
        if ((screen == 1) || (screen == 3))
        {
            puzzle.onKeyPressed(key);
        }
        else if (screen == 4)
        {
            mainMenuKey(key);
        }
        else if (key == 5)
        {
            showMainMenu();
        }
        else
        {
            forwardKey(key);
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only the puzzle screens use releases.
        if ((screen == 1) || (screen == 3))
        {
            puzzle.onKeyReleased(KeyMapper.mapKeyCode(keyCode));
        }
    }

    /**
     * Saves the progress. Event 3 (mode 2) also keeps the run for Continue: its world plus value
     * and its score.
     */
    void recordEvent(int event, int value)
    {
        if (event == 3)
        {
            // E.g. world 1 with value 1 keeps world 2, where Continue starts mode 2.
            savedWorld = puzzle.world + value;
            savedScore = puzzle.score;
        }

        // Every event saves, whatever its number.
        saveProgress();
    }

    private void loadProgress()
    {
        try
        {
            // The store is created when absent, so a first start reads nothing and keeps the
            // defaults.
            RecordStore store = RecordStore.openRecordStore(GameConstants.APP_NAME, true);

            if (store.getNumRecords() > 0)
            {
                // The layout must match saveProgress: an int, two 10-byte arrays, then three ints,
                // 36 bytes in all. readFully fills the arrays to their whole length, so they must
                // stay 10 long.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                bestScores[0] = in.readInt();
                in.readFully(worldStatus);
                in.readFully(collected);
                collectedCount = in.readInt();
                savedWorld = in.readInt();
                savedScore = in.readInt();
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // No readable record: the progress starts anew
        }
    }

    private void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bestScores[0]);
            out.write(worldStatus);
            out.write(collected);
            out.writeInt(collectedCount);
            out.writeInt(savedWorld);
            out.writeInt(savedScore);

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(GameConstants.APP_NAME, true);

            // The first save adds the record, which becomes record 1 in the new store; each later
            // save overwrites record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // The progress of this session stays in memory only
        }
    }
}
