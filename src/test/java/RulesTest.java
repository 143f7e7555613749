/*
 * Checks the rules the game rests on directly on its objects, on a headless phone started once
 * with no MIDlet: runs found, fall and refill, points, puzzle solving, cube turns, time
 * formatting, records, the font, image frames and the music player. Helpers turn a cube at once as
 * the shuffle does, search back to its aligned state, call private methods by name, and give the
 * 20 cubes chosen front types over a pattern that holds no run. JobsTest reuses turn, align,
 * setFronts and with to set up its rounds.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The rules that the jobs rest on, on a phone that runs no game. */
public class RulesTest
{
	// Front types without a run of three: row r, column c has (c + 2r) % 5.
	private static final int[] NO_RUN = new int[20];

	static
	{
		// Cell i is row i / 4, column i % 4; the type steps by 1 along a row and by 2 up a column,
		// modulo 5, so no three neighbours match. E.g. cells 5, 9, 13 hold 3, 0, 2.
		for (int i = 0; i < 20; i++) NO_RUN[i] = (i % 4 + 2 * (i / 4)) % 5;
	}

	@BeforeClass
	public static void phone()
	{
		// The emulator gives the tests working Image, World and RecordStore classes without
		// running the game.
		Headless.main(new String[] { "--usesystemclassloader" });
	}

	/** Shuffle's instant quarter turn: 1 left, 2 right, 3 up, 4 down. */
	static void turn(Cube cube, int dir)
	{
		cube.setDirection(dir);
		// A whole 90 degrees at once, then the same record update that advance makes at the end of
		// an animated turn.
		cube.rotate(cube.turns * 90, cube.pivotX, cube.pivotY, cube.pivotZ);
		cube.moveBy(cube.pivotX != 0 ? cube.turns : 0, cube.pivotY != 0 ? cube.turns : 0);
	}

	/** Turns the cube back to aligned, trying the shortest turns first. */
	static void align(Cube cube)
	{
		// Tries every sequence of depth turns, growing depth from 0, so the shortest wins; the
		// test fails if six turns do not align the cube.
		for (int depth = 0; !search(cube, depth); depth++)
			assertTrue(depth < 6);
	}

	private static boolean search(Cube cube, int depth)
	{
		if (cube.isAligned()) return true;
		if (depth == 0) return false;
		for (int dir = 1; dir <= 4; dir++)
		{
			turn(cube, dir);
			if (search(cube, depth - 1)) return true;
			// Undoes the turn with its opposite: 1 and 2 swap, as do 3 and 4.
			turn(cube, dir % 2 == 1 ? dir + 1 : dir - 1);
		}
		return false;
	}

	/**
	 * The first declared method with this name is invoked, whatever its parameters; private
	 * methods are opened first.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception
	{
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Method[] methods = type.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name))
			{
				methods[i].setAccessible(true);
				return methods[i].invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}

	private static GameField board(int mode)
	{
		// Twenty cubes, indexed row * 4 + column.
		return new GameField((byte) mode, 4, 5, mode == 1 ? "/ny/lines/" : "/ny/puzle/1/", new World());
	}

	private static Cube[] cubes(GameField board)
	{
		return (Cube[]) Phone.get(board, "cubes");
	}

	/** Gives the cubes these front types, facing forward, and answers the cells of the run found. */
	private static String matches(GameField board, int[] types) throws Exception
	{
		setFronts(board, types);
		// findMatches answers null when there is no run, otherwise a mask over the 20 cells;
		// runLength is read after it.
		boolean[] mask = (boolean[]) call(board, "findMatches");
		if (mask == null) return null;
		StringBuffer cells = new StringBuffer();
		for (int i = 0; i < 20; i++)
			if (mask[i]) cells.append(i).append(' ');
		return cells.append("score ").append(Phone.get(board, "runLength")).toString();
	}

	/** Aligns the cubes, which the board may have shuffled, and gives their fronts these types. */
	static void setFronts(GameField board, int[] types)
	{
		Image[] images = (Image[]) Phone.get(board, "images");
		for (int i = 0; i < 20; i++)
		{
			align(cubes(board)[i]);
			cubes(board)[i].setImages(images, types[i]);
		}
	}

	static int[] with(int value, int... cells)
	{
		int[] types = (int[]) NO_RUN.clone();
		for (int i = 0; i < cells.length; i++) types[cells[i]] = value;
		return types;
	}

	@Test
	public void findMatchesFindsAColumnOrARowTheLongerRunWinning() throws Exception
	{
		GameField board = board(1);
		assertNull(matches(board, NO_RUN));
		// Cell 5 already holds 3, so setting 9 and 13 makes the column 5, 9, 13.
		assertEquals("5 9 13 score 3", matches(board, with(3, 9, 13)));
		assertEquals("4 5 6 score 3", matches(board, with(2, 4, 5, 6)));
		// a column of three and a row of four: the row
		assertEquals("8 9 10 11 score 4", matches(board, with(4, 8, 9, 10, 11, 12, 16)));
		// a column and a row of three: the column
		assertEquals("8 12 16 score 3", matches(board, with(4, 8, 12, 16, 5, 6, 7)));
		// A column of five, the whole height.
		assertEquals("0 4 8 12 16 score 5", matches(board, with(4, 0, 4, 8, 12, 16)));
	}

