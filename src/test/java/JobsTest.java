/*
 * Plays each of the game's jobs from start to end through the Phone helper. Each test starts
 * MicroEmulator with no display and sends the key presses and commands a player would. It then
 * reads the game's fields by reflection to learn its state, and reads screen pixels to see what
 * was drawn. Most tests start from a fresh phone with no records, so they do not depend on each
 * other. Some tests restart without wiping the records, to check what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through MicroEmulator as a player plays it. */
public class JobsTest
{
	/**
	 * Values of the game's throwState, scyllaState and scyllaMove fields, compared against what
	 * state() reads.
	 */
	static final int THROW_READY = 0, THROW_THROW = 1, THROW_HIT = 2;
	static final int SCYLLA_FLYING = 1, SCYLLA_DROPPING = 3, SCYLLA_HITGROUND = 4;
	static final int MOVE_LEFT = 0, MOVE_RIGHT = 1;
	// the number keys that move the crosshair, by vertical then horizontal direction
	static final int[][] AIM_KEYS = { {49, 50, 51}, {52, 0, 54}, {55, 56, 57} };
	static final int BALL_FLIGHT = 19; // frames from the throw to the ball's landing

	/**
	 * Reads a text by key through the game's Language class, so the tests compare against the
	 * game's own texts rather than copies of them.
	 */
	static String text(String key) throws Exception
	{
		return (String) Phone.call(Phone.type("Language"), "get", key);
	}

	/** Whether a pixel is the background dimmed by the translucent black layer. */
	static boolean dimmed(int rgb)
	{
		// Phone.pixel masks the alpha off, so shifting right by 16 leaves only the red channel.
		int r = rgb >> 16, g = (rgb >> 8) & 255, b = rgb & 255;
		// Each channel must be within 3 of a background colour scaled by 119/255; red 170 gives
		// 20230 / 255 = 79, green 93, blue 109.
		return Math.abs(r - 170 * 119 / 255) < 4 && Math.abs(g - 200 * 119 / 255) < 4 && Math.abs(b - 235 * 119 / 255) < 4;
	}

	static Object game() throws Exception
	{
		return Phone.get(Phone.midlet, "game");
	}

	static int state(String name) throws Exception
	{
		return Phone.getInt(game(), name);
	}

	static void startGame() throws Exception
	{
		Phone.toMenu();
		Phone.choose(0);
		Phone.waitForCurrent("Game");
		// The game is ready for a throw only once no ball is in the air and Scylla is flying.
		Phone.waitFor("play", 5000, () -> state("throwState") == THROW_READY && state("scyllaState") == SCYLLA_FLYING);
	}

	/**
	 * Steers the crosshair with the number keys and throws once: at where Scylla will be
	 * when the ball lands, or, when hit is false, well away from her. Returns whether the ball hit.
	 */
	static boolean throwBall(boolean hit) throws Exception
	{
		Object aim = Phone.get(game(), "aim");
		int held = 0;
		while (true)
		{
			Thread.sleep(2);
			// Predicts where Scylla will be BALL_FLIGHT frames ahead, from her position and
			// velocity as the game stores them.
			int x = state("scyllaX") + BALL_FLIGHT * state("scyllaVectorX") / 100;
			int y = (state("scyllaY") + BALL_FLIGHT * state("scyllaVectorY")) / 100;
			int move = state("scyllaMove");
			// A throw at her waits until she moves left or right and the predicted point lies
			// inside the margins.
			boolean ready = state("throwState") == THROW_READY && state("scyllaState") == SCYLLA_FLYING
					&& (move == MOVE_LEFT || move == MOVE_RIGHT) && x > 30 && x < 146 && y > 30 && y < 150;
			if (!hit)
			{
				// well above or below her, where she will not be when the ball lands
				ready = state("throwState") == THROW_READY && Math.abs(y - state("scyllaY") / 100) < 15;
				x = 88;
				y = y < 90 ? 145 : 30;
			}
			// The crosshair's stored position is compared with the target moved up and left by 12
			// and 14, so those offsets must match how the crosshair is placed.
			int dx = x - 12 - Phone.getInt(aim, "positionX");
			int dy = y - 14 - Phone.getInt(aim, "positionY");
			// Integer division by 4 makes any gap under 4 pixels count as 0, so the crosshair
			// stops within 3 pixels. For example, dx = 10 and dy = -2 pick row 1, column 2, which
			// is key 54. Both gaps under 4 pick the centre 0, which presses nothing.
			int key = ready ? AIM_KEYS[Integer.signum(dy / 4) + 1][Integer.signum(dx / 4) + 1] : 0;
			// At most one number key is held: the old one is released before a new one is pressed,
			// and key 0 releases it.
			if (key != held && held != 0)
				Phone.display().keyReleased(held);
			if (key != held && key != 0)
				Phone.display().keyPressed(key);
			held = key;
			// Stops only when the crosshair is on target while the throw is still allowed;
			// otherwise it keeps steering and re-predicting.
			if (ready && key == 0)
				break;
		}
		int balls = state("ballsAvail");
		// Key code 53 is the 5 key, which throws.
		Phone.key(53);
		Phone.waitFor("the throw", 2000, () -> state("throwState") == THROW_THROW);
		assertEquals(balls - 1, state("ballsAvail"));
		Phone.waitFor("the ball's landing", 3000, () -> state("throwState") != THROW_THROW);
		// Once the ball has landed, throwState reads as hit or back to ready.
		return state("throwState") == THROW_HIT;
	}

