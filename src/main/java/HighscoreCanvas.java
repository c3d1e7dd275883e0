/*
 * Draws the high-score table over the shared background sprite and returns to the previous screen
 * on a key press. Each paint reloads the static name and value arrays from HighscoreHandler and
 * darkens the whole screen. It then centres a title and lists scores right-aligned at a fixed
 * column beside left-aligned names. Last, it draws a Back label in a white bar along the bottom.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HighscoreCanvas extends FullCanvas
{
  String[] names = null;
  String[] scores = null;
  Sprite bg = HugoInTheSnow.bg;
  Sprite filter;
  MIDlet midlet = null;

  /**
   * Screen shown again when the user leaves this canvas; it is set once in the constructor.
   */
  Displayable owner;

  
  static final int SCORE_START_POS = 40; // Y-position for first score
  static final int SCORE_RIGHT_BREAK = 80; // X-position for align right scores
  static final int NAMES_LEFT_START = 90; // X-position for start of names
  static final int SCORES_YSPACE = 0; // Spacing between score lines
   
  public HighscoreCanvas(Displayable owner)
  {
    super();
    this.owner = owner;
    midlet = HugoInTheSnow.instance;
  }

  /**
   * Corners of the full screen in clockwise order, used as the four-point polygon for the dark
   * overlay.
   */
  private int[] xPoints = {0, HugoInTheSnow.SCREENWIDTH, HugoInTheSnow.SCREENWIDTH, 0};
  private int[] yPoints = {0, 0, HugoInTheSnow.SCREENHEIGHT, HugoInTheSnow.SCREENHEIGHT};


  public synchronized void paint(Graphics g)
  {
    names = HighscoreHandler.names;
    scores = HighscoreHandler.values;
	bg.paint(g);
    // Semi-transparent dark layer over the background
    DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, 0x88000000);
    g.setColor(255,255,255);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

    String highscore = (Language.get("Highscore").toUpperCase());
    // Centres the title horizontally: on a 176-pixel-wide screen a 60-pixel title starts at x =
    // 58.
    int position = ((getWidth() - g.getFont().stringWidth(highscore)) / 2);
    g.drawString(highscore, position, 10, Graphics.TOP | Graphics.LEFT);
	
    int yPos = SCORE_START_POS;
    // The loop is bounded by names, so scores must hold at least as many entries.
    for (int i = 0; i < names.length; i++)
    {
      int stringWidth = g.getFont().stringWidth(scores[i]);
      // The two getWidth terms cancel, leaving SCORE_RIGHT_BREAK minus the text width, so every
      // score ends at x = 80; a 24-pixel score starts at x = 56.
      position = getWidth() - (getWidth() - SCORE_RIGHT_BREAK) - stringWidth;
      g.drawString(scores[i], position, yPos, Graphics.TOP | Graphics.LEFT);
      g.drawString(names[i], NAMES_LEFT_START, yPos, Graphics.TOP | Graphics.LEFT);

      yPos += g.getFont().getHeight() + SCORES_YSPACE;
    }

	 // Draw back softkey label 	 
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    g.setFont(font);
    final int spaceY = 3;
    int fillHeight = g.getFont().getHeight() - spaceY;
    // The bar is filled in the white still set for the text and is font height plus 2 pixels tall;
    // with a 20-pixel font it covers the bottom 22 pixels, and the label top sits 19 pixels above
    // the bottom edge.
    g.fillRect(0, getHeight() - (fillHeight + spaceY + 2), getWidth(), fillHeight + spaceY + 2);
    g.setColor(0, 0, 0);
    String rightSoftKeyLabel = (Language.get("Back"));
    // Right-aligns the label 2 pixels from the right edge, above the right softkey.
    position = getWidth() - g.getFont().stringWidth(rightSoftKeyLabel) - 2;
    g.drawString(rightSoftKeyLabel, position, getHeight() - (fillHeight + 2), Graphics.TOP | Graphics.LEFT);
  }

  protected synchronized void keyPressed(int key)
  {
    if (HugoInTheSnow.checkKey(key, HugoInTheSnow.KEY_RIGHT_SOFTKEY) || HugoInTheSnow.checkKey(key, HugoInTheSnow.KEY_ENTER))
    	Display.getDisplay(midlet).setCurrent(owner);
  }
}
