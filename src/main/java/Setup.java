/*
 * Loads packed sprite archives and sound clips from the application's resources. load picks one of
 * two archives by index, reads each record's header and encoded image frames into Sprite objects,
 * and keeps them in static arrays parallel to the chosen name list. getSprite looks sprites up by
 * name in that shared state, so load must run first. The sound helpers build Sound objects from
 * tone or WAV data, and play or stop them only while the stored "sounds" setting is 0.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class Setup
{
	/**
	 * Index 0 pairs with intro.dat and index 1 with game.dat in load, and each name's position
	 * must match its record's position in that file.
	 */
	public static String[][] fileLists = 
	{
		// intro.dat
		{
			"kiloosplash.kspr",
			"itesplash.kspr",
			"introBlink.kspr",
			"introBank.kspr",
			"introHugo.kspr",
			"introBubble.kspr",
			"introArrow.kspr",
			"baggrund.kspr",
		},
		// game.dat
		{
			"haender.kspr",
			"hex.kspr",
			"sigtekorn.kspr",
			"snebolde.kspr",
			"splats.kspr",
			"points.kspr",
			"spof.kspr",
			"hexFall.kspr",
			"handTilbage.kspr",
			"handHoejre.kspr",
			"bgplade.kspr",
			"filter.kspr"
		}
	};
	
	private static String[] fileList;
	private static boolean[] spriteCopyList;
	private static Sprite[] spriteList;
	
	/**
	 * Gives the unsigned 0–255 value of a signed byte, e.g. -1 becomes 255.
	 */
	public static final int convertByte(byte v)
	{
		if (v < 0)
			return(256 + v);
		return(v);
	}
	
	public static void load(int fileListIndex)
	{
		// Releasing the old sprites before collecting avoids holding both archives in memory at
		// once.
		spriteCopyList = null;
		spriteList = null;
		System.gc();
		
		fileList = fileLists[fileListIndex];
		spriteCopyList = new boolean[fileList.length];
		spriteList = new Sprite[spriteCopyList.length];

		String[] dataFilenameList = {"/res/intro.dat", "/res/game.dat"};
		String dataFilename = dataFilenameList[fileListIndex];

		try
		{
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(dataFilename));

			byte[] header = new byte[8];
			Sprite s = null;
			
			for (int resourceIndex = 0; resourceIndex < fileList.length; resourceIndex++)
			{
				is.readFully(header);
				
				// Header byte 3 marks a sprite record; byte 2 is the frame count, bytes 4–5 and
				// 6–7 are big-endian width and height.
				if (convertByte(header[3]) == 17)
				{
					// create sprite
					
					int frameCount = convertByte(header[2]);
					// For example, bytes 0x01 and 0x40 give 256 + 64 = 320.
					int width = (convertByte(header[4]) << 8) + convertByte(header[5]);
					int height = (convertByte(header[6]) << 8) + convertByte(header[7]);
					
					s = new Sprite();
					s.frames = new Image[frameCount];
					s.width = width;
					s.height = height;
					s.frameCount = frameCount;
					
					// add frames
					
					for (int frameNumber = 0; frameNumber < frameCount; frameNumber++)
					{
						// Each frame is preceded by its byte length as a 4-byte big-endian number.
						byte[] buffer = new byte[(convertByte((byte)is.read()) << 24) + (convertByte((byte)is.read()) << 16) + (convertByte((byte)is.read()) << 8) + convertByte((byte)is.read())];
						int total = 0;
						int read = 0;
						
						do
						{
							// A single read may return fewer bytes than requested, so this repeats
							// until the buffer is full or the stream ends.
							read = is.read(buffer, total, buffer.length - total);
							total += read;
						} while (read != -1 && total < buffer.length);
						
						s.frames[frameNumber] = Image.createImage(buffer, 0, buffer.length);
					}
				}
				else
					System.out.println("Unknown sprite");

				spriteCopyList[resourceIndex] = false;
				spriteList[resourceIndex] = s;
			}
			
			is.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static Sprite getSprite(String filename)
	{
		int loop = 0;
		while (loop < fileList.length)
		{
			if (filename.equals(fileList[loop]))
				break;
			loop++;
		}
		if (loop < fileList.length)
		{
			// The first request gets the loaded instance and marks it taken; later requests get a
			// new Sprite built from it.
			if (!spriteCopyList[loop])
			{
				spriteCopyList[loop] = true;
				return(spriteList[loop]);
			}
			else
				return(new Sprite(spriteList[loop]));
		}
		else
			System.out.println(""+filename+" not found.");
		
		return(null);
	}
	
	public static Sound loadSound(String filename)
	{
		try
		{
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(filename));
			
			byte[] header = new byte[6];
			is.readFully(header);
			int bit = convertByte(header[0]) == 1 ? 8 : 16;
			int samplerate = ((convertByte(header[2]) << 8) + convertByte(header[3]));
			// Byte count is samplerate times bytes 4–5, divided by 8: 8000 and 16 give 16000.
			int bytecount = (samplerate * ((convertByte(header[4]) << 8) + convertByte(header[5])) >> 3);
			
			byte[] data = new byte[bytecount];
			is.readFully(data);
			is.close();
			
			return(new Sound(data, Sound.FORMAT_TONE));
		}
		catch (Exception e) { System.out.println("error: "+filename); }
		return(null);
	}

	public static Sound loadWave(String filename, int wavesize)
	{
		try
		{
			DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(filename));
			
			// readFully throws if the resource is shorter than wavesize, and the catch then
			// returns null.
			byte[] data = new byte[wavesize];
			is.readFully(data);
			is.close();
		
			Sound sound = new Sound(data, Sound.FORMAT_WAV);
			sound.init(data, Sound.FORMAT_WAV);
			
			return(sound);
		}
		catch (Exception e) { System.out.println("error: "+filename); }
		return(null);
	}
	
	public static void playSound(Sound sound)
	{
		// A stored value of 0 enables sound.
		if (RMS.getAsInteger("sounds") == 0)
			sound.play(1);
	}
	
	public static void stopSound(Sound sound)
	{
		if (RMS.getAsInteger("sounds") == 0)
			sound.stop();
	}
}
