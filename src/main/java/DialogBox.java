/*
 * Shows one text, yes/no or choice dialog at a time on a MIDP canvas. The static slot
 * currentDialog is filled by show(), which can set a timeout; update() ends an expired dialog and
 * then passes key input to it, skipping the first tick; paint() draws it. Constructors wrap text
 * into lines with wrapText, then layoutText and layout size and place the box, and render caches
 * the drawing in an off-screen image except for the inline layout. getResult reports the outcome
 * once a confirm key has closed the dialog. initResources must run before any dialog is built or
 * drawn, because setLayoutType, layout and drawContents read frameSet and borderFrames.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds both the single global dialog slot and each dialog's layout, input and drawing state.
 */
public final class DialogBox {
	
	//
	// Fonts
	//
	public static final Font smallFont;
	public static final Font mediumFont;
	public static final Font defaultFont;
	
	//
	// Static state
	//
	public static DialogBox currentDialog;
	/**
	 * Set true by show; cleared by update when the deadline passes or by handleInput when a
	 * confirm or back key closes the dialog. While false, paint and update do nothing.
	 */
	public static boolean dialogVisible;
	public static boolean initialized;
	public static ImageStrip frameSet;
	private static ImageStrip borderFrames;
	/**
	 * Absolute time in milliseconds from System.currentTimeMillis, or -1 for a dialog that never
	 * times out.
	 */
	private static long dialogDeadline;
	
	//
	// Instance fields
	//
	public String imagePath;
	public Font font;
	public boolean needsRedraw;
	public boolean active;
	/**
	 * When true, layoutText sets height from the wrapped content, capped at 214.
	 */
	public boolean autoSize;
	public int dialogX;
	public int dialogY;
	/**
	 * Draw x used when the anchor includes HCENTER: half the width for buffered layouts (drawn
	 * relative to the buffer), or 120 for the inline layout.
	 */
	public int textX;
	public int width;
	public int height;
	public int textColor;
	public int backgroundColor;
	public int lineSpacing;
	public int buttonType; // 0:none 1:dismiss 2:yes/no 3:choice
	public int selectedIndex; // for choice dialogs
	public int previousIndex;
	/**
	 * Wrapped display lines; in a choice dialog one item may fill several consecutive lines.
	 */
	public Vector lines;
	
	//
	// Private fields
	//
	private String text = "";
	private boolean scrollable;
	/**
	 * Starts false, so a yes/no dialog returns 0 unless key 4 was pressed before confirming.
	 */
	private boolean confirmSelected; // for yes/no dialogs
	/**
	 * Set only when a key other than 1024 closes the dialog; until then getResult returns -1.
	 */
	private boolean actionTriggered;
	private boolean hasImage;
	/**
	 * Makes update ignore input on the first tick after the dialog is shown.
	 */
	private boolean skipFirstUpdate;
	private boolean allowBack;
	private boolean allowSelect;
	private int layoutType; // 0:inline 1:overlay 2:fullscreen
	/**
	 * Index of the first drawn line; drawContents clamps it to between 0 and lines.size() minus
	 * the visible line count.
	 */
	private int scrollOffset;
	private int itemCount;
	/**
	 * Number of wrapped lines that came from the title; they always use textColor and are never
	 * highlighted.
	 */
	private int headerLineCount;
	private int padding;
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT.
	 */
	private int textAnchor = 20;
	private Image image;
	/**
	 * Cleared whenever the layout changes, so render allocates a new image at the current width
	 * and height.
	 */
	private Image backBuffer;
	private Vector disabledIndices;
	/**
	 * Parallel to lines and gives each line's item index. Title lines get -1, so they never match
	 * a selection.
	 */
	private Vector lineIndices;
	
	//
	// Static initializer
	//
	static {
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		defaultFont = smallFont;
	}
	
	//
	// Constructors
	//
	public DialogBox(String msg) {
		// setLayoutType runs before setText because layoutText wraps to width minus padding, and
		// layout type 1 takes padding from borderFrames. resetDefaults leaves padding and
		// backgroundColor alone.
		lines = new Vector();
		lineIndices = new Vector();
		needsRedraw = true;
		skipFirstUpdate = true;
		allowBack = true;
		allowSelect = true;
		autoSize = true;
		setLayoutType(1);
		setText(msg);
	}
	
