/*
 * Loads a grid of records from a comma-separated text resource, one record per type and level,
 * each holding a name and fifteen shorts. The getters read fixed slots, keyed by a type and level
 * or by a Unit's moveType and level. load must run before any getter.
 */
import java.io.IOException;
import java.io.InputStream;

public class CellData {
	// fifteen shorts and one name for each cell
	public short[][][] data;
	public String[][][] names;

	private int maxLevel;
	private int cols;

	//load in object
	//each cell gets a name and a set of shorts
	public void load(String filename) throws IOException {
		InputStream in=getClass().getResourceAsStream(filename);
		LeTextReader ltr=new LeTextReader(in);
		int typeCount=0;
		int levelCount=0;
		String ln;
		String[] words=null;
		
		//get max array size
		ln=ltr.readTextLine();
		words=LeTextReader.split(ln, ',');
		// Both header counts are parsed as bytes, so each must fit in -128..127; a header of 4,3
		// gives 4 types, 3 levels, a max level of 2 and twelve record lines to follow.
		typeCount=Byte.parseByte(words[0]);
		this.cols=typeCount;//array width
		levelCount=Byte.parseByte(words[1]);
		this.maxLevel=levelCount-1;//array height
		
		//initialize data, blank arrays
		this.data = new short[typeCount][][];
		this.names= new String[typeCount][][];
		for(int i=0;i<typeCount;i++){
			this.data[i]=new short[levelCount][];
			this.names[i]=new String[levelCount][];
		}

		//read file data
		for(int j=0;j<levelCount;j++){
			for(int i=0;i<typeCount;i++){
				ln=ltr.readTextLine();
				words=LeTextReader.split(ln, ',');
				data[i][j]=new short[15];
				names[i][j]=new String[1];
				// Field 0 is the sprite group and field 1 the name, so field k+1 lands in slot k;
				// a line needs at least sixteen fields, and field 5, for example, becomes slot 4,
				// which getMovement returns.
				data[i][j][0]=Short.parseShort(words[0]);
				names[i][j][0]=words[1];
				for(int k=1;k<15;k++){
					data[i][j][k]=Short.parseShort(words[k+1]);
				}
			}
		}
		ltr.close();
	}

	public short getMovement(Unit unit) {
		return data[unit.moveType][unit.level][4];
	}
	
	public short getMovement(int type, int level) {
		return data[type][level][4];
	}

	public short getAttack(Unit unit) {
		return data[unit.moveType][unit.level][10];
	}

	public short getDefence(Unit unit) {
		return data[unit.moveType][unit.level][11];
	}

	public short getReach(Unit unit) {
		return data[unit.moveType][unit.level][7];
	}

	public short getMaxHealth(Unit unit) {
		return data[unit.moveType][unit.level][9];
	}

	public int getCols() {
		return this.cols;
	}

	public int getMaxLevel() {
		return this.maxLevel;
	}

	public String getName(int type, int level) {
		return names[type][level][0];
	}

	public String getName(Unit unit) {
		return names[unit.moveType][unit.level][0];
	}

	public short getPrice(int type, int level) {
		return data[type][level][3];
	}

	public short getPrice(Unit unit) {
		return data[unit.moveType][unit.level][3];
	}

	public short getKillExperience(Unit unit) {
		return data[unit.moveType][unit.level][13];
	}

	public short getPromotionExperience(Unit unit) {
		return data[unit.moveType][unit.level][14];
	}

	public short getSpriteGroup(int type, int level) {
		return data[type][level][0];
	}

}
