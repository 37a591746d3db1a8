// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), written over MIDP 2.0 with only the
// members that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * The drawing calls the game makes beyond Graphics. Colours are ARGB; the alpha byte is not drawn.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;

    /**
     * manipulation 0 draws the image as it is, FLIP_HORIZONTAL mirrors it; anchor 0 is TOP|LEFT.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
