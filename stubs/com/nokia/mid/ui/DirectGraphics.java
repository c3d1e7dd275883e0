/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package serves:
 * only the member that the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
