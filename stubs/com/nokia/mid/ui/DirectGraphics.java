/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only the
 * members the game calls, and draws through plain MIDP 2.0 Graphics (see DirectUtils).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	int FLIP_VERTICAL = 16384;

	int ROTATE_90 = 90;

	int ROTATE_180 = 180;

	int ROTATE_270 = 270;

	void setARGBColor(int argbColor);

	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
