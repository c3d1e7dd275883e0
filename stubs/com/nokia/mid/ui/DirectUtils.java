/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package serves.
 * Its DirectGraphics fills a polygon with an ARGB colour blended over what
 * is already drawn: the covered pixels go into an image with alpha, which
 * MIDP 2.0 blends when it is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
			{
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++)
				{
					minX = Math.min(minX, xPoints[xOffset + i]);
					maxX = Math.max(maxX, xPoints[xOffset + i]);
					minY = Math.min(minY, yPoints[yOffset + i]);
					maxY = Math.max(maxY, yPoints[yOffset + i]);
				}
				int width = maxX - minX;
				int height = maxY - minY;
				if (width <= 0 || height <= 0)
					return;

				int[] argb = new int[width * height];
				for (int y = 0; y < height; y++)
					for (int x = 0; x < width; x++)
					{
						// even-odd rule, tested at the pixel's centre
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
						{
							int xi = xPoints[xOffset + i] - minX, yi = yPoints[yOffset + i] - minY;
							int xj = xPoints[xOffset + j] - minX, yj = yPoints[yOffset + j] - minY;
							if ((2 * yi > 2 * y + 1) != (2 * yj > 2 * y + 1))
							{
								// the edge's x at the centre's height, times 2 * (yj - yi)
								int left = (2 * x + 1 - 2 * xi) * (yj - yi);
								int edge = (xj - xi) * (2 * y + 1 - 2 * yi);
								if (yj > yi ? left < edge : left > edge)
									inside = !inside;
							}
						}
						if (inside)
							argb[y * width + x] = argbColor;
					}
				g.drawImage(Image.createRGBImage(argb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
