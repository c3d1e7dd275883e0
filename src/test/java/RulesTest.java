/*
 * Tests one part of the game at a time, calling its classes and setting their fields by
 * reflection. The whole class shares one game, started once at the menu. What one test changes,
 * such as high scores or RMS entries, stays for the tests that follow. Several tests set a field
 * first, so that the method under test starts from known values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** The rules that the jobs rest on, part by part, in the game as MicroEmulator runs it. */
public class RulesTest
{
	@BeforeClass
	public static void startAtTheMenu() throws Exception
	{
		Phone.toMenu();
	}

	@Test
	public void highscoreHandlerTakesScoresFromTheLowestOnInOrderAndStoresThem() throws Exception
	{
		Object handler = Phone.get(Phone.midlet, "highscoreHandler");
		Class<?> type = handler.getClass();
		// A score equal to the lowest listed score (100) still counts as a high score; 99 does
		// not.
		assertEquals(true, Phone.call(handler, "gotHighscore", 100));
		assertEquals(true, Phone.call(handler, "gotHighscore", 101));
		assertEquals(false, Phone.call(handler, "gotHighscore", 99));

		Phone.call(handler, "add", "ANNA", 450);
		Phone.call(handler, "add", "BO", 900);
		String[] names = ((String[]) Phone.get(type, "names")).clone();
		String[] values = ((String[]) Phone.get(type, "values")).clone();
		// Adding 450 and 900 pushes the two lowest entries off the nine-entry list. A tie with 900
		// goes below the existing 900, at index 1.
		assertEquals(Arrays.asList("900", "900", "800", "700", "600", "500", "450", "400", "300"), Arrays.asList(values));
		assertEquals("BO", names[1]);
		assertEquals("ANNA", names[6]);

		assertEquals(true, Phone.call(handler, "storeData"));
		// Wipes the shared static arrays in place, so a newly built handler can only fill them
		// again from the stored records.
		Arrays.fill((String[]) Phone.get(type, "names"), "");
		Arrays.fill((String[]) Phone.get(type, "values"), "0");
		Phone.create("HighscoreHandler");
		assertArrayEquals(names, (String[]) Phone.get(type, "names"));
		assertArrayEquals(values, (String[]) Phone.get(type, "values"));
	}

	@Test
	public void rmsKeepsIntegersBehindAChecksumAndSavesAndLoadsThem() throws Exception
	{
		Class<?> rms = Phone.type("RMS");
		Phone.call(rms, "put", "negative", -123456);
		Phone.call(rms, "put", "large", 2000000000);
		Phone.call(rms, "put", "changed", 77);
		assertEquals(-123456, Phone.call(rms, "getAsInteger", "negative"));
		assertEquals(2000000000, Phone.call(rms, "getAsInteger", "large"));

		Phone.call(rms, "save");
		((Vector<?>) Phone.get(rms, "variables")).removeAllElements();
		((Vector<?>) Phone.get(rms, "values")).removeAllElements();
		assertEquals(true, Phone.call(rms, "load"));
		assertEquals(-123456, Phone.call(rms, "getAsInteger", "Negative"));
		assertEquals(2000000000, Phone.call(rms, "getAsInteger", "large"));

		((byte[]) Phone.call(rms, "getAsData", "changed"))[3] = 78;
		assertEquals(0, Phone.call(rms, "getAsInteger", "changed"));
	}

	@Test
	public void languageStripsQuotesReadsEscapesAndSkipsEmptyLines() throws Exception
	{
		Class<?> language = Phone.type("Language");
		assertEquals("Hugo in the Snow", Phone.call(language, "get", "GameName"));
		String about = (String) Phone.call(language, "get", "About");
		assertTrue(about.startsWith("Hugo in the Snow\nA snowball"));
		// The source text "\\o/" is a literal backslash, so the file's escape for a backslash must
		// come through as one character.
		assertTrue(about.endsWith("Have fun! \\o/"));
		// the key after the empty line that ends the menu's entries
		assertEquals("Exit", Phone.call(language, "get", "Exit"));
		// An empty key finds no text, so get returns null.
		assertNull(Phone.call(language, "get", ""));

		// characters whose low byte is zero, in a text of their own
		final ClassLoader game = MIDletResourceLoader.classLoader;
		final byte[] text = "\ufeffSun = \"\u0100 \u2600 \u4e00\"\r\nSnow = \"\u2744\"\r\n".getBytes("UTF-16LE");
		// The class loader serves this UTF-16LE text, with its byte order mark, for whatever
		// resource is asked for, so init reads it instead of the game's file.
		MIDletResourceLoader.classLoader = new ClassLoader(game)
		{
			public InputStream getResourceAsStream(String name)
			{
				return new ByteArrayInputStream(text);
			}
		};
		try
		{
			Phone.call(language, "init");
		}
		finally
		{
			// Puts the game's own loader back even if init throws, so later class loading still
			// finds the real resources.
			MIDletResourceLoader.classLoader = game;
		}
		assertEquals("\u0100 \u2600 \u4e00", Phone.call(language, "get", "Sun"));
		assertEquals("\u2744", Phone.call(language, "get", "Snow"));
	}

