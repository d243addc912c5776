/**
 * Computes the standard reflected CRC-32 of a byte array using a 256-entry lookup table, which the
 * first update call builds if it is not already built.
 */
public final class Crc32 {

	public long[] crcTable;


	public boolean tableReady;

	public Crc32() {
		crcTable = new long[256];
		tableReady = false;
	}

	public final void buildTable() {
		for (int i = 0; i < 256; ++i) {

			long r = i;
			for (int j = 0; j < 8; ++j)
			if ((r & 1) != 0)
				r = 0xEDB88320L ^ (r >> 1);
			else
				r = r >> 1;
			crcTable[i] = r;
		}

		tableReady = true;
	}

	public final long update(long crc, byte data[], int len) {

		long crc0 = crc;

		if (!tableReady) buildTable();

		// Masking with 0xff keeps the table index in 0..255 even when the byte is negative.
		for (int i = 0; i < len; ++i)
			crc0 = crcTable[(int) (crc0 ^ data[i]) & 0xff] ^ (crc0 >> 8);

		return crc0;
	}

	public final int checksum (byte data[]) {
		// The all-ones preset and final inversion give the standard checksum, and the cast keeps
		// the low 32 bits.
		return (int) (update(0xffffffffL, data, data.length)^ 0xffffffffL);

	}

}