	public DialogBox(String msg, boolean backEnabled, boolean selectEnabled) {
		lines = new Vector();
		lineIndices = new Vector();
		needsRedraw = true;
		skipFirstUpdate = true;
		allowBack = true;
		allowSelect = true;
		autoSize = true;
		allowBack = backEnabled;
		allowSelect = selectEnabled;
		setLayoutType(1);
		setText(msg);
	}
	
	public DialogBox(Vector items, int layoutType, int anchor, int currentIndex, boolean backEnabled, boolean selectEnabled) {
		this(items, (Vector) null, (String) null, (Image) null, layoutType, anchor, currentIndex, backEnabled, selectEnabled);
	}
	
	public DialogBox(Vector items, Vector disabled, int layoutType, int anchor, int currentIndex, boolean backEnabled, boolean selectEnabled) {
		this(items, disabled, (String) null, (Image) null, layoutType, anchor, currentIndex, backEnabled, selectEnabled);
	}
	
	/**
	 * Choice dialog: every item is wrapped separately and its lines are mapped back to the item
	 * through lineIndices.
	 */
	public DialogBox(Vector items, Vector disabled, String title, Image image, int layoutType, int anchor, int currentIndex, boolean backEnabled, boolean selectEnabled) {
		lines = new Vector();
		lineIndices = new Vector();
		needsRedraw = true;
		skipFirstUpdate = true;
		autoSize = true;
		allowBack = true;
		allowSelect = true;
		
		this.selectedIndex = currentIndex;
		this.allowBack = backEnabled;
		this.allowSelect = selectEnabled;
		
		String message = new StringBuffer().append("new selection dialog: ").append(items.size()).append(" (image=").append(image).append(" title=").append(title).append(")").toString();
		
		// Sets the font and width 192 before wrapping, because wrapText measures with font and
		// wraps to the width passed in.
		resetDefaults();
		boolean hasTitle = false;
		if (title != null) {
			hasTitle = true;
			// The title goes into the caller's own Vector, so items grows by one element.
			items.insertElementAt(title, 0);
		}
		
		lines = new Vector();
		Vector wrappedLines = new Vector();
		int itemIndex = 0;
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			Object item = e.nextElement();
			// wrapText clears and refills lines on each call, so each item's lines are copied out
			// before the next item is wrapped.
			wrapText((String) item, width);
			Enumeration le = lines.elements();
			while (le.hasMoreElements()) {
				wrappedLines.addElement(le.nextElement());
				lineIndices.addElement(new Integer(itemIndex - (hasTitle ? 1 : 0)));
				if (hasTitle && itemIndex == 0) {
					headerLineCount++;
				}
			}
			itemIndex++;
		}
		lines = wrappedLines;
		// Excludes the title. For example, a title plus 3 entries gives 4 elements but itemCount
		// 3.
		itemCount = items.size() - (hasTitle ? 1 : 0);
		
		// move the initial selection off disabled entries
		int candidate = selectedIndex;
		// Wraps to 0 at itemCount and stops after one full cycle. With itemCount 3, start 1 and
		// disabled {1, 2}, it goes 1, 2, 0 and picks 0. If every entry is disabled, it returns to
		// the start.
		while (disabled != null && disabled.contains(new Integer(candidate))) {
			candidate++;
			if (candidate >= itemCount) {
				candidate = 0;
			}
			if (candidate == selectedIndex) {
				break;
			}
		}
		selectedIndex = candidate;
		
