/*
 * Loads a strip image and a per-frame metrics table from one global data block, then draws frames
 * or hands them to sprite nodes. The block holds a 2-byte image length and the image bytes. Then
 * come columns, each giving a width and a frame count; each frame gives a height, a hot-spot count
 * and 5-byte hot spots. Frames in a column stack downward, columns sit side by side, and frame
 * indexes run column by column. Each frame becomes 16 bytes: x, y, width, height, then two
 * type-plus-x-y hot-spot slots, where type 3 marks an empty slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {

   private Image image;
   private byte[] metrics;
   private int id;

   //! loads the strip image and builds 16 bytes of metrics per frame
   public ImageStrip (int id, int paletteID, boolean cacheable){

      try{
         // Any failure while parsing, such as a missing block or one that ends early, is rethrown
         // as a RuntimeException without message.
         byte[] imgData = GameUtils.loadGlobalData(id);
         int pos = 0;

         int imageLength = GameUtils.transferInt (0, imgData, pos, 2, false);

			pos += 2;


			if (paletteID != 0) //! if palette data was given
				overwritePalette(imgData, pos, paletteID); //! use it

			//! get the image object
			image = GameUtils.createCachedImage(paletteID, id, imgData,pos,imageLength,cacheable);

			// Skips past the image bytes; the column table follows directly after them.
			pos +=imageLength;

			int columnCount = GameUtils.transferInt (0, imgData, pos++, 1, false);
			int totalCount = 0;

			// Frames are gathered per column first because the total frame count is only known
			// once every column has been read.
			byte[][][] temp = new byte[columnCount][][];

			int columnX = 0;

			for(int n = 0; n < columnCount; n++) {
				int columnWidth = GameUtils.transferInt (0, imgData, pos++, 1, false);
				int frames = GameUtils.transferInt (0, imgData, pos++, 1, false);
				temp[n] = new byte[frames][];

				int frameY = 0;
				for(int f = 0; f < frames; f++) {
					temp[n][f] = new byte[16];

					//! height of this frame and number of stored hot spots
					int frameHeight = GameUtils.transferInt (0, imgData, pos++, 1, false);
					int hotSpotCount = GameUtils.transferInt (0, imgData, pos++, 1, false);


					byte[] dest = temp[n][f];

					// Offsets 0..5: x is the sum of earlier column widths, and y is the sum of
					// earlier frame heights in this column. Example: with columns 16 and 24 wide
					// and frame heights 10 and 12, the second frame of column two sits at (16,
					// 10).
					GameUtils.transferInt (columnX, dest, 0, 2, true);

					GameUtils.transferInt (frameY, dest, 2, 2, true);

					GameUtils.transferInt (columnWidth, dest, 4, 1, true);

					GameUtils.transferInt (frameHeight, dest, 5, 1, true);

					
					// Only the first two hot spots are kept; a missing one is stored as type 3 at
					// (0, 0).
					for(int h = 0; h < 2; h++)	{
						byte type = 3;
						short hotX = 0;
						short hotY = 0;

						if (hotSpotCount > h) {
							type = imgData[pos++];
							hotX = (short)GameUtils.transferInt (0, imgData, pos, 2, false);

							pos += 2;
							hotY = (short)GameUtils.transferInt (0, imgData, pos, 2, false);

							pos += 2;
						}

						// Slot 0 starts at offset 6 and slot 1 at offset 11.
						int ofs = 6 + h*5;
						dest[ofs++] = type;

						GameUtils.transferInt (hotX, dest, ofs, 2, true);

						ofs += 2;
						GameUtils.transferInt (hotY, dest, ofs,  2, true);

					}

					// Hot spots beyond the second take 5 bytes each and are skipped. Example: a
					// frame with 4 hot spots skips 10 bytes.
					pos += Math.max(0, hotSpotCount-2)*5;


					frameY += frameHeight;
					totalCount++;
				}

				columnX += columnWidth;
			}

			// Flattens the per-column arrays into one table, 16 bytes per frame in
			// column-then-frame order.
			metrics = new byte[totalCount * 16];

			int dst = 0;
			for(int n = 0; n < temp.length; n++) {
				for(int f = 0; f < temp[n].length; f++) {
					System.arraycopy(temp[n][f], 0, metrics, dst, 16);
					dst += 16;
				}

			}

         this.id = id;
	
      }catch(Exception ex){
         throw new RuntimeException();
       
      }

   }

	/**
	 * Replaces the palette inside the image bytes with the one in global data paletteID and
	 * refreshes the checksum that follows it. Returns false, leaving imgData unchanged, when the
	 * palette cannot be loaded or no marker is found. Otherwise it patches only the first match
	 * and returns true.
	 */
	public static final boolean overwritePalette (byte[] imgData, int offset, int paletteID) {     
		byte[] palette = null;
		try{
			palette = GameUtils.loadGlobalData(paletteID);
			new StringBuffer().append("invalid palette format on GUID ").append(paletteID).toString();

		}catch(Exception ex){
			new StringBuffer().append("ImageStrip.OverwritePalette(): ").append(ex.getMessage()).toString();
			return false;
		}

		// Byte 3 holds the entry count minus one, and each entry is 3 bytes. Example: 0x0F gives
		// 16 entries, or 48 bytes, copied from palette offset 4.
		int paletteSize = (palette[0x3] & 0xff) + 1;
		paletteSize *= 3;

		new StringBuffer().append("Palette size: ").append(paletteSize).toString();

		// Scans for a four-byte marker starting 33 bytes into the image; the upper bound keeps all
		// four marker reads inside the array.
		for(int pos = offset + 33; pos < imgData.length - 12; pos++) { // offset past header
			if((imgData[pos] & 0xff) == 80 && (imgData[pos + 1] & 0xff) == 76 && (imgData[pos + 2] & 0xff) == 84 && (imgData[pos + 3] & 0xff) == 69){

				// The two bytes just before the marker give the existing palette data length, high
				// byte first.
				int imageSize = (imgData[pos - 1] & 0xff)  + ((imgData[pos - 2] & 0xff) << 8);

				if(imageSize != paletteSize) {
					new StringBuffer().append("ImageStrip.OverwritePalette: mismatched palette size from palette ").append(paletteID).append(" (").append(paletteSize).append(" bytes, image was ").append(imageSize).append(" bytes)").toString();
				}

				// Copies the smaller of the two sizes into the data right after the marker, so a
				// shorter source palette leaves the remaining old entries in place.
				System.arraycopy(palette, 4, imgData, pos + 4, Math.min(paletteSize, imageSize));
				// The checksum covers the marker plus the data, and its stored 4-byte value sits
				// right after the data; rewriting it keeps the patched image consistent.
				Crc32 crc32 = new Crc32();
				byte[] chunk = new byte[4 + imageSize];
				System.arraycopy(imgData, pos, chunk, 0, chunk.length);
				int newCrc = crc32.checksum(chunk);
				int oldCrc = GameUtils.transferInt (0, imgData, pos + 4 + imageSize, 4, false);
				new StringBuffer().append("Old checksum: ").append(Integer.toHexString(oldCrc)).append(" New checksum: ").append(Integer.toHexString(newCrc)).toString();
				GameUtils.transferInt (newCrc, imgData, pos + 4 + imageSize, 4, true);
				return true;
			}
		}

		return false;
	}

   /**
    * Byte 4 of the frame's 16-byte record, read unsigned, so the width is 0..255.
    */
   public final int getFrameWidth(int i) {
      int frameOfs = (i * 16) + 4;
      return GameUtils.transferInt (0, metrics, frameOfs, 1, false);
   }

   public final int getFrameHeight(int i) {
      int frameOfs = (i * 16) + 5;
      return GameUtils.transferInt (0, metrics, frameOfs, 1, false);
   }
   
   /**
    * Returns the first non-empty slot's coordinates, or (0, 0) when both slots are empty.
    */
   public final int[] getHotSpot (int i) {
      return readHotSpot (i, false, 0);
   }

   public final int getFrameCount() {
      return metrics.length / 16;
   }
      
   /**
    * Does no bounds check, so a frame index at or past getFrameCount throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void drawFrame (Graphics g, int frame, int x, int y, boolean useHotSpot, int anchor) {
			int ofs = frame * 16;

			new StringBuffer().append("ImageStrip(").append(id).append("):Draw offset ").append(ofs).append(" >= ").append(metrics.length).toString();


         // The high byte is kept signed, matching the 2-byte values the constructor wrote.
         int srcX = ((metrics[ofs++]) <<8) | (metrics[ofs++]&0xFF);
			int srcY = ((metrics[ofs++]) <<8) | (metrics[ofs++]&0xFF);
			int w = (metrics[ofs++]&0xFF);
			int h = (metrics[ofs++]&0xFF);

         // Uses slot 0's coordinates whatever its type, skipping the type byte. Subtracting them
         // puts the hot spot at (x, y): a hot spot at (8, 20) drawn at (100, 50) places the region
         // at (92, 30).
         if (useHotSpot) {
	         ofs++;

            short hotX = (short)((metrics[ofs++]) <<8 | (metrics[ofs++]&0xFF));
            short hotY = (short)((metrics[ofs++]) <<8 | (metrics[ofs]&0xFF));
            x -= hotX;
            y -= hotY;
         }


         // Transform 0 draws the region neither rotated nor mirrored; anchor is passed through
         // unchanged.
         g.drawRegion(image, srcX, srcY, w, h, 0, x, y, anchor);


   }

   /**
    * Copies frame i's source rectangle and slot-0 offset into spr instead of drawing it.
    */
   public final void drawToBillboard (SpriteNode spr, int i, boolean mirrored)
			throws ArrayIndexOutOfBoundsException{

   	int ofs = i*16;
      // When the record would run past the table, spr is left untouched.
      if (ofs + 5 >= metrics.length) {
			    new StringBuffer().append("ImageStrip:DrawToBillBoard offset ").append(ofs).append(" too small for image metrics of length ").append(metrics.length).toString();
         return;
      }

   	
		int srcX = metrics[ofs++]<<8 | (metrics[ofs++]&0xFF);
		int srcY = metrics[ofs++]<<8 | (metrics[ofs++]&0xFF);
		int w = (metrics[ofs++]&0xFF);
		int h = (metrics[ofs++]&0xFF);

		// Also leaves spr unchanged when the source rectangle does not lie fully inside the image.
		boolean inBounds = srcX>=0 && srcY>=0 && srcX+w<=image.getWidth();
		if (inBounds)
			inBounds = srcY+h<=image.getHeight();

		if (!inBounds)
			return;

		ofs++;

		short offX = (short)((metrics[ofs++]) <<8 | (metrics[ofs++]&0xFF));
		short offY = (short)((metrics[ofs++]) <<8 | (metrics[ofs]&0xFF));


      spr.image = image;
      spr.imageX = srcX;
      spr.mirrored = mirrored;
      // Mirroring reflects the x offset across the frame width: w 32 and offX 10 give 31 - 10 =
      // 21.
      spr.offsetX = mirrored ? ((w-1) - offX) : offX;
      spr.imageY = srcY;
      spr.imageWidth = w;
      spr.imageHeight = h;
      spr.offsetY = offY;

		}

	/**
	 * Walks a frame's two slots. Without byType it takes the first non-empty slot; with byType it
	 * takes the first slot whose type equals type. The high byte is read signed, so negative
	 * offsets come back negative, and no match yields {0, 0}.
	 */
	private int[] readHotSpot (int frame, boolean byType, int type) {
		int[] hotSpot = new int[2];

		new StringBuffer().append("GetHotSpot: Invalid frame number !(0<=").append(frame).append("<").append(getFrameCount()).append(")").toString();
		if (byType) {
			new StringBuffer().append("GetHotSpot: Invalid type !(0<=").append(type).append("<").append(4).append(")").toString();
		}
		int ofs = frame * 16;

		ofs += 6;
		boolean found = false;
		int slot = 0;


		while(!found && slot < 2) {
			byte kind = metrics[ofs];

			if(!byType && kind != 3 || byType && type == kind) {
				found = true;
				ofs++;
				hotSpot[0] = metrics[ofs++] << 8 | (metrics[ofs++]&0xFF);
				hotSpot[1] = metrics[ofs++] << 8 | (metrics[ofs++]&0xFF);
				continue;
			}

			slot++;
			ofs += 5;
		}

		if (!found) {
			hotSpot[0] = 0;
			hotSpot[1] = 0;
		}

		return hotSpot;
	}

	public final boolean writeHotSpot (int frame, int type, int[] hotSpot) {

		new StringBuffer().append("SetHotSpot: Invalid frame number !(0<=").append(frame).append("<").append(getFrameCount()).append(")").toString();
		int ofs = frame * 16;

		ofs += 6;
		int found = 0;
		int slot = 0;

		// the slot of this type, else the first empty one
		while(found == 0 && slot < 2) {
			// Takes the first slot that holds this type or is empty, so an empty slot 0 is used
			// even when slot 1 already holds the type.
			if (metrics[ofs] == type || metrics[ofs] == 3) {
				found = 1;
				continue;
			}
			slot++;
			ofs += 5;
		}
		// Both slots hold other types, so nothing is written.
		if (found == 0)
			return false;

		metrics[ofs++] = (byte)type;
		// Only the low 16 bits of each coordinate are stored.
		metrics[ofs++] = (byte)(hotSpot[0] >> 8);
		metrics[ofs++] = (byte)hotSpot[0];
		metrics[ofs++] = (byte)(hotSpot[1] >> 8);
		metrics[ofs] = (byte)hotSpot[1];
		return true;
	}
	

}
