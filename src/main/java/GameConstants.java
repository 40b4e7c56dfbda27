/**
 * Collects shared byte, int and String constants and two lookup tables; every field is static
 * final. Several values line up with KeyMapper.mapKeyCode: the KEY_*_CODE bytes are raw codes it
 * switches on, and the ITEM_* bytes repeat its results.
 */
public final class GameConstants {
    // ==================== 输入按键代码 ====================
    // 系统预定义按键码
    public static final byte KEY_UP_CODE = -2;
    /**
     * Together with KEY_UP_CODE, these match cases in KeyMapper.mapKeyCode, which turns -2 into 8,
     * -3 into 4, -4 into 6, -5 into 5 and -7 into 3.
     */
    public static final byte KEY_DOWN_CODE = -3;
    public static final byte KEY_LEFT_CODE = -4;
    public static final byte KEY_RIGHT_CODE = -5;
    public static final byte KEY_FIRE_CODE = -7;
    
    public static final byte LEVEL_3 = 3;
    public static final byte LEVEL_4 = 4;
    public static final byte LEVEL_5 = 5;
    public static final byte LEVEL_6 = 6;
    public static final byte LEVEL_7 = 7;
    public static final byte LEVEL_8 = 8;
    public static final byte LEVEL_10 = 10;
    public static final byte LEVEL_11 = 11;
    public static final byte LEVEL_12 = 12;
    
    public static final byte CHAR_40 = 40;
    public static final byte CHAR_41 = 41;
    public static final byte CHAR_42 = 42;
    public static final byte CHAR_43 = 43;
    public static final byte CHAR_44 = 44;
    public static final byte CHAR_45 = 45;
    public static final byte CHAR_46 = 46;
    public static final byte CHAR_47 = 47;
    public static final byte CHAR_48 = 48;
    public static final byte CHAR_49 = 49;
    public static final byte CHAR_52 = 52;
    public static final byte CHAR_50 = 50;
    public static final byte CHAR_51 = 51;
    /**
     * Has the same value as CHAR_52, so a switch that uses these constants as case labels cannot
     * list both.
     */
    public static final byte CHAR_52_ALT = 52;
    
    // ==================== 映射后的按键值 ====================
    public static final byte ITEM_2 = 2;
    /**
     * Together with ITEM_2, these cover exactly the results KeyMapper.mapKeyCode can give apart
     * from -100: 2 to 6, 8, 10 and 11 to 21.
     */
    public static final byte ITEM_4 = 4;
    public static final byte ITEM_6 = 6;
    public static final byte ITEM_8 = 8;
    public static final byte ITEM_10 = 10;
    public static final byte ITEM_3 = 3;
    public static final byte ITEM_5 = 5;
    public static final byte ITEM_11 = 11;
    public static final byte ITEM_12 = 12;
    public static final byte ITEM_13 = 13;
    public static final byte ITEM_14 = 14;
    public static final byte ITEM_15 = 15;
    public static final byte ITEM_16 = 16;
    public static final byte ITEM_17 = 17;
    public static final byte ITEM_18 = 18;
    public static final byte ITEM_19 = 19;
    public static final byte ITEM_20 = 20;
    public static final byte ITEM_21 = 21;
    /**
     * Equals ITEM_5, so the switch-label rule for CHAR_52_ALT applies here as well.
     */
    public static final byte ITEM_5_ALT = 5;
    
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;

    public static final String[] LEVEL_NAMES = {""};

    public static final byte MODE_5 = 5;

    public static final int TOTAL_SCORE = 200;

    /** 应用程序名称 */
    public static final String APP_NAME = "tangram";

    /**
     * These aliases are defined from the originals, so editing MODE_1, MODE_2 or MODE_3 changes
     * them too. As compile-time constants they are inlined into the classes that use them, and
     * those classes must be rebuilt after an edit.
     */
    public static final byte MODE_1_ALT = MODE_1;
    public static final byte MODE_2_ALT = MODE_2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_3_ALT = MODE_3;

    public static final byte STATE_4 = 23;
    public static final byte TIME_24 = 24;
    public static final byte LIMIT_75 = 75;
    public static final byte DEFAULT_VALUE_13 = 13;

    /**
     * Mode 2's time in seconds for each world, in descending order from 420 down to 45.
     */
    public static final int[] TIME_TABLE = {420, 360, 300, 240, 180, 135, 105, 75, 60, 45};

    /**
     * Seven entries that never increase, from 36 down to 18. As bytes, each must stay within -128
     * to 127.
     */
    public static final byte[] SIZE_TABLE = {36, 36, 27, 24, 18, 18, 18};
}