	@Test
	public void matchedCubesVanishTheCubesAboveFallAndNewOnesFillTheTop() throws Exception
	{
		GameField board = board(1);
		matches(board, with(4, 0, 4, 8));
		Cube[] cubes = cubes(board);
		Cube[] before = (Cube[]) cubes.clone();
		Phone.set(CubeGameCanvas.class, "score", new Integer(0));
		// Score is static on CubeGameCanvas and reset so the run's points can be checked; frames
		// run until the board leaves state 0, which must be state 2.
		for (int frame = 0; frame < 20 && board.state == 0; frame++) board.update(1f);
		assertEquals(2, board.state);
		for (int frame = 0; frame < 200 && board.state != 0; frame++) board.update(1f);
		assertEquals(0, board.state);
		assertSame(before[12], cubes[0]);
		assertSame(before[16], cubes[4]);
		// Cells 8, 12 and 16 must hold new cubes, none of the cubes from before.
		for (int i = 8; i < 20; i += 4)
			for (int j = 0; j < 20; j++) assertNotSame(before[j], cubes[i]);
		assertSame(before[1], cubes[1]);
		assertTrue((Integer) Phone.get(CubeGameCanvas.class, "score") >= 10);
	}

	@Test
	public void pointsAreTenTwentyThirtyOrHalfAsMuchAgainInAChain() throws Exception
	{
		// Runs of 3, 4 and 5 score 10, 20 and 30, runs of 2 and 6 score 0, and in a chain (the
		// last three) 3, 4 and 5 score 15, 30 and 45.
		int[] runs = { 2, 3, 4, 5, 6, 3, 4, 5 };
		int[] points = { 0, 10, 20, 30, 0, 15, 30, 45 };
		for (int i = 0; i < runs.length; i++)
		{
			Phone.set(CubeGameCanvas.class, "score", new Integer(0));
			CubeGameCanvas.addScore(runs[i], i > 4);
			assertEquals(points[i], Phone.get(CubeGameCanvas.class, "score"));
		}
	}

	@Test
	public void aPuzzleIsSolvedOnlyWhenEveryCubeIsAligned()
	{
		GameField board = board(2);
		// Up to 500 frames for the shuffle to finish and set gameOver.
		for (int frame = 0; frame < 500 && !board.gameOver; frame++) board.update(1f);
		assertTrue(board.gameOver);
		Cube[] cubes = cubes(board);
		for (int i = 0; i < 20; i++) align(cubes[i]);
		// Turning cube 7 up and then down leaves it aligned again, so only the second update may
		// see the puzzle solved.
		turn(cubes[7], 3);
		board.update(1f);
		assertFalse(board.solved);
		turn(cubes[7], 4);
		board.update(1f);
		assertTrue(board.solved);
	}

	@Test
	public void aTurnBringsTheFaceOppositeTheKeyForwardAndFourTurnsAlignTheCube()
	{
		// Types equal face numbers, so getType shows the face brought forward: left brings the
		// right face 3, right the left face 2, up the bottom 5, down the top 4.
		int[] fronts = { 0, 3, 2, 5, 4 };
		for (int dir = 1; dir <= 4; dir++)
		{
			// The constructor ignores the images, so no texture is needed; types are set through
			// reflection.
			Cube cube = new Cube(new World(), null);
			Phone.set(cube, "types", new int[] { 0, 1, 2, 3, 4, 5 });
			turn(cube, dir);
			assertEquals(fronts[dir], cube.getType());
			for (int i = 1; i < 4; i++)
			{
				assertFalse(cube.isAligned());
				turn(cube, dir);
			}
			assertTrue(cube.isAligned());
		}
	}

	@Test
	public void anAnimatedTurnEndsLikeTheInstantOne()
	{
		Cube cube = new Cube(new World(), null);
		Cube instant = new Cube(new World(), null);
		// Without startMove there is no turn under way, so phase 1 answers 0 at once.
		assertEquals(0, cube.advance((byte) 1, 1f));
		int[] dirs = { 1, 3, 3, 2, 4, 1 };
		for (int i = 0; i < dirs.length; i++)
		{
			cube.startMove((byte) dirs[i]);
			int frames = 0;
			while (cube.advance((byte) 1, 1.3f) < 0) frames++;
			assertTrue(frames > 2);
			turn(instant, dirs[i]);
			assertArrayEquals((byte[]) Phone.get(instant, "faces"), (byte[]) Phone.get(cube, "faces"));
		}
	}

