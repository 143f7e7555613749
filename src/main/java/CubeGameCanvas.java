/*
 * Runs a 3D cube game on a MIDP canvas with the M3G scene graph. start() launches one game thread,
 * which shows two splash images, builds a walled room with a light and camera, loads saved
 * settings and records from a record store, and then loops at most once per 50 ms. Each frame the
 * loop applies the last pressed key through handleKey, moves the camera, animates the highlighted
 * menu item, checks the round clock or puzzle completion, advances the GameField board, and blocks
 * in waitFrame until paint has rendered the world and drawn the text overlay. Key and pointer
 * callbacks only store a pending key code, so all input is handled on the game thread. screenState
 * chooses which mesh sets are visible: setScreen toggles them, and loadStateMeshes, showPanel and
 * buildPuzzleGroup create them on demand.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the game loop runs on its own thread; paint runs on the UI thread and
 * meets the loop only through the frameDone flag.
 */
public final class CubeGameCanvas extends Canvas implements Runnable {

	// ------------------------------------------------------- BMFont
	public BitmapFont font = null;

	/**
	 * The active playing field; it stays null until the first startMode call.
	 */
	private GameField board;
	/**
	 * Set when the splash ends; clearing it ends the main loop, and paint then draws nothing
	 * beyond the splash.
	 */
	private boolean running;
	/**
	 * Starts at 3, so the camera drifts over the main menu from the first frame.
	 */
	private byte cameraMode = 3;
	/**
	 * Distance covered by the approach in camera mode 1; it grows each frame until it reaches 5.5
	 * × slideScale, and then mode 2 begins.
	 */
	private float slideOffset;
	private float slideAccel = 0.1F;
	private float slideScale = 1.0F;
	public World world;
	public Graphics3D graphics3D = Graphics3D.getInstance();

	/**
	 * Static, so other classes can reach the running game thread.
	 */
	public static Thread gameThread = null;

	/**
	 * Handshake between the game thread and paint: waitFrame clears it and yields until paint sets
	 * it again at the end of drawing.
	 */
	private boolean frameDone = false;

	/**
	 * Set when a finished round has just beaten a saved record; a solved puzzle's result panel
	 * reads it, and startMode clears it.
	 */
	private boolean recordPending;
	/**
	 * Toggled by the pound or right soft key in puzzle mode; paint then draws the preview picture
	 * with a grid instead of its hint label.
	 */
	private boolean showPreview;
	/**
	 * Latest key from the callbacks; the loop consumes it once per frame, and 0 means no key is
	 * waiting.
	 */
	private int pendingKey;
	private Camera camera;
	/**
	 * Orbit angle in degrees, wrapped by updateCamera into the range 0 to 360.
	 */
	private float cameraAngle;

	public static Group rootGroup = new Group();

	// ================ вывод / FPS ===================================

	private long lastFrameTime;

	/**
	 * A 50 ms minimum frame time caps the loop at 20 frames per second, the rate that timeScale is
	 * normalised to.
	 */
	private long frameInterval = 50L;

	/**
	 * Frames counted in the current one-second window. Setting it to 20 while moving lastFpsTime a
	 * second back, as setScreen and startMode do, makes the next frame compute timeScale = 20/20 =
	 * 1 at once.
	 */
	private long frameCounter;

	private long fpsCount;

	/**
	 * Start of the current one-second window; paint also uses it to blink messages during the
	 * first 500 ms of each window.
	 */
	private long lastFpsTime;

	/**
	 * Column and row of the selected cube, wrapped into 0..columns-1 and 0..rows-1 by handleKey.
	 */
	private int[] cursor = new int[2];

	private Transform cameraTransform;
	/**
	 * Full orbits done in the current direction; the fourth wrap reverses swingDir and resets this
	 * count.
	 */
	private byte swingCount;
	private byte swingDir = 1;

	/**
	 * The loop calls System.gc() whenever more than gcInterval (1234 ms) has passed since this
	 * time.
	 */
	private long lastGcTime;

	private long gcInterval = 1234L;

	/**
	 * Ratio of 20 to the measured frame rate, multiplied into every per-frame step so animations
	 * keep about the same speed when frames drop; at 10 fps each step is doubled.
	 */
	private float timeScale = 1.0F;
	/**
	 * Camera zoom factor; during a round it stays between 0.5 and 1, and lower values bring the
	 * camera nearer the board.
	 */
	private float zoom = 1.0F;

	/**
	 * Slide position of the menu drift, clamped to 0..4.5; each frame swingRate is added to it,
	 * and handleKey flips swingRate's sign on entering or leaving the info screens, so the camera
	 * slides one way and then back.
	 */
	private float slideX = 0.0F;
	private float swingRate = -0.1F;

	/**
	 * Target offsets for the in-game camera; offsetX and offsetY move toward them by 0.1 ×
	 * timeScale per frame in the direction given by dirX and dirY, and are clamped once they pass.
	 */
	private float limitX = 0.0F;
	private float limitY = 0.0F;

	private float offsetX = 0.0F;
	private float offsetY = 0.0F;
	private float dirX;
	private float dirY;

	// ===============Вспомогательные переменные
	private int selectedIndex;

	/**
	 * True while the in-game pause menu is open; the board stops updating and the clock shown is
	 * frozen at pauseTime.
	 */
	private boolean paused;
	/**
	 * During a round, makes the arrow keys rotate the selected cube instead of moving the cursor;
	 * the fire key toggles it.
	 */
	private boolean rotateMode;

	private boolean showLogo1;
	private boolean showLogo2;
	private boolean soundOn;
	/**
	 * Puzzle mode only; it follows rotateMode and makes the camera zoom in toward the selected
	 * cube.
	 */
	private boolean panning;
	/**
	 * Marks that a round's result is final: in lines mode the clock ran out below target, and in
	 * puzzle mode the first fire press after solving opened the result panel.
	 */
	private boolean timeUp;

	/**
	 * Raised while the board is busy or after a rotate key; the loop lowers it once the board
	 * reports waiting again.
	 */
	private boolean rotating;
	/**
	 * True while the picture box is turning; handleKey ignores picture-screen keys until
	 * spinPuzzle reports the quarter turn done.
	 */
	private boolean moving;
	private float boardWidth;
	private float boardHeight;
	private static int score;
	/**
	 * Points needed in the first time window; window n beyond the first adds targetBase + 20 × n
	 * to the target.
	 */
	private static int targetBase;
	private int targetScore;
	/**
	 * Origin of the round clock in milliseconds. It is -1 before the clock starts and is set when
	 * the camera approach ends or the pause menu resumes; pause handling moves it forward so
	 * paused spans do not count.
	 */
	private static long startTime;
	/**
	 * Moment the midlet pause began, or 0 when it is not paused.
	 */
	private static long pauseStart;
	/**
	 * Moment the in-game pause menu opened, or 0 otherwise; paint computes the frozen clock from
	 * it.
	 */
	private static long pauseTime;
	/**
	 * Length of each scoring window in seconds, in lines mode.
	 */
	private static long timeLimit;
	private long lastRecordTime;
	/**
	 * A fire press on the lines result panel is ignored until this many milliseconds after the
	 * panel appeared.
	 */
	private long menuDelay = 1000L;
	private long lastSoundToggleTime;
	/**
	 * The volume overlay stays on the main menu for this long after lastSoundToggleTime.
	 */
	private long volumeShowTime = 2000L;

	// ===============Картинки
	private Image logoImage1;
	private Image logoImage2;

	// ===============Музыка
	private int volume = 50;

	/**
	 * Key codes compared with the raw codes from keyPressed. Digits hold their character codes;
	 * the soft keys hold codes chosen by detectPhoneKeys, and 0 when none was found.
	 */
	private int keyFire;
	private int keyLeft;
	private int keyRight;
	private int keyUp;
	private int keyDown;
	private int leftSoftKey;
	private int rightSoftKey;

	/**
	 * Each state constant below takes the next counter value when the instance is built, so the
	 * states run from 0 to 6 in declaration order and the counter ends at 7.
	 */
	public byte stateCounter = 0;
	private final byte stateMainMenu = stateCounter++;
	private final byte stateModeMenu = stateCounter++;
	private final byte stateRecords = stateCounter++;
	private final byte stateGame = stateCounter++;

	private final byte statePicture = stateCounter++;
	private final byte stateHelp = stateCounter++;
	private final byte stateAuthors = stateCounter++;
	/**
	 * Highlighted item in whichever menu is showing; handleKey wraps it into range.
	 */
	private int selectedItem;
	private byte screenState = stateMainMenu;

	/**
	 * Six main-menu labels; index 1 is the sound icon, which setSoundIcon rebuilds on each toggle.
	 */
	private Mesh[] mainMenuMeshes;
	private Mesh[] modeMenuMeshes;

	/**
	 * Pause-menu labels; they are attached to rootGroup with the camera, so they stay in front of
	 * it.
	 */
	private Mesh[] gameMenuMeshes;

	/**
	 * Textured panel for the records, help, authors and result screens; showRecordPanel moves it
	 * from the world into rootGroup.
	 */
	private Mesh messageMesh;
	private Light light;
	private int columns;
	private int rows;
	/**
	 * Degrees per frame (times timeScale) by which the highlighted menu item rocks about the X
	 * axis, up to ±20.
	 */
	private float spinSpeed = 2.3F;
	private float spinAngle;
	private float spinDirScale = 1.0F;
	private Image panelImage = null;
	/**
	 * 0 outside a round; 1 builds the board from /ny/lines/ with a target score and time limit; 2
	 * builds it from a /ny/puzle/ folder, with a clock that counts up until the puzzle is solved.
	 */
	private byte gameMode = 0;
	private Image previewImage;
	/**
	 * Best lines-mode score; 0 means there is no record yet.
	 */
	private int bestScore = 0;
	/**
	 * Best puzzle time in milliseconds; 0 means there is no record yet.
	 */
	private int bestTime = 0;
	/**
	 * Time taken for the solved puzzle in milliseconds; it stays 0 until the loop computes it once
	 * after solving.
	 */
	private int elapsedTime;
	private int prevBestScore;

	private int prevBestTime;
	private String bestScoreDate = "";
	private String bestTimeDate = "";
	private String prevBestScoreDate = "";
	private String prevBestTimeDate = "";

	/**
	 * Picture number from 1 to puzzleCount; it names the folder /ny/puzle/<n>/ and sets the
	 * starting turn of the picture box.
	 */
	private int puzzleIndex;
	private int puzzleCount;
	private MidiPlayer music;
	private Group puzzleGroup;
	/**
	 * Degrees turned so far in the current quarter turn of the picture box.
	 */
	private float spinTotal;
	/**
	 * Direction of the box turn: +1 or -1.
	 */
	private float spinVelocity;
	private float spinStep;
	private Midlet midlet;
	/**
	 * Number of extra time windows earned in the current lines round.
	 */
	private int extraAttempts;

	/**
	 * Sets a 4×5 board in a 12×16 room, a target of 70 points per 120-second window, and a
	 * starting picture of 1 + GameUtil.randomInt(4); the scene itself is built later on the game
	 * thread.
	 */
	public CubeGameCanvas(Midlet midlet) {
		this.midlet = midlet;
		this.columns = 4;
		this.rows = 5;

		this.boardWidth = 12.0F;
		this.boardHeight = 16.0F;
		// Prints the time left after 60 s of a 120 s limit: 120 − 60 = 60 seconds, formatted as
		// 1:00.
		System.out.println(formatTime(60000L, 120L));
		this.targetBase = 70;

		this.timeLimit = 120L;

		this.puzzleCount = 4;
		this.puzzleIndex = (1 + GameUtil.randomInt(this.puzzleCount));
	}

