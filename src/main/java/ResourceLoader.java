/*
 * Static helpers that load and draw game assets and keep save data. Localised strings are read
 * lazily from a per-language .lng resource and reloaded whenever langIndex changes. Binary entries
 * come from PKG0 packages that readPackage reads once into memory. getResourceBytes then finds
 * them by name, and the table and image loaders build on it. Save data lives in a single-record
 * RecordStore. Drawing clips to a destination rectangle and uses the Nokia DirectGraphics API for
 * flips and rotations; drawTransformedAt first remaps an anchor offset before calling
 * drawTransformed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {

	/**
	 * Index arrays for getStrings; each value is a position in the loaded strings array.
	 */
	public static final short[] menuLabelIds = { 0, 1, 2, 3, 4, 5, 6 };

	public static final short[] modeLabelIds = { 30, 31 };

	public static final short[] helpTitleIds = { 8, 9, 10 };

	public static final short[] helpTextIds = { 12, 13, 14 };

	public static boolean hardMode = false;

	public static boolean normalSaveExists = false;

	public static boolean hardSaveExists = false;

	public static byte[] byteBuffer = null;

	/**
	 * Selects the language; changing it makes the next getString or getStrings call reload the
	 * strings.
	 */
	public static byte langIndex = 0;

	/**
	 * The language whose strings are currently in the strings array; it is compared with langIndex
	 * to decide when to reload.
	 */
	private static byte loadedLangIndex = 0;

	public static String[] strings;

	public static final String getString(int index) {
		// Reloads when the language changed since the last load or nothing has been loaded yet; an
		// index past the loaded count throws ArrayIndexOutOfBoundsException.
		if (langIndex != loadedLangIndex || strings == null) {
			ensureStringsLoaded();
		}
		return strings[index];
	}

	public static final String[] getStrings(short[] ids) {
		if (langIndex != loadedLangIndex || strings == null) {
			ensureStringsLoaded();
		}
		String[] result = null;
		// A null id array yields null rather than an empty array.
		if (ids != null) {
			result = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				result[i] = strings[ids[i]];
			}
		}
		return result;
	}

	private static final void ensureStringsLoaded() {
		try {
			String langCode = "";
			// Indexes 0 to 5 pick a language code; any other value leaves the code empty.
			switch (langIndex) {
			case 0:
				langCode = "cn";
				break;
			case 1:
				langCode = "en";
				break;
			case 2:
				langCode = "fr";
				break;
			case 3:
				langCode = "de";
				break;
			case 4:
				langCode = "it";
				break;
			case 5:
				langCode = "es";
				break;
			default:
				break;
			}
			// Format: a big-endian short count followed by that many strings in the form written
			// by DataOutputStream.writeUTF.
			InputStream stream = new Object().getClass().getResourceAsStream("/" + langCode + ".lng");
			DataInputStream dis;
			short count = (dis = new DataInputStream(stream))
					.readShort();
			strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = dis.readUTF();
			}
			dis.close();
		} catch (Exception ex) {
		}
		// This is set even when reading threw, so after a failed read a retry happens only while
		// strings is still null.
		loadedLangIndex = langIndex;
	}

	public static final Image loadImage(String path) {
		Image image;
		try {
			// Any failure, such as a missing resource, returns null instead of throwing.
			image = Image.createImage(path);
		} catch (Exception ex) {
			image = null;
		}
		return image;
	}

	private static Random random = new Random();

	public static final int nextPositiveInt() {
		// Shifting left and then unsigned right clears the sign bit, giving 0 to 2147483647; for
		// example -1 becomes 2147483647 and 5 stays 5.
		return random.nextInt() << 1 >>> 1;
	}

	public static final int nextInt() {
		return random.nextInt();
	}

	/**
	 * Reads record 1 of the store when load is true; otherwise replaces the store with data.
	 */
	public static final byte[] accessRecordStore(boolean load, byte[] data, String name) {
		byte[] result = null;
		// Saving null does nothing and returns null.
		if (data == null && !load) {
			return null;
		}
		if (!load) {
			try {
				// Saving always starts by deleting the store, so the reopened store is normally
				// empty and the addRecord branch writes record 1. setRecord runs only if the
				// delete failed and a record remained. Saving returns null.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}
		}
		RecordStore store = null;
		try {
			// Creates the store if it is missing, so loading from a new or empty store returns
			// null. Any record store exception also yields null, and a store left open by a failed
			// read or write is closed.
			if ((store = RecordStore.openRecordStore(name, true))
					.getNumRecords() == 0) {
				if (!load) {
					store.addRecord(data, 0,
							data.length);
				}
			} else if (load) {
				// Only record 1 is read; any further records are ignored.
				result = store.getRecord(1);
			} else {
				store.setRecord(1, data, 0,
						data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 
	 * @param res
	 *          entry name in /res.pkg
	 * @return four values per entry, or null on failure
	 */
	public static final short[] loadShortTable(String res) {

		short[] result = null;

		try {
			byte[] buffer = getResourceBytes("/res.pkg", res); //packaged file from bytearray
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(bais);
			// Entry layout: a short that is read and ignored, a boolean choosing short or byte
			// values, a short entry count, then four values per entry.
			int l = dataInputStream.readShort(); //skipped
			boolean useShortValues = dataInputStream.readBoolean(); // read short values = true, byte values = false
			int size = dataInputStream.readShort(); //read numberOfEntries
			result = new short[size * 4];
			// Byte values are read unsigned, 0 to 255; for example a count of 3 means 12 values,
			// and a stored byte 0xFF becomes 255.
			if (useShortValues) {
				for (int i = 0; i < size * 4; i++) {
					result[i] = dataInputStream.readShort();
				}
			} else {
				for (int i2 = 0; i2 < size * 4; i2++) {
					result[i2] = (short) (0xFF & dataInputStream.readByte());
				}
			}
			//clean up
			dataInputStream.close();
			bais.close();
			// Stream failures and a missing entry are caught below. Because result is allocated
			// before reading, a failure can return a partly filled array or null.
			return result;
		} catch (Exception ex) {
		} catch (Throwable th) {
		}
		return result;
	}

	/**
	 * 
	 * @param res
	 *          entry name in /res.pkg
	 * @return groups of four values per part, or null on failure
	 */
	public static final short[][] loadShortGroups(String res) {

		short[][] result = null;
		try {
			byte[] buffer = getResourceBytes("/res.pkg", res);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(bais);
			int l = dataInputStream.readShort(); //skipped
			boolean useShortValues = dataInputStream.readBoolean(); // read short values or byte values
			int size = dataInputStream.readShort(); //read numberOfEntries
			// Each group starts with an unsigned byte n and holds n*4 values, so n=2 gives a group
			// of 8.
			result = new short[size][];
			int size3 = 0;

			if (useShortValues) {
				for (int i = 0; i < size; i++) {
					result[i] = new short[(short) (0xFF & dataInputStream.readByte()) * 4];
					for (int i2 = 0; i2 < result[i].length; i2 += 1) {
						result[i][i2] = dataInputStream.readShort();
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					// In byte mode only the first value of each quad is unsigned and the other
					// three are signed, so a stored 0xFF gives 255 in the first slot and -1 in the
					// others.
					result[i] = new short[(short) (0xFF & dataInputStream.readByte()) * 4];
					for (int i2 = 0; i2 < result[i].length; i2 += 4) {
						int i3 = (0xFF & dataInputStream.readByte());
						result[i][i2] = (short) i3;
						i3 = dataInputStream.readByte();
						result[i][i2 + 1] = (short) i3;
						i3 = dataInputStream.readByte();
						result[i][i2 + 2] = (short) i3;
						i3 = dataInputStream.readByte();
						result[i][i2 + 3] = (short) i3;
					}
				}
			}
			//clean up
			dataInputStream.close();
			bais.close();
			// On failure the returned array may be partly filled, with later groups still null.
			return result;
		} catch (Exception ex) {
		} catch (Throwable th) {
		}
		return result;
	}

	public static final short[][] loadShortGroupsByte(String res) {
		short[][] result = null;
		try {
			byte[] buffer = getResourceBytes("/res.pkg", res);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dataInputStream = new DataInputStream(bais);
			int l = dataInputStream.readShort(); //skipped
			boolean useShortValues = dataInputStream.readBoolean(); 
			int size = dataInputStream.readShort(); //size - how many entries
			result = new short[size][];
			int size3 = 0;

			if (useShortValues) {
				for (int i = 0; i < size; i++) {
					// Unlike loadShortGroups, the count byte n is the number of values itself, not
					// of quads, and byte-mode values are all unsigned.
					result[i] = new short[(short) (0xFF & dataInputStream.readByte())];
					for (int i2 = 0; i2 < result[i].length; i2++) {
						result[i][i2] = dataInputStream.readShort();
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					result[i] = new short[(short) (0xFF & dataInputStream.readByte())];
					for (int i2 = 0; i2 < result[i].length; i2++) {
						int buf = 0xFF & dataInputStream.readByte();
						result[i][i2] = (short) buf;
					}
				}
			}

			//cleanup
			dataInputStream.close();
			bais.close();
			return result;
		} catch (Exception ex) {
		} catch (Throwable th) {
		}
		return result;
	}

	public static byte[][] pkgRecords = null;

	public static byte[][] mapRecords = null;

	public static String[] pkgNames;

	public static String[] mapNames;

	public static String[] pendingNames;

	public static final byte[] getResourceBytes(String res, String resEntryName) {
		// Each package is read once on first use and cached. Entries are found by exact name with
		// a linear search, and the cached array itself is returned, so a caller that modifies it
		// changes what later calls get.
		if (res.equals("/res.pkg")) {
			if (pkgRecords == null) {
				pkgRecords = readPackage(res);
				// readPackage leaves the entry names in pendingNames, so this copy must follow it;
				// pendingNames is then cleared.
				pkgNames = new String[pendingNames.length];
				for (int i = 0; i < pendingNames.length; ++i) {
					pkgNames[i] = new String(pendingNames[i]);
				}
				pendingNames = null;
			}
			for (int i = 0; i < pkgNames.length; ++i) {
				if (pkgNames[i].equals(resEntryName)) {
					return pkgRecords[i];
				}
			}
		} else if (res.equals("/map.pkg")) {
			if (mapRecords == null) {
				mapRecords = readPackage(res);
				mapNames = new String[pendingNames.length];
				for (int i = 0; i < pendingNames.length; ++i) {
					mapNames[i] = new String(pendingNames[i]);
				}
				pendingNames = null;
			}
			for (int i = 0; i < mapNames.length; ++i) {
				if (mapNames[i].equals(resEntryName)) {
					return mapRecords[i];
				}
			}
		}
		// Unknown package paths and missing entry names both give null.
		return null;
	}

	public static final byte[][] readPackage(String res) {
		int count = 0;
		byte[][] data = null;
		DataInputStream dataInputStream = null;
		try {
			InputStream stream = new Object().getClass().getResourceAsStream(res);
			dataInputStream = new DataInputStream(stream);
			// Package layout: a UTF magic string, an int entry count, then count pairs of UTF name
			// and int length, then the entry bodies in the same order.
			String magic = dataInputStream.readUTF();
			if (0 != magic.compareTo("PKG0")) {
				return null;
			}
			count = dataInputStream.readInt();
			data = new byte[count][];
			short[] length = new short[count];
			pendingNames = new String[count];
			for (int i3 = 0; i3 < count; ++i3) {
				pendingNames[i3] = dataInputStream.readUTF();
				// Lengths are kept as shorts, so only values up to 32767 are read back unchanged.
				length[i3] = (short) dataInputStream.readInt();
			}
			for (int i3 = 0; i3 < count; ++i3) {
				data[i3] = new byte[length[i3]];
				dataInputStream.readFully(data[i3]);
			}
			dataInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Compares doubled centre positions against summed sizes, which avoids halving. With x1=0,
		// w1=10, x2=8, w2=4 the test is |10-20|=10<14, so they overlap. With x2=10 it is
		// |10-24|=14<14, which is false, so touching edges do not count.
		if (Math.abs((x1 << 1) + w1
				- ((x2 << 1) + w2)) < w1 + w2
				&& Math.abs((y1 << 1) + h1
						- ((y2 << 1) + h2)) < h1 + h2) {
			return true;
		}
		return false;
	}

	public static final Image loadImageFromPkg(String imageName) {
		// The first character of the name is dropped, so "/a.png" looks up the entry "a.png".
		byte[] bytes = getResourceBytes("/res.pkg", imageName.substring(1));
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Loads a PNG entry and overwrites its PLTE chunk (length, type, data and CRC) with the given bytes.
	 */
	public static final Image patchImage(String pkg, String entry, byte[] palette) {
		Image image = null;
		try {
			byte[] original = getResourceBytes(pkg, entry);
			// Works on a copy because getResourceBytes returns the cached array, which must stay
			// unpatched for later calls.
			byte[] bytes = new byte[original.length];
			System.arraycopy(original, 0, bytes, 0, bytes.length);
			int chunkStart = 0;
			byte chunkLength = 0;
			for (int i = 0; i < bytes.length; ++i) {
				// Finds the first occurrence of the four chunk-type bytes. The chunk's length
				// field is the four bytes before it, and only its last byte is read, as a signed
				// byte.
				if (bytes[i] == 80 && bytes[i + 1] == 76 && bytes[i + 2] == 84
						&& bytes[i + 3] == 69) {
					chunkStart = i - 4;
					chunkLength = bytes[i - 1];
					break;
				}
			}
			// Length field (4), type (4), data and CRC (4): a chunk with 9 data bytes replaces 21
			// bytes, so palette must hold at least that many bytes laid out as a complete chunk.
			int patchLength = 8 + chunkLength + 4;
			for (int i = chunkStart; i < chunkStart + patchLength; ++i) {
				bytes[i] = palette[i - chunkStart];
			}
			image = Image.createImage(bytes, 0, bytes.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return image;
	}

	public static int transformNone = 0;

	public static int transformFlipX = 8192;

	public static int transformFlipY = 16384;

	public static int transform90 = 90;

	public static int transform180 = 180;

	public static int transform270 = 270;

	/**
	 * 8282 is transformFlipX plus transform90, and transformFlipXY combines transform90 with
	 * transformFlipY; these values are passed straight to DirectGraphics.drawImage.
	 */
	public static int transformMirror = 8282;

	public static int transformFlipXY = ResourceLoader.transform90 | ResourceLoader.transformFlipY;

	/**
	 * Fetched again from the given Graphics on every transformed draw.
	 */
	private static DirectGraphics directGraphics = null;

	public static final void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
			int x, int y, int transform) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// The clip limits drawing to the destination rectangle so the whole image can be drawn
		// offset, and quarter turns swap width and height. setClip replaces the caller's clip,
		// which is restored at the end.
		if (transform == ResourceLoader.transformNone || transform == ResourceLoader.transformFlipX || transform == ResourceLoader.transformFlipY
				|| transform == ResourceLoader.transform180) {
			graphics.setClip(x, y, width, height);
		} else if (transform == ResourceLoader.transform90 || transform == ResourceLoader.transform270
				|| transform == ResourceLoader.transformMirror || transform == ResourceLoader.transformFlipXY) {
			graphics.setClip(x, y, height, width);
		}
		int offsetX = 0;
		int offsetY = 0;
		// The untransformed case uses plain Graphics; every other case goes through
		// DirectGraphics.
		if (transform == ResourceLoader.transformNone) {
			//TOP|LEFT == 20
			graphics.drawImage(image, x - srcX, y - srcY, 20);
		} else {
			directGraphics = DirectUtils.getDirectGraphics(graphics);
			if (transform == ResourceLoader.transformFlipX) {
				// Each offset is where the source region lands inside the transformed image. For
				// example, with image width 100, srcX 10 and width 20, a horizontal flip puts the
				// region at x 70, so the image is drawn 70 pixels left of x.
				offsetX = image.getWidth() - srcX - width;
				offsetY = srcY;
			} else if (transform == ResourceLoader.transformFlipY) {
				offsetX = srcX;
				offsetY = image.getHeight() - srcY - height;
			} else if (transform == ResourceLoader.transform90) {
				offsetX = srcY;
				offsetY = image.getWidth() - srcX - width;
			} else if (transform == ResourceLoader.transform180) {
				offsetX = image.getWidth() - srcX - width;
				offsetY = image.getHeight() - srcY
						- height;
			} else if (transform == ResourceLoader.transform270) {
				offsetX = image.getHeight() - srcY - height;
				offsetY = srcX;
			} else if (transform == ResourceLoader.transformMirror) {
				offsetX = image.getHeight() - srcY - height;
				offsetY = image.getWidth() - srcX - width;
			} else if (transform == ResourceLoader.transformFlipXY) {
				offsetX = srcY;
				offsetY = srcX;
			}
			//TOP|LEFT
			directGraphics.drawImage(image, x - offsetX, y - offsetY, 20, transform);
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void drawTransformedAt(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
			int x, int y, int dx, int dy, int transform) {

		// dx and dy give the region's offset from the anchor in untransformed space; each case
		// remaps them to where that corner ends up after the transform.
		int sum1 = dx;
		int sum2 = dy;
		if (transform == ResourceLoader.transformNone) {
			sum1 = dx;
			sum2 = dy;
		} else if (transform == ResourceLoader.transform90) {
			sum1 = dy;
			sum2 = -(width + dx);
		} else if (transform == ResourceLoader.transform180) {
			// Example: a half turn with width 20 and dx 5 places the region at x - 25.
			sum1 = -(width + dx);
			sum2 = -(height + dy);
		} else if (transform == ResourceLoader.transform270) {
			sum1 = -(height + dy);
			sum2 = dx;
		} else if (transform == ResourceLoader.transformFlipX) {
			sum1 = -(width + dx);
			sum2 = dy;
		} else if (transform == ResourceLoader.transformFlipY) {
			sum1 = dx;
			sum2 = -(height + dy);
		} else if (transform == ResourceLoader.transformMirror) {
			sum1 = -(height + dy);
			sum2 = -(width + dx);
		} else if (transform == ResourceLoader.transformFlipXY) {
			sum1 = dy;
			sum2 = dx;
		}

		drawTransformed(graphics, image, srcX, srcY, width, height, x + sum1, y + sum2,
				transform);
	}

}
