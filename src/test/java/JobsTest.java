/*
 * Drives the running game end to end: each test starts a fresh headless MIDlet through Phone,
 * presses keys that the game loop takes one at a time, and checks the canvas's private fields, the
 * screen state and the records read back from the store. Some tests write canvas fields such as
 * score, startTime or the best records directly to force a state; pushing startTime back 121
 * seconds ends a round. RulesTest's helpers set the board's cube faces so a match can be played by
 * keys. The @After method closes each phone so the next test gets its own MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, played from the MIDlet. */
public class JobsTest
{
	/**
	 * Local names for Phone's key codes: the keypad digits 2, 4, 5, 6, 8, then star and pound.
	 */
	private static final int UP = Phone.UP, LEFT = Phone.LEFT, FIRE = Phone.FIRE, RIGHT = Phone.RIGHT,
			DOWN = Phone.DOWN, STAR = Phone.STAR, POUND = Phone.POUND;

	private Phone phone;

	/**
	 * Ends the game loop and waits for the MIDlet to close, so the next test starts a new one;
	 * phone is null when its constructor failed.
	 */
	@After
	public void close()
	{
		if (phone != null) phone.close();
	}

	@Test
	public void startShowsTheMainMenuWhoseSelectionWraps() throws Exception
	{
		phone = new Phone();
		assertEquals(Phone.MAIN_MENU, phone.screen());
		assertEquals(6, ((Object[]) phone.get("mainMenuMeshes")).length);
		// The menu has 6 items, so UP from item 0 wraps to 5, and two DOWNs go 5, 0, 1.
		phone.press(UP);
		assertEquals(5, phone.get("selectedItem"));
		phone.press(DOWN, DOWN);
		assertEquals(1, phone.get("selectedItem"));

		// While the display is busy and cannot paint, the game loop waits for its frame.
		final long[] frames = new long[2];
		Midlet.display.callSerially(() -> {
			Phone.sleep(100);
			frames[0] = (Long) phone.get("lastFrameTime");
			Phone.sleep(300);
			frames[1] = (Long) phone.get("lastFrameTime");
		});
		// frames[1] stays 0 until the second read has run, so this waits for the whole serial
		// call; the two reads are about 300 ms apart.
		Phone.waitFor("the busy display", () -> frames[1] != 0);
		assertEquals(frames[0], frames[1]);
	}

	@Test
	public void soundTurnsOnAndOffAndIsSaved() throws Exception
	{
		phone = new Phone();
		// Item 1's icon mesh is kept to show that toggling the sound builds a new one.
		Object icon = ((Object[]) phone.get("mainMenuMeshes"))[1];
		phone.press(DOWN, FIRE);
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
		// Record 1 holds the sound flag as a boolean, written on each toggle.
		assertTrue(phone.record(1).readBoolean());
		assertNotSame(icon, ((Object[]) phone.get("mainMenuMeshes"))[1]);
		phone.press(FIRE);
		assertEquals(Boolean.FALSE, phone.get("soundOn"));
		assertFalse(phone.record(1).readBoolean());
	}

	@Test
	public void volumeStepsByTenWithinTenToHundredAndIsShownAndSaved() throws Exception
	{
		phone = new Phone();
		// RIGHT away from item 1 leaves the volume at its default of 50.
		phone.press(RIGHT);
		assertEquals(50, phone.get("volume"));
		// DOWN to item 1, FIRE turns the sound on, and RIGHT raises the volume from 50 to 60.
		phone.press(DOWN, FIRE, RIGHT);
		assertEquals(60, phone.get("volume"));
		assertEquals(60, phone.record(2).readInt());
		assertTrue(System.currentTimeMillis() - (Long) phone.get("lastSoundToggleTime") < 2000);
		// Six steps down from 60 would reach 0, but the volume stops at 10.
		for (int i = 0; i < 6; i++) phone.press(LEFT);
		assertEquals(10, phone.record(2).readInt());
		// Ten steps up from 10 would reach 110, but the volume stops at 100.
		for (int i = 0; i < 10; i++) phone.press(RIGHT);
		assertEquals(100, phone.record(2).readInt());
	}

	@Test
	public void recordsShowTheBestScoreAndTimeOrNone() throws Exception
	{
		phone = new Phone();
		phone.press(DOWN, DOWN, FIRE);
		assertEquals(Phone.RECORDS, phone.screen());
		// White pixel count of the panel with no best score or time, the baseline for the filled
		// panel.
		int none = textPixels((Image) phone.get("panelImage"));
		// LEFT closes the panel; the selection stays on item 2, so FIRE below opens the records
		// again, now drawing the values set through reflection.
		phone.press(LEFT);
		Phone.set(phone.canvas, "bestScore", new Integer(150));
		Phone.set(phone.canvas, "bestTime", new Integer(65000));
		phone.press(FIRE);
		assertEquals(Phone.RECORDS, phone.screen());
		assertTrue(textPixels((Image) phone.get("panelImage")) > none);
	}

