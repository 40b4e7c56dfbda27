/**
 * Models one puzzle piece. Its type and variant pick one of thirty shared shape tables, and
 * loadShape copies that table's width, height and turning cell into the piece. move shifts the
 * piece one cell in a stored direction while keeping the whole table on the PuzzleScreen board.
 * The constructor sets type, variant 1, status 0 and the position, then calls loadShape, so a new
 * piece is ready at once. After changing variant, callers must call loadShape for grid, cols, rows
 * and the pivot to follow. Callers set a direction with setMoveCode and then call move, which
 * reuses that direction on every call until it is changed.
 */
public final class ShapeModel {

    /**
     * Picks the table family in loadShape: types 1 and 2 share one family, and types 6 and 7 share
     * another. A value outside 1 to 7 matches no case.
     */
    public byte type;
    public byte variant;	            // 形状变体索引
    /**
     * x and y count board cells: move compares them with PuzzleScreen.COLUMNS and ROWS and steps
     * them by one.
     */
    public byte x;                      // 当前X坐标
    public byte y;                      // 当前Y坐标
    /**
     * In this class cols and rows are set only at the end of loadShape, from grid itself, so they
     * stay in step with the current table.
     */
    public byte cols;                    // 形状宽度（列数）
    public byte rows;                   // 形状高度（行数）
    /**
     * Read only by move. It keeps its value between calls, so each further move runs in the same
     * direction; while it is still the default 0, move does nothing.
     */
    private byte moveCode;               // 移动状态码
    public byte status;			// 0 in its slot, 1 held, 2 on the board
    
    // 形状网格数据（二维数组）
    public byte[][] grid;

    /**
     * The cell of the table that stays in place when the piece turns (see PuzzleScreen.clampPiece).
     * They are assigned beside grid, not derived from it, so editing a table does not update them.
     */
    public byte pivotX;
    public byte pivotY;

