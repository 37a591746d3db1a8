// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), written over MIDP 2.0 with only the
// members that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * MIDP mutable images hold no alpha, so createImage fills with the colour's RGB part.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                if(anchor == 0)
                    anchor = Graphics.TOP | Graphics.LEFT;
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
            {
                int color = graphics.getColor();
                graphics.setColor(argbColor & 0xFFFFFF);
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                graphics.setColor(color);
            }
        };
    }

    public static Image createImage(int width, int height, int argbColor)
    {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