	/**
	 * Builds five textured planes as an open box around the board: a back wall at z = -5, two side
	 * walls turned ±90° about Y and moved forward by half the width, and a ceiling and floor
	 * turned about X. With width 12 and height 16, the side walls sit at x = ±6, z = 1, and the
	 * ceiling and floor at y = ±8.
	 */
	private void buildWalls(World world, String wallPath) {
		float wallZ = -5.0F;
		float wallOffsetX = 0.0F;
		float wallOffsetY = 0.0F;

		float wallWidth = this.boardWidth;
		float height = this.boardHeight;

		Mesh wall = Cube.createWall(wallPath + "stena.png", null, null);
		wall.setScale(wallWidth, height, 1.0F);
		wall.setTranslation(0.0F, 0.0F, wallZ);

		// duplicate() carries over the back wall's scale, so only the translation and rotation
		// need to change.
		Mesh leftWall = (Mesh) wall.duplicate();
		leftWall.setTranslation(-wallWidth / 2.0F + wallOffsetX, 0.0F, wallWidth / 2.0F + wallZ);
		leftWall.postRotate(90.0F, 0.0F, 1.0F, 0.0F);

		Mesh rightWall = (Mesh) wall.duplicate();
		rightWall.setTranslation(wallWidth / 2.0F + wallOffsetX, 0.0F, wallWidth / 2.0F + wallZ);
		rightWall.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);

		Mesh ceiling = Cube.createWall(wallPath + "potolok.png", null, null);
		ceiling.setScale(wallWidth, wallWidth, 1.0F);
		ceiling.setTranslation(0.0F, height / 2.0F + wallOffsetY, wallWidth / 2.0F + wallZ);
		ceiling.postRotate(90.0F, 1.0F, 0.0F, 0.0F);

