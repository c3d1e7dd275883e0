/*
 * Runs a snowball-throwing game on a Nokia full-screen canvas. The player steers a crosshair and
 * throws balls from a pyramid at a flying figure called Scylla, scoring by reaction time and
 * earning bonus balls. run() loops every 30 ms: it moves the crosshair, commits pending changes
 * for three state machines (game, Scylla, throw), moves Scylla, positions sprites and calls
 * repaint; paint() draws the sprites and advances the shared frame counter. Each set*State call
 * only records a pending state due on the next frame, and the advance* methods commit it under
 * guards that keep the three machines in step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Key events and painting go to the Intro object while intro mode is on; otherwise this canvas
 * handles them.
 */
public class Game extends FullCanvas {

	private boolean m_bSndBallHitScyllaPlayed;
	
	private boolean m_bSndBallScyllaHitGroundPlayed = false;
	
	private static final int GAME_INVALID = -1;		/* initial state and between states 			*/
	private static final int GAME_PLAY    = 0;		/* normal game state							*/
	private static final int GAME_BONUSBALLS = 1;	/* bonus balls added to the pyramid				*/
	private static final int GAME_ENDGAME = 2;		/* no more balls, then end						*/
	
	private int gameState;	/* current game state */
	private int gameStart;  /* frame number where current game state began */
	/**
	 * Pending game state and the earliest frame it may take effect; GAME_INVALID here means
	 * nothing is pending.
	 */
	private int gameNew;    /* new state we're about to transition to */
	private int gameNewFrame; /* frame we're about to transition at */
	
	private static final int THROW_INVALID = -1;	/* initial state and between states */
	private static final int THROW_READY   = 0;		/* player can throw					*/
	private static final int THROW_THROW   = 1;		/* ball in flight					*/
	private static final int THROW_HIT     = 2;		/* ball hit Scylla					*/
	private static final int THROW_WAIT	   = 3;		/* throwing blocked					*/
	
	private int throwState;			// current throw state
	private int throwStateStart;	// frame where current throw state began
	private int throwStateNew;		// new throw state about to transition to
	private int throwStateNewFrame;	// frame where about to transition at
	private boolean throwStateHitChecked;	// if THROW_THROW, whether we've checked for hit
	/**
	 * Value of HugoInTheSnow.getTime() when the throw last became ready; scoreHit is given the
	 * time elapsed since then.
	 */
	private long throwStateReadyTime;
	
	private int lastMoveX;
	private int lastMoveY;
	/* throw target coordinates */
	private int lastThrowX;
	private int lastThrowY;
	
	private static final int SCYLLA_INVALID = -1;	/* initial state and between states */
	private static final int SCYLLA_WAIT    =  0;	/* waiting					*/
	private static final int SCYLLA_FLYING  =  1;	/* flying					*/
	private static final int SCYLLA_BALLHIT =  2; 	/* hit by ball				*/
	private static final int SCYLLA_DROPPING = 3;	/* falling after a hit		*/
	private static final int SCYLLA_HITGROUND = 4;   /* landed on the ground	*/
	
	private int scyllaState;
	private int scyllaStateStart;
	private int scyllaStateNew;
	private int scyllaStateNewFrame;
	private int scyllaX;	
	/**
	 * Stored in hundredths of a pixel, so scyllaY/100 is the screen row; scyllaX is in whole
	 * pixels.
	 */
	private int scyllaY;
	/**
	 * Both vectors are in hundredths of a pixel per frame; at a speed of 200 Scylla moves 2 px per
	 * frame.
	 */
	private int scyllaVectorX;		/* only used when flying 	*/
	private int scyllaVectorY;
	/**
	 * Last frame in which moveScylla ran, so Scylla moves at most once per value of curFrame even
	 * if the loop runs several times between paints.
	 */
	private int scyllaLastMoveFrame;
	
	/**
	 * Horizontal cruising speed in hundredths of a pixel per frame; adjustSSBaseSpeeds raises it
	 * at each new flight and reset() restores it.
	 */
	private int BASESPEEDX = 200;
	private int BASESPEEDY = 10;
	/**
	 * When set, Scylla is pushed at a fixed vertical speed back toward rows 80 to 120 instead of
	 * drifting randomly.
	 */
	private boolean m_bDampenYOsc;
	
	private static final int MOVE_LEFT = 0;
	private static final int MOVE_RIGHT = 1;
	private static final int MOVE_TURNLEFT = 2;
	private static final int MOVE_TURNRIGHT = 3;
	
	private int scyllaMove;
	
	private int ballsAvail;		// balls left to throw
	
	/**
	 * Matches the 15 pyramid sprites and the 5+4+3+2+1 slots that ballToPyramid can place.
	 */
	private int MAXBALLSAVAIL = 15;
	
	private int score;
	/**
	 * Score at which the next bonus round is granted; it rises by 2000 after each round.
	 */
	private int nextBonus;
	private int bonusBalls;	
	
	private static final int SCOREDIFFBASE = 4000;
	/**
	 * Value is -1 while no bonus ball is falling; otherwise it is the count of frames since the
	 * bonus state began at the moment the current drop started.
	 */
	int m_iBAStart;     // when bonus ball adding started
	
	private int BALLAVAILBASEX = 10;
	private int BALLAVAILBASEY = 190;
	
	private int BALLAVAILSHIFTX = 9;
	private int BALLAVAILSHIFTY = 8;
	
	/**
	 * Number of frames a released ball takes to reach the crosshair target.
	 */
	private int TIMETOTARGET = 15;
	
	private int BALLSTARTX = 110;
	private int BALLSTARTY = 193;
	
	/* animation state */
	public boolean running;	
	/* sprites */
	private Sprite bg;
	private Sprite filter = null;
	private Sprite hex = new Sprite();
	private Sprite snowballSprite = new Sprite();
	private Sprite aim = null;
	private Sprite snowBallsplat = null;
	private Sprite[] pyramidBalls = new Sprite[15];
	private Sprite[] points = new Sprite[6];
	private Sprite hexFall = null;
	private Sprite groundSplat = null;
	private Sprite handFwdLft = null;
	private Sprite handHoejre = null;
	private Sprite handTilbage = null;
	private Sprite hugoFront = null;
	private boolean initialized;
	
	
	/**
	 * Advanced only by paint(), so all frame-based timing follows actual repaints rather than loop
	 * iterations.
	 */
	public static int curFrame; /* frame counter */

	private Random random = new Random(System.currentTimeMillis());

