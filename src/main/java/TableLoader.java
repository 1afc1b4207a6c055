/*
 * Loads a comma-separated resource into two parallel arrays: a name and three byte values for each
 * line. The resource is opened twice, once to count the lines so that both arrays can be sized,
 * then again to parse them.
 */
import java.io.IOException;
import java.io.InputStream;

public class TableLoader {
	public byte[][] stats;
	public String[] names;
	
	public void load(String source) throws IOException {
		InputStream id = getClass().getResourceAsStream(source);
		int total = new LeTextReader(id).countLines();
		id.close();
		
		id = getClass().getResourceAsStream(source);
		LeTextReader reader = new LeTextReader(id);
		
		stats = new byte[total][];
		names = new String[total]; // the array of names
		
		String buffer = null;
		String[] param = null;
		
		int record = 0;
		while ((buffer = reader.readTextLine()) != null) {
			param = LeTextReader.split(buffer, ',');
			
			names[record] = param[0];
			
			stats[record] = new byte[3];
			
			// Each of columns 1 to 3 must parse as a byte from -128 to 127, or Byte.parseByte
			// throws NumberFormatException.
			stats[record][0] = Byte.parseByte(param[1]);
			stats[record][1] = Byte.parseByte(param[2]);
			stats[record][2] = Byte.parseByte(param[3]);
			
			++record;
		}
		
		reader.close();
	}
}
