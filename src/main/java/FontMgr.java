import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
Font management system for bitmap and MIDP fonts
**/

class FontMgr
{
	/****** Auto convert to uppercase (true or false)? ******/
	public static final boolean AUTO_CONVERT_TO_UPPERCASE = false;
	public static final int FONT_DISABLED = -1;
	public static final int FONT_TYPE_BMP = 0;
	public static final int FONT_TYPE_MIDP = 1;
	
	public static final int MIDP_FONT_FACE = 0;
	public static final int MIDP_FONT_COLOR = 1;
	
	public static final int BMP_FONT_FACE = 0;
	public static final int BMP_FONT_PALETTE = 1;
	public static final int PROP_HEIGHT_ADJUST = 0;
	public static final int PROP_Y_ADJUST = 1;
	public static final int NO_PALETTE = -1;
	public static final int NO_COLOUR = -1;
	public static final int WHITE_SHADOWED = -2;
	
	private static DeviceImage[][] font_img = new DeviceImage[2][];
	private static char[][] font_chars = new char[2][];
	private static int [] uniform_spacing = new int [2];
	public static int [] maxCharWidth = new int [2];
	public static int [] charHeight = new int [2];
	public static int [] baseline = new int [2];
	
	static
	{
		// Only MIDP fonts get their metrics here, at class load. Bitmap font metrics are filled in
		// by realise.
		for( int f=0; f<2; f++ )
		{
			if( Device.FONT_TYPE[f] == FONT_TYPE_MIDP ) {
				// FONT_COMPOSITIONS holds two entries per font: the face, then a colour or
				// palette. Font 1 uses indices 2 and 3.
				int face = Device.FONT_COMPOSITIONS[(f << 1) + MIDP_FONT_FACE];
				// MIDP_FONT_PROPS holds two entries per face: the height adjustment, then the y
				// adjustment.
				int heightAdjust = Device.MIDP_FONT_PROPS[( face << 1) + PROP_HEIGHT_ADJUST];
				int yAdjust = Device.MIDP_FONT_PROPS[( face << 1) + PROP_Y_ADJUST];
				
				charHeight[f] = Device.MIDP_TYPEFACES[face].getHeight() + yAdjust + heightAdjust;
				baseline[f] = Device.MIDP_TYPEFACES[face].getBaselinePosition() + yAdjust;
				maxCharWidth[f] = Device.MIDP_TYPEFACES[face].charWidth( 'W' );
			}
		}
		
	}
	
	public static boolean isRealised( int fontIndex )
	{
		return font_img[fontIndex] != null;
	}
	
