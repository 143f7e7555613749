/*
 * Renders text with bitmap glyphs cut from image strips, wraps it at maxWidth and measures it in
 * pixels. The constructor slices six glyph sets plus an alternate digit set from frames of one
 * resource. selectGlyph maps a character to a set and an index and writes the result into the
 * shared fontSet, glyphIndex and altSetOffset fields, which each caller reads right after the
 * call. drawText, measureWidth, countLines and wrapLines all use one width rule: glyph width plus
 * one pixel of spacing, or spaceWidth plus one for spaces and unmapped characters. wrapLines calls
 * countLines first to size its result array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Indexed [set][glyph]. Sets 0 to 5 match glyphWidths, and set 6 holds the alternate digits,
	 * reached as set 4 plus an altSetOffset of 2.
	 */
	private Image[][] glyphs;
	private int[][] glyphWidths;
	/**
	 * Pixel height of each set's strip, used when slicing; set 6 reuses the digit height of 11.
	 */
	private static int[] glyphHeights = new int[] { 15, 14, 13, 14, 11, 14 };
	private int[] glyphCounts = new int[] { 33, 33, 26, 26, 10, 30 };
	/**
	 * Added to the draw y of each glyph in the set, so shorter sets sit lower on the line.
	 */
	private int[] baselineOffsets = new int[] { 0, 1, 2, 1, 2, 1 };
	private int spaceWidth;
	public int lineHeight;
	private int fontSet;
	/**
	 * Scratch output of selectGlyph. A value of -1 means nothing is drawn and the pen advances by
	 * spaceWidth plus one.
	 */
	private int glyphIndex;
	/**
	 * Set to 2 when selectGlyph picks a digit with altDigits on, which moves the image set from 4
	 * to 6; widths are still read from set 4.
	 */
	public int altSetOffset;
	public char wordBreakChar;
	public int maxWidth;
	public boolean wordWrap;
	private String basePath;

	public BitmapFont(String resourcePath) {
		this.spaceWidth = 4;
		this.lineHeight = 15;
		this.wordBreakChar = 32;
		this.wordWrap = true;
		this.basePath = resourcePath;
		this.loadImages();
	}

	/**
	 * Sums width plus one for every character, so the result includes a trailing pixel. "A1" gives
	 * (9 + 1) + (8 + 1) = 19, and an empty string gives 0.
	 */
	public final int measureWidth(String text) {
		int width = 0;

		for (int index = 0; index < text.length(); ++index) {
			this.selectGlyph(text.charAt(index), false);
			if (this.glyphIndex == -1) {
				width += this.spaceWidth + 1;
			} else {
				width += this.glyphWidths[this.fontSet][this.glyphIndex] + 1;
			}
		}

		return width;
	}

	private void loadImages() {
		this.maxWidth = 240;
		this.fontSet = this.glyphIndex = this.altSetOffset = 0;
		this.glyphs = new Image[7][];
		this.glyphWidths = new int[6][];
		this.glyphWidths[0] = new int[] { 9, 9, 9, 9, 11, 8, 14, 8, 10, 10, 9, 11, 11, 10, 11, 10, 9, 9, 10, 9, 12, 9, 11, 9, 14, 15, 12, 13, 9, 9, 15, 10, 8 };
		this.glyphWidths[1] = new int[] { 8, 8, 8, 7, 10, 8, 12, 7, 8, 8, 8, 9, 9, 8, 8, 8, 8, 8, 8, 8, 12, 8, 9, 8, 12, 13, 10, 11, 8, 7, 12, 8, 8 };
		this.glyphWidths[2] = new int[] { 9, 9, 9, 10, 8, 8, 10, 10, 6, 7, 9, 8, 11, 10, 11, 9, 11, 10, 9, 8, 10, 9, 14, 9, 10, 8 };
		this.glyphWidths[3] = new int[] { 8, 8, 8, 8, 8, 7, 8, 8, 4, 6, 8, 4, 12, 8, 8, 8, 8, 7, 7, 7, 8, 8, 12, 8, 8, 7 };
		this.glyphWidths[4] = new int[] { 9, 8, 9, 9, 9, 9, 9, 9, 9, 9 };
		this.glyphWidths[5] = new int[] { 5, 4, 12, 10, 9, 15, 10, 10, 7, 6, 6, 6, 9, 4, 4, 7, 4, 4, 4, 6, 6, 8, 8, 8, 8, 9, 9, 7, 7, 7 };

		int count;
		int x;
		int index;
		// Each strip is frame 2 + set of the resource, with glyphs laid side by side from x = 0;
		// in set 4 the third glyph starts at x = 9 + 8 = 17.
		for (this.fontSet = 0; this.fontSet < 6; ++this.fontSet) {
			count = this.glyphCounts[this.fontSet];
			System.out.println("обычный шрифт. тип: " + this.fontSet + " кол-во: " + count);
			this.glyphs[this.fontSet] = new Image[count];
			x = 0;
			Image strip = GameUtil.loadFrame(this.basePath, 2 + this.fontSet);

			for (index = 0; index < count; ++index) {
				int width = this.glyphWidths[this.fontSet][index];
				this.glyphs[this.fontSet][index] = Image.createImage(strip, x, 0, width, this.glyphHeights[this.fontSet], 0);
				x += width;
			}
		}

		// Alternate digit set, sliced with the digit widths.
		this.fontSet = 4;
		count = this.glyphCounts[this.fontSet];
		this.glyphs[6] = new Image[count];
		x = 0;
		// Frame 8 is cut with set 4's widths and height, so its digits must follow that same
		// layout.
		Image digitStrip = GameUtil.loadFrame(this.basePath, 8);

		for (index = 0; index < count; ++index) {
			int glyphWidth = this.glyphWidths[this.fontSet][index];
			this.glyphs[6][index] = Image.createImage(digitStrip, x, 0, glyphWidth, this.glyphHeights[this.fontSet], 0);
			x += glyphWidth;
		}

		System.gc();
	}

	/**
	 * Starts from set 5 with index -1 and runs every test in turn, so a later match overwrites an
	 * earlier one; a space or any unmatched character ends with index -1. Code points 1040–1071
	 * and 1072–1103 fill indices 0 to 31 of sets 0 and 1, and 1025 and 1105 take the extra index
	 * 32. A–Z, a–z and 0–9 map to sets 2, 3 and 4 by their offset from the first code in each
	 * range.
	 */
	private void selectGlyph(char c, boolean altDigits) {
		this.altSetOffset = 0;
		this.glyphIndex = -1;
		this.fontSet = 5;
		if (c == 32)           this.glyphIndex = -1;
		if (c == 96)           this.glyphIndex = 0;
		if (c == 33)           this.glyphIndex = 1;
		if (c == 64)           this.glyphIndex = 2;
		if (c == 35)           this.glyphIndex = 3;
		if (c == 36)           this.glyphIndex = 4;
		if (c == 37)           this.glyphIndex = 5;
		if (c == 94)           this.glyphIndex = 6;
		if (c == 38)           this.glyphIndex = 7;
		if (c == 42)           this.glyphIndex = 8;
		if (c == 40)           this.glyphIndex = 9;
		if (c == 41)           this.glyphIndex = 10;
		// 8211 is drawn with the same glyph as the hyphen.
		if (c == 45 || c == 8211) this.glyphIndex = 11;
		if (c == 43)           this.glyphIndex = 12;
		if (c == 44)           this.glyphIndex = 13;
		if (c == 46)           this.glyphIndex = 14;
		if (c == 34)           this.glyphIndex = 15;
		if (c == 39)           this.glyphIndex = 16;
		if (c == 59)           this.glyphIndex = 17;
		if (c == 58)           this.glyphIndex = 18;
		if (c == 91)           this.glyphIndex = 19;
		if (c == 93)           this.glyphIndex = 20;
		if (c == 123)          this.glyphIndex = 21;
		if (c == 125)          this.glyphIndex = 22;
		if (c == 47)           this.glyphIndex = 23;
		if (c == 92)           this.glyphIndex = 24;
		if (c == 60)           this.glyphIndex = 25;
		if (c == 62)           this.glyphIndex = 26;
		if (c == 63)           this.glyphIndex = 27;
		if (c == 61)           this.glyphIndex = 28;
		if (c == 95)           this.glyphIndex = 29;
		if (c >= 1040 && c <= 1071) {
			this.glyphIndex = c - 1040;
			this.fontSet = 0;
		}
		if (c >= 1072 && c <= 1103) {
			this.glyphIndex = c - 1072;
			this.fontSet = 1;
		}
		if (c >= 65 && c <= 90) {
			this.glyphIndex = c - 65;
			this.fontSet = 2;
		}
		if (c >= 97 && c <= 122) {
			this.glyphIndex = c - 97;
			this.fontSet = 3;
		}
		if (c == 1025)         { this.glyphIndex = 32; this.fontSet = 0; }
		if (c == 1105)         { this.glyphIndex = 32; this.fontSet = 1; }
		if (c >= 48 && c <= 57) {
			this.glyphIndex = c - 48;
			this.fontSet = 4;
		}
		if (altDigits && this.fontSet == 4) {
			this.altSetOffset = 2;
		}
	}

	/**
	 * Draws text at (x, y). An align of 0, 1 or 2 places x at the left, centre or right of each
	 * line, and a valign of 1 or 2 lifts the block by half a lineHeight or a full one. Null or
	 * all-whitespace text draws nothing.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int align, int valign, boolean altDigits) {
		if (text != null) {
			if (!text.trim().equals("")) {
				int i = 0;
				int lineWidth = 0;
				int leftX = 0;
				int yOffset = 0;
				int glyphY = 0;
				int alignOffset = 0;
				int lastSpace = -1;
				int lineStart = 0;
				String line = null;

				// An IndexOutOfBoundsException from charAt or substring ends drawing without an
				// error; any lines already drawn stay on screen.
				try {
					if (valign == 1) {
						yOffset = -this.lineHeight / 2;
					}
					if (valign == 2) {
						yOffset = -this.lineHeight;
					}
					// Only left alignment counts x against maxWidth when wrapping; for centred and
					// right-aligned text the line is measured from 0.
					if (align == 0) {
						leftX = x;
					}
					// With wrapping off, the index and the cut point are set so that one pass of
					// the loop below takes the whole text as a single line.
					if (!this.wordWrap) {
						i = text.length() - 1;
						lineWidth = this.maxWidth;
						lastSpace = text.length();
					}

					for (; i < text.length(); ++i) {
						// Adds glyph widths until the line would pass maxWidth or the text ends.
						// lastSpace keeps the latest wordBreakChar, and the line is cut there.
						while (this.wordWrap) {
							if (text.charAt(i) == this.wordBreakChar) lastSpace = i;
							this.selectGlyph(text.charAt(i), false);
							if (this.glyphIndex == -1) {
								lineWidth += this.spaceWidth + 1;
							} else {
								lineWidth += this.glyphWidths[this.fontSet][this.glyphIndex] + 1;
							}
							if (lineWidth + leftX > this.maxWidth) break;
							if (i == text.length() - 1) { lastSpace = text.length(); break; }
							++i;
						}

						// The break character at lastSpace is left out: lineStart skips it, and
						// the for loop's ++i steps past it.
						line = text.substring(lineStart, lastSpace);
						lineStart = lastSpace + 1;
						i = lastSpace;
						lineWidth = 0;
						if (align == 1) {
							// For example, a 100-pixel line with align 1 starts at x - 50.
							alignOffset = -this.measureWidth(line) / 2;
						}
						if (align == 2) {
							alignOffset = -this.measureWidth(line);
						}

						int penX = x + alignOffset;

						for (int charIndex = 0; charIndex < line.length(); ++charIndex) {
							this.selectGlyph(line.charAt(charIndex), altDigits);
							if (this.glyphIndex == -1) {
								penX += this.spaceWidth + 1;
							} else {
								glyphY = y + yOffset + this.baselineOffsets[this.fontSet];
								// Digits with altDigits use image set 6 but keep set 4's advance
								// width on the next line.
								g.drawImage(this.glyphs[this.fontSet + this.altSetOffset][this.glyphIndex], penX, glyphY, 0);
								penX += this.glyphWidths[this.fontSet][this.glyphIndex] + 1;
							}
						}

						yOffset += this.lineHeight;
					}
				} catch (IndexOutOfBoundsException ignored) {
				}

			}
		}
	}

	/**
	 * Predicts how many lines wrapLines will produce for maxLineWidth, using the same width rule.
	 * It tests for the last character before the width limit. When lastSpace still equals
	 * lineStart, the cut falls at the current index instead.
	 */
	private int countLines(String text, int maxLineWidth) {
		int width = 0;
		int lastSpace = -1;
		int lineStart = 0;
		int count = 0;

		for (int i = 0; i < text.length(); ++i) {
			while (true) {
				if (text.charAt(i) == this.wordBreakChar) lastSpace = i;
				this.selectGlyph(text.charAt(i), false);
				if (this.glyphIndex == -1) {
					width += this.spaceWidth + 1;
				} else {
					width += this.glyphWidths[this.fontSet][this.glyphIndex] + 1;
				}

				if (i == text.length() - 1) { lastSpace = text.length(); break; }
				if (width > maxLineWidth) break;
				++i;
			}

			if (lastSpace == lineStart) lastSpace = i;
			i = lastSpace;
			lineStart = lastSpace;
			width = 0;
			++count;
		}

		System.out.println("fnGetLinesCount(): " + count);
		return count;
	}

	/**
	 * Splits text into lines no wider than maxWidth, breaking at the last wordBreakChar before the
	 * overflow. With wrap false it returns a one-element array holding the text unchanged. The
	 * array is sized by countLines, so both methods must split the text the same way.
	 */
	public final String[] wrapLines(String text, boolean wrap) {
		String[] lines = null;

		// An ArrayIndexOutOfBoundsException ends the split, and the array is returned as filled so
		// far, with any unfilled entry left null.
		try {
			int lineWidth = 0;
			int lineIndex = 0;
			int index = 0;
			int lastSpace = -1;
			int lineStart = 0;
			int lineCount = 1;
			if (wrap) {
				lineCount = this.countLines(text, this.maxWidth);
			}

			lines = new String[lineCount];
			if (!wrap) {
				lines[0] = text;
				return lines;
			}

			for (; index < text.length(); ++index) {
				while (true) {
					if (text.charAt(index) == this.wordBreakChar) lastSpace = index;
					this.selectGlyph(text.charAt(index), false);
					if (this.glyphIndex == -1) {
						lineWidth += this.spaceWidth + 1;
					} else {
						lineWidth += this.glyphWidths[this.fontSet][this.glyphIndex] + 1;
					}
					if (index == text.length() - 1) { lastSpace = text.length(); break; }
					if (lineWidth > this.maxWidth) {
						// A lastSpace one below lineStart means this line has no break character,
						// so it is cut at the character that overflowed.
						if (lastSpace == lineStart - 1) lastSpace = index;
						break;
					}
					++index;
				}

				lines[lineIndex] = text.substring(lineStart, lastSpace);
				// A hard cut keeps the overflowing character for the next line.
				if (lastSpace < text.length() && text.charAt(lastSpace) != this.wordBreakChar) lastSpace--;
				lineStart = lastSpace + 1;
				// The for loop's ++index then resumes at lineStart.
				index = lastSpace;
				lineWidth = 0;
				++lineIndex;
			}
		} catch (ArrayIndexOutOfBoundsException ignored) {
		}

		return lines;
	}
}
