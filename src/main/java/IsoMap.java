/*
 * Holds an isometric map loaded from global data and answers per-position tile, wall and attribute
 * queries against a shared tile set. The map block holds a 2-byte width and height, then four
 * bytes per cell, then the lookup tables that readTables parses. Tile queries use a doubled grid
 * in which each cell splits into four quadrants, (x&1)+((y&1)<<1). Quadrant 0 holds the ground
 * tile, while quadrants 1 to 3 are read through lookupCell, which caches its last answer. Cells on
 * the outer border also yield edge tiles numbered after the tile set's tileRows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class IsoMap extends MapRenderer {

   public MapTileSet data;

   public int width;
   private int doubleWidth;   
   public int height;
   private int doubleHeight;

   private byte[] cellData;


   private int rowCount;
   private int auxRowCount;
   private int auxRowLength;
   private int blockSize;
   private int ratio;

   private byte[][] frameTable;
   private byte[][] tileTable;
   private byte[][] auxTable;


   private int shift;
   private int mask;
   private int lowMask;

   private short[] shortTable;

   private int lastKey;
   private int lastValue;


	//! rotates the vector u in place: bit 1 turns it by 90 degrees, bit 2 by 180 degrees
	public static final void applyFlips(int[] u, int flags)	{
		int z = ((flags&1)==1) ? u[1] : u[0];
		int t = ((flags&1)==1) ? -u[0] : u[1];
		if (((flags&2)==2)) {z = -z; t = -t;}
		u[0] = z;
		u[1] = t;
	}


   /**
    * A load failure is rethrown with the loader's message; a stream that ends early while parsing
    * becomes a "cut short" error.
    */
   public IsoMap (int mapID, MapTileSet tisoData, int pushDownMainFlags) {
		new StringBuffer().append("new IsoMap: ").append(mapID).toString();

		byte[] dat = null;
		try{
			dat = GameUtils.loadGlobalData(mapID);
		}
		catch (Exception dex){
			new StringBuffer().append("IsoMap(): ").append(dex.getMessage()).toString();
			throw new RuntimeException(dex.getMessage());
		}

      data = tisoData;
      tilesetImage = data.tileImage;
      try{
         loadMap(dat);
      }catch(IOException ioex){
         throw new RuntimeException("map " + mapID + " is cut short");
      }
      // Makes the first lookupCell call compute its value; the only key that can equal this lies
      // outside the map, where the answer is -1 anyway.
      lastKey = Integer.MIN_VALUE;
      lastValue = -1;
      
   }
   
   public final int scanTile (int x, int y, int layer) { //! returns the tile at x, y for the given layer: layer 0 reads the ground attributes (0 outside the map), higher layers the stacked tiles (-1 if none)
		int slot = -1;
      // Negative layers match neither branch and return -1.
      if (layer > 0) {
      	if (layer == 1) {
         	// Layer 1 checks for a border edge tile first, using coordinates shifted up and left
         	// by one.
         	slot = getEdgeTileIndex (x - 1, y - 1);
      	} 
      	if (slot == -1) {
	         int tileVal = lookupCell (x, y);
	         if (tileVal != -1) {
	            byte anim = data.getTileAnim (tileVal);
	            // A tile with anim layers exposes its extra tile only on layer anim-1. That byte
	            // sits at tileData[anim*4], just after the 2*anim two-byte wall entries that
	            // scanWall reads.
	            if (layer == anim - 1) {
	               byte[] tileData = data.getTileData (tileVal);
	           	   slot =  (tileData[anim << 2] & 0xFF);
	           	   if (slot == 0) slot = -1;
	            }
	         } 
	      }
	      
      } else if (layer == 0) {
         if ((x|y) >=0 && x < doubleWidth && y < doubleHeight) {
            // Offset of the cell's first byte: ((x&~1)+(y&~1)*width)*2 equals
            // ((x>>1)+(y>>1)*width)*4. Example: width 10 and (5, 2) give (4+20)*2 = 48, which is
            // cell (2, 1).
            int offset = (((x&~1))+((y&~1))*width)<<1;
            slot =  ((cellData[offset] & 0xFF) - 1);
            if (slot != -1) {
            	// Attributes come four per ground tile, one per quadrant; a zero ground byte means
            	// no tile and yields 0.
            	slot = (data.getTileAttr( (slot<<2) + ((x&1)+((y&1)<<1)))&0xFF);
            } else {
            	slot = 0;
            }
         } else {
            slot = 0;
         }
      }
      return slot;
   }

   public final boolean isClear (int x, int y) {
   	if (x >= 0 && y >= 0 && x < width && y < height) {
	      // Here x and y are cell coordinates, not the doubled grid. A cell is clear when its
	      // ground byte is set and its other three bytes are zero.
	      int offset = (y * width + x) << 2;
   	   return cellData[offset++] != 0 && cellData[offset++] == 0 && cellData[offset++] == 0 &&cellData[offset] == 0;
   	} else {
   		return false;
   	}
   }


   public final int scanWall (int x, int y, int layer, int face) {   
   	if (layer >= 0) {
	      int tileVal = lookupCell (x,y);
	      if (tileVal != -1) {
	      	int anim = (data.getTileAnim(tileVal) & 0xFF);
	      	if (layer >= anim) {
	      		return -1;
	      	} else {
		         byte[] tileData = data.getTileData(tileVal);
		         // tileData starts with anim 2-byte entries for face 0, followed by anim entries
		         // for the other face. Example: anim 3, layer 1, face 1 give index (1+3)*2 = 8.
		         int index =  (layer + (((face == 0) ? 0 : anim))) << 1;
		         
		         // Stored values are one-based, so a stored 0 becomes -1.
		         return (((tileData[index] & 0xFF) << 8) | (tileData[index+1] & 0xFF)) - 1;
	      	}
	      } else {
	      	return -1;
	      }
   	} else {
   		return -1;
   	}
   }

	/**
	 * Maps a tile index to a mask by range: negative gives 0, below baseWidth gives 1, below
	 * totalWidth gives 15, and anything higher gives 14.
	 */
	public final int getWallMaskA (int val) {
		if (val >=0) {
			if (val < data.baseWidth) {
				return 1;
			} else if (val < data.totalWidth) {
				return 15;
			} else {
				return 14;
			}
		} else {
			return 0;
		}
	}

	public final int getWallMaskB (int val) {
		return isSeeThrough(val) ? 0 : getWallMaskA(val);
	}

	private boolean isSeeThrough (int val) {
		if (val >=0) {
			int byt = val >> 3;
         // Tile val owns bit val&7 of collision byte val>>3. Example: val 11 reads bit 3 of byte
         // 1.
         return (data.getTileCollision(byt) & (1 << (val-(byt<<3)) )) != 0;
      } else {
      	return true;
      }
	}

	/**
	 * Indexes below tileRows, negatives included, give 15; all others give 0.
	 */
	public final int getWallMaskC (int val) {
		return (val < data.tileRows) ? 15 : 0;
	}

   private void loadMap (byte[] dat) throws IOException {

      int pos = 0;
      width = GameUtils.transferInt (0, dat, pos, 2, false);
      doubleWidth = width * 2;
      pos += 2;

      height = GameUtils.transferInt (0, dat, pos, 2, false);
      doubleHeight = height * 2;
      pos += 2;

      // Four bytes per cell; the tables begin right after them.
      int cellNum = width * height * 4;
		new StringBuffer().append("I don't beleive the size of your map data: ").append(cellNum).toString();
      cellData = new byte[cellNum];

      System.arraycopy (dat, pos, cellData, 0, cellNum);
      pos += cellNum;

      byte[] dat2 = new byte[dat.length - pos];
      System.arraycopy (dat, pos, dat2 ,0 ,dat2.length);

      readTables (dat2);
   }

   public final void readTables(byte[] dat) throws IOException {
   	
   	ByteArrayInputStream bais = new ByteArrayInputStream(dat);
      DataInputStream  dis =  new DataInputStream (bais);

		short colLen = dis.readShort();
		short frameCount = dis.readShort();
		rowCount = dis.readByte();
		auxRowCount = dis.readByte();
		auxRowLength = dis.readByte();
		blockSize = dis.readByte();
		ratio = auxRowLength / (blockSize - 1);

		// j becomes the bit length of colLen within 16 bits, losing one for each shift that still
		// leaves bit 15 clear. Example: colLen 20 (10100) gives 5, and 0 gives 0.
		int j = 16;
		for(int i = colLen; j > 0 && (i & 32768) == 0; j--) i <<= 1;

      int k = 16;
      for (int i =frameCount; k > 0 && (i & 32768) == 0; k--) i <<= 1;

      // A packed coordinate uses the low k bits for a frame index and the next j bits for a column
      // index. Example: k 5 and j 5 give lowMask 31 and mask 992.
      shift = k;
      lowMask = ((1 << k) - 1);
      mask = ((1 << (j + k)) - 1);
      mask -= lowMask;


		// Rows are frames and each row is colLen wide, so getFrameByte(i, j) takes the column
		// first.
		frameTable = new byte[frameCount][colLen];

		for(int y = 0; y < frameCount; y++) {
			dis.read(frameTable[y]);
		}

		// rows are stored padded with -1, which is dropped here
		tileTable = new byte[rowCount][blockSize];

		for(int y = 0; y < rowCount; y++) {
			dis.read(tileTable[y]);

			int len = 0;
			for(int x = 0; x < tileTable[y].length; x++)
				if(tileTable[y][x] != -1) len++;
			byte[] row = new byte[len];
			int pos2 = 0;
			for(int x = 0; x < tileTable[y].length; x++)
				if(tileTable[y][x] != -1) row[pos2++] = tileTable[y][x];
			tileTable[y] = row;
		}

		auxTable = new byte[auxRowCount][auxRowLength];

		// Aux rows drop their -1 padding the same way, so getCompatibleTypes returns only real
		// entries.
		for(int y = 0; y < auxRowCount; y++) {
			dis.read(auxTable[y]);

			int len = 0;
			for(int x = 0; x < auxRowLength; x++)
				if(auxTable[y][x] != -1) len++;
			byte[] row = new byte[len];
			int pos2 = 0;
			for(int x = 0; x < auxRowLength; x++)
				if(auxTable[y][x] != -1) row[pos2++] = auxTable[y][x];
			auxTable[y] = row;
		}
      
      // One packed coordinate short per aux row, unpacked by decodeCoords.
      shortTable = new short[auxRowCount];
      for (int i =0; i < shortTable.length; i++) {
			shortTable[i] = dis.readShort();
      }

   }


   // remembers the last cell looked up
   private int lookupCell (int x, int y) {
   	// Packs both coordinates into one int to serve as the cache key.
   	int key = (x << 16) | y;
   	if (lastKey != key) {
   		lastKey = key;
   		// Positions with both coordinates even are quadrant 0, the ground byte, which this lookup
   		// never returns.
   		if ((x|y) >=0 && x < doubleWidth && y < doubleHeight && ((x|y)&1) != 0) {
	      	// Cell offset ((x>>1)+(y>>1)*width)*4 plus the quadrant; the stored byte is one-based,
	      	// so 0 reads as -1.
	      	int offset = (x>>1)+(y>>1)*width<<2;
	      	offset += ((x&1)+((y&1)<<1));
	         lastValue = (cellData[offset] & 0xFF) - 1;
	      } else {
	      	lastValue = -1;
	      }
   	}

      return lastValue;
   }
   private int getEdgeTileIndex (int x, int y) {
   	int vx = x >> 1;
   	int vy = y >> 1;
   	// Only positions inside the map whose cell lies on the outer border get an edge tile.
   	if ((x|y) >=0 && x < doubleWidth && y < doubleHeight && (vx == 0 || vy == 0 || vx == width - 1 || vy == height - 1)) {
   		// The column adds 0 for left, 1 for middle and 2 for right; the row adds 0 for top, 3 for
   		// middle and 6 for bottom. The interior value 4 never occurs, so values above it shift
   		// down to give 0..7. Example: bottom-right is 2+6 = 8, which becomes 7.
   		int val = 0;
   		if (vx != 0) {
   			if (vx == width - 1) {
   				val += 2;
   			} else {
   				val++;
   			}
   		}
   		if (vy != 0) {
   			if (vy == height - 1) {
   				val += 6;
   			} else {
   				val += 3;
   			}
   		}
   		if (val >= 4) val--;
   		// Edge tiles come after the tile set's tileRows regular tiles, with four quadrants each.
   		return data.tileRows + val * 4 + ((x&1)+((y&1)<<1));
   		
   	} else {
   		return -1;
   	}
   }

   public final byte[] getCompatibleTypes(byte rowID) {
      return auxTable[rowID];
   }

   /**
    * Returns {y, x}: y from the column bits and x from the frame bits. Example: with lowMask 31
    * and shift 5, 291 gives x 3 and y 9.
    */
   public final int[] decodeCoords(byte blockVal) {
   	short coord = shortTable [blockVal];
      int x = coord & lowMask;
      int y = (coord & mask) >> shift;
      return new int[]{y,x};
   }

   public final byte getFrameByte(int i, int j) {
      return frameTable[j][i];
   }
   /**
    * -1 means no frame entry; otherwise the high bit flags a portal.
    */
   public final boolean isPortal (int i, int j) {
   	byte b = getFrameByte(i, j);
   	if (b != -1) {
   		return (b&0x80)!=0;
   	} else {
   		return false;
   	}
   }

   public final byte[] getCompatibleCodes(byte rowID) {
      return tileTable[rowID];
   }

   public final boolean isInBounds(int x, int y) {
      return x >= 0 && y >= 0 && x < width && y < height;
   }


}
