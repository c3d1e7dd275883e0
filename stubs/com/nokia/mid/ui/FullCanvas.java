/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package serves:
 * a Canvas that takes the whole screen, as MIDP 2.0 lets a Canvas do.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
