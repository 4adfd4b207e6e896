/*
 * Lays out and draws text for a 240-pixel-wide screen. Strings are split on '*' or a delimiter
 * pair, wrapped to a pixel width, then drawn centred, either plainly or with a one-pixel outline.
 * The paged mode (setContent, drawLines, scrollUp/scrollDown, drawScrollArrows) shows visibleLines
 * starting at pageStart. The rolling mode (setScrollingText, drawScrolling) moves all lines upward
 * inside a clip and wraps them around. pageStart and lineHeight are static, so all instances share
 * one page position and the line height of the most recently constructed font.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
	private int textX;		// textX
	private int textY;		// textY
	private int textWidth;		// width
	/**
	 * Static, so drawMenu, resetPage and every instance move the same page position.
	 */
	private static int pageStart;	// read starting line when word wrapping and reading
	private int lineCount;		// number of lines after word wrap
	private int visibleLines;		// number of lines when display things
	private boolean scrollPending;	// if screen needs to scroll
	private boolean scrollUp;	// for draw scroll arrows, direction
	private String[] lines;	// lines to read and display
	private int charWidth;		// character width
	/**
	 * Each constructor overwrites this with its own font's height.
	 */
	public static int lineHeight;	// line height
	private int charSpacing;		// distance between characters
	private int lineSpacing;		// distance between lines
	private Font font;		// a customized font to use
	private Vector lineBuffer;
	private StringBuffer buffer;
	/**
	 * While set, drawScrolling moves the text three steps per frame instead of one.
	 */
	private static boolean fastScroll;
	private int scrollStep;
	/**
	 * Frames counted by drawScrolling since setScrollingText; scrolling waits until this passes a
	 * delay.
	 */
	private int scrollTimer;
	/**
	 * clipTop and clipHeight bound the window used by the rolling mode.
	 */
	private int clipTop;
	private int clipHeight;
	private int totalLines;
	
	/**
	 * A null font falls back to the small system font. charWidth is the width of '?', which
	 * countLines uses as its per-character estimate.
	 */
	private TextPager(Font tf)
	{
		this.textX = 0;
		this.textY = 0;
		this.textWidth = 0;
		this.lineCount = 0;
		this.visibleLines = 0;
		this.scrollPending = false;
		this.scrollUp = false;
		this.lines = null;
		this.charWidth = 0;
		this.charSpacing = 0;
		this.lineSpacing = 0;
		this.scrollStep = 2;
		this.font = null;
		this.lineBuffer = null;
		this.buffer = null;
		if(tf == null)
		{
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		else
		{
			this.font = tf;
		}
		TextPager.lineHeight = this.font.getHeight();
		this.charWidth = this.font.stringWidth("?");
		this.charSpacing = 2;
		this.lineSpacing = 2;

	}
	
	public TextPager()
	{
		this(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}
	
	public final void applyFont(Graphics g)
	{
		g.setFont(this.font);
	}
	
	public final int getCharWidth()
	{
		return this.charWidth;
	}
	
	public static int getLineHeight()
	{
		return TextPager.lineHeight;
	}
	
	public final int measureWidth(String s)
	{
		return this.font.stringWidth(s);
	}
	
	public final int getLineAdvance()
	{
		return this.lineSpacing + TextPager.lineHeight;
	}
	
	/**
	 * Counts the whole lines that fit, where n lines need n*lineHeight + (n-1)*lineSpacing.
	 * Example: height 50, lineHeight 12 and spacing 2 give 52 / 14 = 3.
	 */
	public final int getLinesForHeight(int height)
	{
		return (height + this.lineSpacing) / (TextPager.lineHeight + this.lineSpacing);
	}
	
	public final int fitToLines(int height)
	{
		return this.getLinesForHeight(height) * this.getLineAdvance();
	}
	
	/**
	 * Estimates lines as a rounded-up division by the characters per line. Example: width 100 with
	 * charWidth 8 fits 10 characters per line, so 25 characters take 3 lines.
	 */
	public final int countLines(String s, int i)
	{
		int j = 0;
		j = s.length() / (i / (this.charWidth + this.charSpacing));
		if(i / (this.charWidth + this.charSpacing) * j < s.length())
		{
			j++;
		}
		return j;
	}
	
	/**
	 * Splits on every '*' into (star count + 1) slots. When s is empty or ends with '*', the last
	 * slot stays null.
	 */
	public final String[] splitByStar(String s)
	{
		int i = 1;
		char[] chars = s.toCharArray();
		this.buffer = new StringBuffer();
		for(int j = 0; j < chars.length; j++)
		{
			if(chars[j] == '*')
			{
				i++;
			}
		}
		String[] parts = new String[i];
		int k = 0;
		for(int l = 0; l < chars.length; l++)
		{
			if(chars[l] == '*')
			{
				parts[k] = this.buffer.toString();
				this.buffer.delete(0, this.buffer.length());
				k++;
			}
			else
			{
				this.buffer.append(chars[l]);
			}
		}
		if(this.buffer.length() != 0)
		{
			parts[k] = this.buffer.toString();
			this.buffer.delete(0, this.buffer.length());
		}
		this.buffer = null;
		System.gc();
		return parts;
	}
	
	public final String[] wrapText(String s, int i)
	{
		int j = 0;
		int k = 0;
		boolean flag = false;
		int length = s.length();
		this.lineBuffer = new Vector();
		for(int pos = 0; pos < length; pos++)
		{
			if(pos == length - 1 && s.charAt(pos) != '*')
			{
				k = pos + 1;
				flag = true;
			}
			else if(s.charAt(pos) == '*')
			{
				k = pos;
				flag = true;
			}
			else if(this.font.substringWidth(s, j, pos - j + 1) >= i - 4)
			{
				k = pos;
				flag = true;
			}
			if(flag)
			{
				this.lineBuffer.addElement(s.substring(j, k));
				// A '*' is consumed as a separator and is not copied into the next line.
				if(k < length && s.charAt(k) == '*')
				{
					j = k + 1;
				}
				else
				{
					j = k;
				}
				flag = false;
			}
		}
		String[] parts = new String[this.lineBuffer.size()];
		this.lineBuffer.copyInto(parts);
		this.lineBuffer = null;
		System.gc();
		return parts;
	}
	
	/**
	 * i and j are the top-left, k is the width used for both wrapping and centring, and l is the
	 * most lines shown at once.
	 */
	public final void setContent(String s, int i, int j, int k, int l)
	{
		this.textX = i;
		this.textY = j;
		this.textWidth = k;
		this.lines = this.wrapText(s, this.textWidth);
		TextPager.pageStart = 0;
		this.lineCount = this.lines.length;
		this.visibleLines = l >= this.lines.length ? this.lines.length : l;
		System.gc();
	}
	
	/**
	 * color is the fill colour, or -1 to draw plainly in the current colour. outlineColor is the outline colour.
	 */
	public final void drawLines(Graphics g, int i, int color, int outlineColor)
	{
		g.setClip(0, 0, 240, 320);
		for(int l = 0; l < this.visibleLines; l++)
		{
			if(TextPager.pageStart + l >= this.lineCount)
			{
				continue;
			}
			if(color == -1)
			{
				// (textWidth - width) >> 1 centres the line within textWidth; each line sits
				// lineSpacing + lineHeight below the one before it.
				g.drawString(this.lines[TextPager.pageStart + l], this.textX + (this.textWidth - this.measureWidth(this.lines[TextPager.pageStart + l])>>1), this.textY + (this.lineSpacing + TextPager.lineHeight) * l, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				this.drawOutlinedString(g, this.lines[TextPager.pageStart + l], color, outlineColor, this.textX + (this.textWidth - this.measureWidth(this.lines[TextPager.pageStart + l])>>1), this.textY + (this.lineSpacing + TextPager.lineHeight) * l, Graphics.TOP | Graphics.LEFT, true);
			}
		}

		// While scrollPending is set, every draw repeats the last scroll step, so the page keeps
		// moving until clearScrollPending or the end of the text.
		if(this.scrollPending)
		{
			if(this.scrollUp)
			{
				this.scrollUp(true);
			}
			else
			{
				this.scrollDown(true);
			}
		}
	}

	/**
	 * Converts the anchor in k to a top-left point by subtracting the full or half width and line
	 * height. It then clips to a band two line heights tall starting at that top.
	 */
	public final void drawAlignedString(Graphics g, String s, int i, int j, int k)
	{
		if((k & Graphics.RIGHT) == Graphics.RIGHT)
		{
			i -= this.measureWidth(s);
		}
		else if((k & Graphics.HCENTER) == Graphics.HCENTER)
		{
			i -= this.measureWidth(s)>>1;
		}

		if((k & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			j -= TextPager.lineHeight;
		}
		else if((k & Graphics.VCENTER) == Graphics.VCENTER)
		{
			j -= TextPager.lineHeight>>1;
		}

		g.setClip(0, j, 240, TextPager.lineHeight<<1);
		g.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * i is the fill colour, j the outline colour, and k, l the anchor point. The string is drawn
	 * in j at four one-pixel offsets and then in i on top. flag adds a clip starting two pixels
	 * above the text; without it, the caller's clip stays in effect.
	 */
	public final void drawOutlinedString(Graphics g, String s, int i, int j, int k, int l, int anchor, boolean flag)
	{
		if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
		{
			k -= this.measureWidth(s);
		}
		else if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
		{
			k -= this.measureWidth(s)>>1;
		}

		if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			l -= TextPager.lineHeight;
		}
		else if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
		{
			l -= TextPager.lineHeight>>1;
		}
		if(flag)
		{
			g.setClip(0, l - 2, 240, TextPager.lineHeight<<1);
		}
		g.setColor(j);
		g.drawString(s, k + 1, l, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, k - 1, l, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, k, l + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, k, l - 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(i);
		g.drawString(s, k, l, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws the same outline effect for the first i chars at a fixed x of 20 and top j, with a
	 * fixed outline colour and fill colour k.
	 */
	public static void drawOutlinedChars(Graphics g, char[] chars, int i, int j, int k)
	{
        g.setClip(0, j - 2, 240, TextPager.lineHeight << 1);
        g.setColor(0x7A80);
        g.drawChars(chars, 0, i, 21, j, Graphics.TOP | Graphics.LEFT);
        g.drawChars(chars, 0, i, 19, j, Graphics.TOP | Graphics.LEFT);
        g.drawChars(chars, 0, i, 20, j + 1, Graphics.TOP | Graphics.LEFT);
        g.drawChars(chars, 0, i, 20, j - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(k);
        g.drawChars(chars, 0, i, 20, j, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Arrow 1 at j + 5 shows there is more text below, and arrow 0 at j - 5 shows more text above.
	 */
	public final void drawScrollArrows(int i, int j)
	{
		if(this.visibleLines >= this.lineCount)
		{
			return;
		}
		if(TextPager.pageStart <= 0)
		{
			GameScreen.drawArrow(i, j + 5, 1);
			return;
		}
		if(TextPager.pageStart + this.visibleLines >= this.lineCount)
		{
			GameScreen.drawArrow(i, j - 5, 0);
			return;
		}
		else
		{
			GameScreen.drawArrow(i, j + 5, 1);
			GameScreen.drawArrow(i, j - 5, 0);
			return;
		}
	}
	
	/**
	 * Moves up one line but never past the first; flag makes drawLines keep repeating the step.
	 */
	public final void scrollUp(boolean flag)
	{
		if(TextPager.pageStart > 0)
		{
			TextPager.pageStart--;
		}
		this.scrollPending = flag;
		this.scrollUp = true;
	}
	
	/**
	 * Stops once the last line is in view.
	 */
	public final void scrollDown(boolean flag)
	{
		if(TextPager.pageStart + this.visibleLines < this.lineCount)
		{
			TextPager.pageStart++;
		}
		this.scrollPending = flag;
		this.scrollUp = false;
	}
	
	public final void clearScrollPending()
	{
		this.scrollPending = false;
	}
	
	/**
	 * Overwrites the paging state, so a later drawLines needs setContent first. Items are centred
	 * across the 240-pixel width from y 80.
	 */
	public final void drawMenu(String[] items, int i, Graphics g)
	{
		this.lineCount = items.length;
		this.visibleLines = this.lineCount;
		TextPager.pageStart = 0;
		g.setClip(0, 0, 240, 320);
		for(int j = 0; j < this.visibleLines; j++)
		{
			if(TextPager.pageStart < this.lineCount)
			{
				// - binds tighter than >>, so x is (240 - width) / 2.
				g.drawString(items[TextPager.pageStart + j], 240 - this.measureWidth(items[TextPager.pageStart + j])>>1, 80 + (this.lineSpacing + TextPager.lineHeight) * j, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	public static final void resetPage()
	{
		TextPager.pageStart = 0;
	}

	public final void setScrollingText(String s, int i, int j, int k, int l)
	{
		this.textX = i;
		this.textY = j + 1;
		this.clipTop = j + 1;
		// Exact height of the whole lines that fit, plus 2. Example: l 50, lineHeight 12 and
		// spacing 2 give 3 * 14 - 2 + 2 = 42.
		this.clipHeight = this.getLinesForHeight(l) * (TextPager.lineHeight + this.lineSpacing) - this.lineSpacing + 2;
		this.scrollTimer = 0;
		this.textWidth = k;
		this.lines = this.wrapText(s, this.textWidth);
		TextPager.pageStart = 0;
		this.totalLines = this.lines.length;
		System.gc();
	}
	
	public final void drawScrolling(Graphics g, int i, int color, int outlineColor)
	{
		g.setClip(0, this.clipTop, 240, this.clipHeight);
		// Every wrapped line is drawn, and the clip hides those outside the window.
		for(int l = 0; l < this.totalLines; l++)
		{
			// Here outlineColor == -1 selects plain drawing, whereas drawLines tests color.
			if(outlineColor == -1)
			{
				g.drawString(this.lines[TextPager.pageStart + l], this.textX + (this.textWidth - this.measureWidth(this.lines[TextPager.pageStart + l])>>1), this.textY + (this.lineSpacing + TextPager.lineHeight) * l, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				this.drawOutlinedString(g, this.lines[TextPager.pageStart + l], color, outlineColor, this.textX + (this.textWidth - this.measureWidth(this.lines[TextPager.pageStart + l])>>1), this.textY + (this.lineSpacing + TextPager.lineHeight) * l, Graphics.TOP | Graphics.LEFT, false);
			}
		}

		// Both scrolling and its timer pause while LoadingScreen.busy is set.
		if(!LoadingScreen.busy)
		{
			// Scrolling happens only when the text is taller than the window. The delay is half
			// the window's lines, rounded up, times 15 frames; for example, 3 lines wait until
			// scrollTimer passes 30.
			if(this.clipHeight <= this.getLineAdvance() * (this.totalLines - 1))
			{
				if(this.scrollTimer > ((this.getLinesForHeight(this.clipHeight) + 1) >> 1) * 15)
				{
					if(TextPager.fastScroll)
					{
						this.textY -= 3 * this.scrollStep;
					}
					else
					{
						this.textY -= this.scrollStep;
					}
					// Once the text has fully left through the top, it restarts 20 pixels below
					// the window, so the text loops.
					if(this.textY + this.getLineAdvance() * this.totalLines < this.clipTop)
					{
						this.textY = this.clipTop + this.clipHeight + 20;
					}
				}
			}
			this.scrollTimer++;
		}
	}
	
	public static void enableFastScroll()
	{
		TextPager.fastScroll = true;
	}
	
	public static void disableFastScroll()
	{
		TextPager.fastScroll = false;
	}

	/**
	 * Pass one splits wherever delim[0] is followed by delim[1], skipping the pair and the
	 * character after it. Pass two splits each piece again on delim[0] alone. result holds two
	 * slots per first-pass piece, and unused slots stay null.
	 */
	public final String[] splitByDelimiter(String s, char[] delim)
	{
		int i = 1;
		char[] chars = s.toCharArray();
		this.buffer = new StringBuffer();
		for(int j = 0; j < chars.length - 3; j++)
		{
			if(chars[j] == delim[0] && chars[j + 1] == delim[1] && chars[j] == delim[0])
			{
				i++;
			}
		}
		String[] parts = new String[i];
		int k = 0;
		for(int l = 0; l < chars.length - 3; l++)
		{
			if(chars[l] == delim[0] && chars[l + 1] == delim[1] && chars[l] == delim[0])
			{
				parts[k] = this.buffer.toString();
				this.buffer.delete(0, this.buffer.length());
				k++;
				l += 2;
			}
			else
			{
				this.buffer.append(chars[l]);
			}
		}
		if(this.buffer.length() != 0)
		{
			parts[k] = this.buffer.toString();
			this.buffer.delete(0, this.buffer.length());
		}
		k = 0;
		String[] result = new String[parts.length << 1];
		for(int p = 0; p < parts.length; p++)
		{
			char[] partChars = parts[p].toCharArray();
			for(int n = 0; n < partChars.length; n++)
			{
				if(partChars[n] == delim[0])
				{
					result[k] = this.buffer.toString();
					this.buffer.delete(0, this.buffer.length());
					k++;
				}
				else
				{
					this.buffer.append(partChars[n]);
				}
			}
			result[k] = this.buffer.toString();
			this.buffer.delete(0, this.buffer.length());
			k++;
		}
		if(this.buffer.length() != 0)
		{
			result[k] = this.buffer.toString();
			this.buffer.delete(0, this.buffer.length());
		}
		this.buffer = null;
		System.gc();
		return result;
	}
	
}
