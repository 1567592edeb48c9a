/*
 * Loads MIDP images and sprites from bundled resources. The Sprite helpers either build a sprite
 * straight from an image under /images/, or go through loadTmpImage. loadTmpImage reads a compact
 * encoded file from a tmp/ folder through openResourceStream, and readImage rebuilds a PNG byte
 * stream from it before decoding. In most paths a load failure is printed and reported as a null
 * result rather than thrown. replaceDelimiter is a separate string helper that swaps each
 * occurrence of a delimiter for a single character.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageLoader {

    /**
     * Class object cached on first use by openResourceStream for resource lookups.
     */
    private static Class loaderClass;

    /**
     * Returns the given sprite untouched when it is non-null, so callers can pass a field and load
     * it only once. Otherwise it loads /images/ + path + imageName. When both frame sizes are zero
     * it makes a single-frame sprite; any other pair is passed to Sprite as the frame size. Any
     * exception, such as an IOException from Image.createImage or a Sprite rejecting the frame
     * size, is printed and yields null.
     */
    public static Sprite ensureSprite(Sprite sprite, String path, String imageName, int frameWidth, int frameHeight )
    {
        // ================================================================================================================= //

        // 宣告 | 資料
        StringBuffer sb = new StringBuffer();
        
        // The path is joined directly, so it must end with a separator; for example, path "ui/"
        // and name "bar.png" give "/images/ui/bar.png".
        sb.append( "/images/" );
        sb.append( path );
        sb.append( imageName );
        
        if( sprite != null )
            return sprite;
        else
        {
            sprite = null;
            
            try 
            {
                if( frameWidth == 0 && frameHeight == 0 )
                {
                    sprite = new Sprite( Image.createImage( sb.toString() ) );
                }
                else
                {
                    sprite = new Sprite( Image.createImage( sb.toString() ), frameWidth, frameHeight );
                }
            }
            catch( Exception e ) 
            {
                System.out.println( "loadSprite :: " + sb.toString() + " load(Image) err!!"); 
                e.printStackTrace();
            }
        }
        
        return sprite;
    }
    
    /**
     * Splits the image into frameLength equal columns and verticalFrames rows, working out the
     * frame size by integer division. Example: a 96x32 image with frameLength 4 and verticalFrames
     * 2 gives 24x16 frames. A null or blank name returns null before anything is loaded.
     */
    public static Sprite loadSprite( String path, String imageName, int frameLength, int verticalFrames )
    {
        // ================================================================================================================= //

        // 宣告 | 例外
        if( imageName == null || imageName.trim().equals( "" ) )
            return null;
        
        // ================================================================================================================= //

        // 宣告 | 資料
        StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append( "/images/" );
        stringBuffer.append( path );
        stringBuffer.append( imageName );
        
        Sprite sprite = null;

        // 資料篩選 | frameLength 至少為 1
        if ( frameLength <= 0 )
        {
            // Only frameLength is clamped. A verticalFrames of zero makes the height division
            // throw ArithmeticException, and the catch below turns that into a null result.
            frameLength = 1;
        }

        // The Sprite constructor throws when the image size is not an exact multiple of the frame
        // size. For example, a 100-pixel-wide image split into 3 frames gives 33, so the
        // constructor throws and the result is null.
        try
        {
            // 設置圖片
            Image image = Image.createImage( stringBuffer.toString() );
            
            // 設置像素
            int frameWidth = image.getWidth() / frameLength;
            
            // 設置像素
            int frameHeight = image.getHeight() / verticalFrames;
            
            // 以指定格式的資料建立新的 Sprite 物件
            sprite = new Sprite( image, frameWidth, frameHeight );
        }
        catch ( Exception e )
        {
            System.out.println( "loadSprite :: " + stringBuffer.toString() + " load(Image) err!!" );
            e.printStackTrace();
        }

        return sprite;
    }
    
    /**
     * Uses the same grid split as loadSprite, but reads the encoded image through loadTmpImage,
     * and both counts are clamped to at least 1. A missing or unreadable image returns null. The
     * Sprite constructor is not inside a try here, so its exceptions reach the caller.
     */
    public static Sprite loadSpriteGrid( String path, String imageName, int columns, int rows )
    {
        // =========================================================================================================================================== //

        // 調整數值
        if ( columns <= 0 )
            columns = 1;

        if ( rows <= 0 )
            rows = 1;

        Image image;
        
        // 讀取圖片 
        if ( ( image = loadTmpImage( path, imageName ) ) == null )
        {
            return null;
        }

        // 依欄數及列數分割圖片，並設置圖片格式
        Sprite sprite = new Sprite( image, image.getWidth() / columns, image.getHeight() / rows );

        return sprite;
    }
    
    /**
     * Takes explicit frame sizes in pixels instead of counts. It logs the name and path when
     * loadTmpImage finds nothing.
     */
    public static Sprite loadSpriteSized( String path, String imageName, int frameWidth, int frameHeight )
    {
        Image image;
        
        // 讀取圖片失敗時
        if( ( image = loadTmpImage( path, imageName ) ) == null )
        {
            System.err.println( imageName + " is not in " + path );
            
            return null;
        }
        
        // 不然以指定格式的資料建立新的 Sprite 物件
        Sprite sprite = new Sprite( image, frameWidth, frameHeight );

        return sprite;
    }

    /**
     * Resolves path + "tmp/" + imageName without the /images/ prefix that the sprite loaders use.
     * Example: path "chars/" and name "hero" open "/chars/tmp/hero", because openResourceStream
     * adds the leading slash.
     */
    public static Image loadTmpImage( String path, String imageName )
    {
        // =========================================================================================================================================== //

        // 宣告 | 例外
        if ( imageName == null
            || imageName.trim().equals( "" ) )
        {
            return null;
        }
        
        // =========================================================================================================================================== // 

        // 宣告 | 資料
        DataInputStream inputStream = openResourceStream( new StringBuffer( String.valueOf( (Object)path ) ).append( "tmp/" ).append( imageName ).toString() );
        
        Image image;
        
        // 無法開啟資源時
        if( ( inputStream ) == null )
            return null;

        image = null;
        
        // Any read or decode failure from readImage is printed here, and the method returns null.
        try
        {
            // 讀取圖片資料
            image = readImage( inputStream );
            
            // 關閉該輸入流
            inputStream.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        return image;
    }
    
    /**
     * Uses the name as the full resource path with no prefix, and returns null only when
     * createImage throws IOException.
     */
    public static Image loadImage( final String imageName )
    {
        try
        {
        	return Image.createImage( imageName );
        }
        catch ( IOException ex )
        {
        	System.out.println( "載入圖片" + imageName + "錯誤" );
        }

        return null;
    }
      
    /**
     * Adds a leading "/" when it is missing, so the name resolves from the root of the resources.
     * Returns null when getResourceAsStream finds nothing or any exception is caught. The log line
     * also sits inside the try, so a null name fails there and leads to null.
     */
    public static DataInputStream openResourceStream(String name)
    {
        InputStream stream = null;
        
        Class cls = null;

        try
        {
            System.out.println( "getResourceStream :: " + (name.startsWith( "/" ) ? "" : "/") + name );
            
            cls = loaderClass;
            
            if ( cls == null )
            {
                try
                {
                    cls = Class.forName("unnamed.ImageLoader");
                }
                catch ( ClassNotFoundException ex )
                {
                    throw new NoClassDefFoundError( ex.getMessage() );
                }
                
                loaderClass = cls;
            }
            
            // 讀取資源
            stream = cls.getResourceAsStream((name.startsWith("/") ? "" : "/") + name);
        }
        
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // 返回資料輸入資料流
        return (stream != null) ? new DataInputStream(stream) : null;
    }
    
    // 以精簡格式的資料重建 PNG 檔案（檔頭、IHDR、PLTE、tRNS、IDAT、IEND）
    private static Image readImage( DataInputStream inputStream ) throws IOException
    {
        // 宣告 | 暫存
        ByteArrayOutputStream byteArrayOutputStream  = new ByteArrayOutputStream();
        
        DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
        
        Image image = null;

        // An empty stream yields null before anything is written.
        int length = inputStream.available();
        
        if ( length == 0 )
        {
            return null;
        }
        
        // The input begins with width, height, a bit-depth byte and a header CRC, which are copied
        // into the header chunk between the fixed constants written below. The CRC comes from the
        // input and is not computed, so the encoded file must carry the correct value.
        int width                                 = inputStream.readInt();
        int height                                = inputStream.readInt();
        byte bitDepth                             = inputStream.readByte();
        int headerCrc                             = inputStream.readInt();
        
        dataOutputStream.writeInt( -1991225785 );
        dataOutputStream.writeInt( 218765834 );
        dataOutputStream.writeInt( 13 );
        dataOutputStream.writeInt( 1229472850 );
        dataOutputStream.writeInt( width );
        dataOutputStream.writeInt( height );
        dataOutputStream.writeByte( bitDepth );
        dataOutputStream.writeInt( 50331648 );
        dataOutputStream.writeInt( headerCrc );

        boolean hasPalette = false;
        hasPalette = inputStream.readBoolean();
        
        // Optional palette chunk, written as length, type constant, data and then the CRC read
        // from the input. The transparency chunk and each data chunk below follow the same
        // pattern.
        if ( hasPalette )
        {
            // 讀取長度
            int paletteLength = inputStream.readInt();
            
            // 寫入 | 長度
            dataOutputStream.writeInt( paletteLength );
            dataOutputStream.writeInt( 1347179589 );

            if ( paletteLength > 0 )
            {
                byte[] chunkData = new byte[paletteLength];
                
                // 讀取資料
                inputStream.readFully( chunkData );
                dataOutputStream.write( chunkData );
            }
            
            paletteLength = inputStream.readInt();
            dataOutputStream.writeInt( paletteLength );
        }

        boolean hasTransparency = false;
        hasTransparency = inputStream.readBoolean();

        if ( hasTransparency )
        {
            int transparencyLength = inputStream.readInt();
            dataOutputStream.writeInt( transparencyLength );
            dataOutputStream.writeInt( 1951551059 );

            if ( transparencyLength > 0 )
            {
                byte[] chunkData = new byte[transparencyLength];
                
                // 讀取資料
                inputStream.readFully( chunkData );
                dataOutputStream.write( chunkData );
            }

            transparencyLength = inputStream.readInt();
            dataOutputStream.writeInt( transparencyLength );
        }

        // Each stored data chunk is emitted as its own chunk in input order. A zero length writes
        // only the length, type and CRC.
        int chunkCount = inputStream.readInt();

        while ( chunkCount > 0 )
        {
            --chunkCount;
            int chunkLength = inputStream.readInt();
            dataOutputStream.writeInt( chunkLength );
            dataOutputStream.writeInt( 1229209940 );
            if ( chunkLength > 0 )
            {
                byte[] chunkData = new byte[chunkLength];
                inputStream.readFully( chunkData );
                dataOutputStream.write( chunkData );
            }

            chunkLength = inputStream.readInt();
            dataOutputStream.writeInt( chunkLength );
        }

        // Closing chunk with zero length and a fixed CRC, written after all input has been
        // consumed.
        dataOutputStream.writeInt( 0 );
        dataOutputStream.writeInt( 1229278788 );
        dataOutputStream.writeInt( -1371381630 );
        dataOutputStream.flush();
        
        byte[] bytes    = byteArrayOutputStream.toByteArray();
        // createImage throws when the rebuilt bytes don't decode; the exception propagates to the
        // catch in loadTmpImage.
        image           = Image.createImage( bytes, 0, bytes.length );
        
        return image;
    }

    /**
     * Replaces each occurrence of delimiter with ch. Null or blank text returns an empty string,
     * and text without the delimiter comes back unchanged. Example: "a,,b" with "," and ';' splits
     * into ["a", "", "b"] and becomes "a;;b".
     */
    public static String replaceDelimiter( String sourceText, String delimiter, char ch )
    {
        if ( sourceText == null || sourceText.trim().equals( "" ) )
        {
            return "";
        }
        
        if ( sourceText.indexOf( delimiter ) == -1 )
            return sourceText;
        
        // ======================================================================================================= //
        
        String segmentText = delimiter;
        String text = sourceText;

        // ======================================================================================================= //

        // 宣告 | 暫存
        int startIndex                  = 0;

        Vector delimitedList            = null;

        String[] delimitedArray         = new String[ 0 ];

        int index                       = 0;

        StringBuffer stringBuffer       = null;
        
        // ======================================================================================================= //

        if ( text == null
            || text.trim().equals( "" ) )
        {
            delimitedArray = new String[ 0 ];
        }
        else if ( text.indexOf( segmentText ) != -1 )
        {
            delimitedList = new Vector();
            int foundIndex = 0;
            
            // startIndex jumps past the whole delimiter, so matches of a multi-character delimiter
            // never overlap.
            while ( ( foundIndex = text.indexOf( segmentText, startIndex ) ) != -1 )
            {
                delimitedList.addElement( text.substring( startIndex, foundIndex ) );
                startIndex = foundIndex + segmentText.length();
            }
            
            // An empty tail after a final delimiter is not added here. For example, "a,b," splits
            // into ["a", "b"] and still comes out as "a;b;" because of the check in the join loop.
            if ( startIndex != text.length() && startIndex > 0 )
            {
                delimitedList.addElement( text.substring( startIndex, text.length() ) );
            }
            
            delimitedArray = new String[ delimitedList.size() ];
            
            for ( index = 0;
                index < delimitedList.size();
                ++index )
            {
                delimitedArray[ index ] = (String)delimitedList.elementAt( index );
            }
        }
        else
        {
            delimitedArray = new String[]{ text };
        }
        
        
        stringBuffer = new StringBuffer();

        for ( index = 0; index < delimitedArray.length; ++index )
        {
            stringBuffer.append( String.valueOf( delimitedArray[ index ] ) );

            // 片段之間插入 ch；原文以分隔字串結尾時（分割時略去空的末段），末尾也補上 ch
            if ( index < delimitedArray.length - 1 || text.endsWith( segmentText ) )
                stringBuffer.append( ch );
        }

        return stringBuffer.toString();
    }
}
