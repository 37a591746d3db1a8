/*
 * Keeps a table of up to 32 on-screen objects in parallel arrays, with spriteCount as the live
 * length, and copies that count into stateValues[25] after every add or remove. The add methods
 * fill the next free slot from an indexed image and a row of the shared palette; pixel value 0 is
 * never copied. The character methods read a part layout and add one sprite per part plus a body
 * sprite, or draw all of them into one buffer, and record the pose, position and first slot in
 * groupState and groupInfo. Later calls change the type, state, targets or scale of an existing
 * slot, and removeSprite fills the freed slot with the last one.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia UI full-screen canvas, which has no soft-key command area.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private byte[] rawData;
    private char[] textChars;
    private int scratchValue;
    private int displayMode = 0;
    /**
     * Holds assorted state values; slot 25 is rewritten with spriteCount by every add and remove
     * method below.
     */
    private int[] stateValues = new int[68];
    public static final int[] LOOKUP_TABLE;
    private Image cachedImage;
    public int stateValue = 0;
    public int stateParam;
    public int stateCounter = 0;
    // 16 colours per palette row, indexed as (palette << 4) + colour
    private static int[] palette;
    // Indexed pixel data; the last two bytes hold width and height
    private byte[][] spriteData;
    private int[] textLengths;
    private char[][] textLines;
    /**
     * Number of live sprites; valid slots are 0 to spriteCount - 1. The add methods do nothing
     * once it reaches 32, so a full table drops new sprites without any signal.
     */
    private int spriteCount;
    /**
     * Type codes set here: 10 moving, 13 scaled, 14 line effect, 15 composite character, 18 a
     * composite that moveSprite moved; types 1 and 2 get a mask, type 9 starts with its target at
     * its position, and type 7 resets state and drops cachedImage.
     */
    private int[] spriteType;
    private int[] spriteState;
    /**
     * Per-slot int data: colour pixels for image sprites, five parameters for a line effect, and
     * for a recoloured sprite the same array as its buffer.
     */
    private int[][] spritePixels;
    private int[] spriteImage;
    private int[] spritePalette;
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteTargetX;
    private int[] spriteTargetY;
    /**
     * True when the slot owns a filled colour buffer; removeSprite reads it to decide whether the
     * moved last slot keeps its buffer.
     */
    private boolean[] spriteHasBuffer;
    private int[][] spriteBuffers;
    private boolean[][] spriteMasks;
    private int[] spriteExtra;
    /**
     * A duration for most types, but the scale factor for type 13 sprites.
     */
    private int[] spriteDuration;
    /**
     * Indexed by character, pose and frame; each frame is a flat run of three-value part entries.
     */
    private final int[][][][] partLayouts;
    /**
     * Added to a part entry's image value to get the index into spriteData.
     */
    private final int[] partBase;
    private final int[] partPalette;
    /**
     * bodyBase[character] + pose gives the image index of the body drawn after the parts.
     */
    private final int[] bodyBase;
    private final int[] bodyPalette;
    /**
     * Vertical shift applied to a character whenever displayMode is not 1.
     */
    private final int[] yOffset;
    private boolean[] spriteDone;
    public int stateLevel;
    /**
     * Per character: [0] is 0 for separate sprites and 1 for a composite, [1] the number of
     * sprites the group spans, [2] the slot of its first sprite.
     */
    private int[][] groupInfo;
    /**
     * Per character: [0] pose, [1] sprite type, [3] x, [4] y and [5] frame of the last placement;
     * the composite method leaves [1] unchanged.
     */
    private int[][] groupState;

    // The character count is stored in front of the characters
    private void loadText(int offset, int slot) {
        // A slot's array is reused when large enough, so it may be longer than the text; readers
        // must stop at textLengths[slot]. Example: textChars[offset] = 3 copies
        // textChars[offset+1] to textChars[offset+3].
        char length = textChars[offset];
        if (textLines[slot] == null || textLines[slot].length < length) {
            textLines[slot] = new char[length];
        }
        textLengths[slot] = length;
        for (int k = 0; k < length; k++) {
            textLines[slot][k] = textChars[k + 1 + offset];
        }
    }

    /**
     * Appends an image sprite; its pixel array is sized from the image bytes minus the two size
     * bytes, i.e. width times height, and recolorSprite can fill it with colours later.
     */
    private void addSprite(int image, int paletteIndex, int type, int x, int y, int duration) {
        if (spriteCount < 32) {
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
            }
            spriteType[spriteCount] = type;
            spriteState[spriteCount] = 0;
            spriteImage[spriteCount] = image;
            spritePixels[spriteCount] = allocIntArray(spriteData[image].length - 2);
            spritePalette[spriteCount] = paletteIndex;
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteDuration[spriteCount] = duration;
            spriteHasBuffer[spriteCount] = false;
            if (type == 1 || type == 2) {
                spriteMasks[spriteCount] = new boolean[spritePixels[spriteCount].length];
            }
            if (type == 9) {
                spriteTargetX[spriteCount] = x;
                spriteTargetY[spriteCount] = y;
            }
            spriteCount++;
            // Keeps stateValues[25] equal to the live sprite count.
            stateValues[25] = spriteCount;
        }
    }

    /**
     * Appends a type 10 sprite that starts at x, y and has targetX, targetY as its destination.
     */
    private void addMovingSprite(int image, int paletteIndex, int x, int y, int targetX, int targetY, int duration) {
        if (spriteCount < 32) {
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
                targetY += 0;
            }
            spriteType[spriteCount] = 10;
            spriteState[spriteCount] = 0;
            spriteImage[spriteCount] = image;
            spritePixels[spriteCount] = allocIntArray(spriteData[image].length - 2);
            spritePalette[spriteCount] = paletteIndex;
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteDuration[spriteCount] = duration;
            spriteHasBuffer[spriteCount] = false;
            spriteTargetX[spriteCount] = targetX;
            spriteTargetY[spriteCount] = targetY;
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    /**
     * Appends a type 14 sprite without an image; the five values go into its pixel array in the
     * order value0, value1, value2, value3, value4, and its image and palette entries keep
     * whatever the slot held before.
     */
    private void addLineEffect(int value0, int value1, int value2, int x, int y, int value3, int value4,
                               int targetX, int targetY, int duration) {
        if (spriteCount < 32) {
            spriteType[spriteCount] = 14;
            spritePixels[spriteCount] = new int[5];
            spritePixels[spriteCount][0] = value0;
            spritePixels[spriteCount][1] = value1;
            spritePixels[spriteCount][2] = value2;
            spritePixels[spriteCount][3] = value3;
            spritePixels[spriteCount][4] = value4;
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteTargetX[spriteCount] = targetX;
            spriteTargetY[spriteCount] = targetY;
            spriteHasBuffer[spriteCount] = false;
            spriteState[spriteCount] = 0;
            spriteDuration[spriteCount] = duration;
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    // Scale is fixed point with 256 meaning 1.0
    private void addScaledSprite(int image, int paletteIndex, int x, int y, int scale, int targetX, int targetY, int extra) {
        // Sizes the buffer from the scaled width and height, each shifted right by 8. Example: a
        // 20 by 10 image at scale 384 gives 30 by 15, so 450 entries. The scale is kept in
        // spriteDuration.
        if (spriteCount < 32) {
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
                targetY += 0;
            }
            spriteType[spriteCount] = 13;
            spriteState[spriteCount] = 0;
            spriteImage[spriteCount] = image;
            spritePixels[spriteCount] = allocIntArray(spriteData[image].length - 2);
            int width = spriteData[image][spriteData[image].length - 2] & 0xff;
            int height = spriteData[image][spriteData[image].length - 1] & 0xff;
            spriteBuffers[spriteCount] = allocIntArray((width * scale >> 8) * (height * scale >> 8));
            spritePalette[spriteCount] = paletteIndex;
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteDuration[spriteCount] = scale;
            spriteHasBuffer[spriteCount] = false;
            spriteExtra[spriteCount] = extra;
            spriteTargetX[spriteCount] = targetX;
            spriteTargetY[spriteCount] = targetY;
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    // Pixels missing in the image are taken from up to two overlay images
    private void addRecoloredSprite(int image, int paletteIndex, int overlay, int overlayPalette, int secondOverlay,
                                    int secondPalette, int type, int x, int y, int duration) {
        // Colour precedence per pixel is the base image, then the first overlay, then the second;
        // a negative overlay index turns that overlay off.
        if (spriteCount < 32) {
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
            }
            spriteType[spriteCount] = type;
            spriteState[spriteCount] = 0;
            spriteImage[spriteCount] = image;
            spriteHasBuffer[spriteCount] = true;
            spritePixels[spriteCount] = allocIntArray(spriteData[image].length - 2);
            spriteBuffers[spriteCount] = allocIntArray(spritePixels[spriteCount].length);
            int[] colors = palette;
            for (int k = 0; k < spriteBuffers[spriteCount][spriteBuffers[spriteCount].length - 1]; k++) {
                byte color;
                if ((color = spriteData[image][k]) != 0) {
                    spriteBuffers[spriteCount][k] = colors[(paletteIndex << 4) + color];
                } else if (overlay >= 0) {
                    byte overlayColor;
                    if ((overlayColor = spriteData[overlay][k]) != 0) {
                        spriteBuffers[spriteCount][k] = colors[(overlayPalette << 4) + overlayColor];
                    } else {
                        byte secondColor;
                        if (secondOverlay >= 0 && (secondColor = spriteData[secondOverlay][k]) != 0) {
                            spriteBuffers[spriteCount][k] = colors[(secondPalette << 4) + secondColor];
                        }
                    }
                }
            }
            // The pixel array becomes the buffer itself, so both entries share one array;
            // removeSprite depends on this to avoid releasing it twice.
            spritePixels[spriteCount] = spriteBuffers[spriteCount];
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteDuration[spriteCount] = duration;
            if (type == 1 || type == 2) {
                spriteMasks[spriteCount] = new boolean[spritePixels[spriteCount].length];
            }
            if (type == 9) {
                spriteTargetX[spriteCount] = x;
                spriteTargetY[spriteCount] = y;
            }
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    /**
     * Type 7 sets state 0 and drops cachedImage; every other type sets state 1. The done flag is
     * cleared in both cases.
     */
    private void setSpriteType(int index, int type, int duration) {
        spriteType[index] = type;
        if (type == 7) {
            spriteState[index] = 0;
            cachedImage = null;
        } else {
            spriteState[index] = 1;
        }
        spriteDuration[index] = duration;
        spriteDone[index] = false;
    }

    /**
     * Moves relative to the current position: a composite (15) or an already moved composite (18)
     * becomes 18, anything else becomes 10. Example: x 40 and dx -8 give targetX 32.
     */
    private void moveSprite(int index, int duration, int dx, int dy) {
        if (spriteType[index] != 15 && spriteType[index] != 18) {
            spriteType[index] = 10;
        } else {
            spriteType[index] = 18;
        }
        spriteState[index] = 1;
        spriteDuration[index] = duration;
        spriteTargetX[index] = spriteX[index] + dx;
        spriteTargetY[index] = spriteY[index] + dy;
    }

    /**
     * Turns an existing sprite into a type 13 scaled sprite at a new position with a fresh buffer
     * sized like addScaledSprite's. Marking it as owning a buffer makes removeSprite carry the
     * buffer across instead of releasing it.
     */
    private void scaleSprite(int index, int scale, int x, int y) {
        spriteType[index] = 13;
        spriteState[index] = 0;
        int width = spriteData[spriteImage[index]][spriteData[spriteImage[index]].length - 2] & 0xff;
        int height = spriteData[spriteImage[index]][spriteData[spriteImage[index]].length - 1] & 0xff;
        spriteBuffers[index] = null;
        spriteBuffers[index] = allocIntArray((width * scale >> 8) * (height * scale >> 8));
        spriteX[index] = x;
        spriteY[index] = y;
        spriteDuration[index] = scale;
        spriteHasBuffer[index] = true;
        spriteExtra[index] = 0;
    }

    /**
     * Ignores indices outside the live range. A missing pixel array is replaced by five ints so
     * element 1 can be set; the target is the current position plus dx, dy.
     */
    private void setSpriteTarget(int index, int dx, int dy, int extra) {
        if (index < spriteCount) {
            if (spritePixels[index] == null) {
                spritePixels[index] = new int[5];
            }
            spritePixels[index][1] = 1;
            spriteExtra[index] = extra;
            spriteTargetX[index] = spriteX[index] + dx;
            spriteTargetY[index] = spriteY[index] + dy;
            spriteState[index] = 1;
        }
    }

    // Each layout entry holds three values: image, x offset and y offset of one part
    private void addCharacter(int character, int pose, int frame, int type, int x, int y, int duration) {
        // Sprites are added in layout order with the body last, and groupInfo[2] records the first
        // slot before any is added. Since offsetY is -yOffset outside mode 1, y - offsetY is y +
        // yOffset. Example: yOffset 4, y 100 and a part offset of -6 place the part at 98.
        int partCount = partLayouts[character][pose][frame].length / 3;
        int offsetY = displayMode != 1 ? -yOffset[character] : 0;
        groupState[character][0] = pose;
        groupState[character][1] = type;
        groupState[character][3] = x;
        groupState[character][4] = y;
        groupState[character][5] = frame;
        groupInfo[character][0] = 0;
        groupInfo[character][1] = partCount + 1;
        groupInfo[character][2] = spriteCount;
        for (int part = 0; part < partCount; part++) {
            // For character 6 from frame 8 on, part 1 reads the second triple (entries 3, 4, 5)
            // and uses the body palette plus the pose.
            if (character == 6 && part == 1 && frame >= 8) {
                addSprite(partLayouts[character][pose][frame][3] + partBase[character], bodyPalette[character] + pose, type,
                        x + partLayouts[character][pose][frame][4], y + partLayouts[character][pose][frame][5] - offsetY, duration);
            } else {
                // Part images whose layout value is 8 or more use palette row 21 instead of the
                // character's part palette.
                addSprite(partLayouts[character][pose][frame][part * 3] + partBase[character],
                        partLayouts[character][pose][frame][part * 3] >= 8 ? 21 : partPalette[character], type,
                        x + partLayouts[character][pose][frame][part * 3 + 1],
                        y + partLayouts[character][pose][frame][part * 3 + 2] - offsetY, duration);
            }
        }
        // The body here uses bodyPalette alone, while the scaled and moving variants add the pose
        // to it.
        addSprite(bodyBase[character] + pose, bodyPalette[character], type, x, y - offsetY, duration);
    }

    private void addScaledCharacter(int character, int pose, int frame, int x, int y, int scale, int targetX,
                                    int targetY, int extra) {
        // Mirrors addCharacter for type 13 sprites, scaling each part offset by scale >> 8 and
        // giving every part the same offset from its own target.
        int partCount = partLayouts[character][pose][frame].length / 3;
        // baseY is the higher of the first two parts' y offsets, or the first alone when there is
        // only one part.
        int baseY = partCount == 1 ? partLayouts[character][pose][frame][2]
                : Math.min(partLayouts[character][pose][frame][2], partLayouts[character][pose][frame][5]);
        // Shift binds looser than minus, so the extra term is ((scale >> 8) - 1) << (scale >> 8).
        // Example: scale 512 and baseY -6 give -12 + (1 << 2) = -8; at scale 256 the extra term is
        // 0.
        int scaledBaseY = (baseY * scale >> 8) + ((scale >> 8) - 1 << (scale >> 8));
        int offsetY = scaledBaseY - (displayMode != 1 ? yOffset[character] : 0);
        groupState[character][0] = pose;
        groupState[character][1] = 13;
        groupState[character][3] = x;
        groupState[character][4] = y;
        groupState[character][5] = frame;
        groupInfo[character][0] = 0;
        groupInfo[character][1] = partCount + 1;
        groupInfo[character][2] = spriteCount;
        for (int part = 0; part < partCount; part++) {
            int fraction;
            int lift;
            // When the scaled y offset has a fractional part, the part is lowered by scale >> 7,
            // at least 1. Example: offset -5 at scale 384 gives -1920, whose low byte is 128, so
            // lift is 3.
            if ((fraction = partLayouts[character][pose][frame][part * 3 + 2] * scale & 0xff) > 0) {
                lift = scale >> 7 > 1 ? scale >> 7 : 1;
            } else {
                lift = 0;
            }
            if (character == 6 && part == 1 && frame >= 8) {
                addScaledSprite(partLayouts[character][pose][frame][3] + partBase[character], bodyPalette[character] + pose,
                        x + (partLayouts[character][pose][frame][4] * scale >> 8),
                        y + (partLayouts[character][pose][frame][5] * scale >> 8) + lift - offsetY, scale,
                        targetX + (partLayouts[character][pose][frame][4] * scale >> 8),
                        targetY + (partLayouts[character][pose][frame][5] * scale >> 8) + lift - offsetY, extra);
            } else {
                addScaledSprite(partLayouts[character][pose][frame][part * 3] + partBase[character],
                        partLayouts[character][pose][frame][part * 3] >= 8 ? 21 : partPalette[character],
                        x + (partLayouts[character][pose][frame][part * 3 + 1] * scale >> 8),
                        y + (partLayouts[character][pose][frame][part * 3 + 2] * scale >> 8) + lift - offsetY, scale,
                        targetX + (partLayouts[character][pose][frame][part * 3 + 1] * scale >> 8),
                        targetY + (partLayouts[character][pose][frame][part * 3 + 2] * scale >> 8) + lift - offsetY, extra);
            }
        }
        // The body sprite has no part offset, so it gets no lift.
        addScaledSprite(bodyBase[character] + pose, bodyPalette[character] + pose, x, y - offsetY, scale, targetX,
                targetY - offsetY, extra);
    }

    private void addMovingCharacter(int character, int pose, int frame, int x, int y, int targetX, int targetY,
                                    int duration) {
        // Mirrors addCharacter with type 10 moving sprites; all parts use the character's part
        // palette, without the row 21 rule.
        int partCount = partLayouts[character][pose][frame].length / 3;
        int baseY = partCount == 1 ? partLayouts[character][pose][frame][2]
                : Math.min(partLayouts[character][pose][frame][2], partLayouts[character][pose][frame][5]);
        // Subtracting offsetY moves every part up by baseY and, in modes other than 1, down by
        // yOffset. Example: baseY -6 and yOffset 4 give offsetY -10, so the parts are drawn 10
        // rows lower.
        int offsetY = baseY - (displayMode != 1 ? yOffset[character] : 0);
        groupState[character][0] = pose;
        groupState[character][1] = 10;
        groupState[character][3] = x;
        groupState[character][4] = y;
        groupState[character][5] = frame;
        groupInfo[character][0] = 0;
        groupInfo[character][1] = partCount + 1;
        groupInfo[character][2] = spriteCount;
        for (int part = 0; part < partCount; part++) {
            if (character == 6 && part == 1 && frame >= 8) {
                addMovingSprite(partLayouts[character][pose][frame][3] + partBase[character], bodyPalette[character] + pose,
                        x + partLayouts[character][pose][frame][4], y + partLayouts[character][pose][frame][5] - offsetY,
                        targetX + partLayouts[character][pose][frame][4],
                        targetY + partLayouts[character][pose][frame][5] - offsetY, duration);
            } else {
                addMovingSprite(partLayouts[character][pose][frame][part * 3] + partBase[character], partPalette[character],
                        x + partLayouts[character][pose][frame][part * 3 + 1],
                        y + partLayouts[character][pose][frame][part * 3 + 2] - offsetY,
                        targetX + partLayouts[character][pose][frame][part * 3 + 1],
                        targetY + partLayouts[character][pose][frame][part * 3 + 2] - offsetY, duration);
            }
        }
        addMovingSprite(bodyBase[character] + pose, bodyPalette[character] + pose, x, y - offsetY, targetX,
                targetY - offsetY, duration);
    }

    // Draws all parts of a character into one buffer of the given width
    private void addCompositeCharacter(int character, int pose, int frame, int x, int y, int width, int duration) {
        // Builds one type 15 sprite instead of one per part, and only when a slot is free. The
        // buffer height is -minY plus the body height. Example: minY -12 and a body 20 rows high
        // give 32 rows.
        if (spriteCount < 32) {
            groupState[character][0] = pose;
            groupState[character][3] = x;
            groupState[character][4] = y;
            groupState[character][5] = frame;
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
            }
            int partCount = partLayouts[character][pose][frame].length / 3;
            // Starting at 0 means positive part offsets never lower minY, so the space above the
            // body is never negative.
            int minY = 0;
            for (int part = 0; part < partCount; part++) {
                if (minY > partLayouts[character][pose][frame][part * 3 + 2]) {
                    minY = partLayouts[character][pose][frame][part * 3 + 2];
                }
            }
            // The buffer top sits minY rows above y, plus yOffset outside mode 1, so the highest
            // part lands on row 0 of the buffer.
            spriteY[spriteCount] = y + (displayMode != 1 ? yOffset[character] : 0) + minY;
            int top = minY * -1;
            int bodyHeight = spriteData[bodyBase[character] + pose][spriteData[bodyBase[character] + pose].length - 1] & 0xff;
            int bodyWidth = spriteData[bodyBase[character] + pose][spriteData[bodyBase[character] + pose].length - 2] & 0xff;
            int height = top + bodyHeight;
            spriteType[spriteCount] = 15;
            spriteState[spriteCount] = 0;
            spritePixels[spriteCount] = allocIntArray(width * height);
            spriteBuffers[spriteCount] = allocIntArray(width * height);
            spriteX[spriteCount] = x;
            // For this type the palette and image entries hold the buffer width and height, not a
            // palette row or image index.
            spritePalette[spriteCount] = width;
            spriteImage[spriteCount] = height;
            spriteDuration[spriteCount] = duration;
            spriteHasBuffer[spriteCount] = false;
            int firstWidth = 0;
            groupInfo[character][0] = 1;
            groupInfo[character][1] = 1;
            groupInfo[character][2] = spriteCount;
            for (int part = 0; part < partCount; part++) {
                int image = partLayouts[character][pose][frame][part * 3] + partBase[character];
                int partWidth = spriteData[image][spriteData[image].length - 2] & 0xff;
                int partHeight = spriteData[image][spriteData[image].length - 1] & 0xff;
                // The first part is centred horizontally; later parts and the body are placed
                // relative to its x offset. Example: width 40 and a first part 16 wide put it at
                // column 12.
                if (part == 0) {
                    firstWidth = partWidth;
                    blit(spriteBuffers[spriteCount], width, height,
                            spriteData[partLayouts[character][pose][frame][part * 3] + partBase[character]],
                            partPalette[character], width - firstWidth >> 1,
                            height - bodyHeight + partLayouts[character][pose][frame][part * 3 + 2], partWidth, partHeight);
                } else {
                    blit(spriteBuffers[spriteCount], width, height,
                            spriteData[partLayouts[character][pose][frame][part * 3] + partBase[character]],
                            partPalette[character],
                            (width - firstWidth >> 1) + partLayouts[character][pose][frame][part * 3 + 1]
                                    - partLayouts[character][pose][frame][1],
                            height - bodyHeight + partLayouts[character][pose][frame][part * 3 + 2], partWidth, partHeight);
                }
            }
            // The body is drawn last, so its non-zero pixels overwrite any part pixels it
            // overlaps.
            blit(spriteBuffers[spriteCount], width, height, spriteData[bodyBase[character] + pose], bodyPalette[character],
                    (width - firstWidth >> 1) - partLayouts[character][pose][frame][1], height - bodyHeight, bodyWidth,
                    bodyHeight);
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    // Copies the non-transparent pixels of an indexed image into a colour buffer, clipped to its bounds
    private static void blit(int[] target, int targetWidth, int targetHeight, byte[] source, int paletteIndex, int x,
                             int y, int width, int height) {
        // Clips pixel by pixel, so positions partly or fully outside the target are allowed.
        // Source pixels are read row-major with the given width, and value 0 leaves the target
        // unchanged. Example: a 4 by 2 source at x -1 writes only source columns 1 to 3 into
        // target columns 0 to 2.
        int[] colors = palette;
        for (int row = y; row < height + y; row++) {
            if (row >= 0 && row < targetHeight) {
                for (int column = x; column < width + x; column++) {
                    if (column >= 0 && column < targetWidth && source[(row - y) * width + column - x] != 0) {
                        target[row * targetWidth + column] = colors[(paletteIndex << 4) + source[(row - y) * width + column - x]];
                    }
                }
            }
        }
    }

    /**
     * Like addRecoloredSprite without overlays, but pixels and buffer are two separate arrays
     * filled with the same colours; types 1, 2 and 9 get no mask or target here.
     */
    private void addPaletteSprite(int image, int paletteIndex, int type, int x, int y, int duration) {
        if (spriteCount < 32) {
            if (displayMode != 1 && displayMode != 2) {
                y += 0;
            }
            spriteType[spriteCount] = type;
            spriteState[spriteCount] = 0;
            spriteImage[spriteCount] = image;
            spriteHasBuffer[spriteCount] = true;
            spritePixels[spriteCount] = allocIntArray(spriteData[image].length - 2);
            spriteBuffers[spriteCount] = allocIntArray(spriteData[image].length - 2);
            int[] colors = palette;
            for (int k = 0; k < spriteBuffers[spriteCount][spriteBuffers[spriteCount].length - 1]; k++) {
                byte color;
                if ((color = spriteData[image][k]) != 0) {
                    spriteBuffers[spriteCount][k] = colors[(paletteIndex << 4) + color];
                    spritePixels[spriteCount][k] = colors[(paletteIndex << 4) + color];
                }
            }
            spriteX[spriteCount] = x;
            spriteY[spriteCount] = y;
            spriteDuration[spriteCount] = duration;
            spriteCount++;
            stateValues[25] = spriteCount;
        }
    }

    // Removes a sprite by moving the last sprite into its slot
    private void removeSprite(int index) {
        // Slots after index are not shifted; the last sprite takes over slot index, so any stored
        // slot number for it, such as groupInfo[2], now points at index.
        if (index >= 0 && index < spriteCount) {
            spriteCount--;
            stateValues[25] = spriteCount;
            spriteType[index] = spriteType[spriteCount];
            spriteState[index] = spriteState[spriteCount];
            spriteImage[index] = spriteImage[spriteCount];
            spritePalette[index] = spritePalette[spriteCount];
            // Keeps the removed slot's buffer so its pixel array is not released a second time
            // when the two are the same array.
            int[] freedBuffer = spriteBuffers[index];
            freeIntArray(spriteBuffers[index]);
            // A moved sprite that does not own its buffer and is not scaled has that buffer
            // released; otherwise the buffer moves with it.
            if (!spriteHasBuffer[spriteCount] && spriteType[spriteCount] != 13) {
                freeIntArray(spriteBuffers[spriteCount]);
                spriteBuffers[index] = null;
            } else {
                spriteBuffers[index] = spriteBuffers[spriteCount];
            }
            spriteBuffers[spriteCount] = null;
            spriteHasBuffer[index] = spriteHasBuffer[spriteCount];
            spriteX[index] = spriteX[spriteCount];
            spriteY[index] = spriteY[spriteCount];
            spriteTargetX[index] = spriteTargetX[spriteCount];
            spriteTargetY[index] = spriteTargetY[spriteCount];
            spriteDuration[index] = spriteDuration[spriteCount];
            if (spriteType[spriteCount] == 1 || spriteType[spriteCount] == 2) {
                spriteMasks[index] = new boolean[spritePixels[spriteCount].length];
                spriteMasks[index] = spriteMasks[spriteCount];
            }
            // A recoloured sprite's pixel array is its buffer, which is freed above already.
            if (spritePixels[index] != freedBuffer) {
                freeIntArray(spritePixels[index]);
            }
            // The pixel array moves to the new slot and the old last slot is cleared so it holds
            // no reference.
            spritePixels[index] = spritePixels[spriteCount];
            spritePixels[spriteCount] = null;
            spriteExtra[index] = spriteExtra[spriteCount];
            spriteDone[index] = spriteDone[spriteCount];
        }
    }

    /**
     * Rewrites the pixel colours from the image using the slot's current palette row, so call it
     * after changing spritePalette. Zero pixels are skipped and keep their old values.
     */
    private void recolorSprite(int index) {
        int[] colors = palette;
        for (int k = 0; k < spriteData[spriteImage[index]].length - 2; k++) {
            byte color;
            if ((color = spriteData[spriteImage[index]][k]) != 0) {
                spritePixels[index][k] = colors[(spritePalette[index] << 4) + color];
            }
        }
    }
}
