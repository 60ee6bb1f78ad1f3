/*
 * Puts a six-record package straight into ResourceLoader's static fields before each test, then
 * checks the table readers, name lookup and rectsOverlap against it without starting the emulator.
 * Each record is built with Table as a header of a skipped short, a boolean choosing shorts or
 * bytes, and a count, followed by the body. The name "a.pdat" appears twice so that lookup can be
 * shown to return the first match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The table readers, package lookup and rectangle overlap of ResourceLoader. */
public class ResourceLoaderTest {

	@Before
	public void installPackage() throws IOException {
		// Names and records are parallel arrays: the record at index i belongs to the name at
		// index i.
		ResourceLoader.pkgNames = new String[] { "a.pdat", "b.pdat", "a.pdat", "g.fdat", "s.mdat", "b.mdat" };
		ResourceLoader.pkgRecords = new byte[][] {
				table(false, 1).bytes(0xC8, 1, 2, 3).done(),
				table(true, 1).shorts(-5, 300, 2, 3).done(),
				table(false, 1).bytes(9, 9, 9, 9).done(),
				table(false, 1).bytes(1, 0xFF, 0xFF, 0xFF, 0xFF).done(),
				table(true, 2).bytes(1).shorts(-7).bytes(2).shorts(300, 400).done(),
				table(false, 1).bytes(3, 0xF0, 1, 2).done() };
	}

	/** A table entry: a skipped short, the short/byte flag and the entry count, then the body. */
	private static Table table(boolean shorts, int count) throws IOException {
		Table table = new Table();
		table.out.writeShort(0);
		table.out.writeBoolean(shorts);
		table.out.writeShort(count);
		return table;
	}

	private static final class Table {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Table bytes(int... values) throws IOException {
			for (int v : values) {
				out.writeByte(v);
			}
			return this;
		}

		Table shorts(int... values) throws IOException {
			for (int v : values) {
				out.writeShort(v);
			}
			return this;
		}

		byte[] done() {
			return bytes.toByteArray();
		}
	}

	@Test
	public void byteTablesAreUnsignedAndShortTablesSigned() {
		// The byte 0xC8 reads back as 200, not -56, while a short table keeps -5.
		assertArrayEquals(new short[] { 200, 1, 2, 3 }, ResourceLoader.loadShortTable("a.pdat"));
		assertArrayEquals(new short[] { -5, 300, 2, 3 }, ResourceLoader.loadShortTable("b.pdat"));
	}

	@Test
	public void theFirstEntryOfAName() {
		// A record is found only when both the package path and the entry name match; otherwise
		// the result is null.
		assertSame(ResourceLoader.pkgRecords[0], ResourceLoader.getResourceBytes("/res.pkg", "a.pdat"));
		assertNull(ResourceLoader.getResourceBytes("/res.pkg", "missing.png"));
		assertNull(ResourceLoader.getResourceBytes("/other.pkg", "a.pdat"));
		assertNull(ResourceLoader.loadShortTable("missing.pdat"));
	}

	@Test
	public void frameGroupsKeepTheSignOfOffsetsInByteMode() {
		// One part: its number is unsigned, its flags and offsets signed.
		assertArrayEquals(new short[][] { { 255, -1, -1, -1 } }, ResourceLoader.loadShortGroups("g.fdat"));
	}

	@Test
	public void sequenceGroupsCountValues() {
		// Each group starts with a byte giving its value count. In s.mdat, 1 is followed by -7,
		// then 2 by 300 and 400. In b.mdat, 3 is followed by 0xF0, 1 and 2, with 0xF0 read
		// unsigned as 240.
		assertArrayEquals(new short[][] { { -7 }, { 300, 400 } }, ResourceLoader.loadShortGroupsByte("s.mdat"));
		assertArrayEquals(new short[][] { { 240, 1, 2 } }, ResourceLoader.loadShortGroupsByte("b.mdat"));
	}

	@Test
	public void rectanglesThatOnlyTouchDoNotOverlap() {
		// Arguments read as x, y, width, height. The first box spans 0 to 10 and the second starts
		// at 10, so sharing an edge is not overlap.
		assertFalse(ResourceLoader.rectsOverlap(0, 0, 10, 10, 10, 0, 4, 4));
		assertFalse(ResourceLoader.rectsOverlap(0, 0, 10, 10, 0, 10, 4, 4));
		assertTrue(ResourceLoader.rectsOverlap(0, 0, 10, 10, 9, 9, 4, 4));
		// A rectangle lying wholly inside the other counts as overlap.
		assertTrue(ResourceLoader.rectsOverlap(5, 5, 2, 2, 0, 0, 20, 20));
	}
}
