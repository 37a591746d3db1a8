/*
 * Draws a 176x208 full-screen game on a Nokia FullCanvas and runs its frame loop. paint stores the
 * Graphics and a DirectGraphics wrapper in fields, and every drawing helper draws through those
 * fields, so the helpers only work while a paint call is in progress. run calls updateScreen,
 * repaint and serviceRepaints at most once per 100 ms and counts frameTick, whose low bits the
 * drawing code uses for blinking and small animations. loadRes loads the palette, raw pixel tables
 * and packed image sets from resources in a fixed order while reporting progress, then seeds the
 * flags and sets gameState to 13. The shared flags array carries values that the panel, bar and
 * background drawing read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private byte fs[];
    private char dataBuffer[];
    private int itemFlags[] = new int[128];
    private int fruitPresent[] = new int[80];
    private int cursorX;
    private int cursorY;
    private int cursorColor;
    private int screenState;
    private int gameState = 0;
    /**
     * Shared game values; the code here reads 12 (background colour), 35 (nonzero hides panels and
     * hints), 43 and 44 (divisors for the bars, so they must be nonzero), 51 and 52 (counter
     * display), 41, 54 and 56, and run sets 31.
     */
    private int flags[] = new int[68];
    /**
     * Indexed 0 to 2 and passed as the manipulation argument of DirectGraphics drawImage and
     * drawPixels.
     */
    public static final int[] manipulations;
    private int animationFrame = 0;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Graphics gfx;
    private Image backBuffer;
    private DirectGraphics backBufferGraphics;
    /**
     * Steps per transition kind in changeScreen; the `when` argument is meant to run from 0 up to
     * this value.
     */
    private final int[] transitionSteps = {4, 4, 4, 4};
    private final int[] panelColors = {10526880, 5855568, 8423800, 16777215, 15854818};
    private int startY;
    /**
     * Total line count from the last drawWrappedString call; drawScrollbar compares it with
     * visibleRows.
     */
    public int lastResult = 0;
    /**
     * Set by drawWrappedText to maxHeight / 14, e.g. 155 gives 11 rows.
     */
    public int visibleRows;
    /**
     * Index of the first text row shown on the help and about screens, i.e. the scroll offset.
     */
    public int frameCount = 0;
    private final String[] labels;
    /**
     * Frame choice for drawPointer, read at frameTick & 3, so it needs at least four entries.
     */
    private final int[] AnimatingFrames;
    private Random random;
    private boolean running;
    /**
     * Raised once per loop pass in run; its low bits time blinking text and bobbing icons.
     */
    public long frameTick;
    /**
     * While true, run adds each frame's elapsed milliseconds to dTime.
     */
    private boolean paused;
    private int menuIndex;
    private static int palette[];
    /**
     * Rows 0 to 149 come from /g and rows 150 to 163 from /bg; each row is width*height pixel
     * bytes followed by the width and height bytes.
     */
    private byte visitTable[][];
    private int dTime;
    private int titleMode;
    /**
     * images[id] is filled by loadImages(id) with imageCounts[id] images from imagePaths[id].
     */
    private Image images[][];
    private final int[] imageCounts;
    private final String[] imagePaths;
    private final int[] frameTable;
    private int heroState;
    /**
     * HP2 and MP2 are drawn as fractions of flags[43] and flags[44] by drawBars.
     */
    private int HP2;
    private int MP2;
    private int battleState;
    private int enemyAction;
    private int actionStep;
    private boolean eventRunning;
    private int inputLength;
    /**
     * Per-character marker for the event text; a value of 1 draws that character in red.
     */
    private int effectFrames[];
    private int intLeftValue;
    private int intLeftIncrease;
    private int intRightIncrease;
    private boolean soundOn;
    private boolean cellFlags[][];
    /**
     * Any nonzero value makes drawBackground return without filling.
     */
    private int backgroundLayer;
    public char[][] dialogLines;
    private final String[][] inputTexts;
    private int optionIndex;
    public int keyCode;
    public int keyDown;
    public int keyUp;
    private final int[] optionValues;
    private final String[] gridNames;
    private int fightRoles[][];
    private int gridIndex;

    /**
     * The fields must be set before paintScreen, since every helper draws through gfx or
     * backBufferGraphics rather than a parameter.
     */
    public final void paint(Graphics graphics) {
        gfx = graphics;
        backBufferGraphics = DirectUtils.getDirectGraphics(gfx);
        gfx.setFont(font);
        paintScreen();
    }

    /**
     * Draws frame `when` of a transition over the current screen; kind 0 grows black squares, 1
     * lowers a grey curtain with a ragged edge, 2 vertical bars and 3 horizontal bars.
     */
    private void changeScreen(int when, int change) {
        switch (change) {
            case 0: {
                gfx.setClip(0, 0, 176, 143);
                // Multiplying and dividing by the same step count leaves i2 = 2*when; with 4 steps
                // and when = 2 the squares are 4 px wide, centred by k2 = 2 in 8 px cells, and
                // when = 4 fills each cell.
                int i2 = (2 * transitionSteps[change] * when) / transitionSteps[change];
                int k2 = (2 * transitionSteps[change] - i2) >> 1;
                for (int i3 = 0; i3 < 208; i3 += (2 * transitionSteps[change])) {
                    for (int i4 = 0; i4 < 176; i4 += (2 * transitionSteps[change])) {
                        gfx.setColor(0);
                        gfx.fillRect(i4 + k2, i3 + k2, i2, i2);
                    }
                }
                break;
            }
            case 1: {
                // With 4 steps, when = 2 gives a curtain 72 px tall (143*2/4 + 1).
                int j2 = (143 * when) / transitionSteps[change] + 1;
                gfx.setColor(0xCCCCCC);
                gfx.fillRect(0, 0, 176, j2);
                for (int j3 = 0; j3 < 176; j3++) {
                    // A random byte shifted right by 4 gives a 0 to 15 px fringe below the curtain
                    // in each column.
                    gfx.drawLine(j3, 0 + j2, j3, 0 + j2 + (nextRandomByte() >> 4));
                }
                break;
            }
            case 2: {
                gfx.setClip(0, 0, 176, 208);
                int j3 = (2 * transitionSteps[change] * when) / transitionSteps[change];
                int k3 = (2 * transitionSteps[change] - j3) >> 1;
                for (int i1 = 0; i1 < 176; i1 += (2 * transitionSteps[change])) {
                    gfx.setColor(0);
                    gfx.fillRect(i1 + k3, 0, j3, 208);
                }
                break;
            }
            case 3: {
                gfx.setClip(0, 0, 176, 208);
                int k3 = (2 * transitionSteps[change] * when) / transitionSteps[change];
                int i1 = (2 * transitionSteps[change] - k3) >> 1;
                for (int k4 = 0; k4 < 208; k4 += (2 * transitionSteps[change])) {
                    gfx.setColor(0);
                    gfx.fillRect(0, k4 + i1, 176, k3);
                }
                break;
            }
        }
        // Restores the full clip because kind 0 narrowed it to the 143 px play area.
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * Anchor 1 centres and 2 right-aligns using the font width, e.g. a 40 px string centred at 88
     * starts at 68; other values draw from x.
     */
    private void drawString(String str, int x, int y, int anchor) {
        int l = font.stringWidth(str);
        switch (anchor) {
            case 1:
                x -= l >> 1;
                break;
            case 2:
                x -= l;
                break;
        }
        gfx.drawString(str, x, y, 0);
    }

    /**
     * Draws the left and right bar backgrounds, then fills the left one leftward from x = 70 and
     * the right one rightward from x = 105. With HP2 = 30 and flags[43] = 60 the fill is 28 px
     * wide starting at x = 42.
     */
    private void drawBars() {
        gfx.setColor(0xFCC7C2);
        gfx.fillRect(14 + intLeftIncrease, 8 - intLeftValue, 56 - intLeftIncrease, 8);
        gfx.setColor(0xBCD3FD);
        gfx.fillRect(105, 8 - intLeftValue, 56 - intRightIncrease, 8);
        gfx.setColor(0xF19E96);
        gfx.fillRect(70 - HP2 * 56 / flags[43], 8 - intLeftValue, HP2 * 56 / flags[43], 8);
        gfx.setColor(0x96B6F1);
        gfx.fillRect(105, 8 - intLeftValue, MP2 * 56 / flags[44], 8);
    }

    /**
     * Covers the 65 px strip under the 143 px play area.
     */
    private void drawBottomPanel() {
        drawPanel(0, 143, 176, 65);
    }

    /**
     * Fills a framed panel, tiling images[2][1] along the top and bottom edges and cutting 10 px
     * pieces out of images[2][0] for the sides and corners by clipping and shifting the image.
     */
    private void drawPanel(int x, int y, int width, int height) {
        gfx.setColor(0xF1ECE2);
        gfx.fillRect(x, y, width, height);
        gfx.setColor(0xB4BEAB);
        gfx.drawLine(x, y + 5, x + width, y + 5);
        gfx.drawLine(x, y + height - 15, x + width, y + height - 15);
        // The last column is clipped to what is left of the width, and when i reaches the right
        // edge the clip width is zero.
        for (int i = x; i <= x + width; i += 10) {
            gfx.setClip(i, y, (i + 10 > x + width) ? (x + width - i) : 10, height);
            gfx.drawImage(images[2][1], i, y, 0);
            // The same tile is drawn again so its bottom row lands on the panel's bottom edge,
            // through manipulations entry 2.
            drawImageAlpha(images[2][1], i, (1 + y + height - images[2][1].getHeight()), 2);
        }
        // Side edges are drawn in 15 px strips, the last one clipped to the remaining height.
        for (int i = y; i < y + height; i += 15) {
            gfx.setClip(x, i, 10, (i + 15 > y + height) ? (y + height - i) : 15);
            // Drawing 40 px left of the clip shows columns 40 to 49 of images[2][0] on the left
            // edge.
            gfx.drawImage(images[2][0], x - 40, i, 0);
            gfx.setClip(x + width - 10, i, 10, (i + 15 > y + height) ? (y + height - i) : 15);
            // The image is right-aligned to the panel so its last 10 columns show on the right
            // edge.
            gfx.drawImage(images[2][0], x + width - images[2][0].getWidth(), i, 0);
        }
        // The four corners show columns 0 to 9 (bottom left), 10 to 19 (bottom right), 20 to 29
        // (top left) and 30 to 39 (top right) of images[2][0].
        gfx.setClip(x, y + height - 15, 10, 15);
        gfx.drawImage(images[2][0], x, y + height - 15, 0);
        gfx.setClip(x + width - 10, y + height - 15, 10, 15);
        gfx.drawImage(images[2][0], x + width - 20, y + height - 15, 0);
        gfx.setClip(x, y - 3, 10, 15);
        gfx.drawImage(images[2][0], x - 20, y - 3, 0);
        gfx.setClip(x + width - 10, y - 3, 10, 15);
        gfx.drawImage(images[2][0], x + width - 40, y - 3, 0);
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * images[3][3] is read as a row of 9 px digit glyphs; shifting it left by number*9 puts the
     * chosen glyph under a clip whose slot is set by level, e.g. digit 7 at level 1 clips at x =
     * 143 and draws the strip at x = 80.
     */
    private void drawDigit(int number, int level) {
        gfx.setClip(153 - 10 * level, 180, 9, 13);
        gfx.drawImage(images[3][3], 153 - 10 * level - number * 9, 180, 0);
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * The same icon is drawn plainly at x = 94 and with manipulations[1] at x = 3, then
     * images[2][12] is laid over the left one.
     */
    private void drawPanelIcons() {
        gfx.drawImage(images[2][11], 94, 149, 0);
        drawImageAlpha(images[2][11], 3, 149, 1);
        gfx.drawImage(images[2][12], 3, 149, 0);
    }

    /**
     * Draws the lower panel for a screen mode; modes 0, 2 and 5 draw a panel with content, mode 1
     * draws letterbox bars and a small framed box, and modes 3 and 4 add nothing.
     */
    private void drawStatusPanel(int mode) {
        gfx.setClip(0, 0, 176, 208);
        // For every mode except 2, the panel is drawn first when flags[35] is 0, so modes 0 and 5
        // draw it twice.
        if (mode != 2 && flags[35] == 0) {
            drawBottomPanel();
            drawPanelIcons();
        }
        switch (mode) {
            case 0:
                drawBottomPanel();
                drawPanelIcons();
                drawHeader();
                drawSelectionRow();
                // The shake band is drawn when battleState is 3 or enemyAction is 2.
                if (battleState == 3) {
                    drawShakeBand();
                } else if (enemyAction == 2) {
                    drawShakeBand();
                } else if (((battleState == 3) && (enemyAction == 2))) {
                    drawShakeBand();
                }
                // Spells out the first inputLength characters of the selected option text 25 px
                // apart; inputLength must not exceed the text length or substring throws.
                if (eventRunning) {
                    for (int i = 0; i < inputLength; i++) {
                        String text = inputTexts[0][optionIndex].substring(i, i + 1);
                        if (effectFrames[i] == 1) {
                            gfx.setColor(0xB82626);
                            drawString(text, 10 + i * 25, 153, 0);
                        } else {
                            gfx.setColor(0x000000);
                            drawString(text, 10 + i * 25, 153, 0);
                        }
                    }
                }
                // The prompt appears once actionStep reaches 8 and flags[54] is 0, alternating red
                // and black on each tick.
                if (enemyAction == 2 && battleState != 3) {
                    if (actionStep >= 8 && flags[54] == 0) {
                        if (((int) frameTick & 1) == 0) {
                            gfx.setColor(0xB82626);
                        } else {
                            gfx.setColor(0x000000);
                        }
                        gfx.drawString("按数字键5闪躲", 10, 153, 0);
                    }
                }
                // Drawn only on even ticks, so the message blinks on and off.
                if (battleState == 2 && flags[41] >= 0) {
                    if (((int) frameTick & 1) == 0) {
                        gfx.setColor(0x940000);
                        gfx.drawString("敌人逃跑了", 10, 153, 0);
                    }
                }
                // Shows flags[52] as three digits, e.g. 257 puts 2 in slot 3, 5 in slot 2 and 7 in
                // slot 1.
                if (flags[51] == 1) {
                    gfx.setClip(111, 180, 12, 12);
                    gfx.drawImage(images[3][7], 111, 180, 0);
                    // Drawing at 140 under a clip at 152 shows columns 12 to 23 of images[3][7], a
                    // second piece of the same image.
                    gfx.setClip(152, 180, 12, 12);
                    gfx.drawImage(images[3][7], 140, 180, 0);
                    drawDigit(flags[52] / 10 % 10, 2);
                    drawDigit(flags[52] % 10, 1);
                    drawDigit(flags[52] / 100, 3);
                }
                break;
            case 1:
                // Blacks out bars startY pixels tall at the top and bottom of the play area, then
                // draws a framed 70x20 box at y = 125 from images[2][2], [2][3] and [2][4].
                if (flags[35] == 0) {
                    gfx.setClip(0, 0, 176, 208);
                    if (flags[48] == 1) {
                    }
                    gfx.setColor(0x101418);
                    gfx.fillRect(0, 0, 176, startY);
                    gfx.fillRect(0, 143 - startY, 176, startY);
                    gfx.setColor(0xF1ECE2);
                    gfx.fillRect(0, 125, 70, 20);
                    for (int i2 = 0; i2 < 70; i2 += 20) {
                        gfx.setClip(0, 125, 70, 20);
                        gfx.drawImage(images[2][4], i2, 125, 0);
                        drawImageAlpha(images[2][4], i2, 142, 2);
                    }
                    for (int j2 = 0; j2 < 20; j2 += 5) {
                        gfx.setClip(0, j2 + 143 - 20 - 1 + 3, 8, 5);
                        gfx.drawImage(images[2][3], 0, j2 + 143 - 20 - 1 + 3, 0);
                        gfx.setClip(62, j2 + 143 - 20 - 1 + 3, 8, 5);
                        gfx.drawImage(images[2][3], 54, j2 + 143 - 20 - 1 + 3, 0);
                    }
                    gfx.setClip(0, 122, 11, 10);
                    gfx.drawImage(images[2][2], 0, 122, 0);
                    gfx.setClip(59, 122, 11, 10);
                    gfx.drawImage(images[2][2], 48, 122, 0);
                    gfx.setClip(0, 136, 11, 10);
                    gfx.drawImage(images[2][2], -22, 136, 0);
                    gfx.setClip(59, 136, 11, 10);
                    gfx.drawImage(images[2][2], 26, 136, 0);
                    gfx.setClip(0, 0, 176, 208);
                }
                break;
            case 2:
                drawBottomPanel();
                drawPanelIcons();
                gfx.setColor(0x46433F);
                // When flags[56] is 1, a fixed message replaces the grid name, blinking red only
                // at gridIndex 5; otherwise gridIndex -1 shows no name.
                if (flags[56] != 1) {
                    if (gridIndex != -1) {
                        gfx.drawString(gridNames[gridIndex], 10, 153, 0);
                    }
                } else {
                    if (gridIndex == 5) {
                        if (((int) frameTick & 1) == 0)
                            gfx.setColor(0xB82626);
                        gfx.drawString("从这里能到小红家", 10, 153, 0);
                    } else {
                        gfx.drawString("请在黑暗中摸索乡下茅屋", 10, 153, 0);
                    }
                }
                // Shows only the left hint; -1 hides the right one.
                drawButtonHints(0, -1);
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                drawBottomPanel();
                drawPanelIcons();
                drawDots();
                break;
        }
    }

    /**
     * The play area is filled black for flags[12] 0 or 1, white for 2 and dark red for 3; other
     * values keep whatever colour gfx already had.
     */
    private void drawBackground() {
        if (backgroundLayer != 0) {
            return;
        }
        if (flags[12] == 0) {
            gfx.setColor(0);
        } else {
            if (flags[12] == 1) gfx.setColor(0);
            if (flags[12] == 2) gfx.setColor(0xFFFFFF);
            if (flags[12] == 3) gfx.setColor(0x940000);
        }
        gfx.fillRect(0, 0, 176, 143);
    }

    private void drawFullPanel() {
        drawPanel(0, 0, 176, 208);
        drawPanelIcons();
    }


    /**
     * The title is drawn twice, 1 px apart, in light then dark colour for a shadow; the wrapped
     * help text starts at row frameCount and its total row count feeds the scrollbar.
     */
    private void showHelpScreen() {
        drawFullPanel();
        gfx.setColor(0xF1ECE2);
        drawString("帮助", 89, 9, 1);
        gfx.setColor(0x46433F);
        drawString("帮助", 88, 8, 1);
        lastResult = drawWrappedString(helpText, frameCount, 13, 30, 150, 155, true);
        drawScrollbar();
    }

    private void showAboutScreen() {
        drawFullPanel();
        gfx.setColor(0xF1ECE2);
        drawString("关于", 89, 9, 1);
        gfx.setColor(0x46433F);
        drawString("关于", 88, 8, 1);
        lastResult = drawWrappedString(creditsText, frameCount, 13, 30, 150, 155, true);
        drawScrollbar();
    }

    /**
     * The track is 187 px tall, and 47872 is 187*256, so i2 is the pixels per row in 8.8 fixed
     * point. With 22 lines and 11 visible, i2 = 2176, the thumb is 93 px, and frameCount 5 puts
     * its top at 48.
     */
    private void drawScrollbar() {
        gfx.setColor(0x000000);
        gfx.drawLine(170, 6, 170, 192);
        gfx.setColor(0x9C6921);
        gfx.fillRect(171, 6, 3, 187);
        if (lastResult > visibleRows) {
            gfx.setColor(0xC6BE73);
            int i2 = 47872 / lastResult;
            // At the last scroll position the thumb is pinned to the track bottom so rounding
            // leaves no gap.
            if (frameCount + visibleRows == lastResult) {
                gfx.fillRect(171, 193 - (i2 * visibleRows >> 8), 3, (i2 * visibleRows >> 8));
            } else {
                gfx.fillRect(171, 6 + (i2 * frameCount >> 8), 3, (i2 * visibleRows >> 8));
            }
        }
    }

    /**
     * Codes 0, 4 and 5 share one icon, 1, 2 and 3 each have their own, and -1 or a nonzero
     * flags[35] hides that side.
     */
    private void drawButtonHints(int left, int right) {
        gfx.setColor(0xFFFFFF);
        if (left != -1 && flags[35] == 0) {
            gfx.setClip(10, 193, 24, 12);
            switch (left) {
                case 0:
                case 4:
                case 5:
                    gfx.drawImage(images[2][5], 15, 195, 0);
                    break;
                case 1:
                    gfx.drawImage(images[2][6], 15, 195, 0);
                    break;
                case 2:
                    gfx.drawImage(images[2][8], 15, 195, 0);
                    break;
                case 3:
                    gfx.drawImage(images[2][7], 15, 195, 0);
                    break;
            }
        }
        if (right != -1 && flags[35] == 0) {
            gfx.setClip(145, 193, 24, 12);
            switch (right) {
                case 0:
                case 4:
                case 5:
                    gfx.drawImage(images[2][5], 149, 195, 0);
                    break;
                case 1:
                    gfx.drawImage(images[2][6], 149, 195, 0);
                    break;
                case 2:
                    gfx.drawImage(images[2][8], 149, 195, 0);
                    break;
                case 3:
                    // Code 3 on the right bobs down 2 px on every fourth tick.
                    if ((((int) frameTick & 3) == 0))
                        gfx.drawImage(images[2][7], 149, 197, 0);
                    else
                        gfx.drawImage(images[2][7], 149, 195, 0);
                    break;
            }
        }
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * The selection pointer wiggles 2 px on alternate ticks only when menuIndex is 0; the last
     * setColor draws nothing here and is left on gfx for the caller.
     */
    private void drawOptionScreen(boolean anotherColors) {
        drawFullPanel();
        if (menuIndex == 0) {
            gfx.drawImage(images[2][9], 30 + 2 * ((int) frameTick & 1), 86, 0);
        }
        gfx.setColor(0x46433F);
        drawString("声音：" + (soundOn ? "开" : "关"), 88, 87, 1);
        if (titleMode == 0) {
            gfx.setColor(0x000000);
            drawString("示例工作室", 88, 180, 1);
        }
        if (!anotherColors) {
            gfx.setColor(0xCCCCCC);
        } else {
            gfx.setColor(0xFFFFFF);
        }
    }

    /**
     * A pointer pair marks the selected row, the right one drawn with manipulations[1] and
     * wiggling the opposite way; labels needs at least five entries, placed 30 px apart from y =
     * 30.
     */
    private void drawMainMenu() {
        drawFullPanel();
        gfx.drawImage(images[2][9], 40 + 2 * ((int) frameTick & 1), 30 + 30 * menuIndex - 2, 0);
        drawImageAlpha(images[2][9], 136 - 2 * ((int) frameTick & 1), 30 + 30 * menuIndex - 2, 1);
        for (int i = 0; i < 5; i++) {
            gfx.setColor(0xF1ECE2);
            drawString(labels[i], 89, 30 + 30 * i + 1, 1);
            gfx.setColor(0x46433F);
            drawString(labels[i], 88, 30 + 30 * i, 1);
        }
    }


    /**
     * @param chars the char array to draw
     *
     * @param start the first index to draw
     *
     * @param end the first index _not_ to draw (draw until end-1)
     *
     * @param firstDrawingRow the first row where actual drawing on screen
     * starts; used for scrolling. Everything above is not drawn. If this is
     * 0, then all chars are painted until the bottom or the end is reached.
     * 
     * @param x the x coord of the top left position
     * 
     * @param y the y coord of the top left position
     * 
     * @param maxWidth the maximum display width
     * 
     * @param maxHeight the maximum display height; also sets the number of
     * visible rows
     * 
     * @param backgroundIsBlack whether the text is drawn (true) or the lines
     * are only counted (false)
     * 
     * @return number of lines of the string
     */
    private final int drawWrappedText(char[] chars,
            int start,
            int end,
            int firstDrawingRow,
            int x,
            int y,
            int maxWidth,
            int maxHeight,
            boolean backgroundIsBlack) {
        int i = start;
        int lineStart = start;
        int lineWidth = 0;

        // calculate max number of rows
        int maxRows = maxHeight / 14;
        // Side effect read by drawScrollbar through visibleRows.
        visibleRows = maxRows;
        int rowCounter = 0;

        while (true) {
            // At the end, a pending partial line is drawn and counted only when the draw flag is
            // true, so a count-only pass leaves out an unterminated last line.
            if (i >= end) {
                //last drawing
                if (backgroundIsBlack && i > lineStart) {
                    if (rowCounter >= firstDrawingRow && rowCounter < firstDrawingRow + maxRows) {
                        gfx.drawChars(chars, lineStart, i - lineStart, x, y + 14 * (rowCounter - firstDrawingRow), 0);
                    }
                    rowCounter += 1;
                }
                return rowCounter;
            }
            // Rows above firstDrawingRow get negative offsets here and are skipped by the range
            // checks below.
            int drawDestY = y + 14 * (rowCounter - firstDrawingRow);
            char c = chars[i];
            // A newline ends the row even when it is empty; the empty row is counted but nothing
            // is drawn.
            if (c == '\n') {
                if (backgroundIsBlack && rowCounter >= firstDrawingRow && rowCounter < firstDrawingRow + maxRows && i > lineStart) {
                    gfx.drawChars(chars, lineStart, i - lineStart, x, drawDestY, 0);
                }
                rowCounter += 1;
                i++;
                lineWidth = 0;
                lineStart = i;
                continue;
            }
            lineWidth += font.charWidth(c);

            // i is not advanced, so the character that overflowed is measured again as the first
            // of the next row; with 12 px characters and maxWidth 150, each row holds 12.
            if (lineWidth > maxWidth) {
                // the overflowing character starts the next row
                if (backgroundIsBlack && rowCounter >= firstDrawingRow && rowCounter < firstDrawingRow + maxRows) {
                    gfx.drawChars(chars, lineStart, i - lineStart, x, drawDestY, 0);
                }
                rowCounter += 1;
                lineWidth = 0;
                lineStart = i;
                continue;
            }
            i++;
        }
    }

    /**
     * Wraps a whole string by converting it to a char array; the last flag is passed through as
     * drawWrappedText's draw-or-count flag.
     */
    private final int drawWrappedString(String string,
            int firstDrawingRow,
            int x,
            int y,
            int maxWidth,
            int maxHeight,
            boolean math) {
        char[] chars = string.toCharArray();
        return drawWrappedText(chars, 0, chars.length, firstDrawingRow, x, y, maxWidth, maxHeight, math);
    }

    /**
     * alpha is an index into manipulations, not an alpha value.
     */
    private void drawImageAlpha(Image img, int x, int y, int alpha) {
        backBufferGraphics.drawImage(img, x, y, 0, manipulations[alpha]);
    }

    /**
     * Draws an ARGB int array with transparency, format 8888 and scan length w from offset 0,
     * using manipulations[0].
     */
    private void drawPixelsAlpha(int[] rgb, int x, int y, int w, int h) {
        backBufferGraphics.drawPixels(rgb, true, 0, w, x, y, w, h, manipulations[0], 8888);
    }

    /**
     * images[2][10] is read as a row of 6 px frames; the frame number from AnimatingFrames shifts
     * the image under a 6x13 clip.
     */
    private void drawPointer(int x, int y) {
        gfx.setClip(x, y, 6, 13);
        gfx.drawImage(images[2][10], x - 6 * AnimatingFrames[(int) frameTick & 3], y, 0);
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * Keeps only the low 8 bits, giving 0 to 255.
     */
    private final int nextRandomByte() {
        return random.nextInt() & 0xFF;
    }
    
    public final void run() {
        while (running) {
            try {
                long startTime = System.currentTimeMillis();

                // Update first, then repaint and serviceRepaints, so the frame is painted before
                // the wait.
                updateScreen();
                repaint();
                serviceRepaints();
                Thread.sleep(10L);
                // hold each frame for at least 100 ms
                do {
                    Thread.yield();
                } while (System.currentTimeMillis() - startTime < 100L);
                if (paused) {
                    dTime += (System.currentTimeMillis() - startTime);

                    // Checked every 16th tick: after 300000 ms (five minutes) of paused time,
                    // flags[31] is set.
                    if ((frameTick & 15) == 0) {
                        if (dTime >= 300000) {
                            flags[31] = 1;
                        }
                    }
                }

                frameTick++;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Reached only once running is false.
        CMidlet.exitApp();
    }
    
    /**
     * Loads resources in a fixed order, moving the progress value from 0 to 100, then seeds the
     * flags, sets gameState 13 and gives the first five fightRoles rows a column 2 value of 10.
     */
    private void loadRes() {
        advanceProgress(0);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        running = true;
        advanceProgress(5);
        initTables();
        advanceProgress(15);
        dTime = 0;
        paused = false;
        loadPalette();
        advanceProgress(25);
        loadGraphics();
        advanceProgress(40);
        loadBackgrounds();
        advanceProgress(50);
        loadImages(2); 
        advanceProgress(65);
        loadImages(3);
        advanceProgress(75);
        loadImages(0); 
        advanceProgress(80);
        initSprites();
        loadImages(4); 
        advanceProgress(97);
        loadImages(1); 
        advanceProgress(98);
        initState();
        flags[45] = 0;
        flags[47] = -1;
        flags[48] = 0;
        flags[49] = 1;
        flags[52] = 1;
        gameState = 13;
        titleMode = 0;

        for (int k = 0; k < 5; k++)
            fightRoles[k][2] = 10;
        advanceProgress(100);
    }



    /**
     * Reads a little-endian 32-bit value, e.g. bytes 01 02 03 04 give 0x04030201; a -1 from end of
     * stream masks to 0xFF.
     */
    private static int readInt(InputStream inputstream)
            throws IOException {
        return inputstream.read() & 0xff | (inputstream.read() << 8) & 0xff00
                | (inputstream.read() << 16) & 0xff0000
                | (inputstream.read() << 24) & 0xff000000;
    }

    /**
     * Reads 2560 colours and forces each to full alpha; any exception ends loading silently,
     * leaving the remaining entries 0.
     */
    private void loadPalette() {
        try {
            InputStream inputstream = getClass().getResourceAsStream("/pal");
            palette = new int[2560];
            for (int i = 0; i < 2560; i++)
                palette[i] = 0xff000000 | readInt(inputstream);
            inputstream.close();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Each entry is a width byte, a height byte, then width*height pixel bytes; a 16x8 entry
     * becomes a 130-byte row ending in 16 and 8.
     */
    private void loadGraphics() {
        try {
            InputStream inputstream = getClass().getResourceAsStream("/g");
            for (int i = 0; i < 150; i++) {
                int j = inputstream.read() & 0xff;
                int k = inputstream.read() & 0xff;

                // pixel data followed by width and height in the last two bytes
                visitTable[i] = new byte[j * k + 2];
                // readFully either reads the whole pixel block or throws, which ends loading for
                // this and all later entries.
                new DataInputStream(inputstream).readFully(visitTable[i], 0, visitTable[i].length - 2);

                visitTable[i][visitTable[i].length - 2] = (byte) (j & 0xff);
                visitTable[i][visitTable[i].length - 1] = (byte) (k & 0xff);
            }

            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Same format as /g, filling rows 150 to 163 of the same table.
     */
    private void loadBackgrounds() {
        try {
            InputStream inputstream = getClass().getResourceAsStream("/bg");
            for (int i = 150; i < 164; i++) {
                int j = inputstream.read() & 0xff;
                int k = inputstream.read() & 0xff;

                visitTable[i] = new byte[j * k + 2];
                new DataInputStream(inputstream).readFully(visitTable[i], 0, visitTable[i].length - 2);

                visitTable[i][visitTable[i].length - 2] = (byte) (j & 0xff);
                visitTable[i][visitTable[i].length - 1] = (byte) (k & 0xff);
            }

            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * 加载图片资源
     */
    private void loadImages(int id)
    {
        // Each entry is a length read by readShort followed by that many encoded bytes; the buffer
        // is reused and only grown when too small, and createImage decodes just the first i bytes.
        // An exception is printed and leaves the remaining slots null.
        try {
            images[id] = new Image[imageCounts[id]];//实例化Image数组
            InputStream inputStream = getClass().getResourceAsStream(imagePaths[id]); //用getResourceAsStream方法定义输入流对象
            byte[] noImages = null; //图像数据的字节型数组
            short i = 0; //图象数据的长度
            for (int i1 = 0; i1 < imageCounts[id]; i1++) {
                i = readShort(inputStream); //图象数据的长度
                if (noImages == null || noImages.length < i) //缓冲区不够大时重新分配
                {
                    noImages = new byte[i];
                }
                new DataInputStream(inputStream).readFully(noImages, 0, i); //从输入流对象读出数据
                images[id][i1] = Image.createImage(noImages, 0, i); //注意createImage的参数形式及顺序
            }
            inputStream.close(); //关闭输入流对象
        } catch (Exception e) {
            e.printStackTrace(); //异常处理
        }
    }

}
