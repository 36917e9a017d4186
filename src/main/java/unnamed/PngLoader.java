/*
 * Replaces chosen colours in the palette of a PNG held in memory, then decodes the bytes as an
 * Image. recolorPalette finds the first "PLTE" byte run and rewrites each matching palette entry
 * in the caller's array. It then recomputes that chunk's CRC-32 from a table that the static
 * initializer builds once. readResource and readAll supply the bytes from a classpath resource.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader
{
	private static final byte[] PLTE_TAG = "PLTE".getBytes();
	private static int[] crcTable;

	public final static Image loadRecoloredImage( String path, int[] colorsFrom, int[] colorsTo )
	{
		return loadRecoloredImage( readResource( path ), colorsFrom, colorsTo );
	}

	public final static Image loadRecoloredImage( byte[] data, int[] colorsFrom, int[] colorsTo )
	{
		// Recolor palette
		recolorPalette(data, colorsFrom, colorsTo);

		// Send the recolored bytes to createImage
		return createImage(data);
	}

	private static Image createImage(byte[] data)
	{
		Image result = null;
		try {
			// Decode failures are swallowed, so callers get null instead of an exception.
			result = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The tag sits 4 bytes after the chunk's big-endian length field, which is read as bytes/3
	 * entries. The entries start right after the tag.
	 */
	private static void recolorPalette(byte[] data, int[] colorsFrom, int[] colorsTo)
	{
		// Compute palette position
		int position = indexOf(data, PLTE_TAG);

		// Compute palette size
		int size = readInt(data, position - 4) / 3;

		// Get PLTE chunk
		for(int i = 0, p = position + 4; i < size; ++i, p += 3)
		{
			// This reads 4 bytes and drops the lowest one. For example, FF 80 00 xx gives
			// 0xFF8000; for the last entry, the dropped byte is part of the CRC.
			int color = readInt(data, p) >>> 8;

			// The first matching colorsFrom index wins, and colorsTo is read at that same index.
			for(int k = 0; k < colorsFrom.length; ++k)
			{
				// If the color matches the one we want to replace
				if(color == colorsFrom[k])
				{
					data[p + 0] = (byte)((colorsTo[k] >>> 16) & 0xFF);
					data[p + 1] = (byte)((colorsTo[k] >>> 8) & 0xFF);
					data[p + 2] = (byte)(colorsTo[k] & 0xFF);
					break;
				}
			}
		}

		// Compute new crc
		writeChunkCrc(data, position, size);
	}

	public final static byte[] readResource( String path )
	{
		InputStream stream = "".getClass().getResourceAsStream( path );
		byte[] result = readAll( stream );

		try
		{
			stream.close();
		}
		catch( Exception e ) {}

		return result;
	}

	public final static byte[] readAll( InputStream stream )
	{
		byte[] result = null, buffer;
		int totalRead = 0, read = 0;

		try
		{
			// Get all data
			buffer = new byte[ 4096 ];
			// Reading stops at end of stream (0 or -1). If nothing was read, or the first read
			// throws, the result is null.
			while( ( read = stream.read( buffer ) ) > 0 )
			{
				totalRead += read;

				// Append data read to 'result'
				if( result == null )
				{
					result = new byte[ read ];
					System.arraycopy( buffer, 0, result, 0, result.length );
				}
				else
				{
					// Each further chunk reallocates the array to totalRead and appends the new
					// bytes at the end.
					byte[] previous = new byte[ result.length ];
					System.arraycopy( result, 0, previous, 0, previous.length );
					result = null;

					result = new byte[ totalRead ];
					System.arraycopy( previous, 0, result, 0, previous.length );
					System.arraycopy( buffer, 0, result, totalRead - read, read );
				}
			}
		}
		catch( Exception e ) {}

		return result;
	}

	private static int readInt(byte[] data, int position)
	{
		// This reads a big-endian int, as PNG stores lengths and CRCs.
		return ((data[position] & 0xFF) << 24)
		+ ((data[position + 1] & 0xFF) << 16)
		+ ((data[position + 2] & 0xFF) << 8)
		+ (data[position + 3] & 0xFF);
	}

	private static void writeInt(byte[] data, int position, int value)
	{
		data[position + 3] = (byte)(value & 0xFF);
		data[position + 2] = (byte)((value >> 8) & 0xFF);
		data[position + 1] = (byte)((value >> 16) & 0xFF);
		data[position + 0] = (byte)((value >> 24) & 0xFF);
	}

	private static int indexOf(byte[] data, byte[] pattern)
	{
		for(int i = 0; i < data.length; ++i)
		{
			int j = 0;

			// While elements match
			while(data[i + j] == pattern[j])
			{
				++j;
				if(j == pattern.length)
					return i;
			}
		}

		return -1;
	}

	// CRC-32 lookup table (polynomial 0xEDB88320)
	private static void initCrcTable()
	{
		int c;
		crcTable = new int[ 256 ];

		for( int n = 0; n < 256; n++ )
		{
			// Each of the 8 steps shifts right and applies the reflected polynomial whenever the
			// low bit was set.
			c = n;
			for( int k = 0; k < 8; k++ )
			{
				if( ( c & 1 ) == 1 )
					c = ( 0xEDB88320 ^ ( c >>> 1 ) );
				else
					c = ( c >>> 1 );
			}
			crcTable[ n ] = c;
		}
	}

	private static int updateCrc( int crc, byte[] array, int offset, int length )
	{
		int c = crc;

		// Each byte indexes the table with the low 8 bits of the running value.
		for( int n = 0; n < length; n++ )
			c = crcTable[ ( c ^ array[ n + offset ] ) & 0xFF ] ^ ( c >>> 8 );

		return c;
	}

	static
	{
		initCrcTable();
	}

	/**
	 * The CRC covers the chunk type plus its data, colorCount*3+4 bytes from position, and is stored
	 * right after them. With 16 colours that is 52 bytes, with the CRC at position+52.
	 */
	private static void writeChunkCrc(byte[] data, int position, int colorCount)
	{
		// The register starts at all ones and the result is complemented, as PNG's CRC-32
		// requires.
		writeInt( data, position + colorCount * 3 + 4, ~updateCrc( 0xFFFFFFFF, data, position, colorCount * 3 + 4 ));
	}
}
