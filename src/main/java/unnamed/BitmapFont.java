/*
 * Reads a fixed-width bitmap font from packed records in Ratatouille.bankFlags, where each int
 * holds two 16-bit fields. The record at dataOffset gives the glyph width (high half) and height
 * (low half) in word 0, and a colour table offset in the low half of word 1. The constructor loads
 * one image per colour entry, then findNearestColor picks the entry closest to the requested RGB,
 * and setColor repeats that choice. drawWrapped breaks text at spaces into lines and hands each
 * line to drawStringAligned, which blits one glyph cell per character through ClipRenderer.
 */
package unnamed;

import rt.Ratatouille;

public final class BitmapFont
{
	/**
	 * A value of -1 means no font is held: release sets it, and setColor then skips the colour
	 * search.
	 */
	public int dataOffset = -1;

	/**
	 * This is the bankFlags offset of the chosen colour entry, not a position in the table. It
	 * stays -1 if the table is empty, and drawStringAligned reads it unchecked.
	 */
	public int colorIndex = -1;

	/**
	 * These hold the requested colour, which is only matched against the font's colour table and
	 * never drawn directly.
	 */
	public int colorR = 0, colorG = 0, colorB = 0;

	/**
	 * Only measureWrapped updates this, so it is fresh after a measure or a vertically aligned
	 * drawWrapped call.
	 */
	public int maxLineWidth = 0;

	public BitmapFont( int offset )
	{
		dataOffset = offset;

		short colorOffset = (short) ((Ratatouille.bankFlags[dataOffset + (short) 1] & 0x0000ffff) >> 0);

		// The high half of the table's first word is its entry count, and each entry offset comes
		// from readSpriteValue.
		short colorsLength = (short) ((Ratatouille.bankFlags[colorOffset + (short) 0] & 0xffff0000) >> 16);

		// Charger l'image de chaque couleur de la fonte
		for (int n = 0; n < colorsLength; ++n)
		{
			int colorEntry = Ratatouille.readSpriteValue(colorOffset, n);

			short colorR = (short) ((Ratatouille.bankFlags[colorEntry + (short) 0] & 0xffff0000) >> 16);

			short colorG = (short) ((Ratatouille.bankFlags[colorEntry + (short) 0] & 0x0000ffff) >> 0);

			short colorB = (short) ((Ratatouille.bankFlags[colorEntry + (short) 1] & 0xffff0000) >> 16);

			short fontSprite = (short) ((Ratatouille.bankFlags[colorEntry + (short) 1] & 0x0000ffff) >> 0);

			// Each entry is packed as R in word 0 high, G in word 0 low, B in word 1 high, and
			// sprite record offset in word 1 low. For example, (255,128,0) packs to 0xFF8000.
			int colorRGB = colorR << 16 | colorG << 8 | colorB;

			Ratatouille.loadImage((Ratatouille.bankFlags[fontSprite + (short) 2] & 0xffff0000) >> 16, false, colorRGB);
		}

		// Trouve la couleur spécifiée la plus proche de celle demandée
		findNearestColor();
	}


	// -------------------------------------------------------------------------------
	// Libérer la fonte bitmap
	public final void release()
	{
		// The guard makes a second release do nothing.
		if ( dataOffset >= 0 )
		{
			short colorOffset = (short) ((Ratatouille.bankFlags[dataOffset + (short) 1] & 0x0000ffff) >> 0);

			short colorsLength = (short) ((Ratatouille.bankFlags[colorOffset + (short) 0] & 0xffff0000) >> 16);

			for (int n = (short) 0; n < colorsLength; ++n)
			{
				int spriteIndex = Ratatouille.readSpriteValue(colorOffset, n);

				// This is the sprite record offset that the constructor read as fontSprite.
				spriteIndex = Ratatouille.bankFlags[spriteIndex + (short) 1];
				spriteIndex = (short) ((spriteIndex & 0x0000ffff) >> 0);

				Ratatouille.releaseSprite((short) spriteIndex);
			}
		}

		dataOffset = -1;
	}


