/*
 * Plays the opening sequence on a full-screen canvas. A publisher image and then two splash
 * sprites are each shown for 1.5 seconds. Then a head sprite slides in over the background, may
 * knock and blink, and shows a speech bubble with word-wrapped, centred text that the up and down
 * keys scroll. run drives a loop that sets sprite state and requests a repaint every 50 ms, while
 * paint draws that state and also advances curFrame, so the animation moves only as frames are
 * painted. Key handlers set the running and scroll flags that run polls, and confirming ends the
 * loop so the head slides back out.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Intro extends FullCanvas {

	/**
	 * Two splash sprites shown in turn; splashState picks the one painted, and any value at or
	 * past the array length makes paint draw the scene instead.
	 */
	private Sprite splash[] = new Sprite[2];
	private int splashState = 0;

	private Sprite hugoBlink;
	private Sprite hugoBubble;
	private Sprite hugoKnock;
	private Sprite hugo;
	private Sprite scrollArrow;
	/**
	 * Animation clock: paint adds frameDirection to it on every painted frame, and run reads it to
	 * pick head position, blink and knock state.
	 */
	private int curFrame;

	// Scrolling
	private int scrollOffset = 0;
	/**
	 * Scrolling runs from -maxScrollOffset up to minScrollOffset (0); with 6 lines of a 15 px
	 * font, max is 6*15-75=15, so scrollOffset goes from -15 to 0.
	 */
	private int minScrollOffset;
	private int maxScrollOffset;

	// Frameindexes for the face easing in or out
	private static final int headEaseInOut[] = { 0, 0, 0, 0, 0, 0, 0, 30, 60, 83, 95, 100, 100 };

	// Different states of the head
	private static final int headSlideXOut = 110;
	private static final int headSlideXIn = 77;

	private static final int headSlideYOut = 209;
	private static final int headSlideYIn = 96;

	// Framenumber for when to blink
	private int blinkStart = -100;
	/**
	 * blinkStart starts far below zero, so the blink window of blinkStart to blinkStart+2 covers
	 * no frame until run sets it.
	 */
	private static final int blinkLength = 3;

	// Animation for the bank
	private static final int knockframes[] = new int[] {
			-2, -1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, -1, -2
	};
	// Soundeffect when we hit the bank
	private Sound knockSound;
	/**
	 * Lets the knock sound play once per run of 1 entries in knockframes; any other entry re-arms
	 * it, so the two runs give two knocks.
	 */
	private boolean knockSoundOk = true;

	// Active?
	private int frameDirection; // 1 to go forwards, -1 to go away
	/**
	 * Stays false while run lays out the text, so paint draws nothing until there is state to
	 * show.
	 */
	private boolean initialized = false;
	private boolean running;

	// For the bubble with text
	private int bubbleTextX = 14;
	private int bubbleTextY = 103;
	private int bubbleTextWidth = 60;
	private int bubbleTextHeight = 75;
	private String bubbleText;
	private String[] bubbleTextTokens;
	private int[] bubbleTextTokensX;
	private int[] bubbleTextTokensWidth;
	private int[] bubbleTextTokensY;
	private int textLines;
	private boolean scrollUp = false;
	private boolean scrollDown = false;
	private Sprite bg;

	// For showing status
	private boolean gamePaintMode;
	/**
	 * When gamePaintMode is on, run requests repaints through this game instead of this canvas.
	 */
	private Game game;

	// For publisher
	private Image publisher;
	private boolean firstRun = true;

	public Intro() {
		try {
			// If the image cannot be loaded, publisher stays null and the publisher screen is
			// skipped by both run and paint.
			publisher = Image.createImage("/res/publisher.png");
		} catch (Exception e) {
			publisher = null;
		}
		try {
			// Load failures here are swallowed; the sprites below are loaded without a guard.
			splash[0] = Setup.getSprite("itesplash.kspr");
			splash[1] = Setup.getSprite("kiloosplash.kspr");
			bg = HugoInTheSnow.bg;
		} catch (Exception e) {
		}
		scrollArrow = Setup.getSprite("introArrow.kspr");
		hugoBlink = Setup.getSprite("introBlink.kspr");
		// Blink and bubble sprites have fixed positions and start hidden; run toggles their
		// visibility each frame.
		hugoBlink.setPosition(107, 138);
		hugoBlink.setVisible(false);
		hugoKnock = Setup.getSprite("introBank.kspr");
		hugoKnock.setVisible(false);
		hugoBubble = Setup.getSprite("introBubble.kspr");
		hugoBubble.setPosition(0, 76);
		hugoBubble.setVisible(false);
		hugo = Setup.getSprite("introHugo.kspr");
		knockSound = Setup.loadWave("/res/bank.wav", 1590);
		this.curFrame = 0;
		blinkStart = -100;

	}

	/**
	 * Draws one of three screens: the publisher image centred on white, the current splash sprite
	 * centred on white, or the scene with bubble text. Returns early while initialized is false.
	 */
	public synchronized void paint(Graphics g) {
		if (!initialized)
			return;

		if (publisher != null) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(publisher, (getWidth() - publisher.getWidth()) / 2, (getHeight() - publisher.getHeight())
					/ 2, Graphics.TOP | Graphics.LEFT);
		} else if (splash != null && splashState < splash.length) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				splash[splashState].setPosition((getWidth() - splash[splashState].getWidth()) / 2, (getHeight() - splash[splashState].getHeight()) / 2);
				splash[splashState].paint(g);
		}

		else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());

			// Background
			g.setClip(0, 0, HugoInTheSnow.bg.getWidth(), HugoInTheSnow.bg.getHeight());
			// Centres the background vertically; everything drawn after this is offset by the same
			// amount.
			g.translate(0, (getHeight() - HugoInTheSnow.bg.getHeight()) / 2);
			bg.paint(g);
			hugo.paint(g);
			hugoBlink.paint(g);
			hugoKnock.paint(g);
			hugoBubble.paint(g);
			if (hugoBubble.isVisible()) {

				g.setFont(HugoInTheSnow.getFontSmall());
				// The clip reaches 10 px above and below the text box, so lines fade out just
				// outside it instead of being cut at the edge.
				g.setClip(0, bubbleTextY - 10, HugoInTheSnow.SCREENWIDTH, bubbleTextHeight + 20);
				for (int i = 0; i < bubbleTextTokens.length; i++) {
					int y = bubbleTextTokensY[i] + scrollOffset;
					g.setColor(0, 0, 0);
					if (y < 0) {
						y += 10;
						if (y <= 0)
							y = 0;

						y = 10 - y;
						g.setColor(y * 255 / 10, y * 255 / 10, y * 255 / 10);
					}
					// Lines in the bottom 10 px fade the same way: y=70 gives 70-65=5, grey 127,
					// and it is white from y=75.
					if (y > (bubbleTextHeight - 10)) {
						y = y - (bubbleTextHeight - 10);
						if (y <= 0)
							y = 0;
						if (y > 10)
							y = 10;
						g.setColor(y * 255 / 10, y * 255 / 10, y * 255 / 10);
					}
					g.drawString(bubbleTextTokens[i], bubbleTextX + bubbleTextTokensX[i], bubbleTextY
							+ bubbleTextTokensY[i] + scrollOffset, Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, HugoInTheSnow.SCREENWIDTH, HugoInTheSnow.SCREENHEIGHT);

				// Arrows appear only when the text is taller than the box: frame 0 below it while
				// more text lies below, and frame 1 above it once the text has been scrolled down.
				if (textLines * HugoInTheSnow.getFontSmall().getHeight() > bubbleTextHeight) {
					scrollArrow.setFrame(0);
					scrollArrow.setPosition(bubbleTextX + (bubbleTextWidth - scrollArrow.width) / 2, bubbleTextY
							+ bubbleTextHeight + 2 + 7);
					if (scrollOffset > -maxScrollOffset)
						scrollArrow.paint(g);
					scrollArrow.setFrame(1);
					scrollArrow.setPosition(bubbleTextX + (bubbleTextWidth - scrollArrow.width) / 2, bubbleTextY
							- scrollArrow.height - 2 - 7);
					if (scrollOffset < minScrollOffset)
						scrollArrow.paint(g);
				}
			}

			// This is the only place curFrame changes, so run's entry and exit animations advance
			// one step per painted frame.
			curFrame += frameDirection;
			// On the first slide-out, the frame that brings curFrame to 0 darkens the screen with
			// a half-transparent black layer (alpha 0x88) and draws PleaseWait, first in black 1
			// px lower and then in white on top.
			if ((curFrame <= 0) && firstRun) {

				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				// Translucent dark overlay over the whole screen
				int bgX = 0;
				int bgY = 0;
				int bgWidth = HugoInTheSnow.SCREENWIDTH;
				int bgHeight = HugoInTheSnow.SCREENHEIGHT;
				int xPoints[] = { bgX, bgX + bgWidth, bgX + bgWidth, bgX };
				int yPoints[] = { bgY, bgY, bgY + bgHeight, bgY + bgHeight };

				dg.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x88 << 24);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
				g.setColor(0, 0, 0);
				g.drawString(Language.get("PleaseWait"), (177 - g.getFont().stringWidth(Language.get("PleaseWait"))) / 2, 1 + ((HugoInTheSnow.SCREENHEIGHT - g.getFont().getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(Language.get("PleaseWait"), (HugoInTheSnow.SCREENWIDTH - g.getFont().stringWidth(Language.get("PleaseWait"))) / 2, (HugoInTheSnow.SCREENHEIGHT - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}

		}
	}

	/**
	 * Drops the splash sprites; after this, run skips both the splash and publisher screens,
	 * because that block requires splash.
	 */
	public void destroy() {
		for (int i = 0; i < splash.length; i++) {
			splash[i] = null;
		}
		splash = null;
		System.gc();

	}

	public void setGame(Game game) {
		this.game = game;
	}

	public void setGamePaintMode(boolean on) {
		gamePaintMode = on;
	}

	/**
	 * Blocks until keyPressed clears running. It shows the intro screens, lays out the text,
	 * slides the head in, loops at 50 ms per tick, then slides the head out; text must not be
	 * null.
	 */
	public void run(String text, boolean doKnock) {

		// Show the splash and publisher screen
		if (splash != null) {
			// Show publisher screen
			if (publisher != null) {
				initialized = true;
				repaint();
				try {
					Thread.sleep(1500);
				} catch (Exception e) {
				}
			}
			// Cleared so that the publisher screen is shown only once.
			publisher = null;

			for (int i = 0; i < splash.length; i++) {
				initialized = true;
				splashState = i;
				if (!gamePaintMode)
					repaint();
				else
					game.repaint();
				try {
					Thread.sleep(1500);
				} catch (Exception e) {
				}
			}
		}
		initialized = false;
		// Moves splashState past the splash array so that paint draws the scene.
		splashState = Integer.MAX_VALUE;

		int newTimerTicks = 50;		

		// Prepare the textbox
		textLines = 0;
		// Words are split at spaces and each keeps its trailing space; the count is spaces plus
		// one, so "a b  c" gives 4 tokens, one of them a lone space.
		int tokens = 0;
		String tokenize = text;
		for (int i = 0; i < tokenize.length(); i++) {
			if (tokenize.charAt(i) == ' ') {
				tokens++;
			}
		}
		tokens++;
		bubbleTextTokens = new String[tokens];
		bubbleTextTokensX = new int[tokens];
		bubbleTextTokensWidth = new int[tokens];
		bubbleTextTokensY = new int[tokens];
		int currentToken = 0;
		String currentWord = "";
		for (int i = 0; i < tokenize.length(); i++) {
			currentWord = currentWord + tokenize.charAt(i);
			if (tokenize.charAt(i) == ' ') {
				bubbleTextTokens[currentToken++] = currentWord;
				currentWord = "";
			}
		}
		bubbleTextTokens[currentToken++] = currentWord;
		int x = 0;
		int y = 0;

		Font f = HugoInTheSnow.getFontSmall();
		for (int i = 0; i < bubbleTextTokens.length; i++) {
			// Greedy wrap: a word that would pass the 60 px width moves to a new line.
			if (x + f.stringWidth(bubbleTextTokens[i]) > bubbleTextWidth) {
				x = 0;
				y += f.getHeight();
			}
			bubbleTextTokensX[i] = x;
			bubbleTextTokensY[i] = y;
			bubbleTextTokensWidth[i] = f.stringWidth(bubbleTextTokens[i]);

			x += f.stringWidth(bubbleTextTokens[i]);
		}

		// Justify the text
		int linePixelSize;
		int nextTok = 0;
		while (nextTok < bubbleTextTokens.length) {
			// Check the number of pixels of text
			int start = nextTok;
			int end = nextTok;
			// Collects the tokens that share this line's y; nextTok then points at the first token
			// of the next line.
			while (bubbleTextTokensY[nextTok] == bubbleTextTokensY[start]) {
				nextTok++;
				if (nextTok >= bubbleTextTokens.length) {
					nextTok = bubbleTextTokens.length;
					break;
				}
			}
			end = nextTok;
			linePixelSize = 0;
			for (int i = start; i < end; i++) {
				linePixelSize += bubbleTextTokensWidth[i];
			}
			// Centres each line, trailing spaces included: widths 20 and 18 add (60-38)/2=11 px to
			// each x.
			for (int i = start; i < end; i++) {
				bubbleTextTokensX[i] += (bubbleTextWidth - linePixelSize) / 2;
			}
			textLines++;
		}

		minScrollOffset = 0;
		// Negative when the text fits, and keyPressed then ignores the scroll keys.
		maxScrollOffset = textLines * HugoInTheSnow.getFontSmall().getHeight() - bubbleTextHeight;
		scrollOffset = 0;

		curFrame = 0;
		frameDirection = 1;
		running = true;

		while (running) {
			hugo.setVisible(true);
			if ((curFrame < headEaseInOut.length) && (curFrame >= 0)) {

				// Interpolates between the out and in positions by the table percentage; at
				// curFrame 8 (30%), x=110+(-33*30)/100=101 and y=209+(-113*30)/100=176.
				hugo.setPosition(headSlideXOut + (headSlideXIn - headSlideXOut) * headEaseInOut[curFrame] / 100,
						headSlideYOut + (headSlideYIn - headSlideYOut) * headEaseInOut[curFrame] / 100);
			} else {
				hugo.setPosition(headSlideXIn, headSlideYIn);
				// Without a knock, the bubble appears as soon as the head has arrived.
				if (!doKnock)
					hugoBubble.setVisible(true);
			}

			if (doKnock) {
				// Blinks at curFrame 26 and 40, each for blinkLength frames.
				if (curFrame == (headEaseInOut.length + 13) || curFrame == (headEaseInOut.length + 27)) {
					blinkStart = curFrame;
				}
				hugoBlink.setVisible(false);
				if (curFrame >= blinkStart && curFrame < (blinkStart + blinkLength)) {
					hugoBlink.setVisible(true);
				}

				// The knock covers curFrame 60 to 82; the bubble opens 20 frames after it ends,
				// from curFrame 103.
				int knockFrame = curFrame - headEaseInOut.length - 47;
				if (knockFrame >= knockframes.length + 20) {
					hugoBubble.setVisible(true);
				}

				hugoKnock.setVisible(false);
				if (knockFrame >= 0 && knockFrame < knockframes.length) {
					hugoKnock.setVisible(true);
					// Values -2, -1 and 0 move the closed sprite up through three heights; 1
					// switches to frame 1 at a shifted spot and plays the sound on the first frame
					// of each run.
					if (knockframes[knockFrame] == -2) {
						hugoKnock.setFrame(0);
						hugoKnock.setPosition(81, 191);
						knockSoundOk = true;
					} else if (knockframes[knockFrame] == -1) {
						hugoKnock.setFrame(0);
						hugoKnock.setPosition(81, 171);
						knockSoundOk = true;
					} else if (knockframes[knockFrame] == 0) {
						hugoKnock.setFrame(0);
						hugoKnock.setPosition(81, 161);
						knockSoundOk = true;
					} else if (knockframes[knockFrame] == 1) {
						hugoKnock.setFrame(1);
						hugoKnock.setPosition(70, 152);
						if (knockSoundOk) {
							try {
								Setup.playSound(knockSound);
							} catch (Exception e) {
							}
							knockSoundOk = false;
						}
					}
				}
			}

			initialized = true;
			if (!gamePaintMode)
				repaint();
			else {
				game.repaint();

			}

			
			try {
				Thread.sleep(newTimerTicks);
			} catch (Exception e) {
			}

			// Scroll flags set by the key handlers move the text 3 px per tick, clamped to the
			// range computed above.
			if (scrollUp) {
				scrollOffset += 3;
				if (scrollOffset > minScrollOffset)
					scrollOffset = minScrollOffset;
			}
			if (scrollDown) {
				scrollOffset -= 3;
				if (scrollOffset < -maxScrollOffset)
					scrollOffset = -maxScrollOffset;
			}

		}
		hugoKnock.setVisible(false);
		hugoBubble.setVisible(false);
		hugoBlink.setVisible(false);

		frameDirection = -1;

		// The exit runs the ease table backwards; paint decrements curFrame, so this loop ends
		// once a painted frame brings it to 0.
		curFrame = headEaseInOut.length - 1;
		while (curFrame > 0) {
			hugo.setPosition(headSlideXOut + (headSlideXIn - headSlideXOut) * headEaseInOut[curFrame] / 100,
					headSlideYOut + (headSlideYIn - headSlideYOut) * headEaseInOut[curFrame] / 100);
			if (!gamePaintMode)
				repaint();
			else 
				game.repaint();

			try {
				Thread.sleep(newTimerTicks);					
			} catch (Exception e) {
			}
		}

		// Later runs skip the PleaseWait overlay.
		firstRun = false;

	}

	/**
	 * Releasing up or down stops scrolling in both directions.
	 */
	protected synchronized void keyReleased(int keyCode) {
		if (HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_UP)) {
			scrollUp = false;
			scrollDown = false;
		}
		if (HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_DOWN)) {
			scrollUp = false;
			scrollDown = false;
		}
	}

	protected synchronized void keyPressed(int keyCode) {

		// The confirm or left soft key ends run's main loop.
		if (HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_LEFT_SOFTKEY)
				|| HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_ENTER)) {
			running = false;
		}

		// Scroll keys act only when the text is taller than the box.
		if (textLines * HugoInTheSnow.getFontSmall().getHeight() > bubbleTextHeight) {
			if (HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_UP)) {
				scrollUp = true;
				scrollDown = false;
			}
			if (HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_DOWN)) {
				scrollUp = false;
				scrollDown = true;
			}
		}
	}
}