	/** Throws until a ball hits Scylla, with the 15 balls of a new game, and returns the score. */
	static int hitScylla() throws Exception
	{
		int throwsLeft = 15;
		while (!throwBall(true))
			assertTrue("no hit in 15 balls", --throwsLeft > 1);
		return state("score");
	}

	/** Waits for Hugo's bubble after a game and returns its text. */
	static String endBubble() throws Exception
	{
		final Object intro = Phone.get(Phone.midlet, "intro");
		// Hugo's bubble counts as shown once the intro's running flag is true again after the
		// game.
		Phone.waitFor("Hugo's bubble", 30000, () -> ((Boolean) Phone.get(intro, "running")).booleanValue());
		String text = "";
		for (String token : (String[]) Phone.get(intro, "bubbleTextTokens"))
			text += token;
		return text;
	}

	static String[] list(String name) throws Exception
	{
		// The copy keeps a snapshot, so later changes to the game's arrays cannot change what a
		// test compares against.
		return ((String[]) Phone.get(Phone.type("HighscoreHandler"), name)).clone();
	}

	static void assertListIs(String[] names, String[] values) throws Exception
	{
		assertEquals(Arrays.asList(names), Arrays.asList(list("names")));
		assertEquals(Arrays.asList(values), Arrays.asList(list("values")));
	}

	@Test
	public void job1IntroShowsHugoAndHisScrollingBubbleThenTheMenu() throws Exception
	{
		Phone.start(true);
		final Object intro = Phone.get(Phone.midlet, "intro");
		Phone.waitForCurrent("Intro");
		// The first splash has passed once the intro drops its publisher field.
		Phone.waitFor("the first splash screen", 3000, () -> Phone.get(intro, "publisher") == null);
		Phone.waitFor("the second splash screen", 3000, () -> Phone.getInt(intro, "splashState") == 1);
		boolean blinked = false, knocked = false;
		Object bubble = Phone.get(intro, "hugoBubble");
		// Polls every 5 ms until the bubble appears, noting whether Hugo blinked and whether the
		// knock sprite was seen on frame 1.
		while (!(Boolean) Phone.call(bubble, "isVisible"))
		{
			blinked |= (Boolean) Phone.call(Phone.get(intro, "hugoBlink"), "isVisible");
			Object bank = Phone.get(intro, "hugoKnock");
			knocked |= (Boolean) Phone.call(bank, "isVisible") && Phone.getInt(bank, "curFrame") == 1;
			Thread.sleep(5);
		}
		assertTrue(blinked && knocked);
		Object hugo = Phone.get(intro, "hugo");
		assertEquals(77, Phone.getInt(hugo, "positionX"));
		assertEquals(96, Phone.getInt(hugo, "positionY"));
		assertEquals(text("IntroBubbleText"), endBubble());

		Thread.sleep(100);
		assertEquals("the down arrow", 0x3c3c3c, Phone.pixel(43, 6 + 189));
		Phone.display().keyPressed(Phone.DOWN);
		// Holding DOWN scrolls the bubble's text, so the offset goes negative; holding UP brings
		// it back to 0.
		Phone.waitFor("scrolling down", 2000, () -> Phone.getInt(intro, "scrollOffset") < -20);
		Phone.display().keyReleased(Phone.DOWN);
		Phone.display().keyPressed(Phone.UP);
		Phone.waitFor("scrolling up", 2000, () -> Phone.getInt(intro, "scrollOffset") == 0);
		Phone.display().keyReleased(Phone.UP);

		Phone.key(Phone.LEFT_SOFT);
		// Between the intro and the menu, the dimmed layer of the Please wait screen must appear.
		Phone.waitFor("Please wait", 3000, () -> dimmed(Phone.pixel(5, 6 + 50)));
		Phone.waitForCurrent("Menu");
	}