	// -------------------------------------------------------------------------------
	public final int stringWidth( String text )
	{
		// Every glyph has the same width, so a width is glyphWidth times the character count. For
		// example, 8 px times 5 characters gives 40.
		short glyphWidth = (short) ((Ratatouille.bankFlags[dataOffset + (short) 0] & 0xffff0000) >> 16);

		return glyphWidth * text.length();
	}


	// -------------------------------------------------------------------------------
	public final int charsWidth( String text, int offset, int length )
	{
		// Only length counts here; text and offset are ignored.
		short glyphWidth = (short) ((Ratatouille.bankFlags[dataOffset + (short) 0] & 0xffff0000) >> 16);

		return glyphWidth * length;
	}


	// -------------------------------------------------------------------------------
	public final void drawString( String text, int x, int y, int align )
	{
		drawStringAligned( text, 0, text.length(), x, y, align );
	}


	// -------------------------------------------------------------------------------
	// align : 1 centre horizontal, 2 droite, 4 centre vertical, 8 bas
	public final void drawStringAligned(String text, int offset, int length, int x, int y, int align)
	{
		// The centre bit (1) wins over the right bit (2), and likewise 4 wins over 8. For example,
		// width 40 at x=100 with align 1 draws from x=80.
		int width = charsWidth(text, offset, length);
		int height = getHeight();

		if ((align & 1) != 0)
			x -= width >> 1;
		else if ((align & 2) != 0)
			x -= width;

		if ((align & 4) != 0)
			y -= height >> 1;
		else if ((align & 8) != 0)
			y -= height;

		short glyphWidth = (short) ((Ratatouille.bankFlags[dataOffset + (short) 0] & 0xffff0000) >> 16);

		short glyphHeight = (short) (Ratatouille.bankFlags[dataOffset + (short) 0] & 0x0000ffff);
		glyphHeight = (short) ((glyphHeight & 0x0000ffff) >> 0);

		int charIndex;

		// Despite its name, this is the sprite record offset from the chosen entry, the same
		// record the constructor loaded an image from.
		short colorRGB = (short) ((Ratatouille.bankFlags[colorIndex + (short) 1] & 0x0000ffff) >> 0);

		// imageX shifts the glyph grid horizontally inside the image.
		short imageX = (short) ((Ratatouille.bankFlags[colorRGB + (short) 0] & 0xffff0000) >> 16);

		short imageRef = (short) ((Ratatouille.bankFlags[colorRGB + (short) 2] & 0xffff0000) >> 16);

		// The high half of the word at imageRef indexes Ratatouille.images.
		short imageSlot = (short) ((Ratatouille.bankFlags[imageRef + (short) 0] & 0xffff0000) >> 16);

		for (int c = offset, end = offset + length; c < end; c++, x += glyphWidth)
		{
			// Charger le code ASCII du caractere
			charIndex = text.charAt(c);

			// Ramener le caractere à l'index dans la texture (ascii 32 à l'index 0)

			// 0 .. 31
			if (charIndex <= 31)
				charIndex = 32;
			// 32 .. 63
			else if (charIndex <= 63)
				charIndex -= 32;
			// 64 .. 95
			else if (charIndex <= 95)
				charIndex -= 32;
			// 96 .. 127
			else if (charIndex <= 127)
				charIndex -= 64;
			// 128 .. 159
			else if (charIndex <= 159)
				charIndex = 32;
			// 160 .. 191
			else if (charIndex <= 191)
				charIndex = 32;
			// 192 .. 223
			else if (charIndex <= 223)
				charIndex -= 128;
			// 224 .. 255
			else if (charIndex <= 255)
				charIndex -= 160;

			// Letters fold to upper case, so 'a' (97) and 'A' (65) both become 33. Codes 0..31 and
			// 128..191 become 32, and codes above 255 are unchanged. The cell is column
			// charIndex&15 and row charIndex>>4: with 8x10 glyphs, 33 is column 1, row 2, so the
			// image is placed at x-8+imageX, y-20 and clipped to one glyph.
			ClipRenderer.drawImageRegion(Ratatouille.images[imageSlot], x - (charIndex & 15) * glyphWidth + imageX, y - (charIndex >> 4) * glyphHeight, x, y, glyphWidth, glyphHeight, false);
		}
	}


