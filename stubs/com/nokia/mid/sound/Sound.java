/*
 * Stand-in for the Nokia Sound API's Sound, which no package serves:
 * WAV data is handed to MMAPI's Manager and played by its Player;
 * tone data (FORMAT_TONE) is not played.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
	public static final int FORMAT_TONE = 0;
	public static final int FORMAT_WAV = 1;

	private Player player;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		player = null;
		if (type != FORMAT_WAV)
			return;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			player.prefetch();
		}
		catch (Exception e) { player = null; }
	}

	public void play(int loop)
	{
		if (player == null)
			return;
		try
		{
			player.setLoopCount(loop);
			player.start();
		}
		catch (Exception e) { }
	}

	public void stop()
	{
		if (player == null)
			return;
		try
		{
			player.stop();
		}
		catch (Exception e) { }
	}
}