	@Test
	public void formatTimeCountsDownAndIsNullPastTheLimit() throws Exception
	{
		// With limit 0 the time counts up: 65999 ms shows 1:05. With a 120-second limit it counts
		// down from whole seconds: 111000 ms leaves 9, 120999 leaves 0, 121000 is past the limit.
		assertEquals("1:05", call(CubeGameCanvas.class, "formatTime", new Long(65999), new Long(0)));
		assertEquals("0:09", call(CubeGameCanvas.class, "formatTime", new Long(111000), new Long(120)));
		assertEquals("0:00", call(CubeGameCanvas.class, "formatTime", new Long(120999), new Long(120)));
		assertNull(call(CubeGameCanvas.class, "formatTime", new Long(121000), new Long(120)));
	}

	@Test
	public void theSixRecordsAreSavedInOrderAndReadBackOrDefaultsKept() throws Exception
	{
		// The second pass overwrites the first, so the store still holds six records: sound,
		// volume, best score and its date, best time and its date, in that order.
		CubeGameCanvas canvas = new CubeGameCanvas(null);
		for (int pass = 1; pass <= 2; pass++)
		{
			Phone.set(canvas, "soundOn", Boolean.valueOf(pass == 1));
			Phone.set(canvas, "volume", new Integer(30 * pass));
			Phone.set(canvas, "bestScore", new Integer(100 * pass));
			Phone.set(canvas, "bestScoreDate", "1.2.2026");
			Phone.set(canvas, "bestTime", new Integer(60000 * pass));
			Phone.set(canvas, "bestTimeDate", "3.4.2026");
			call(canvas, "saveRecords", "rules");
		}
		RecordStore store = RecordStore.openRecordStore("rules", false);
		assertEquals(6, store.getNumRecords());
		DataInputStream[] records = new DataInputStream[7];
		for (int id = 1; id <= 6; id++)
			records[id] = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		assertFalse(records[1].readBoolean());
		assertEquals(60, records[2].readInt());
		assertEquals(200, records[3].readInt());
		assertEquals("1.2.2026", records[4].readUTF());
		assertEquals(120000, records[5].readInt());
		assertEquals("3.4.2026", records[6].readUTF());

		CubeGameCanvas loaded = new CubeGameCanvas(null);
		call(loaded, "loadRecords", "rules");
		assertEquals(60, Phone.get(loaded, "volume"));
		assertEquals(200, Phone.get(loaded, "bestScore"));
		assertEquals(120000, Phone.get(loaded, "bestTime"));
		assertEquals("3.4.2026", Phone.get(loaded, "bestTimeDate"));

		// A store that does not exist keeps the defaults, volume 50 and best score 0, and leaves
		// the date field as it was.
		CubeGameCanvas fresh = new CubeGameCanvas(null);
		Phone.set(fresh, "bestTimeDate", "5.6.2026");
		call(fresh, "loadRecords", "missing");
		assertEquals(50, Phone.get(fresh, "volume"));
		assertEquals(0, Phone.get(fresh, "bestScore"));
		assertEquals("5.6.2026", Phone.get(fresh, "bestTimeDate"));
	}

	@Test
	public void theFontMeasuresGlyphsAndBreaksLinesAtSpaces()
	{
		BitmapFont font = new BitmapFont("/Images.res");
		// A and B are 10 pixels wide each, the ~ adds 5, and the two Cyrillic letters are 10 each
		// too.
		assertEquals(20, font.measureWidth("AB"));
		assertEquals(25, font.measureWidth("A~B"));
		assertEquals(20, font.measureWidth("Яя"));
		font.maxWidth = 60;
		// At 60 pixels, wrapping breaks at the spaces; without wrapping the text stays on one
		// line.
		assertArrayEquals(new String[] { "ABC", "DEF GH" }, font.wrapLines("ABC DEF GH", true));
		assertArrayEquals(new String[] { "ABC DEF GH" }, font.wrapLines("ABC DEF GH", false));
		// A wrapped line with no break to cut at ends the drawing quietly.
		font.drawText(Image.createImage(60, 20).getGraphics(), "ABCDEFGH", 0, 0, 0, 0, false);
	}

	@Test
	public void loadFrameSkipsTheFramesBeforeItAndIsNullForAFrameNotThere()
	{
		// Frame 2 is 342 by 15 pixels and frame 8 is 89 by 11; the file has no frame 9.
		Image strip = GameUtil.loadFrame("/Images.res", 2);
		assertEquals(342, strip.getWidth());
		assertEquals(15, strip.getHeight());
		Image digits = GameUtil.loadFrame("/Images.res", 8);
		assertEquals(89, digits.getWidth());
		assertEquals(11, digits.getHeight());
		assertNull(GameUtil.loadFrame("/Images.res", 9));
	}

	@Test
	public void setVolumeDoesNothingWithoutAPlayerOrItsControls()
	{
		// Passes when setVolume and play throw nothing, both with the player and after it is set
		// to null.
		MidiPlayer music = new MidiPlayer("/ny/music.mid");
		music.setVolume(70);
		Phone.set(music, "player", null);
		music.setVolume(80);
		music.play();
	}
}