		// Runs after wrapping; layout type 2 then overwrites width and height with fixed values.
		this.setLayoutType(layoutType);
		buttonType = 3;
		active = true;
		dialogX = padding;
		dialogY = padding;
		this.image = image;
		hasImage = image != null;
		disabledIndices = disabled;
		textAnchor = anchor;
		layout();
	}
	
	public DialogBox(String msg, boolean framed, int x, int y, int align) {
		// Height 0 keeps autoSize on, so the height comes from the wrapped text.
		this((String) null, msg, framed, x, y, 240, 0, 0, 0, 16510213, 603783, align, true, true);
	}
	
	public DialogBox(String msg, boolean framed, int x, int y, int color, int align) {
		this((String) null, msg, framed, x, y, 240, 0, 0, 0, color, 603783, align, true, true);
	}
	
	public DialogBox(String imgPath, String msg, boolean framed, int x, int y, int w, int h, int spacing, int pad, int color, int bgColor, int align, boolean backEnabled, boolean selectEnabled) {
		lines = new Vector();
		lineIndices = new Vector();
		autoSize = true;
		needsRedraw = true;
		skipFirstUpdate = true;
		allowBack = true;
		allowSelect = true;
		
		this.allowBack = backEnabled;
		this.allowSelect = selectEnabled;
		
		String message = new StringBuffer().append("new custom dialog: ").append(msg).append(" [x=").append(x).append(" y=").append(y).append(" h=").append(h).append(" w=").append(w).append("]").toString();
		text = msg;
		// A nonzero height is kept as given; layoutText then only marks the dialog scrollable when
		// the content is taller.
		if (h != 0) {
			autoSize = false;
		}
		dialogX = x;
		dialogY = y;
		width = w;
		height = h;
		textColor = color;
		font = defaultFont;
		backgroundColor = bgColor;
		lineSpacing = spacing;
		padding = pad;
		imagePath = imgPath;
		textAnchor = align;
		
		// layoutType is set directly rather than through setLayoutType, so the given padding and
		// background color are kept.
		if (framed) {
			layoutType = 1;
		}
		
		layoutText();
		if ((textAnchor & Graphics.HCENTER) != 0) {
			textX = width / 2;
		} else {
			textX = dialogX;
		}
	}
	
	//
	// Static methods
	//
	public static final void initResources() {
		if (initialized) {
			return;
		}
		// Loads both strips only once; the initialized flag makes repeat calls return at once.
		frameSet = new ImageStrip(34795, 0, false);
		borderFrames = new ImageStrip(34796, 0, false);
		initialized = true;
	}
	
	public static final DialogBox createDialog(String msg, int type) {
		DialogBox dialog = new DialogBox(msg);
		dialog.buttonType = type;
		dialog.active = true;
		// Lays the text out again now that buttonType is set; the constructor's layout ran with
		// buttonType 0 and left out the height of the button frame.
		dialog.setText(msg);
		show(dialog, -1);
		return dialog;
	}
	
	public static final DialogBox createDialog(String msg, int type, int layout, boolean backEnabled, boolean selectEnabled) {
		DialogBox dialog = new DialogBox(msg, backEnabled, selectEnabled);
		dialog.buttonType = type;
		dialog.active = true;
		dialog.setLayoutType(layout);
		dialog.setText(msg);
		show(dialog, -1);
		return dialog;
	}
	
	/**
	 * Replaces any dialog already showing; there is no queue. A duration of 3000 sets the deadline
	 * to now plus 3000 ms, and -1 disables it.
	 */
	public static final void show(DialogBox dialog, int duration) {
		String message = new StringBuffer().append("SetStaticDialogue: ").append(dialog.text).append(" [").append(duration).append("]").toString();
		currentDialog = dialog;
		if (duration == -1) {
			dialogDeadline = -1L;
		} else {
			dialogDeadline = System.currentTimeMillis() + duration;
		}
		dialogVisible = true;
	}
	
	public static final void paint(Graphics g) {
		if (dialogVisible) {
			// show always sets currentDialog before setting dialogVisible, so the reference is not
			// null here.
			currentDialog.render(g);
		}
	}
	
	public static final void update() {
		if (dialogVisible) {
			if (dialogDeadline != -1L) {
				// The deadline is checked before input is handled, so an expired dialog gets no
				// input on that tick.
				dialogVisible = System.currentTimeMillis() < dialogDeadline;
			}
		}
		if (dialogVisible) {
			if (currentDialog.skipFirstUpdate) {
				currentDialog.skipFirstUpdate = false;
			} else {
				currentDialog.handleInput();
			}
		}
	}
	
	//
	// Instance methods
	//
	public final void layout() {
		width = 2 * padding;
		int baseWidth = width;
		if (image != null) {
			baseWidth += image.getWidth();
		}
		for (int i = 0; i < lines.size(); i++) {
			int lineWidth = font.stringWidth(lines.elementAt(i).toString()) + baseWidth;
			if (width < lineWidth) {
				width = lineWidth;
			}
		}
		int minHeight;
		if (image != null) {
			minHeight = 2 * padding + image.getHeight();
		} else {
			minHeight = 2 * padding;
		}
		// Three lines with font height 12, spacing 0 and padding 4 give 44; button types 1 and 2
		// add the height of frameSet frame 11.
		int contentHeight = lines.size() * (font.getHeight() + lineSpacing) + 2 * padding;
		switch (buttonType) {
		case 1:
		case 2:
			contentHeight += frameSet.getFrameHeight(11);
			break;
		}
		if (contentHeight < minHeight) {
			contentHeight = minHeight;
		}
		// Height is only ever lowered here, to fit shorter content; it is never raised.
		if (height > contentHeight) {
			height = contentHeight;
		}
		// Centers the box on x 120 and y 153, moving it up 21 while the app is in state 9 or 10.
		dialogX = 120 - width / 2;
		dialogY = 153 - height / 2;
		if (SimsApp.app.state == 9 || SimsApp.app.state == 10) {
			dialogY -= 21;
		}
		if (dialogY < 0) {
			dialogY = 8;
		}
		if ((textAnchor & Graphics.HCENTER) != 0) {
			if (layoutType != 0) {
				textX = width / 2;
			} else {
				textX = 120;
			}
		} else {
			textX = dialogX;
		}
		needsRedraw = true;
	}
	
	public final void setPosition(int x, int y) {
		dialogX = x;
		dialogY = y;
	}
	
	/**
	 * Returns -1 until a confirm key has closed the dialog. After that it returns 1 for dismiss, 1
	 * or 0 for yes/no, or the chosen index. Type 0 always returns -1.
	 */
	public final int getResult() {
		if (actionTriggered) {
			switch (buttonType) {
			case 1:
				return 1;
			case 2:
				if (confirmSelected) {
					return 1;
				}
				return 0;
			case 3:
				return selectedIndex;
			}
		}
		return -1;
	}
	
	public final void setText(String msg) {
		text = msg;
		resetDefaults();
		layoutText();
		layout();
		needsRedraw = true;
	}
	
	/**
	 * Keeps the current size and position, since it neither resets defaults nor calls layout.
	 */
	public final void updateText(String msg) {
		text = msg;
		if (hasImage) width -= image.getWidth(); // layoutText adds the image width again
		layoutText();
		needsRedraw = true;
	}
	
	public final void layoutText() {
		hasImage = false;
		// Computed before the image width is added, so text wraps to the old width while the box
		// grows. A width of 192 with padding 4 wraps at 184.
		int textWidth = width - 2 * padding;
		if (imagePath != null && imagePath.length() > 0) {
			image = GameUtils.loadImage(imagePath, false);
			if (image == null) {
				String errMsg = new StringBuffer().append("error loading image: ").append(imagePath).toString();
			}
		}
		if (image != null) {
			hasImage = true;
			width += image.getWidth();
		}
		int contentHeight = wrapText(text, textWidth);
		switch (buttonType) {
		case 1:
		case 2:
			contentHeight += frameSet.getFrameHeight(11);
			break;
		}
		if (autoSize) {
			// Content taller than 214 is capped at that height and made scrollable.
			if (contentHeight <= 214) {
				height = contentHeight;
			} else {
				height = 214;
				scrollable = true;
			}
		}
		// scrollable is only ever set here, never cleared.
		if (height < contentHeight) {
			scrollable = true;
		}
		String message = new StringBuffer().append("Dialog: DoLayout: lines=").append(lines.size()).append(" height=").append(height).append(" width=").append(width).toString();
		backBuffer = null;
	}
	
	/**
	 * Leaves padding, layoutType, backgroundColor and buttonType as they are.
	 */
	public final void resetDefaults() {
		dialogX = 0;
		dialogY = 0;
		autoSize = true;
		needsRedraw = true;
		backBuffer = null;
		lineSpacing = 0;
		width = 192;
		height = 214;
		textColor = 16777215;
		font = defaultFont;
	}
	
	public final void render(Graphics g) {
		// The framed (1) and fullscreen (2) layouts draw at 0,0 into the back buffer only when
		// needsRedraw is set, then copy it to dialogX, dialogY. The inline layout draws straight
		// to the screen on every call.
		if (layoutType != 0) {
			if (needsRedraw) {
				if (backBuffer == null) {
					backBuffer = Image.createImage(width, height);
				}
				drawContents(backBuffer.getGraphics());
				needsRedraw = false;
			}
			g.drawImage(backBuffer, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		drawContents(g);
	}
	
	private void setLayoutType(int type) {
		// The switch assigns layoutType. Type 2 uses whatever padding is already set, and any type
		// other than 1 or 2 only sets the background color.
		switch (layoutType = type) {
		default:
			backgroundColor = 603783;
			break;
		case 1:
			padding = borderFrames.getFrameHeight(0);
			backgroundColor = 7043526;
			break;
		case 2:
			dialogX = padding;
			dialogY = padding;
			backgroundColor = 603783;
			width = 240 - 2 * padding;
			height = 306 - 2 * padding;
			break;
		}
	}
	
	private void handleInput() {
		if (!active) {
			return;
		}
		GameCanvas input = GameCanvas.canvas;
		// If the current choice is disabled, it first moves forward to the next enabled index. The
		// loop stops when it comes back to the start, so it cannot run forever.
		int newIndex = selectedIndex;
		// Shadows the field; dialogs that are not choice dialogs scroll by line count instead.
		int itemCount = buttonType == 3 ? this.itemCount : lines.size();
		if ((buttonType == 3) && (disabledIndices != null)) {
			Integer ind = new Integer(newIndex);
			if (disabledIndices.contains(ind)) {
				do {
					newIndex++;
					if (newIndex >= itemCount) {
						newIndex = 0;
					}
				} while ((disabledIndices.contains(new Integer(newIndex))) && (newIndex != selectedIndex));
				needsRedraw = true;
			}
		}
		// key 1 scrolls/selects upwards, key 2 downwards
		if (input.isKeyPressed(1)) {
			if (scrollable) {
				if (scrollOffset > 0) {
					scrollOffset -= 1;
					needsRedraw = true;
				}
			}
			if (buttonType == 3) {
				// Moves up and wraps to the last entry. With 4 entries and selection 0, key 1
				// gives 3, and disabled entries are stepped over.
				do {
					newIndex--;
					if (newIndex < 0) {
						newIndex = itemCount - 1;
					}
				} while ((disabledIndices != null) && (disabledIndices.contains(new Integer(newIndex))) && (newIndex != selectedIndex));
				needsRedraw = true;
			}
		} else if (input.isKeyPressed(2)) {
			if (scrollable) {
				if (scrollOffset < itemCount) {
					scrollOffset += 1;
					needsRedraw = true;
				}
			}
			if (buttonType == 3) {
				do {
					newIndex++;
					if (newIndex >= itemCount) {
						newIndex = 0;
					}
				} while ((disabledIndices != null) && (disabledIndices.contains(new Integer(newIndex))) && (newIndex != selectedIndex));
				needsRedraw = true;
			}
		}
		if (newIndex != selectedIndex) {
			previousIndex = selectedIndex;
			selectedIndex = newIndex;
		}
		switch (buttonType) {
		case 2:
			// key 8 picks "no", key 4 picks "yes"
			if (input.isKeyPressed(8)) {
				confirmSelected = false;
				needsRedraw = true;
			}
			if (input.isKeyPressed(4)) {
				confirmSelected = true;
				needsRedraw = true;
			}
			// falls through
		case 0:
		case 1:
		case 3:
			// Keys 256 and 512 close only if allowSelect is set, and key 1024 only if allowBack is
			// set. Closing with 1024 leaves actionTriggered false, so getResult stays -1.
			if ((input.isKeyPressed(256)) || (input.isKeyPressed(512)) || (input.isKeyPressed(1024))) {
				if (((input.isKeyPressed(1024)) && (!allowBack)) || ((input.isKeyPressed(512)) && (!allowSelect)) || ((input.isKeyPressed(256)) && (!allowSelect))) {
					break;
				}
				dialogVisible = false;
				if (!input.isKeyPressed(1024)) {
					actionTriggered = true;
				}
			}
			break;
		}
	}
	
	private void drawFrame(Graphics g, int x, int y) {
		// The height of frame 0 is used as the tile size in both directions.
		int f = borderFrames.getFrameHeight(0);
		g.setColor(backgroundColor);
		g.fillRect(x + f, y + f, width - 2 * f, height - 2 * f);
		// Number of edge tiles between the corners. With width 100 and tile 8 that is 11, drawn
		// from x+8 to x+88; the corner at x+92 is drawn last and covers any overlap.
		int i = (width - f) / f;
		int j = (height - f) / f;
		int left = x + f;
		int top = y + f;
		int bottom = y + height - f;
		int right = x + width - f;
		int k1 = 0;
		for (; k1 < i; k1++) {
			borderFrames.drawFrame(g, 1, left, y, true, Graphics.TOP | Graphics.LEFT);
			borderFrames.drawFrame(g, 6, left, bottom, true, Graphics.TOP | Graphics.LEFT);
			left += f;
		}
		for (int l1 = 0; l1 < j; l1++) {
			borderFrames.drawFrame(g, 3, x, top, true, Graphics.TOP | Graphics.LEFT);
			borderFrames.drawFrame(g, 4, right, top, true, Graphics.TOP | Graphics.LEFT);
			top += f;
		}
		borderFrames.drawFrame(g, 0, x, y, true, Graphics.TOP | Graphics.LEFT);
		borderFrames.drawFrame(g, 2, x + width - f, y, true, Graphics.TOP | Graphics.LEFT);
		borderFrames.drawFrame(g, 5, x, y + height - f, true, Graphics.TOP | Graphics.LEFT);
		borderFrames.drawFrame(g, 7, x + width - f, y + height - f, true, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawContents(Graphics g) {
		int baseX = dialogX;
		int baseY = dialogY;
		// Buffered layouts draw relative to the buffer's origin instead of the dialog's screen
		// position.
		if (layoutType != 0) {
			baseX = 0;
			baseY = 0;
		}
		int textStartX = baseX + padding;
		int textStartY = baseY + padding;
		if (layoutType == 1) {
			drawFrame(g, baseX, baseY);
		} else if (layoutType == 1) {
			g.setColor(backgroundColor);
			g.fillRect(baseX, baseY, width, height);
			g.setColor(textColor);
			g.drawRect(baseX, baseY, width, height);
		} else if (layoutType == 2) {
			g.setColor(backgroundColor);
			g.fillRect(baseX, baseY, width, height);
		}
		if (hasImage) {
			g.drawImage(image, textStartX, textStartY, Graphics.TOP | Graphics.LEFT);
			textStartX += image.getWidth();
		}
		g.setFont(font);
		g.setColor(textColor);
		int lineHeight = font.getHeight();
		int contentHeight = height - 2 * padding;
		// Buttons and scroll arrows sit 6 pixels in from the box edges.
		int rightX = baseX + width - 6;
		int bottomY = baseY + height - 6;
		int leftX = baseX + 6;
		int topY = baseY + 6;
		int reserved = 0;
		int buttonHeight = frameSet.getFrameHeight(12);
		switch (buttonType) {
		default:
			String errMsg = new StringBuffer().append("bad buttonType: ").append(buttonType).toString();
			break;
		case 1:
			frameSet.drawFrame(g, 12, leftX, bottomY - buttonHeight, false, 0);
			// The button strip's height comes off the space left for text lines.
			contentHeight -= buttonHeight;
			break;
		case 2:
			int yesFrame;
			int noFrame;
			if (confirmSelected) {
				yesFrame = 13;
				noFrame = 12;
			} else {
				yesFrame = 14;
				noFrame = 11;
			}
			frameSet.drawFrame(g, yesFrame, rightX - frameSet.getFrameHeight(yesFrame), bottomY - buttonHeight, false, 0);
			frameSet.drawFrame(g, noFrame, leftX, bottomY - buttonHeight, false, 0);
			contentHeight -= buttonHeight;
			break;
		case 3:
			g.setColor(5068019);
			break;
		case 0:
			break;
		}
		// A dialog also becomes scrollable here when its lines at the font height exceed the box
		// height.
		if (!scrollable) {
			if (lines.size() * lineHeight + 2 * lineSpacing > height) {
				scrollable = true;
			}
		}
		int startLine = 0;
		// With contentHeight 200, line height 14 and spacing 2, 12 lines are visible.
		int visibleLines = contentHeight / (lineHeight + lineSpacing);
		if (scrollable) {
			// This is negative when every line fits; the clamps below then hold scrollOffset at 0.
			int maxScroll = lines.size() - visibleLines;
			if (scrollOffset > maxScroll) {
				scrollOffset = maxScroll;
			}
			if (scrollOffset < 0) {
				scrollOffset = 0;
			}
			startLine = scrollOffset;
			int arrowHeight = frameSet.getFrameHeight(8) - 1;
			arrowHeight--;
			int arrowWidth = frameSet.getFrameWidth(8);
			// The frame at each end depends on whether more lines lie beyond it: 8 or 4 at the
			// bottom, 7 or 3 at the top. Text then moves down by the arrow height.
			frameSet.drawFrame(g, scrollOffset < maxScroll ? 8 : 4, baseX + width / 2 - arrowWidth / 2, bottomY - arrowHeight, true, 0);
			frameSet.drawFrame(g, scrollOffset > 0 ? 7 : 3, baseX + width / 2 - arrowWidth / 2, topY, true, 0);
			textStartY += arrowHeight;
		}
		int drawX = textStartX;
		if ((textAnchor & Graphics.HCENTER) != 0) {
			drawX = textX;
		}
		for (int line = startLine; line < lines.size() && line - startLine < visibleLines; line++) {
			int lineY = textStartY + (line - scrollOffset) * (lineHeight + lineSpacing);
			// A black shadow offset by one pixel, skipped when the text color is already 0.
			if (textColor != 0) {
				g.setColor(0);
				g.drawString(lines.elementAt(line).toString(), drawX + 1, lineY + 1, textAnchor);
			}
			// Color order is header, then the selected enabled item, then disabled items, then
			// normal text. Every line of the selected item is highlighted, because lineIndices
			// maps each line to its item.
			if (line < headerLineCount) {
				g.setColor(textColor);
			} else if ((buttonType == 3) && (((Integer) lineIndices.elementAt(line)).intValue() == selectedIndex) && ((disabledIndices == null) || (!disabledIndices.contains(new Integer(selectedIndex))))) {
				g.setColor(5890657);
			} else if ((buttonType == 3) && (disabledIndices != null) && (disabledIndices.contains(lineIndices.elementAt(line)))) {
				g.setColor(6710886);
			} else {
				g.setColor(textColor);
			}
			g.drawString(lines.elementAt(line).toString(), drawX, lineY, textAnchor);
		}
		g.setColor(5068019);
	}
	
	//
	// Private Members
	//
	private int wrapText(String msg, int layoutWidth) {
		// Returns 2*padding plus one (lineHeight + lineSpacing) per line. Text narrower than
		// layoutWidth stays a single line.
		StringBuffer lineBuffer = new StringBuffer("");
		lines.removeAllElements();
		int totalHeight = 0;
		int lineHeight = font.getHeight();
		totalHeight = 2 * padding + lineHeight + lineSpacing;
		if (font.stringWidth(msg) < layoutWidth) {
			lines.addElement(msg);
			return totalHeight;
		}
		// The text goes through swapSpacesAndUnderscores with true before splitting on ' ', and
		// each finished line goes through it with false.
		msg = GameUtils.swapSpacesAndUnderscores(msg, true);
		Vector words = GameUtils.splitByDelimiter(msg, ' ');
		for (int i = 0; i < words.size(); i++) {
			Object token = words.elementAt(i);
			String currentToken;
			// A null token or a "\n " token forces a line break. A token that would make the line
			// reach layoutWidth starts a new line, but a single token wider than that is kept
			// whole.
			if (token == null) {
				String completedLine = GameUtils.swapSpacesAndUnderscores(lineBuffer.toString(), false);
				lines.addElement(completedLine);
				totalHeight += lineHeight + lineSpacing;
				lineBuffer.delete(0, lineBuffer.length());
			} else {
				currentToken = (String) token;
				if ((currentToken.equals("\n ")) || (font.stringWidth(new StringBuffer().append(lineBuffer.toString()).append(currentToken).toString()) >= layoutWidth)) {
					String completed = GameUtils.swapSpacesAndUnderscores(lineBuffer.toString(), false);
					lines.addElement(completed);
					totalHeight += lineHeight + lineSpacing;
					lineBuffer.delete(0, lineBuffer.length());
					if (!currentToken.equals("\n ")) {
						lineBuffer.append(currentToken);
					}
				} else {
					lineBuffer.append(currentToken);
				}
			}
		}
		String finalLine = GameUtils.swapSpacesAndUnderscores(lineBuffer.toString(), false);
		// The last line was already counted in the starting height, so no extra height is added
		// here.
		lines.addElement(finalLine);
		return totalHeight;
	}
}
