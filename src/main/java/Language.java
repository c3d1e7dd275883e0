/*
 * Loads key/value strings from a UTF-16LE resource into two parallel vectors and looks them up by
 * key. init builds characters from byte pairs, ends a line at each carriage return, and stores
 * each non-empty line of the form key = "value" with its quotes stripped; get searches linearly,
 * so the first matching key wins.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class Language {

	private static Vector names = new Vector();
	private static Vector values = new Vector();

	public static void init() {
		try {
			String filename = "/res/language.txt";
			DataInputStream dis = new DataInputStream(filename.getClass().getResourceAsStream(filename));
			int b1 = 0;
			int b2 = -1;
			String line = "";
			boolean done = false;
			boolean escape = false;

			int header = dis.readUnsignedShort();
			// readUnsignedShort is big-endian, so 0xFFFE means the file starts with bytes FF FE,
			// the little-endian byte order mark.
			if (header != 0xfffe) {
				// Not a valid UNICODE file
				System.out.println("Not a valid UNICODE file.");
				return;
			}

			while (!done) {
				b1 = 0;
				String lineComplete = null;
				try {
					b1 = dis.readUnsignedByte();
				} catch (Exception e) {
					done = true;
					lineComplete = line;
				}
				if (b1 == -1) {
					// End of file
					line = "";
					done = true;
					lineComplete = line;
					continue;
				}
				// The first byte of each pair waits in b2 and becomes the low byte.
				if (b2 == -1) {
					// Low byte of a UTF-16LE character
					b2 = b1;
				} else {

					char c;
					c = (char) (b2 + (b1 << 8));
					// A carriage return ends a line; line feeds are skipped.
					if (c == 13) {
						// Whole line read
						lineComplete = line;
						line = new String();
					} else if (c == '\\' && !escape) {
						// Escape Sign
						escape = true;
					} else if (c != 10) {
						// Append text to line
						if (escape) {
							// An escaped n becomes a newline and an escaped backslash a literal
							// one; any other escaped character is dropped.
							if (c == 'n') {
								// Newline
								line += "\n";
							} else if (c == '\\') {
								// Backslash
								line += '\\';
							}
							escape = false;
						} else {
							line += c;
						}
					}
					b2 = -1;
				}
				if (lineComplete != null) {
					// Store keys
					String key, value;
					String entry = lineComplete;
					entry = entry.trim();
					if (entry.equals("")) {
						// Empty line
						continue;
					}
					// A non-empty line without '=' throws here and stops loading, keeping the
					// entries stored so far.
					key = entry.substring(0, entry.indexOf("=")).trim();
					value = entry.substring(entry.indexOf("=") + 1, entry.length()).trim();
					// Strip the surrounding quotes
					value = value.substring(1, value.length() - 1);
					names.addElement(key);
					values.addElement(value);
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public static String get(String name) {
		int nSize = names.size();
		for (int i = 0; i < nSize; i++) {
			if (((String) names.elementAt(i)).equals(name))
				return (String) values.elementAt(i);
		}
		return null;
	}

	/**
	 * Returns 0 when the key is missing or its value is not a decimal integer.
	 */
	public static int getAsInteger(String name) {
		String value = get(name);
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