		Mesh floor = Cube.createWall(wallPath + "pol.png", null, null);
		floor.setScale(wallWidth, wallWidth, 1.0F);
		floor.setTranslation(0.0F, -height / 2.0F + wallOffsetY, wallWidth / 2.0F + wallZ);
		floor.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);

		world.addChild(wall);
		world.addChild(leftWall);
		world.addChild(rightWall);
		world.addChild(ceiling);
		world.addChild(floor);
	}

	/**
	 * Renders text onto a 128×128 image drawn over a background, uses the image as the texture of
	 * a flat panel mesh, and adds that mesh to the world in place of any earlier panel. The title
	 * "authors" uses a ready-made image instead. A nonempty title is word-wrapped into lines. An
	 * empty title uses lines, and returns without building a panel when lines is null.
	 */
	private void showPanel(String title, String[] lines, int mode) {
		String[] displayLines = null;

		// Wrapping width equals the panel image width.
		this.font.maxWidth = 128;

		if (!title.equals("authors")) {
			if (!title.equals("")) {
				displayLines = this.font.wrapLines(title, true);
			} else {
				if (lines == null) {
					return;
				}
				displayLines = lines;
			}
		}

		if (!title.equals("authors")) {
			this.panelImage = Image.createImage(128, 128);
			Graphics graphics = this.panelImage.getGraphics();
			graphics.drawImage(GameUtil.loadImage("/ny/menu/boxFon.png"), 0, 0, 0);

			int y = 3;
			for (int k = 0; k < displayLines.length; k++) {
				this.font.drawText(graphics, displayLines[k], 64, y, 1, 0, false);

				// The first line is underlined by a white bar outlined in black, 15 px below its
				// top and 10 px wider than the text, and is followed by only half a line of
				// spacing.
				if (k == 0) {
					int width = this.font.measureWidth(displayLines[0]) + 10;

					graphics.setColor(-1);
					graphics.fillRect(64 - width / 2 - 2, y + 15, width, 3);
					graphics.setColor(0);
					graphics.drawRect(64 - width / 2 - 2, y + 15, width, 3);

					y += this.font.lineHeight / 2;
				} else {
					y += this.font.lineHeight;
				}

				// Mode 1 adds half a line of gap after the fifth line and mode 2 after the fourth,
				// splitting the records list and the result list into groups.
				if (((mode == 1) && (k == 4)) || ((mode == 2) && (k == 3))) {
					y += this.font.lineHeight / 2;
				}
			}
		}
		else {
			this.panelImage = GameUtil.loadImage("/ny/menu/boxAuthors.png");
		}

		Appearance appearance = new Appearance();

		Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, this.panelImage));

		appearance.setTexture(0, texture);

		Material material = new Material();
		appearance.setMaterial(material);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setPerspectiveCorrectionEnable(true);

		appearance.setPolygonMode(polygonMode);

		// 48 shorts, all zero except the first eight, which hold the pairs 0,128 / 128,128 / 0,0 /
		// 128,0; Cube.createPanel turns the array into the panel mesh.
		short[] vertices = new short[48];

		vertices[0] = 0;
		vertices[1] = 128;
		vertices[2] = 128;
		vertices[3] = 128;
		vertices[4] = 0;
		vertices[5] = 0;
		vertices[6] = 128;
		vertices[7] = 0;

		vertices[16] = 0;
		vertices[17] = 0;
		vertices[28] = 0;
		vertices[29] = 0;

		vertices[40] = 0;
		vertices[41] = 0;
		vertices[8] = 0;
		vertices[9] = 0;
		vertices[20] = 0;
		vertices[21] = 0;
		vertices[32] = 0;
		vertices[33] = 0;
		vertices[44] = 0;
		vertices[45] = 0;
		vertices[24] = 0;
		vertices[25] = 0;
		vertices[36] = 0;
		vertices[37] = 0;
		vertices[12] = 0;
		vertices[13] = 0;
		vertices[10] = 0;
		vertices[11] = 0;
		vertices[22] = 0;
		vertices[23] = 0;
		vertices[34] = 0;
		vertices[35] = 0;
		vertices[46] = 0;
		vertices[47] = 0;
		vertices[38] = 0;
		vertices[39] = 0;
		vertices[14] = 0;
		vertices[15] = 0;
		vertices[26] = 0;
		vertices[27] = 0;
		vertices[30] = 0;
		vertices[31] = 0;
		vertices[42] = 0;
		vertices[43] = 0;
		vertices[18] = 0;
		vertices[19] = 0;

		// Only one panel exists at a time, so the previous one leaves the world first.
		if (this.messageMesh != null) {
			this.world.removeChild(this.messageMesh);
			this.messageMesh = null;
		}
		this.messageMesh = Cube.createPanel(vertices);
		this.messageMesh.setScale(6.0F, 6.0F, 1.0F);
		this.messageMesh.setTranslation(0.0F, 1.7F, 0.7F);
		this.world.addChild(this.messageMesh);

		// The appearance is attached after the mesh joins the world; it replaces whatever
		// appearance Cube.createPanel set.
		this.messageMesh.setAppearance(0, appearance);
	}

	/**
	 * Switches the visible screen. It resets zoom and gameMode, resets the camera orbit for the
	 * main menu and the game, and enables each mesh set only on its own screen; the pause labels
	 * show in game only while paused. Because gameMode is cleared here, startMode sets the mode
	 * after calling this.
	 */
	private void setScreen(byte screenType) {
		this.screenState = screenType;
		this.zoom = 1.0F;
		this.gameMode = 0;

		if (this.screenState == stateMainMenu) {
			this.cameraMode = 3;
			this.cameraAngle = 0.0F;
			this.swingDir = 1;
			this.swingCount = 0;
			System.out.println("setgamestate(). menu_main");
		}

		if (this.screenState == stateGame) {
			// Mode 1 starts the approach slide from slideOffset 0.
			this.cameraMode = 1;
			this.cameraAngle = 0.0F;
			this.swingDir = 1;
			this.swingCount = 0;
			this.slideOffset = 0.0F;

			if (this.gameMenuMeshes != null) {
				if (this.paused) {
					for (int i = 0; i < this.gameMenuMeshes.length; i++) {
						this.gameMenuMeshes[i].setRenderingEnable(true);
					}
				} else {
					for (int i = 0; i < this.gameMenuMeshes.length; i++) {
						this.gameMenuMeshes[i].setRenderingEnable(false);
					}
				}
			}
		} else if (this.gameMenuMeshes != null) {
			for (int j = 0; j < this.gameMenuMeshes.length; j++) {
				this.gameMenuMeshes[j].setRenderingEnable(false);
			}
		}

		if (this.mainMenuMeshes != null) {
			if (this.screenState == stateMainMenu) {
				for (int i = 0; i < this.mainMenuMeshes.length; i++) {
					this.mainMenuMeshes[i].setRenderingEnable(true);
				}
			} else {
				for (int i = 0; i < this.mainMenuMeshes.length; i++) {
					this.mainMenuMeshes[i].setRenderingEnable(false);
				}

			}

		}

		if (this.modeMenuMeshes != null) {
			if (this.screenState == stateModeMenu) {
				for (int i = 0; i < this.modeMenuMeshes.length; i++) {
					this.modeMenuMeshes[i].setRenderingEnable(true);
				}
			} else {
				for (int i = 0; i < this.modeMenuMeshes.length; i++) {
					this.modeMenuMeshes[i].setRenderingEnable(false);
				}

			}

		}

		if (this.messageMesh != null) {
			// The panel mesh shows only on the authors, records and help screens.
			if ((this.screenState == stateAuthors) || (this.screenState == stateRecords) || (this.screenState == stateHelp)) {
				this.messageMesh.setRenderingEnable(true);
			} else {
				this.messageMesh.setRenderingEnable(false);
			}

		}

		if (this.puzzleGroup != null) {
			if (this.screenState == statePicture) {
				this.puzzleGroup.setRenderingEnable(true);
			} else {
				this.puzzleGroup.setRenderingEnable(false);
			}

		}

		// Makes the next frame compute timeScale as exactly 1.
		this.frameCounter = 20L;
		this.lastFpsTime = (System.currentTimeMillis() - 1000L);
	}

	/**
	 * Detaches and drops the menu, panel and picture-box meshes before a round. The panel may sit
	 * in the world or in rootGroup, because showRecordPanel moves it, so both removals are tried,
	 * and an IllegalArgumentException from either is ignored.
	 */
	private void clearMeshes() {
		if (this.mainMenuMeshes != null) {
			for (int i = 0; i < this.mainMenuMeshes.length; i++) {
				this.world.removeChild(this.mainMenuMeshes[i]);
				this.mainMenuMeshes[i] = null;
			}
			this.mainMenuMeshes = null;
		}

		if (this.modeMenuMeshes != null) {
			for (int i = 0; i < this.modeMenuMeshes.length; i++) {
				this.world.removeChild(this.modeMenuMeshes[i]);
				this.modeMenuMeshes[i] = null;
			}
			this.modeMenuMeshes = null;
		}

		if (this.messageMesh != null) {
			try {
				this.world.removeChild(this.messageMesh);
			} catch (IllegalArgumentException e) {
			}
			try {
				rootGroup.removeChild(this.messageMesh);
			} catch (IllegalArgumentException e) {
			}
			this.messageMesh = null;
		}

		if (this.puzzleGroup != null) {
			this.world.removeChild(this.puzzleGroup);
			this.puzzleGroup = null;
		}

		collectGarbage();
	}

	/**
	 * Writes six records in a fixed order: sound flag, volume, best score, its date, best time,
	 * its date. Each value is encoded by its own DataOutputStream into one record. Record IDs are
	 * taken to run from 1 to 6: when the store has fewer records than a slot's position, the value
	 * is appended; otherwise record n is overwritten. An error is printed, and the remaining
	 * writes are skipped.
	 */
	private void saveRecords(String storeName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			// The count is read once before anything is added, so on the first save all six values
			// are appended, getting IDs 1 to 6.
			int recCount = rs.getNumRecords();
			System.out.println("write to RMS. reccount is " + recCount);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(this.soundOn);
			dos.flush();
			byte[] buf = baos.toByteArray();
			if (recCount == 0)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(1, buf, 0, buf.length);
			}
			dos.close();
			baos.close();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(this.volume);
			dos.flush();
			buf = baos.toByteArray();
			if (recCount < 2)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(2, buf, 0, buf.length);
			}
			dos.close();
			baos.close();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(this.bestScore);
			dos.flush();
			buf = baos.toByteArray();
			if (recCount < 3)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(3, buf, 0, buf.length);
			}
			dos.close();
			baos.close();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(this.bestScoreDate);
			dos.flush();
			buf = baos.toByteArray();
			if (recCount < 4)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(4, buf, 0, buf.length);
			}
			dos.close();
			baos.close();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(this.bestTime);
			dos.flush();
			buf = baos.toByteArray();
			if (recCount < 5)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(5, buf, 0, buf.length);
			}
			dos.close();
			baos.close();

			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(this.bestTimeDate);
			dos.flush();
			buf = baos.toByteArray();
			if (recCount < 6)
				rs.addRecord(buf, 0, buf.length);
			else {
				rs.setRecord(6, buf, 0, buf.length);
			}
			dos.close();
			baos.close();
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Reads back the six records written by saveRecords, in the same order. The store is opened
	 * without creating it, so before the first save the open throws and every field keeps its
	 * value. Any record or I/O error stops the reading and leaves the later fields unchanged. The
	 * store is closed in the finally block whenever it was opened.
	 */
	private void loadRecords(String storeName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			if (rs != null) {
				System.out.println("rs is not null");
			}
			// Reading starts only when the first record is nonempty; all six are then fetched by
			// ID.
			if (rs.getRecordSize(1) > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				this.soundOn = dis.readBoolean();
				dis.close();
				bais.close();

				bais = new ByteArrayInputStream(rs.getRecord(2));
				dis = new DataInputStream(bais);
				this.volume = dis.readInt();
				dis.close();
				bais.close();

				bais = new ByteArrayInputStream(rs.getRecord(3));
				dis = new DataInputStream(bais);
				this.bestScore = dis.readInt();
				dis.close();
				bais.close();

				bais = new ByteArrayInputStream(rs.getRecord(4));
				dis = new DataInputStream(bais);
				this.bestScoreDate = dis.readUTF();
				dis.close();
				bais.close();

				bais = new ByteArrayInputStream(rs.getRecord(5));
				dis = new DataInputStream(bais);
				this.bestTime = dis.readInt();
				dis.close();
				bais.close();

				bais = new ByteArrayInputStream(rs.getRecord(6));
				dis = new DataInputStream(bais);
				this.bestTimeDate = dis.readUTF();
				dis.close();
				bais.close();
			}
		} catch (RecordStoreNotOpenException rs_nop) {
		} catch (InvalidRecordIDException iri) {
		} catch (RecordStoreException rs_err) {
		} catch (IOException ioe) {
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException rs_err) {
			}
		}
	}

	/**
	 * Creates a state's label meshes the first time they are needed. Later calls for the main and
	 * mode menus do nothing, and a later call for the game state only re-enables the pause labels.
	 * Pause labels join rootGroup; menu labels join the world.
	 */
	private void loadStateMeshes(int mode) {
		if (mode == stateGame) {
			if (this.gameMenuMeshes == null) {
				this.gameMenuMeshes = new Mesh[2];
				Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA,
						GameUtil.loadImage("/ny/menu/continue.png")));
				float sx = 0.0F;
				float sy = 0.0F;
				float sz = 0.5F;
				float scale = 0.05F;

				this.gameMenuMeshes[0] = Cube.createLabel("", texture, (short) 105);
				// Width is texture pixels / 16 × 0.05, so the 105-pixel label gets sx = 0.328125,
				// sy = 0.05 and sz = 0.5 × 0.05 = 0.025.
				sx = 105 / 16.0F * scale;

				sy = 1.0F * scale;
				sz = sz * (1.0F * scale);
				System.out.println("[0]: sx: " + sx + ", sy: " + sy + ", sz: "
						+ sz);
				// scale() multiplies the current scale, while the menu labels below use setScale,
				// which replaces it.
				this.gameMenuMeshes[0].scale(sx, sy, sz);

				texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
						.loadImage("/ny/menu/exit.png")));
				this.gameMenuMeshes[1] = Cube.createLabel("", texture, (short) 55);
				sx = 55 / 16.0F * scale;

				System.out.println("[1]: sx: " + sx + ", sy: " + sy + ", sz: "
						+ sz);
				this.gameMenuMeshes[1].scale(sx, sy, sz);

				for (int i = 0; i < this.gameMenuMeshes.length; i++) {
					rootGroup.addChild(this.gameMenuMeshes[i]);
					// Each pause label is turned 30° about Y.
					this.gameMenuMeshes[i]
							.setOrientation(30.0F, 0.0F, 1.0F, 0.0F);
				}
				System.out.println("objsPunktMenuGame");
			} else {
				for (int i = 0; i < this.gameMenuMeshes.length; i++) {
					this.gameMenuMeshes[i].setRenderingEnable(true);
				}

			}

		}

		if ((mode == stateMainMenu) && (this.mainMenuMeshes == null)) {
			this.mainMenuMeshes = new Mesh[6];
			Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA,
					GameUtil.loadImage("/ny/menu/newGame.png")));
			float sz = 0.5F;

			this.mainMenuMeshes[0] = Cube.createLabel("", texture, (short) 104);
			// The x scale is texture width / 16 (104 / 16 = 6.5), which keeps each label one unit
			// high; the other labels follow the same rule: 75 → 4.6875, 65 → 4.0625, 55 → 3.4375.
			this.mainMenuMeshes[0].setScale(6.5F, 1.0F, sz);

			// The array must exist before this call, which fills index 1 and adds it to the world
			// itself.
			setSoundIcon(this.soundOn);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/records.png")));
			this.mainMenuMeshes[2] = Cube.createLabel("", texture, (short) 75);
			this.mainMenuMeshes[2].setScale(4.6875F, 1.0F, sz);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/help.png")));
			this.mainMenuMeshes[3] = Cube.createLabel("", texture, (short) 65);
			this.mainMenuMeshes[3].setScale(4.0625F, 1.0F, sz);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/authors.png")));
			this.mainMenuMeshes[4] = Cube.createLabel("", texture, (short) 65);
			this.mainMenuMeshes[4].setScale(4.0625F, 1.0F, sz);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/exit.png")));
			this.mainMenuMeshes[5] = Cube.createLabel("", texture, (short) 55);
			this.mainMenuMeshes[5].setScale(3.4375F, 1.0F, sz);

			// the sound item (index 1) is added to the world by setSoundIcon()
			for (int i = 0; i < this.mainMenuMeshes.length; i++) {
				if (i == 1) {
					continue;
				}
				this.world.addChild(this.mainMenuMeshes[i]);
			}
		}

		if ((mode == stateModeMenu) && (this.modeMenuMeshes == null)) {
			this.modeMenuMeshes = new Mesh[3];
			Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA,
					GameUtil.loadImage("/ny/menu/lines.png")));
			float sz = 0.5F;

			this.modeMenuMeshes[0] = Cube.createLabel(null, texture, (short) 70);
			// Widths 70 and 84 px give x scales 4.375 and 5.25 by the same width / 16 rule.
			this.modeMenuMeshes[0].setScale(4.375F, 1.0F, sz);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/puzle.png")));
			this.modeMenuMeshes[1] = Cube.createLabel(null, texture, (short) 84);
			this.modeMenuMeshes[1].setScale(5.25F, 1.0F, sz);

			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/back.png")));
			this.modeMenuMeshes[2] = Cube.createLabel(null, texture, (short) 55);
			this.modeMenuMeshes[2].setScale(3.4375F, 1.0F, sz);

			// Initial rows at y = 3, 1 and -1; the loop replaces these transforms every frame
			// while the mode menu is showing.
			float pyDelta = 2.0F;
			float py = 3.0F;

			for (int i = 0; i < this.modeMenuMeshes.length; i++) {
				Transform tr = new Transform();
				tr.postTranslate(0.0F, py, 0.0F);
				this.world.addChild(this.modeMenuMeshes[i]);
				this.modeMenuMeshes[i].setTransform(tr);

				py -= pyDelta;
			}
		}
	}

	/**
	 * Builds the picture-choice box: four side faces textured with preview images, the other two
	 * faces left null, scaled to 4×5×4, and turned 90° about Y for each step of puzzleIndex past
	 * 1.
	 */
	private void buildPuzzleGroup() {
		// The box of an earlier visit leaves the world before the new one is built.
		if (this.puzzleGroup != null)
			this.world.removeChild(this.puzzleGroup);
		this.puzzleGroup = new Group();
		// All previews are drawn in turn onto this one 128×128 image, and each texture is created
		// right after its picture is drawn.
		Image image = Image.createImage(128, 128);
		Graphics surface = image.getGraphics();
		Texture2D[] textures = new Texture2D[6];

		// The faces receive pictures 1, 3, 2 and 4, in that order.
		surface.drawImage(GameUtil.loadImage("/ny/puzle/1/preview.png"), 0, 0,
				0);
		textures[0] = new Texture2D(new Image2D(Image2D.RGBA, image));

		surface.drawImage(GameUtil.loadImage("/ny/puzle/3/preview.png"), 0, 0,
				0);
		textures[1] = new Texture2D(new Image2D(Image2D.RGBA, image));

		surface.drawImage(GameUtil.loadImage("/ny/puzle/2/preview.png"), 0, 0,
				0);
		textures[2] = new Texture2D(new Image2D(Image2D.RGBA, image));

		surface.drawImage(GameUtil.loadImage("/ny/puzle/4/preview.png"), 0, 0,
				0);
		textures[3] = new Texture2D(new Image2D(Image2D.RGBA, image));

		textures[4] = null;
		textures[5] = null;

		// The face coordinates span 80 by 100, the same extent as the grid paint draws over the
		// preview.
		short[] verticesSet = new short[8];
		verticesSet[0] = 0;
		verticesSet[1] = 100;
		verticesSet[2] = 80;
		verticesSet[3] = 100;
		verticesSet[4] = 0;
		verticesSet[5] = 0;
		verticesSet[6] = 80;
		verticesSet[7] = 0;
		short[][] verticesList = new short[6][];
		verticesList[0] = verticesSet;
		verticesList[1] = verticesSet;
		verticesList[2] = verticesSet;
		verticesList[3] = verticesSet;
		verticesList[4] = null;
		verticesList[5] = null;

		this.puzzleGroup = Cube.createBox(textures, verticesList);
		this.world.addChild(this.puzzleGroup);
		this.puzzleGroup.setScale(4.0F, 5.0F, 4.0F);
		this.puzzleGroup.setTranslation(-1.0F, 1.5F, 1.0F);

		this.puzzleGroup.postRotate((this.puzzleIndex - 1) * 90, 0.0F, 1.0F,
				0.0F);
	}

	// Turns the picture box by one step; returns false once a quarter turn is done.
	private boolean spinPuzzle() {
		// Each step turns spinVelocity × spinStep degrees, trimmed so the total lands exactly on
		// ±90. For example, with spinStep 10 and spinTotal 85, the step is cut to 5, the total
		// reaches 90, is reset to 0, and false is returned.
		float deltaSpinAngle = this.spinVelocity * this.spinStep;
		float angle = 90.0F * this.spinVelocity;

		// Multiplying both sides by spinVelocity flips the comparison for negative turns, so one
		// test covers both directions.
		if (deltaSpinAngle * this.spinVelocity > (angle - this.spinTotal)
				* this.spinVelocity) {
			deltaSpinAngle = 90.0F * this.spinVelocity - this.spinTotal;
		}

		this.puzzleGroup.postRotate(deltaSpinAngle, 0.0F, 1.0F, 0.0F);

		this.spinTotal += deltaSpinAngle;

		if (((this.spinVelocity > 0.0F) && (this.spinTotal >= 90.0F))
				|| ((this.spinVelocity < 0.0F) && (this.spinTotal <= -90.0F))) {
			this.spinTotal = 0.0F;
			return false;
		}

		return true;
	}

	/**
	 * Points per match depend on its run length: 3, 4 or 5 give 10, 20 or 30, or half as much
	 * again in a chain. Any other length adds nothing.
	 */
	public static void addScore(int runLength, boolean chain) {
		if (runLength == 3) {
			score += (!(chain) ? 10 : 15);
		}
		if (runLength == 4) {
			score += (!(chain) ? 20 : 30);
		}
		if (runLength == 5) {
			score += (!(chain) ? 30 : 45);
		}
	}

	// Formats milliseconds as m:ss; with a limit in seconds it shows the time left
	// and returns null once the limit is exceeded.
	private static String formatTime(long elapsed, long limit) {
		String strTime = null;

		// Seconds come from integer division. For example, 125400 ms gives 125 s: with limit 120
		// that leaves -5 and returns null, and with limit 0 it gives 2:05.
		long sec = (int) elapsed / 1000;

		if (limit > 0L) {
			sec = limit - sec;
		}

		if (sec < 0L) {
			return null;
		}

		long minutes = sec / 60L;
		sec = sec % 60L;

		// Seconds below 10 get a leading zero.
		if (sec > 9L) {
			strTime = new StringBuffer().append("").append(minutes).append(":").append(sec).toString();
		} else {
			strTime = new StringBuffer().append("").append(minutes).append(":0").append(sec).toString();
		}

		return strTime;
	}

	/**
	 * Switches to full screen before starting the thread that runs run().
	 */
	public final void start() {
		setFullScreenMode(true);

		gameThread = new Thread(this);

		gameThread.start();
	}

	/**
	 * Builds the world: a black background, the walls, an omni light at (-2, 2, 12), and a 60°
	 * perspective camera with the screen's aspect ratio and clip planes at 0.1 and 30. The camera
	 * sits in the static rootGroup at z = 12, and rootGroup joins the world, so meshes attached to
	 * it move with the camera. waitFrame between the steps keeps the splash repainting.
	 */
	private void initScene() {
		try {
			waitFrame();
			this.world = new World();

			Background bg = new Background();
			bg.setColor(0);
			this.world.setBackground(bg);

			waitFrame();

			buildWalls(this.world, "/ny/walls/");

			waitFrame();

			this.light = new Light();

			Transform transform = new Transform();
			transform.postTranslate(-2.0F, 2.0F, 12.0F);
			this.light.setTransform(transform);
			this.light.setMode(Light.OMNI);
			this.light.setIntensity(1.25F);

			this.world.addChild(this.light);

			waitFrame();
			this.camera = new Camera();

			// The float cast avoids integer division; for example, 240 × 320 gives 0.75.
			float aspectRatio = (float) getWidth() / getHeight();
			float fov = 60.0F;

			this.camera.setPerspective(fov, aspectRatio, 0.1F, 30.0F);

			rootGroup.addChild(this.camera);

			this.cameraTransform = new Transform();
			this.cameraTransform.postTranslate(0.0F, 0.0F, 12.0F);
			rootGroup.setTransform(this.cameraTransform);

			this.world.addChild(rootGroup);

			this.world.setActiveCamera(this.camera);

			waitFrame();

			waitFrame();
		} catch (Exception e) {
			new StringBuffer().append("error in Init(): ").append(e).toString();
			waitFrame();
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread when the loop repaints. It draws the splash images; then, once
	 * running, it renders the 3D world and overlays text: the volume on the main menu, hints on
	 * the picture screen, and in game the score, clock and soft-key labels. frameDone is cleared
	 * on entry and set on both return paths, so waitFrame can continue.
	 */
	public final void paint(Graphics graphics) {
		this.frameDone = false;

		// The splash is cleared to black, and each logo is drawn centred with anchor 3 (HCENTER |
		// VCENTER).
		if ((this.showLogo1) || (this.showLogo2)) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			if ((this.showLogo1) && (this.logoImage1 != null)) {
				graphics.drawImage(this.logoImage1, getWidth() / 2,
						getHeight() / 2, 3);
			} else {
				System.out.println("imgLogo1 is null.");
			}
			if ((this.showLogo2) && (this.logoImage2 != null)) {
				graphics.drawImage(this.logoImage2, getWidth() / 2,
						getHeight() / 2, 3);
			} else {
				System.out.println("imgLogo2 is null.");
			}

			this.frameDone = true;
		}

		// Before the loop starts, only the splash is drawn.
		if (!(this.running)) {
			this.frameDone = true;
			return;
		}

		if (this.world != null) {
			this.graphics3D.bindTarget(graphics);
			this.graphics3D.render(this.world);
			this.graphics3D.releaseTarget();
		}

		// Shows the volume for volumeShowTime (2 s) after the sound item is highlighted or the
		// volume changes.
		if ((this.screenState == stateMainMenu)
				&& (System.currentTimeMillis() - lastSoundToggleTime < volumeShowTime)) {
			this.font.drawText(graphics, new StringBuffer().append(
					"\u0433\u0440\u043E\u043C\u043A\u043E\u0441\u0442\u044C: ").append(
					this.volume).toString(), getWidth() / 2, getHeight(), 1, 2,
					true);
		}

		if (this.screenState == statePicture) {
			this.font.drawText(
					graphics,
					"\u043C\u0435\u043D\u044E",
					1,
					getHeight(), 0, 2, true);
			this.font.drawText(
					graphics,
					"\u0432\u044B\u0431\u0435\u0440\u0438\u0442\u0435 \u043A\u0430\u0440\u0442\u0438\u043D\u043A\u0443",
							getWidth() / 2, getHeight() - 25, 1, 2, true);

			this.font.drawText(
					graphics,
					"\u0438 \u043D\u0430\u0436\u043C\u0438\u0442\u0435 5",
							getWidth() / 2, getHeight() - 10, 1, 2, true);

			this.font.drawText(graphics, "<", 5, getHeight() / 2, 0, 1, true);
			this.font.drawText(graphics, ">", getWidth() - 5,
					getHeight() / 2, 2, 1, true);
		}

		if (this.screenState == stateGame) {
			// A black 16-pixel strip backs the status line at the top, except once time is up.
			if (!(this.timeUp)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, getWidth(), 16);
			}
			if (this.board != null) {
				if (this.gameMode == 1) {
					if (this.timeUp) {
						// Shown only during the first 500 ms of each one-second window, so the
						// message blinks.
						if (System.currentTimeMillis() - this.lastFpsTime < 500L) {
							this.font
									.drawText(
											graphics,
											"\u0432\u0440\u0435\u043C\u044F \u0432\u044B\u0448\u043B\u043E!",
											getWidth() / 2, getHeight() - 15, 1,
											2, true);
							this.font.drawText(
									graphics,
									"\u043D\u0430\u0436\u043C\u0438\u0442\u0435 5",
									getWidth() / 2, getHeight(), 1, 2, true);
						}
					} else if (getWidth() > 200) {
						// Reached on screens wider than 200 px, where the score and clock carry
						// text labels; narrower screens take the later branch with bare values.
						this.font
								.drawText(
										graphics,
										new StringBuffer()
												.append("\u041E\u0447\u043A\u0438: ")
												.append(score).append("/")
												.append(this.targetScore)
												.toString(), 5, 0, 0, 0, true);
						// The clock shows the full limit before the round starts, the time left
						// while it runs, and the time left frozen at pauseTime while paused.
						if (this.startTime > 0L) {
							if (!(this.paused)) {
								this.font
										.drawText(
												graphics,
												new StringBuffer()
														.append("\u0412\u0440\u0435\u043C\u044F: ")
														.append(
																formatTime(
																		System
																				.currentTimeMillis()
																				- this.startTime,
																		this.timeLimit))
														.toString(), getWidth() / 2 + 15, 0, 0,
												0, true);
							} else {
								this.font
										.drawText(
												graphics,
												new StringBuffer()
														.append("\u0412\u0440\u0435\u043C\u044F: ")
														.append(
																formatTime(
																		this.pauseTime
																				- this.startTime,
																		this.timeLimit))
														.toString(), getWidth() / 2 + 15, 0, 0,
												0, true);
							}
						} else {
							this.font
									.drawText(
											graphics,
											new StringBuffer()
													.append("\u0412\u0440\u0435\u043C\u044F: ")
													.append(
															formatTime(0L,
																	this.timeLimit))
													.toString(), getWidth() / 2 + 15, 0, 0, 0,
											true);
						}
					} else {
						this.font
								.drawText(
										graphics,
										new StringBuffer()
												.append("").append(score)
												.append("/").append(
														this.targetScore)
												.toString(), 5, 0, 0, 0, true);
						if (this.startTime > 0L) {
							if (!(this.paused)) {
								this.font.drawText(graphics, formatTime(
										System.currentTimeMillis()
												- this.startTime,
										this.timeLimit), getWidth() / 2 + 15, 0, 0, 0,
										true);
							} else {
								this.font.drawText(graphics, formatTime(
										this.pauseTime - this.startTime,
										this.timeLimit), getWidth() / 2 + 15, 0, 0, 0,
										true);
							}
						} else {
							this.font.drawText(graphics, formatTime(0L,
									this.timeLimit), getWidth() / 2 + 15, 0, 0, 0,
									true);
						}
					}

					if (!(this.paused)) {
						this.font
								.drawText(
										graphics,
										"\u043C\u0435\u043D\u044E",
										1,
										getHeight(), 0, 2, true);
					}
				}

				if (this.gameMode == 2) {
					// In puzzle mode formatTime gets limit 0, so the clock counts up instead of
					// down.
					if (!(this.board.solved)) {
						if (this.startTime > 0L) {
							if (!(this.paused)) {
								this.font
										.drawText(
												graphics,
												new StringBuffer()
														.append("\u0412\u0440\u0435\u043C\u044F: ")
														.append(
																formatTime(
																		System
																				.currentTimeMillis()
																				- this.startTime,
																		0L))
														.toString(),
												getWidth() / 2, 0, 1, 0, true);
							} else {
								this.font
										.drawText(
												graphics,
												new StringBuffer()
														.append("\u0412\u0440\u0435\u043C\u044F: ")
														.append(
																formatTime(
																		this.pauseTime
																				- this.startTime,
																		0L))
														.toString(),
												getWidth() / 2, 0, 1, 0, true);
							}
						} else {
							this.font
									.drawText(
											graphics,
											new StringBuffer()
													.append("\u0412\u0440\u0435\u043C\u044F: ")
													.append(formatTime(0L, 0L))
													.toString(), getWidth() / 2,
											0, 1, 0, true);
						}
					} else {
						// After solving, the stored elapsedTime is shown instead of a running
						// clock.
						this.font
								.drawText(
										graphics,
										new StringBuffer()
												.append("\u0412\u0440\u0435\u043C\u044F: ")
												.append(
														formatTime(
																this.elapsedTime,
																0L))
												.toString(), getWidth() / 2, 1,
										1, 0, true);
					}

					if ((this.board.solved)
							&& (System.currentTimeMillis() - this.lastFpsTime < 500L)) {
						this.font.drawText(
								graphics,
								"\u0433\u043E\u0442\u043E\u0432\u043E! \u043D\u0430\u0436\u043C\u0438\u0442\u0435 5",
								getWidth() / 2, getHeight() - 15, 1, 2, true);
					}

					if (this.showPreview) {
						int x = getWidth() - this.previewImage.getWidth();
						int y = getHeight() - this.previewImage.getHeight();

						graphics.drawImage(this.previewImage, x, y, 0);
						graphics.setColor(-65281);

						for (int k = 0; k < 5; k++) {
							graphics.drawLine(x, y + k * 20, x + 80,
									y + k * 20);
						}

						for (int k = 0; k < 4; k++) {
							graphics.drawLine(x + k * 20, y, x + k * 20, y + 100);
						}
					} else if ((!(this.paused)) && (!(this.board.solved))) {
						this.font
								.drawText(
										graphics,
										"\u043A\u0430\u0440\u0442\u0438\u043D\u043A\u0430",
										getWidth() - 1,
										getHeight(), 2, 2, true);
					}

					if (!(this.paused)) {
						this.font.drawText(
								graphics,
								"\u043C\u0435\u043D\u044E",
								1,
								getHeight(), 0, 2, true);
					}
				}
			}
		}

		this.frameDone = true;
	}

	// cameraMode: 1 - approaching the board, 2 - in game, 3 - menu drift
	private void updateCamera(Camera camera, float zoom) {
		// Each frame computes a new transform for rootGroup and the light, so the camera, its
		// attached meshes and the light move together. radiusX and radiusY trace an ellipse of
		// radius 5.5, 1.15 times taller, scaled by zoom; panX and panY turn the view back toward
		// the centre, and each mode then replaces parts of these values. The angle advances only
		// in modes 2 and 3, by 1.2 × timeScale degrees per frame.
		float radius = 5.5F;
		float centerX = 0.0F;
		float centerY = 0.0F;
		float radiusX = radius * (float) Math.cos(Math.toRadians(this.cameraAngle)) * zoom;
		float radiusY = radius * 1.15F * (float) Math.sin(Math.toRadians(this.cameraAngle)) * zoom;
		float radiusZ = 6.0F;

		// The pan radius never drops below 30; at zoom 0.5 the computed 20 is raised to 30.
		float panRadius = 40.0F * zoom;
		if (panRadius < 30.0F)
			panRadius = 30.0F;
		float panX = panRadius * (float) Math.cos(Math.toRadians(this.cameraAngle));
		float panY = -panRadius * 1.1F * (float) Math.sin(Math.toRadians(this.cameraAngle));

		if ((this.cameraMode == 2) || (this.cameraMode == 3))
			this.cameraAngle += this.swingDir * (1.2F * this.timeScale);

		// Each wrap past 360 or below 0 counts one orbit; the fourth reverses the direction.
		if (this.swingDir > 0) {
			if (this.cameraAngle > 360.0F) {
				this.cameraAngle = 0.0F;
				this.swingCount = (byte) (this.swingCount + 1);
			}
		} else if (this.cameraAngle <= 0.0F) {
			this.cameraAngle = 360.0F;
			this.swingCount = (byte) (this.swingCount + 1);
		}

		if (this.swingCount > 3) {
			this.swingDir = (byte) (this.swingDir * -1);
			this.swingCount = 0;
		}

		if (camera != null) {
			Transform transform = new Transform();

			// Menu drift: the camera slides along x from -4.5 to 0 as slideX goes from 0 to 4.5,
			// and the yaw eases from -25° to 0; at slideX 2.25 the yaw is -12.5°.
			if (this.cameraMode == 3) {
				this.slideX += this.swingRate * this.timeScale;

				float maxSlide = 4.5F;
				float slideRatioFactor = 1.25F;

				float scaledY = radiusY / 3.5F + 1.75F;
				float scaledZ = 8.0F;

				if (this.slideX < 0.0F)
					this.slideX = 0.0F;
				if (this.slideX > maxSlide) {
					this.slideX = maxSlide;
				}

				panX = -25.0F * ((maxSlide - this.slideX) / maxSlide);

				panY = -10.0F * (radiusY / radius * slideRatioFactor);

				transform.postTranslate(-maxSlide + this.slideX, scaledY,
						scaledZ);
			}

			if (this.cameraMode == 2) {
				// Offsets move toward limitX and limitY, and the tests below stop them exactly at
				// the limit whichever way they travel.
				this.offsetX += this.timeScale * 0.1F * this.dirX;
				this.offsetY += this.timeScale * 0.1F * this.dirY;

				if (((this.dirX > 0.0F) && (this.offsetX > this.limitX))
						|| ((this.dirX < 0.0F) && (this.offsetX < this.limitX))) {
					this.offsetX = this.limitX;
				}

				if (((this.dirY > 0.0F) && (this.offsetY > this.limitY))
						|| ((this.dirY < 0.0F) && (this.offsetY < this.limitY))) {
					this.offsetY = this.limitY;
				}

				float posX = radiusX + this.offsetX;
				float posY = radiusY + this.offsetY;
				float posZ = posY + 2.2F;

				// While panning, the camera zooms in down to 0.5 and stays 0.1 inside the board,
				// within ±6 on x and ±8 vertically; posZ becomes the Y coordinate in the
				// translation below.
				if (this.panning) {
					this.zoom -= 0.01F * this.timeScale;
					if (this.zoom < 0.5F) {
						this.zoom = 0.5F;
						// At the lowest zoom the limits and directions are zeroed, which stops the
						// offset movement.
						this.limitY = 0.0F;
						this.limitX = 0.0F;
						this.dirY = 0.0F;
						this.dirX = 0.0F;
					}

					posZ -= 2.2F;

					if (posX - 0.1F < -this.boardWidth / 2.0F) {
						posX = -this.boardWidth / 2.0F + 0.1F;
					}
					if (posX + 0.1F > this.boardWidth / 2.0F) {
						posX = this.boardWidth / 2.0F - 0.1F;
					}
					if (posZ - 0.1F < -this.boardHeight / 2.0F) {
						posZ = -this.boardHeight / 2.0F + 0.1F;
					}
					if (posZ + 0.1F > this.boardHeight / 2.0F) {
						posZ = this.boardHeight / 2.0F - 0.1F;
					}

					panX *= 1.1F;
					panY *= 1.1F;
				} else if ((this.gameMode == 2) && (!(this.board.solved))) {
					this.zoom += 0.01F * this.timeScale;
					if (this.zoom > 1.0F)
						this.zoom = 1.0F;
				}

				// Once the puzzle is solved, the camera rises by 1.8 instead of moving in;
				// otherwise depth is 6 − 3 × (1 − zoom), which is 4.5 at zoom 0.5.
				if ((this.gameMode == 2) && (this.board.solved))
					posZ += 1.8F;
				else {
					radiusZ -= 3.0F * (1.0F - this.zoom);
				}
				transform.postTranslate(posX, posZ, radiusZ);
			}

			if (this.cameraMode == 1) {
				// Approach: slideOffset grows by slideAccel × slideScale × timeScale per frame,
				// with the last step trimmed to land on 5.5 × slideScale. In lines mode depth
				// falls from 11.5 to 6; in puzzle mode it falls from 8 to 6; the yaw grows to
				// panRadius, which is 40° at zoom 1.
				float deltaSlide = this.slideAccel * this.slideScale
						* this.timeScale;
				float maxSlide = radius * this.slideScale;

				if (deltaSlide * this.slideScale > (maxSlide - this.slideOffset)
						* this.slideScale) {
					deltaSlide = radius * this.slideScale - this.slideOffset;
				}

				this.slideOffset += deltaSlide;

				panX = panRadius * this.slideOffset / radius;

				panY = 0.0F;
				float posY = radiusY + 2.2F;
				float posZ;
				if (this.gameMode == 1)
					posZ = radiusZ + radius - this.slideOffset;
				else {
					posZ = radiusZ + (2.0F - 2.0F * this.slideOffset / radius);
				}

				transform.postTranslate(this.slideOffset, posY, posZ);

				// When the approach ends, the in-game mode begins, and the round clock starts
				// unless the pause menu holds it frozen.
				if (this.slideOffset >= radius * this.slideScale) {
					this.cameraMode = 2;
					if (this.pauseTime == 0L) {
						this.startTime = System.currentTimeMillis();
					}
				}
			}

			if (this.cameraMode != 0) {
				// The rotations follow the translation, so the camera turns in place: yaw by panX,
				// then pitch by panY.
				transform.postRotate(panX, 0.0F, 1.0F, 0.0F);
				transform.postRotate(panY, 1.0F, 0.0F, 0.0F);
			}
			rootGroup.setTransform(transform);
			this.light.setTransform(transform);
		}
	}

	private void waitFrame() {
		// Requests a repaint and yields until paint sets frameDone, so each iteration's scene
		// changes are drawn before the next one begins.
		this.frameDone = false;
		repaint();
		while (!(this.frameDone))
			Thread.yield();
	}

	private void setSoundIcon(boolean soundMode) {
		// Replaces main-menu item 1 with the on or off icon and adds it to the world;
		// mainMenuMeshes must already be allocated. Widths 103 and 112 px give x scales 6.4375 and
		// 7.0, and the loop positions the new mesh on its next main-menu frame.
		this.soundOn = soundMode;

		Texture2D texture = null;
		int iconWidth = 0;

		if (this.soundOn) {
			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/soundOn.png")));
			iconWidth = 103;
		} else {
			texture = new Texture2D(new Image2D(Image2D.RGBA, GameUtil
					.loadImage("/ny/menu/soundOff.png")));
			iconWidth = 112;
		}

		if (this.mainMenuMeshes[1] != null) {
			this.world.removeChild(this.mainMenuMeshes[1]);
			this.mainMenuMeshes[1] = null;
		}

		this.mainMenuMeshes[1] = Cube.createLabel("", texture, (short) iconWidth);
		this.mainMenuMeshes[1].setScale(iconWidth / 16.0F, 1.0F, 0.5F);
		this.world.addChild(this.mainMenuMeshes[1]);
	}

	// Picks soft key codes by vendor name, by vendor-specific classes or by key names.
	private void detectPhoneKeys(String vendor) {
		// Digit keys are matched by their character codes, as keyPressed reports them. The soft
		// keys start at 0, meaning none; run passes a string that matches none of the named
		// vendors, so detection goes through the class probes and the key-name scans.
		this.keyLeft = '4';
		this.keyRight = '6';
		this.keyUp = '2';
		this.keyDown = '8';
		this.keyFire = '5';
		this.leftSoftKey = 0;
		this.rightSoftKey = 0;

		// Each named vendor string maps to fixed soft-key codes; for one of them, the name of key
		// -21 decides between -21/-22 and 21/22.
		if (vendor.toUpperCase().equals("MOTOROLA")) {
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				this.leftSoftKey = -21;
				this.rightSoftKey = -22;
			} else {
				this.leftSoftKey = 21;
				this.rightSoftKey = 22;
			}
		} else if (vendor.toUpperCase().equals("LG")) {
			this.leftSoftKey = -202;
			this.rightSoftKey = -203;
		} else if (vendor.toUpperCase().equals("NOKIA")) {
			this.leftSoftKey = -6;
			this.rightSoftKey = -7;
		} else if (vendor.toUpperCase().equals("SIEMENS")) {
			this.leftSoftKey = -1;
			this.rightSoftKey = -4;
		} else {
			// Each missing vendor class throws ClassNotFoundException and moves detection on to
			// the next probe.
			try {
				Class.forName("com.siemens.mp.game.Light");
				this.leftSoftKey = -1;
				this.rightSoftKey = -4;
			} catch (ClassNotFoundException e) {
				try {
					Class.forName("com.motorola.phonebook.PhoneBookRecord");

					if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
						this.leftSoftKey = -21;
						this.rightSoftKey = -22;
					} else {
						this.leftSoftKey = 21;
						this.rightSoftKey = 22;
					}

				} catch (ClassNotFoundException e1) {
					// These checks run in order, so a later match replaces an earlier one.
					try {
						if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
							this.leftSoftKey = 21;
							this.rightSoftKey = 22;
						}

						if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
							this.leftSoftKey = -21;
							this.rightSoftKey = -22;
						}

						if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
							this.leftSoftKey = -6;
							this.rightSoftKey = -7;
						}
					} catch (Exception e2) {
					}

					// A code whose name lookup throws falls back to -6 and -7 for a left or
					// right key not found yet.
					for (int i = -127; i < 127; i++) {
						try {
							// A name containing SOFT and 1 sets the left key, and one containing
							// SOFT and 2 sets the right; across -127 to 126, the last matching
							// code wins.
							if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
								if (getKeyName(i).indexOf("1") >= 0) {
									this.leftSoftKey = i;
								}
								if (getKeyName(i).indexOf("2") >= 0) {
									this.rightSoftKey = i;
								}
							}
						} catch (Exception e2) {
							if (this.leftSoftKey == 0)
								this.leftSoftKey = -6;
							if (this.rightSoftKey == 0)
								this.rightSoftKey = -7;
						}
					}
				}
			}
		}
	}

	/**
	 * Body of the game thread: splash, scene setup, loading, then the frame loop until running is
	 * cleared, then teardown that stops the music and asks the midlet to close. An exception in
	 * the loop ends it, prints the trace, and reaches the same teardown.
	 */
	public final void run() {
		try {
			this.logoImage1 = GameUtil.loadFrame("/Images.res", 0);

			this.font = new BitmapFont("/Images.res");
			this.font.wordWrap = false;

			this.showLogo1 = true;

			waitFrame();
			long logoStartTime = System.currentTimeMillis();

			collectGarbage();

			// Keeps the first logo up for 1.5 s, yielding meanwhile.
			for (; System.currentTimeMillis() - logoStartTime < 1500L; Thread
					.yield())
				;
			this.showLogo1 = false;
			this.showLogo2 = true;

			this.logoImage2 = GameUtil.loadImage("/ny/zastavka_240.png");

			if (this.logoImage2 == null) {
				System.out
						.println("run(): imgLogo2 is null. ->  /ny/zastavka_240.png");
			}

			System.out.println(new StringBuffer().append("imgLogo2 is ")
					.append(this.logoImage2.toString()).toString());

			waitFrame();

			if (this.logoImage2 == null) {
				System.out.println("run(): imgLogo2 is null.");
			}

			collectGarbage();

			// The second splash stays up at least 2 s, with the time spent loading counted within
			// that span.
			long splashStartTime = System.currentTimeMillis();

			GameUtil.loadFrame("/Images.res", 1);

			initScene();

			detectPhoneKeys("emulator");

			// Default dates for the records; loadRecords replaces them when a saved store exists.
			this.bestScoreDate = todayDate();

			this.bestTimeDate = todayDate();

			loadRecords("rms_3d_ny");

			// The main-menu meshes exist before running is set, so the first frame can position
			// them.
			loadStateMeshes(stateMainMenu);

			this.music = new MidiPlayer("/ny/music.mid");

			while (System.currentTimeMillis() - splashStartTime < 2000L)
				Thread.yield();
			this.showLogo2 = false;

			this.running = true;

			this.pendingKey = 0;
			this.frameCounter = 20L;
			this.lastFpsTime = (System.currentTimeMillis() - 1000L);

			// Applies the volume loaded from the store to the new player.
			setVolume(this.volume);

			playMusic(this.music, this.soundOn);
			try {
				while (this.running) {
					// Midlet.onPause is polled every frame; while it is set, the loop still runs
					// the rest of the frame after one yield.
					if (Midlet.onPause) {
						// While the midlet is paused, the moment the pause began is recorded once.
						// On resume the paused span is added to a running round clock, so it does
						// not count time spent in the background; with the pause menu open, the
						// menu's own resume leaves that span out.
						if (this.pauseStart == 0L) {
							this.pauseStart = System.currentTimeMillis();
						}
						Thread.yield();
					} else if (this.pauseStart > 0L) {
						if ((this.startTime > 0L) && (this.pauseTime == 0L))
							this.startTime += System.currentTimeMillis() - this.pauseStart;
						this.pauseStart = 0L;
					}

					// Paces frames to at least frameInterval apart.
					while (System.currentTimeMillis() - this.lastFrameTime < this.frameInterval)
						Thread.yield();
					this.lastFrameTime = System.currentTimeMillis();

					// Once per second, fpsCount takes the frame count and timeScale becomes 20 /
					// fps; 16 frames, for example, give 1.25.
					if (System.currentTimeMillis() - this.lastFpsTime >= 1000L) {
						this.fpsCount = this.frameCounter;
						this.frameCounter = 0L;
						this.lastFpsTime = System.currentTimeMillis();

						if (this.fpsCount > 0L)
							this.timeScale = (20.0F / this.fpsCount);
					} else {
						this.frameCounter += 1L;
					}

					if (this.pendingKey != 0) {
						// handleKey reads pendingKey directly for the volume step, so the field is
						// cleared only after the call.
						handleKey(this.pendingKey);
						this.pendingKey = 0;
					}

					// In puzzle mode the camera moves only once the board's opening shuffle is over
					// (gameOver). Other code paths can call updateCamera directly.
					if ((this.gameMode != 2) || (this.board.gameOver)) {
						updateCamera(this.camera, this.zoom);
					}

					if ((this.screenState == statePicture) && (this.moving)) {
						this.moving = spinPuzzle();
					}

					// Restarts the music whenever it has stopped while sound is on.
					if (this.soundOn) {
						this.music.restartIfStopped();
					}

					if (this.screenState == stateMainMenu) {
						// Main-menu items stack downward from y = 5.2 in 1.5 steps (5.2, 3.7, 2.2,
						// 0.7, -0.8, -2.3); the highlighted one is pulled 1 unit forward and rocks
						// about X.
						float py = 5.2F;

						for (int i = 0; i < this.mainMenuMeshes.length; i++) {
							Transform t = new Transform();

							if (i == this.selectedItem) {
								this.spinAngle += this.spinSpeed * this.spinDirScale
										* this.timeScale;

								// On passing ±20°, the angle is pinned at the limit and the
								// rocking direction reverses; spinAngle is shared by all three
								// menus.
								if (Math.abs(this.spinAngle) > 20.0F) {
									this.spinAngle = 20.0F * this.spinDirScale;
									if (this.spinDirScale == 1.0F)
										this.spinDirScale = -1.0F;
									else
										this.spinDirScale = 1.0F;
								}
								t.postTranslate(0.0F, py, 1.0F);
								t.postRotate(this.spinAngle, 1.0F, 0.0F, 0.0F);
							} else {
								t.postTranslate(0.0F, py, 0.0F);
							}

							this.mainMenuMeshes[i].setTransform(t);

							py -= 1.5F;
						}
					}

					if (this.screenState == stateModeMenu) {
						// Mode-menu items sit at x = -0.2, at y = 3.5, 1.5 and -0.5, and at depth
						// 1.4, with the highlighted one at 2.4.
						float py = 3.5F;
						float pyDelta = 2.0F;
						float pzDelta = 0.2F;

						for (int i = 0; i < this.modeMenuMeshes.length; i++) {
							Transform t = new Transform();

							if (i == this.selectedItem) {
								this.spinAngle += this.spinSpeed * this.spinDirScale
										* this.timeScale;

								if (Math.abs(this.spinAngle) > 20.0F) {
									this.spinAngle = 20.0F * this.spinDirScale;
									if (this.spinDirScale == 1.0F)
										this.spinDirScale = -1.0F;
									else {
										this.spinDirScale = 1.0F;
									}
								}
								t.postTranslate(-pzDelta, py, 7.0F * pzDelta + 1.0F);

								t.postRotate(this.spinAngle, 1.0F, 0.0F, 0.0F);
							} else {
								t.postTranslate(-pzDelta, py,
										7.0F * pzDelta);
							}

							this.modeMenuMeshes[i].setTransform(t);

							py -= pyDelta;
						}
					}

					if (this.screenState == stateGame) {
						if (this.paused) {
							// Pause labels are placed relative to the camera at depth -13, x =
							// 0.65 and 1.17, y = 0.5 and -1.5.
							float pxLeft = 0.5F;
							float pxRight = 0.9F;
							float py = 0.5F;
							float pz = -13.0F;

							for (int i = 0; i < this.gameMenuMeshes.length; i++) {
								Transform t = new Transform();

								float px = i == 0 ? pxLeft : pxRight;
								float finalPx = px * 1.3F;

								if (i == this.selectedItem) {
									this.spinAngle += this.spinSpeed
											* this.spinDirScale * this.timeScale;

									if (Math.abs(this.spinAngle) > 20.0F) {
										this.spinAngle = 20.0F
												* this.spinDirScale;
										if (this.spinDirScale == 1.0F) {
											this.spinDirScale = -1.0F;
										} else {
											this.spinDirScale = 1.0F;
										}
									}
									t.postTranslate(finalPx, py, pz + 1.0F);
									t.postRotate(this.spinAngle, 1.0F, 0.0F, 0.0F);
								} else {
									t.postTranslate(finalPx, py, pz);
								}

								this.gameMenuMeshes[i].setTransform(t);

								py -= 2.0F;
							}
						}

						// In lines mode, once the clock passes the limit (formatTime returns null)
						// and no result is shown: below the target the round ends with a result
						// panel and possibly a new record; at or above the target a new window
						// starts with a higher target. With base 70, the target rises by 90 to
						// 160, then by 110 to 270.
						if ((this.gameMode == 1) && (!(this.timeUp))
								&& (this.pauseTime <= 0L)
								&& (this.startTime > 0L)
								&& (formatTime(System.currentTimeMillis() - this.startTime, this.timeLimit) == null)) {
							if (score < this.targetScore) {
								this.timeUp = true;

								if (score > this.bestScore) {
									this.recordPending = true;
									// The old record and its date are kept so the panel can show
									// what was beaten.
									this.prevBestScore = this.bestScore;
									this.prevBestScoreDate = this.bestScoreDate;

									this.bestScore = score;
									this.bestScoreDate = todayDate();

									saveRecords("rms_3d_ny");

									// A clock of -1 keeps this check from running again for the
									// round.
									this.startTime = -1L;

									showRecordPanel(this.bestScore,
											this.prevBestScore, true);
								} else {
									this.prevBestScoreDate = this.bestScoreDate;

									showRecordPanel(score, this.bestScore,
											false);

									// Equalling the record refreshes its date and saves it.
									if (score == this.bestScore) {
										this.bestScoreDate = todayDate();

										saveRecords("rms_3d_ny");
									}
								}

								// Starts the menuDelay wait before fire can restart the round.
								this.lastRecordTime = System.currentTimeMillis();

								// Drops any key pressed before the panel appeared.
								this.pendingKey = 0;
							} else {
								this.extraAttempts += 1;
								this.targetScore += (this.targetBase + this.extraAttempts * 20);

								this.startTime = System.currentTimeMillis();
							}
						}

						if ((this.gameMode == 2) && (this.board.solved)) {
							// The solve time is computed once; it becomes the record when it is no
							// slower than the best or when no best exists.
							if (this.elapsedTime <= 0) {
								new StringBuffer().append("\u043e\u043a: ")
										.append(this.elapsedTime).toString();
								this.elapsedTime = (int) (System.currentTimeMillis() - this.startTime);

								this.prevBestTimeDate = this.bestTimeDate;

								if ((this.elapsedTime <= this.bestTime)
										|| (this.bestTime == 0)) {
									this.recordPending = true;
									this.prevBestTime = this.bestTime;
									this.bestTime = this.elapsedTime;

									this.bestTimeDate = todayDate();

									saveRecords("rms_3d_ny");
								}
							}

							// After solving, the camera zooms out, and its offsets are sent back
							// toward the centre from whichever side they were on.
							this.zoom -= 0.01F * this.timeScale;
							if (this.zoom < 0.5F) {
								this.zoom = 0.5F;
							}
							if (this.limitX > 0.0F)
								this.dirX = -1.0F;
							else {
								this.dirX = 1.0F;
							}
							if (this.limitY > 0.0F)
								this.dirY = -1.0F;
							else this.dirY = 1.0F;
							this.limitY = 0.0F;
							this.limitX = 0.0F;
							this.pendingKey = 0;
						}

						if (this.board != null) {
							if (!(this.paused)) {
								this.board.update(this.timeScale);
							}

							// rotating is raised whenever the board is busy and lowered on the
							// frame it is waiting again; at that moment the cube under the cursor
							// is reselected, and lines mode leaves rotate mode, so each rotation
							// there is a single move.
							if (!(this.board.waiting)) {
								this.rotating = true;
							}

							if ((this.rotating) && (this.board.waiting)) {
								this.rotating = false;

								if (this.gameMode == 1) {
									this.rotateMode = false;
								}

								this.board.setHighlight(this.rotateMode);

								System.out.println("in gamescreen");

								this.board
										.selectCube(this.selectedIndex, 1.4F);

								this.pendingKey = 0;
							}

							// A solved puzzle also ends the rotation state and hides the preview.
							if ((this.rotating) && (this.gameMode == 2)
									&& (this.board.solved)) {
								this.rotating = false;
								this.showPreview = false;
							}
						}

					}

					waitFrame();

					// A periodic collection, separate from the collectGarbage calls at scene
					// changes.
					if (System.currentTimeMillis() - this.lastGcTime > this.gcInterval) {
						System.gc();
						this.lastGcTime = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				new StringBuffer().append("eimloop. ").append(e).toString();
				waitFrame();
				e.printStackTrace();
			}
		} catch (Exception e) {
			new StringBuffer().append("eirun. ").append(e).toString();
			waitFrame();
			e.printStackTrace();
		}

		// Teardown drops the board and the world and stops the music before the midlet closes.
		this.board = null;
		this.world = null;

		this.music.stop();

		collectGarbage();

		this.midlet.closeApp();
	}

	/**
	 * Builds the seven-line result panel for the current mode: plain numbers in mode 1 and
	 * formatTime values in the other mode, with a placeholder word and no date when best is 0.
	 * newBest chooses between the two heading sets, and the date shown comes from the prevBest
	 * date fields, which callers set first.
	 */
	private void showRecordPanel(int score, int best, boolean newBest) {
		String[] lines = null;
		String valueStr;
		String bestStr;
		String dateStr;

		if (this.gameMode == 1) {
			valueStr = new StringBuffer().append("").append(score).toString();

			if (best > 0) {
				bestStr = new StringBuffer().append("").append(best)
						.toString();

				dateStr = new StringBuffer().append("(")
						.append(this.prevBestScoreDate).append(")")
						.toString();
			} else {
				bestStr = "нет";
				dateStr = "";
			}

			if (newBest)
				lines = new String[] {
						"Рекорд побит!",
						"",
						"Новый рекорд:",
						valueStr,
						"Предыдущий:",
						bestStr,
						dateStr };
			else {
				lines = new String[] {
						"Рекорда нет",
						"",
						"Очки:",
						valueStr,
						"Рекорд:",
						bestStr,
						dateStr };
			}
		} else {
			valueStr = formatTime(score, 0L);

			if (best > 0) {
				bestStr = formatTime(best, 0L);
				dateStr = new StringBuffer().append("(")
						.append(this.prevBestTimeDate).append(")")
						.toString();
			} else {
				bestStr = "нет";
				dateStr = "";
			}

			if (newBest)
				lines = new String[] {
						"Рекорд побит!",
						"",
						"Новый рекорд:",
						valueStr,
						"Предыдущий:",
						bestStr,
						dateStr };
			else {
				lines = new String[] {
						"Рекорда нет",
						"",
						"Время:",
						valueStr,
						"Рекорд:",
						bestStr,
						dateStr };
			}
		}

		// Mode 2 adds the half-line gap after the value line.
		showPanel("", lines, 2);

		// A node can belong to only one group, so the panel leaves the world before joining
		// rootGroup; there, scaled from 6 to 0.78 and placed 1 unit in front of the camera, it
		// stays in view while the camera moves.
		this.world.removeChild(this.messageMesh);

		float scale = 0.13F;
		this.messageMesh.scale(scale, scale, scale);

		this.messageMesh.setTranslation(0.045F, 0.0F, -1.0F);

		this.messageMesh.setOrientation(20.0F, 0.0F, 1.0F, 0.25F);

		rootGroup.addChild(this.messageMesh);
	}

	private static void playMusic(MidiPlayer aMusic, boolean on) {
		if (!(on))
			return;

		// Called only with sound on; the early return skips playback otherwise.
		aMusic.play();
		System.out.println("fnPlay()");
	}

	/**
	 * Resets everything for a new round: it clears the menu meshes, disposes of the old board,
	 * switches to the game screen, sets the mode that setScreen cleared, builds the board from the
	 * mode's asset folder, and places the camera at the start of its approach. A startTime of -1
	 * and zero pause times leave the clock stopped until the approach ends.
	 */
	private void startMode(byte mode) {
		clearMeshes();

		if (this.board != null) {
			this.board.dispose();
		}
		setScreen(stateGame);
		this.elapsedTime = 0;
		score = 0;
		// Each round starts with the base target and no extra windows.
		this.targetScore = this.targetBase;
		this.extraAttempts = 0;
		this.timeUp = false;
		this.gameMode = mode;
		this.rotateMode = false;
		this.panning = false;
		this.zoom = 1.0F;
		this.cursor[0] = 0;
		this.cursor[1] = 0;
		this.selectedIndex = 0;

		if (this.gameMode == 1) {
			this.board = new GameField(this.gameMode, this.columns, this.rows, "/ny/lines/", this.world);

			// The first cube is selected, matching the cursor reset to 0, 0.
			this.board.selectCube(0, 1.4F);

			this.board.setHighlight(this.rotateMode);
		}

		if (this.gameMode == 2) {
			this.board = new GameField(this.gameMode, this.columns, this.rows, new StringBuffer().append("/ny/puzle/").append(this.puzzleIndex).append("/").toString(), this.world);

			// Preview picture of the chosen puzzle, drawn by paint when showPreview is set.
			this.previewImage = GameUtil
					.loadImage(new StringBuffer().append("/ny/puzle/").append(
							this.puzzleIndex).append("/preview.png").toString());
			this.elapsedTime = 0;
		}

		this.recordPending = false;
		this.frameCounter = 20L;
		this.lastFpsTime = (System.currentTimeMillis() - 1000L);

		// One camera update places the camera at the start of the approach before the next frame.
		updateCamera(this.camera, this.zoom);

		this.startTime = -1L;
		this.pauseStart = 0L;
		this.pauseTime = 0L;
	}

	public static void collectGarbage() {
		// Free memory is measured before System.gc() so the loop can tell whether anything was
		// reclaimed.
		long freeMemory = Runtime.getRuntime().freeMemory();
		int count = 0;

		System.gc();

		// The loop waits, with at most 12 yields, until free memory rises above its value before
		// System.gc().
		while (Runtime.getRuntime().freeMemory() <= freeMemory) {
			Thread.yield();

			if (count > 10)
				break;
			count++;
		}
	}

	private void setVolume(int volume) {
		// The player exists only after run creates it, so earlier calls do nothing.
		if (this.music != null)
			this.music.setVolume(volume);
	}

	public final void keyPressed(int key) {
		// Only the latest press is kept; a second press before the next frame replaces the first.
		this.pendingKey = key;
	}

	public final void keyReleased(int key) {
		// A release clears the pending key only if it is still that key, so a key pressed and
		// released before the next frame is not handled.
		if (this.pendingKey == key)
			this.pendingKey = 0;
	}

	public final void pointerReleased(int x, int y) {
		// A tap in the bottom-left 45×15 area acts as the star key, and one in the bottom-right 75
		// px acts as pound, matching the corner labels paint draws.
		if ((x < 45) && (y > getHeight() - 15)) {
			this.pendingKey = KEY_STAR;
		}

		if ((x > getWidth() - 75) && (y > getHeight() - 15))
			this.pendingKey = KEY_POUND;
	}

	/**
	 * This returns the date as day.month.year. Calendar.MONTH counts from zero, hence the + 1.
	 * For example, the 5th of March gives "5.3." followed by the year.
	 */
	private static String todayDate() {
		Calendar date = Calendar.getInstance();

		return new StringBuffer().append(date.get(Calendar.DAY_OF_MONTH))
				.append(".").append(date.get(Calendar.MONTH) + 1).append(".")
				.append(date.get(Calendar.YEAR)).toString();
	}

	/**
	 * Applies one key to the current screen. Info screens return to the main menu on any key. The
	 * picture screen turns the box or starts a puzzle. An unpaused round moves the cursor, rotates
	 * cubes, toggles rotate mode or opens the pause menu. The code after that navigates the main,
	 * mode and pause menus. Keys match either the detected codes or the canvas game actions.
	 */
	private void handleKey(int key) {
		if ((screenState == stateHelp) || (screenState == stateAuthors)
				|| (screenState == stateRecords)) {
			setScreen(stateMainMenu);
			// Flipping swingRate makes the menu drift slide back the other way.
			swingRate *= -1.0F;

			return;
		}

		if (screenState == statePicture) {
			if ((key == KEY_STAR) || (key == this.leftSoftKey)) {
				if (this.board != null) {
					this.board.dispose();
				}
				setScreen(stateMainMenu);

				this.selectedItem = 0;

				return;
			}

			// Keys are ignored while the box is still turning.
			if (this.moving) {
				return;
			}
			// Left turns the box backward and selects the previous picture; indexes wrap within
			// 1..4 below, so 1 − 1 becomes 4.
			if ((key == this.keyLeft) || (LEFT == getGameAction(key))) {
				this.moving = true;
				this.spinVelocity = -1.0F;
				this.spinStep = (this.timeScale * 10.0F);
				this.puzzleIndex -= 1;
			}

			if ((key == this.keyRight) || (RIGHT == getGameAction(key))) {
				this.moving = true;
				this.spinVelocity = 1.0F;
				this.spinStep = (this.timeScale * 10.0F);
				this.puzzleIndex += 1;
			}

			// Fire starts a puzzle round with the picture currently selected.
			if ((key == this.keyFire) || (FIRE == getGameAction(key))) {
				startMode((byte) 2);
			}

			if (this.puzzleIndex > 4) {
				this.puzzleIndex = 1;
			}

			if (this.puzzleIndex < 1) {
				this.puzzleIndex = 4;
			}
			return;

		}

		if ((this.screenState == stateGame) && (!(this.paused))) {
			if (this.screenState == stateGame) {
				// Star or the left soft key opens the pause menu, recording pauseTime so the clock
				// freezes.
				if ((key == KEY_STAR) || (key == this.leftSoftKey)) {
					this.paused = true;
					loadStateMeshes(stateGame);
					this.showPreview = false;
					this.selectedItem = 0;
					this.pauseTime = System.currentTimeMillis();

					return;
				}

				// Once time is up in lines mode, only fire, after menuDelay, does anything: it
				// restarts lines mode.
				if ((this.timeUp) && (this.gameMode == 1)) {
					if ((System.currentTimeMillis() - this.lastRecordTime > this.menuDelay)
							&& ((key == this.keyFire) || (FIRE == getGameAction(key)))) {
						if (this.messageMesh != null) {
							rootGroup.removeChild(this.messageMesh);
							this.messageMesh = null;

							collectGarbage();
						}

						startMode((byte) 1);
					}

					return;
				}

				if ((this.gameMode == 2) && (this.board != null)) {
					// Pound or the right soft key toggles the preview picture.
					if ((key == KEY_POUND) || (key == this.rightSoftKey)) {
						this.showPreview = (!(this.showPreview));
					}

					// On a solved puzzle, the first fire shows the result panel, with timeUp
					// marking it shown; the next fire moves to the following picture, wrapping
					// after puzzleCount, and starts it.
					if (this.board.solved) {
						if ((key == this.keyFire)
								|| (FIRE == getGameAction(key))) {
							if (!(this.timeUp)) {
								this.timeUp = true;
								if (this.recordPending) {
									showRecordPanel(this.bestTime,
											this.prevBestTime, true);
									return;
								}
								showRecordPanel(this.elapsedTime,
										this.bestTime, false);
								return;
							}

							this.puzzleIndex += 1;
							if (this.puzzleIndex > this.puzzleCount) {
								this.puzzleIndex = 1;
							}
							if (this.messageMesh != null) {
								rootGroup.removeChild(this.messageMesh);
								this.messageMesh = null;

								collectGarbage();
							}

							startMode((byte) 2);
						}

						return;
					}

				}

				if (this.board.state == 1) {
					return;
				}
				// In lines mode, a key pressed during a rotation drops rotate mode.
				if ((this.rotating) && (this.gameMode == 1)) {
					System.out.println("отменяем режим вращения!");
					this.rotateMode = false;
				}

				// Up either rotates with move code 3 or moves the cursor up one row; left, right
				// and down use codes 1, 2 and 4 in the same way.
				if ((key == this.keyUp) || (UP == getGameAction(key))) {
					if (this.rotateMode) {
						this.board.startMove((byte) 3);

						this.rotating = true;
					} else {
						this.cursor[1] += 1;
					}
				}

				if ((key == this.keyLeft) || (LEFT == getGameAction(key))) {
					if (this.rotateMode) {
						this.board.startMove((byte) 1);

						this.rotating = true;
					} else {
						this.cursor[0] -= 1;
					}
				}

				// Fire toggles rotate mode when no rotation is running. In puzzle mode it also
				// points the camera at the selected cube's position, or back at 0, 0, with each
				// direction set toward the target; for example, limitX 0 and target 2 give dirX =
				// +1.
				if ((!(this.rotating))
						&& ((key == this.keyFire) || (FIRE == getGameAction(key)))) {
					float[] position = null;
					this.rotateMode = (!(this.rotateMode));

					if ((this.gameMode == 2) && (this.board != null)) {
						if (this.rotateMode) {
							position = this.board.getSelectedPosition();
						} else {
							position =
									new float[]{0.0F, 0.0F};
						}
						if (this.limitX > position[0])
							this.dirX = -1.0F;
						else {
							this.dirX = 1.0F;
						}
						if (this.limitY > position[1])
							this.dirY = -1.0F;
						else {
							this.dirY = 1.0F;
						}
						this.limitX = position[0];
						this.limitY = position[1];

						this.panning = this.rotateMode;
					}

				}

				if ((key == this.keyRight) || (RIGHT == getGameAction(key))) {
					if (this.rotateMode) {
						this.board.startMove((byte) 2);

						this.rotating = true;
					} else {
						this.cursor[0] += 1;
					}
				}

				if ((key == this.keyDown) || (DOWN == getGameAction(key))) {
					if (this.rotateMode) {
						this.board.startMove((byte) 4);

						this.rotating = true;
					} else {
						this.cursor[1] -= 1;
					}
				}

				// The cursor wraps around the board: column -1 becomes 3, and row 5 becomes 0.
				if (this.cursor[0] < 0) {
					this.cursor[0] = (this.columns - 1);
				}
				if (this.cursor[0] > this.columns - 1) {
					this.cursor[0] = 0;
				}
				if (this.cursor[1] < 0) {
					this.cursor[1] = (this.rows - 1);
				}
				if (this.cursor[1] > this.rows - 1) {
					this.cursor[1] = 0;
				}

				if (!(this.rotateMode)) {
					// Cells are numbered row by row, so column 2 of row 3 is 3 × 4 + 2 = 14.
					this.selectedIndex = (this.cursor[1] * this.columns + this.cursor[0]);

					this.board.selectCube(this.selectedIndex, 1.4F);
				}

				this.board.setHighlight(this.rotateMode);
			}

			// A paused round falls past this block into the menu code below.
			return;
		}

		// On the main menu with sound on, left and right change the volume in steps of 10 within
		// 10..100, and each change is applied and saved.
		if ((screenState == stateMainMenu) && (this.soundOn)) {
			int oldVolume = this.volume;
			int step = 10;

			if ((RIGHT == getGameAction(this.pendingKey))
					|| (this.pendingKey == this.keyRight)) {
				this.volume += step;
				if (this.volume > 100) {
					this.volume = 100;
				}

			}

			if ((LEFT == getGameAction(this.pendingKey))
					|| (this.pendingKey == this.keyLeft)) {
				this.volume -= step;
				if (this.volume < 10) {
					this.volume = 10;
				}

			}

			if (oldVolume != this.volume) {
				setVolume(this.volume);

				saveRecords("rms_3d_ny");
			}

		}

		// Number of items in the visible menu; up and down wrap within it, so up from 0 gives the
		// last item.
		int itemCount = 0;

		if (screenState == stateMainMenu)
			itemCount = this.mainMenuMeshes.length;
		if (screenState == stateModeMenu) {
			itemCount = this.modeMenuMeshes.length;
		}

		if (screenState == stateGame) {
			itemCount = this.gameMenuMeshes.length;
		}

		if ((key == this.keyUp) || (UP == getGameAction(key))) {
			this.selectedItem -= 1;
		}

		if ((key == this.keyDown) || (DOWN == getGameAction(key))) {
			this.selectedItem += 1;
		}

		if (this.selectedItem > itemCount - 1) {
			this.selectedItem = 0;
		}

		if (this.selectedItem < 0) {
			this.selectedItem = (itemCount - 1);
		}

		// Highlighting the sound item shows the volume overlay for the next 2 s.
		if ((this.selectedItem == 1) && (this.soundOn)) {
			lastSoundToggleTime = System.currentTimeMillis();
		}

		if ((key == this.keyFire) || (FIRE == getGameAction(key))) {
			// Pause menu: item 0 resumes, item 1 leaves the round.
			if (screenState == stateGame) {
				this.paused = false;

				if (this.selectedItem == 0) {
					if (this.gameMenuMeshes != null) {
						for (int i = 0; i < this.gameMenuMeshes.length; i++) {
							rootGroup.removeChild(this.gameMenuMeshes[i]);
							this.gameMenuMeshes[i] = null;
						}
						this.gameMenuMeshes = null;

						collectGarbage();
					}
					// The clock starts if it never started; otherwise it shifts by the paused
					// span. For example, start 10000, pause at 40000 and resume at 55000 give
					// start 25000, so 30 s have elapsed at both moments.
					if (this.startTime <= 0L) {
						this.startTime = System.currentTimeMillis();
						System.out
								.println("время устанавливается впервые");
					} else if (this.pauseTime > 0L) {
						this.startTime += System.currentTimeMillis()
								- this.pauseTime;
						System.out
								.println("время обновляется после паузы");
					}

					this.pauseTime = 0L;
				}

				if (this.selectedItem == 1) {
					// Leaving a lines round saves the score if it is at least the best.
					if ((this.gameMode == 1) && (score >= this.bestScore)) {
						this.bestScore = score;
						this.bestScoreDate = todayDate();

						saveRecords("rms_3d_ny");
					}
					if (this.gameMenuMeshes != null) {
						for (int i = 0; i < this.gameMenuMeshes.length; i++) {
							rootGroup.removeChild(this.gameMenuMeshes[i]);
							this.gameMenuMeshes[i] = null;
						}
						this.gameMenuMeshes = null;
						collectGarbage();
					}

					this.board.dispose();
					loadStateMeshes(stateMainMenu);

					setScreen(stateMainMenu);
					this.selectedItem = 0;
				}

				return;
			}

			// Main-menu items: 0 opens the mode menu, 1 toggles sound, 2 shows records, 3 help, 4
			// authors, and 5 exits.
			if (screenState == stateMainMenu) {
				if (this.selectedItem == 0) {
					loadStateMeshes(stateModeMenu);
					setScreen(stateModeMenu);
				}

				if (this.selectedItem == 1) {
					this.soundOn = (!(this.soundOn));

					setSoundIcon(this.soundOn);
					if (this.soundOn)
						playMusic(this.music, this.soundOn);
					else {
						this.music.stop();
					}
					saveRecords("rms_3d_ny");

					if (this.soundOn) {
						lastSoundToggleTime = System.currentTimeMillis();
					}

				}

				if (this.selectedItem == 2) {
					String scoreStr = null;
					String scoreDateStr = null;

					if (this.bestScore > 0) {
						scoreStr = new StringBuffer().append("").append(this.bestScore).toString();

						scoreDateStr = new StringBuffer().append("(").append(this.bestScoreDate).append(")").toString();
					} else {
						scoreStr = "нет";
						scoreDateStr = "";
					}

					String timeDateStr = null;
					String timeStr = null;

					if (this.bestTime > 0) {
						timeStr = formatTime(this.bestTime, 0L);

						timeDateStr = new StringBuffer().append("(").append(this.bestTimeDate).append(")").toString();
					} else {
						timeStr = "нет";
						timeDateStr = "";
					}

					// Eight lines; mode 1 in showPanel puts a gap after the fifth line, the
					// score's date, before the puzzle-mode group.
					String[] data = new String[] { "РЕКОРДЫ", "", "Режим ряды:",
							scoreStr, scoreDateStr, "Режим паззл:", timeStr,
							timeDateStr };

					showPanel("", data, 1);

					setScreen(stateRecords);

					this.swingRate *= -1.0F;
				}

				if (this.selectedItem == 3) {
					showPanel(
							"",
							new String[] {
									"ПОМОЩЬ",
									"",
									"Кнопки 2,4,6,8:",
									"выбор кубика,",
									"вращение.",
									"Кнопка 5:",
									"смена режима." }, 0);

					setScreen(stateHelp);

					this.swingRate *= -1.0F;
				}

				if (this.selectedItem == 4) {
					showPanel("authors", null, 0);

					setScreen(stateAuthors);

					this.swingRate *= -1.0F;
				}

				if (this.selectedItem == 5) {
					// Clearing running ends the loop, and run then tears down and closes the
					// midlet.
					this.running = false;
					this.frameDone = false;
				}

				return;
			}
			// Mode menu: item 0 starts a lines round, 1 opens the picture choice, and 2 returns to
			// the main menu.
			if (screenState == stateModeMenu) {
				if (this.selectedItem == 0) {
					startMode((byte) 1);
				}

				if (this.selectedItem == 1) {
					buildPuzzleGroup();

					setScreen(statePicture);
				}

				if (this.selectedItem == 2) {
					this.selectedItem = 0;
					setScreen(stateMainMenu);
				}
			}
		}
	}
}
