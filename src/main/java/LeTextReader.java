import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class LeTextReader extends DataInputStream {

	public LeTextReader(InputStream in) {
		super(in);
	}

	public byte readSignedByte() throws IOException {
		return readByte();
	}

	public int readRawByte() throws IOException {
		return read();
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	public short readLeShort() throws IOException {
		byte[] b = new byte[2];

		readFully(b, 0, 2);
		return (short) ((b[0] & 0xff) | ((b[1] << 8) & 0xff00));

	}

	public int readLeInt() throws IOException {
		byte[] b = new byte[4];

		readFully(b, 0, 4);
		return (b[0] & 0xff) | ((b[1] << 8) & 0xff00) | ((b[2] << 16) & 0xff0000) | ((b[3] << 24) & 0xff000000);

	}

	/**
	 * Reads UTF-16LE text. A line ends at CR, and the following unit is consumed as LF.
	 */
	public String readTextLine() throws IOException {
		int cr = '\r';

		char cc;
		StringBuffer s = new StringBuffer();

		try {
			while ((cc = (char) readLeShort()) != cr) {
				// Byte order marks are dropped wherever they appear, not only at the start.
				if (cc == 0xFEFF) // skip byte order marks
					continue;
				else
					s.append(cc);
			}
			readLeShort(); // line feed
		} catch (EOFException e) {
			// At end of stream a partial line is still returned. Null means nothing was read, so
			// an empty final line also gives null.
			if (s.toString().equals(""))
				return null;
			else
				return s.toString();

		}

		return s.toString();
	}

	/**
	 * Consumes the stream up to its end, counting LF units. Other read errors give -1.
	 */
	public int countLines() {
		boolean isEof = false;
		char cc;
		int count = 0;

		try {
			while (isEof == false) {
				cc = (char) readLeShort();
				if (cc == '\n')
					count++;

			}

			return -1;

		} catch (EOFException e) {
			isEof = true;

		} catch (IOException e) {
			return -1;

		}

		return count;

	}

	/**
	 * Empty fields are kept: "a,,b" gives three parts, and "" gives one empty string.
	 */
	public static String[] split(String string, char delimiter) {
		// Return null if string is null
		if (string == null) {
			return null;
		}

		// Declare variables
		StringBuffer temp = new StringBuffer();
		Vector substrings = new Vector();
		char current;

		// Iterate through the string
		for (int i = 0; i < string.length(); i++) {
			// Get the current character
			current = string.charAt(i);

			// If the current character is the delimiter
			if (delimiter == current) {
				// Add the temp StringBuffer as a String to the vector
				// substrings
				substrings.addElement(temp.toString());

				// Create a new StringBuffer temp
				temp = new StringBuffer();
			} else {
				// Otherwise simply append the current character to the StringBuffer
				temp.append(current);
			}
		}

		// Add the remaining temp string to the vector
		substrings.addElement(temp.toString());

		// Convert the vector to a String array
		String[] array = new String[substrings.size()];

		// Fill the array with the content of the vector
		for (int i = 0; i < array.length; i++) {
			array[i] = (String) substrings.elementAt(i);
		}

		// Return the String array
		return array;

	}

}