	@Test
	public void job2MenuListsTheSixEntries() throws Exception
	{
		Phone.toMenu();
		List menu = (List) Phone.current();
		String[] keys = {"Start", "Highscore", "Instructions_menu", "About_menu", "Options", "Exit"};
		assertEquals(keys.length, menu.size());
		for (int i = 0; i < keys.length; i++)
			assertEquals(text(keys[i]), menu.getString(i));
	}

	@Test
	public void job3HighscoreShowsOverTheDimmedBackgroundAndGoesBack() throws Exception
	{
		Phone.toMenu();
		Phone.choose(1);
		Phone.waitForCurrent("HighscoreCanvas");
		Phone.waitFor("the dimmed background", 2000, () -> dimmed(Phone.pixel(5, 100)));
		// Both the right soft key and fire lead back from the highscore screen to the menu.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForCurrent("Menu");
		Phone.choose(1);
		Phone.waitForCurrent("HighscoreCanvas");
		Phone.key(Phone.FIRE);
		Phone.waitForCurrent("Menu");
	}

	/**
	 * Opens a menu entry that shows a text form, checks its title, text and Back label, then runs
	 * Back as the soft key would.
	 */
	static void formWithBack(int entry, String title, String textKey) throws Exception
	{
		Phone.toMenu();
		Phone.choose(entry);
		Phone.waitForCurrent("javax.microedition.lcdui.Form");
		Form form = (Form) Phone.current();
		assertEquals(text(title), form.getTitle());
		assertEquals(text(textKey), ((StringItem) form.get(0)).getText());
		Command back = Phone.command(form);
		assertEquals(text("Back"), back.getLabel());
		Phone.display().commandAction(back, form);
		Phone.waitForCurrent("Menu");
	}

	@Test
	public void job4InstructionsFormGoesBack() throws Exception
	{
		formWithBack(2, "Instructions_menu", "Instructions");
	}

	@Test
	public void job5AboutFormGoesBack() throws Exception
	{
		formWithBack(3, "About_menu", "About");
	}

	@Test
	public void job6OptionsStoreSoundsOffAndTheNextStartReadsIt() throws Exception
	{
		Phone.toMenu();
		Phone.choose(4);
		Phone.waitForCurrent("javax.microedition.lcdui.List");
		final List options = (List) Phone.current();
		// Item 0 is the sounds switch, on by default on a fresh phone; fire toggles it.
		assertTrue(options.isSelected(0));
		Phone.key(Phone.FIRE);
		Phone.waitFor("sounds off", 2000, () -> !options.isSelected(0));
		Phone.display().commandAction(Phone.command(options), options);
		Phone.waitForCurrent("Menu");

		// the next start reads it before the intro's knock
		Phone.start(false);
		Phone.waitForCurrent("Intro");
		// Once the intro shows, the stored sounds value must already read -1.
		assertEquals(-1, Phone.call(Phone.type("RMS"), "getAsInteger", "sounds"));
		Phone.leaveIntro();
		Phone.choose(4);
		Phone.waitForCurrent("javax.microedition.lcdui.List");
		assertFalse(((List) Phone.current()).isSelected(0));
	}

