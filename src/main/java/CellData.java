import java.io.IOException;
import java.io.InputStream;

/**
 * Indexed [col][row]. Each cell holds fifteen shorts and a one-element name array.
 */
public class CellData {
	// fifteen shorts and one name for each cell
	public short[][][] data;
	public String[][][] names;

	private int maxRow;
	private int cols;

	//load in object
	//each cell gets a name and a set of shorts
	public void load(String filename) throws IOException {
		InputStream in=getClass().getResourceAsStream(filename);
		LeTextReader ltr=new LeTextReader(in);
		int py=0;
		int qx=0;
		String ln;
		String[] words=null;
		
		//get max array size
		ln=ltr.readTextLine();
		words=LeTextReader.split(ln, ',');
		// Both header values go through Byte.parseByte, so each must be at most 127.
		py=Byte.parseByte(words[0]);
		this.cols=py;//array width
		qx=Byte.parseByte(words[1]);
		this.maxRow=qx-1;//array height
		
		//initialize data, blank arrays
		this.data = new short[py][][];
		this.names= new String[py][][];
		for(int i=0;i<py;i++){
			this.data[i]=new short[qx][];
			this.names[i]=new String[qx][];
		}

		//read file data
		for(int j=0;j<qx;j++){
			for(int i=0;i<py;i++){
				ln=ltr.readTextLine();
				words=LeTextReader.split(ln, ',');
				data[i][j]=new short[15];
				names[i][j]=new String[1];
				// A line has sixteen fields: short 0, the name, then shorts 1 to 14 taken from
				// fields 2 to 15.
				data[i][j][0]=Short.parseShort(words[0]);
				names[i][j][0]=words[1];
				for(int k=1;k<15;k++){
					data[i][j][k]=Short.parseShort(words[k+1]);
				}
			}
		}
		ltr.close();
	}

	/**
	 * The Unit accessors index the column by moveType and the row by level.
	 */
	public short getSlot4(Unit map) {
		return data[map.moveType][map.level][4];
	}
	
	public short getSlot4(int map, int row) {
		return data[map][row][4];
	}

	public short getSlot10(Unit map) {
		return data[map.moveType][map.level][10];
	}

	public short getSlot11(Unit map) {
		return data[map.moveType][map.level][11];
	}

	public short getSlot7(Unit map) {
		return data[map.moveType][map.level][7];
	}

	public short getSlot9(Unit map) {
		return data[map.moveType][map.level][9];
	}

	public int getCols() {
		return this.cols;
	}

	public int getMaxRow() {
		return this.maxRow;
	}

	public String getName(int map, int level) {
		return names[map][level][0];
	}

	public String getName(Unit map) {
		return names[map.moveType][map.level][0];
	}

	public short getSlot3(int map, int level) {
		return data[map][level][3];
	}

	public short getSlot3(Unit map) {
		return data[map.moveType][map.level][3];
	}

	public short getSlot13(Unit map) {
		return data[map.moveType][map.level][13];
	}

	public short getSlot14(Unit map) {
		return data[map.moveType][map.level][14];
	}

	public short getSlot0(int map, int level) {
		return data[map][level][0];
	}

}
