/*
 * Abstract base for on-screen objects that draw themselves from a sheet described by frame,
 * sequence and part-rectangle tables. Each frame is a list of parts placed relative to the
 * sprite's position, shifted by the level's scroll and sway, and drawn through
 * ResourceLoader.drawTransformed. The mirrored flag, changed only through setDirection, flips both
 * the parts and the collision boxes. Static data shared by every sprite supplies an overlay
 * animation and a sheet rectangle, whose half-height also drives clamping and collision filtering.
 * Subclasses provide animate, setAnim, takeDamage and update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite
{

	/**
	 * Supplies the scrollX, swayOffset and bottomEdge values used when drawing and clamping.
	 */
	protected Game level = null;

	protected GameCanvas stage = null;

	public int x;

	public int y;

	public int prevX;

	public int prevY;

	/**
	 * Added to y both when drawing and when testing collisions.
	 */
	public int layer;

	public boolean visible = false;

	/**
	 * paint draws only while this is false.
	 */
	public boolean enabled = true;

	//ensure mirroring status (mirrored / unmirrored) is changed only by setDirection!!!
	private boolean mirrored = false;

	public int[] bounds;

	public int[] hitBox;

	public int collideRange;

	protected short sequenceIndex;

	protected short[] frameSeq;

	/**
	 * Position in frameSeq of the next frame that nextFrame will show.
	 */
	protected short frameIndex;

	protected short currentFrame;

	/**
	 * For each frame, groups of four values: part index, flags, x offset and y offset.
	 */
	private short[][] frames;

	private short[][] sequences;

	/**
	 * Four values per part, found at part*4: source x, source y, width and height in sheet.
	 */
	private short[] partRects;

	private Image sheet;

	/**
	 * Shared by all sprites: the overlay animation set by setShadowResources and drawn by
	 * paintAnim.
	 */
	private static short[][] shadowParts = null;

	private static short[][] shadowSeqs = null;

	private static short[] shadowIndices = null;

	private static Image shadowImage = null;

	private byte animState;

	private int animStep = 0;

	private int offsetX;

	private int offsetY;

	/**
	 * Maps playAnim indexes 0 to 6 to shadowSeqs rows; -1 means no overlay is playing, so
	 * playAnim(0) stops it.
	 */
	private static final byte[] ANIM_ORDER = { -1, 0, 0, 3, 0, 2, 1 };

	public abstract void animate(byte id, Image image, short[][] frameData, short[][] sequenceData, short[] rectData,
			byte dir, byte flag, int posX, int posY);

	/**
	 * All four arguments must be non-null or nothing changes; the data is static and shared by
	 * every sprite.
	 */
	public static final void setShadowResources(Image image, short[][] parts, short[][] seqs, short[] indices) {
		if (image == null) {
			return;
		}
		if (parts == null) {
			return;
		}
		if (seqs == null) {
			return;
		}
		if (indices == null) {
			return;
		}
		Sprite.shadowImage = image;
		Sprite.shadowParts = parts;
		Sprite.shadowSeqs = seqs;
		Sprite.shadowIndices = indices;
	}

	private static Image sheetImage = null;

	private static short[] sheetRect = null;

	private static short sheetX;
	private static short sheetY;
	private static short sheetHalfW;
	private static short sheetHalfH;

	/**
	 * data holds x, y, width and height of one rectangle in image. The halves are rounded down, so
	 * a width of 15 gives sheetHalfW 7 and a redrawn width of 14.
	 */
	public static final void setSheetData(Image image, short[] data) {
		if (image == null) {
			return;
		}
		if (data == null) {
			return;
		}
		sheetImage = image;
		sheetRect = data;
		sheetX = Sprite.sheetRect[0];
		sheetY = Sprite.sheetRect[1];
		sheetHalfW = (short) (Sprite.sheetRect[2] >> 1);
		sheetHalfH = (short) (Sprite.sheetRect[3] >> 1);
	}

	public Sprite(GameCanvas stage, Game level) {
		this.animState = ANIM_ORDER[0];
		this.stage = stage;
		this.level = level;
		bounds = new int[4];
		hitBox = new int[4];
	}

	public abstract void setAnim(byte state, byte param);

	public final void playAnim(byte index) {
		if (index < 0 || index >= 7) {
			return;
		}
		// Restarts from the first step of the chosen row on the next paint.
		this.animState = ANIM_ORDER[index];
		this.animStep = 0;
	}

	public final void setOffset(int dx, int dy) {
		this.offsetX = dx;
		this.offsetY = dy;
	}

	public void paint(Graphics graphics) {
		// Draws only when visible is true and enabled is false, in this order: the shared sheet
		// rectangle underneath, the current frame, then any overlay animation on top.
		if (visible) {
			if (!enabled) {
				paintSheetShadow(graphics);
				paintFrame(graphics, currentFrame, x, y, layer, mirrored);
				paintAnim(graphics);
			}
		}
	}

	protected final void paintFrame(Graphics graphics, short frame, int px, int py, int pz, boolean flip) {
		int transform = ResourceLoader.transformNone;
		for (int i = 0; i < frames[frame].length; i += 4) {
			short flags = frames[frame][i + 1];
			short part = frames[frame][i];
			//parts with bit 0 set are skipped
			if ((flags & 0x1) == 0) {
				//orientation 0..7 from rotation bits 1-2 and flip bit 3
				int flipBit = ((flags & 0x8) >> 3);
				int orientation;
				// (1 + flipBit << 1) parses as (1 + flipBit) << 1, so a flipped part adds 4:
				// rotations give 0 to 3 and their flipped forms give 4 to 7.
				if ((orientation = ((flags & 0x6) >> 1) + ((flipBit == 0) ? 0 : (1 + flipBit << 1)))
						== 8) {
					orientation = 4;
				} else if (orientation == 9) {
					orientation = 5;
				}
				// Mirroring the whole sprite swaps 0 with 4 and maps the rest by 8 - o; for
				// example a 90-degree part (1) becomes 7 and is drawn with transformMirror.
				if (flip) {
					if (orientation == 0 || orientation == 4) {
						orientation = 4 - orientation;
					} else {
						orientation = 8 - orientation;
					}
				}
				short rectIndex = (short) (part << 2);
				short srcX = partRects[rectIndex];
				short srcY = partRects[rectIndex + 1];
				short width = partRects[rectIndex + 2];
				short height = partRects[rectIndex + 3];
				// Width on screen after rotation; quarter turns use the height instead.
				short drawnWidth = width;
				switch (orientation) {
				case 0:
					transform = ResourceLoader.transformNone;
					drawnWidth = width;
					break;
				case 1:
					transform = ResourceLoader.transform90;
					drawnWidth = height;
					break;
				case 2:
					transform = ResourceLoader.transform180;
					drawnWidth = width;
					break;
				case 3:
					transform = ResourceLoader.transform270;
					drawnWidth = height;
					break;
				case 4:
					transform = ResourceLoader.transformFlipX;
					drawnWidth = width;
					break;
				case 5:
					transform = ResourceLoader.transformFlipXY;
					drawnWidth = height;
					break;
				case 6:
					transform = ResourceLoader.transformFlipY;
					drawnWidth = width;
					break;
				case 7:
					transform = ResourceLoader.transformMirror;
					drawnWidth = height;
					break;
				default:
					break;
				}
				int drawX;
				if (!flip) {
					drawX = px + frames[frame][i + 2] - level.scrollX;
				} else {
					// Mirrored parts are reflected about px: with px 100, x offset 10 and drawn
					// width 20 the part starts at 70 before scrolling.
					drawX = px - (frames[frame][i + 2] + drawnWidth) - level.scrollX;
				}
				int drawY = py + level.swayOffset
						+ frames[frame][i + 3] + pz;
				ResourceLoader.drawTransformed(graphics, sheet, srcX, srcY, width, height, drawX, drawY, transform);
			}
		}
	}

	private void paintAnim(Graphics graphics) {
		if (animState == ANIM_ORDER[0]) {
			return;
		}

		// Shows one step per paint call and ends the animation after the last step.
		short step = shadowSeqs[animState][animStep];
		// The horizontal offset is negated when mirrored, so the overlay keeps the same side
		// relative to the facing.
		paintShadow(graphics, step, x + ((this.mirrored) ? (-this.offsetX) : this.offsetX), y + this.offsetY, 0,
				this.mirrored);

		animStep++;
		if (animStep == shadowSeqs[animState].length) {
			animState = ANIM_ORDER[0];
			animStep = 0;
		}
	}

	private void paintShadow(Graphics graphics, short frame, int px, int py, int pz, boolean flip) {
		for (int i = 0; i < shadowParts[frame].length; i += 4) {
			short flags = shadowParts[frame][i + 1];
			short part = shadowParts[frame][i];
			//parts with bit 0 set are skipped
			if ((flags & 0x1) == 0) {
				int flipBit = ((flags & 0x8) >> 3);
				boolean partFlipped = false;
				if (flipBit != 0) {
					partFlipped = true;
				}
				int transform;
				// Shadow parts only flip horizontally: no transform when the part's flip bit
				// matches the sprite's mirroring, otherwise a horizontal flip.
				if (partFlipped == flip) {
					transform = ResourceLoader.transformNone;
				} else {
					transform = ResourceLoader.transformFlipX;
				}
				short rectIndex = (short) (part << 2);
				short srcX = shadowIndices[rectIndex];
				short srcY = shadowIndices[rectIndex + 1];
				short width = shadowIndices[rectIndex + 2];
				short height = shadowIndices[rectIndex + 3];
				int drawX;
				if (!flip) { //not mirrored
					drawX = px + shadowParts[frame][i + 2] - level.scrollX;
				} else {
					drawX = px - (shadowParts[frame][i + 2] + width) - level.scrollX;
				}
				int drawY = py + level.swayOffset + shadowParts[frame][i + 3] + pz;
				ResourceLoader.drawTransformed(graphics, shadowImage, srcX, srcY, width, height, drawX, drawY, transform);
			}
		}
	}

	private void paintSheetShadow(Graphics graphics) {
		// Centres the shared rectangle on the sprite's position.
		int drawX = x - sheetHalfW - level.scrollX;
		int drawY = y - sheetHalfH + level.swayOffset;
		ResourceLoader.drawTransformed(graphics, sheetImage, sheetX, sheetY, (int) (sheetHalfW << 1),
				(int) (sheetHalfH << 1), drawX, drawY, ResourceLoader.transformNone);
	}

	protected final void setBox(int[] box, boolean flip) {
		if (flip == false) {
			bounds[0] = box[0];
			bounds[1] = box[1];
			bounds[2] = box[2];
			bounds[3] = box[3];
		} else {
			// Mirrors the box about the sprite's x: x 2 with width 6, covering 2 to 8, becomes x
			// -8, covering -8 to -2.
			bounds[0] = -(box[0] + box[2]);
			bounds[1] = box[1];
			bounds[2] = box[2];
			bounds[3] = box[3];
		}
	}

	protected final void applyBox(int[] box) {
		// Uses the current facing, so call this after setDirection for the box to match.
		this.setBox(box, this.mirrored);
	}

	protected final void setHitBox(int[] box, boolean flip) {
		if (flip == false) {
			hitBox[0] = box[0];
			hitBox[1] = box[1];
			hitBox[2] = box[2];
			hitBox[3] = box[3];
		} else {
			hitBox[0] = -(box[0] + box[2]);
			hitBox[1] = box[1];
			hitBox[2] = box[2];
			hitBox[3] = box[3];
		}
	}

	protected final void applyHitBox(int[] box) {
		this.setHitBox(box, this.mirrored);
	}

	public final void setCollideRange(int range) {
		// Zero or negative ranges are ignored and leave the previous value.
		if (range <= 0) {
			return;
		}
		collideRange = range;
	}

	protected final boolean collidesWith(Sprite other) {
		if (other == null) {
			return false;
		}
		// A vertical filter runs first, using the shared half-height and this sprite's
		// collideRange. Only then are this sprite's bounds tested against the other's hitBox, both
		// offset by position and layer.
		if (other.y + sheetHalfH >= y - collideRange
				&& other.y - sheetHalfH <= y + collideRange) {
			return ResourceLoader.rectsOverlap(bounds[0] + x, bounds[1] + y + layer,
					bounds[2], bounds[3], other.hitBox[0] + other.x,
					other.hitBox[1] + other.y + other.layer,
					other.hitBox[2], other.hitBox[3]);
		}
		return false;
	}

	public final boolean clampToBounds() {
		boolean clamped = false;
		short halfHeight = getHalfHeight();
		// The upper limit is the static Game.baseY and the lower the per-level bottomEdge; returns true
		// when y was moved.
		if (y - halfHeight < Game.baseY) {
			y = Game.baseY + halfHeight;
			clamped = true;
		} else if (y + halfHeight > level.bottomEdge) {
			y = level.bottomEdge - halfHeight;
			clamped = true;
		}
		return clamped;
	}

	//ensure valid sequence index
	protected final void setSequence(short index) {
		// Out-of-range indexes are ignored. A valid index resets to the first frame, which the
		// next nextFrame shows again before advancing.
		if (index < 0 || index > sequences.length - 1) {
			return;
		}
		sequenceIndex = (short) index;
		frameSeq = sequences[sequenceIndex];
		frameIndex = 0;
		currentFrame = frameSeq[frameIndex];
	}

	protected final void setFrame(short frame) {
		// Frame indexes outside frames are ignored and keep the current frame.
		if (frame < 0 || frame > frames.length - 1) {
			return;
		}
		currentFrame = (short) frame;
	}

	protected final void nextFrame() {
		if (frameSeq == null) {
			return;
		}
		if (frameIndex >= frameSeq.length || frameIndex < 0) {
			frameIndex = 0;
		}
		// Shows the frame and then advances. After the last frame is shown, frameIndex equals the
		// length and isSequenceEnd is true until the next call wraps it.
		setFrame(frameSeq[frameIndex]);
		frameIndex++;
	}

	protected final boolean isSequenceEnd() {
		// frameSeq must have been set by setSequence before this is called.
		if (frameIndex == frameSeq.length) {
			return true;
		}
		return false;
	}

	protected final boolean isFrame(int pos) {
		// After nextFrame, frameIndex is one past the frame on screen.
		if (frameIndex == pos) {
			return true;
		}
		return false;
	}

	public final void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final short getHalfHeight() {
		// Comes from the static sheet rectangle, so every sprite returns the same value.
		return sheetHalfH;
	}

	protected final void setSheet(Image image, short[][] frameData, short[][] sequenceData, short[] rectData) {
		// All four arguments must be non-null, or the previous sheet stays.
		if (image == null) {
			return;
		}
		if (frameData == null) {
			return;
		}
		if (sequenceData == null) {
			return;
		}
		if (rectData == null) {
			return;
		}
		this.sheet = image;
		this.frames = frameData;
		this.sequences = sequenceData;
		this.partRects = rectData;
	}

	public byte type = -1;

	public int anchor;

	public int tag;

	protected int lastX;

	protected int lastY;

	public byte direction;

	public byte priority;

	public int speed;

	//direction 1 faces unmirrored, any other value mirrored
	protected final void setDirection(byte direction) {
		this.direction = direction;
		if (this.direction == 0x1) {
			mirrored = false;
		} else {
			mirrored = true;
		}
	}

	public abstract void takeDamage(int damage);

	public boolean paused = false;

	protected int pauseTime;

	public final void pauseFor(int time) {
		// pauseTime is stored here; resume clears only the flag and leaves pauseTime as it was.
		paused = true;
		pauseTime = time;
	}

	public final void resume() {
		paused = false;
	}

	public abstract void update();

}
