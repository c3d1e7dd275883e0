/*
 * Builds the game's main menu as an implicit list of six localized entries. Choosing an entry
 * switches the display to the highscore, instructions, about or options screen, or exits the
 * MIDlet, and each of those screens' Back command returns here. Choosing Start sets a flag that
 * ends the polling loop in run(), so a caller blocked in run() resumes. The single sound checkbox
 * is saved through RMS when leaving the options screen and restored from RMS when the menu is
 * built.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Menu extends List implements CommandListener 
{

   	private MIDlet midlet = null;
    private Displayable highscore = null;
    private Form instructions = null;
    private Form about = null;
    private List options = null;
    /**
     * Has one element per entry of the options list; getSelectedFlags fills it in place when the
     * options screen is left.
     */
    public boolean[] optionFlags = { true };
    /**
     * Cleared when run() starts and set by choosing Start; run() returns once it is true.
     */
    private boolean stop = false;
    private Command okCommand;

    public void commandAction(Command c, Displayable d) 
    {
        if (d == this) 
        {
            // Positions follow the constructor's append order: 0 Start, 1 Highscore, 2
            // Instructions, 3 About, 4 Options, 5 Exit.
            int index = getSelectedIndex();

            if (index == 0) 
            {
                System.gc();
                // Index 0 matches none of the branches below, so the display is left unchanged and
                // only the run() loop is released.
                stop = true;
            }
            if (index == 1) 
            {
                // highscore is assigned only by reset(), so reset() must have been called first
                // for a screen to exist here.
                Display.getDisplay(midlet).setCurrent(highscore);
            } 
            else if (index == 2) 
            {
                Display.getDisplay(midlet).setCurrent(instructions);
            } 
            else if (index == 3) 
            {
                Display.getDisplay(midlet).setCurrent(about);
            } 
            else if (index == 4) 
            {
                Display.getDisplay(midlet).setCurrent(options);
            } 
            else if (index == 5) 
            {
                Display.getDisplay(midlet).setCurrent(null);
                HugoInTheSnow.instance.destroyApp(true);
            }
        } 
        else if (d == highscore) 
        {
            Display.getDisplay(midlet).setCurrent(this);
        } 
        else if (d == instructions) 
        {
            Display.getDisplay(midlet).setCurrent(this);
        } 
        else if (d == about) 
        {
            Display.getDisplay(midlet).setCurrent(this);
        } 
        else if (d == options) 
        {
            // A checked box stores 0 and an unchecked one stores -1, and the result is saved
            // before returning to the menu.
            options.getSelectedFlags(optionFlags);
            if (optionFlags[0]) 
                RMS.put("sounds", 0);
            else 
                RMS.put("sounds", -1);

            RMS.save();
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    public void run() 
    {
        stop = false;
        // Blocks the calling thread and checks the flag every 50 ms, ignoring any exception from
        // sleep.
        while (!stop) 
        {
            try 
            {
                Thread.sleep(50);
            } 
            catch (Exception e) 
            {
            }
        }
    }

    public Menu() 
    {
        super(Language.get("GameName"), Choice.IMPLICIT);

        // Must run before the "sounds" value is read below.
        RMS.load();

        midlet = HugoInTheSnow.instance;

        okCommand = new Command(Language.get("Accept"), Command.SCREEN, 1);

        this.append(Language.get("Start"), null);
        this.append(Language.get("Highscore"), null);
        this.append(Language.get("Instructions_menu"), null);
        this.append(Language.get("About_menu"), null);
        this.append(Language.get("Options"), null);
        this.append(Language.get("Exit"), null);

        this.addCommand(okCommand);
        about = new Form(Language.get("About_menu"));
        about.append(Language.get("About"));

        about.addCommand(new Command(Language.get("Back"), Command.BACK, 1));
        about.setCommandListener(this);

        options = new List(Language.get("Options"), Choice.MULTIPLE);
        options.append(Language.get("Sounds"), null);
        // Only a stored 0 checks Sounds; -1 or any other value leaves it unchecked.
        if (RMS.getAsInteger("sounds") == 0)
            options.setSelectedFlags(new boolean[] { true });
        else 
            options.setSelectedFlags(new boolean[] { false });

        options.addCommand(new Command(Language.get("Back"),Command.BACK, 1));
        options.setCommandListener(this);

        instructions = createInstructions();

        this.setCommandListener(this);
    }

    public void reset() 
    {
        // Builds a new highscore screen on each call and passes this menu to it.
        this.highscore = new HighscoreCanvas(this);
    }

    private Form createInstructions() 
    {
        Form i = new Form(Language.get("Instructions_menu"));
        i.append(Language.get("Instructions"));
 
        i.addCommand(new Command(Language.get("Back"), Command.BACK, 1));
        i.setCommandListener(this);

        return i;
    }
}
