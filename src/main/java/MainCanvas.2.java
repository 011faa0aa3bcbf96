/*
 * Loads packed binary resources from input streams, decodes strings from a UTF-8 table, keeps one
 * saved record per RMS store, and draws clipped RGB blocks, solid tiled fills and gradient
 * rectangles. The stream readers all add to the shared bytesRead counter. loadStringTable fills
 * numStrings, stringOffsets and stringData; getString2 reads them, and clearStringTable drops
 * them, so a table must be loaded before strings are fetched. fillColorTable must run before
 * drawTiledRect, because that method draws from gradientTable. screenGraphics must be set before
 * drawGradientRect is called.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable, GameConstants
{
    private static  Image                       image;

    private         boolean                     paused2;
    private         boolean                     finished2;

    private         GameFont                    font;

    private         byte[][]                    tileTypes;

    private         short                       tileSize;

    public         static    short           [][][]      frameData;

    private         byte[][][]                  animFrames;

    private         byte                        cellWidth;
    private         byte                        cellHeight;

    /**
     * drawGradientRect sets its colours and draws its lines on this object, so it must be non-null
     * before that method runs.
     */
    public static                                       Graphics            screenGraphics   = null;
    /**
     * drawRgbClipped compares against this by identity, and it trims to the screen only when it is
     * handed this exact object.
     */
    private static Graphics            mainGraphics   = null; // the main screen Graphics object

    /**
     * drawTiledRect passes this value through to every setClip call it makes.
     */
    static         int           limit     = 160;

    // bytes read from resource streams
    private static int            bytesRead      = 0;

    /**
     * Count of strings in the loaded table; stringOffsets has one more slot than this.
     */
    private static         int numStrings;

    /**
     * getString2 uses the hand-written decoder only while this equals "UTF-8"; any other value
     * goes to the String constructor.
     */
    private static String           ENCODING       = "UTF-8";

    private static byte[]                  stringData;       // raw binary array of strings

    /**
     * Slot 0 stays 0 and slot i+1 holds the end of string i, so string i spans stringOffsets[i] up
     * to but not including stringOffsets[i+1].
     */
    private static int[]                   stringOffsets;    // offsets into the string array
    private static String[]                stringCache;      // array of decoded strings
    /**
     * Holds a store only while readRecord or writeRecord is running; both close it and set it back
     * to null.
     */
    private static RecordStore      recordStore;
    private static int              currentColor;
    /**
     * Holds 256 entries that all equal currentColor; drawTiledRect draws from it.
     */
    private static int[]                   gradientTable;


    /**
     * Starts the source index at row paletteMax of the pixel buffer (offset + paletteMax *
     * scanlen). Only when the target is mainGraphics does it drop rectangles that lie fully off a
     * screenW by screenH area and trim the rest, moving the source index past the pixels that were
     * cut. Any other Graphics gets the rectangle unchanged, and the last argument goes to drawRGB
     * as its alpha flag.
     */
    private static void drawRgbClipped(final Graphics graphics, final int screenW, final int screenH, final int[] rgb, final int scanlen, final int offset, final int paletteMax, int x, int y, int w, int h, final boolean gt_null_paletteIndices )
    {
        int i2 = ( offset + paletteMax * scanlen);
        // Always clip the image if its on the main screen
        if (graphics == mainGraphics)
        {
            // Entirely out of the screen
            if (x >= screenW || x + w <= 0 || y >= screenH || y + h <= 0)
                return;
            // partially clipped...
            if (x <= 0)
            {
                // Cutting -x columns from the left means skipping -x pixels in each row; for
                // example x=-3, w=10 gives i2+3, w=7, x=0.
                i2 -= x;
                w += x;
                x = 0;
            }
            // Runs after the left trim, so x is already 0 or more here.
            if (x + w >= screenW)
            {
                w = screenW - x;
            }
            if (y + h >= screenH )
            {
                h = screenH - y;
            }
            if (y <= 0)
            {
                // Cutting -y rows from the top means skipping -y whole scanlines of the source.
                i2 -= y * scanlen;
                h += y;
                y = 0;
            }
        }
        graphics.drawRGB(rgb, i2, scanlen, x, y, w, h, gt_null_paletteIndices );
    }

    /**
     * Reads a little-endian pair, low byte first, so {0x34, 0x12} gives 0x1234; a high byte above
     * 0x7F gives a negative short.
     */
    static short readShort(final byte[] array, int off)
    {
        final int i = array[off++] & 0xFF;
        final int j = array[off] & 0xFF;
        return (short) (i | (j << 8));
    }


    /**
     * Each array starts with one header byte. The high nibble is the width, the low three bits are
     * the type, and bit 3 selects a 16-bit element count instead of an 8-bit one. Types 0, 1 and 2
     * are flat byte, short and int arrays. Higher types build an outer array whose element kind is
     * type & 3 and fill each slot by calling readArray again. For example, header 0x12 means width
     * 1, type 2 and a one-byte count, so it reads an int[] of 16-bit values. Any exception makes
     * the whole call return null.
     */
    private static Object readArray(final InputStream is)
    {
        try
        {
            int b0 = readByte(is);
            final int width = b0 >> 4;
            final byte type = (byte) (b0 & 7);
            // This count is read before the elements, so a count of zero gives an empty array
            // without reading any more bytes.
            final int numElements = (b0 & 8) != 0 ?  readUnsignedShort(is) :  readByte(is);
            switch (type)
            {
                case 0:
                {
                    final byte[] array = new byte[numElements];
                    for ( int i = 0; i < numElements; i++)
                    {
                        array[i] = (byte) readByte(is);
                    }
                    return array;
                }
                case 1:
                {
                    final short[] array = new short[numElements];
                    if (width == 0)
                    {
                        for ( int i = 0; i < numElements; i++)
                        {
                            // With width 0, each byte is sign-extended into the short, so 0xFF
                            // becomes -1.
                            array[i] = (byte) readByte(is);
                        }
                    }
                    else
                    {
                        for ( int i = 0; i < numElements; i++)
                        {
                            array[i] = (short ) readUnsignedShort(is);
                        }
                    }
                    return array;
                }
                case 2:
                    final int[] array = new int[numElements];
                    {
                        if (width == 0)
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                array[i] = (byte) readByte(is);
                            }
                        }
                        else if (width == 1)
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                // The (short) cast sign-extends into the int, so 0xFFFF is stored
                                // as -1, not 65535.
                                array[i] = (short ) readUnsignedShort(is);
                            }
                        }
                        else
                        {
                            for ( int i = 0; i < numElements; i++)
                            {
                                array[i] = readInt(is);
                            }
                        }
                    }
                    return array;
                default:
                {
                    Object ret;
                    switch (type & 3)
                    {
                        case 0:
                            // Width 2 builds an array of flat arrays such as byte[][]; any other
                            // width builds a three-level array. A child of the wrong shape causes
                            // an ArrayStoreException, which is caught, and the whole read then
                            // returns null.
                            ret = (width == 2) ? (Object) new byte[numElements][] : (Object) new byte[numElements][][];
                            break;
                        case 1:
                            ret = (width == 2) ? (Object) new short[numElements][] : (Object) new short[numElements][][];
                            break;
                        default:
                            ret = (width == 2) ? (Object) new int[numElements][] : (Object) new int[numElements][][];
                            break;
                    }
                    for( int i = 0; i < numElements; i++)
                    {
                        ((Object[]) ret)[i] = readArray(is);
                    }
                    return ret;
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    // reads a single byte  from the stream and updates bytesRead
    private static int readByte(final InputStream is)
            throws IOException
    {
        // InputStream.read returns -1 at end of stream; -1 is not counted but is still passed back
        // to the caller.
        final int i = is.read();
        if (i >= 0)
            ++bytesRead;
        return i;
    }

    /**
     * Little-endian and unsigned, giving 0 to 65535.
     */
    private static int readUnsignedShort(final InputStream is)
            throws IOException
    {
        final int i = readByte(is);
        final int j = readByte(is);
        return (i & 0xFF) | ((j & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit value; bytes 01 00 00 80 give 0x80000001, which is negative.
     */
    private static int readInt(final InputStream is) throws IOException
    {
        final int i = readByte(is);
        final int j = readByte(is);
        final int k = readByte(is);
        final int l = readByte(is);
        return (i & 0xFF) | ((j & 0xFF) << 8) | ((k & 0xFF) << 16) | ((l & 0xFF) << 24);
    }

    /**
     * Calls read repeatedly, filling the buffer from index 0, until length bytes have arrived. The
     * amount it adds to bytesRead and returns is always the requested length.
     */
    private static int readFully(final InputStream is, final byte[] buffer, final int offset, final int length)
    {
        int payload = 0;
        int i = length;
        int n;
        try
        {
            while(i > 0)
            {
                n = is.read(buffer, payload, i);
                i -= n;
                payload += n;
            }
        }
        catch (Exception e)
        {

        }
        bytesRead += length;
        return length;
    }

    /**
     * Expects a 4-byte string count, then one 4-byte end offset per string, then the string bytes,
     * whose total size equals the last offset. Returns the data size plus 4 bytes per offset slot.
     * For example, 3 strings with offsets 0, 5, 9, 12 give a 12-byte stringData and a result of 12
     * + 16 = 28.
     */
    private static int loadStringTable(final InputStream is)
    {
        try
        {
            numStrings = readInt(is); // Read how many strings we are going to need to read.
            stringOffsets = new int[numStrings + 1];  // Make an array big enough to hold the offsets of all the strings
            // Starts at 1 because slot 0 must stay 0 as the start of the first string.
            for (int i = 1; i < numStrings + 1; i++)     // Read 4 bytes for each of the strings
               stringOffsets[i] = readInt(is);
            stringData = new byte[stringOffsets[numStrings]]; // Make an array big enough for all of the data
            readFully(is, stringData, 0, stringData.length);    // Read all of the data into an array
        }
        catch ( Exception e )
        {
        }
        return stringData.length + ((numStrings + 1 ) << 2 );
    }

    /**
     * Decodes one-, two- and three-byte sequences. The char buffer is sized to the byte count,
     * since every char uses at least one byte. The three-byte test must come first, because a
     * 1110xxxx lead byte also passes the two-byte 110 mask. A malformed or cut-off sequence makes
     * the whole string come back as "". For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(final byte[] raw, final int offset, final int size)
    {
        int i = 0;
        final char[] chars = new char[size];
        int idx = offset;  // index to current input character
        final int end = offset + size; // index to char BEYOND the end of data to decode
        while (idx < end)
        {
            if ((raw[idx] & 0x80) == 0)
            {
                // if bit 7 is clear then it's a single byte character
                chars[i] = (char) raw[idx];
                ++idx;
            }
            else if (((raw[idx] & 0xE0) == 0xE0) && (idx + 2 < end) && ((raw[idx + 1] & 0xC0) == 0x80) && ((raw[idx + 2] & 0xC0) == 0x80))
            {
                // if first byte is 111xxxxx and there are at least 2 more bytes and they are 10xxxxxx
                chars[i] = (char) (((raw[idx] & 0xF) << 12) | ((raw[idx + 1] & 0x3F) << 6) | (raw[idx + 2] & 0x3F));
                idx += 3;
            }
            else if (((raw[idx] & 0xC0) == 0xC0) && (idx + 1 < end) && ((raw[idx + 1] & 0xC0) == 0x80))
            {
                // if first byte is 11xxxxxx and there is at least one more byte and it is 10xxxxxx
                chars[i] = (char) (((raw[idx] & 0x1F) << 6) | (raw[idx + 1] & 0x3F));
                idx += 2;
            }
            else
            {
                return "";
            }
            // increment char counter
            ++i;
        }
        return new String(chars, 0, i);
    }
    /**
     * off is a string index, not a byte offset. An entry of length zero returns null, not "". Any
     * exception, such as an index out of range or an unsupported encoding, also returns null.
     */
    private static String getString2(final int off)
    {
        try
        {
            final int length = stringOffsets[off + 1] - stringOffsets[off];
            if (length == 0)
            {
                return null;
            }
            if (!ENCODING.equals( "UTF-8"))
            {
                return new String( stringData, stringOffsets[off], length, ENCODING );
            }
            return decodeUtf8( stringData, stringOffsets[off], length );
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Drops every reference to the table. A later getString2 before a reload hits the catch and
     * returns null.
     */
    private static void clearStringTable()
    {
        if (stringCache != null)
        {
            for ( int i = 0; i < numStrings; i++)
            {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        numStrings = 0;
    }

    // Database
    private static void closeRecordStore( )
    {
        if ( recordStore == null )
            return;

        // A failed close is ignored, and the field is set to null either way, so the next open
        // starts fresh.
        try{   recordStore.closeRecordStore();}catch ( RecordStoreException ex ){}
        recordStore = null;
    }
    private static void openRecordStore(final String s ) throws RecordStoreException
    {
        // Passing true creates a missing store, so reading a name that has never been saved finds
        // an empty store rather than an error.
        recordStore = RecordStore.openRecordStore( s, true );
    }

    /**
     * Reads record ID 1, the first ID a new RMS store gives out. Returns null when the store is
     * empty or an RMS error occurs, and closes the store in every case.
     */
    private static byte[] readRecord(final String s )
    {
        byte[] b = null;

        try
        {
            openRecordStore( s );
            if ( recordStore.getNumRecords() > 0 )
                b = recordStore.getRecord( 1 );
        }
        catch ( RecordStoreException ex )
        {
            new StringBuffer().append( "ERROR! Failed reading from RMS: " ).append( ex );
            b = null;
        }
        closeRecordStore();
        return b;

    }

    /**
     * Stores bytes 0 to j-1 of data as record 1, replacing it if it exists and adding it
     * otherwise, so each store keeps a single record. RMS errors are dropped, and the store is
     * closed in every case.
     */
    private static void writeRecord(final String s, final byte[] data, final int i, final int j )
    {

        try
        {
            openRecordStore( s );
            if ( recordStore.getNumRecords() > 0 )
            {
                recordStore.setRecord( 1, data, 0, j );
            }
            else
            {
                recordStore.addRecord( data, 0, j );
            }
        }
        catch ( RecordStoreException ex )
        {
        }
        closeRecordStore();

    }

    public static void fillColorTable(final int color) {
        // Rewrites the table only when the colour changes or the table has not yet been built.
        if (color != currentColor || gradientTable == null) {
            currentColor = color;
            if (gradientTable == null) {
                gradientTable = new int[256];
            }
            for (int i = 256; i > 0; ) {
                gradientTable[--i] = color;
            }
        }
    }

    /**
     * Intersects the rectangle with the current clip and returns when nothing is left. For
     * example, clip 0,0,100,100 and a draw at -10,20 of size 50x200 leave a 40x80 area at 0,20. It
     * then narrows the clip to that area, draws, and restores the old clip.
     */
    public static void drawTiledRect(final Graphics g, final int drawX, final int drawY, final int width, final int height) {

        final int currClipX = g.getClipX();
        final int currClipY = g.getClipY();
        final int currClipW = g.getClipWidth();
        final int currClipH = g.getClipHeight();
        final int destX1 = (drawX > currClipX) ? drawX : currClipX;
        final int destY1 = (drawY > currClipY) ? drawY : currClipY;
        final int destX2 = (drawX + width < currClipX + currClipW) ? drawX + width : currClipX + currClipW;
        final int destY2 = (drawY + height < currClipY + currClipH) ? drawY + height : currClipY + currClipH;
        final int clipWidth = destX2 - destX1;
        final int clipHeight = destY2 - destY1;
        if (clipWidth <= 0 || clipHeight <= 0) return;
        setClip(g, destX1, destY1, clipWidth, clipHeight, true, limit);
        // An area under 256 pixels fits in the 256-entry table in one call. Larger areas step in
        // 16x16 blocks (also 256 pixels), and the narrowed clip cuts off blocks that run past the
        // right or bottom edge.
        if (clipWidth * clipHeight < 256) {
            drawTiles(g, gradientTable, 0, clipWidth, destX1, destY1,clipWidth, clipHeight, true, true, 0, -1, true);
        } else {
            // draw the buffer in 16x16 chunks
            final int endX = destX1 + clipWidth;
            final int endY = destY1 + clipHeight;
            for (int blitX = destX1; blitX < endX; blitX += 16) {
                for (int blitY = destY1; blitY < endY; blitY += 16) {
                    drawTiles(g, gradientTable, 0, 16, blitX, blitY, 16, 16, true, true, 0, -1, true);
                }
            }
        }
        // Reset the clip to previous values
        setClip(g, currClipX, currClipY, currClipW, currClipH, true, limit);
    }

    /**
     * Steps each colour channel in 16.16 fixed point, one line per pixel of the span. The per-line
     * step is the channel difference times 65536 divided by (span - 1), so the first line is c1
     * and the last is c2. For example, red going from 0 to 255 over a width of 6 steps by 3342336,
     * reaching 255 << 16 after 5 lines. Direction codes other than 0x04, 0x08, 0x10 and 0x20 draw
     * nothing.
     */
    public static void drawGradientRect(final int x, final int y, final int width, final int height, final int c1, final int c2, final int direction) {

        final int c1r = ((c1 >> 16) & 0xff);
        final int c1g = ((c1 >> 8) & 0xff);
        final int c1b = ((c1) & 0xff);
        final int c2r = ((c2 >> 16) & 0xff);
        final int c2g = ((c2 >> 8) & 0xff);
        final int c2b = ((c2) & 0xff);
        final int cdr = c2r - c1r;
        final int cdg = c2g - c1g;
        final int cdb = c2b - c1b;
        final int endX = x + width - 1;
        final int endY = y + height - 1;
        int pixr = c1r << 16;
        int pixg = c1g << 16;
        int pixb = c1b << 16;
        // Right to left: c1 is at the right edge and c2 ends at x.
        if (direction == 0x04) { // moving right to left
            int counter = Math.max(endX - x, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            for (int px = endX; px >= x; px--) {
                // Shifting right by 16 drops the fraction and keeps each channel's whole value;
                // full opacity is ORed on top.
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, px, y, px, endY);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x08) { // moving left to right
            int counter = Math.max(endX - x, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            for (int px = x; px <= endX; px++) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, px, y, px, endY);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x10) { // moving bottom to top
            int counter = Math.max(endY - y, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            // Bottom to top: c1 is on the bottom row.
            for (int py = endY; py >= y; py--) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, x, py, endX, py);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        } else if (direction == 0x20) { // moving top to bottom
            int counter = Math.max(endY - y, 1);
            final int xcdr = (cdr << 16) / counter;
            final int xcdg = (cdg << 16) / counter;
            final int xcdb = (cdb << 16) / counter;
            // Top to bottom: c1 is on the top row, and each row is a horizontal line from x to
            // endX.
            for (int py = y; py <= endY; py++) {
                screenGraphics.setColor(0xFF000000 | ((pixr >> 16) << 16) | ((pixg >> 16) << 8) | (pixb >> 16));
                drawLine(screenGraphics, x, py, endX, py);
                pixr += xcdr;
                pixg += xcdg;
                pixb += xcdb;
            }
        }
    }
}
