/*
 * Holds a set of frame images with a position, a current frame and a visibility flag. paint draws
 * the selected frame with its top-left corner at the position. Copies share the frame array but
 * start at frame 0, at the origin and visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	public int width, height;
	public int positionX, positionY;
	public int curFrame, frameCount;
	public Image[] frames;
	
	private boolean visible = true;
	private int drawState = 0;
	private Image image;

	public void setVisible(boolean arg)
	{
		visible = arg;
	}
	
	public boolean isVisible()
	{
		return(visible);
	}
	
	public int getFrame()
	{
		return(curFrame);
	}
	
	public int getWidth()
	{
		return(width);
	}
	
	public int getHeight()
	{
		return(height);
	}
	
	public int getPositionX()
	{
		return(positionX);
	}
	
	public int getPositionY()
	{
		return(positionY);
	}
	
	public int getFrameCount()
	{
		return(frameCount);
	}
	
	public Sprite(Sprite copy)
	{
		frames = copy.frames;
		frameCount = copy.frameCount;
		width = copy.width;
		height = copy.height;
	}
	
	public Sprite()
	{
		curFrame = 0;
	}
	
	public void setPosition(int x, int y)
	{
		positionX = x;
		positionY = y;
	}
	
	public void setFrame(int frameIndex)
	{
		curFrame = frameIndex;
	}
	
	public Sprite getCopy()
	{
		Sprite r = new Sprite();
		r.width = width;
		r.height = height;
		r.frameCount = frameCount;
		r.frames = frames;
		
		return(r);
	} 
	
	/**
	 * Stored for callers only; paint does not read it.
	 */
	public void setDrawState(int arg)
	{
		drawState = arg;
	}

	public int getDrawState()
	{
		return(drawState);
	}
	
	public void paint(Graphics g)
	{
		if (!visible)
			return;
		
		// curFrame must index into frames, since setFrame does no range check.
		g.drawImage(frames[curFrame], positionX, positionY, Graphics.TOP | Graphics.LEFT);
	}
}
