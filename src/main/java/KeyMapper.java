/**
 * Turns raw device key codes and the digit, '*' and '#' characters into small action numbers, and
 * holds the 128 by 128 screen size that TextPaginator lays text out for.
 */
public final class KeyMapper {

    /*
	 *
	 * 映射按键代码
	 *
	 */

    // 屏幕尺寸
      public static final int SCREEN_WIDTH = 128;
      public static final int SCREEN_HEIGHT = 128;

	public static int mapKeyCode(int code) {
        switch (code){
            case -20:case 20:
                // The ±20 codes depend on Game.selectKeyCode: with -5 they give 5, matching the -5
                // case; otherwise they give 10, matching -6 and 21.
                if (Game.selectKeyCode == -5) {
                    return 5;
                }
                return 10;
            case -7:case 22:
                return 3;
            case -6:case 21:
                return 10;
            case -5:
                return 5;
            case -4:
                return 6;
            case -3:
                return 4;
            case -2:
                return 8;
            case -1:
                return 2;
            case '#':
                return 21;
            case '*':
                return 20;
            case '1':case '2':case '3':case '4':case '5':
            case '6':case '7':case '8':case '9':
                // '1' gives 11 and '9' gives 19, so with '*' at 20 and '#' at 21 the results run
                // from 11 to 21 without a gap. Any code not listed yields -100.
                return 11 + (code - '1');
            default:
                return -100;
        }
	}

}
