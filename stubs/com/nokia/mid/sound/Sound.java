/*
 * Stand-in for the Nokia Sound API's Sound, which no package serves:
 * each play hands the WAV data to MMAPI's Manager and starts a new Player
 * on it, which plays it once; tone data (FORMAT_TONE) is not played.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
	public static final int FORMAT_TONE = 0;
	public static final int FORMAT_WAV = 1;

	private byte[] data;
	private int type;
	private Player player;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void play(int loop)
	{
		if (type != FORMAT_WAV)
			return;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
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
