import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as MicroEmulator runs it, with no display, and reaches its
 * classes (which live in MicroEmulator's class loader) by reflection.
 */
public class Phone
{
	/**
	 * MicroEmulator's negative codes for the arrow, fire and soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet midlet;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/**
	 * Starts HugoInTheSnow; the one before, if any, is destroyed. Records are kept on disk,
	 * under the user.home that the build sets; a fresh phone starts with none.
	 */
	static void start(boolean fresh) throws Exception
	{
		// Destroys the earlier MIDlet only while it is still the running one.
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		File home = new File(System.getProperty("user.home"));
		// Guard so that deleting the records never touches a real home directory.
		if (!home.getPath().endsWith("target" + File.separator + "home"))
			throw new IllegalStateException("run the tests through Maven, which keeps their records under target/home");
		if (fresh)
			delete(new File(home, ".microemulator"));
		// File-based records are kept under the home directory, so start(false) reads back what an
		// earlier run stored.
		Headless.main(new String[] {"--rms", "file", "HugoInTheSnow"});
		waitFor("the MIDlet", 10000, new Condition()
		{
			public boolean holds()
			{
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// Waits for a new instance, not the one just destroyed.
				return m != null && m != midlet && m.getClass().getName().equals("HugoInTheSnow");
			}
		});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion; delete results are
		// ignored.
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Starts the game on a fresh phone and goes from the intro's bubble to the menu, as a player does. */
	static void toMenu() throws Exception
	{
		start(true);
		leaveIntro();
	}

	static void leaveIntro() throws Exception
	{
		final Object intro = get(midlet, "intro");
		waitFor("the intro's bubble", 20000, new Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Boolean) get(intro, "running")).booleanValue();
			}
		});
		key(FIRE);
		waitForCurrent("Menu");
	}

	/** Moves the menu's selection to an entry and selects it with fire. */
	static void choose(int index) throws Exception
	{
		List menu = (List) current();
		// Steps one entry per key press; the 20 ms pause lets the selection follow.
		while (menu.getSelectedIndex() != index)
		{
			key(menu.getSelectedIndex() < index ? DOWN : UP);
			Thread.sleep(20);
		}
		key(FIRE);
	}

	/** The first command of a screen, once it has one: what a player's soft key runs. */
	static Command command(final Displayable screen) throws Exception
	{
		waitFor("a command", 2000, new Condition()
		{
			public boolean holds() throws Exception
			{
				return !((Vector<?>) call(screen, "getCommands")).isEmpty();
			}
		});
		return (Command) ((Vector<?>) call(screen, "getCommands")).elementAt(0);
	}

	/** The RGB of a pixel of the phone's screen, as last painted. */
	static int pixel(int x, int y) throws Exception
	{
		Object image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		// The mask drops the alpha byte, so callers compare plain RGB.
		return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xffffff;
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	static void key(int code)
	{
		DisplayAccess display = display();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	static Class<?> type(String name) throws Exception
	{
		// The game's classes must come from the MIDlet's own loader; the test loader would give
		// different classes.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		// Walks up the superclasses, so inherited private fields are found too.
		for (; c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) { }
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field when target is a Class. */
	static Object get(Object target, String name) throws Exception
	{
		return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
	}

	static int getInt(Object target, String name) throws Exception
	{
		// The field must hold an int.
		return ((Integer) get(target, name)).intValue();
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		if (target instanceof Class)
			field((Class<?>) target, name).set(null, value);
		else
			field(target.getClass(), name).set(target, value);
	}

	/** Calls a method by name and argument count; a static one when target is a Class. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		// The first method that fits, searched from the class upwards, is called; overloads with
		// the same argument count are not told apart.
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && fits(m.getParameterTypes(), args))
				{
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args)
	{
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++)
		{
			// int, long and boolean parameters match their boxed arguments; other primitive
			// parameters never match. A null argument fits any type.
			Class<?> t = types[i] == int.class ? Integer.class : types[i] == long.class ? Long.class
					: types[i] == boolean.class ? Boolean.class : types[i];
			if (args[i] != null && !t.isInstance(args[i]))
				return false;
		}
		return true;
	}

	static Object create(String className) throws Exception
	{
		return type(className).getConstructor().newInstance();
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Polls every 5 ms; the condition is checked before the time, and its exceptions pass
		// through.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	static void waitForCurrent(final String className) throws Exception
	{
		waitFor(className, 15000, new Condition()
		{
			public boolean holds()
			{
				Displayable d = current();
				// Only an exact class name matches; subclasses do not.
				return d != null && d.getClass().getName().equals(className);
			}
		});
	}
}