	@Test
	public void setupGivesTheLoadedSpriteFirstThenCopiesSharingItsFrames() throws Exception
	{
		Class<?> setup = Phone.type("Setup");
		Phone.call(setup, "load", 1);
		// The first request for a sprite returns the loaded sprite itself, the one at spriteList
		// index 5. A later request gets a new object that shares its frames array.
		Object first = Phone.call(setup, "getSprite", "points.kspr");
		Object second = Phone.call(setup, "getSprite", "points.kspr");
		assertSame(((Object[]) Phone.get(setup, "spriteList"))[5], first);
		assertNotSame(first, second);
		assertSame(Phone.get(first, "frames"), Phone.get(second, "frames"));
		assertEquals(10, Phone.getInt(second, "frameCount"));
		assertNull(Phone.call(setup, "getSprite", "nothing.kspr"));
	}

	@Test
	public void gameScoresHitsByReactionTime() throws Exception
	{
		Object game = Phone.get(Phone.midlet, "game");
		Phone.set(game, "score", 0);
		// The argument is a reaction time in milliseconds: 0 ms scores 1000, 2500 ms scores 800,
		// and 60000 ms still scores 200.
		Phone.call(game, "scoreHit", 0L);
		assertEquals(1000, Phone.getInt(game, "score"));
		Phone.call(game, "scoreHit", 2500L);
		assertEquals(1000 + 800, Phone.getInt(game, "score"));
		Phone.call(game, "scoreHit", 60000L);
		assertEquals(1000 + 800 + 200, Phone.getInt(game, "score"));
	}

	@Test
	public void gameGivesBonusBallsEvery2000PointsUpTo15() throws Exception
	{
		Object game = Phone.get(Phone.midlet, "game");
		Phone.set(game, "nextBonus", 2000);
		Phone.set(game, "ballsAvail", 3);
		Phone.set(game, "score", 1999);
		// Phone.call finds the method and Phone.get the field, both named bonusBalls. At 1999
		// points no bonus is given; at 2000 it is.
		assertEquals(false, Phone.call(game, "bonusBalls"));
		Phone.set(game, "score", 2000);
		assertEquals(true, Phone.call(game, "bonusBalls"));
		assertEquals(5, Phone.getInt(game, "bonusBalls"));
		Phone.set(game, "ballsAvail", 12);
		assertEquals(true, Phone.call(game, "bonusBalls"));
		// With 12 balls in hand the bonus is only 3, so the total stops at 15.
		assertEquals(3, Phone.getInt(game, "bonusBalls"));
	}

	@Test
	public void gameStacksTheBallsLeftAsAPyramidOfFiveRows() throws Exception
	{
		Object game = Phone.get(Phone.midlet, "game");
		// Each row gives a ball index and its expected x and y. Rows rise 8 pixels at a time from
		// y = 190, and ball 14 sits alone on the top row.
		int[][] places = { {0, 10, 190}, {4, 46, 190}, {5, 14, 182}, {8, 41, 182}, {9, 19, 174}, {12, 23, 166}, {14, 28, 158} };
		for (int[] p : places)
			assertArrayEquals("ball " + p[0], new int[] {p[1], p[2]}, (int[]) Phone.call(game, "ballToPyramid", p[0]));
		// Index 15 is past the last of the 15 places, so no position is returned.
		assertNull(Phone.call(game, "ballToPyramid", 15));
	}
}
