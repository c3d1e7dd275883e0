/*
 * Keeps named values in memory and mirrors them to a device record store. Names are lowercased
 * keys held in two parallel vectors alongside their byte values; load fills the vectors from
 * stored record pairs and save writes them back. Integers are packed as four big-endian bytes plus
 * a checksum byte, and strings use the platform default encoding.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RMS
{
	private static String id;
	private static Vector variables = new Vector();
	private static Vector values = new Vector();

	static {
		id = "HugoInTheSnow.7650";
	}
	
	/**
	 * listRecordStores returns null when the suite owns no stores, so that case counts as absent.
	 */
	private static boolean exist()
	{
		String[] streams = RecordStore.listRecordStores();
		if (streams == null)
			return(false);

		for (int loop = 0; loop < streams.length; loop++)
			if (id.equals(streams[loop]))
				return(true);
			
		return(false);
	}
	
	public static boolean load()
	{
		if (!exist())
			return(false);

		try
		{
			RecordStore rs = RecordStore.openRecordStore(id, true);
			int size = rs.getNumRecords();
			// Records are read in pairs starting at id 1: odd ids hold names and the next even id
			// holds the value, so 4 records load as (1,2) and (3,4). An unpaired last record is
			// skipped.
			for (int loop = 0; loop < (size >> 1); loop++)
				put(new String(rs.getRecord((loop << 1) + 0+1)), rs.getRecord((loop << 1) + 1+1));
			rs.closeRecordStore();
		}
		catch (Exception e) { return(false); }
		
		return(true);
	}
	
	public static void save()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(id, true);
			int size = rs.getNumRecords();
			// Existing record pairs are overwritten in vector order, then any further variables
			// are appended after them, keeping the odd/even layout that load expects.
			for (int loop = 0; loop < (size / 2); loop++)
			{
				byte[] a = ((String)variables.elementAt(loop)).getBytes();
				byte[] b = (byte[])values.elementAt(loop);
				rs.setRecord((loop * 2) + 0+1, a, 0, a.length);
				rs.setRecord((loop * 2) + 1+1, b, 0, b.length);
			}
			// each stored variable occupies two records (name, value)
			for (int loop = 0; loop < (variables.size() - (size / 2)); loop++)
			{
				byte[] a = ((String)variables.elementAt(loop + (size / 2))).getBytes();
				byte[] b = (byte[])values.elementAt(loop + (size / 2));
				rs.addRecord(a, 0, a.length);
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception e) { System.out.println(e); }
	}
	
	public static byte[] getAsData(String f)
	{
		f = f.toLowerCase();
		for (int loop = 0; loop < variables.size(); loop++)
			if (((String)variables.elementAt(loop)).equals(f))
				return (byte[])values.elementAt(loop);
			
		return(null);
	}
	
	public static String getAsString(String f)
	{
		byte[] result = getAsData(f);
		if (result != null)
			return(new String(result));
		return(null);

	}
	
	public static int getAsInteger(String f)
	{
		byte[] array = getAsData(f);
		if (array != null)
		{
			// Turns a signed byte into the range 0..255; for example, -1 becomes 255.
			int v4 = (array[0]<0) ? (256+array[0]) : array[0];
			int v3 = (array[1]<0) ? (256+array[1]) : array[1];
			int v2 = (array[2]<0) ? (256+array[2]) : array[2];
			int v1 = (array[3]<0) ? (256+array[3]) : array[3];
			
			// simple checksum
			if (((15-((v4&15))+(64-((v3&15)))+(32-((v2&15)))+(15-((v1&15)))) != ((array[4]<0) ? (256+array[4]) : array[4])))
			{
				System.out.println("CRC-fail in variable '"+f+"'");
				return(0);
			}
			// For 258 the bytes are 0,0,1,2, the checksum is 15+64+31+13 = 123, and the result is
			// 256+2 = 258. A missing name or a checksum mismatch gives 0.
			return((v4 << 24) + (v3 << 16) + (v2 << 8) + (v1 << 0));
		}
		return(0);
	}
	
	public static void put(String f, String value)
	{
		byte[] a = value.getBytes();
		put(f, a);
	}
	
	public static void put(String f, int value)
	{
		int v4 = (value >> 24) & 255;
		int v3 = (value >> 16) & 255;
		int v2 = (value >> 8) & 255;
		int v1 = (value >> 0) & 255;
		
		// simple checksum
		int crc = 15-(v4&15) + (64-(v3&15)) + (32-(v2&15)) + (15-(v1&15));
		crc = crc & 255;
		
		byte[] a = {(byte)v4, (byte)v3, (byte)v2, (byte)v1, (byte)crc};
		put(f, a);
	}
	
	public static void put(String f, byte[] value)
	{
		f = f.toLowerCase();
		for (int loop = 0; loop < variables.size(); loop++)
			if (((String)variables.elementAt(loop)).equals(f))
			{
				// Replacing in place keeps the name's index, so its record position in save stays
				// the same.
				values.setElementAt(value, loop);
				return;
			}
			
		variables.addElement(f);
		values.addElement(value);
		return;
	}
}