	@Test
	public void job7ExitDestroysTheMIDlet() throws Exception
	{
		Phone.toMenu();
		Phone.choose(5);
		Phone.waitFor("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}

	@Test
	public void job8AHitScoresAndScyllaDropsSplatsAndComesBack() throws Exception
	{
		startGame();
		final Object aim = Phone.get(game(), "aim");
		// Each row holds an arrow key and the expected signs of the crosshair's x and y change.
		int[][] arrows = { {Phone.UP, 0, -1}, {Phone.DOWN, 0, 1}, {Phone.LEFT, -1, 0}, {Phone.RIGHT, 1, 0} };
		for (int[] arrow : arrows)
		{
			final int x = Phone.getInt(aim, "positionX"), y = Phone.getInt(aim, "positionY");
			Phone.display().keyPressed(arrow[0]);
			Phone.waitFor("the crosshair", 2000, () -> Phone.getInt(aim, "positionX") != x || Phone.getInt(aim, "positionY") != y);
			Phone.display().keyReleased(arrow[0]);
			assertEquals(arrow[1], Integer.signum(Phone.getInt(aim, "positionX") - x));
			assertEquals(arrow[2], Integer.signum(Phone.getInt(aim, "positionY") - y));
		}
		assertEquals(15, state("ballsAvail"));
		int score = hitScylla();
		// Checks the score a hit gives: more than 200 and at most 1000.
		assertTrue("200 and a bonus for a quick hit: " + score, score > 200 && score <= 1000);
		Phone.waitFor("Scylla dropping", 2000, () -> state("scyllaState") == SCYLLA_DROPPING);
		Phone.waitFor("Scylla on the ground", 5000, () -> state("scyllaState") == SCYLLA_HITGROUND);
		Phone.waitFor("Scylla back", 5000, () -> state("scyllaState") == SCYLLA_FLYING);
		Object[] points = (Object[]) Phone.get(game(), "points");
		// points[5] shows the units digit and points[0] the hundred-thousands digit. For a score
		// of 850, points[5] shows 0, points[4] shows 5, points[3] shows 8, and the rest show 0.
		for (int i = 5, p = 1; i >= 0; i--, p *= 10)
			assertEquals(score / p % 10, Phone.getInt(points[i], "curFrame"));
	}

	@Test
	public void job9PauseDimsStopsAndResumesAndTheLeftSoftKeyQuits() throws Exception
	{
		startGame();
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the pause screen", 2000, () -> dimmed(Phone.pixel(5, 5)));
		// While paused, the Game class's static frame counter must stay still for 300 ms, then run
		// more than 3 frames ahead once resumed.
		int frame = Phone.getInt(Phone.type("Game"), "curFrame");
		Thread.sleep(300);
		assertEquals(frame, Phone.getInt(Phone.type("Game"), "curFrame"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("the game going on", 2000, () -> Phone.getInt(Phone.type("Game"), "curFrame") > frame + 3);

		Phone.key(Phone.RIGHT_SOFT);
		// The right soft key pauses again, and from the pause the left soft key ends the game.
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(text("HighscoreLostBubbleText"), endBubble());
		Phone.key(Phone.FIRE);
		Phone.waitForCurrent("Menu");
	}

	@Test
	public void job10AScoreOnTheListTakesTheNameInItsPlaceAndIsStored() throws Exception
	{
		startGame();
		int score = hitScylla();
		// Ends the game right after the first hit, while the score is still above the lowest
		// listed score.
		Phone.key(Phone.RIGHT_SOFT);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(text("HighscoreWonBubbleText"), endBubble());
		Phone.key(Phone.FIRE);

		Phone.waitForCurrent("javax.microedition.lcdui.Form");
		Form form = (Form) Phone.current();
		((TextField) form.get(0)).setString("ANNA");
		Phone.display().commandAction(Phone.command(form), form);
		Phone.waitForCurrent("Menu");

		String[] names = list("names"), values = list("values");
		// With the default scores 900, 800 and so on down, a score of 850 gives (1000 - 850) / 100
		// = place 1, just below the 900.
		int place = (1000 - score) / 100; // the default scores are 900 down to 100
		assertEquals("ANNA", names[place]);
		assertEquals("" + score, values[place]);
		assertEquals(9, values.length);
		for (int i = 1; i < values.length; i++)
			assertTrue(Integer.parseInt(values[i - 1]) >= Integer.parseInt(values[i]));

		// Restarts without wiping the records, so the list read back must equal the one saved.
		Phone.start(false);
		assertListIs(names, values);
	}

	@Test
	public void job10AGameBelowTheListEndsWhenTheBallsRunOutAndLeavesTheList() throws Exception
	{
		startGame();
		// Takes a snapshot of the list before play, to show that a game with no hits changes
		// nothing.
		String[] names = list("names"), values = list("values");
		for (int ball = 0; ball < 15; ball++)
			assertFalse(throwBall(false));
		assertEquals(text("HighscoreLostBubbleText"), endBubble());
		Phone.key(Phone.FIRE);
		Phone.waitForCurrent("Menu");
		assertListIs(names, values);
	}
}
