/*
 * Full-screen canvas that draws into an off-screen back buffer, centred around a 176x208 design
 * area, and mostly takes image and font positions in units of 1/100 pixel. initLayout must run
 * before any drawing, because it creates the SoundManager, the back buffer and its Graphics, and
 * the centring offsets. Each frame, limitFrame sets drawEnabled from a running time budget and
 * advances sounds. Every draw call does nothing while drawEnabled is false, and flushFrame then
 * repaints so paint copies the buffer to the screen. Key events fill two boolean arrays that game
 * code polls, and trig tables loaded from a resource feed projectPoint's fixed-camera perspective.
 */
package lanrator;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ChessCanvas extends FullCanvas {
    public SoundManager soundManager;
    /**
     * When false, flushFrame stamps "demo" in the top-left visible corner of every drawn frame.
     */
    public boolean fullVersion = true;

    static final int SCALE = 100;

    /**
     * Running frame-time balance in milliseconds: positive means ahead of schedule, negative means
     * behind.
     */
    public long frameBudget;
    public long lastTickTime;
    /**
     * Gate for every drawing method here; only limitFrame sets it, so nothing draws before the
     * first limitFrame call.
     */
    public boolean drawEnabled;
    public boolean fullRedraw;
    /**
     * Set by loadFontImages; it switches drawText from the system font to the glyph images.
     */
    public boolean fontIsImage = false;

    Random random = new Random();
    int selectedRow = 0;
    int selectedCol = 0;
    int hoverIndex = 0;
    int dragIndex = 0;
    public Random spareRandom = new Random();
    public int cameraX;
    public int cameraY;
    public int cameraZ;
    public int focalX;
    public int focalY;
    public int depthScale;
    public int viewDistance;
    public int viewWidth;
    public int viewHeight;
    /**
     * Shared output of projectPoint; each call overwrites the same array it returned before.
     */
    public int[] screenPos = new int[2];
    Point[] points = new Point[4];
    int[] startX = new int[8];
    int[] gridX = new int[8];
    int[] gridY = new int[8];
    int[] startY = new int[8];
    int[] targetX = new int[8];
    int[] targetY = new int[8];
    int[] cellFlags = new int[16];
    /**
     * Indexed directly by angle 0..360. projectPoint divides each product by 100, so entries act
     * as fixed-point values where 100 stands for 1.
     */
    int[] cosTable = new int[361];
    int[] sinTable = new int[361];
    String token = "";
    boolean expectCos = true;
    InputStream resourceStream;
    DataInputStream resourceReader;
    int tickCount = 0;
    Class resourceOwner = getClass();
    char currentChar;
    public boolean paused = false;
    public Graphics graphics;
    public Image backBuffer;
    public int offsetX;
    public int offsetY;
    public int designWidth;
    public int designHeight;
    public int screenWidth;
    public int screenHeight;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    /**
     * Non-negative key codes go to keyStates, and negative codes go to altKeyStates at the negated
     * index. Codes whose magnitude is 100 or more are dropped by the key handlers.
     */
    private volatile boolean[] keyStates = new boolean[100];
    private volatile boolean[] altKeyStates = new boolean[100];
    public int loadedImages = 0;
    public Image[] bobImages = new Image[500];
    public Image[] fontImages = new Image[100];

    static Class fallbackClass = null;

    public ChessCanvas() {
    }

    /**
     * Centres the design area on the real screen. For example, a 176x220 screen gives offsetX 0
     * and offsetY 6, so the visible design-space range is x 0..176 and y -6..214. A screen smaller
     * than the design makes the offsets negative.
     */
    public void initLayout() {
        soundManager = new SoundManager();
        designWidth = 176;
        designHeight = 208;
        screenWidth = getWidth();
        screenHeight = getHeight();

        offsetX = (screenWidth - designWidth) / 2;
        offsetY = (screenHeight - designHeight) / 2;

        minX = 0 - offsetX;
        maxX = 0 - offsetX + screenWidth;
        minY = 0 - offsetY;
        maxY = 0 - offsetY + screenHeight;

        System.out.println("MaxS:" + screenWidth + "," + screenHeight);
        System.out.println("Corners:" + offsetX + "," + offsetY);
        System.out.println("" + minX + "," + minY + "," + maxX + "," + maxY);

        backBuffer = Image.createImage(screenWidth, screenHeight);
        graphics = backBuffer.getGraphics();
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns the glyph slot that loadFontImages fills for the character. Any character not
     * listed, uppercase letters included, falls back to 38, the space glyph.
     */
    public int charIndex(char ch) {
        int index = 38;

        if (ch == 'a') index = 0;
        if (ch == 'b') index = 1;
        if (ch == 'c') index = 2;
        if (ch == 'd') index = 3;
        if (ch == 'e') index = 4;
        if (ch == 'f') index = 5;
        if (ch == 'g') index = 6;
        if (ch == 'h') index = 7;
        if (ch == 'i') index = 8;
        if (ch == 'j') index = 9;
        if (ch == 'k') index = 10;
        if (ch == 'l') index = 11;
        if (ch == 'm') index = 12;
        if (ch == 'n') index = 13;
        if (ch == 'o') index = 14;
        if (ch == 'p') index = 15;
        if (ch == 'q') index = 16;
        if (ch == 'r') index = 17;
        if (ch == 's') index = 18;
        if (ch == 't') index = 19;
        if (ch == 'u') index = 20;
        if (ch == 'v') index = 21;
        if (ch == 'w') index = 22;
        if (ch == 'x') index = 23;
        if (ch == 'y') index = 24;
        if (ch == 'z') index = 25;
        if (ch == '0') index = 26;
        if (ch == '1') index = 27;
        if (ch == '2') index = 28;
        if (ch == '3') index = 29;
        if (ch == '4') index = 30;
        if (ch == '5') index = 31;
        if (ch == '6') index = 32;
        if (ch == '7') index = 33;
        if (ch == '8') index = 34;
        if (ch == '9') index = 35;
        if (ch == ':') index = 36;
        if (ch == ';') index = 37;
        if (ch == ' ') index = 38;
        if (ch == '.') index = 39;
        if (ch == ',') index = 40;
        if (ch == '$') index = 41;
        if (ch == '#') index = 42;
        if (ch == '^') index = 43;

        return index;
    }

    /**
     * Positions are in 1/100 pixel. Each glyph advances by its width plus one pixel, so a 5-pixel
     * glyph moves x by 600. Every glyph used must have loaded, since its width is read.
     */
    public void drawFontText(int color, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            int index = charIndex(text.charAt(i));
            drawFontChar(index, x, y);
            x += 100 + 100 * fontImages[index].getWidth();
        }
    }

    /**
     * The first pass sums the same advances the drawing pass uses, and the second pass shifts
     * every glyph left by half of that total. Two 4-pixel glyphs give textWidth 1000, so drawing
     * starts 5 pixels left of x.
     */
    public void drawFontTextCentered(int color, int x, int y, String text) {
        int textWidth = 0;

        int i;
        int index;
        for (i = 0; i < text.length(); i++) {
            index = charIndex(text.charAt(i));
            textWidth += 100 + 100 * fontImages[index].getWidth();
        }

        for (i = 0; i < text.length(); i++) {
            index = charIndex(text.charAt(i));
            drawFontChar(index, x - textWidth / 2, y);
            x += 100 + 100 * fontImages[index].getWidth();
        }
    }

    public void drawFontChar(int index, int x, int y) {
        if (drawEnabled) {
            // Dividing by 100 before adding the offset turns scaled design-space coordinates into
            // back-buffer pixels.
            graphics.drawImage(fontImages[index], x / 100 + offsetX, y / 100 + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void loadFontChar(int index, String name) {
        try {
            // On failure the slot stays null and only a log line is printed.
            fontImages[index] = Image.createImage(name);
        } catch (IOException e) {
            System.out.println("LoadChar Failed: " + name);
        }
    }

    /**
     * The slot order here must match charIndex. fontIsImage is set even if some glyphs failed to
     * load.
     */
    public void loadFontImages(int fontSlot, String dir) {
        loadFontChar(0, dir + "/a.gif");
        loadFontChar(1, dir + "/b.gif");
        loadFontChar(2, dir + "/c.gif");
        loadFontChar(3, dir + "/d.gif");
        loadFontChar(4, dir + "/e.gif");
        loadFontChar(5, dir + "/f.gif");
        loadFontChar(6, dir + "/g.gif");
        loadFontChar(7, dir + "/h.gif");
        loadFontChar(8, dir + "/i.gif");
        loadFontChar(9, dir + "/j.gif");
        loadFontChar(10, dir + "/k.gif");
        loadFontChar(11, dir + "/l.gif");
        loadFontChar(12, dir + "/m.gif");
        loadFontChar(13, dir + "/n.gif");
        loadFontChar(14, dir + "/o.gif");
        loadFontChar(15, dir + "/p.gif");
        loadFontChar(16, dir + "/q.gif");
        loadFontChar(17, dir + "/r.gif");
        loadFontChar(18, dir + "/s.gif");
        loadFontChar(19, dir + "/t.gif");
        loadFontChar(20, dir + "/u.gif");
        loadFontChar(21, dir + "/v.gif");
        loadFontChar(22, dir + "/w.gif");
        loadFontChar(23, dir + "/x.gif");
        loadFontChar(24, dir + "/y.gif");
        loadFontChar(25, dir + "/z.gif");
        loadFontChar(26, dir + "/0.gif");
        loadFontChar(27, dir + "/1.gif");
        loadFontChar(28, dir + "/2.gif");
        loadFontChar(29, dir + "/3.gif");
        loadFontChar(30, dir + "/4.gif");
        loadFontChar(31, dir + "/5.gif");
        loadFontChar(32, dir + "/6.gif");
        loadFontChar(33, dir + "/7.gif");
        loadFontChar(34, dir + "/8.gif");
        loadFontChar(35, dir + "/9.gif");
        loadFontChar(36, dir + "/dots2.gif");
        loadFontChar(37, dir + "/dotscomma.gif");
        loadFontChar(38, dir + "/space.gif");
        loadFontChar(39, dir + "/dot.gif");
        loadFontChar(40, dir + "/comma.gif");
        loadFontChar(41, dir + "/dollar.gif");
        loadFontChar(42, dir + "/diesis.gif");
        loadFontChar(43, dir + "/apex.gif");
        fontIsImage = true;
    }

    public void loadBobImage(int index, String name) {
        try {
            // The index must be below 500, the size of bobImages; a failed load leaves the slot
            // null.
            bobImages[index] = Image.createImage(name);
        } catch (IOException e) {
            System.out.println("LoadBob Failed: " + name);
        }
    }

    /**
     * Here x and y are whole design-space pixels. The image-font path multiplies them by 100 to
     * match drawFontText's scale, and it ignores color.
     */
    public void drawText(String text, int x, int y, int color, boolean centered) {
        if (!drawEnabled) return;

        if (!centered) {
            if (!fontIsImage) {
                // The system-font path first draws a black copy one pixel down and to the right,
                // then the coloured text on top, giving a drop shadow.
                graphics.setColor(0);
                graphics.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(color);
                graphics.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawFontText(1, x * 100, y * 100, text);
            }
        } else if (centered) {
            if (!fontIsImage) {
                graphics.setColor(0);
                graphics.drawString(text, x + offsetX + 1, y + offsetY + 1, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(color);
                graphics.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawFontTextCentered(1, x * 100, y * 100, text);
            }
        }
    }

    public void drawBobAt(int index, int x, int y) {
        if (drawEnabled) {
            graphics.drawImage(bobImages[index], x / 100 + offsetX, y / 100 + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Subtracts half the image size after scaling. With x 5000 and a 20-pixel-wide image, the left
     * edge lands at 40 + offsetX.
     */
    public void drawBobCentered(int index, int x, int y) {
        if (drawEnabled) {
            graphics.drawImage(
                bobImages[index],
                x / 100 + offsetX - bobImages[index].getWidth() / 2,
                y / 100 + offsetY - bobImages[index].getHeight() / 2,
                Graphics.TOP | Graphics.LEFT
            );
        }
    }

    /**
     * Copies the whole back buffer. A frame skipped by limitFrame leaves the previous picture on
     * screen.
     */
    protected void paint(Graphics g) {
        if (drawEnabled) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * No wrapping is done, so the angle must already lie in 0..360.
     */
    public int cos(int angle) {
        return cosTable[angle];
    }

    public int sin(int angle) {
        return sinTable[angle];
    }

    // Reads space-separated number pairs into cosTable/sinTable until '#'.
    public void loadTables(String path) {
        int tableIndex = 0;
        // The path resolves against this class's resource location.
        resourceStream = resourceOwner.getResourceAsStream(path);
        resourceReader = new DataInputStream(resourceStream);

        try {
            currentChar = (char)resourceReader.read();
        } catch (IOException ignored) {
        }

        // The resource must end with '#', because that character is the only stop condition. Only
        // spaces separate numbers; any other character, a line break included, becomes part of a
        // token.
        while (currentChar != '#') {
            while (currentChar == ' ' & currentChar != '#') {
                try {
                    currentChar = (char)resourceReader.read();
                } catch (Exception ignored) {
                }
            }

            token = "";

            while (currentChar != ' ' & currentChar != '#') {
                token += String.valueOf(currentChar);
                try {
                    currentChar = (char)resourceReader.read();
                } catch (Exception ignored) {
                }
            }

            // expectCos is a field, so an odd count of numbers leaves the next load starting on a
            // sine value.
            try {
                // Numbers alternate between the tables at the same index. For example, "100 0 99
                // 1#" gives cos[0]=100, sin[0]=0, cos[1]=99 and sin[1]=1.
                if (expectCos) {
                    cosTable[tableIndex] = Integer.parseInt(token);
                    expectCos = false;
                } else {
                    sinTable[tableIndex] = Integer.parseInt(token);
                    expectCos = true;
                    tableIndex++;
                }
            } catch (NumberFormatException e) {
                // An unparsable token is skipped without flipping expectCos, so the pairing
                // continues from where it was.
                System.out.println("NumberFomratException lanciata");
            }
        }

        try {
            resourceReader.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * For positive b the result lies in 0..b-1. Example: a=-7, b=3 gives -7 - (-2*3) = -1, which
     * becomes 2. A b of zero throws ArithmeticException.
     */
    public long floorMod(long a, long b) {
        long result = a - (int)(a / b) * b;
        if (result < 0L) {
            result += b;
        }
        return result;
    }

    public int signum(int value) {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }

    public int absValue(int value) {
        return Math.abs(value);
    }

    /**
     * Forgets every held key in both arrays, for example so a press from a previous screen is not
     * seen again.
     */
    public void clearKeys() {
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }

        for (int i = 0; i < altKeyStates.length; i++) {
            altKeyStates[i] = false;
        }
    }

    public boolean isKeyDown(int keyCode) {
        // No bounds check is made here, so the magnitude of keyCode must be below 100.
        return keyCode >= 0 ? keyStates[keyCode] : altKeyStates[-keyCode];
    }

    protected void keyReleased(int keyCode) {
        // Ignores codes too large for either array, such as 150 or -150.
        if (keyCode >= keyStates.length || -keyCode >= altKeyStates.length) {
            return;
        }
        if (keyCode >= 0) {
            keyStates[keyCode] = false;
        } else {
            altKeyStates[-keyCode] = false;
        }
    }

    protected void keyPressed(int keyCode) {
        if (keyCode >= keyStates.length || -keyCode >= altKeyStates.length) {
            return;
        }
        if (keyCode >= 0) {
            keyStates[keyCode] = true;
        } else {
            altKeyStates[-keyCode] = true;
        }
    }

    /**
     * Clears one key so a press counts only once; it reads as up until keyPressed fires again.
     */
    public void releaseKey(int keyCode) {
        if (keyCode >= 0) {
            keyStates[keyCode] = false;
        } else {
            altKeyStates[-keyCode] = false;
        }
    }

    /**
     * Spins without sleeping until another thread delivers keyReleased for this code.
     */
    public void waitForKeyRelease(int keyCode) {
        while (isKeyDown(keyCode)) {
        }
    }

    public void waitAllKeysReleased() {
        // Runs from -99 to 99 so that every slot of both arrays is checked; slot 0 is checked
        // once, through keyStates.
        for (int i = -altKeyStates.length + 1; i < keyStates.length; i++) {
            waitForKeyRelease(i);
        }
    }

    /**
     * Must be called before the first limitFrame; otherwise elapsed is measured from zero and the
     * huge negative budget suppresses drawing for a long time.
     */
    public void markTime() {
        lastTickTime = System.currentTimeMillis();
    }

    // Busy-waits to keep a steady frame rate; drawing is skipped when behind schedule.
    public void limitFrame(long targetMs) {
        long elapsed = System.currentTimeMillis() - lastTickTime;
        long waitTime = 0L;
        long startWait = 0L;

        // Adds this frame's allowance and charges the time actually used. With target 50 and 30 ms
        // used, a zero budget becomes 20, so the loop spins about 20 ms and the frame draws. With
        // 80 ms used it becomes -30, so drawing is skipped until later frames pay the debt back.
        frameBudget = frameBudget - elapsed + targetMs;

        long now = System.currentTimeMillis();
        drawEnabled = false;

        if (frameBudget > 0) {
            while (frameBudget - waitTime > 0L) {
                waitTime = System.currentTimeMillis() - now;
            }

            // Charges the real spin time, which can slightly exceed the budget and carry a small
            // debt into the next frame.
            frameBudget -= waitTime;
            drawEnabled = true;
        }

        // Sounds are advanced by the full time since the last tick, waiting included.
        soundManager.advanceSounds(System.currentTimeMillis() - lastTickTime);
        lastTickTime = System.currentTimeMillis();
    }

    public void flushFrame() {
        if (drawEnabled) {
            if (!fullVersion) {
                // Goes through drawFontText, so image fonts must be loaded before a frame draws.
                drawFontText(1, (minX + 5) * 100, (minY + 5) * 100, "demo");
            }

            repaint(0, 0, screenWidth, screenHeight);
            // serviceRepaints returns only after pending painting finishes, so the back buffer is
            // not changed while paint copies it.
            serviceRepaints();
        }
    }

    /**
     * Paints the four strips outside the design area black: top, bottom, then left and right
     * between them. Only positive offsets produce visible strips.
     */
    public void drawBorders() {
        if (drawEnabled) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
            graphics.fillRect(0, offsetY, offsetX, screenHeight - offsetY * 2);
            graphics.fillRect(screenWidth - offsetX, offsetY, offsetX, screenHeight - offsetY * 2);
        }
    }

    /**
     * Rotates the point around the vertical axis by the table angle, then divides by a
     * depth-dependent term from a fixed camera reset on each call. The origin traces to dy -13500
     * and dz 24000, a divisor of 153500, so the result is (87, 93). The result is in design pixels
     * with no offset added.
     */
    public int[] projectPoint(int x, int y, int z, int angle) {
        viewWidth = designWidth;
        viewHeight = designHeight;
        focalX = 3000;
        focalY = 5000;
        depthScale = 60;
        viewDistance = 9500;
        cameraX = 0;
        cameraY = 13500;
        cameraZ = -24000;
        int rotatedX = (x * cos(angle) + z * sin(angle)) / 100;
        int rotatedZ = (-x * sin(angle) + z * cos(angle)) / 100;
        int dx = rotatedX - cameraX;
        int dy = y - cameraY;
        int dz = rotatedZ - cameraZ;
        screenPos[0] = dx * focalX / (viewDistance + depthScale * dz / 10) + viewWidth / 2 - 1;
        screenPos[1] = -(focalY * dy / (viewDistance + depthScale * dz / 10)) + viewHeight / 2 - 450;
        return screenPos;
    }

    /**
     * Coordinates and sizes here are whole design-space pixels, not scaled by 100.
     */
    public void fillColorRect(int x, int y, int width, int height, int r, int g, int b) {
        if (drawEnabled) {
            graphics.setColor(r, g, b);
            graphics.fillRect(x + offsetX, y + offsetY, width, height);
        }
    }

    public void drawColorRect(int x, int y, int width, int height, int r, int g, int b) {
        if (drawEnabled) {
            graphics.setColor(r, g, b);
            graphics.drawRect(x + offsetX, y + offsetY, width, height);
        }
    }
}