	/**
	 * Counts pixels whose colour, alpha ignored, is pure white: a rough measure of how much text
	 * the panel shows.
	 */
	private static int textPixels(Image image)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int count = 0;
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) count++;
		return count;
	}

	@Test
	public void helpShowsItsPanelUntilAnyKey() throws Exception
	{
		phone = new Phone();
		// Three UPs from item 0 go 5, 4, 3.
		phone.press(UP, UP, UP, FIRE);
		assertEquals(Phone.HELP, phone.screen());
		phone.press(RIGHT);
		assertEquals(Phone.MAIN_MENU, phone.screen());
	}

	@Test
	public void authorsShowTheirPanelUntilAnyKey() throws Exception
	{
		phone = new Phone();
		// Two UPs from item 0 reach item 4.
		phone.press(UP, UP, FIRE);
		assertEquals(Phone.AUTHORS, phone.screen());
		phone.press(STAR);
		assertEquals(Phone.MAIN_MENU, phone.screen());
	}

	@Test
	public void exitEndsTheLoopAndClosesTheMidlet() throws Exception
	{
		phone = new Phone();
		// One UP wraps to item 5, the last.
		phone.press(UP, FIRE);
		Phone.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertEquals(Boolean.FALSE, phone.get("running"));
	}

	@Test
	public void newGameOpensTheModeMenu() throws Exception
	{
		phone = new Phone();
		phone.press(FIRE);
		assertEquals(Phone.MODE_MENU, phone.screen());
		assertEquals(3, ((Object[]) phone.get("modeMenuMeshes")).length);
		// UP wraps the mode menu's selection to its last item, which goes back.
		phone.press(UP, FIRE);
		assertEquals(Phone.MAIN_MENU, phone.screen());
	}

	@Test
	public void linesRoundScoresAMatchThenEndsWithANewBest() throws Exception
	{
		phone = new Phone();
		GameField board = phone.lines();
		assertEquals((byte) 1, phone.get("gameMode"));
		phone.press(STAR);
		Cube[] cubes = (Cube[]) Phone.get(board, "cubes");
		// No run anywhere, but for column 0: types 4, 4 below cube 8, which holds a 4 on its right.
		RulesTest.setFronts(board, RulesTest.with(4, 0, 4, 8));
		// Turning right moves cube 8's front 4 onto its right face, so only a left turn brings it
		// back to finish the column 0, 4, 8.
		RulesTest.turn(cubes[8], 2);
		Cube[] before = (Cube[]) cubes.clone();
		// After FIRE continues from the pause, the other keys must reach cube 8 and turn it left.
		phone.press(FIRE, UP, UP, FIRE, LEFT);
		// The slot of cube 8 holding another cube shows the vanish, fall and refill have all run.
		Phone.waitFor("the match", () -> board.state == 0 && board.waiting && cubes[8] != before[8]);
		assertTrue((Integer) phone.get("score") >= 10);
		// Cubes 12 and 16 fall three rows into the emptied cells 0 and 4.
		assertSame(before[12], cubes[0]);
		assertSame(before[16], cubes[4]);
		final int score = (Integer) phone.get("score");

		// 121 seconds is past the round's 120-second limit, so the round ends and the score is
		// saved as the best in record 3.
		Phone.set(phone.canvas, "startTime", new Long(System.currentTimeMillis() - 121000));
		Phone.waitFor("the saved best", () -> phone.record(3).readInt() == score);
		assertEquals(Boolean.TRUE, phone.get("timeUp"));
		phone.press(FIRE);
		// FIRE just after the round ends keeps the same board; after a second's wait, the next
		// FIRE starts a new one.
		assertSame(board, phone.board());
		Thread.sleep(1000);
		phone.press(FIRE);
		assertNotSame(board, phone.board());
		assertEquals(Boolean.FALSE, phone.get("timeUp"));
	}

	@Test
	public void pictureChoiceTurnsAndStartsThatPuzzleOrLeaves() throws Exception
	{
		phone = new Phone();
		phone.pictures();
		assertEquals(Phone.PICTURE, phone.screen());
		phone.press(STAR);
		assertEquals(Phone.MAIN_MENU, phone.screen());
		phone.pictures();
		// puzzleIndex runs from 1 to 4; RIGHT turns to the next, which index % 4 + 1 gives, e.g. 4
		// wraps to 1.
		int index = (Integer) phone.get("puzzleIndex");
		phone.press(RIGHT);
		Phone.waitFor("the box to turn", () -> !(Boolean) phone.get("moving"));
		phone.press(FIRE);
		assertEquals(Phone.GAME, phone.screen());
		assertEquals((byte) 2, phone.get("gameMode"));
		assertEquals("/ny/puzle/" + (index % 4 + 1) + "/", Phone.get(phone.board(), "imageBase"));
	}

	@Test
	public void puzzleRoundIsSolvedByTurningTheCubesBack() throws Exception
	{
		phone = new Phone();
		phone.pictures();
		int index = (Integer) phone.get("puzzleIndex");
		phone.press(FIRE);
		GameField board = phone.board();
		// The test takes gameOver together with a started clock as the end of the shuffle.
		Phone.waitFor("the shuffle", () -> board.gameOver && (Long) phone.get("startTime") > 0);
		phone.press(POUND);
		assertEquals(Boolean.TRUE, phone.get("showPreview"));
		// The second POUND hides the preview and STAR pauses, so the cubes can be set while no
		// frame turns them.
		phone.press(POUND, STAR);
		Cube[] cubes = (Cube[]) Phone.get(board, "cubes");
		RulesTest.align(cubes[0]);
		// Every cube is aligned but cube 0, turned right once, so the puzzle must not count as
		// solved yet.
		RulesTest.turn(cubes[0], 2);
		for (int i = 1; i < 20; i++) RulesTest.align(cubes[i]);
		phone.press(FIRE);
		assertFalse(board.solved);
		// FIRE and LEFT turn cube 0 back left, the last turn needed.
		phone.press(FIRE, LEFT);
		Phone.waitFor("the solve", () -> board.solved && (Integer) phone.get("elapsedTime") > 0);
		// Record 5 holds the best puzzle time, equal to this round's elapsed time.
		Phone.waitFor("the saved time", () -> phone.record(5).readInt() == (Integer) phone.get("elapsedTime"));
		// pressUntil repeats FIRE where a frame drops it.
		phone.pressUntil(FIRE, () -> (Boolean) phone.get("timeUp"));
		phone.pressUntil(FIRE, () -> phone.board() != board);
		assertEquals(index % 4 + 1, phone.get("puzzleIndex"));
		assertFalse(phone.board().solved);
	}

	@Test
	public void pauseMenuContinuesWithoutCountingThePauseOrExitsSavingTheScore() throws Exception
	{
		phone = new Phone();
		phone.lines();
		long start = (Long) phone.get("startTime");
		phone.press(STAR);
		assertEquals(Boolean.TRUE, phone.get("paused"));
		Thread.sleep(1000);
		phone.press(FIRE);
		assertEquals(Boolean.FALSE, phone.get("paused"));
		// Resuming moves startTime forward by at least the paused second, so the pause is not
		// counted.
		assertTrue((Long) phone.get("startTime") - start >= 1000);

		Phone.set(phone.canvas, "score", new Integer(40));
		// DOWN then FIRE picks the pause menu's second item, which leaves the round and saves 40
		// as the best score in record 3.
		phone.press(STAR, DOWN, FIRE);
		assertEquals(Phone.MAIN_MENU, phone.screen());
		assertEquals(40, phone.record(3).readInt());
	}

	@Test
	public void recordsLastToTheNextStart() throws Exception
	{
		// The store is kept under user.home between runs: both end with sound on at volume 100.
		phone = new Phone("--rms", "file");
		phone.press(DOWN);
		// FIRE only when the sound is off, so each run ends with it on.
		if (!(Boolean) phone.get("soundOn")) phone.press(FIRE);
		// Nine steps up reach 100 from the lowest volume, 10, and the upper limit holds 100 from
		// any higher start.
		for (int i = 0; i < 9; i++) phone.press(RIGHT);
		phone.close();
		phone = new Phone("--rms", "file");
		assertEquals(Boolean.TRUE, phone.get("soundOn"));
		assertEquals(100, phone.get("volume"));
	}

	@Test
	public void tapsAtTheBottomCornersActAsStarAndPound() throws Exception
	{
		phone = new Phone();
		phone.pictures();
		phone.press(FIRE);
		int height = phone.canvas.getHeight();
		// A tap near the bottom-right corner acts as POUND, one near the bottom-left as STAR.
		phone.canvas.pointerReleased(phone.canvas.getWidth() - 5, height - 5);
		Phone.waitFor("the preview", () -> (Boolean) phone.get("showPreview"));
		phone.canvas.pointerReleased(5, height - 5);
		Phone.waitFor("the pause menu", () -> (Boolean) phone.get("paused"));
	}

	@Test
	public void thePhonePausingTheMidletKeepsTheRoundClockStill() throws Exception
	{
		phone = new Phone();
		phone.lines();
		long start = (Long) phone.get("startTime");
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		// pauseStart goes back to 0 once the resume has shifted startTime by the time spent
		// paused.
		Phone.waitFor("the resume", () -> (Long) phone.get("pauseStart") == 0);
		assertTrue((Long) phone.get("startTime") - start >= 1000);
	}

	@Test
	public void theTargetGrowsBySeventyAndTwentyMoreEachTimeItIsReached() throws Exception
	{
		phone = new Phone();
		phone.lines();
		int[] targets = { 160, 270 };
		for (int i = 0; i < targets.length; i++)
		{
			// Reaching the target as time runs out moves the target on and keeps the round going,
			// with timeUp false, instead of ending it.
			Phone.set(phone.canvas, "score", phone.get("targetScore"));
			Phone.set(phone.canvas, "startTime", new Long(System.currentTimeMillis() - 121000));
			final int target = targets[i];
			Phone.waitFor("the target " + target, () -> (Integer) phone.get("targetScore") == target);
			assertEquals(Boolean.FALSE, phone.get("timeUp"));
		}
	}
}
