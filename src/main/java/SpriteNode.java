/*
 * Carries one sprite's image region, draw offsets and mirroring, which ImageStrip.drawToBillboard
 * fills in, plus link fields, a child list and a sort key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteNode {

		public SpriteNode(boolean shadowed) {
			hasShadow = shadowed;
			children  = new Vector();
		}
	   public SpriteNode parent;
	   public SpriteNode left;
	   public SpriteNode right;
	   public SpriteNode next;
	   
		public Vector children;
		
		public int sortKey;
		
	   public Image image;
	   public int imageX;
	   public int imageY;
	   public int imageWidth;
	   public int imageHeight;
	   
	   public int offsetX;
	   public int offsetY;
	   public boolean mirrored;    //! should we flip the sprite??
	   
	   public int centerX;
	   public int baseY;
	   public boolean hasShadow;

		/**
		 * Lowers baseY by half the horizontal distance from centerX, rounded down: baseY 100,
		 * centerX 40 and x 51 give 100 - 5 = 95.
		 */
		public final int getDepthOffset (int x) {
			return baseY - (x < centerX ? (centerX - x) >> 1 : (x - centerX ) >> 1);
		}

	}
