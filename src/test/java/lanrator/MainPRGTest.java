/*
 * Plays the game through key presses on a MIDlet running on its own thread, and reads what the
 * game is doing from that thread's stack instead of from the screen. trace turns the stack into a
 * chain of lanrator method names. inMenu, stopped and the waits in press, pick and newGame all
 * judge the game's state from that chain. Tests run in the order of their Order values and share
 * one MIDlet, so each one starts from the state the one before it left.
 */
package lanrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game, played through keys on the MIDlet that MicroEmulator starts without a window. One
 * MIDlet runs for the whole class; each game goes back to the menu, and the last test ends it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainPRGTest {
    static Thread midletThread;
    static MainPRG midlet;

    @BeforeAll
    static void start() {
        // Headless.main keeps running the MIDlet, so it gets its own thread; that thread's stack
        // is the one trace reads.
        midletThread = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "lanrator.MainPRG"}));
        midletThread.start();
        // The MIDlet is created on the other thread some time after start(), so the test polls
        // until the bridge reports it.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
        waitUntil(MainPRGTest::inMenu);
    }

    /** The MIDlet's lanrator methods, innermost first. */
    static String trace() {
        StringBuilder methods = new StringBuilder();
        // Frames come innermost first, so "limitFrame<startGame<" means limitFrame was called from
        // startGame; frames of other classes are dropped.
        for (StackTraceElement frame : midletThread.getStackTrace()) {
            if (frame.getClassName().startsWith("lanrator.")) {
                methods.append(frame.getMethodName()).append('<');
            }
        }
        return methods.toString();
    }

    static boolean inMenu() {
        // The menu is recognised only when the innermost lanrator frame is limitFrame and its
        // caller is startGame.
        return trace().startsWith("limitFrame<startGame<");
    }

    static void waitUntil(BooleanSupplier condition) {
        // Each wait gets 60 seconds; a timeout fails with the current trace, which shows where the
        // MIDlet was stuck.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out at " + trace());
            pause(1);
        }
    }

    /** Holds the key until the MIDlet waits for its release, then lets it go. */
    static void press(int key) {
        midlet.canvas.keyPressed(key);
        // Releasing only after the game sits in waitForKeyRelease ensures it read the press.
        // Waiting for it to leave before returning keeps two presses of the same key from merging
        // into one.
        waitUntil(() -> trace().contains("waitForKeyRelease"));
        midlet.canvas.keyReleased(key);
        waitUntil(() -> !trace().contains("waitForKeyRelease"));
        pause(30);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void pick(int col, int row) {
        waitUntil(() -> trace().contains("selectSquare"));
        while (midlet.cursorCol != col) {
            // The key that moves toward the target depends on direction. With direction 1, '6'
            // raises the column and '2' raises the row; otherwise '4' and '8' do. For example,
            // from column 2 to column 5 with direction 1, '6' is pressed three times.
            press((col > midlet.cursorCol) == (midlet.direction == 1) ? '6' : '4');
        }
        while (midlet.cursorRow != row) {
            press((row > midlet.cursorRow) == (midlet.direction == 1) ? '2' : '8');
        }
        press('5');
    }

    static void play(String... moves) {
        for (String move : moves) {
            // "e2e4" gives column 'e'-'a' = 4 and row '2'-'1' = 1 for the source, then 4 and 3 for
            // the target.
            pick(move.charAt(0) - 'a', move.charAt(1) - '1');
            pick(move.charAt(2) - 'a', move.charAt(3) - '1');
        }
    }

    /** Sets each side's player in the menu (0 human, 1-4 computer level) and starts a game. */
    static void newGame(int first, int second) {
        // '7' and '9' step through the levels in a cycle (five presses return white to 0 in test
        // 2), so these loops end.
        while (midlet.whiteLevel != first) {
            press('7');
        }
        while (midlet.blackLevel != second) {
            press('9');
        }
        press('5');
        waitUntil(() -> trace().contains("playGame"));
    }

    static void backToMenu() {
        press('#');
        waitUntil(MainPRGTest::inMenu);
    }

    static boolean stopped() {
        String trace = trace();
        // Stopped means inside playGame but not choosing a square, sliding a piece or searching,
        // so no further move is coming.
        return trace.contains("playGame") && !trace.contains("selectSquare")
                && !trace.contains("animateSlide") && !trace.contains("computeBestMove");
    }

    static int square(String name) {
        return midlet.game.squareOf(name.charAt(0), name.charAt(1));
    }

    @Test
    @Order(1)
    void startLoadsEverythingAndShowsTheMenu() {
        ChessCanvas canvas = midlet.canvas;
        // cos and sin return whole numbers scaled by 100.
        assertEquals(100, canvas.cos(0));
        assertEquals(100, canvas.sin(90));
        assertEquals(-100, canvas.cos(180));
        for (int glyph = 0; glyph <= 43; glyph++) {
            assertNotNull(canvas.fontImages[glyph], "glyph " + glyph);
        }
        int[] slots = {2, 101, 201, 202, 203, 207, 208, 209, 210, 211, 212, 213, 215, 216, 217};
        for (int slot : slots) {
            assertNotNull(canvas.bobImages[slot], "image " + slot);
        }
        for (int piece = 1; piece <= 6; piece++) {
            assertNotNull(canvas.bobImages[40 + piece], "piece " + piece);
            assertNotNull(canvas.bobImages[48 + piece], "piece " + piece);
        }
        assertEquals(33, midlet.game.bookLineCount);
        assertTrue(inMenu());
    }

    @Test
    @Order(2)
    void menuKeysCyclePlayersAndPieceSets() {
        press('7');
        assertEquals(1, midlet.whiteLevel);
        for (int level = 2; level <= 5; level++) {
            press('7');
        }
        assertEquals(0, midlet.whiteLevel);
        press('9');
        assertEquals(2, midlet.blackLevel);

        // The king image is kept so the test can check that switching the set really replaced it.
        Image firstKing = midlet.canvas.bobImages[40 + midlet.game.king];
        press('1');
        assertEquals(1, midlet.blackType);
        assertNotSame(firstKing, midlet.canvas.bobImages[40 + midlet.game.king]);
        press('3');
        assertEquals(4, midlet.whiteType);
    }

    @Test
    @Order(3)
    void unregisteredCopyStopsComputerPlayAfterTwentyMoves() {
        press('4');
        waitUntil(MainPRGTest::inMenu);
        assertFalse(midlet.canvas.fullVersion);

        newGame(1, 1);
        // Two computer players run until the demo limit halts play at exactly 20 moves.
        waitUntil(() -> midlet.game.moveCount == 20 && stopped());
        assertTrue(midlet.game.demoLimitReached);
        assertEquals(2, midlet.searchMaxDepth);
        backToMenu();
        // Going back to the menu leaves the finished game's move count as it was.
        assertEquals(20, midlet.game.moveCount);
    }

    @Test
    @Order(4)
    void humanMovesAreCheckedAndShown() {
        newGame(0, 0);
        waitUntil(() -> trace().contains("selectSquare"));
        int col = midlet.cursorCol;
        // Raw key code -4 is checked to move the cursor one column up.
        press(-4);
        assertEquals(col + 1, midlet.cursorCol);

        play("e2e4");
        waitUntil(() -> midlet.game.moveCount == 1);
        assertEquals("e2.e4", midlet.game.lastMoveText);
        assertEquals(midlet.game.pawn, midlet.game.pieces[square("e4")]);

        // The knight cannot reach g6, so that attempt is refused and only g8f6 counts: the count
        // reaches 2 and g6 stays empty.
        play("g8g6", "g8f6");
        waitUntil(() -> midlet.game.moveCount == 2);
        assertEquals(midlet.game.knight, midlet.game.pieces[square("f6")]);
        assertEquals(0, midlet.game.pieces[square("g6")]);
        backToMenu();
    }

    @Test
    @Order(5)
    void pawnOnTheLastRankBecomesThePickedPiece() {
        newGame(0, 0);
        // White's h-pawn captures its way to g8 while Black moves other pawns, so the ninth move
        // is a promotion.
        play("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "a7a6", "h6h7", "a6a5", "h7g8");
        waitUntil(() -> trace().contains("pickPromotionPiece"));
        // One step right from the picker's starting choice, then '5' confirms; the result is
        // checked to be a knight.
        press('6');
        press('5');
        waitUntil(() -> midlet.game.moveCount == 9);
        assertEquals(midlet.game.knight, midlet.game.pieces[square("g8")]);
        assertEquals(midlet.game.black, midlet.game.colors[square("g8")]);
        backToMenu();
    }

    @Test
    @Order(6)
    void computerRepliesFromTheBookThenBySearch() {
        newGame(0, 1);
        play("e2e4");
        waitUntil(() -> midlet.game.moveCount == 2);
        // The reply to e4 comes from the opening book and is checked to be e7-e5.
        assertTrue(midlet.game.bookUsed);
        assertEquals(square("e7"), midlet.game.moveRecords[1].from);
        assertEquals(square("e5"), midlet.game.moveRecords[1].to);

        play("a2a3");
        waitUntil(() -> midlet.game.moveCount == 4);
        // a3 leaves the book, so the book is switched off and the reply comes from a search at
        // depth 2.
        assertFalse(midlet.game.bookEnabled);
        assertEquals(2, midlet.searchMaxDepth);
        assertEquals(midlet.game.white, midlet.game.colors[midlet.game.moveRecords[3].to]);
        backToMenu();
    }

    @Test
    @Order(7)
    void checkmateStopsPlay() {
        newGame(0, 0);
        // f3, e5, g4, Qh4 is mate in four half-moves.
        play("f2f3", "e7e5", "g2g4", "d8h4");
        waitUntil(() -> midlet.game.moveCount == 4 && stopped());
        assertTrue(midlet.game.mateFound);
        assertEquals(3, midlet.game.endStatus);
        backToMenu();
    }

    @Test
    @Order(8)
    void hashLeavesAGameThenEndsTheMidlet() throws InterruptedException {
        newGame(0, 0);
        backToMenu();
        // '#' pressed in the menu ends the MIDlet; the join waits up to 10 seconds for its thread
        // to finish.
        press('#');
        midletThread.join(10000);
        assertFalse(midletThread.isAlive());
        assertTrue(midlet.gameOver);
    }
}
