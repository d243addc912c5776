/*
 * Keeps up to ten decoded images in a fixed array, so repeat loads by resource path or by numeric
 * id return the same Image instead of decoding again. Both loaders scan the filled slots first. On
 * a miss they create the image, then either append it while slots remain or overwrite the oldest
 * slot once all ten are in use. Age lives in each entry's useCount, and a cache hit leaves it
 * unchanged, so slots are replaced in insertion order. A static initializer also fills a 256-entry
 * checksum lookup table when the class loads.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

   private final static class CacheEntry {
   	public String key = "";
   	public int keyId = 0;
   	public Image image = null;
   	public int useCount = 0;
   	
   }
   
	/**
	 * Slots 0..cacheSize-1 are filled; once all ten are used the array stays full and only the
	 * entries' contents change.
	 */
	private static CacheEntry[] cache = new CacheEntry[10];
	private static int cacheSize = 0;
   
   private static int[] crcTable = new int[256];



   public final static Image loadImage (String s) {
      for (int i = 0; i < cacheSize; i++) {
         if (cache[i].key.compareTo(s) == 0) {
            return cache[i].image;
         }
      }
      try{

         Image newImg = Image.createImage (s);
         if (cacheSize < cache.length) {
            cache[cacheSize] = new CacheEntry();
            cache[cacheSize].key = s;
            cache[cacheSize].keyId = 0;
            cache[cacheSize].image = newImg;
            // New entries get counts 1..10 in fill order, so the first image loaded holds the
            // lowest count.
            cache[cacheSize].useCount = cacheSize + 1; 
            cacheSize++;
         } else {
            int i;
            // Once full, every count drops by one and the slot that reaches 0 is reused and set to
            // 10. Counts 1..10 become 0..9, the slot that held 1 is replaced, and the counts
            // remain a permutation of 1..10.
            for (i = 0; i < cache.length; i++) {
               cache[i].useCount--;
            }
            for (i = 0; i < cache.length; i++) {
               if (cache[i].useCount == 0) break;
            }
            cache[i].key = s;
            cache[i].keyId = 0;
            cache[i].image = newImg;
            cache[i].useCount = 10; 
         }
         // Requests a collection so the image dropped from a reused slot can be reclaimed.
         System.gc();
         return newImg;
      }catch(Exception ex){         
         // A failed decode returns null; the cache is only changed after createImage succeeds, so
         // it stays as it was.
         return null;
      }

   }


   public final static Image loadImageById (int lookup, byte[] dat, int ofs, int len) {
      for (int i = 0; i < cacheSize; i++) {
         // Id 0 never matches, so images loaded by path (keyId 0) are never returned here and a
         // lookup of 0 always decodes again.
         if (cache[i].keyId != 0 && cache[i].keyId == lookup) {
            return cache[i].image;
         }
      }
      try{

         Image newImg = Image.createImage (dat, ofs, len);
         if (cacheSize < cache.length) {
            cache[cacheSize] = new CacheEntry();
            cache[cacheSize].key = "";
            cache[cacheSize].keyId = lookup;
            cache[cacheSize].image = newImg;
            cache[cacheSize].useCount = cacheSize + 1; 
            cacheSize++;
         } else {
            int i;
            for (i = 0; i < cache.length; i++) {
               cache[i].useCount--;
            }
            for (i = 0; i < cache.length; i++) {
               if (cache[i].useCount == 0) break;
            }
            cache[i].key = "";
            cache[i].keyId = lookup;
            cache[i].image = newImg;
            cache[i].useCount = 10; 
         }
         System.gc();
         return newImg;
      }catch(Exception ex){         
         return null;
      }
   }


   private static void initCrcTable() {
      int c;
      int i;
      int j;

      // Each entry is its index put through eight rounds of shifting right, xoring in the constant
      // whenever the bit shifted out was 1.
      for (i = 0; i <= 255; i++) {
            c = i;
            for (j = 8; j > 0; j--)
               if ((c&1)==1) c = 0xedb88320 ^ (c >>> 1);
               else          c = c >>> 1;
            crcTable[i] = c;
      }
   }
   
	static {
		initCrcTable();
	}

}