	public static void realise(int fontIndex)
	{
		// never realise midp typefaces
		if( Device.FONT_TYPE[fontIndex] != FONT_TYPE_BMP ) return;
		
		// if fonts have already been realised
		if( font_img[fontIndex] != null ) return;
		
		try
		{	// read details file
			int typefaceIndex = Device.FONT_COMPOSITIONS[(fontIndex << 1) + BMP_FONT_FACE];
			// BMP_TYPEFACES pairs each typeface: the sprite sheet at the even index, the details
			// file at the odd one.
			byte [] buffer = ResourceMaster.getResource( Device.BMP_TYPEFACES[(typefaceIndex << 1) + 1] );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream ( buffer )  );
			buffer = null;
			
			uniform_spacing[fontIndex] = dis.readByte();
			maxCharWidth[fontIndex] = dis.readByte();
			charHeight[fontIndex] = dis.readByte();
			
			// the value represents the font descent, i.e, the length
			// of the part below the baseline for all characters
			byte fontDescent = dis.readByte();
			
			// calculate the position of the baseline
			baseline[fontIndex] = charHeight[fontIndex] - fontDescent; 
			
			// Details file layout: four signed bytes (spacing, max width, height, descent), an
			// unsigned glyph count n, the UTF glyph list, n width bytes, then n (x, y) short
			// pairs.
			int n = dis.read();
			font_chars[fontIndex] = dis.readUTF().toCharArray();
			
			byte [] deltaXs = new byte [n];
			short [] coords = new short [ n << 1 ]; //x and y coordinate
			//read deltaXs
			for( int i=0;i<n;i++)
				deltaXs[i] = dis.readByte();
			for( int i=0;i<n<<1 ;i++)
				coords[i] = dis.readShort();
			
			// read sprite sheet
			buffer = ResourceMaster.getResource( Device.BMP_TYPEFACES[typefaceIndex << 1] );
			
			// if a palette was defined, insert it into the image
			int paletteIndex = Device.FONT_COMPOSITIONS[(fontIndex << 1) + 1]; //2 parts for a font - image, palette
			DeviceImage image = null;
			if(paletteIndex == -1 ) {
				image = new DeviceImage( buffer );
			} else {
				byte[] paletteBuffer = ResourceMaster.getResource( paletteIndex );
				image = new DeviceImage( Engine.insertPLTE( buffer , paletteBuffer ) );
			}
			
			// split across all the sprites
			DeviceImage [] sub_sprites = new DeviceImage [n]; 
			for( int i=0; i<sub_sprites.length; i++ )
			{
				byte deltaX = deltaXs[i];
				short leftX = coords[i<<1];
				short topY = coords[(i<<1)+1];
				// each glyph is a region of the sprite sheet
				sub_sprites[i] = new DeviceImage( image,  leftX, topY, deltaX, charHeight[fontIndex] ); 
			}
			
			// This is assigned only after every read succeeds. If any read throws, the font stays
			// unrealised and drawString shows the red placeholder.
			font_img[fontIndex] = sub_sprites;
			dis.close();
			dis = null;
		}
		catch(Exception _e) {}		
	}
	
	public static void release(int fontIndex)
	{
		// Clearing both arrays makes realise load the font again on the next call.
		font_img[fontIndex] = null;
		font_chars[fontIndex] = null;
	}
	
	public static int getCharIndex(int fontIndex, char c )
	{
		// using binary search algorithm to search for character index
		int top = 0;
		int bottom = font_chars[fontIndex].length;
		int i = 0;
		
		while(true)
		{
			// Halving needs font_chars sorted in ascending order. Top is inclusive and bottom
			// exclusive. When the range is down to one entry, i equals top, so a miss returns -1
			// instead of looping.
			i = ((bottom-top) >> 1) + top;
			char target = font_chars[fontIndex][i];
			
			if(target == c) {
				return i;
			} else if(i == top) {
				return -1;
			} else if(target > c){
				bottom = i;
			} else {
				top = i;
			}
		}
	}
	
	public static int charWidth( int fontIndex, char c )
	{
		if( Device.FONT_TYPE[fontIndex] == FONT_DISABLED ) return Font.getDefaultFont().charWidth( c );
		
		// return the character width
		if( Device.USE_BITMAP_FONTS && Device.FONT_TYPE[fontIndex] == FONT_TYPE_BMP )
		{	// get the index of the character in the character array
			int index = getCharIndex( fontIndex, c );
			if(index != -1) {	// if character is available
				return font_img[fontIndex][index].width + uniform_spacing[fontIndex];
			} else {    // if character is not available
				return maxCharWidth[fontIndex] >> 1;
			}			
		}
		// here for MIDP fonts
		else
		{
			return Device.MIDP_TYPEFACES[Device.FONT_COMPOSITIONS[(fontIndex << 1) + MIDP_FONT_FACE]].charWidth( c );
		}
	}
	
	public static int stringWidth( int fontIndex, String text )
	{
		if( Device.FONT_TYPE[fontIndex] == FONT_DISABLED ) return Font.getDefaultFont().stringWidth( text );
		
		if( Device.USE_BITMAP_FONTS && Device.FONT_TYPE[fontIndex] == FONT_TYPE_BMP )
		{
			char [] a_text = text.toCharArray();
			int width = 0;
			int index = 0;
			
			for(int i=0; i<a_text.length; i++)
			{	// get the current char
				char current = a_text[i];
				
				if(current == ' ') { // it should add an empty space
					// A space is always half the widest glyph and gets no inter-glyph spacing.
					width += maxCharWidth[fontIndex] >> 1;
				} else {
					// find the sprite index for 
					// the current character
				    index = getCharIndex( fontIndex, current );
				    
				 	if(index != -1) // character found
				    {
				        width += font_img[fontIndex][index].width + uniform_spacing[fontIndex];
				    }
				    else // if not in the bitmap glyph search, add a blank
				    {
				        width += maxCharWidth[fontIndex] >> 1;
				    }
				}
			}
			// the last character should not have any spacing at the right
			return width - uniform_spacing[fontIndex];
		}
		else
		{
			return Device.MIDP_TYPEFACES[Device.FONT_COMPOSITIONS[(fontIndex << 1) + MIDP_FONT_FACE]].stringWidth( text );
		}
	}
	
	public static int substringWidth(int fontIndex, String s, int offset, int len)
	{
		return stringWidth( fontIndex, s.substring( offset, offset + len ) );
	}
	
	public static void drawString( int fontIndex, Graphics g, String text, int x, int y, int anchor )
	{	// contract checking
		if( Device.FONT_TYPE[fontIndex] == FONT_DISABLED ) return;
		else if( text == null ) text = "null";
		
		if( Device.USE_BITMAP_FONTS && Device.FONT_TYPE[fontIndex] == FONT_TYPE_BMP )
		{	// check whether font is realised
			if(font_img[fontIndex] == null)
			{	
				g.setColor(0xff0000); // error red
				g.drawString("unrealised (" + text + ")", x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			
			int len = text.length();
			char [] arrCharsText = text.toCharArray();
			DeviceImage imgchar = null;
			char c = 0;
			int index = 0;
			
			// align for the x axis
			if((anchor & Graphics.HCENTER) > 0) 	 x -= stringWidth( fontIndex, text ) >> 1;
			else if((anchor & Graphics.RIGHT) > 0) 	 x -= stringWidth( fontIndex, text );
			
			// align for the y axis
			if((anchor & Graphics.BOTTOM) > 0) 	 	 y -= charHeight[fontIndex];
			// 0x40 is the Graphics.BASELINE anchor bit.
			if((anchor & 0x40) > 0) 			 y -= baseline[fontIndex];
			else if((anchor & Graphics.VCENTER) > 0) y -= charHeight[fontIndex] >> 1;
			
			for( int i=0; i<len; ++i )
			{	// get the character at the index 
				c = arrCharsText[ i ];
				
				if(c == ' ') x += maxCharWidth[fontIndex] >> 1; // index to add additional space of a regular character
				else
				{
					// determine the character (index) in the bitmap collection
					index = getCharIndex( fontIndex, c );
					
					// A glyph missing from the sheet is drawn as a white box holding the character
					// in the current system font.
					if( index == -1 )
					{	// no font character found
						// use the fillRect method to make
						// the background of the "missing" 
						// rectangle white (hence g.setColor)
						g.setColor( 0x00ffffff ); 
						g.fillRect(x + 1, y + 1, (maxCharWidth[fontIndex] >> 1) - 1 , charHeight[fontIndex] - 1 );
						// now print the character in black
						g.setColor( 0);
						g.drawString( "" + c, x+1, y+1, Graphics.LEFT | Graphics.TOP );
						x += maxCharWidth[fontIndex] >> 1;
					}
					else {
						// get the character sprite
						imgchar = font_img[fontIndex][index];
						// draw the character 
						imgchar.drawImage( g, x, y );
						// move the x axis
						x += imgchar.width + uniform_spacing[fontIndex];
					}
				}
			}
		}
		else // MIDP fonts
		{
			int fontNumber = Device.FONT_COMPOSITIONS[(fontIndex << 1) + MIDP_FONT_FACE];
			Font font = Device.MIDP_TYPEFACES[fontNumber];
			// align for the x axis
			if((anchor & Graphics.HCENTER) > 0) 	 x -= font.stringWidth( text ) >> 1;
			else if((anchor & Graphics.RIGHT) > 0) 	 x -= font.stringWidth( text );
			
			// align for the y axis
			if((anchor & Graphics.BOTTOM) > 0) 	 	 y -= charHeight[fontIndex];
			if((anchor & 0x40) > 0) 			 y -= baseline[fontIndex];
			else if((anchor & Graphics.VCENTER) > 0) y -= charHeight[fontIndex] >> 1;
			
			g.setFont(font);
			
			int color = Device.FONT_COMPOSITIONS[(fontIndex<<1)+MIDP_FONT_COLOR];
			// A black copy offset by one pixel goes down first, then the text is drawn in white
			// over it.
			if (color==WHITE_SHADOWED )
			{
				g.setColor( 0 );
				g.drawString( text, x+1, y+Device.MIDP_FONT_PROPS[(fontNumber << 1) + PROP_Y_ADJUST]+1, (Graphics.LEFT | Graphics.TOP) );	
				g.setColor( 0x00ffffff );
			}
			else
			if (color!=NO_COLOUR)
				g.setColor( color );
	
			g.drawString( text, x, y+Device.MIDP_FONT_PROPS[(fontNumber << 1) + PROP_Y_ADJUST], (Graphics.LEFT | Graphics.TOP) );
		}
	}
	
	private static int getMapping(char[] table, int key)
	{
		// The table holds key,value pairs at even and odd positions. The result is -1 when the key
		// is absent.
		for( int i=0;i<table.length;i+=2 )
			if( key == table[i] ) return table[i+1];
		
		return -1;
	}
	
	private static final char[] SPECIAL_CHARACTER_MAPPING =
	{
		'\u010d','\u010c','\u017e','\u017d','\u016f','\u016e','\u0159','\u0158','\u00e9','\u00c9',
		'\u00e0','\u00c0','\u00f3','\u00d3','\u00e7','\u00c7','\u00e3','\u00c3','\u00e1','\u00c1',
		'\u00fa','\u00da','\u00ed','\u00cd','\u00f1','\u00d1','\u00e2','\u00c2','\u00ea','\u00ca',
		'\u00ee','\u00ce','\u00f4','\u00d4','\u00fb','\u00db','\u00f6','\u00d6','\u00e8','\u00c8',
		'\u00f2','\u00d2','\u00fc','\u00dc','\u00e4','\u00c4','\u00f5','\u00d5','\u00f9','\u00d9',
		'\u00ec','\u00cc'
	};
	
	public static char toUpperCase( char input )
	{
		// The accented pairs table is checked before the platform's own case mapping.
		int r = getMapping( FontMgr.SPECIAL_CHARACTER_MAPPING , input);
		if( r != -1 ) {
			input = (char)r;
		} else {
                    char upper = Character.toUpperCase( input );
                    if (upper != 0x17c)
                        input = upper;
                }
		
		return input;
	}
}