	// -------------------------------------------------------------------------------
	public final void drawWrapped(String text, int offset, int length, int allowedWidth, int x, int y, int align, int lineSpace)
	{
		int currWord = offset;
		int nextWord;

		int maxOffset = offset + length;

		// Vertical alignment needs the total block height first, so the text is measured before
		// anything is drawn.
		if ((align & (4 | 8)) != 0)
		{
			int height = measureWrapped(text, offset, length, allowedWidth, lineSpace);

			if ((align & 4) != 0)
				y -= height >> 1;
			else if ((align & 8) != 0)
				y -= height;

			// Lines are already shifted as a block, so only the horizontal bits go on to
			// drawStringAligned.
			align &= 1 | 2;
		}

		// Boucle de la ligne
		while (true)
		{
			// Enlever les espaces au début de la ligne
			while ((currWord < maxOffset) && (text.charAt(currWord) == ' '))
				++currWord;

			if (currWord >= maxOffset)
				break;

			// Indiquer la position de début de mot
			nextWord = indexOfChar(text, currWord, maxOffset, ' ');

			// This loop greedily adds whole words while the line still fits. With 8 px glyphs and
			// allowedWidth 40, "ab cd ef" gives the line "ab cd": adding " ef" would be 64 px. The
			// next line then starts after skipping the space.
			while (true)
			{
				// When nextWord is at or past the last character, no further word remains.
				if (nextWord >= maxOffset - 1)
					break;

				// Si le mot rajouté dépasse encore
				if (charsWidth(text, currWord, indexOfChar(text, nextWord + 1, maxOffset, ' ') - currWord) > allowedWidth)
					break;

				nextWord = indexOfChar(text, nextWord + 1, maxOffset, ' ');
			}

			// Si un mot ne tient pas à lui tout seul, le couper
			while (charsWidth( text, currWord, nextWord - currWord) > allowedWidth)
				--nextWord;

			// Enlever les espaces en fin de ligne
			int wrapPos = nextWord;

			// Trailing spaces are trimmed for drawing only, and the next line starts at nextWord.
			// If allowedWidth is below one glyph, nextWord backs down to currWord and the loop
			// ends.
			while (( wrapPos > currWord ) && ( text.charAt( wrapPos - 1 ) == ' '))
				--wrapPos;

			// Si la fin de la ligne est avant le début du curseur, sortir
			if ( currWord >= wrapPos )
				break;

			// Rendre la ligne!
			drawStringAligned( text, currWord, wrapPos - currWord, x, y, align );

			// Avancer au mot suivant
			currWord = nextWord;

			// descendre d'une ligne
			y += getHeight() + lineSpace;
		}
	}

	/**
	 * This uses the same line breaking as drawWrapped, but adds getHeight()+lineSpace per line, so
	 * a trailing lineSpace is included. Three lines of height 10 with lineSpace 2 give 36.
	 */
	private int measureWrapped( String text, int offset, int length, int allowedWidth, int lineSpace )
	{
		int currWord = offset;
		int nextWord;

		int maxOffset = offset + length;
		int height = 0;

		maxLineWidth = 0;

		// Boucle
		while (true)
		{
			// Enlever les espaces au début de la ligne
			while (( currWord < maxOffset ) && ( text.charAt( currWord ) == ' ' ))
				++currWord;

			if ( currWord >= maxOffset )
				break;

			// Indiquer la position de début de mot
			nextWord = indexOfChar( text, currWord, maxOffset, ' ' );

			while ( true )
			{
				if ( nextWord >= maxOffset - 1 )
					break;

				// Si le mot rajouté dépasse encore
				if (charsWidth( text, currWord, indexOfChar( text, nextWord + 1, maxOffset, ' ') - currWord) > allowedWidth)
					break;

				nextWord = indexOfChar(text, nextWord + 1, maxOffset, ' ');
			}

			// Si un mot ne tient pas à lui tout seul, le couper
			while (charsWidth( text, currWord, nextWord - currWord) > allowedWidth)
				--nextWord;

			// Not even one character fits: drawWrapped stops here too.
			if ( currWord >= nextWord )
				break;

			// This tracks the widest line, measured up to nextWord.
			if ( maxLineWidth < charsWidth( text, currWord, nextWord - currWord))
				maxLineWidth = charsWidth(text, currWord, nextWord - currWord);

			currWord = nextWord;
			height += getHeight() + lineSpace;
		}

		return height;
	}


