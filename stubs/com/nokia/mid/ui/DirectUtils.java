/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. The DirectGraphics
 * it hands out draws through MIDP 2.0 Graphics: images with drawRegion and the matching
 * transform, polygons as triangles. MIDP Graphics has no alpha, so ARGB colours are drawn opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics graphics) {
		return new MidpDirectGraphics(graphics);
	}

	private static final class MidpDirectGraphics implements DirectGraphics {

		private final Graphics graphics;

		MidpDirectGraphics(Graphics graphics) {
			this.graphics = graphics;
		}

		public void setARGBColor(int argbColor) {
			graphics.setColor(argbColor & 0xFFFFFF);
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			setARGBColor(argbColor);
			// A fan of triangles from the first point covers a convex polygon.
			for (int i = 1; i + 1 < nPoints; i++) {
				graphics.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
						xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
			}
		}

		public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y,
					anchor);
		}

		/**
		 * Rotations here turn counter-clockwise, MIDP's clockwise; a flip combined with a rotation
		 * rotates first, as ResourceLoader.drawTransformed's offsets expect.
		 */
		private static int toTransform(int manipulation) {
			switch (manipulation) {
			case FLIP_HORIZONTAL:
				return Sprite.TRANS_MIRROR;
			case FLIP_VERTICAL:
				return Sprite.TRANS_MIRROR_ROT180;
			case ROTATE_90:
				return Sprite.TRANS_ROT270;
			case ROTATE_180:
				return Sprite.TRANS_ROT180;
			case ROTATE_270:
				return Sprite.TRANS_ROT90;
			case FLIP_HORIZONTAL + ROTATE_90:
				return Sprite.TRANS_MIRROR_ROT90;
			case FLIP_VERTICAL | ROTATE_90:
				return Sprite.TRANS_MIRROR_ROT270;
			default:
				return Sprite.TRANS_NONE;
			}
		}
	}
}
