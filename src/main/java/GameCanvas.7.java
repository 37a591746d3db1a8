/*
 * Runs the per-tick logic and drawing of a sprite-based screen on a Nokia full-screen canvas.
 * update() can start a random animation for each of 20 units and steps every active one through
 * attackPattern. It then advances the screen offset effect selected by npcX, and gives each sprite
 * one step of its pixel or motion effect. Sprites live in parallel arrays indexed by sprite
 * number: spriteX holds the effect code and spriteY the tick count within it. render() draws
 * either the animation screen's two sprite rows or the entries draw list, where a unit entry
 * expands to a run of consecutive sprites. scrollBy, shiftView and endSprite share flags[20] to
 * flags[23] as the current unit and the accumulated offset.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A small game engine.
 */
public final class GameCanvas 
        extends FullCanvas 
        implements Runnable
{
    /**
     * Byte data buffer.
     */
    private byte[] scriptCode;

    /**
     * Character data buffer.
     */
    private char[] scriptData;

    private int[] valueStack = new int[128];

    private int[] callFrames = new int[80];

    private int cursorRow;

    /**
     * Current screen state.
     */
    private int screenState = 0;

    /**
     * General-purpose integer slots; the code shown reads index 12 to pick the background, 20 and
     * 21 as the current unit and a value passed with it, and 22 and 23 as accumulated offsets.
     */
    private int[] flags = new int[68];

    /**
     * Element 0 is passed as the manipulation argument to DirectGraphics.drawPixels when a sprite
     * is copied into the offscreen image.
     */
    public static final int[] manipulations;

    /**
     * 32, 0 and 8 are the MIDP constants FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
     */
    private final Font font = Font.getFont(32, 0, 8);

    private Graphics graphics;
    private Graphics bufferGraphics;
    /**
     * Created lazily by effect 7 with the size of the first sprite that uses it, and reused after
     * that; bufferGraphics draws into it.
     */
    private Image offscreenImage;
    private DirectGraphics directGraphics;

    public int counter = 0;

    public long ticker;

    /**
     * Colour palettes, 16 entries each.
     */
    private static int[] blendTable;

    /**
     * Per-image colour bytes, one per pixel, where 0 leaves the pixel unset; the last two bytes
     * hold the width and height, read unsigned with & 0xff.
     */
    private byte[][] tileData;

    private int layoutColumn;
    private int layoutRow;

    /**
     * Sprite indices (plus one) drawn on the animation screen.
     */
    private int[][] animFrames;

    /**
     * The sprite data.
     */
    private int spriteCount;
    /**
     * Effect code of each sprite; update() switches on it every tick.
     */
    private int[] spriteX;
    /**
     * Tick counter of the sprite's current effect, starting from 0; most effects stop stepping
     * once it reaches frames[i] or 1 << frames[i].
     */
    private int[] spriteY;

    /**
     * Sprite pixels; the last element holds the pixel count.
     */
    private int[][] spritePixels;
    /**
     * Index into tileData of the image a sprite takes its colours from.
     */
    private int[] spriteDataIdx;
    /**
     * Normally the palette number, so colour b maps to blendTable[(paletteIndex << 4) + b]; effect
     * 15 uses it as the row width in pixels.
     */
    private int[] paletteIndex;
    /**
     * Current drawing position; motion effects move it toward anchorX and anchorY.
     */
    private int[] spriteX2;
    private int[] spriteY2;
    private int[] anchorX;
    private int[] anchorY;
    private boolean[] spriteVisible;

    /**
     * Stored pixels of each sprite.
     */
    private int[][] collisionMap;
    /**
     * Per-pixel marks for the random pixel effects 1 and 2, so each pixel is handled only once.
     */
    private boolean[][] filled;
    /**
     * Length in ticks of the move that follows the scaling step of effect 13.
     */
    private int[] duration;
    /**
     * Effect parameter: a tick count for the banded, fade and move effects, or a power of two
     * exponent for the random and interleaved effects.
     */
    private int[] frames;

    /**
     * Values fed to a unit's animation one per step; its length is the number of steps before the
     * unit stops.
     */
    private final int[] attackPattern;
    private boolean[] active;
    /**
     * Step index of each unit into attackPattern, reset to 0 when the unit starts.
     */
    private int[] chestState;
    /**
     * Only units marked here can start an animation at random.
     */
    private final boolean[] enabled;

    private int npcIndex;
    private int offsetX;
    /**
     * Range of the random offsets in effects 1 and 4; must not be 0 there, since it is used as a
     * modulus.
     */
    private int npcCount;
    /**
     * Tick counter of the offset effect, increased after every step.
     */
    private int npcMode;
    /**
     * Tick limits of the offset effects, indexed by effect code 1 to 4.
     */
    private final int[] hitSpan;
    /**
     * Active offset effect code; 0 means none.
     */
    private int npcX;

    /**
     * Draw list: pairs of (kind, index).
     */
    private int[] entries;
    /**
     * Number of (kind, index) pairs in use; entries holds 2 * entryCount ints.
     */
    private int entryCount;

    public char[][] dialogLines;

    public int scrollX;

    public int keyCode;

    public int cursorCol;

    /**
     * Per unit: kind, sprite count and first sprite index.
     */
    private int[][] unitSprites;

    /**
     * Per-unit values: [0], [3] and [4] are passed to the animation calls, [1] values 11 and 13
     * block a random start, and [5] must be 0 to start.
     */
    private int[][] unitStats;

    /**
     * Screen states 1, 2 and 19 block parts of update(); state 11 makes render() draw the two
     * animation rows.
     */
    private static final int CHOOSE_ACTION_STATE = 2;
    private static final int ANIMATION_STATE = 11;

    /**
     * Processes tick and key events.
     */
    private void update()
    {
        // The unit pass runs in every screen state except 1 and 19; the offset effects and sprite
        // effects below run in all states.
        if(screenState != 1 && screenState != 19)
        {
            // Go through all of the units.
            for(int i = 0; i < 20; i++)
            {
                // If a unit is present, enabled and not already acting,
                // it may start its animation now.
                if(unitSprites[i][1] > 0 &&
                   enabled[i] && unitStats[i][5] == 0 && !active[i] &&
                   (unitStats[i][1] != 13 && unitStats[i][1] != 11) &&
                   screenState != 1 && screenState != CHOOSE_ACTION_STATE &&
                   nextRandom() < 10)
                {
                    // Starting is random: each eligible unit starts on a tick only when
                    // nextRandom() returns less than 10.
                    active[i] = true;
                    chestState[i] = 0;
                }

                if(active[i] && unitSprites[i][1] > 0)
                {
                    // The settings of the unit's first sprite are read before removeSprite2(i)
                    // runs, so the calls below get the values as they were before that call.
                    int palIndex = paletteIndex[unitSprites[i][2]];

                    int palCount = frames[unitSprites[i][2]];

                    int palIndex2 = spriteX[unitSprites[i][2]];

                    int animX = anchorX[unitSprites[i][2]];

                    int animY = anchorY[unitSprites[i][2]];

                    removeSprite2(i);

                    // Unit kind 0 re-adds frames through one of three calls, chosen by the effect
                    // code of its first sprite; kind 1 re-adds a glyph run using unitStats[i][5].
                    switch(unitSprites[i][0])
                    {
                    case 0:

                        switch(palIndex2)
                        {
                        case 10:
                            addFrames(i,
                                      unitStats[i][0],
                                      attackPattern[chestState[i]], 
                                      unitStats[i][3], 
                                      unitStats[i][4], 
                                      animX, 
                                      animY, 
                                      palCount);
                            break;

                        case 13:
                            addScaledFrames(i,
                                            unitStats[i][0],
                                            attackPattern[chestState[i]],
                                            unitStats[i][3],
                                            unitStats[i][4],
                                            palCount,
                                            animX,
                                            animY,
                                            1);
                            break;

                        default:
                            addFrameSprites(i,
                                            unitStats[i][0], 
                                            attackPattern[chestState[i]],
                                            0,  
                                            unitStats[i][3], 
                                            unitStats[i][4], 
                                            palCount);
                            break;
                        }
                        break;

                    case 1:
                        addGlyphRun(i, unitStats[i][0], unitStats[i][5],
                                    unitStats[i][3], unitStats[i][4], palIndex, 1);
                        break;
                    }

                    // Each tick advances one step; after attackPattern.length steps the unit stops
                    // and may be started again later.
                    if(++chestState[i] == attackPattern.length)
                    {
                        active[i] = false;
                    }
                }
            }
        }

        if(npcX != 0)
        {
            // Offset effects, advanced once per tick.
            switch(npcX)
            {
            case 1:  // random shake in both directions

                // npcCount >> 1 centres the range: with npcCount 8 and non-negative random values
                // the offsets fall in -4 to 3.
                npcIndex = -(npcCount >> 1) + nextRandom() % npcCount;
                offsetX = -(npcCount >> 1) + nextRandom() % npcCount;
                // The effect ends by clearing both offsets and npcX, so no offset stays behind.
                if(npcMode >= hitSpan[1])
                {
                    npcX = offsetX = npcIndex = 0;
                }
                break;

            case 2:

                // Effect 2 moves left by 2 for the first half of hitSpan[2] ticks and right by 2
                // after that; with hitSpan[2] 10, ticks 0 to 5 give -12 and ticks 6 to 10 give
                // +10.
                if(npcMode <= hitSpan[2] >> 1)
                {
                    offsetX -= 2;
                }
                else
                {
                    offsetX += 2;
                }
                if(npcMode >= hitSpan[2])
                {
                    offsetX = npcIndex = npcMode = 0;
                    // Effects 2 and 3 hand over to each other, so the sway repeats with steps of 2
                    // and then 4 until setState selects another effect.
                    npcX = 3;
                }
                break;

            case 3:

                if(npcMode <= hitSpan[3] >> 1)
                {
                    offsetX -= 4;
                }
                else
                {
                    offsetX += 4;
                }
                // Unlike effect 2, this ends only after hitSpan[3] is passed, so it runs one tick
                // longer.
                if(npcMode > hitSpan[3])
                {
                    offsetX = npcIndex = npcMode = 0;
                    npcX = 2;
                }
                break;

            case 4:  // random shake in one direction

                npcIndex = -(npcCount >> 1) + nextRandom() % npcCount;
                if(npcMode >= hitSpan[4])
                {
                    npcX = offsetX = npcIndex = 0;
                }
                break;
            }

            // Because this runs after a handover has set npcMode to 0, the next effect starts
            // counting at 1.
            npcMode++;
        }

        // Get a reference to the palette array.
        int[] palette = blendTable;

        // Sprites are stepped from the highest index down, so a removeSprite call made during the
        // loop does not affect the sprites still to be stepped.
        for(int i = spriteCount - 1; i >= 0; i--)
        {
            switch(spriteX[i])
            {
            case 0:  // set up the pixels once
                // Effect 0 only prepares the pixels on its first tick and then leaves the sprite
                // as it is.
                if(spriteY[i] == 0)
                {
                    if(!spriteVisible[i])
                    {
                        resetSpritePixels(i);
                    }
                    spriteY[i]++;
                }
                break;

            case 1:  // appear by random pixels

                // Each tick fills one pixel in every block of t = 1 << frames[i] pixels, so after
                // t ticks every pixel is filled; frames 3 gives blocks of 8 and 8 ticks.
                if(spriteY[i] < (1 << frames[i]))
                {
                    int t = 1 << frames[i];

                    // The random offset is shifted right by 8 - frames[i] to pick a position
                    // within a block.
                    int shift = 8 - frames[i];

                    int max = spritePixels[i].length - 1;

                    // The pixel count comes from the last element of the pixel array, not from its
                    // length.
                    max = spritePixels[i][max];

                    for(int k = 0; k < max; k += t)
                    {
                        int r = (k + (nextRandom() >> shift));

                        if(r < max)
                        {
                            // Find a pixel of this block that is not done yet.
                            while(filled[i][r])
                            {
                                // Searching forward and wrapping to the start of the block finds
                                // the next pixel of this block not yet filled.
                                r++;
                                if(r == k + t)
                                {
                                    r = k;
                                }
                            }
                            // Either restore a stored pixel...
                            if(spriteVisible[i])
                            {
                                spritePixels[i][r] = collisionMap[i][r];
                            }

                            // ...or take it from the tile data.
                            else
                            {
                                // Colour byte 0 is skipped, so those pixels keep whatever
                                // resetSpritePixels left there.
                                byte b = tileData[spriteDataIdx[i]][r];
                                if(b != 0)
                                {
                                    // Select a color from a palette.
                                    spritePixels[i][r] = palette[(paletteIndex[i] << 4) + b];
                                }
                            }

                            filled[i][r] = true;
                        }

                    }
                    spriteY[i]++;
                }
                break;

            case 2:  // disappear by random pixels

                // On the first tick the pixels are loaded, from the stored copy or through
                // resetSpritePixels, before any are cleared.
                if(spriteY[i] == 0)
                {

                    if(spriteVisible[i])
                    {
                        // This makes spritePixels[i] the same array as collisionMap[i], so
                        // clearing pixels also changes the stored pixels.
                        spritePixels[i] = collisionMap[i];
                    }

                    else
                    {
                        resetSpritePixels(i);
                    }
                }

                if(spriteY[i] < (1 << frames[i]))
                {
                    int t = 1 << frames[i];
                    int shift = 8 - frames[i];

                    int max = spritePixels[i].length - 1;

                    max = spritePixels[i][max];

                    for(int k = 0; k < max; k += t)
                    {
                        int r = k + (nextRandom() >> shift);

                        if(r < max)
                        {
                            while(filled[i][r])
                            {

                                r++;

                                if(r == k + t)
                                {
                                    r = k;
                                }
                            }

                            // Clear the pixel (color 0).
                            spritePixels[i][r] = 0;

                            filled[i][r] = true;
                        }

                    }

                    spriteY[i]++;

                    // After the last of the t ticks every pixel has been cleared and the sprite is
                    // removed.
                    if(spriteY[i] == t)
                    {
                        removeSprite(i);
                    }
                }
                break;

            case 3:  // paint in by bands of rows

                if(spriteY[i] < frames[i])
                {
                    // Width and height come from the last two bytes of the tile data.
                    int sw = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 2] & 0xff;

                    int sh = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 1] & 0xff;

                    // Band size is the row count rounded up per tick, times the width: height 40
                    // over 3 ticks gives (40 + 2) / 3 = 14 rows of sw pixels each.
                    int step = (sh + frames[i] - 1) / frames[i] * sw;

                    int t = step * spriteY[i];

                    // The loop also covers up to four rows past the band, and stops at the pixel
                    // count.
                    for(int k = 0; k < step + (sw << 2) &&
                        (t + k) < spritePixels[i][spritePixels[i].length - 1]; k++)
                    {
                        // Either restore a stored pixel...
                        if(spriteVisible[i])
                        {

                            spritePixels[i][t + k] = collisionMap[i][t + k];
                        }

                        // ...or take it from the tile data.
                        else
                        {
                            byte b = tileData[spriteDataIdx[i]][t + k];
                            if(b != 0)
                            {

                                spritePixels[i][t + k] = palette[
                                	  (paletteIndex[i] << 4) + b];
                            }

                            // Past the band the tile branch advances by 3 per pass, adding 2 to
                            // the loop's own increment, so only every third pixel of the extra
                            // rows is painted.
                            if(k >= step)
                            {
                                k += 2;
                            }
                        }
                    }

                    spriteY[i]++;
                }

                break;

            case 4:  // clear by bands of rows, bottom up

                if(spriteY[i] == 0)
                {
                    if(spriteVisible[i])
                    {
                        spritePixels[i] = collisionMap[i];
                    }
                    else
                    {
                        resetSpritePixels(i);
                    }
                }

                if(spriteY[i] < frames[i])
                {
                    int sw = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 2] & 0xff;

                    int sh = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 1] & 0xff;

                    int step = (sh + frames[i] - 1) / frames[i] * sw;

                    // Bands are taken from the last to the first: with 3 ticks, tick 0 clears band
                    // 2 and tick 2 clears band 0.
                    int t = step * (frames[i] - 1 - spriteY[i]);

                    // After the first tick, clearing starts four rows above the band; pixels go in
                    // pairs, index and index + 1.
                    for(int k = (t == 0 ? 0 : 0 - (sw << 2));
                        k < step && (t + k < spritePixels[i][spritePixels[i].length - 1]); k += 2)
                    {
                        int index = t + k;

                        if(index >= 0)
                        {

                            // In the rows above the band, k gains an extra 2, so the pairs there
                            // are four pixels apart.
                            if(k < 0)
                            {
                                k += 2;
                            }
                            spritePixels[i][index + 1] = 0;
                            spritePixels[i][index] = 0;
                        }

                    }

                    spriteY[i]++;

                    // Once all frames[i] bands are cleared the sprite is removed.
                    if(spriteY[i] == frames[i])
                    {
                        removeSprite(i);
                    }
                }

                break;

            case 5:  // interleaved paint in

                if(spriteY[i] < (1 << frames[i]))
                {
                    int t = 1 << frames[i];

                    int max = spritePixels[i].length - 1;

                    max = spritePixels[i][max];

                    // Interleaved order: on tick s the pixels s, s + t, s + 2t and so on are
                    // painted, so after t ticks every pixel is covered.
                    for(int k = 0; k < max && (k + spriteY[i]) < max; k += t)
                    {
                        // Either restore a stored pixel...
                        if(spriteVisible[i])
                        {
                            spritePixels[i][k + spriteY[i]] = collisionMap[i][k + spriteY[i]];
                        }

                        // ...or take it from the tile data.
                        else
                        {
                            byte b = tileData[spriteDataIdx[i]][k + spriteY[i]];
                            if(b != 0)
                            {

                                spritePixels[i][k + spriteY[i]] = palette[(paletteIndex[i] << 4) + b];
                            }
                        }
                    }

                    spriteY[i]++;
                }

                break;

            case 6:  // interleaved clear

                if(spriteY[i] == 0)
                {
                    if(spriteVisible[i])
                    {
                        spritePixels[i] = collisionMap[i];
                    }
                    else
                    {
                        resetSpritePixels(i);
                    }
                }

                if(spriteY[i] < (1 << frames[i]))
                {
                    int t = 1 << frames[i];

                    int max = spritePixels[i].length - 1;

                    max = spritePixels[i][max];

                    for(int k = 0; k < max && (k + spriteY[i]) < max; k += t)
                    {
                        // Clear the pixel (color 0).
                        spritePixels[i][k + spriteY[i]] = 0;
                    }

                    spriteY[i]++;

                    // After the last of the t passes no pixel is left and the sprite is removed.
                    if(spriteY[i] == t)
                    {
                        removeSprite(i);
                    }
                }

                break;

            case 7:  // draw into the offscreen image

                if(spriteY[i] == 0)
                {

                    int sw = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 2] & 0xff;
                    int sh = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 1] & 0xff;

                    if(!spriteVisible[i])
                    {
                        resetSpritePixels(i);
                    }

                    if(offscreenImage == null)
                    {
                        offscreenImage = Image.createImage(sw, sh);
                        bufferGraphics = offscreenImage.getGraphics();
                    }

                    directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                    // 8888 selects the 32-bit ARGB pixel format, and the true flag makes the alpha
                    // channel count.
                    directGraphics.drawPixels(spritePixels[i], true, 0, sw, 0, 0, sw, sh, manipulations[0], 8888);

                }

                spriteY[i]++;

                // The counter cycles from 0 to 35, so the image is drawn again once every 36
                // ticks.
                if(spriteY[i] == 36)
                {
                    spriteY[i] = 0;
                }

                break;

            case 8:
            case 12:

                if(spriteY[i] == 0)
                {
                    if(spriteVisible[i])
                    {
                        spritePixels[i] = collisionMap[i];
                    }
                    else
                    {
                        resetSpritePixels(i);
                    }
                }

                // Effects 8 and 12 change no pixels after loading; they only count ticks up to
                // frames[i].
                if(spriteY[i] < frames[i])
                {
                    spriteY[i]++;
                }

                break;

            case 9:  // jitter around the anchor

                if(spriteY[i] == 0)
                {
                    if(!spriteVisible[i])
                    {
                        resetSpritePixels(i);
                    }
                    spriteY[i]++;
                }

                // Each tick the sprite is placed at random around its anchor; for non-negative
                // random values the offset runs from -frames[i] to frames[i] - 1.
                spriteX2[i] = anchorX[i] - frames[i] + nextRandom() % (frames[i] << 1);

                spriteY2[i] = anchorY[i] - frames[i] + nextRandom() % (frames[i] << 1);
                break;

            case 10:  // move to the anchor

                if(spriteY[i] == 0)
                {
                    resetSpritePixels(i);
                }
                // Falls through.

            case 18:

                if(spriteY[i] < frames[i])
                {

                    // t is the number of ticks left, and each tick moves 1/t of the remaining
                    // distance: 30 pixels over 3 ticks gives 10, then 20/2 = 10, then 10/1 = 10,
                    // so the last tick always lands on the anchor.
                    int t = frames[i] - spriteY[i];

                    spriteX2[i] += (anchorX[i] - spriteX2[i]) / t;

                    spriteY2[i] += (anchorY[i] - spriteY2[i]) / t;

                    spriteY[i]++;
                }
                break;

            case 11:  // interleaved paint in as a black silhouette

                if(spriteY[i] < (1 << frames[i]))
                {
                    int t = 1 << frames[i];

                    int max = spritePixels[i].length - 1;

                    max = spritePixels[i][max];

                    for(int k = 0; k < max && (k + spriteY[i]) < max; k += t)
                    {
                        if(spriteVisible[i])
                        {
                            spritePixels[i][k + spriteY[i]] = collisionMap[i][k + spriteY[i]];
                        }
                        else
                        {
                            byte b = tileData[spriteDataIdx[i]][k + spriteY[i]];

                            if(b != 0)
                            {
                                spritePixels[i][k + spriteY[i]] = 0xff000000;
                            }

                        }
                    }
                    spriteY[i]++;
                }
                break;

            case 13:

                if(spriteY[i] == 0)
                {
                    int sw = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 2] & 0xff;
                    int sh = tileData[spriteDataIdx[i]][tileData[spriteDataIdx[i]].length - 1] & 0xff;

                    if(!spriteVisible[i])
                    {
                        resetSpritePixels(i);
                    }

                    // Scaling happens once, on the first tick, with the image width and height
                    // read above.
                    scaleSprite2(i, frames[i], sw, sh);

                    if(screenState != 1)
                    {
                        // The pixel array is dropped afterwards except in screen state 1.
                        spritePixels[i] = null;
                    }

                    spriteY[i]++;
                }
                // Afterwards move to the anchor.
                else if(spriteY[i] < duration[i])
                {

                	// The move takes the rest of duration[i], since tick 0 was used for scaling,
                	// and ends on the anchor because t is 1 on its last tick.
                	int t = duration[i] - spriteY[i];

				    spriteX2[i] += (anchorX[i] - spriteX2[i]) / t;

                    spriteY2[i] += (anchorY[i] - spriteY2[i]) / t;

                    spriteY[i]++;
                }

                break;

            case 14:

                // Element 1 of the pixel array selects the sub-effect; only 1, a move to the
                // anchor, is handled here.
                switch(spritePixels[i][1])
                {
                case 1:  // move to the anchor

                    if(spriteY[i] < frames[i])
                    {

                        int t = frames[i] - spriteY[i];

                        spriteX2[i] += (anchorX[i] - spriteX2[i]) / t;

                        spriteY2[i] += (anchorY[i] - spriteY2[i]) / t;

                        spriteY[i]++;

                    }

                    break;
                }

                break;

            case 15:  // reveal columns from the middle outwards

                if(spriteY[i] < frames[i])
                {
                    // u columns per row are shown, growing to the full width on the last tick:
                    // width 40 over 4 ticks gives 10, 20, 30, then 40.
                    final int u = 
                    	paletteIndex[i] * (spriteY[i] + 1) / frames[i];
				    final int max = collisionMap[i][collisionMap[i].length - 1];

				    // Starting at v >> 1 keeps the shown columns centred; with width 40 and u 10,
				    // columns 15 to 24 of each row are copied.
				    final int v = paletteIndex[i] - u;

                    for(int k = 0; k < max; k += paletteIndex[i])
                    {
                        for(int l = v >> 1;
                            l < (v >> 1) + u;
                            l++)
                        {
                            spritePixels[i][k + l] = collisionMap[i][k + l];
                        }
                    }

                    spriteY[i]++;
                }

                break;

            case 16:
            case 17:  // fade between grey and full colour

                if(spriteY[i] < frames[i])
                {

                    int t;

                    // t is a weight out of 16: effect 16 goes from near full colour down to 0
                    // (grey), effect 17 from a low value up to 16 (full colour); with 4 ticks,
                    // effect 17 uses 4, 8, 12 and 16.
                    if(spriteX[i] == 16)
                    {
                        t = (frames[i] - spriteY[i] - 1);
                        t = (t << 4) / frames[i];
                    }

                    else
                    {
                        t = ((spriteY[i] + 1) << 4) / frames[i];
                    }
                    int mx = collisionMap[i][collisionMap[i].length - 1];
                    for(int k = 0; k < mx; k++)
                    {
                        // Pixel value 0 stays 0 and is not blended.
                        if(collisionMap[i][k] != 0)
                        {
                            // A pixel equal to its left neighbour copies the result already worked
                            // out for it.
                            if(k > 0 && collisionMap[i][k] == collisionMap[i][k - 1])
                            {
                                spritePixels[i][k] = spritePixels[i][k - 1];
                            }
                            else
                            {
                                int red = (collisionMap[i][k] >> 16) & 0xff;
                                int green = (collisionMap[i][k] >> 8) & 0xff;
                                int blue = collisionMap[i][k] & 0xff;
                                // (r + g + b) * 5 / 16 is close to the mean of the three channels;
                                // for 90, 60 and 30 it gives 56.
                                int avg = ((red + green + blue) * 5 >> 4);

                                // Each channel moves from the grey value toward its own value by
                                // t/16: red 90 with avg 56 and t 8 gives 56 + 17 = 73.
                                red = avg + (((red - avg) * t) >> 4) & 0xff;
                                green = avg + (((green - avg) * t) >> 4) & 0xff;
                                blue = avg + (((blue - avg) * t) >> 4) & 0xff;


                                spritePixels[i][k] = 0xff000000 | ((red << 8 | green) << 8 | blue);
                            }
                        }
                        else
                        {
                            spritePixels[i][k] = 0;
                        }
                    }

                    spriteY[i]++;
                }

                break;

            case 19:

            case 20:  // fade between black and full colour

                if(spriteY[i] < frames[i])
                {

                    int t;

                    // Same weight as above, but the channels are scaled toward black: effect 19
                    // darkens, effect 20 brightens to full colour.
                    if(spriteX[i] == 19)
                    {
                        t = (frames[i] - spriteY[i] - 1);
                        t = (t << 4) / frames[i];
                    }

                    else
                    {
                        t = ((spriteY[i] + 1) << 4) / frames[i];
                    }
                    int mx = collisionMap[i][collisionMap[i].length - 1];
                    for(int k = 0; k < mx; k++)
                    {
                        if(collisionMap[i][k] != 0)
                        {
                            if(k > 0 && collisionMap[i][k] == collisionMap[i][k - 1])
                            {
                                spritePixels[i][k] = spritePixels[i][k - 1];
                            }
                            else
                            {
                                int red = (collisionMap[i][k] >> 16) & 0xff;
                                int green = (collisionMap[i][k] >> 8) & 0xff;
                                int blue = collisionMap[i][k] & 0xff;

                                // With t 8, a channel of 200 becomes 100.
                                red = (red * t >> 4) & 0xff;
                                green = (green * t >> 4) & 0xff;
                                blue = (blue * t >> 4) & 0xff;


                                spritePixels[i][k] = 0xff000000 | ((red << 8 | green) << 8 | blue);
                            }
                        }
                        else
                        {
                            spritePixels[i][k] = 0;
                        }
                    }

                    spriteY[i]++;
                }

                break;
            }
        }


    }


    private void shiftView(int dir)
    {

        // Sprite 0 is left out of every shift; it is the one render() draws as the background of
        // the animation screen.
        for(int i = 1; i < spriteCount; i++)
        {
            offsetSprite(i, dir + 1, -300, 0);

        }

        // flags[22] keeps the total x offset given to the sprites, so later code such as endSprite
        // can use the shifted position.
        flags[22] -= 300;
    }

    /**
     * Offsets all of the sprites except the first one.
     * @param x
     * 			The code passed on to each sprite.
     * @param y
     * 			The first offset (30 is added to it).
     * @param z
     * 			The second offset.
     */
    private void scrollBy(int x, int y, int z)
    {

        // The 30 is added before both the sprite offsets and the stored total, so both stay equal.
        y += 30;

        for(int i = 1; i < spriteCount; i++)
        {

            offsetSprite(i, x, y, z);

        }

        flags[22] += y;
        flags[23] += z;
    }

    /**
     * Adds frame sprites for the current unit and stops its animation.
     * @param kind
     *            The kind of animation.
     * @param source
     *            The value passed on as last argument.
     */
    private void endSprite(int kind, int source)
    {

        // Add the frame sprites...
        addFrameSprites(flags[20], flags[21], 0, kind, flags[22], flags[23], source);

        // ...and stop the current animation.
        active[flags[20]] = false;
    }

    /**
     * Starts an offset effect.
     * @param newState
     *            The effect.
     * @param maxSpan
     *            The range of the random offsets.
     */
    private void setState(int newState, int maxSpan)
    {

        npcX = newState;

        npcCount = maxSpan;

        npcMode = offsetX = npcIndex = 0;
    }


    /**
     * Adds an entry to the draw list.
     * @param x
     *            Entry kind.
     * @param y
     *            Index.
     */
    private void addEntry(int x, int y)
    {

        // The list holds two ints per entry; a full array throws ArrayIndexOutOfBoundsException
        // here.
        entries[entryCount << 1] = x;
        entries[(entryCount << 1) + 1] = y;

        entryCount++;
    }

    /**
     * Removes an entry from the draw list.
     * @param x
     *            Entry kind.
     * @param y
     *            Index.
     */
    private void removeEntry(int x, int y)
    {

        for(int i = 0; i < entryCount; i++)
        {

            // Only the first matching pair is removed.
            if(entries[i << 1] == x &&
                    entries[(i << 1) + 1] == y)
            {

                // The later pairs move down by one pair, two ints, to keep the list packed and its
                // order unchanged.
                for(int j = i << 1; j < ((entryCount - 1) << 1); j++)
                {

                    entries[j] = entries[j + 2];
                }

                entryCount--;

                break;

            }

        }

        // A kind-0 entry naming index spriteCount, one past the last sprite, is renumbered to y so
        // that it keeps pointing at an existing slot.
        for(int i = 0; i < entryCount; i++)
        {

            if(entries[i << 1] == 0 &&
                    entries[(i << 1) + 1] == spriteCount)
            {

                entries[(i << 1) + 1] = y;

                break;

            }

        }
    }

    /**
     * Draws the sprites of the draw list.
     * @param transitionTo
     *            The number of entries to draw, or -1 for all.
     */
    private void render(int transitionTo)
    {
        // The animation screen draws its own sprite rows
        // instead of the draw list.
        if(screenState == ANIMATION_STATE)
        {

            // The whole 176 by 208 screen is used.
            graphics.setClip(0, 0, 176, 208);

            // The background.
            if(flags[12] == 0)
            {
                drawSprite(0);
            }

            else
            {
                drawSprite(1);
            }

            // Draw the two rows of frames in the given order:
            if(layoutColumn == 4 && layoutRow == 2)
            {

                // Rows drawn later appear on top; this layout draws row 0 first and row 1 over it,
                // the other layouts the reverse, and each row is drawn from column 4 down to 0.
                for(int i = 0; i < 2; i++)
                {

                    for(int j = 4; j >= 0; j--)
                    {
                        // Values are sprite indices plus one, so 0 marks an empty slot.
                        if(animFrames[i][j] > 0)
                        {
                            drawSprite(animFrames[i][j] - 1);
                        }
                    }
                }
            }

            else
            {

                for(int i = 1; i >= 0; i--)
                {

                    for(int j = 4; j >= 0; j--)
                    {
                        if(animFrames[i][j] > 0)
                        {
                            drawSprite(animFrames[i][j] - 1);
                        }
                    }
                }
            }

            graphics.setClip(0, 0, 176, 208);
            return;
        }

        // Outside states 1 and 2 drawing is limited to the top 143 rows; when there are no sprites
        // that area is filled black.
        graphics.setClip(0, 0, 176, 143);

        if(screenState != 1 && screenState != CHOOSE_ACTION_STATE)
        {
            if(spriteCount == 0)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 143);
            }
        }

        else
        {
            graphics.setClip(0, 0, 176, 208);
        }

        // Draw single sprites and the sprites of units.
        final int max = transitionTo == -1 ? entryCount : transitionTo;

        // When flags[12] is set the first entry of the list is skipped.
        int sec = flags[12] == 0 ? 0 : 1;

        for(int i = sec; i < max; i++)
        {
            if(entries[i << 1] == 0)
            {
                drawSprite(entries[(i << 1) + 1]);
            }

            else
            {
                // A unit entry draws its unitSprites[..][1] sprites, consecutive from index
                // unitSprites[..][2].
                for(int j = 0; j < unitSprites[entries[(i << 1) + 1]][1]; j++)
                {
                    drawSprite(unitSprites[entries[(i << 1) + 1]][2] + j);
                }
            }

        }

        // The full-screen clip is restored so that later drawing is not cut to the sprite area.
        graphics.setClip(0, 0, 176, 208);
    }

}