	// -------------------------------------------------------------------------------
	private int indexOfChar( String text, int offset, int maxOffset, char what )
	{
		// If the character is absent, maxOffset is returned, so callers treat the rest as one
		// word.
		while (( offset < maxOffset ) && ( text.charAt(offset) != what ))
				++offset;

		return offset;
	}


	// -------------------------------------------------------------------------------
	private final void findNearestColor()
	{
		// Entries with R above 0xff are transparent and are taken only while nothing is chosen
		// yet, so any opaque entry replaces them. Squared RGB distance picks the winner, and ties
		// keep the earlier entry. For a request of (250,0,0), the entry (255,0,0) scores 25 and
		// beats (200,0,0) at 2500.
		int bestIndex = -1;
		int currDist, bestDist = Integer.MAX_VALUE;

		short colorOffset = (short) ((Ratatouille.bankFlags[dataOffset + (short) 1] & 0x0000ffff) >> 0);

		short colorsLength = (short) ((Ratatouille.bankFlags[colorOffset + (short) 0] & 0xffff0000) >> 16);

		short extColorR, extColorG, extColorB;

		for (int index = 0; index < colorsLength; ++index)
		{
			int colorEntry = Ratatouille.readSpriteValue(colorOffset, index);

			extColorR = (short) ((Ratatouille.bankFlags[colorEntry + (short) 0] & 0xffff0000) >> 16);

			extColorG = (short) ((Ratatouille.bankFlags[colorEntry + (short) 0] & 0x0000ffff) >> 0);

			extColorB = (short) ((Ratatouille.bankFlags[colorEntry + (short) 1] & 0xffff0000) >> 16);

			// Si c'est une couleur transparente...
			if (extColorR > 0xff)
			{
				// Si aucune n'est valide, en choisir une
				if (bestIndex == -1)
					bestIndex = colorEntry;
			}
			// Sinon
			else
			{
				currDist = (extColorR - colorR) * (extColorR - colorR) + (extColorG - colorG) * (extColorG - colorG) + (extColorB - colorB) * (extColorB - colorB);

				// Si on a un meilleur choix
				if (currDist < bestDist)
				{
					bestDist = currDist;
					bestIndex = colorEntry;
				}
			}
		}

		colorIndex = bestIndex;
	}


	// -------------------------------------------------------------------------------
	public final int getHeight()
	{
		short glyphHeight = (short) ((Ratatouille.bankFlags[dataOffset + (short) 0] & 0x0000ffff) >> 0);
		glyphHeight = (short) ((glyphHeight & 0x0000ffff) >> 0);

		return glyphHeight;
	}


	// -------------------------------------------------------------------------------
	public final void setColor(int r, int g, int b)
	{
		colorR = r;
		colorG = g;
		colorB = b;

		// Rechercher la couleur disponible la plus proche
		if (dataOffset >= 0)
			findNearestColor();
	}


	// -------------------------------------------------------------------------------
	public final void setColor(int rgb)
	{
		// Bits above 24 are dropped, so 0xFF8000 gives 255,128,0.
		colorR = (rgb >> 16) & 0xFF;
		colorG = (rgb >> 8) & 0xFF;
		colorB = rgb & 0xFF;

		// Rechercher la couleur disponible la plus proche
		if (dataOffset >= 0)
			findNearestColor();
	}
}