    /* 形状定义表（每种类型按变体选用不同的表）
     * 数值说明：
     * 0 - 空位
     * 1,2,3,4 - 斜边块（不同朝向）
     * 5 - 方形块
     */
    public static final byte[][] shapeTable1 = {
        new byte[]{0, 0, 0, 1},
        new byte[]{0, 0, 1, 5},
        new byte[]{0, 1, 5, 5},
        new byte[]{1, 5, 5, 5}
    };
    /**
     * Types 6 and 7 use tables 1 to 8, in variant order. Square 4×4 tables alternate with 3×6 and
     * 6×3 ones. Each step moves the filled right-angle corner one eighth turn clockwise on screen:
     * bottom-right in table 1, bottom centre in table 2, bottom-left in table 3, left in table 4,
     * top-left in table 5, top in table 6, top-right in table 7 and right in table 8.
     */
    public static final byte[][] shapeTable2 = {
        new byte[]{3, 5, 5, 5, 5, 4},
        new byte[]{0, 3, 5, 5, 4, 0},
        new byte[]{0, 0, 3, 4, 0, 0}
    };
    public static final byte[][] shapeTable3 = {
        new byte[]{2, 0, 0, 0},
        new byte[]{5, 2, 0, 0},
        new byte[]{5, 5, 2, 0},
        new byte[]{5, 5, 5, 2}
    };
    public static final byte[][] shapeTable4 = {
        new byte[]{0, 0, 1},
        new byte[]{0, 1, 5},
        new byte[]{1, 5, 5},
        new byte[]{3, 5, 5},
        new byte[]{0, 3, 5},
        new byte[]{0, 0, 3}
    };
    public static final byte[][] shapeTable5 = {
        new byte[]{5, 5, 5, 4},
        new byte[]{5, 5, 4, 0},
        new byte[]{5, 4, 0, 0},
        new byte[]{4, 0, 0, 0}
    };
    public static final byte[][] shapeTable6 = {
        new byte[]{0, 0, 1, 2, 0, 0},
        new byte[]{0, 1, 5, 5, 2, 0},
        new byte[]{1, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable7 = {
        new byte[]{3, 5, 5, 5},
        new byte[]{0, 3, 5, 5},
        new byte[]{0, 0, 3, 5},
        new byte[]{0, 0, 0, 3}
    };
    public static final byte[][] shapeTable8 = {
        new byte[]{2, 0, 0},
        new byte[]{5, 2, 0},
        new byte[]{5, 5, 2},
        new byte[]{5, 5, 4},
        new byte[]{5, 4, 0},
        new byte[]{4, 0, 0}
    };
    /**
     * Type 4 uses tables 9 to 16, which repeat the eight turns of tables 1 to 8 at 6 cells on a
     * side. Table 9, for example, is table 1 with two more rows and columns, and table 10 is table
     * 2 grown to 4×8.
     */
    public static final byte[][] shapeTable9 = {
        new byte[]{0, 0, 0, 0, 0, 1},
        new byte[]{0, 0, 0, 0, 1, 5},
        new byte[]{0, 0, 0, 1, 5, 5},
        new byte[]{0, 0, 1, 5, 5, 5},
        new byte[]{0, 1, 5, 5, 5, 5},
        new byte[]{1, 5, 5, 5, 5, 5}
    };
    public static final byte[][] shapeTable10 = {
        new byte[]{3, 5, 5, 5, 5, 5, 5, 4},
        new byte[]{0, 3, 5, 5, 5, 5, 4, 0},
        new byte[]{0, 0, 3, 5, 5, 4, 0, 0},
        new byte[]{0, 0, 0, 3, 4, 0, 0, 0}
    };
    public static final byte[][] shapeTable11 = {
        new byte[]{2, 0, 0, 0, 0, 0},
        new byte[]{5, 2, 0, 0, 0, 0},
        new byte[]{5, 5, 2, 0, 0, 0},
        new byte[]{5, 5, 5, 2, 0, 0},
        new byte[]{5, 5, 5, 5, 2, 0},
        new byte[]{5, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable12 = {
        new byte[]{0, 0, 0, 1},
        new byte[]{0, 0, 1, 5},
        new byte[]{0, 1, 5, 5},
        new byte[]{1, 5, 5, 5},
        new byte[]{3, 5, 5, 5},
        new byte[]{0, 3, 5, 5},
        new byte[]{0, 0, 3, 5},
        new byte[]{0, 0, 0, 3}
    };
    public static final byte[][] shapeTable13 = {
        new byte[]{5, 5, 5, 5, 5, 4},
        new byte[]{5, 5, 5, 5, 4, 0},
        new byte[]{5, 5, 5, 4, 0, 0},
        new byte[]{5, 5, 4, 0, 0, 0},
        new byte[]{5, 4, 0, 0, 0, 0},
        new byte[]{4, 0, 0, 0, 0, 0}
    };
    public static final byte[][] shapeTable14 = {
        new byte[]{0, 0, 0, 1, 2, 0, 0, 0},
        new byte[]{0, 0, 1, 5, 5, 2, 0, 0},
        new byte[]{0, 1, 5, 5, 5, 5, 2, 0},
        new byte[]{1, 5, 5, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable15 = {
        new byte[]{3, 5, 5, 5, 5, 5},
        new byte[]{0, 3, 5, 5, 5, 5},
        new byte[]{0, 0, 3, 5, 5, 5},
        new byte[]{0, 0, 0, 3, 5, 5},
        new byte[]{0, 0, 0, 0, 3, 5},
        new byte[]{0, 0, 0, 0, 0, 3}
    };
    public static final byte[][] shapeTable16 = {
        new byte[]{2, 0, 0, 0},
        new byte[]{5, 2, 0, 0},
        new byte[]{5, 5, 2, 0},
        new byte[]{5, 5, 5, 2},
        new byte[]{5, 5, 5, 4},
        new byte[]{5, 5, 4, 0},
        new byte[]{5, 4, 0, 0},
        new byte[]{4, 0, 0, 0}
    };
    /**
     * Types 1 and 2 use tables 17 to 24, which repeat the same eight turns at 8 cells on a side.
     * The diagonal turns grow to 6×12 and 12×6.
     */
    public static final byte[][] shapeTable17 = {
        new byte[]{0, 0, 0, 0, 0, 0, 0, 1},
        new byte[]{0, 0, 0, 0, 0, 0, 1, 5},
        new byte[]{0, 0, 0, 0, 0, 1, 5, 5},
        new byte[]{0, 0, 0, 0, 1, 5, 5, 5},
        new byte[]{0, 0, 0, 1, 5, 5, 5, 5},
        new byte[]{0, 0, 1, 5, 5, 5, 5, 5},
        new byte[]{0, 1, 5, 5, 5, 5, 5, 5},
        new byte[]{1, 5, 5, 5, 5, 5, 5, 5}
    };
    public static final byte[][] shapeTable18 = {
        new byte[]{3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4},
        new byte[]{0, 3, 5, 5, 5, 5, 5, 5, 5, 5, 4, 0},
        new byte[]{0, 0, 3, 5, 5, 5, 5, 5, 5, 4, 0, 0},
        new byte[]{0, 0, 0, 3, 5, 5, 5, 5, 4, 0, 0, 0},
        new byte[]{0, 0, 0, 0, 3, 5, 5, 4, 0, 0, 0, 0},
        new byte[]{0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0, 0}
    };
    public static final byte[][] shapeTable19 = {
        new byte[]{2, 0, 0, 0, 0, 0, 0, 0},
        new byte[]{5, 2, 0, 0, 0, 0, 0, 0},
        new byte[]{5, 5, 2, 0, 0, 0, 0, 0},
        new byte[]{5, 5, 5, 2, 0, 0, 0, 0},
        new byte[]{5, 5, 5, 5, 2, 0, 0, 0},
        new byte[]{5, 5, 5, 5, 5, 2, 0, 0},
        new byte[]{5, 5, 5, 5, 5, 5, 2, 0},
        new byte[]{5, 5, 5, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable20 = {
        new byte[]{0, 0, 0, 0, 0, 1},
        new byte[]{0, 0, 0, 0, 1, 5},
        new byte[]{0, 0, 0, 1, 5, 5},
        new byte[]{0, 0, 1, 5, 5, 5},
        new byte[]{0, 1, 5, 5, 5, 5},
        new byte[]{1, 5, 5, 5, 5, 5},
        new byte[]{3, 5, 5, 5, 5, 5},
        new byte[]{0, 3, 5, 5, 5, 5},
        new byte[]{0, 0, 3, 5, 5, 5},
        new byte[]{0, 0, 0, 3, 5, 5},
        new byte[]{0, 0, 0, 0, 3, 5},
        new byte[]{0, 0, 0, 0, 0, 3}
    };
    public static final byte[][] shapeTable21 = {
        new byte[]{5, 5, 5, 5, 5, 5, 5, 4},
        new byte[]{5, 5, 5, 5, 5, 5, 4, 0},
        new byte[]{5, 5, 5, 5, 5, 4, 0, 0},
        new byte[]{5, 5, 5, 5, 4, 0, 0, 0},
        new byte[]{5, 5, 5, 4, 0, 0, 0, 0},
        new byte[]{5, 5, 4, 0, 0, 0, 0, 0},
        new byte[]{5, 4, 0, 0, 0, 0, 0, 0},
        new byte[]{4, 0, 0, 0, 0, 0, 0, 0}
    };
    public static final byte[][] shapeTable22 = {
        new byte[]{0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0},
        new byte[]{0, 0, 0, 0, 1, 5, 5, 2, 0, 0, 0, 0},
        new byte[]{0, 0, 0, 1, 5, 5, 5, 5, 2, 0, 0, 0},
        new byte[]{0, 0, 1, 5, 5, 5, 5, 5, 5, 2, 0, 0},
        new byte[]{0, 1, 5, 5, 5, 5, 5, 5, 5, 5, 2, 0},
        new byte[]{1, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable23 = {
        new byte[]{3, 5, 5, 5, 5, 5, 5, 5},
        new byte[]{0, 3, 5, 5, 5, 5, 5, 5},
        new byte[]{0, 0, 3, 5, 5, 5, 5, 5},
        new byte[]{0, 0, 0, 3, 5, 5, 5, 5},
        new byte[]{0, 0, 0, 0, 3, 5, 5, 5},
        new byte[]{0, 0, 0, 0, 0, 3, 5, 5},
        new byte[]{0, 0, 0, 0, 0, 0, 3, 5},
        new byte[]{0, 0, 0, 0, 0, 0, 0, 3}
    };
    public static final byte[][] shapeTable24 = {
        new byte[]{2, 0, 0, 0, 0, 0},
        new byte[]{5, 2, 0, 0, 0, 0},
        new byte[]{5, 5, 2, 0, 0, 0},
        new byte[]{5, 5, 5, 2, 0, 0},
        new byte[]{5, 5, 5, 5, 2, 0},
        new byte[]{5, 5, 5, 5, 5, 2},
        new byte[]{5, 5, 5, 5, 5, 4},
        new byte[]{5, 5, 5, 5, 4, 0},
        new byte[]{5, 5, 5, 4, 0, 0},
        new byte[]{5, 5, 4, 0, 0, 0},
        new byte[]{5, 4, 0, 0, 0, 0},
        new byte[]{4, 0, 0, 0, 0, 0}
    };
    /**
     * Type 3 uses tables 25 to 28, giving only four variants, sized 4×8, 3×9, 8×4 and 9×3.
     */
    public static final byte[][] shapeTable25 = {
        new byte[]{0, 0, 0, 1, 5, 5, 5, 4},
        new byte[]{0, 0, 1, 5, 5, 5, 4, 0},
        new byte[]{0, 1, 5, 5, 5, 4, 0, 0},
        new byte[]{1, 5, 5, 5, 4, 0, 0, 0}
    };
    public static final byte[][] shapeTable26 = {
        new byte[]{3, 5, 5, 5, 5, 5, 2, 0, 0},
        new byte[]{0, 3, 5, 5, 5, 5, 5, 2, 0},
        new byte[]{0, 0, 3, 5, 5, 5, 5, 5, 2}
    };
    public static final byte[][] shapeTable27 = {
        new byte[]{2, 0, 0, 0},
        new byte[]{5, 2, 0, 0},
        new byte[]{5, 5, 2, 0},
        new byte[]{5, 5, 5, 2},
        new byte[]{3, 5, 5, 5},
        new byte[]{0, 3, 5, 5},
        new byte[]{0, 0, 3, 5},
        new byte[]{0, 0, 0, 3}
    };
    public static final byte[][] shapeTable28 = {
        new byte[]{0, 0, 1},
        new byte[]{0, 1, 5},
        new byte[]{1, 5, 5},
        new byte[]{5, 5, 5},
        new byte[]{5, 5, 5},
        new byte[]{5, 5, 5},
        new byte[]{5, 5, 4},
        new byte[]{5, 4, 0},
        new byte[]{4, 0, 0}
    };
    /**
     * Type 5 has two variants: this solid 4×4 block, and the 6×6 diamond in table 30.
     */
    public static final byte[][] shapeTable29 = {
        new byte[]{5, 5, 5, 5},
        new byte[]{5, 5, 5, 5},
        new byte[]{5, 5, 5, 5},
        new byte[]{5, 5, 5, 5}
    };
    public static final byte[][] shapeTable30 = {
        new byte[]{0, 0, 1, 2, 0, 0},
        new byte[]{0, 1, 5, 5, 2, 0},
        new byte[]{1, 5, 5, 5, 5, 2},
        new byte[]{3, 5, 5, 5, 5, 4},
        new byte[]{0, 3, 5, 5, 4, 0},
        new byte[]{0, 0, 3, 4, 0, 0}
    };

    // 构造函数：创建指定类型的形状
    public ShapeModel(byte shapeType, byte startX, byte startY) {
        // type and variant are set before loadShape runs, because loadShape switches on both.
        type = shapeType;
        variant = 1;	// 默认使用第一个变体
        setStatus((byte) 0); // 默认状态 0
        // The start position is stored as given, with no check against the board; only the later
        // steps made by move are bounded.
        setPosition(startX, startY);// 设置初始位置
        loadShape();                // 加载形状数据
    }

    // 设置状态
    public void setStatus(byte newStatus) {
        status = newStatus;
    }

    // 设置位置
    public void setPosition(byte posX, byte posY) {
        x = posX;
        y = posY;
    }

    // 设置移动状态码
    public void setMoveCode(byte moveType) {
        // Only stores the code; nothing moves until move is called.
        moveCode = moveType;
    }

    // 游戏逻辑：按移动状态码移动形状，不越出 25 列 × 22 行的范围
    public void move() {
        // Codes 2, 4, 6 and 8 match results of KeyMapper.mapKeyCode. Any other code, including the
        // default 0, leaves the piece where it is.
        switch (moveCode) {
            case 2:
                if (y > 0) {
                    y--; // 上方向移动（Y减小）
                }
                break;

            case 4:
                if (x > 0) {
                    x--; // 左方向移动（X减小）
                }
                break;

            case 6:
                // The right and bottom tests keep the whole table on the board, so after a step x
                // + cols is at most PuzzleScreen.COLUMNS (and y + rows at most ROWS). For example,
                // with cols 8, x stops at COLUMNS - 8, while left and up stop at 0.
                if (x + cols < PuzzleScreen.COLUMNS) {
                    x++; // 右方向移动（X增大）
                }
                break;

            case 8:
                if (y + rows < PuzzleScreen.ROWS) {
                    y++; // 下方向移动（Y增大）
                }
                break;
        }
    }

    // 加载形状数据（根据类型和变体）
    public void loadShape() {
        // A type or variant with no case leaves grid at its old table. On the constructor's call
        // grid is still null, so reading grid[0] below then throws a NullPointerException. Valid
        // variants are 1 to 8 for types 1, 2, 4, 6 and 7, 1 to 4 for type 3, and 1 to 2 for type
        // 5.
        switch (type) {
            case 1:
            case 2:
                // 根据变体加载不同形状
                switch (variant) {
                    case 1:
                        grid = shapeTable17;
                        // Each pivot is written by hand for its table. For the 8×8 table 17 it is
                        // 5, 5; for table 18, with 6 rows of 12, it is 6, 2.
                        pivotX = 5;
                        pivotY = 5;
                        break;
			case 2:
                        grid = shapeTable18;
                        pivotX = 6;
                        pivotY = 2;
                        break;
			case 3:
                        grid = shapeTable19;
                        pivotX = 3;
                        pivotY = 5;
                        break;
			case 4:
                        grid = shapeTable20;
                        pivotX = 3;
                        pivotY = 6;
                        break;
			case 5:
                        grid = shapeTable21;
                        pivotX = 2;
                        pivotY = 3;
                        break;
                    case 6:
                        grid = shapeTable22;
                        pivotX = 6;
                        pivotY = 3;
                        break;
			case 7:
                        grid = shapeTable23;
                        pivotX = 5;
                        pivotY = 3;
                        break;
			case 8:
                        grid = shapeTable24;
                        pivotX = 2;
                        pivotY = 6;
                        break;
                }
                break;

            case 3:
                switch (variant) {
                    case 1:
                        grid = shapeTable25;
                        pivotX = 4;
                        pivotY = 2;
                        break;
			case 2:
                        grid = shapeTable26;
                        pivotX = 4;
                        pivotY = 1;
                        break;
                    case 3:
                        grid = shapeTable27;
                        pivotX = 2;
                        pivotY = 4;
                        break;
			case 4:
                        grid = shapeTable28;
                        pivotX = 2;
                        pivotY = 4;
                        break;
                }
                break;

            // Type 4 walks its tables in the same turn order as types 6 and 7, so variant n has
            // the same orientation at every size.
            case 4:
                switch (variant) {
                    case 1:
                        grid = shapeTable9;
                        pivotX = 3;
                        pivotY = 3;
                        break;
			case 2:
                        grid = shapeTable10;
                        pivotX = 4;
                        pivotY = 1;
                        break;
			case 3:
                        grid = shapeTable11;
                        pivotX = 2;
                        pivotY = 3;
                        break;
			case 4:
                        grid = shapeTable12;
                        pivotX = 2;
                        pivotY = 4;
                        break;
			case 5:
                        grid = shapeTable13;
                        pivotX = 2;
                        pivotY = 2;
                        break;
                    case 6:
                        grid = shapeTable14;
                        pivotX = 4;
                        pivotY = 2;
                        break;
			case 7:
                        grid = shapeTable15;
                        pivotX = 3;
                        pivotY = 2;
                        break;
			case 8:
                        grid = shapeTable16;
                        pivotX = 1;
                        pivotY = 4;
                        break;
                }
                break;

            case 5:
                switch (variant) {
                    case 1:
                        grid = shapeTable29;
                        pivotX = 2;
                        pivotY = 2;
                        break;
                    case 2:
                        grid = shapeTable30;
                        pivotX = 3;
                        pivotY = 3;
                        break;
                }
                break;

            // Types 6 and 7 load identical tables, so pieces of these two types differ only in
            // their fields, not in shape.
            case 6:
            case 7:
                switch (variant) {
                    case 1:
                        grid = shapeTable1;
                        pivotX = 2;
                        pivotY = 2;
                        break;
			case 2:
                        grid = shapeTable2;
                        pivotX = 3;
                        pivotY = 1;
                        break;
			case 3:
                        grid = shapeTable3;
                        pivotX = 1;
                        pivotY = 2;
                        break;
			case 4:
                        grid = shapeTable4;
                        pivotX = 1;
                        pivotY = 3;
                        break;
			case 5:
                        grid = shapeTable5;
                        pivotX = 1;
                        pivotY = 1;
                        break;
                    case 6:
                        grid = shapeTable6;
                        pivotX = 3;
                        pivotY = 1;
                        break;
			case 7:
                        grid = shapeTable7;
                        pivotX = 2;
                        pivotY = 1;
                        break;
			case 8:
                        grid = shapeTable8;
                        pivotX = 1;
                        pivotY = 3;
                        break;
                }
                break;
        }

        // 更新形状尺寸
        cols = (byte) grid[0].length;
        // x and y are left unchanged, so a larger table can now reach past the right or bottom
        // edge until the position is adjusted.
        rows = (byte) grid.length;
    }
}