	/**
	 * The mask keeps the result in 0..1023 even when Math.abs returns a negative value, so
	 * comparisons such as random() < 512 are even odds.
	 */
	public int random() {
		return Math.abs(random.nextInt()) & 0x3ff;
	}
	
	/**
	 * Draws a white screen until the constructor finishes, and delegates to the intro while it is
	 * active. The draw order sets the layering: background, Scylla, ball, splats, crosshair, Hugo,
	 * hands, pyramid, score, then the pause overlay.
	 */
	public void paint(Graphics g) {
		g.setClip(0, 0, HugoInTheSnow.SCREENWIDTH, HugoInTheSnow.SCREENHEIGHT);
		
		if(!initialized) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, HugoInTheSnow.SCREENWIDTH, HugoInTheSnow.SCREENHEIGHT);
			return;
		}
		
		if(introMode) {
			intro.paint(g);
			return;
		}
		
		// bg
		bg.paint(g);
		
		// Scylla
		hex.paint(g);
		
		// falling Scylla
		hexFall.paint(g);
		
		// snow snowBall
		snowballSprite.paint(g);
		
		// snow snowBall hit on hex splat
		snowBallsplat.paint(g);
		
		// Scylla ground splat
		groundSplat.paint(g);
		
		// aiming crosshair
		if(throwState!=THROW_THROW && scyllaState!=SCYLLA_DROPPING && scyllaState!=SCYLLA_HITGROUND && gameState!=GAME_BONUSBALLS && !gamePaused) {
			// The crosshair is hidden while a ball is in flight, while Scylla falls or lies on the
			// ground, during bonus balls and while paused.
			aim.paint(g);
		}	
		
		// Hugo front
		hugoFront.paint(g);
		
		// hands
		handFwdLft.paint(g);
		handHoejre.paint(g);
		handTilbage.paint(g);		
		
		// dem balls
		for(int i = -1; i < ballsAvail; i++) {
			// index -1 only serves to draw the first bonus ball
			if(gameState!=GAME_ENDGAME && i != -1) {
				pyramidBalls[i].paint(g);
			}
			// i is current ball, draw i+1 when in bonus balls game state
			if(gameState==GAME_BONUSBALLS) {
				// During bonus balls, slot ballsAvail (the ball still falling) is also drawn. The
				// bound keeps i+1 inside the 15-sprite array.
				if(i < MAXBALLSAVAIL-1) {
					pyramidBalls[i+1].paint(g);
				}
			}
		}
		
		
		// scores
		int p = 10;
		// Digit sprites run right to left from index 5. For score 1234, p=10 gives 4 at index 5,
		// p=100 gives 34/10=3 at index 4, and so on. A digit becomes visible once the score
		// reaches its place value, and index 5 is never hidden, so a score of 0 shows a single 0.
		int score = this.score;
		for(int i = 5; i >= 0; i--, p*=10) {	
			int curDigit = (score%p)/(p/10);
			if(score/(p/10) > 0) points[i].setVisible(true);
			points[i].setFrame(curDigit);
			points[i].paint(g);
		} 
		
		// Paused ?
		if(gamePaused) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			// Covers the whole screen with the colour 0x88000000, black with an alpha of 0x88, so
			// the game stays faintly visible behind the pause text.
			dg.fillPolygon(xPoints, 0, yPoints, 0, 4, 0x88000000);
			
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			// The label is drawn one pixel down and right in the current colour, then in white on
			// top, which gives it a shadow.
			g.drawString(Language.get("Pause"), 1 + (HugoInTheSnow.SCREENWIDTH-g.getFont().stringWidth(Language.get("Pause")))/2, 1+(HugoInTheSnow.SCREENHEIGHT-g.getFont().getHeight())/2, Graphics.TOP|Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(Language.get("Pause"), (HugoInTheSnow.SCREENWIDTH-g.getFont().stringWidth(Language.get("Pause")))/2, (HugoInTheSnow.SCREENHEIGHT-g.getFont().getHeight())/2, Graphics.TOP|Graphics.LEFT);
			
			int fh = g.getFont().getHeight();
			// Colour is still white here, so this draws a white bar along the bottom for the black
			// Quit and Back labels.
			g.fillRect(0, getHeight()-fh-5, getWidth(), fh+5);
			
			g.setColor(0,0,0);
			g.drawString(Language.get("Quit"), 2, HugoInTheSnow.SCREENHEIGHT-(fh+2), Graphics.TOP|Graphics.LEFT);
			g.drawString(Language.get("Back"), HugoInTheSnow.SCREENWIDTH-g.getFont().stringWidth(Language.get("Back")) - 2, HugoInTheSnow.SCREENHEIGHT-(fh+2), Graphics.TOP|Graphics.LEFT);
		}
		
		// Time stops while paused because every state timer compares against curFrame.
		if(!gamePaused)
			curFrame++;
	}
	
	private final int AIM_LEFT = 4;
	private final int AIM_RIGHT = 6;
	private final int AIM_UP_LEFT = 1;
	private final int AIM_UP = 8;
	private final int AIM_UP_RIGHT = 3;
	private final int AIM_DOWN = 2;
	private final int AIM_DOWN_LEFT = 7;
	private final int AIM_NONE = 0;
	private final int AIM_DOWN_RIGHT = 9;
	
	int aimdirection = AIM_NONE;
	private boolean gamePaused = false;
	private boolean soundEnabled = false;
	private Player throwSound;
	private Player scyllaHitSound;
	private Player scyllaGroundSound;
	private Player ballEnd1;
	private Player ballEnd2;
	private Player ballEnd3;
	
	private boolean introMode = false;
	private Intro intro;
	/**
	 * Releasing any key stops crosshair movement, even if a different direction key is still held.
	 */
	protected synchronized void keyReleased(int keyCode) {
		if(introMode) {
			intro.keyReleased(keyCode);
			return;
		}
		
		aimdirection = AIM_NONE;
	}
	
	/**
	 * Direction and number keys only set aimdirection; run() does the moving. A throw happens on
	 * any other key except the right softkey, and only while unpaused, in play and with the throw
	 * ready. The right softkey toggles pause, and the left softkey quits only while paused.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if(introMode) {
			intro.keyPressed(keyCode);
			return;
		}
		
		if(HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_LEFT)) {
			aimdirection = AIM_LEFT;
		} else if(HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_RIGHT)) {
			aimdirection = AIM_RIGHT;
		} else if(HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_UP)) {
			aimdirection = AIM_UP;
		} else if(HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_DOWN)) {
			aimdirection = AIM_DOWN;
		} else if(HugoInTheSnow.checkKey(keyCode, new int[] {Canvas.KEY_NUM1})) {
			aimdirection = AIM_UP_LEFT;
		} else if(HugoInTheSnow.checkKey(keyCode, new int[] {Canvas.KEY_NUM3})) {
			aimdirection = AIM_UP_RIGHT;
		} else if(HugoInTheSnow.checkKey(keyCode, new int[] {Canvas.KEY_NUM7})) {
			aimdirection = AIM_DOWN_LEFT;
		} else if(HugoInTheSnow.checkKey(keyCode, new int[] {Canvas.KEY_NUM9})) {
			aimdirection = AIM_DOWN_RIGHT;
		} else if(!gamePaused && gameState==Game.GAME_PLAY && throwState==Game.THROW_READY && !HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_RIGHT_SOFTKEY)) {			
			// throw snow balls
			/* horizontal target */
			lastThrowX = aim.getPositionX() + 12;
			/* vertical target */
			lastThrowY = aim.getPositionY() + 14;
			// The target is the crosshair position plus 12 and 14 pixels. Throwing also makes the
			// ball visible at once through setThrowState.
			setThrowState(THROW_THROW);
			try {
				// Stopping first lets the sound restart from the beginning. It plays only when the
				// stored "sounds" setting reads 0, and the catch also absorbs a null player.
				throwSound.stop();
				if(RMS.getAsInteger("sounds") == 0)
					throwSound.start();
			} catch(Exception e) {}
			
			// The ball is taken from the pyramid as soon as it is thrown; renderBallsAvail then
			// stops placing that slot.
			ballsAvail--;						
		} else if(!gamePaused && HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_RIGHT_SOFTKEY)) {										// Pause menu
			// run() freezes every update while this flag is set, but repaint still runs so the
			// overlay is drawn.
			gamePaused = true;
		} else if(gamePaused && HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_RIGHT_SOFTKEY)) {
			gamePaused = false;			
		} else if(gamePaused && HugoInTheSnow.checkKey(keyCode, HugoInTheSnow.KEY_LEFT_SOFTKEY)) {
			// Clearing running ends run()'s loop; callers can tell this exit from a game over
			// through isUserExit().
			userExit = true;
			try {
				throwSound.stop();
				scyllaHitSound.stop();
				scyllaGroundSound.stop();
			} catch(Exception e) {}
			running = false;			
		}
	}
	
	public int getScore() {
		return score;
	}

	/**
	 * Restarts for a new game. It hides the leading score digits, rewinds the frame counter,
	 * recentres the crosshair and restores both base speeds before initGameState.
	 */
	public void reset() {
		for(int i = 0; i < 6; i++) {
			if(i < 5)
				points[i].setVisible(false);
		}
		userExit = false;
		gamePaused = false;
		// Pending state changes scheduled against the old counter are overwritten by the request
		// calls in initGameState.
		curFrame = 0;
		
		scyllaStateStart = 1;
		aim.setPosition((getWidth()-aim.width)/2, (getHeight()-aim.height)/2);
		BASESPEEDX = 200;
		// This differs from the field's initial value of 10, so the first game after construction
		// has a smaller vertical wobble than later games.
		BASESPEEDY = 50;
		
		// Even odds of Scylla entering from the left edge at x=-50 moving right, or from x=280
		// moving left.
		if(random() < 512) {
			scyllaX = -50;
			scyllaVectorX = BASESPEEDX;
			scyllaMove = MOVE_RIGHT;
		} else {
			scyllaX = 280;
			scyllaVectorX = -BASESPEEDX;
			scyllaMove = MOVE_LEFT;
		}
		
		initGameState();
	}
	
	private boolean wasShown = false;
	
	private int xPoints[] = new int[] {0, HugoInTheSnow.SCREENWIDTH, HugoInTheSnow.SCREENWIDTH, 0};
	private int yPoints[] = new int[] {0, 0, HugoInTheSnow.SCREENHEIGHT, HugoInTheSnow.SCREENHEIGHT};
	
	
	private boolean userExit = false;
	/**
	 * Loads and prefetches a sound from the jar. Any failure is swallowed and null is returned;
	 * every later use of a player sits inside a try/catch, so a missing sound stays silent instead
	 * of failing.
	 */
	protected Player createSoundPlayer(String resource, String mime) {
		Player player = null;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), mime);
			player.prefetch();
		} catch(Exception e) {}
		return player;
	}
	
	public boolean isUserExit() {
		return userExit;
	}
	
	/**
	 * Loads the sounds and sprites. Every animated sprite starts hidden, and the crosshair is
	 * centred. The initialized flag is set last so paint() draws only a white screen until setup
	 * is complete.
	 */
	public Game() {
		throwSound = createSoundPlayer("/res/sfx/kast.wav", "audio/x-wav");
		scyllaHitSound = createSoundPlayer("/res/sfx/a-ram2.wav", "audio/x-wav");
		scyllaGroundSound = createSoundPlayer("/res/sfx/a-land.wav", "audio/x-wav");
		ballEnd1 = createSoundPlayer("/res/sfx/ballend1.wav", "audio/x-wav");
		ballEnd2 = createSoundPlayer("/res/sfx/ballend2.wav", "audio/x-wav");
		ballEnd3 = createSoundPlayer("/res/sfx/ballend3.wav", "audio/x-wav");
		
		
		try {
			bg = HugoInTheSnow.bg;
			filter = Setup.getSprite("filter.kspr");
		} catch(Exception e) {}		
		hex = Setup.getSprite("hex.kspr");
		hex.setVisible(false);
		
		hexFall = Setup.getSprite("hexFall.kspr");
		hexFall.setVisible(false);
		
		snowballSprite = Setup.getSprite("snebolde.kspr");
		snowballSprite.setVisible(false);
		
		snowBallsplat = Setup.getSprite("spof.kspr");
		snowBallsplat.setVisible(false);
		
		groundSplat = Setup.getSprite("splats.kspr");
		groundSplat.setVisible(false);
		
		
		handFwdLft = Setup.getSprite("haender.kspr");
		handFwdLft.setVisible(false);
		
		handHoejre = Setup.getSprite("handHoejre.kspr");
		handHoejre.setVisible(false);
		
		handTilbage = Setup.getSprite("handTilbage.kspr");
		handTilbage.setVisible(false);
		
		hugoFront = Setup.getSprite("bgplade.kspr");
		hugoFront.setPosition(0, 157);
		
		// The pyramid balls are copies of the thrown-ball sprite fixed on frame 3.
		for(int i = 0; i < pyramidBalls.length; i++) {
			pyramidBalls[i] = snowballSprite.getCopy();
			pyramidBalls[i].setFrame(3);
		}
		
		// Score digits are laid left to right from x=103 on row 3, each starting where the
		// previous one's width ends.
		int xx = 103;
		for(int i = 0; i < 6; i++) {
			points[i] = Setup.getSprite("points.kspr");
			points[i].setPosition(xx, 3);
			xx += points[i].getWidth();
			if(i < 5)
				points[i].setVisible(false);
		}
		
		snowballSprite.setPosition(BALLSTARTX, BALLSTARTY);
		
		aim = Setup.getSprite("sigtekorn.kspr");
		aim.setPosition((getWidth()-aim.width)/2, (getHeight()-aim.height)/2);
		initGameState();
		initialized = true;
	}
	
	/**
	 * Runs the game loop on the caller's thread until a quit or game over clears running. If the
	 * canvas was shown earlier and is now hidden, a right-softkey press is simulated on entry,
	 * which pauses the game.
	 */
	public void run() {
		running = true;
		if(!isShown() && wasShown && !gamePaused) {
			keyPressed(HugoInTheSnow.KEY_RIGHT_SOFTKEY[0]);
			wasShown = false;
		} else if(isShown() && !wasShown) 
			wasShown = true;
		while(running) {
			try {
				// A fixed 30 ms sleep paces the loop; repaint() is asynchronous, so several loop
				// passes may share one curFrame value.
				Thread.sleep(30);
			} catch(Exception e) {}			
			
			if(!gamePaused) {
				if(aimdirection != AIM_NONE) {
					switch(aimdirection) {
					case AIM_UP:
						// The bound is checked before the 4-pixel step, so the crosshair can end
						// one step outside the range: x from -4 to 160, y from -4 to 144.
						if(aim.getPositionY() >= 0) aim.setPosition(aim.getPositionX(), aim.getPositionY()-4);
						break;
					case AIM_DOWN:
						if(aim.getPositionY() <= 140) aim.setPosition(aim.getPositionX(), aim.getPositionY()+4);
						break;
					case AIM_LEFT:
						if(aim.getPositionX() >= 0) aim.setPosition(aim.getPositionX()-4, aim.getPositionY());
						break;
					case AIM_RIGHT:
						if(aim.getPositionX() <= 156) aim.setPosition(aim.getPositionX()+4, aim.getPositionY());
						break;
					case AIM_UP_LEFT:
						if(aim.getPositionX() >= 0 && aim.getPositionY() >= 0) aim.setPosition(aim.getPositionX()-4, aim.getPositionY()-4);
						break;
					case AIM_UP_RIGHT:
						if(aim.getPositionX() <= 156 && aim.getPositionY() >= 0) aim.setPosition(aim.getPositionX()+4, aim.getPositionY()-4);
						break;
					case AIM_DOWN_LEFT:
						if(aim.getPositionX() >= 0 && aim.getPositionY() <= 140) aim.setPosition(aim.getPositionX()-4, aim.getPositionY()+4);
						break;
					case AIM_DOWN_RIGHT:
						if(aim.getPositionX() <= 156 && aim.getPositionY() <= 140) aim.setPosition(aim.getPositionX()+4, aim.getPositionY()+4);
						break;
					default:
						break;
					}
				}
				
				// State changes are committed first so that movement and rendering in this pass
				// see the states for the current frame.
				checkStateSyncDeadlock();
				advanceGame();
				advanceScylla();
				advanceThrowState();
				moveScylla();
				renderScylla();
				renderThrowBall(HugoInTheSnow.getTime());
				renderThrowHand();
				renderBallsAvail();
			}
			repaint();
		}
	}
	
	/**
	 * Animates the thrown ball and the splat, tests for a hit when the ball arrives, and decides
	 * what follows a hit or a miss.
	 */
	private void renderThrowBall(long time) {
		
		int throwStateFrame = curFrame - throwStateStart;
		/* animate snowball state */
		if(throwState == THROW_HIT) {
			// On a hit the ball is hidden and the splat shows. It is positioned on Scylla only in
			// the first visible frame, then stays put while Scylla falls.
			if(throwStateFrame < 5) {
				/* show splat */
				snowballSprite.setVisible(false);
				// position the splat only once
				if(!snowBallsplat.isVisible()) 
					snowBallsplat.setPosition(scyllaX-13,scyllaY/100-10);
				snowBallsplat.setVisible(true);
			}
			// After 20 frames the splat ends and a ready throw is requested; advanceThrowState
			// turns that into THROW_WAIT if a game-over or bonus change is pending.
			if(throwStateFrame > 20) {
				// splat shown long enough
				setThrowState(THROW_READY);
				snowBallsplat.setVisible(false);
			}
		}
		
		if(throwState!=THROW_THROW) {
			return;
		}
		
		// The first three frames are the wind-up drawn by renderThrowHand; the ball leaves the
		// hand at t=0.
		int t = throwStateFrame - 3;
		if(t < 0) {
			// ball not yet released
			return;
		}
		
		// Horizontal motion is linear, from BALLSTARTX at t=0 to lastThrowX at t=15.
		int bx = BALLSTARTX + t * (lastThrowX-BALLSTARTX)/TIMETOTARGET;
		// Curve coefficient scaled by 100. For a target at y=73: 100*(73-193)=-12000, divided by
		// 15 twice gives -53 after truncation toward zero.
		int a = 100 * (lastThrowY-BALLSTARTY)/TIMETOTARGET/TIMETOTARGET;		
		
		// Parabola with its vertex at the target, so vertical speed drops to zero on arrival. With
		// a=-53 and t=0, by = 73 + 11925/100 = 73 + 119 = 192, close to the start row 193.
		int by = lastThrowY - a*(t-TIMETOTARGET)*(t-TIMETOTARGET)/100;
		// The animation frame rises from 0 at t=0 to 4 at t=15.
		int bf = 8*t/TIMETOTARGET/2;
		
		/* note sprites use upper left width/2 */
		int bxc = bx - 8;
		// Converts the ball centre to the sprite's top-left corner, assuming a 16-pixel ball.
		int byc = by - 8;
		
		snowballSprite.setFrame(bf);
		snowballSprite.setPosition(bxc, byc);
		
		// The hit test runs once, on the frame the ball reaches its target. The box is 26 pixels
		// wide and 24 high, centred on scyllaX and scyllaY/100, with open bounds.
		if(t==TIMETOTARGET && !throwStateHitChecked) {
			/* check for a hit when the snowball reaches its target */
			if((bx > scyllaX-13 && bx < scyllaX+13) && (by > scyllaY/100-12 && by < scyllaY/100+12)) {
				try {
					scyllaHitSound.stop();
					if(RMS.getAsInteger("sounds") == 0)
						scyllaHitSound.start();
				} catch(Exception e) {}
				// The three requests take effect next frame, so the throw still counts as
				// THROW_THROW for the rest of this pass.
				setScyllaState(SCYLLA_DROPPING); 
				setThrowState(THROW_HIT);
				scoreHit(time-throwStateReadyTime);
				snowballSprite.setVisible(false);
				// bonusBalls() also sets how many balls the coming bonus round will add.
				if(bonusBalls()) {
					setGameState(GAME_BONUSBALLS);				
				} else {
					if(ballsAvail <= 0) {
						setGameState(GAME_ENDGAME);
					} 
				}
			}
			throwStateHitChecked = true;
		}
		
		// Reached at t=23. By then a hit has already moved the throw to THROW_HIT, so this handles
		// misses.
		if(throwStateFrame > 25) {
			/* switch back ready */
			if(bonusBalls()) {
				setGameState(GAME_BONUSBALLS);				
				setThrowState(THROW_WAIT);
			} else {
				if(ballsAvail <= 0) {
					// no balls left: end the game
					setGameState(GAME_ENDGAME);
					// Requesting SCYLLA_INVALID clears any pending Scylla change, because
					// advanceScylla ignores it. Scylla keeps its current state, which lets
					// advanceGame's gate open once the throw is waiting.
					setScyllaState(SCYLLA_INVALID);
					setThrowState(THROW_WAIT);
				} else {
					setThrowState(THROW_READY);
					snowballSprite.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * Moves Scylla once per frame: sideways patrol with eased turns and a vertical random drift
	 * while flying, or a gravity fall after a hit.
	 */
	private void moveScylla() {
		if(curFrame <= scyllaLastMoveFrame) {
			return;
		}
		
		scyllaLastMoveFrame = curFrame;
		
		switch(scyllaState) {
		case SCYLLA_WAIT:
		case SCYLLA_BALLHIT:
			break;
			
		case SCYLLA_FLYING:
			
			switch(scyllaMove)
			{
			case MOVE_LEFT:
				// Moves by whole pixels; the vector is in hundredths, so at -200 that is 2 px left
				// per frame.
				scyllaX += scyllaVectorX/100;
				// Scylla turns at the left edge. Once the score exceeds 8000, it may also turn
				// early in the middle with odds of 20 in 1024 per frame.
				if(scyllaX <= 20 || (scyllaX < 136 && score > 8000 && random() < 20))
					scyllaMove = MOVE_TURNRIGHT;
				break;
			case MOVE_RIGHT:
				scyllaX += scyllaVectorX/100;
				if(scyllaX >= 156 || (scyllaX > 90 && score > 8000 && random() < 20))
					scyllaMove = MOVE_TURNLEFT;
				break;
			case MOVE_TURNLEFT:
				if(scyllaX > 160 && scyllaVectorX/100 > 0)
				{
					// If it has already passed x=160 while still moving right, it brakes four
					// times harder so it does not drift far off screen.
					scyllaVectorX -= BASESPEEDX/4;
				} else {
					// Normal braking is BASESPEEDX/14 plus 0 or 1 (random()/800). At speed 200
					// that is 14 or 15 per frame, so a full reversal from +200 to -200 takes about
					// 27 frames.
					scyllaVectorX -= BASESPEEDX/14+random()/800;
				}
				
				scyllaX += scyllaVectorX/100;
				// The turn ends once full speed is reached in the new direction.
				if(scyllaVectorX <= -BASESPEEDX) scyllaMove = MOVE_LEFT;
				break;
			
			case MOVE_TURNRIGHT:
				if(scyllaX < 20 && scyllaVectorX/100 < 0)
				{
					scyllaVectorX += BASESPEEDX/4;
				} else {
					scyllaVectorX += BASESPEEDX/14+random()/800;
				}
				
				scyllaX += scyllaVectorX/100;
				if(scyllaVectorX >= BASESPEEDX) scyllaMove = MOVE_RIGHT;
				break;				
			}
			
			// Leaving rows 30 to 150 switches to damped mode, which holds a steady 0.5 px per
			// frame toward the 80 to 120 band and then returns to free drift.
			if(scyllaY/100 > 150 || scyllaY/100 < 30)
				m_bDampenYOsc = true;
			
			if(m_bDampenYOsc)
			{
				if(scyllaY/100 > 120)
				{
					scyllaVectorY = -50;
				} else if(scyllaY/100 < 80)
				{
					scyllaVectorY = 50;
				} else {
					m_bDampenYOsc = false;
				}
			} else {
				if(scyllaY/100 > 165)
					scyllaVectorY -= BASESPEEDY*2;
				else if(scyllaY/100 > 150)
					scyllaVectorY -= BASESPEEDY/5;
				else if(scyllaY/100 < 50)
					scyllaVectorY += BASESPEEDY/5;
				
				// There is a 20-in-1024 chance per frame of a vertical kick. random()/900 is 0 or
				// 1, so the kick is exactly -BASESPEEDY or +BASESPEEDY.
				if(random() < 20)
					scyllaVectorY += BASESPEEDY*2*(random()/900)-BASESPEEDY;
			}
			
			scyllaY += scyllaVectorY;
						
			break;
			/*** COLLIDE ***/
		case SCYLLA_DROPPING:
			// The fall starts with the vertical speed Scylla had when hit. Gravity adds 100 (1 px
			// per frame) each frame, and the horizontal vector is zeroed when DROPPING is
			// committed.
			scyllaY += scyllaVectorY;
			scyllaVectorY += 100;

			// The ground is at row 160 right of x=100 and row 180 elsewhere, matching the two
			// splat heights in renderScylla.
			if( (scyllaY/100 > 160 && scyllaX > 100) ||
				(scyllaY/100 > 180))
			{
				try {
					scyllaHitSound.stop();
					scyllaGroundSound.stop();
					if(RMS.getAsInteger("sounds") == 0)
						scyllaGroundSound.start();
				} catch(Exception e) {}
				setScyllaState(SCYLLA_HITGROUND);
			}
			break;
		}
	}
		
	/**
	 * Chooses Scylla's sprite frames and positions for the current state. In the ground state it
	 * also times the splat and schedules the next flight after 40 frames.
	 */
	private void renderScylla() {
		final int scyllaStateFrame = curFrame - scyllaStateStart; 
	
		// offsets

		int ssXO = 0;
		int ssYO = 0;
				
		render:
		switch(scyllaState) {
		case SCYLLA_FLYING:
			hex.setVisible(true);
			switch(scyllaMove)
			{
			case MOVE_LEFT:
				hex.setFrame(3);
			case MOVE_RIGHT:
				hex.setFrame(2);
				break;
				
			case MOVE_TURNLEFT:

				break;
				
			// While turning right the frame follows the actual speed: above 70 (vector/10 > 7)
			// facing right, below -70 facing left, otherwise frame 0. The labelled break skips the
			// shared speed-based choice below.
			case MOVE_TURNRIGHT:
				if(scyllaVectorX/10 > 7)
				{
					hex.setFrame(2);					
				}
				else if(scyllaVectorX/10 < -7)
				{
					hex.setFrame(3);
				} else {
					hex.setFrame(0);
				}
				
				ssXO = 20;
				ssYO = 12;
				break render;
			}
			
			// pick frame from horizontal speed

			if(scyllaVectorX/10 > 7)
			{
				hex.setFrame(2);					
			}
			else if(scyllaVectorX/10 < -7)
			{
				hex.setFrame(3);
			} else {
				hex.setFrame(1);
			}
			
			// Offsets place the sprite so that scyllaX and scyllaY/100 sit near its centre, as the
			// hit box in renderThrowBall assumes.
			ssXO = 20;
			ssYO = 12;
			
			break;		

		/*** COLLIDE ***/
		case SCYLLA_DROPPING:
			hex.setVisible(false);
			if(!m_bSndBallHitScyllaPlayed)
			{						
				m_bSndBallHitScyllaPlayed = true;
			}
			
			// The falling sprite faces left (frame 0) when Scylla was heading or turning left,
			// otherwise right (frame 1).
			if(scyllaMove == MOVE_LEFT || scyllaMove == MOVE_TURNRIGHT)
			{
				hexFall.setFrame(0);
				hexFall.setVisible(true);
				ssXO = 12;
				ssYO = 20;
				hexFall.setPosition(scyllaX - 10, scyllaY/100);
			} else {
				hexFall.setFrame(1);
				hexFall.setVisible(true);
				hexFall.setPosition(scyllaX - 10, scyllaY/100);
					
			}
			
			break;
		/*** END COLLIDE ***/
		/*** GROUND ***/
		case SCYLLA_HITGROUND:
			hexFall.setVisible(false);
			if(!m_bSndBallScyllaHitGroundPlayed)
			{
				m_bSndBallScyllaHitGroundPlayed = true;
			}
			
			// The splat advances one frame every three game frames and hides after its last frame.
			// It sits lower (row 155) on the left part of the screen.
			if((scyllaStateFrame/3) < groundSplat.getFrameCount())
			{
				groundSplat.setFrame(scyllaStateFrame/3);
				groundSplat.setPosition(scyllaX-25, (scyllaX<=100)?155:145);
				groundSplat.setVisible(true);
			} else {					
				groundSplat.setVisible(false);
			}
			
			// The FLYING request may become SCYLLA_WAIT in advanceScylla if the game is about to
			// end or start bonus balls.
			if(scyllaStateFrame > 40)
			{
				setScyllaState(SCYLLA_FLYING);
			}

			break;
			/*** END GROUND ***/
		}
		
		/*** END PAINTING SCYLLA ***/
		if(hex != null) {
			// The hex sprite is repositioned every frame, even when hidden, so it is in place when
			// it next becomes visible.
			hex.setPosition(scyllaX - ssXO, scyllaY/100 - ssYO);
		}
	}
		
	/**
	 * Returns whether the score has reached the bonus threshold. As a side effect it sets the
	 * number of balls to add: 5, cut so the pyramid never holds more than 15.
	 */
	private boolean bonusBalls() {
		boolean win = score >= nextBonus;
		if(win) {
			bonusBalls = 5;
			// never exceed the maximum number of available balls
			if((ballsAvail + bonusBalls) > MAXBALLSAVAIL) {
				// With 12 balls left only 3 are granted, because 12+5 would exceed 15.
				bonusBalls = MAXBALLSAVAIL - ballsAvail;
			}
		}
		return win;
	}
	
	/**
	 * Commits a pending game state once its frame arrives. Ending the game or starting bonus balls
	 * waits until the throw is in THROW_WAIT and Scylla is waiting or flying. After a final hit,
	 * for example, the splat's READY request becomes WAIT, Scylla lands and its FLYING request
	 * becomes WAIT, and only then does GAME_ENDGAME commit.
	 */
	private void advanceGame() {
		if(gameNew == GAME_INVALID || gameNew == gameState || curFrame < gameNewFrame) {
			return;
		}
		/* we can't enter END_GAME or BONUS_BALLS if throw not in THROW_WAIT
		   and scylla not in SCYLLA_WAIT or SCYLLA_FLYING.  this keeps the
		   player from throwing during the transition */
		if((gameNew==GAME_ENDGAME || gameNew==GAME_BONUSBALLS) && 
		   (throwState!=THROW_WAIT || (scyllaState!=SCYLLA_WAIT && scyllaState!=SCYLLA_FLYING))) {
			return;
		}
		
		gameState = gameNew;
		gameStart = curFrame;
		gameNew = GAME_INVALID;
		
		if(gameState == GAME_BONUSBALLS) { 
			// Marks that no bonus ball has started falling yet in this round.
			m_iBAStart = -1;
		}
		
		if(gameState == GAME_ENDGAME) {
			snowballSprite.setVisible(false);
			// Stops run()'s loop. isUserExit() stays false, which is how a game over differs from
			// a quit.
			running = false;			
		}				
	}
	
	/**
	 * Commits a pending Scylla state once due. Starting a new flight sets up speed, entry side,
	 * height and vertical drift, while a fall stops horizontal motion.
	 */
	private void advanceScylla() {		
		if(scyllaStateNew == SCYLLA_INVALID || scyllaStateNew == scyllaState || curFrame < scyllaStateNewFrame) {
			return;
		}
		/* don't start flying unless the game stays in play; wait instead */
		if((gameState!=GAME_PLAY || gameNew==GAME_ENDGAME || gameNew==GAME_BONUSBALLS) &&
		   scyllaStateNew == SCYLLA_FLYING) {
			// While a game end or bonus round is pending or active, a new flight is held back as
			// SCYLLA_WAIT; checkStateSyncDeadlock restarts it once play resumes.
			scyllaStateNew = SCYLLA_WAIT;
		}
		
		scyllaState = scyllaStateNew;
		scyllaStateStart = curFrame;
		scyllaStateNew = SCYLLA_INVALID;
		
		if(scyllaState == SCYLLA_FLYING) {
			// Speeds grow at each new flight, so the increase adds up over a game until reset()
			// restores the base values.
			adjustSSBaseSpeeds();
			
			if(random() < 512) {
				// Scylla enters from the left, moving right
				scyllaX = -50;
				scyllaVectorX = BASESPEEDX;
				scyllaMove = MOVE_RIGHT;
			} else {
				// Scylla enters from the right, moving left
				scyllaX = 280;
				scyllaVectorX = -BASESPEEDX;
				scyllaMove = MOVE_LEFT;
			}
			
			// Starting height is 50 + 0..102, that is rows 50 to 152, stored in hundredths.
			scyllaY = (50+random()/10)*100;
			// random()/700 is 0 or 1, so the initial drift is -BASESPEEDY or +BASESPEEDY.
			scyllaVectorY = BASESPEEDY*2*(random()/700)-BASESPEEDY;
			m_bDampenYOsc = false;
							
		} else if(scyllaState == SCYLLA_DROPPING) {
			scyllaVectorX = 0;
		}				
	}
	
	/**
	 * Sets a fresh game: 15 balls, score 0, first bonus at 2000. Scylla, game and throw changes
	 * are requested for the next frame rather than applied at once.
	 */
	public void initGameState() {
		if(RMS.getAsInteger("sounds") == 1)
			soundEnabled = true;
		else
			soundEnabled = false;
		
		lastMoveX = -1;
		ballsAvail = 15;
		score = 0;
		nextBonus = 2000;
		bonusBalls = 5;
		// If Scylla is not already INVALID, this clears any pending Scylla change first. The
		// FLYING request below then returns early if Scylla is already flying.
		setScyllaState(SCYLLA_INVALID);
		scyllaStateNewFrame = -1;
		scyllaLastMoveFrame = -1;				
		/* start flying */
		setScyllaState(SCYLLA_FLYING);
		/* start game */
		setGameState(GAME_INVALID);
		// The INVALID request above clears a leftover pending end or bonus state. If the game is
		// already in play, this call then changes nothing.
		setGameState(GAME_PLAY);
		// Forcing INVALID directly makes sure the READY request below is recorded, since
		// setThrowState ignores a request equal to the current state.
		throwState = THROW_INVALID;
		throwStateNewFrame = -1;
		setThrowState(THROW_READY);
	}
	
	/**
	 * Releases states that would otherwise stay stuck. In normal play, a waiting throw or a
	 * waiting Scylla with nothing pending is restarted.
	 */
	private void checkStateSyncDeadlock() {
		if(gameState==GAME_PLAY && gameNew!=GAME_ENDGAME && gameNew!=GAME_BONUSBALLS) {
			if(throwState==THROW_WAIT && throwStateNew==THROW_INVALID) {
				setThrowState(THROW_READY);
			}
			if(scyllaState==SCYLLA_WAIT && scyllaStateNew==SCYLLA_INVALID) {
				setScyllaState(SCYLLA_FLYING);
			}
		}
		// When an end or bonus is pending, a ready throw is parked in WAIT so advanceGame's gate
		// can open and the player cannot throw during the change.
		if(gameState==GAME_PLAY && (gameNew==GAME_ENDGAME || gameNew==GAME_BONUSBALLS)) {
			if(throwState==THROW_READY && throwStateNew==THROW_INVALID) {
				setThrowState(THROW_WAIT);
			}
		}
	}
	
	/**
	 * Records a Scylla state change for the next frame. A request equal to the current state is
	 * ignored and leaves any other pending request in place.
	 */
	private void setScyllaState(int newSS) {
		// change state ?
		if(newSS == scyllaState) return;
			
		if(newSS == SCYLLA_HITGROUND)
			m_bSndBallScyllaHitGroundPlayed = false;
		if(newSS == SCYLLA_DROPPING)
			m_bSndBallHitScyllaPlayed = false;
		if(newSS == SCYLLA_FLYING) {
			/* hide the falling and ground splat sprites */
			hexFall.setVisible(false);
			groundSplat.setVisible(false);
		}
			
		// A later request in the same frame overwrites this one, so the last call before
		// advanceScylla wins.
		scyllaStateNew = newSS;
		scyllaStateNewFrame = curFrame + 1;		
	}
	
	/**
	 * Works the same way as setScyllaState: the change is committed by advanceGame no earlier than
	 * the next frame.
	 */
	private void setGameState(int newGS) {
		if(newGS == gameState) return;
		
		gameNew = newGS;
		gameNewFrame = curFrame + 1;
	}
	
	/**
	 * The ball is shown at request time rather than at commit, so it is already visible on the
	 * frame the throw key was pressed.
	 */
	private void setThrowState(int newTS) {
		if(newTS == throwState) return;
		
		if(newTS == THROW_THROW) {	
			snowballSprite.setVisible(true);				
		}
		
		throwStateNew = newTS;
		throwStateNewFrame = curFrame + 1;
	}
	
	/**
	 * Commits a pending throw state. A READY request made while the game is not in plain play
	 * becomes THROW_WAIT, so no throw can start until checkStateSyncDeadlock releases it.
	 */
	private void advanceThrowState() {
		if(throwStateNew == THROW_INVALID || throwStateNew == throwState || curFrame < throwStateNewFrame) {
			return;
		}
		if((gameState!=GAME_PLAY || gameNew==GAME_ENDGAME || gameNew==GAME_BONUSBALLS) &&
			(throwStateNew == THROW_READY)) {
			throwStateNew = THROW_WAIT;
		}
		
		throwState = throwStateNew;
		throwStateStart = curFrame;
		throwStateNew = THROW_INVALID;	
		
		// Rearms the single hit test in renderThrowBall for the new throw.
		if(throwState == THROW_THROW) throwStateHitChecked = false;
		
		if(throwState == THROW_READY) {			
			// Starts the reaction timer and puts the ball back at the throwing position on frame
			// 0.
			throwStateReadyTime = HugoInTheSnow.getTime();
			snowballSprite.setFrame(0);
			snowballSprite.setPosition(BALLSTARTX, BALLSTARTY);
		}
	}
	
	/**
	 * Scores 200 per hit, plus up to 800 more the faster the throw came after becoming ready. A
	 * reaction of 2500 gives 200 + 800*7500/10000 = 800, and 10000 or more gives the base 200.
	 */
	private void scoreHit(long reaction) {		
		int points = 200;
		
		if(reaction < 10000) points += (int)(800*(10000 - reaction)/10000);
		
		score += points;
	}

	/**
	 * Maps a ball index to its pyramid slot: the bottom row holds balls 0 to 4, then rows of 4, 3,
	 * 2 and 1. Each row is shifted half a ball right and 8 pixels up.
	 */
	private int[] ballToPyramid(int ball) {
		int row = 0;
		int ballcol = ball;
		
		// Ball 7: 7-5=2 leaves column 2 in row 1, and 2-4 is negative so the loop stops. The
		// result is x = 10 + 9/2 + 18 = 32 and y = 190 - 8 = 182.
		for(int i = 5; (ballcol-i)>=0; i--, row++) {
			ballcol -= i;
			// From index 15 up, all five rows are used up and i reaches 0, so null signals there
			// is no slot.
			if(i <= 0) { 
				return null;
			}
		}

		return new int[] { BALLAVAILBASEX + row*BALLAVAILSHIFTX/2 + ballcol*BALLAVAILSHIFTX,
						   BALLAVAILBASEY - row*BALLAVAILSHIFTY
						 };
	}
	
	/**
	 * Positions the remaining pyramid balls. During a bonus round it also drops one ball at a time
	 * into the next free slot and plays a landing sound. When the balls run out or the pyramid is
	 * full, it hands back to play.
	 */
	private void renderBallsAvail() {
		for(int i = 0; i < ballsAvail; i++) {
			int[] pos;
			if((pos=ballToPyramid(i)) != null) {
				pyramidBalls[i].setPosition(pos[0], pos[1]);
			}
		}
		
		if(gameState!=GAME_BONUSBALLS) {
			return;
		}
		
		final int elapsed = curFrame - gameStart;
		// Dropping goes on while balls remain to be added and slot ballsAvail exists in the
		// pyramid.
		if(bonusBalls>0 && ballToPyramid(ballsAvail)!=null) {

			// the bonus ball drops from the top, accelerating,
			// into its pyramid slot
			if(m_iBAStart == -1) {
				m_iBAStart = elapsed;
			}
			
			
			int[] pos = ballToPyramid(ballsAvail);
			
			int bx = pos[0];
			int by = 0;
			
			// After n frames the ball has fallen 0+1+...+(n-1) = n(n-1)/2 pixels, so it speeds up.
			// It passes the bottom row at 190 on frame 21, where it has fallen 210.
			for(int i = 0;i < elapsed-m_iBAStart;++i) {
				by += i;
			}
			
			if(by > pos[1]) {
				final int r = random();
				// One of three landing sounds, each with roughly a third of the range: below 340
				// the first, 670 and up the second, the rest the third.
				if(r < 340) {
					try {
						ballEnd1.stop();
						if(RMS.getAsInteger("sounds") == 0)
							ballEnd1.start();
					} catch(Exception ex1) {}
				}
				if(r >= 340) {
					if(r >= 670) {
						try {
							ballEnd2.stop();
							if(RMS.getAsInteger("sounds") == 0)
								ballEnd2.start();
						} catch(Exception ex2) {}
					} else {
						try {
							ballEnd3.stop();
							if(RMS.getAsInteger("sounds") == 0)
								ballEnd3.start();
						} catch(Exception ex3) {}
					}
				}
				
				by = pos[1];
				// The landed ball joins the pyramid, and the -1 lets the next drop restart its
				// timing.
				bonusBalls--;
				ballsAvail++;
				m_iBAStart = -1;
			}
		
			if(ballsAvail < MAXBALLSAVAIL) {
				pyramidBalls[ballsAvail].setPosition(bx, by);
			}
		} else {
			// Play resumes next frame; the flight and throw requests pass the gates only once
			// GAME_PLAY has committed or is no longer blocked.
			setGameState(GAME_PLAY);	
			setScyllaState(SCYLLA_FLYING);
			setThrowState(THROW_READY);
			
			nextBonus += 2000;				
		}
	}
	
	/**
	 * Adds 7 to the horizontal speed for each full 4000 points and 7 to the vertical speed for
	 * each full 8000. At score 8000 that is +14 and +7 at every new flight.
	 */
	private void adjustSSBaseSpeeds() {
		BASESPEEDX += (score/SCOREDIFFBASE)*7;
		BASESPEEDY += (score/SCOREDIFFBASE/2)*7;
	}
	
	/**
	 * Draws the throwing hand. The back hand shows for the three wind-up frames before the ball is
	 * released, then one forward pose chosen by target x until frame 15. All hands hide whenever
	 * no throw is in flight.
	 */
	private void renderThrowHand() {		
		final int elapsed = curFrame - throwStateStart;
		if(throwState != THROW_THROW) {
			handTilbage.setVisible(false);
			handHoejre.setVisible(false);
			handFwdLft.setVisible(false);
			return;
		}
		
		if(elapsed < 3) {
			handTilbage.setPosition(103, 183);
			handTilbage.setVisible(true);
		} else if(elapsed < 15) {
			// A target right of x=130 uses the right-hand sprite, left of x=70 the left-leaning
			// frame 1, and anything between the straight frame 0.
			if(lastThrowX > 130) {
				handTilbage.setVisible(false);
				handHoejre.setPosition(106, 197);
				handHoejre.setVisible(true);
			} else if(lastThrowX < 70) {
				handTilbage.setVisible(false);
				handFwdLft.setPosition(95, 200);
				handFwdLft.setFrame(1);
				handFwdLft.setVisible(true);
			} else {
				handTilbage.setVisible(false);
				handFwdLft.setPosition(103, 200);
				handFwdLft.setFrame(0);
				handFwdLft.setVisible(true);
			}
		}
	}
	
	/**
	 * While set, paint and key handling go to the intro object, which must have been supplied
	 * through setIntro.
	 */
	public void setIntroMode(boolean mode) {
		introMode = mode;
	}
	
	public void setIntro(Intro intro) {
		this.intro = intro;
	}
}
