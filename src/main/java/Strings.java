/**
 * The game's texts, one entry a language, indexed by Game.language - 1. English is the only
 * language. "/n" starts a new line and "/p" a new page (see TextPaginator).
 */
public final class Strings
{
    private static final String KEYS = "4 6: pick a piece/nSelect: take, drop/nArrows: move it/n"
        + "1 3: turn it/p*: put it back/n#: clear the board/nLeft soft key: menu/nSelect: start";

    /** Intro of each mode, shown over the board the first time the mode starts */
    public static final String[][] startMessages = {
        {
            "Free play/nLevels from any world. Fill the outline with all seven pieces./p" + KEYS,
            "Time race/nWorlds 1 to 10 in turn. The time left adds to the score./p" + KEYS,
            "Quest/nTen levels of the open world open the next one./p" + KEYS
        }
    };

    /** Pause menu: resume, quit, main menu */
    public static final String[][] menuLabels = {{"Resume", "Quit", "Main menu"}};

    /** Main menu: Continue, the modes 1 to 3, Exit */
    public static final String[][] mainMenuLabels = {
        {"Continue", "Free play", "Time race", "Quest", "Exit"}
    };

    /** Row 0 names mode 2 and row 1 mode 3 (PuzzleScreen reads [mode / 3]) */
    public static final String[][] modeNames = {{"Race"}, {"Quest"}};

    public static final String[] timeUpText = {"Time is up!"};

    public static final String[] confirmText = {"Quit the game?"};

    public static final String[] yesText = {"Yes"};

    public static final String[] noText = {"No"};

    public static final String[] resumeText = {"Continue"};

    public static final String[] exitText = {"Exit"};

    public static final String[] timeLabel = {"Time"};

    public static final String[] levelLabel = {"Level"};

    /** Screen 6, when the level counted */
    public static final String[] levelCountedText = {"Level collected!/n/nSelect: main menu"};

    /** Screen 6, when the level finished the world */
    public static final String[] worldFinishedText = {"World finished! The next world is open./n/nSelect: main menu"};

    /** Screen 7; the score follows */
    public static final String[] gameOverText = {"All worlds done!/nSelect: main menu/nScore: "};

    /** Screen 10; the score follows */
    public static final String[] newBestText = {"New best score!/nSelect: main menu/nScore: "};
}
