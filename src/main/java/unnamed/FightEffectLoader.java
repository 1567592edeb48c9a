/*
 * Looks up one record by id in the bundled /d_fes.dat resource and decodes its payload into the
 * static command table and mode of SceneScriptRenderer. loadFightEffect walks the record headers,
 * skipping payloads that don't match by their stored size, and hands the stream to
 * readEffectFrames once it sits at the matching payload. The results are shared static state, so
 * each call replaces whatever an earlier call left there.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FightEffectLoader extends ReaderBase
{
    /**
     * Class object cached after the first lookup, so later calls reuse it to open the resource.
     */
    private static Class loaderClass;
    
    public static void loadFightEffect( final int loadId )
    {
        // 宣告 | 資料 
        Class class1 = null;
        
        int remaining;

        boolean found = false;
        
        class1 = FightEffectLoader.loaderClass;
            
        if ( class1 == null )
        {
            try
            {
                class1 = Class.forName("unnamed.FightEffectLoader");
            }
            catch ( ClassNotFoundException ex )
            {
                throw new NoClassDefFoundError( ex.getMessage() );
            }
            
            FightEffectLoader.loaderClass = class1;
        }
        
        DataInputStream stream = new DataInputStream( class1.getResourceAsStream( "/d_fes.dat" ) );
        
        try 
        {
            if ( stream.available() > 0)
            {
                // The resource starts with an int record count, and each record is an int id, an
                // int payload size and then the payload. Example: when looking for id 7 after a
                // record with id 5 and size 40, the loop skips 40 bytes and then reads the next
                // header.
                remaining = stream.readInt();
                
                while( remaining > 0 )
                {
                    --remaining;
                    
                    int id = stream.readInt();
                    
                    int skipSize = stream.readInt();
                    
                    if( id == loadId )
                    {
                        // The stream is positioned just past this record's header, which is where
                        // readEffectFrames expects the payload to begin.
                        readEffectFrames( stream, loadId );

                        found = true;
                        
                        break;
                    }
                    
                    stream.skipBytes( skipSize );
                }  
            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                stream.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        
        if ( found )
        {
            return;
        }

        // Reached when no record has the id, or when reading threw before the match was flagged.
        System.err.println( "LoadFightEffectData.load(" + loadId + ") :: err!!" );
    }
    
    private static void readEffectFrames( final DataInputStream inputStream, final int n)
    {
        // Cleared first, so a failure while reading the count leaves no table from an earlier
        // effect behind.
        SceneScriptRenderer.commands      = null;
        
        try
        {
            int count = 1;
            
            count                               = inputStream.readShort();
            // Rows are filled from index count-1 down to 0, so the first entry in the file lands
            // at the highest index. The extra last row stays null, and so does any row whose size
            // is zero or less.
            SceneScriptRenderer.commands        = new short[ count + 1][]; 
            SceneScriptRenderer.mode            = inputStream.readShort();

            while( count > 0 )
            {
                --count;
                
                final int size = inputStream.readShort();
                
                if( size > 0 )
                {
                    SceneScriptRenderer.commands[ count ] = new short[ size ];
                    for( int i = 0; i < size; i++ )
                    {
                        SceneScriptRenderer.commands[ count ][ i ] = inputStream.readShort();
                    }
                }
            }
            
            inputStream.close();
        }
        catch ( IOException e )
        {
            System.err.println( "err no = " + n );
            
            e.printStackTrace();
        }
    }
}
