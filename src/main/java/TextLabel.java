import javax.microedition.lcdui.Graphics;

// label with padding

// used for showing messages or buttons

public final class TextLabel {
	/**
	 * Null until layout succeeds. While it is null, paint draws only the background.
	 */
	private String[] lines = null;
	
	private int font;
	private int background;
	private int alignFlags;
	
	private boolean autoSize;
	
	private int icon = -1;
	
	private int marginLeft = 0;
	private int marginTop = 0;
	
	public boolean visible = true;
	
	private int paddingX = 4;
	private int paddingY = 4;
	
	private int textX;
	private int textY;
	
	public int x;
	public int y;
	public int width;
	public int height;
	
	public TextLabel(String text) {
		// A width of -1 makes the label as wide as the 208 pixel screen.
		layout(text, 1, 0x0, Graphics.HCENTER | Graphics.TOP, -1, -1, -1, -1, true);
	}
	
	public TextLabel(String text, int width) {
		paddingX = 1;
		paddingY = 1;
		
		layout(text, 1, -1, Graphics.HCENTER | Graphics.TOP, -1, -1, -1, width, true);
	}
	
	public TextLabel(String text, int font, int background, int alignFlags, int width, int paddingX, int paddingY) {
		this.paddingX = paddingX;
		this.paddingY = paddingY;
		
		layout(text, font, background, alignFlags, -1, -1, -1, width, true);
	}
	
	private void layout(String text, int font, int background, int alignFlags, int icon, int marginLeft, int marginTop, int width, boolean autoSize) {
		this.font = font;
		this.background = background;
		this.alignFlags = alignFlags;
		
		this.autoSize = true;
		
		if (text == null) {
			setBounds(-1, -1, 10, 10);
			return;
		}
		
		try {
			// reset the bounds to the given width
			setBounds(-1, -1, width, -1);
			
			// calculate the width of the text content
			int contentWidth = Resources.textWidth(font, text);
			
			// if the text is longer than the set width, make it go over several lines
			if (contentWidth + (paddingX << 1) > this.width) {
				// Here this.width is the given width, or 208 for a width of -1, which is clamped
				// to the maximum.
				lines = (String[])Resources.splitText(font, text, this.width - (paddingX << 1))[0];
				
				// use the widest line as the new content width
				// this makes sure the widget stays the right size
				contentWidth = 0;
				
				for (int i = 0; i < lines.length; i++) {
					if (Resources.textWidth(font, lines[i]) > contentWidth) {
						contentWidth = Resources.textWidth(font, lines[i]);
					}
				}
			}
			// if not, just display the text on one line
			else
				lines = new String[] { text };
			
			// add the horizontal padding
			contentWidth += paddingX << 1;
			
			// keep the space left on the 208 pixel screen even so the label can be centered
			if ((208 - contentWidth) % 2 != 0)
				contentWidth++;
			
			// then, set bounds with the new contentWidth
			setBounds(-1, -1, contentWidth, lines.length * (Resources.fontHeight(font) + 1) - 1 + (paddingY << 1));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Negative x or y centers the label on the 208 pixel screen. Width is clamped to 0..208, and a
	 * negative height becomes 208.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
		
		int numberOfLines = 1;
		
		// if lines haven't been initted, use 1
		if (lines != null)
			numberOfLines = lines.length;
		
		// if the width is invalid, set it to the max
		if (width < 0 || width > 208)
			width = 208;
		
		// if the height is invalid, set it to the max
		if (height < 0)
			height = 208;
		
		// if x is invalid, set it centered
		if (x < 0)
			this.x = (208 - width) / 2;
		
		// if y is invalid, set it centered
		if (y < 0)
			this.y = (208 - height) / 2;
		
		// set text offsets
		textX = paddingX;
		textY = paddingY;
		
		// font 1 is drawn two pixels higher
		if (font == 1)
			textY -= 2;
		
		// Backgrounds 0 and 1 push the text down by half the vertical padding.
		if (background == 0 || background == 0x1)
			textY += paddingY / 2;
		
		// set text x
		if ((alignFlags & Graphics.HCENTER) != 0)
			textX = width / 2;
		else if ((alignFlags & Graphics.RIGHT) != 0)
			textX = width - paddingX;
		
		// set text y
		if ((alignFlags & Graphics.VCENTER) != 0) {
			// Centers the block of lines. Example: height 40, 3 lines, font height 10 gives
			// (40-22)/2 = 9.
			textY = (height - (numberOfLines - 1) * (Resources.fontHeight(font) + 1)) / 2;
		} else if ((alignFlags & Graphics.BOTTOM) != 0) {
			textY = height - paddingY - (numberOfLines - 1) * (Resources.fontHeight(font) + 1);
		}
	}
	
	/**
	 * Joins the current lines with single spaces and wraps them again. Lines must be non-null
	 * here.
	 */
	public final void reflow() {
		String text = "";
		int width = 0;
		int oldLineCount = lines.length;
		
		for (int i = 0; i < oldLineCount; i++) {
			text += lines[i];
			
			if (i < oldLineCount - 1)
				text += " ";
		}
		
		width = Resources.textWidth(font, text);
		
		int maxWidth;
		if (icon > -1) {
			maxWidth = this.width;
		} else {
			maxWidth = this.width;
		}
		
		if (width + (paddingX << 1) > maxWidth) {			
			lines = Resources.wrapText(font, text, maxWidth - (paddingX << 1));
			width = 0;
			
			for (int i = 0; i < lines.length; i++) {
				if (Resources.textWidth(font, lines[i]) > width) {
					width = Resources.textWidth(font, lines[i]);
				}
			}
		} else {
			lines = new String[] { text };
		}
		
		if (oldLineCount != lines.length)
			height = lines.length * (Resources.fontHeight(font) + 1) - 1 + (paddingY << 1);
		
		// autoSize is always true after layout, so the label is resized and recentered.
		if (autoSize)
			setBounds(-1, -1, width + (paddingX << 1), lines.length * (Resources.fontHeight(font) + 1) - 1 + (paddingY << 1));
	}
	
	/**
	 * Returns the screen y just below the last line of text.
	 */
	public final int getContentHeight() {
		if (lines == null)
			return y + textY; 
		else
			return y + textY + (lines.length * (Resources.fontHeight(font) + 1));
	}
	
	public final void setText(String text) {
		// Does not resize. Call reflow to wrap and fit the new text.
		lines = new String[] { text };
	}
	
	public final void setBackground(int n) {
		background = n;
	}
	
	public final void paint(Graphics g) {
		try {
			int x = this.x;
			int width = this.width;
			
			// if we're not visible, return
			if (!visible)
				return;
			
			// draw icon
			if (icon > -1) {
				// The icon is drawn at the label's left edge, vertically centered.
				Resources.drawIcon(g, icon, this.x, y + (height / 2));
			}
			
			// draw background
			Resources.drawPanel(g, background, x, y, width, height);
			
			// draw the text
			if (lines != null) {
				if (lines.length == 1) {
					// if we have one line, draw that line at y + textY, adding x and y to it
					Resources.drawText(g, font, lines[0], x + textX, y + textY, alignFlags);
				} else {
					// if we have multiple lines, draw them below each other
					for (int i = 0; i < lines.length; i++)
						Resources.drawText(g, font, lines[i], x + textX, y + textY + (i * (Resources.fontHeight(font) + 1)), alignFlags);
				}
			}
		} catch (Exception e) {
			// skip paint if we can't paint
		}
	}
}
