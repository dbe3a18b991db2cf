/*
 * Runs a chess game as a MIDlet. startApp builds the canvas and then stays inside startGame, which
 * loads images and the opening book behind a progress bar, then loops over a menu until the pound
 * key fades the screen and destroys the MIDlet. From the menu a select key enters playGame. Each
 * of its frames either searches through prepareMove, executeComputerMove and computeBestMove, or
 * collects a from and a to square with selectSquare and passes them to applyUserMove. After each
 * move, the board arrays saved before it are diffed against the new ones so the moved piece can
 * slide across. Drawing and input share fields such as direction, turnSide, frameCounter and
 * moveAborted. Sprite positions given to drawBobAt and drawBobCentered are pixels times 100, as
 * the paired drawText calls at x 38 and 3800 show.
 */
package lanrator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet {

    /**
     * Passed as the last argument of every projectPoint call. Its only writes in this class set it
     * to 0, once per selectSquare frame.
     */
    int angle = 0;

    /**
     * Passed by selectSquare as drawBoard's drawPanel flag, so 1 draws the HUD below the board and
     * 0 leaves it out.
     */
    public int showPanel = 1;

    /**
     * Vertical offset, in the same pixels-times-100 units, added to the board picture and to every
     * board sprite. playGame sets it to minY * 50, which is half of minY in pixels: minY 20 gives
     * 1000, a 10 pixel shift.
     */
    public int baseY = 0;

    // 双方棋子图样编号(1-4)

    public int whiteType = 3;

    /**
     * Image set number for each side, cycled from 1 to 4 by keys 3 and 1 in the menu.
     * loadPieceImages turns it into the folder /pics/type_0N, so 4 loads from /pics/type_04.
     */
    public int blackType = 4;

    public int gridSize = 10;

    public int cellSize = 30;

    /**
     * A piece sprite lives at slot pieceIndexBase + colour * 8 + piece code, so each colour owns
     * its own block of eight slots and colour 1 starts at 48.
     */
    public int pieceIndexBase = 40; // 棋子图片编号基准

    /**
     * Cursor, shadow, menu and HUD sprites are loaded by loadSpriteImages at this base plus 1 to
     * 17.
     */
    public int imageIndexBase = 200;  // 界面图片编号基准

    /**
     * The board picture sits in slot boardImageIndex + 1, which is 101.
     */
    public int boardImageIndex = 100; // 棋盘图片编号基准

    /**
     * Snapshot of game.pieces, indexed rank * 8 + file, taken each playGame frame before a move is
     * made. animateMove diffs it with the new board, and animateSlide draws the resting pieces
     * from it.
     */
    public int[] boardPieces;   // 上一步时每格棋子种类

    /**
     * Snapshot of game.colors with the same indexing. findFromSquare and findToSquare compare it
     * square by square with the new colours.
     */
    public int[] boardColors; // 上一步时每格棋子颜色

    /**
     * playGame starts it at game.black and flips it with 1 - turnSide after each completed move.
     * The value 0 is read as white to move, and it also picks the colour block for the HUD king
     * and the promotion icons.
     */
    int turnSide = 0;  // 回合方

    /**
     * computeBestMove copies the depth reached and the target depth here before each deepening
     * step, so drawHud can draw the thinking bar. At depth 2 of 4 on a 176 pixel screen the bar
     * fills (176 - 60) * 2 / 4 = 58 pixels.
     */
    int searchDepth = 0;  // 当前搜索深度

    int searchMaxDepth = 0;   // 最大搜索深度

    /**
     * Either 1 or -1. A value of -1 mirrors the board by projecting file 7 - f and rank 7 - r,
     * reverses the far-to-near drawing order, and inverts the cursor steps so each arrow still
     * moves the cursor the same way on screen.
     */
    int direction = 1;            // 视角方向

    public boolean started = false;  // 已初始化标志

    public int sleepCount = 0;

    private Display display;     // 显示对象

    public ChessCanvas canvas;   // 游戏界面

    private Registration registration;        // 注册

    int hintCount = 0;

    int dirty = 0;

    /**
     * Loading bar state. drawLoadingScreen advances progressStep by one per call and caps it at
     * progressMax. loadOpeningBook uses its own 12-step scale, and startGame then restarts the bar
     * at 6 steps.
     */
    int progressMax = 0;   // 进度最大

    int progressStep = 0;     // 进度步

    int lastKey = 0;

    int sideFlag = 0;

    int lastMove = 0;

    int tickCounter = 0;

    int hoverCount = 0;

    int waitCounter = 0;

    int scoreBase = 0;

    long timeoutMillis = 300000L;

    long startTime = 0;

    long lastTime = 0;

    long frameStart = 0;

    long elapsedTime = 0L;

    long pauseStart = 0L;

    long deadline = 0L;

    /**
     * After the increment and wrap in each loop it runs from 0 to 10. The frameCounter > 5 tests
     * used for blinking therefore show an item in 5 frames out of every 11.
     */
    int frameCounter = 0;         // 帧计数(0-10循环)

    int selectedSquare = 0;

    int lastRank = 0;

    int cursorFile = 0;

    int counter = 0;

    // 光标位置

    int cursorCol = 0;

    /**
     * The board cursor keeps its position between picks, so the next pick starts where the last
     * one ended. selectSquare clamps both coordinates to 0..7 and encodes them as col * 10 + row +
     * 11.
     */
    int cursorRow = 0;

    // 电脑等级，0 为人类

    int whiteLevel = 0;

    /**
     * Level 0 means a human plays that side, and levels 1 to 4 mean a computer that searches to
     * depth level + 1. Keys 7 and 9 cycle white and black through 0 to 4.
     */
    int blackLevel = 1;

    /**
     * Ends the menu loop in startGame when pound is pressed there.
     */
    boolean gameOver = false;

    /**
     * Set by the pound key inside drawBoard or animateSlide, or by a -1 from selectSquare. It ends
     * both the human input loop and the playGame loop, and playGame clears it on entry.
     */
    boolean moveAborted = false;

    /** 核心游戏逻辑 */

    ChessGame game;

    /**
     * Everything after this runs inside the startApp call, because startGame only returns once the
     * menu is left and it ends the MIDlet itself. An exception from setCurrent is caught and
     * ignored, so startup continues anyway.
     */
    public void startApp() {

        started = true;

        display = Display.getDisplay(this);

        canvas = new ChessCanvas();

        registration = new Registration(canvas, "005");

        try {

            display.setCurrent(canvas);

        } catch (Exception e) {
        }

        startGame();
    }

    public void pauseApp() {

        // A pause ends the MIDlet instead of suspending it.
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {

        notifyDestroyed();
    }

    /**
     * Needs game already constructed, which startGame does first. aspirationWindow becomes the
     * half-width of the first search window in computeBestMove. The search context is replaced on
     * each call, but the opening book is read only while bookSize is still 0.
     */
    public void initGameState() {

        game.initialSetting = 50;

        game.aspirationWindow = 90;

        game.moveMode = game.computerMode;

        game.reset();

        game.context = new SearchContext();

        game.contextData = game.context.data;

        if (game.bookSize == 0) {
            loadOpeningBook();
        }

    }

    /**
     * Order matters here: game must exist before loadPieceImages, because the piece slots are
     * built from game's piece codes.
     */
    public void startGame() {

        canvas.initLayout();

        canvas.loadTables("/SinCosTable.txt");

        canvas.clearKeys();

        game = new ChessGame();

        boardPieces = new int[64];

        boardColors = new int[64];

        // Slot 2 holds the loading picture drawn by drawLoadingScreen. It is loaded before
        // initGameState because loadOpeningBook already draws the loading screen.
        canvas.loadBobImage(2, "/pics/loading.gif");

        initGameState();

        // Six drawLoadingScreen calls follow, one per loading stage, so the bar reaches 6 of 6
        // before the menu appears. This also resets the 12-step scale that loadOpeningBook leaves
        // behind.
        progressMax = 6;

        progressStep = 0;

        drawLoadingScreen();

        loadSpriteImages();

        drawLoadingScreen();

        loadBoardImage();

        drawLoadingScreen();

        canvas.loadFontImages(1, "/fonts/font_01");

        drawLoadingScreen();

        whiteType = 3;

        blackType = 4;

        System.out.println("PAWN:" + game.pawn);

        System.out.println("ROOK:" + game.rook);

        System.out.println("KNIG:" + game.knight);

        System.out.println("BISH:" + game.bishop);

        System.out.println("QUEE:" + game.queen);

        System.out.println("KING:" + game.king);

        loadPieceImages(game.white, whiteType);
        //加载白方图片

        drawLoadingScreen();

        loadPieceImages(game.black, blackType);

        drawLoadingScreen();

        // The registration window opens only for an unregistered copy. fullVersion is read
        // afterwards, so a registration made there takes effect at once; it gates the blinking
        // prompt and the demo limit in playGame.
        if (!registration.isRegistered()) {

            registration.showRegistration();   // 打开注册窗

        }

        canvas.fullVersion = registration.isRegistered();

        // Fades to black in four interlaced passes before the first menu frame.
        fadeScreen(0, 0, 0);

        canvas.markTime();

        gameOver = false;
        
        /**
         * 主循环
         */
        while (!gameOver) {

            // Each menu frame redraws everything and then reads the keys. Every key branch waits
            // for its release, so one press acts only once.
            frameCounter++;

            if (frameCounter > 10) {
                frameCounter = 0;

            }

            canvas.drawBorders();

            canvas.drawBobAt(imageIndexBase + 10, 0, 0);

            canvas.drawBobAt(imageIndexBase + 9, 0, canvas.minY * 100);

            // The keys picture is bottom-aligned, with its top at maxY minus its height, both
            // times 100.
            canvas.drawBobAt(imageIndexBase + 8, 0, canvas.maxY * 100 - canvas.bobImages[imageIndexBase + 8].getHeight() * 100);

            drawKings();

            // The icon row defaults to 118 pixels but is lifted when the icons would overlap the
            // keys picture. Example: with maxY 150, keys height 20 and icon height 30, 11800 +
            // 2100 = 13900 exceeds 15000 - 2000 = 13000, so y becomes 15000 - 1400 - 3000 = 10600.
            int y = 11800;

            if (y + canvas.bobImages[imageIndexBase + 11].getHeight() * 70 > canvas.maxY * 100 - canvas.bobImages[imageIndexBase + 8].getHeight() * 100) {

                y = canvas.maxY * 100 - canvas.bobImages[imageIndexBase + 8].getHeight() * 70 - canvas.bobImages[imageIndexBase + 11].getHeight() * 100;
            }

            // Centres the versus picture: screenWidth * 50 is half the screen width in these
            // units, with offsetX * 100 subtracted.
            canvas.drawBobCentered(imageIndexBase + 7, -canvas.offsetX * 100 + canvas.screenWidth * 50, y);

            // Shows the human icon for level 0, otherwise the computer icon with the level number
            // on it. drawText takes plain pixels, hence 38 for the icon at 3800 and y / 100.
            if (whiteLevel == 0) {

                canvas.drawBobCentered(imageIndexBase + 11, 3800, y);

            } else {

                canvas.drawBobCentered(imageIndexBase + 12, 3800, y);

                canvas.drawText("" + whiteLevel, 38, y / 100, 0xffffff, true);

            }

            if (blackLevel == 0) {

                canvas.drawBobCentered(imageIndexBase + 11, 13800, y);

            } else {

                canvas.drawBobCentered(imageIndexBase + 12, 13800, y);

                canvas.drawText("" + blackLevel, 138, y / 100, 0xffffff, true);

            }

            // Select accepts key 5 or the raw codes 32 and -5. Waiting for release first keeps the
            // same press from also confirming the first square pick in playGame.
            if (canvas.isKeyDown(Canvas.KEY_NUM5) | canvas.isKeyDown(32) | canvas.isKeyDown(-5)) {

                canvas.waitAllKeysReleased();

                playGame();
            }

            if (canvas.isKeyDown(Canvas.KEY_NUM7)) {

                canvas.waitForKeyRelease(Canvas.KEY_NUM7);

                whiteLevel++;
                // 白方等级

                if (whiteLevel > 4) {

                    // Levels wrap from 4 back to 0, the human setting.
                    whiteLevel = 0;

                }

            }

            if (canvas.isKeyDown(Canvas.KEY_NUM9)) {

                canvas.waitForKeyRelease(Canvas.KEY_NUM9);

                blackLevel++;
                // 黑方等级

                if (blackLevel > 4) {

                    blackLevel = 0;

                }

            }

            if (canvas.isKeyDown(Canvas.KEY_NUM3)) {

                canvas.waitForKeyRelease(Canvas.KEY_NUM3);

                whiteType++;
                //白方图样

                if (whiteType > 4) {

                    // Image sets wrap from 4 back to 1 and are reloaded at once, so the kings
                    // drawn by drawKings change on the next frame.
                    whiteType = 1;

                }

                loadPieceImages(game.white, whiteType);

            }

            if (canvas.isKeyDown(Canvas.KEY_NUM1)) {

                canvas.waitForKeyRelease(Canvas.KEY_NUM1);

                blackType++;  //选择黑方图样

                if (blackType > 4) {    //只有4个

                    blackType = 1;

                }

                loadPieceImages(game.black, blackType);

            }

            // The register prompt blinks with frameCounter and appears only while fullVersion is
            // false.
            if ((frameCounter > 5) & (!canvas.fullVersion)) {     // 闪烁显示

                canvas.drawText("press 4 to register", canvas.screenWidth >> 1, canvas.screenHeight >> 1, 0xffffff, true);
            }
            
            /**
             * 注册菜单
             */
            if (canvas.isKeyDown(Canvas.KEY_NUM4)) {

                // After the registration menu, fullVersion is read again, the keys are awaited
                // until released and the canvas timer is marked again.
                registration.openMenu();

                canvas.fullVersion = registration.isRegistered();

                canvas.waitAllKeysReleased();

                canvas.markTime();

            }

            if (canvas.isKeyDown(Canvas.KEY_POUND)){

                gameOver = true;

                canvas.waitForKeyRelease(Canvas.KEY_POUND);
            }

            canvas.flushFrame();

            canvas.limitFrame(55);
        }

        // Fades to white before the MIDlet is destroyed.
        fadeScreen(255, 255, 255);  // 界面变白过渡

        notifyDestroyed();  //结束
    }

    // 菜单中显示双方的王
    private void drawKings() {

        // Draws the black king at x 58 pixels and the white king at x 120 pixels, both at y 81
        // pixels. The slot follows the pieceIndexBase + colour * 8 + code rule.
        canvas.drawBobCentered(pieceIndexBase + game.black * 8 + game.king, 5800, 8100);

        canvas.drawBobCentered(pieceIndexBase + game.white * 8 + game.king, 12000, 8100);
    }

    /**
     * Loops until moveAborted is set. Each frame redraws the board and saves the pre-move board;
     * while the game is still open it plays one move for turnSide, animates it and hands the turn
     * over. Once mate, a draw, endStatus 3 or more, or the demo limit ends the game, the loop
     * keeps redrawing until pound sets moveAborted through drawBoard.
     */
    public void playGame() {
        moveAborted = false;

        game.newGame();

        // syncBoard runs before the first drawBoard, which reads game.pieces and game.colors.
        game.syncBoard();

        baseY = canvas.minY * 50;

        turnSide = game.black;

        while (!moveAborted) {
            frameCounter++;

            if (frameCounter > 10) {
                frameCounter = 0;

            }

            canvas.fullRedraw = true;

            canvas.drawBorders();

            // The red fill is drawn under the board picture that drawBoard places next.
            canvas.fillColorRect(0, 0, canvas.screenWidth, canvas.screenHeight, 255, 0, 0);

            drawBoard(1, 1, 1);

            // The demo message blinks once the demo limit is reached on an unregistered copy. The
            // same condition blocks further moves below.
            if ((frameCounter > 5) & ((game.demoLimitReached) & (!canvas.fullVersion))) {

                canvas.drawText("20 moves demo over", canvas.screenWidth >> 1, canvas.screenHeight >> 1, 0xffffff, true);
            }

            canvas.limitFrame(55);

            canvas.flushFrame();

            // 保存走子前的棋盘，用于动画
            game.copyArray(game.pieces, boardPieces);

            // Together with the copy of game.pieces above, this freezes the board as it stood
            // before the move, so animateMove can find what changed.
            game.copyArray(game.colors, boardColors);

            // direction follows only a human player. It turns to -1 when a human plays black and
            // back to 1 when a human plays white; with two computers it keeps its last value.
            game.whiteTurn = (turnSide == 0);

            if (!game.whiteTurn && blackLevel == 0) {

                direction = -1;

            }

            if (game.whiteTurn && whiteLevel == 0) {

                direction = 1;

            }

            // A move is made only while no mate, no draw, no endStatus of 3 or more and no
            // unregistered demo limit has stopped the game.
            if (!(game.mateFound) && !(game.endStatus >= 3) && !(game.drawn) && !((game.demoLimitReached) & (!canvas.fullVersion))) {

                // 电脑走子
                if (((whiteLevel != 0 && game.whiteTurn) | (blackLevel != 0 && !game.whiteTurn))) {

                    // For a computer move, the side to move becomes game.side and its level + 1
                    // becomes the maximum search depth, so level 4 searches to depth 5.
                    game.moveMode = game.computerMode;

                    if (whiteLevel != 0 && game.whiteTurn) {

                        game.side = game.white;

                        game.otherSide = game.black;

                        game.rootSide = game.side;

                        game.maxDepth = whiteLevel + 1;

                    }

                    if (blackLevel != 0 && !game.whiteTurn) {

                        game.side = game.black;

                        game.otherSide = game.white;

                        game.rootSide = game.side;

                        game.maxDepth = blackLevel + 1;

                    }
                    prepareMove();

                } else {  //用户走子

                    // For a human move, the colour not on move is stored as game.side, and
                    // moveMode switches to humanMode below.
                    if (game.whiteTurn) {

                        game.side = game.black;

                        game.otherSide = game.white;

                        game.rootSide = game.side;

                    } else {

                        game.side = game.white;

                        game.otherSide = game.black;

                        game.rootSide = game.side;

                    }

                    game.moveMode = game.humanMode;

                    int moveOK = 0;

                    int fromSquare = 0, toSquare = 0;

                    // Repeats until applyUserMove accepts a move. The first pick blinks cursor
                    // sprite 1 and the second cursor sprite 2, and a -1 from either pick aborts
                    // the whole game.
                    while ((moveOK == 0) && !moveAborted) {

                        showPanel = 1;

                        fromSquare = selectSquare(1);

                        canvas.waitAllKeysReleased();

                        if (fromSquare == -1) {

                            moveAborted = true;
                            continue;
                        }
                        toSquare = selectSquare(2);

                        canvas.waitAllKeysReleased();

                        if (toSquare == -1) {

                            moveAborted = true;
                            continue;
                        }
                        // Both squares reach applyUserMove in selectSquare's col * 10 + row + 11
                        // encoding.
                        game.inputFrom = fromSquare;

                        game.inputTo = toSquare;

                        applyUserMove();

                        System.out.println(game.moveCount);

                        // applyUserMove sets illegalMove when tryMove rejects the move, which
                        // sends the player back to pick both squares again.
                        if (!game.illegalMove) {
                            moveOK = 1;

                        }
                    }
                }
                // The new board is read back into game.pieces and game.colors and compared with
                // the snapshot to animate the move. Only after that is the turn flipped.
                game.syncBoard();
                animateMove(boardPieces, boardColors, game.pieces, game.colors, turnSide);
                turnSide = 1 - turnSide;
            }
        }

        canvas.waitAllKeysReleased();

        return;
    }

    /**
     * Blocks until a select key is pressed, letting left and right choose among rook, knight,
     * bishop and queen; pound gives no way out here. choice starts at 0 but is clamped to 1 before
     * any confirm is read, so an immediate confirm returns promoteRook.
     */
    public int pickPromotionPiece() {
        int choice = 0;

        int side = turnSide;

        while (true) {

            frameCounter++;

            if (frameCounter > 10) {
                frameCounter = 0;    // 帧计数

            }

            // The raw codes -3 and -4 are read alongside keys 4 and 6 as left and right.
            if ((canvas.isKeyDown(-3)) | (canvas.isKeyDown(Canvas.KEY_NUM4))) {

                choice = choice - 1;

                canvas.waitAllKeysReleased();

            }

            if ((canvas.isKeyDown(-4)) | (canvas.isKeyDown(Canvas.KEY_NUM6))) {

                choice = choice + 1;

                canvas.waitAllKeysReleased();

            }

            if (choice < 1) {

                choice = 1;

            }

            if (choice > 4) {

                choice = 4;

            }

            if ((canvas.isKeyDown(Canvas.KEY_NUM5)) | (canvas.isKeyDown(32)) | (canvas.isKeyDown(-5))) {

                canvas.waitAllKeysReleased();

                if (choice == 1) {
                    return game.promoteRook;
                } else if (choice == 2) {
                    return game.promoteKnight;
                } else if (choice == 3) {
                    return game.promoteBishop;
                } else if (choice == 4) {
                    return game.promoteQueen;
                }

            }

            // Draws the background first, then the pieces and HUD, and last the blinking highlight
            // and the four choice icons on top.
            drawBoard(1, 0, 0);

            drawBoard(0, 1, 1);

            if (frameCounter > 5) {

                // The highlight x is 8800 + (choice - 2) * 2000 - 1000. Choice 1 gives 5800, over
                // the rook, and choice 4 gives 11800, over the queen, matching the icon positions
                // below.
                canvas.drawBobCentered(imageIndexBase + 1, 8800 + (choice - 2) * 2000 - 1000, 1500 + canvas.minY * 100);

            }

            // The icons use side, copied from turnSide at entry, so they show the colour of the
            // promoting player.
            canvas.drawBobCentered(pieceIndexBase + side * 8 + game.rook, 5800, 1000 + canvas.minY * 100);

            canvas.drawBobCentered(pieceIndexBase + side * 8 + game.knight, 7800, 1000 + canvas.minY * 100);

            canvas.drawBobCentered(pieceIndexBase + side * 8 + game.bishop, 9800, 1000 + canvas.minY * 100);

            canvas.drawBobCentered(pieceIndexBase + side * 8 + game.queen, 11800, 1000 + canvas.minY * 100);

            canvas.flushFrame();

            canvas.limitFrame(55);
        }
    }

    /**
     * Draws one complete loading frame: a black screen, the loading picture centred, an orange
     * frame and the bar. The step advances before drawing, so the first call already shows one
     * step. With progressMax 6 on a 176 pixel wide screen, the third call fills (176 - 20) * 3 / 6
     * = 78 pixels.
     */
    private void drawLoadingScreen() {

        canvas.fullRedraw = true;

        canvas.drawBorders();

        canvas.fillColorRect(canvas.minX, canvas.minY, canvas.screenWidth, canvas.screenHeight, 0, 0, 0);

        canvas.drawBobCentered(2, canvas.minX * 100 + canvas.screenWidth * 50, canvas.minY * 100 + canvas.screenHeight * 50);

        canvas.drawColorRect(5 + canvas.minX, 5 + canvas.minY, canvas.screenWidth - 10, canvas.screenHeight - 10, 250, 170, 0);

        progressStep++;

        // Caps the bar at progressMax, because drawLoadingScreen may be called more times than the
        // stage count.
        if (progressStep > progressMax) {
            progressStep = progressMax;

        }

        // 进度条
        canvas.fillColorRect(10 + canvas.minX, canvas.maxY - 20, (canvas.screenWidth - 20) * progressStep / progressMax, 5, 255, 50, 0);

        canvas.drawColorRect(10 + canvas.minX, canvas.maxY - 20, canvas.screenWidth - 20, 5, 200, 200, 200);

        canvas.flushFrame();

    }

    /**
     * Covers the screen with one colour in four passes. Pass p draws every fourth line starting at
     * p, and each pass is flushed and paced by limitFrame(125), so the colour appears as stripes
     * that close up. Lines run from 0 to screenHeight inclusive, shifted by the canvas offset.
     */
    private void fadeScreen(int red, int green, int blue) {

        canvas.graphics.setColor(red, green, blue);

        canvas.fullRedraw = true;

        canvas.markTime();

        for (int phase = 0; phase <= 3; phase++) {

            for (int line = phase; line <= canvas.screenHeight; line = line + 4) {

                canvas.graphics.drawLine(0 + canvas.offsetX, line + canvas.offsetY, canvas.screenWidth + canvas.offsetX, line + canvas.offsetY);

            }

            canvas.flushFrame();

            canvas.limitFrame(125);
        }
    }

    private void loadBoardImage() {

        // Slot 101 holds the board picture that drawBackground draws.
        canvas.loadBobImage(boardImageIndex + 1, "/pics/scacchiera.gif");

    }

    private void loadSpriteImages() {

        // Slots 201 and 202 hold the two selectSquare cursors, and 201 also marks the promotion
        // choice. Slot 203 is the piece shadow, 207 to 212 belong to the menu, and 213, 215, 216
        // and 217 to the HUD.
        canvas.loadBobImage(imageIndexBase + 1, "/pics/cursore1.gif");

        canvas.loadBobImage(imageIndexBase + 2, "/pics/cursore2.gif");

        canvas.loadBobImage(imageIndexBase + 3, "/pics/ombra.gif");

        canvas.loadBobImage(imageIndexBase + 7, "/pics/vs.gif");

        canvas.loadBobImage(imageIndexBase + 8, "/pics/keys.gif");

        canvas.loadBobImage(imageIndexBase + 9, "/pics/name.gif");

        canvas.loadBobImage(imageIndexBase + 10, "/pics/menu.gif");

        canvas.loadBobImage(imageIndexBase + 11, "/pics/human.gif");

        canvas.loadBobImage(imageIndexBase + 12, "/pics/computer.gif");

        canvas.loadBobImage(imageIndexBase + 13, "/pics/think.gif");

        canvas.loadBobImage(imageIndexBase + 15, "/pics/human2.gif");

        canvas.loadBobImage(imageIndexBase + 16, "/pics/computer2.gif");

        canvas.loadBobImage(imageIndexBase + 17, "/pics/panel.gif");
    }

    private void loadPieceImages(int side, int type) {

        // Reloading a colour overwrites its six slots in place, which lets the menu switch image
        // sets while it runs.
        canvas.loadBobImage(pieceIndexBase + side * 8 + game.pawn, "/pics/type_0" + type + "/p.png");

        canvas.loadBobImage(pieceIndexBase + side * 8 + game.rook, "/pics/type_0" + type + "/r.png");

        canvas.loadBobImage(pieceIndexBase + side * 8 + game.knight, "/pics/type_0" + type + "/n.png");

        canvas.loadBobImage(pieceIndexBase + side * 8 + game.bishop, "/pics/type_0" + type + "/b.png");

        canvas.loadBobImage(pieceIndexBase + side * 8 + game.queen, "/pics/type_0" + type + "/q.png");

        canvas.loadBobImage(pieceIndexBase + side * 8 + game.king, "/pics/type_0" + type + "/k.png");

    }

    /**
     * Runs its own frame loop until a confirm key or pound. Each arrow press moves the cursor one
     * square, multiplied by direction, and the position is clamped to 0..7 after every move.
     * Confirm returns col * 10 + row + 11, so col 4 and row 1 give 52, and pound returns -1.
     * imageIndex picks which cursor sprite blinks.
     */
    public int selectSquare(int imageIndex) {

        while (true) {

            frameCounter++;

            if (frameCounter > 10) {
                frameCounter = 0;

            }
            if ((canvas.isKeyDown(-2)) | (canvas.isKeyDown(Canvas.KEY_NUM8))) {
                // On short screens (under 160 px), moving the cursor hides the panel for the rest
                // of the pick. playGame resets showPanel to 1 for each new move.
                if (canvas.screenHeight < 160) {
                    showPanel = 0;
                }
                cursorRow -= 1 * direction;

                canvas.waitAllKeysReleased();

            }

            if ((canvas.isKeyDown(-1)) | (canvas.isKeyDown(Canvas.KEY_NUM2))) {

                if (canvas.screenHeight < 160) {
                    showPanel = 0;
                }
                cursorRow += 1 * direction;
                canvas.waitAllKeysReleased();
            }

            if ((canvas.isKeyDown(-3)) | (canvas.isKeyDown(Canvas.KEY_NUM4))) {

                if (canvas.screenHeight < 160) {
                    showPanel = 0;
                }
                cursorCol -= 1 * direction;

                canvas.waitAllKeysReleased();

            }

            if ((canvas.isKeyDown(-4)) | (canvas.isKeyDown(Canvas.KEY_NUM6))) {

                if (canvas.screenHeight < 160) {
                    showPanel = 0;
                }
                cursorCol += 1 * direction;

                canvas.waitAllKeysReleased();

            }

            if (cursorCol < 0) {
                cursorCol = 0;
            }

            if (cursorRow < 0) {
                cursorRow = 0;

            }

            if (cursorCol > 7) {
                cursorCol = 7;
            }

            if (cursorRow > 7) {
                cursorRow = 7;

            }

            if ((canvas.isKeyDown(Canvas.KEY_NUM5)) | (canvas.isKeyDown(32)) | (canvas.isKeyDown(-5))) {

                if (canvas.screenHeight < 160) {
                    showPanel = 0;
                }
                canvas.waitAllKeysReleased();

                return cursorCol * 10 + cursorRow + 11;

            }

            // 退出
            if ((canvas.isKeyDown(Canvas.KEY_POUND))) {

                canvas.waitForKeyRelease(Canvas.KEY_POUND);

                return -1;
            }

            int screenX = 0;

            int screenY = 0;

            // Projects the cursor square to the screen. With direction -1 the square is mirrored
            // as 7 - col and 7 - row, the same way drawBoard mirrors pieces.
            if (direction == -1) {
                //翻转
                canvas.projectPoint((7 - cursorCol - 4) * 770 + 400, 0, (7 - cursorRow - 4) * 780 + 400, angle);
            } else {

                canvas.projectPoint((cursorCol - 4) * 770 + 400, 0, (cursorRow - 4) * 780 + 400, angle);
            }

            screenX = canvas.screenPos[0];

            screenY = canvas.screenPos[1];

            // Draws the board background first, then the blinking cursor, then the pieces and
            // panel, so pieces cover the cursor.
            drawBoard(1, 0, 0);

            if (frameCounter > 5) {

                canvas.drawBobCentered(imageIndexBase + imageIndex, screenX * 100, screenY * 100 + baseY);

            }
            drawBoard(0, 1, showPanel);

            angle = 0;

            if (angle > 360) {
                angle = 0;

            }

            canvas.flushFrame();

            canvas.limitFrame(5 * 11);
        }
    }

    /**
     * Three 0/1 flags choose which layers to draw: background, pieces and HUD panel. Every call
     * also polls pound and sets moveAborted, so any loop that draws the board can be aborted from
     * here.
     */
    public void drawBoard(int drawBg, int drawPieces, int drawPanel) {
        // (背景/棋子/面板)


        if (drawBg == 1) {

            drawBackground();
        }

        int px = 0;

        int py = 0;

        // The far rank comes first: rank 7 down to 0 for direction 1, and rank 0 up to 7 for -1.
        int startRank, endRank;

        // 从远处的行画到近处的行
        if (direction == -1) {

            startRank = 0;
            endRank = 8;
        } else {

            startRank = 7;

            endRank = -1;

        }

        if (drawPieces == 1) {

            // Ranks are drawn far to near, so that nearer sprites overlap the ones behind them.
            // canvas.signum picks +1 or -1 from the chosen end, and the loop stops at endRank, which
            // is exclusive.
            for (int rank = startRank; rank != endRank; rank += canvas.signum(endRank - startRank)) {

                for (int file = 0; file <= 7; file++) {

                    if (game.pieces[rank * 8 + file] != 0) {

                        int sx = 0;
                        int sy = 0;

                        // A square's point is (file - 4) * 770 + 450 across and (rank - 4) * 770 +
                        // 300 deep, mirrored when the view is flipped. File 0 gives -2630, or 2760
                        // with direction -1.
                        if (direction == -1) {

                            canvas.projectPoint((7 - file - 4) * 770 + 450, 0, (7 - rank - 4) * 770 + 300, angle);

                        } else {

                            canvas.projectPoint((file - 4) * 770 + 450, 0, (rank - 4) * 770 + 300, angle);
                        }

                        int screenX = canvas.screenPos[0];

                        int screenY = canvas.screenPos[1];

                        int shadowImage = imageIndexBase + 3;

                        // The shadow is drawn before the piece, 300 units (3 pixels) right and
                        // down. Both sprites are centred by subtracting half their width and
                        // lifted by 95 percent of their height, so their lower edge sits near the
                        // projected point.
                        canvas.drawBobAt(shadowImage,
                                screenX * 100 - canvas.bobImages[shadowImage].getWidth() * 50 + 300,
                                screenY * 100 - canvas.bobImages[shadowImage].getHeight() * 95 + 300 + baseY);
                        // 阴影

                        int pieceImage = pieceIndexBase + game.pieces[rank * 8 + file] + game.colors[rank * 8 + file] * 8;

                        // The slot is pieceIndexBase + piece code + colour * 8, the same layout
                        // loadPieceImages fills.
                        canvas.drawBobAt(pieceImage, screenX * 100 - canvas.bobImages[pieceImage].getWidth() * 50,
                                screenY * 100 - canvas.bobImages[pieceImage].getHeight() * 95 + baseY);

                    }
                }
            }
        }

        if (canvas.isKeyDown(Canvas.KEY_POUND)) {

            canvas.waitForKeyRelease(Canvas.KEY_POUND);

            moveAborted = true;

        }

        if (drawPanel == 1) {

            drawHud();
        }
    }

    // Draw the statistics panel / HUD below the board
   void drawHud() {

        // Draws the panel bottom-centred at x 88 pixels with the last move text. For the side to
        // move it then draws either the human icon or the computer icon with its level, the
        // thinking icon and the depth bar, and the king of turnSide at x 31 pixels.
        canvas.drawBobCentered(imageIndexBase + 17, 8800, (canvas.maxY - 13) * 100);

        canvas.drawText(game.lastMoveText, 88, canvas.maxY - 20, 0xffffff, true);

        if (game.whiteTurn) {

            if (whiteLevel == 0) {

                canvas.drawBobCentered(imageIndexBase + 15, canvas.minX * 100 + 1800, canvas.minY * 100 + 1800);

            } else {

                // 思考进度条
                if (searchMaxDepth != 0) {

                    // The bar width scales the depth reached over the target depth; the check
                    // above keeps a zero maximum out of the division.
                    canvas.fillColorRect(30 + canvas.minX, 15 + canvas.minY, (canvas.screenWidth - 60) * searchDepth / searchMaxDepth, 5, 200, 50, 0);

                    canvas.drawColorRect(30 + canvas.minX, 15 + canvas.minY, canvas.screenWidth - 60, 5, 250, 200, 200);

                }

                canvas.drawBobAt(imageIndexBase + 13, canvas.maxX * 100 - canvas.bobImages[imageIndexBase + 13].getWidth() * 100 - 500, canvas.minY * 100 + 500);

                canvas.drawBobCentered(imageIndexBase + 16, canvas.minX * 100 + 1800, canvas.minY * 100 + 1800);

                canvas.drawText("" + whiteLevel, canvas.minX + 18, canvas.minY + 18, 0xffffff, true);

            }

        } else {

            if (blackLevel == 0) {

                canvas.drawBobCentered(imageIndexBase + 15, canvas.minX * 100 + 1800, canvas.minY * 100 + 1800);
            } else {

                if (searchMaxDepth != 0) {

                    canvas.fillColorRect(30 + canvas.minX, 15 + canvas.minY, (canvas.screenWidth - 60) * searchDepth / searchMaxDepth, 5, 200, 50, 0);

                    canvas.drawColorRect(30 + canvas.minX, 15 + canvas.minY, canvas.screenWidth - 60, 5, 250, 200, 200);

                }

                canvas.drawBobAt(imageIndexBase + 13, canvas.maxX * 100 - canvas.bobImages[imageIndexBase + 13].getWidth() * 100 - 500, canvas.minY * 100 + 500);

                canvas.drawBobCentered(imageIndexBase + 16, canvas.minX * 100 + 1800, canvas.minY * 100 + 1800);

                canvas.drawText("" + blackLevel, canvas.minX + 18, canvas.minY + 18, 0xffffff, true);

            }

        }

        int kingImage = pieceIndexBase + turnSide * 8 + game.king;

        canvas.drawBobCentered(kingImage, canvas.minX * 100 + 3100, canvas.minY * 100 + 1800);
    }

    /**
     * Finds the square the mover left: the first index whose colour entry changed, that held one
     * of side's pieces before and is empty after. It returns 0 when no square matches, the same
     * value as square 0. When a move changes several squares, the lowest matching index wins.
     */
    public int findFromSquare(int[] oldPieces, int[] oldColors, int[] newPieces, int[] newColors, int side) {
        // 走子前有本方棋子、走子后为空的格子
        for (int square = 0; square < 64; square++) {

            if (oldColors[square] != newColors[square]) {

                if ((oldPieces[square] != 0) && (oldColors[square] == side) && (newPieces[square] == 0)) {

                    return square;

                }

            }

        }

        return 0;

    }

    /**
     * Finds the square the mover arrived on: the first index whose colour entry changed and that
     * now holds one of side's pieces. A capture qualifies because the colour there switches from
     * the opponent to side. No match returns 0.
     */
    public int findToSquare(int[] oldPieces, int[] oldColors, int[] newPieces, int[] newColors, int side) {

        for (int square = 0; square < 64; square++) {

            if (oldColors[square] != newColors[square]) {

                if ((newColors[square] == side) && (newPieces[square] != 0)) {

                    return square;

                }

            }

        }

        return 0;

    }

    /**
     * Turns the two found squares into rank and file (square 52 is rank 6, file 4), then into
     * drawBoard's board coordinates without the +450 and +300, which animateSlide adds back. The
     * sprite number passed on is piece code + colour * 8 without pieceIndexBase, which
     * animateSlide also adds.
     */
    public void animateMove(int[] oldPieces, int[] oldColors, int[] newPieces, int[] newColors, int side) {

        int fromSquare = findFromSquare(oldPieces, oldColors, newPieces, newColors, side);

        int toSquare = findToSquare(oldPieces, oldColors, newPieces, newColors, side);

        // The old arrays are read because the from square is empty after the move.
        int pieceImage = oldPieces[fromSquare] + oldColors[fromSquare] * 8;

        int fromRank = fromSquare / 8;

        int fromFile = fromSquare - fromRank * 8;

        int toRank = toSquare / 8;

        int toFile = toSquare - toRank * 8;

        int toX, toY, fromX, fromY;

        if (direction == -1) {

            toX = (7 - toFile - 4) * 770;
            toY = (7 - toRank - 4) * 770;

            fromX = (7 - fromFile - 4) * 770;

            fromY = (7 - fromRank - 4) * 770;

        } else {

            toX = (toFile - 4) * 770;

            toY = (toRank - 4) * 770;

            fromX = (fromFile - 4) * 770;

            fromY = (fromRank - 4) * 770;

        }

        animateSlide(1, 1, fromX, fromY, toX, toY, pieceImage, fromSquare, toSquare, side);
    }

    public void drawBackground() {

        // Places the board picture at x 0, shifted down by baseY.
        canvas.drawBobAt(boardImageIndex + 1, 0, baseY);
    }

    /**
     * Slides one piece from (x1, y1) to (x2, y2) in board units over max(|dx|, |dy|) / 100 frames.
     * A one-square step of 770 takes 7 frames at 110 per frame, and a distance under 100 gives 0
     * frames, so nothing is drawn. Resting pieces come from the pre-move snapshot minus fromIndex,
     * so a captured piece stays visible under the mover until the slide ends.
     */
    public void animateSlide(int reserved, int drawPieces,
                             int x1, int y1,
                             int x2, int y2,
                             int pieceIndex, int fromIndex, int toIndex, int turnColor) {

        int rank, file;

        int steps, stepX, stepY;

        long dx = x2 - x1;

        long dy = y2 - y1;

        steps = 0;

        if (canvas.absValue((int) dx) < canvas.absValue((int) dy)) {

            steps = canvas.absValue((int) dy) / 100;
        } else {

            steps = canvas.absValue((int) dx) / 100;

        }

        if (steps != 0) {

            stepX = (int) (dx / steps);

            stepY = (int) (dy / steps);

            long slideX = x1;

            long slideY = y1;

            int frame = 0;

            int startRank, endRank;

            if (direction == -1) {

                startRank = 0;

                endRank = 8;

            } else {

                startRank = 7;

                endRank = -1;

            }

            canvas.markTime();     // 开始时间

            canvas.fullRedraw = true;

            for (frame = 0; frame < steps; frame++) {

                drawBoard(1, 0, 0);

                if (drawPieces == 1) {

                    for (rank = startRank; rank != endRank; rank += canvas.signum(endRank - startRank)) {

                        for (file = 0; file <= 7; file++) {

                            if (boardPieces[rank * 8 + file] != 0) {

                                if (((rank * 8 + file) != fromIndex)) {  // 不画浮动棋子

                                    int image = 0;

                                    if (direction == -1) {

                                        canvas.projectPoint((7 - file - 4) * 770 + 450, 0, (7 - rank - 4) * 770 + 300, angle);

                                    } else {

                                        canvas.projectPoint((file - 4) * 770 + 450, 0, (rank - 4) * 770 + 300, angle);

                                    }

                                    int screenX = canvas.screenPos[0];

                                    int screenY = canvas.screenPos[1];

                                    image = imageIndexBase + 3;

                                    canvas.drawBobAt(image, screenX * 100 - canvas.bobImages[image].getWidth() * 50 + 300,
                                            screenY * 100 - canvas.bobImages[image].getHeight() * 95 + 300 + baseY);

                                    image = pieceIndexBase + boardPieces[rank * 8 + file] + boardColors[rank * 8 + file] * 8;

                                    canvas.drawBobAt(image, screenX * 100 - canvas.bobImages[image].getWidth() * 50,
                                            screenY * 100 - canvas.bobImages[image].getHeight() * 95 + baseY);
                                }
                            }
                        }
                    }

                    // 抛物线高度
                    int s = (steps / 2 * steps / 2 - (frame - steps / 2) * (frame - steps / 2)) * 100 / steps;

                    // s, computed just above, follows a parabola over the frames that peaks in the
                    // middle. With 7 steps, steps / 2 * steps / 2 is (3 * 7) / 2 = 10, so frame 0
                    // gives (10 - 9) * 100 / 7 = 14 and frame 3 gives 1000 / 7 = 142. s shifts the
                    // shadow by +s across and -s in depth, and lifts the piece as its height.
                    canvas.projectPoint((int) slideX + 450 + s, 0, (int) slideY + 300 - s, angle);

                    int shadowX = canvas.screenPos[0];

                    int shadowY = canvas.screenPos[1];

                    int shadowImage = imageIndexBase + 3;

                    canvas.drawBobAt(shadowImage, shadowX * 100 - canvas.bobImages[shadowImage].getWidth() * 50 + 300,
                            shadowY * 100 - canvas.bobImages[shadowImage].getHeight() * 95 + 300 + baseY);//阴影

                    // moved piece

                    canvas.projectPoint((int) slideX + 450, s, (int) slideY + 300, angle);

                    int pieceX = canvas.screenPos[0];

                    int pieceY = canvas.screenPos[1];

                    int pieceImage = pieceIndexBase + pieceIndex;

                    canvas.drawBobAt(pieceImage, pieceX * 100 - canvas.bobImages[pieceImage].getWidth() * 50,
                            pieceY * 100 - canvas.bobImages[pieceImage].getHeight() * 95 + baseY);

                }



                // Pound only flags moveAborted here; the slide still runs to its last frame.
                if (canvas.isKeyDown(Canvas.KEY_POUND)) {

                    canvas.waitForKeyRelease(Canvas.KEY_POUND);

                    moveAborted = true;

                }

                drawHud();

                canvas.flushFrame();

                canvas.limitFrame(55);

                // The position advances by the truncated per-frame step, held in long to match dx
                // and dy.
                slideX += stepX;
                slideY += stepY;
            }

        }

    }

    /**
     * Resets the search bookkeeping, turns the book on and runs one computer move. It then charges
     * the move to the clock: movesLeft drops by one and, with incrementEnabled, gains
     * movesPerControl back. syncClock is called both before and after the move.
     */
    public void prepareMove() {

        game.bookEnabled = true;

        game.bookUsed = false;

        game.syncClock();

        game.thinking = true;

        game.interrupted = false;

        game.bestScore = -20000;

        game.bestCount = 0;

        game.bestMovePacked = 0;

        executeComputerMove();

        game.thinking = false;

        game.nodeCount = 0;

        game.movesLeft--;

        if (game.incrementEnabled) {

            game.movesLeft += game.movesPerControl;

        }

        game.nextMode = game.humanMode;

        game.syncClock();

    }

    /**
     * Does nothing once control.finished is set. Otherwise it searches, lets afterMove run, and
     * commits pendingMoves[0] unless the computer resigned. It sets endStatus 1 when hasLegalMoves
     * reports none, before updateStatus runs.
     */
    void executeComputerMove() {

        if (!game.control.finished) {

            computeBestMove(game.otherSide, 1);

            game.afterMove();

            if (!game.resigned) {

                game.commitMove(game.pendingMoves[0]);

            }

            if (!game.hasLegalMoves()) {

                game.endStatus = 1;

            }

            game.updateStatus();

            game.nextMode = game.humanMode;

        }

    }

    /**
     * Runs iterative deepening with an aspiration window around the static evaluation, then makes
     * the chosen move on the game's board. Mode 2 stops after the search and leaves side and
     * currentDepth as they are. Other modes set game.side first and at the end set it to the
     * opponent of the searched side. Root setup runs only while currentDepth is 0, and the end of
     * the method sets it back to 0 for the next call.
     */
    void computeBestMove(int side, int mode) {
        SearchResult moveResult = new SearchResult();
        SearchResult undoResult = new SearchResult();
        SearchResult checkResult = new SearchResult();
        SearchResult extraResult = new SearchResult();

        SearchResult searchInfo = new SearchResult();
        SearchResult scoreResult = new SearchResult();
        int alpha = 0, beta = 0, savedSide;

        game.control.stopSearch = false;

        savedSide = game.opponent[side];

        if (mode != 2) {
            game.side = side;

        }

        game.prepareState();

        game.evaluate(side, scoreResult);

        if (game.currentDepth == 0) {
            // 在根节点初始化
            int index = 0;
            // Clears 10000 hash table entries, then the per-ply arrays up to maxPly.
            do {

                game.hashTable[index] = 0;

            } while (++index < 10000);

            game.prevFrom = -1;
            game.prevTo = -1;

            game.nodeTotal = 0;

            if (mode != 2) {

                game.expectedReply = 0;

            }

            for (int ply = 0; ply < game.maxPly; ply++) {

                game.principalVariation[ply] = 0;

                game.previousVariation[ply] = 0;

                game.plyScores[ply] = 0;

                game.plyKillers[ply] = 0;

                game.plyCounters[ply] = 0;

            }

            // The first window is the evaluation plus or minus aspirationWindow. With an
            // evaluation of 30 and the window of 90 set in initGameState, alpha is -60 and beta is
            // 120.
            alpha = scoreResult.value - game.aspirationWindow;

            beta = scoreResult.value + game.aspirationWindow;

            searchInfo.value = 0;

            game.moveListBounds[1] = 0;

            game.bestMove = game.moveList[0];

            game.generateRootMoves(side, 1);

            // Sorting from each index to the end orders the root moves before the first search.
            for (int index2 = game.moveListBounds[1]; index2 < game.moveListBounds[2]; index2++) {

                game.sortMoves(index2, game.moveListBounds[2] - 1);
            }

            if (game.bookEnabled) {

                game.lookupBook(game.expectedReply);

                game.expectedReply = game.bookMove;

            }

            // If bookEnabled is still set after lookupBook, stopSearch is raised and the deepening
            // loop does not run.
            if (game.bookEnabled) {

                game.control.stopSearch = true;

            }

            game.checkCount = 0;
            game.cutCount = 0;
            game.hashHits = 0;

            game.averageScore = 0;

            game.windowMargin = 20;

        }

        // 迭代加深
        while (!game.control.stopSearch && (game.currentDepth < game.maxDepth)) {

            // searchDepth is copied before the increment, so the HUD bar shows completed depths.
            // The board is redrawn here because search holds the thread until it returns.
            searchDepth = game.currentDepth;

            searchMaxDepth = game.maxDepth;

            game.currentDepth++;

            canvas.markTime();

            canvas.fullRedraw = true;

            drawBoard(1, 1, 1);

            canvas.flushFrame();

            scoreResult.value = game.search(side, 1, game.currentDepth, alpha, beta, game.principalVariation, searchInfo);

            for (int ply = 1; ply <= game.currentDepth; ply++) {

                game.previousVariation[ply] = game.principalVariation[ply];
            }

            // A fail low is searched again with alpha -9000 and the score as beta. A fail high is
            // searched again up to 9000 unless the best move carries forcedFlag.
            if (scoreResult.value < alpha) {

                scoreResult.value = game.search(side, 1, game.currentDepth, -9000, scoreResult.value, game.principalVariation, searchInfo);

            }

            if ((scoreResult.value > beta) && ((game.bestMove.flags & game.forcedFlag) == 0)) {

                scoreResult.value = game.search(side, 1, game.currentDepth, scoreResult.value, 9000, game.principalVariation, searchInfo);
            }

            // The reported score is the best root move's stored score, not search's return value.
            scoreResult.value = game.bestMove.score;

            if (game.searchMode != 1) {

                for (int index = game.moveListBounds[1] + 1; index < game.moveListBounds[2]; index++) {

                    game.sortMoves(index, game.moveListBounds[2] - 1);

                }
            }
            for (int ply = 1; ply <= game.currentDepth; ply++) {

                game.previousVariation[ply] = game.principalVariation[ply];
            }

            // Deepening stops on a forced move or when moveList[1] scores below -9000.
            if ((game.bestMove.flags & game.forcedFlag) != 0) {

                game.control.stopSearch = true;
            }

            if ((game.moveList[1].score) < -9000) {

                game.control.stopSearch = true;
            }

            if (!game.control.stopSearch) {

                // averageScore is a halving running mean: scores 40 then 80 give 60. A stored
                // value of 0 is taken as no score yet.
                game.scoreHistory[0] = scoreResult.value;
                if (game.averageScore == 0) {

                    game.averageScore = scoreResult.value;

                } else {

                    game.averageScore = (game.averageScore + scoreResult.value) / 2;
                }
            }

            // The margin grows with the average: an average of 60 gives 20 + |60 / 12| = 25.
            game.windowMargin = 20 + Math.abs(game.averageScore / 12);

            // Sets the next window: beta is the score plus upperMargin, and alpha is the lower of
            // averageScore and the score, minus lowerMargin and windowMargin.
            beta = scoreResult.value + game.upperMargin;

            if (game.averageScore < scoreResult.value) {

                alpha = game.averageScore - game.lowerMargin - game.windowMargin;
            } else {

                alpha = scoreResult.value - game.lowerMargin - game.windowMargin;
            }
        }

        // adjustTime runs only in searchMode 2, once searchTime exceeds 150, and not for a book
        // move.
        if ((game.searchMode == 2) && (game.searchTime > 150) && (!game.bookEnabled)) {

            game.adjustTime();
        }

        scoreResult.value = game.bestMove.score;

        if (mode == 2) {

            return;
        }

        if (!game.bookEnabled) {

            // Without a book move, the second move of the principal variation is kept as the
            // expected reply for the next book lookup.
            game.expectedReply = game.principalVariation[2];
        }

        // -9999 and 9998 are treated as mate scores. They end the game and set mateFound, which
        // stops further turns in playGame.
        if ((scoreResult.value == -9999) || (scoreResult.value == 9998)) {

            game.control.finished = true;

            game.mateFound = true;

        }

        // The chosen move is played only while the score is above -9999 and searchInfo.value is at
        // most 2. Otherwise, with endStatus 0, an empty entry is recorded.
        if ((scoreResult.value > -9999) && (searchInfo.value <= 2)) {
            
            // When the score has dropped below bestScore in searchMode 0 outside the book,
            // moveList's first 2000 entries are scanned for the earlier move with that score, and
            // it is reused. That move is packed as from * 256 + to: from 12 and to 28 pack to
            // 3100, and >> 8 and & 255 recover 12 and 28.
            int packedFrom, packedTo;
            //Repeat move check

            if ((scoreResult.value < game.bestScore) && (game.searchMode == 0) && (!game.bookEnabled)) {

                packedFrom = game.bestMovePacked >> 8;

                packedTo = game.bestMovePacked & 255;

                int index = 0;

                do {

                    if ((packedFrom == game.moveList[index].from) && (packedTo == game.moveList[index].to)
                            && (game.bestScore == game.moveList[index].score)) {

                        game.bestMove = game.moveList[index];

                        break;
                    }
                } while (++index < 2000);

            }

            game.currentPiece = game.pieceTable[game.pieceCodes[game.bestMove.from]];

            // If isInCheck reports game.otherSide in check after makeMove, the move is unmade and
            // noLegalMove is set. Otherwise it is recorded, completed and stored in lastFrom and
            // lastTo.
            game.makeMove(side, game.bestMove, moveResult, undoResult, checkResult, extraResult, game.makeOptions);

            if (game.isInCheck(game.otherSide)) {

                game.unmakeMove(side, game.bestMove, moveResult, undoResult, checkResult, extraResult);

                game.noLegalMove = true;

            } else {

                game.recordMove(game.bestMove.from, game.bestMove.to, game.bestMove.flags);

                game.completeMove();

                game.lastFrom = game.bestMove.from;

                game.lastTo = game.bestMove.to;
            }
        } else if (game.endStatus == 0) {

            // Records a 0 to 0 entry. control.finished then decides between noLegalMove and
            // resigned.
            game.recordMove(0, 0, 0);

            if (!game.control.finished) {

                game.noLegalMove = true;

            } else {

                game.resigned = true;

            }
        }
        if (game.control.finished) {

            game.expectedReply = 0;
        }

        // A pawn on the target square, a capture or an en passant move sets lastIrreversible to
        // this move and clears the repetition history.
        if ((game.pieceCodes[game.bestMove.to] == game.pawnCode) || ((game.bestMove.flags & game.captureFlag) != 0)
                || ((game.bestMove.flags & game.enPassantFlag) != 0)) {

            game.lastIrreversible = game.moveCount;

            game.clearRepetitions();
        }

        game.moveRecords[game.moveCount].score = scoreResult.value;

        // More than 500 moves marks the game finished.
        if (game.moveCount > 500) {

            game.control.finished = true;

        }

        game.side = savedSide;

        game.currentDepth = 0;

        return;
    }

    /**
     * Converts the two selectSquare codes into board indexes and coordinate text, and calls
     * pickPromotionPiece when a pawn reaches the last rank. It then lets game parse and try the
     * move. On success it updates lastMoveText and the game state; on failure only illegalMove is
     * set, so playGame asks again.
     */
    public void applyUserMove() {

        int fromFile, toFile;

        char[] moveChars = new char[8];

        game.promotionPiece = 0;

        game.illegalMove = false;

        int fromSquare = 0, toSquare = 0;
        // Code 52 decodes to file 52 / 10 - 1 = 4 and square (52 % 10 - 1) * 8 + 4 = 12.
        fromFile = game.inputFrom / 10 - 1;

        fromSquare = (game.inputFrom % 10 - 1) * 8 + fromFile;

        toFile = game.inputTo / 10 - 1;

        toSquare = (game.inputTo % 10 - 1) * 8 + toFile;

        game.currentPiece = game.pieceTable[game.pieceCodes[fromSquare]];

        if (game.pieceCodes[fromSquare] == game.pawnCode) {
            int flags = 0;

            // 兵到达底线时升变
            if (((toSquare < 8) && (game.squareColors[fromSquare] == game.white))
                    || ((toSquare > 55) && (game.squareColors[fromSquare] == game.black))) {
                // A white pawn promotes on indexes 0 to 7 and a black pawn on 56 to 63.
                // promotionFlag is set only around the pickPromotionPiece call.
                game.promotionFlag = 1;

                flags = game.promotionMask | game.promotionFlag;

                game.promotionPiece = pickPromotionPiece();

                game.promotionFlag = 0;

            }

            // Pawn moves are recorded here, with the promotion flags when they apply and 0
            // otherwise.
            game.recordMove(fromSquare, toSquare, flags);

        }

        String moveText, fromText, toText;

        String promotionText;

        fromText = "" + game.inputFrom;

        toText = "" + game.inputTo;

        // Each code has two digits, column + 1 then row + 1. Adding 48 to a column digit turns '1'
        // to '8' into 'a' to 'h', so codes 52 and 54 give "e2e4".
        moveText = fromText + toText;

        // 列号转为字母
        moveChars[0] = (char) (moveText.charAt(0) + 48);

        moveChars[1] = moveText.charAt(1);

        moveChars[2] = (char) (moveText.charAt(2) + 48);

        moveChars[3] = moveText.charAt(3);

        moveChars[4] = 0;

        moveText = "" + moveChars[0] + moveChars[1] + moveChars[2] + moveChars[3];

        // A chosen promotion piece appends one of four two-character suffixes, with the queen's
        // suffix as the fallback.
        if (game.promotionPiece != 0) {

            if (game.promotionPiece == game.promoteKnight) {
                promotionText = "=C";
            } else if (game.promotionPiece == game.promoteRook) {
                promotionText = "=T";
            } else if (game.promotionPiece == game.promoteBishop) {
                promotionText = "=F";
            } else {
                promotionText = "=D";
            }

            moveText = moveText + promotionText;

        }

        // stopSearch is raised and both input codes are cleared before the text is parsed.
        game.control.stopSearch = true;

        game.inputFrom = 0;

        game.inputTo = 0;

        char[] parsedMove = game.parseMove(moveText);

        // A non-zero result from tryMove means the move was accepted.
        if (game.tryMove(parsedMove, 0, 0) != 0) {

            game.lastMoveText = "" + parsedMove[0] + parsedMove[1] + "." + parsedMove[2] + parsedMove[3];

            game.prepareState();

            game.afterMove();

            if (!game.hasLegalMoves()) {

                game.endStatus = 1;

            }

            game.updateStatus();

            moveText = moveText + "  ";

            game.parseMove(moveText);

            game.currentDepth = 0;

            // Returns unless endReached is set, in which case nextMode becomes endMode.
            if (!game.endReached) {

                return;

            }

            game.nextMode = game.endMode;

        } else {

            game.illegalMove = true;
        }
    }

    /**
     * Reads the book one move at a time through readBookMove, passing back the previous move.
     * Status 1 appends the move and gives the turn to the other side. Status 0 ends a line, stores
     * its start in bookLineStarts and turns bookEnabled on. Any other status stops reading, and
     * each line starts with black to move.
     */
    public void loadOpeningBook() {

        int lineStart = 0;
        int move = 0;
        int status = 0;


        progressMax = 12;

        progressStep = 0;

        drawLoadingScreen();

        game.bookIndex = 0;

        game.bookEnabled = false;

        game.bookLineCount = 0;

        int turn = game.black;

        do {

            status = game.readBookMove(move, turn);

            move = game.lastBookMove;

            // At every multiple of 1000 stored moves the step is set to bookSize / 1000, and
            // drawLoadingScreen then adds one. So 3000 moves draw 4 of 12 steps, and the bar is
            // full from 11000 moves on. The test runs for every status, so the same size can
            // redraw the bar more than once.
            if (canvas.floorMod(game.bookSize, 1000L) == 0) {

                progressStep = game.bookSize / 1000;

                drawLoadingScreen();

            }

            if (status == 1) {

                game.bookMoves[game.bookSize++] = move;

                turn = game.opponent[turn];

            } else if (status == 0) {

                game.bookLineStarts[game.bookLineCount++] = lineStart;

                lineStart = game.bookSize;

                game.bookEnabled = true;

                turn = game.black;

            } else {
                break;
            }


        } while (true);

    }
}
