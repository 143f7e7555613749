import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started the way MicroEmulator starts it, without a window and with records in memory
 * (unless options say otherwise), played through its canvas.
 */
final class Phone
{
	/**
	 * MIDP key codes of the number keys are the digit characters, e.g. '2' is 50.
	 */
	static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8', STAR = '*', POUND = '#';
	/**
	 * Values of the canvas's screenState.
	 */
	static final byte MAIN_MENU = 0, MODE_MENU = 1, RECORDS = 2, GAME = 3, PICTURE = 4, HELP = 5, AUTHORS = 6;

	final Midlet midlet;
	final CubeGameCanvas canvas;

	Phone(String... options) throws Exception
	{
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		// The options go before these; the MIDlet class name comes last.
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "Midlet";
		Headless.main(args);
		// Waits until the emulator has made a Midlet the current MIDlet.
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		canvas = (CubeGameCanvas) get(midlet, "gameScreen");
		waitFor("the main menu", () -> (Boolean) get(canvas, "running"));
	}

	/** Each key is handled by the game loop before the next is pressed. */
	void press(int... keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			canvas.keyPressed(keys[i]);
			// The loop sets pendingKey back to 0 once it has taken the key; waiting keeps the next
			// press from replacing one not yet taken.
			waitFor("key " + (char) keys[i], () -> (Integer) get(canvas, "pendingKey") == 0);
		}
	}

	Object get(String name)
	{
		return get(canvas, name);
	}

	byte screen()
	{
		return (Byte) get("screenState");
	}

	GameField board()
	{
		return (GameField) get("board");
	}

	/** Starts a Lines round from the main menu and waits for its clock. */
	GameField lines()
	{
		press(FIRE, FIRE);
		waitFor("the round clock", () -> (Long) get("startTime") > 0);
		return board();
	}

	/** Opens the picture choice from the main menu. */
	void pictures()
	{
		press(FIRE, DOWN, FIRE);
	}

	DataInputStream record(int id) throws Exception
	{
		// false: the store is not created, so a missing one throws, which holds() reads as not
		// yet.
		RecordStore store = RecordStore.openRecordStore("rms_3d_ny", false);
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
	}

	/** Ends the game loop, as Exit does, and waits for the MIDlet to close. */
	void close()
	{
		set(canvas, "running", Boolean.FALSE);
		waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static Object get(Object target, String name)
	{
		try
		{
			return field(target, name).get(target);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value)
	{
		try
		{
			field(target, name).set(target, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A field of the object, or a static one where the target is a class. */
	private static Field field(Object target, String name) throws Exception
	{
		// A Class target reads its static fields; getDeclaredField finds only fields declared by
		// that class itself.
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Presses the key again where a frame dropped it, until the condition holds. */
	void pressUntil(int key, Condition condition)
	{
		// At most five presses 100 ms apart, then the condition must hold.
		for (int i = 0; i < 5 && !holds(condition); i++)
		{
			press(key);
			sleep(100);
		}
		Assert.assertTrue(holds(condition));
	}

	/** A condition that cannot be read yet, such as a record not saved yet, does not hold. */
	static boolean holds(Condition condition)
	{
		try
		{
			return condition.holds();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, Condition condition)
	{
		// Gives up after 20 s, checking every 10 ms.
		long end = System.currentTimeMillis() + 20000;

		while (!holds(condition))
		{
			Assert.assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}
}
