/*
 * Rebuilds indexed-colour PNG images from a compact packed format and decodes each one with
 * Image.createImage. The PNG header, palette, optional transparency and end chunks are built once
 * from the two input arrays. Then each packed record patches the shared header with its own size
 * and CRC and has its payload wrapped as a data chunk. Those chunks are joined behind the PNG
 * signature. CRC-32 values come from a table that is built on first use and kept in a static field
 * until clearCrcTable drops it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImageUnpacker
{
	/**
	 * 256 CRC-32 entries, held as longs so the unsigned 32-bit values stay positive; null until
	 * crc32 first needs it.
	 */
	private static long[] crcTable = null;
	
	/**
	 * The layout read from imageData is: byte 3 is the bit depth, bytes 4-5 are a big-endian image
	 * count, and records start at offset 6. Each record is a 2-byte width, a 2-byte height, a
	 * 4-byte payload length, then the payload; lookupData byte 2 selects how the palette is
	 * stored.
	 */
	public static Image[] createImages( byte[] lookupData, byte[] imageData )
	{
		byte[] headerChunk = buildHeader( imageData[ 3 ] );
		byte[] paletteChunk = buildPalette( lookupData );
		byte[] transparencyChunk = buildTransparency( lookupData );
		byte[] endChunk = writeEndChunk();
		short numImages = readShort( imageData, 4 );
		Image[] imageTable = new Image[ numImages ];
		int chunkOffset = 6;
		for ( int i = 0; i < numImages; i++ )
		{
			// This patches the shared IHDR with this image's size and CRC. It must run before
			// assemblePng, which copies the header as it is now.
			byte[] dataChunk = buildDataChunk( imageData, chunkOffset, headerChunk );
			byte[] png = assemblePng( headerChunk, paletteChunk, transparencyChunk, dataChunk, endChunk );
			imageTable[ i ] = Image.createImage( png, 0, png.length );
			// For example, a record at 6 whose length field reads 100 moves the offset to 6 + 100
			// + 8 = 114.
			chunkOffset = nextChunkOffset( imageData, chunkOffset );
			GameEngine.incrementLoadCount();
		}
		return imageTable;
	}
	
	/**
	 * Any later crc32 call rebuilds the table, so this can run between loads.
	 */
	public static void clearCrcTable()
	{
		crcTable = null;
	}
	
	/**
	 * An empty transparency array adds no bytes, which leaves the chunk out.
	 */
	private static byte[] assemblePng( byte[] header, byte[] palette, byte[] transparency, byte[] dataBlock, byte[] footer )
	{
		byte[] png = new byte[ 8 + header.length + palette.length + transparency.length + dataBlock.length + footer.length ];
		int writeIndex = 0;
		// The fixed 8-byte PNG signature.
		writeIndex = writeLong( png, writeIndex, 0x89504E470D0A1A0AL );
		System.arraycopy( header, 0, png, writeIndex, header.length );
		writeIndex += header.length;
		System.arraycopy( palette, 0, png, writeIndex, palette.length );
		writeIndex += palette.length;
		System.arraycopy( transparency, 0, png, writeIndex, transparency.length );
		writeIndex += transparency.length;
		System.arraycopy( dataBlock, 0, png, writeIndex, dataBlock.length );
		writeIndex += dataBlock.length;
		System.arraycopy( footer, 0, png, writeIndex, footer.length );
		return png;
	}
	
	/**
	 * Builds a 25-byte IHDR chunk: length 13, type, then width and height left as 0. buildDataChunk
	 * fills in those and the CRC for each image.
	 */
	private static byte[] buildHeader( int bitDepth )
	{
		// 25 bytes = 4 length + 4 type + 13 data + 4 CRC.
		byte[] header = new byte[ 25 ];
		int writeIndex = 0;
		writeIndex = writeInt( header, writeIndex, 13 );
		writeIndex = writeInt( header, writeIndex, 0x49484452 );
		writeIndex = writeInt( header, writeIndex, 0 );
		writeIndex = writeInt( header, writeIndex, 0 );
		writeIndex = writeByte( header, writeIndex, (byte)bitDepth );
		// Colour type 3 means indexed colour, so the image needs the PLTE chunk built by
		// buildPalette.
		writeIndex = writeByte( header, writeIndex, (byte)3 );
		// Compression, filter and interlace methods are all 0.
		writeIndex = writeByte( header, writeIndex, (byte)0 );
		writeIndex = writeByte( header, writeIndex, (byte)0 );
		writeIndex = writeByte( header, writeIndex, (byte)0 );
		// Placeholder CRC at offset 21, overwritten per image.
		writeInt( header, writeIndex, 0 );
		return header;
	}
	
	/**
	 * Mode 0 keeps RGB triples from byte 3 to the end, and mode 1 keeps triples from byte 4. Mode
	 * 2 keeps 4-byte entries from byte 3 and drops their fourth byte; any other mode gives a
	 * 12-byte chunk with no entries.
	 */
	private static byte[] buildPalette( byte[] lookupData )
	{
		int count = 0;
		switch ( lookupData[ 2 ] )
		{
			case 0:
				count = lookupData.length - 3;
				break;

			case 1:
				count = lookupData.length - 4;
				break;

			case 2:
				// Shift binds looser than minus, so this is (length - 3) >> 2 entries removed. For
				// example, length 23 gives 20 - 5 = 15 bytes, which is 5 colours.
				count = lookupData.length - 3 - ( lookupData.length - 3 >> 2 );
				break;
		}
		byte[] paletteChunk = new byte[ count + 12 ];
		int writeIndex = 0;
		writeIndex = writeInt( paletteChunk, writeIndex, count );
		writeIndex = writeInt( paletteChunk, writeIndex, 0x504C5445 );
		switch ( lookupData[ 2 ] )
		{
			case 0:
				System.arraycopy( lookupData, 3, paletteChunk, writeIndex, count );
				writeIndex += count;
				break;

			case 1:
				System.arraycopy( lookupData, 4, paletteChunk, writeIndex, count );
				writeIndex += count;
				break;

			case 2:
				// Entry k starts at 3 + 4k, and j takes its first three bytes only.
				for ( int i = 0, k = 0; i < count / 3; i++ )
				{
					for ( int j = 0; j < 3; j++ )
					{
						writeIndex = writeByte( paletteChunk, writeIndex, lookupData[ 3 + ( k << 2 ) + j ] );
					}
					k++;
				}
				break;
		}
		// The CRC covers type and data (count + 4 bytes from offset 4) but not the length field.
		writeInt( paletteChunk, writeIndex, crc32( paletteChunk, 4, count + 4 ) );
		return paletteChunk;
	}
	
	/**
	 * Mode 0 returns an empty array, so no transparency chunk is written. Mode 1 makes every
	 * palette entry opaque except index lookupData[3], and mode 2 copies the fourth byte of each
	 * 4-byte entry.
	 */
	private static byte[] buildTransparency( byte[] lookupData )
	{
		byte[] transparencyChunk;
		int count = 0;
		if ( lookupData[ 2 ] != 0 )
		{
			switch ( lookupData[ 2 ] )
			{
				case 1:
					// One alpha byte per palette colour in mode 1.
					count = ( lookupData.length - 4 ) / 3;
					break;

				case 2:
					count = ( lookupData.length - 3 ) >> 2;
					break;
			}
			transparencyChunk = new byte[ count + 12 ];
			int writeIndex = 0;
			writeIndex = writeInt( transparencyChunk, writeIndex, count );
			writeIndex = writeInt( transparencyChunk, writeIndex, 0x74524E53 );
			switch ( lookupData[ 2 ] )
			{
				case 1:
					int alphaIndex = lookupData[ 3 ] & 0xFF;
					for ( int i = 0; i < count; i++ )
					{
						writeIndex = writeByte( transparencyChunk, writeIndex, (byte)-1 );
					}
					// Offset 8 skips the length and type fields, so index 2 clears byte 10. The
					// index must be below count for the zero to land on an alpha byte.
					writeByte( transparencyChunk, 8 + alphaIndex, (byte)0 );
					break;

				case 2:
					for ( int i = 0; i < count; i++ )
					{
						// The fourth byte of entry i sits at 3 + 4i + 3.
						writeIndex = writeByte( transparencyChunk, writeIndex, lookupData[ 6 + ( i << 2 ) ] );
					}
					break;
			}
			writeInt( transparencyChunk, writeIndex, crc32( transparencyChunk, 4, count + 4 ) );
		}
		else
		{
			transparencyChunk = new byte[ 0 ];
		}
		return transparencyChunk;
	}
	
	/**
	 * The width and height are stored as 4-byte values at offsets 8 and 12 of the shared header.
	 */
	private static byte[] buildDataChunk( byte[] source, int chunkOffset, byte[] header )
	{
		short width = readShort( source, chunkOffset );
		short height = readShort( source, chunkOffset + 2 );
		int dataLength = readInt( source, chunkOffset + 4 );
		writeInt( header, 8, width );
		writeInt( header, 12, height );
		// 17 bytes = 4 type + 13 data, matching the CRC slot at 21.
		writeInt( header, 21, crc32( header, 4, 17 ) );
		byte[] pngChunk = new byte[ dataLength + 12 ];
		int writeIndex = 0;
		writeIndex = writeInt( pngChunk, writeIndex, dataLength );
		writeIndex = writeInt( pngChunk, writeIndex, 0x49444154 );
		// Copied unchanged, so the payload must already be the compressed scanlines that the
		// header describes.
		System.arraycopy( source, chunkOffset + 8, pngChunk, writeIndex, dataLength );
		writeInt( pngChunk, writeIndex + dataLength, crc32( pngChunk, 4, dataLength + 4 ) );
		return pngChunk;
	}
	
	/**
	 * A zero-length end chunk, whose CRC covers only its 4 type bytes.
	 */
	private static byte[] writeEndChunk()
	{
		byte[] footer = new byte[ 12 ];
		int writeIndex = 0;
		writeIndex = writeInt( footer, writeIndex, 0 );
		writeIndex = writeInt( footer, writeIndex, 0x49454E44 );
		writeIndex = writeInt( footer, writeIndex, crc32( footer, 4, 4 ) );
		return footer;
	}
	
	private static int nextChunkOffset( byte[] source, int offset )
	{
		// Skips the 8-byte size fields plus the payload, matching the layout read in buildDataChunk.
		return offset + readInt( source, offset + 4 ) + 8;
	}
	
	/**
	 * Table-driven reflected CRC-32 as PNG uses it, which starts from all ones and is inverted at
	 * the end.
	 */
	private static int crc32( byte[] data, int start, int length )
	{
		long crc = 0xFFFFFFFFL;
		if ( crcTable == null )
		{
			initCrcTable();
		}
		for ( int i = start; i < length + start; i++ )
		{
			// data[i] sign-extends, but the mask keeps only the low byte. crc stays within 32
			// non-negative bits, so >> shifts in zeros.
			crc = crcTable[ (int)( ( crc ^ data[ i ] ) & 0xFFL ) ] ^ ( crc >> 8 );
		}
		// The cast keeps the low 32 bits; a negative int carries the same bits that writeInt
		// emits.
		return (int)( crc ^ 0xFFFFFFFFL );
	}
	
	/**
	 * Each entry is byte i run through 8 rounds of the reflected polynomial 0xEDB88320; entry 1,
	 * for example, becomes 0x77073096.
	 */
	private static void initCrcTable()
	{
		crcTable = new long[ 256 ];
		for ( int i = 0; i < 256; i++ )
		{
			long entry = i;
			for ( int k = 0; k < 8; k++ )
			{
				if ( ( entry & 1L ) != 0L )
				{
					entry = 0xEDB88320L ^ ( entry >> 1 );
				}
				else
				{
					entry = entry >> 1;
				}
			}
			crcTable[ i ] = entry;
		}
	}
	
	/**
	 * Big-endian, returning the index after the 8 bytes.
	 */
	private static int writeLong( byte[] buffer, int writeIndex, long value )
	{
		buffer[ writeIndex++ ] = (byte)( ( value >> 56 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 48 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 40 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 32 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 24 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 16 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( ( value >> 8 ) & 0xFFL );
		buffer[ writeIndex++ ] = (byte)( value & 0xFFL );
		return writeIndex;
	}
	
	/**
	 * Big-endian, returning the index after the 4 bytes; callers that ignore it are writing a
	 * chunk's last field.
	 */
	private static int writeInt( byte[] buffer, int writeIndex, int value )
	{
		buffer[ writeIndex++ ] = (byte)( ( value >> 24 ) & 0xFF );
		buffer[ writeIndex++ ] = (byte)( ( value >> 16 ) & 0xFF );
		buffer[ writeIndex++ ] = (byte)( ( value >> 8 ) & 0xFF );
		buffer[ writeIndex++ ] = (byte)( value & 0xFF );
		return writeIndex;
	}
	
	private static int writeByte( byte[] buffer, int writeIndex, byte value )
	{
		buffer[ writeIndex++ ] = value;
		return writeIndex;
	}
	
	/**
	 * Big-endian; a top byte of 0x80 or more makes the result negative.
	 */
	private static int readInt( byte[] source, int offset )
	{
		int value32 = 0;
		value32 += ( source[ offset++ ] & 0xFF ) << 24;
		value32 += ( source[ offset++ ] & 0xFF ) << 16;
		value32 += ( source[ offset++ ] & 0xFF ) << 8;
		return value32 + ( source[ offset ] & 0xFF );
	}
	
	/**
	 * Big-endian signed, so bytes 0x01 0x2C give 300 and 0x80 0x00 gives -32768.
	 */
	private static short readShort( byte[] source, int offset )
	{
		short value16 = 0;
		value16 += (short)( ( source[ offset++ ] & 0xFF ) << 8 );
		return (short)( value16 + ( source[ offset ] & 0xFF ) );
	}
}
