import java.io.IOException;
import java.io.InputStream;

// read a width x height set of bytes from "filename" into memory
public class ByteGrid {
	
	/**
	 * Indexed [line][field]: one file line per first index.
	 */
	public byte[][] grid;//to be filled from file
	public int width;
	public int height;
	
	//load data from file
	public void load(String filename) throws IOException {
		// The first line holds width then height. It is followed by width lines of height
		// comma-separated values.
		int x=0;
		int y=1;
		
		//setup streams and read a line
		InputStream in=getClass().getResourceAsStream(filename);
		LeTextReader ltr=new LeTextReader(in);
		String line=ltr.readTextLine();
		String[] tokens=null;
		tokens=LeTextReader.split(line, ',');
		
		//get width and height header
		width=Integer.parseInt(tokens[x]);
		height=Integer.parseInt(tokens[y]);

		//make 2d array of data contianers
		grid=new byte[width][];
		for(int i=0;i<width;i++){
			grid[i]=new byte [height];
		}

		//read in map data line by line
		for(int i=0;i<width;i++){
			line=ltr.readTextLine();
			tokens=LeTextReader.split(line, ',');
			for(int j=0;j<height;j++){
				// Each value must fit a byte, -128 to 127.
				grid[i][j]=Byte.parseByte(tokens[j]);
			}
		}
		
		ltr.close();
	}
	
	//retrieve a gridvalue
	public byte get(int x, int y) {
		return grid[x][y];
	}

}
