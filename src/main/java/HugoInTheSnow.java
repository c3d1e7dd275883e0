/*
 * Entry point of the MIDlet: the constructor loads language text, stored data and the first
 * resource set, then starts a worker thread whose run method drives the whole program. That thread
 * shows the intro once and loads the second resource set. It then loops forever through menu, game
 * and an end step, where either a name entry form or a different intro text is shown depending on
 * the score. The event thread and the worker share highscoreStop: commandAction sets it while run
 * spins on it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HugoInTheSnow extends MIDlet implements Runnable, CommandListener
{
  static HugoInTheSnow instance;
  private Setup setup;
  private Intro intro;
  private Menu menu;
  private Game game;
  private Thread thread;
  public static Sprite bg;
  public static final int SCREENWIDTH = 176;
  public static final int SCREENHEIGHT = 208;
  /**
   * Each key array lists every code that counts as that key, and checkKey accepts any of them, so
   * 52 and -3 both mean left.
   */
  public static int[] KEY_LEFT = new int[] {52, -3};
  public static int[] KEY_RIGHT = new int[] {54, -4};
  public static int[] KEY_UP = new int[] {50, -1};
  public static int[] KEY_DOWN = new int[] {56, -2};
  public static int[] KEY_ENTER = new int[] {53, -5};
  public static int[] KEY_LEFT_SOFTKEY = new int[] {-6};
  public static int[] KEY_RIGHT_SOFTKEY = new int[] {-7};
  private HighscoreHandler highscoreHandler;
  protected static boolean soundEnabled;
  protected static boolean vibraEnabled;
  /**
   * Volatile so the busy-wait in run sees the write made by commandAction on the event thread.
   */
  protected volatile boolean highscoreStop = false;
  private Command okCommand;

  /**
   * Linear scan over the array; an empty array always yields false.
   */
  public static boolean checkKey(int key, int[] keys)
  {
    for(int i = 0; i < keys.length; i++)
      if(keys[i] == key)
          return true;

    return false;
  }

  public static long getTime()
  {
    return System.currentTimeMillis();
  }

  protected void destroyApp(boolean unconditional)
  {
                Display.getDisplay(this).setCurrent(null);
                notifyDestroyed();
  }

  protected void pauseApp()
  {
    notifyPaused();
  }

  public HugoInTheSnow()
  {
    Language.init();
    RMS.load();
    highscoreHandler = new HighscoreHandler();
    instance = this;

    Setup.load(0);
    bg = Setup.getSprite("baggrund.kspr");
    intro = new Intro();

    // The thread starts inside the constructor, so run can begin before startApp makes the intro
    // current.
    thread = new Thread(this);
    thread.start();
  }

  protected void startApp()
  {
    Display.getDisplay(this).setCurrent(intro);
  }

  public void run()
  {
    intro.run(Language.get("IntroBubbleText"), true);
    intro.destroy();
    System.gc();
    Setup.load(1);
	game = new Game();
	menu = new Menu();
	intro.setGame(game);
	game.setIntro(intro);

	while(true)
	{
	    menu.reset();
	    Display.getDisplay(this).setCurrent(menu);
	    menu.run();
	    // Sound follows the first menu option each round, while vibration is forced off every
	    // time.
	    soundEnabled = menu.optionFlags[0];
	    vibraEnabled = false;
      game.reset();
	    Display.getDisplay(this).setCurrent(game);
	    game.run();
	    intro.setGamePaintMode(true);
	    game.setIntroMode(true);

	    if (highscoreHandler.gotHighscore(game.getScore()))
	    {
	      intro.run(Language.get("HighscoreWonBubbleText"), false);	      

        Form nameForm = new Form(Language.get("Highscore"));
        // The name is capped at 8 characters.
        TextField textField = new TextField(Language.get("EnterName"), "", 8,
                                              TextField.ANY
                                              );
        nameForm.append(textField);
        Display.getDisplay(this).setCurrent(nameForm);
        nameForm.setCommandListener(this);
        
        okCommand = new Command(Language.get("Accept"), Command.SCREEN, 0);
        nameForm.addCommand(okCommand);


	      // Reset before waiting so that a true left over from an earlier round does not skip the
	      // wait.
	      highscoreStop = false;
	      // wait until the name has been accepted
	      while (!highscoreStop)
	    	  {
	    	  }

        Form waitForm = new Form(Language.get("Highscore"));
        waitForm.append(Language.get("PleaseWait"));
        Display.getDisplay(this).setCurrent(waitForm);
        // The text field is read only after the wait, so it holds the name as accepted.
        highscoreHandler.add(textField.getString(), game.getScore());
	      highscoreHandler.storeData();

	    }
	    else
	      intro.run(Language.get("HighscoreLostBubbleText"), false);

      game.setIntroMode(false);
	}
  }

  protected static Font getFontSmall()
  {
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public void commandAction(Command command, Displayable displayable)
  {
      // Sets the flag for any command on any displayable, without checking which one fired.
      highscoreStop = true;
  }
}
