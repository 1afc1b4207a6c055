import java.io.IOException;
import java.io.InputStream;

public class TerrainMatrix {
	private byte[][] table;
	private int size;

	// possible bytes
	public static final byte TYPE_EMPTY = 0, TYPE_BLOCKED = 1, TYPE_HAZARD = 2;


	//load up the terrain matrix
	public void load(String filename) throws IOException {

		// The first line is a single size, followed by size lines of size values, forming a square
		// table.
		InputStream in=getClass().getResourceAsStream(filename);
		LeTextReader ltr=new LeTextReader(in);
		String[] ts1=null; //input stream
		
		//find table size
		String ln=ltr.readTextLine();
		size=Integer.parseInt(ln);
		table=new byte[size][];
		
		//make 2d table of containers
		for (int i = 0; i < size; i++) {
			table[i] = new byte[size];
		}

		//load 2d table of values
		for(int i=0;i<size;i++){
			ln=ltr.readTextLine();
			ts1=LeTextReader.split(ln, ',');
			for(int j=0;j<size;j++){
				table[i][j]=Byte.parseByte(ts1[j]);
			}	
		}
		
		ltr.close();

	}

	public byte getTypeAt(byte x, byte y) {
		return table[x][y];
	}
	
	/**
	 * Both indices come from each unit's moveType.
	 */
	public byte getTypeAt(Unit attacker, Unit target){
		return table[attacker.moveType][target.moveType];
	}

}
