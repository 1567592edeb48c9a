package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads one common event from /d_ce.dat.
 */
public class CommonEventLoader extends ReaderBase
{
    private static Class loaderClass;

    /**
     * File layout: an int count, then per entry an int id, an int byte size and the body. The body
     * is two ints for the page, an action count, and that many records of an int code and its
     * payload. Returns the page for id no, or null when it is absent, the file is missing or
     * empty, or any read fails.
     */
    public static EventPage load(int no)
    {        
        // ================================================================================================================= //

        // 宣告 | 暫存
        EventPage page                   = null;
        
        Action action                               = null;
  
        Vector actions                              = null;
        
        // Ten numbered slots per kind, opened and filled by codes 110 to 121. A slot index of 10
        // or more throws, and load then returns null.
        Vector conditionActions0[]                  = new Vector[ 10 ];
        Vector conditionActions1[]                  = new Vector[ 10 ];
        Vector conditionActions2[]                  = new Vector[ 10 ];
        Vector actionsA[]                           = new Vector[ 10 ];
        Vector actionsB[]                           = new Vector[ 10 ];
        Vector actionsC[]                           = new Vector[ 10 ];
        
        Vector items                                = null;
        
        Class cls = null;

        

        // 取得類別參照 | 嘗試載入特定的類別，並在失敗時拋出 
        cls = loaderClass;
        
        // The class is looked up once and kept in loaderClass for the resource lookup.
        if( cls == null )
        {
            try
            {
                cls = Class.forName("unnamed.CommonEventLoader");
            }
            catch ( ClassNotFoundException ex )
            {
                // ClassNotFoundException becomes an Error, which load does not catch.
                throw new NoClassDefFoundError( ex.getMessage() );
            }
            
            loaderClass = cls;
        }
        
        // 取得資源 | 取得指定資源的輸入流，並準備進行讀取 
        DataInputStream dataStream  = new DataInputStream( cls.getResourceAsStream(  "/d_ce.dat" ) );
     
     

        try
        {
            // An empty file yields null.
            if ( dataStream.available() > 0 )
            {
                for ( int entryCount = dataStream.readInt(); entryCount > 0; --entryCount )
                {
                    int entryId         = dataStream.readInt();
                    // Byte length of the body that follows, used to skip entries with other ids.
                    int segmentSize     = dataStream.readInt();
                    
                    if ( entryId == no )
                    {
                        page = new EventPage( dataStream.readInt(), dataStream.readInt() );

                        int actionCount = dataStream.readInt();

                        // Records build actions into action. Only codes 106 and 116 to 121 place
                        // the last built action, so an unplaced action is lost once the next is
                        // built, and one action can be placed more than once.
                        while ( actionCount > 0 )
                        {
                            --actionCount;

                            int code = dataStream.readInt();
                            
                            switch ( code )
                            {
                                // An unknown code is read as having no payload.
                                default:
                                    break;
                                    
                                case 2:
                                    
                                    // Item id, a flag, and when the flag is set a slot index whose
                                    // three condition lists go to the action.
                                    int itemId = dataStream.readInt();

                                    boolean useConditionLists;
                                    useConditionLists = dataStream.readBoolean();
                                    
                                    if( useConditionLists )
                                    {
                                        int i = dataStream.readInt();

                                        // Passes whatever the slots hold now; a slot never opened
                                        // with 113 to 115 passes null.
                                        action = new Action( new int[]{ itemId }, conditionActions0[ i ], conditionActions1[ i ], conditionActions2[ i ], 2 );
                                    }
                                    else
                                    {
                                        action = new Action( new int[]{ itemId }, null, null, null, 2 );
                                    }
                                    
                                    break;
                                
                                case 3:
                                    
                                    String unitConditionId = readString( dataStream );
                                    String unitConditionPhase = readString( dataStream );
                                    String item1ConditionId = readString( dataStream );
                                    String item2ConditionId = readString( dataStream );
                                    String item3ConditionId = readString( dataStream );
                                    String unitId = readString( dataStream );
                                    int unitEvent_1_i = dataStream.readInt();
                                    int unitEvent_2_i = dataStream.readInt();
                                    
                                    // Uses the list from the latest 108, which is null before any
                                    // 108.
                                    action = new Action( items, unitConditionId, unitConditionPhase, item1ConditionId, item2ConditionId, item3ConditionId, unitId, unitEvent_1_i, unitEvent_2_i, 3 );
                                break;
                                    
                                case 9:
                                        int effectId = dataStream.readInt();
                                        boolean playOnce = dataStream.readBoolean();
                                        boolean extraFlag = dataStream.readBoolean();
                                
                                	// Uses the list from the latest 103, which is null before any
                                	// 103.
                                	action = new Action( actions, effectId, playOnce, extraFlag );
                                break;

                                case 19:

                                    int listIndex = dataStream.readInt();
                                    String text1 = readString( dataStream );
                                    String text2 = readString( dataStream );
                                    String text3 = readString( dataStream );
                                    int firstNumber = dataStream.readInt();
                                    int secondNumber = dataStream.readInt();

                                    // All three lists come from the same slot index.
                                    action = new Action( actionsA[ listIndex ], actionsB[ listIndex ], actionsC[ listIndex ], text1, text2, text3, firstNumber, secondNumber, 19 );
                                break;
                                    
                                case 37:
                                    
                                    int dialogOptionId = dataStream.readInt();
                                    
                                    int dialogOptionCommand = dataStream.readInt();
                                    
                                    // Sub-commands 0 to 4 read two ints, 5 and 7 one int, and 6
                                    // two strings. An unknown one reads nothing and leaves the
                                    // previous action in place.
                                    switch( dialogOptionCommand )
                                    {
                                        default:
                                            break;
                                        
                                        case 0:   
                                
                                            int itemId1 = dataStream.readInt();
                                            int itemId2 = dataStream.readInt();
                                            
                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], itemId1, itemId2, 0 ), 37 );
                                
                                        break;
                                        
                                        case 1:
                                
                                            int itemId3 = dataStream.readInt();
                                            int itemId4 = dataStream.readInt();
                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], itemId3, itemId4, 1 ), 37 );
                                
                                        break;
                                        
                                        case 2:
                                
                                            int gold1 = dataStream.readInt();
                                            int gold2 = dataStream.readInt();
                                
                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], gold1, gold2, 2 ), 37 );
                                
                                        break;

                                        case 3:

                                            int value1 = dataStream.readInt();
                                            int value2 = dataStream.readInt();

                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], value1, value2, 3 ), 37 );

                                        break;

                                        case 4:

                                            int value3 = dataStream.readInt();
                                            int value4 = dataStream.readInt();

                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], value3, value4, 4 ), 37 );

                                        break;
                                        
                                        case 5:
                                            
                                            int stringId = dataStream.readInt();
                                
                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], stringId, 5 ), 37 );
                                
                                        break;
                                        
                                        case 6:
                                
                                            String changeType = readString( dataStream );
                                            String typeDescription = readString( dataStream );
                                            
                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], changeType, typeDescription, 6 ), 37 );
                                
                                        break;

                                        case 7:

                                            int singleValue = dataStream.readInt();

                                            action = new Action( new Trigger( conditionActions0[ dialogOptionId ], conditionActions1[ dialogOptionId ], singleValue, 7 ), 37 );

                                        break;
                                    }
                                break;
                            
                                case 103:
                                    actions = new Vector();
                                break;

                                case 105:
                                    // Action reads its own payload from the stream.
                                    action = new Action( dataStream );
                                break;

                                case 106:
                                    // Adds the last built action, or null if none was built yet in
                                    // this entry.
                                    page.list.addElement( action );
                                break;

                                case 107:
                                    // Needs a 103 earlier in the entry; otherwise the
                                    // NullPointerException is caught and load returns null.
                                    actions.addElement( MapLoader.readMoveStep( dataStream ) );
                                break;
                                
                                case 108:
                                    items = new Vector();
                                break;
                                    
                                case 109:
                                    // Needs a 108 earlier in the entry, with the same outcome if
                                    // missing.
                                    items.addElement( ItemTable.getItem( dataStream.readInt() ) );
                                break;
                                
                                case 113:
                                    int idx = dataStream.readInt();
                                    conditionActions0[idx] = new Vector();
                                break;
                                    
                                case 114:
                                    int idx1 = dataStream.readInt();
                                    conditionActions1[idx1] = new Vector();
                                break;
                                    
                                case 115:
                                    int idx2 = dataStream.readInt();
                                    conditionActions2[idx2] = new Vector();
                                break;
                                    
                                case 119:
                                    int idx3 = dataStream.readInt();
                                    // Slots must be opened (113 to 115 here, 110 to 112 for 116 to
                                    // 118) before being filled, or load returns null.
                                    conditionActions0[idx3].addElement( action );
                                break;
                                    
                                case 120:
                                    int idx4 = dataStream.readInt();
                                    conditionActions1[idx4].addElement( action );
                                break;
                                    
                                case 121:
                                    int idx5 = dataStream.readInt();
                                    conditionActions2[idx5].addElement( action );
                                break;
                                    
                                case 110:
                                    int idx6 = dataStream.readInt();
                                    actionsA[idx6] = new Vector();
                                break;
                                    
                                case 111:
                                    int idx7 = dataStream.readInt();
                                    actionsB[idx7] = new Vector();
                                break;
                                
                                case 112:
                                    int idx8 = dataStream.readInt();
                                    actionsC[idx8] = new Vector();
                                break;
                                    
                                case 116:
                                    int idx9 = dataStream.readInt();
                                    actionsA[idx9].addElement( action );
                                break;
                                    
                                case 117:
                                    int idx10 = dataStream.readInt();
                                    actionsB[idx10].addElement( action );
                                break;
                                    
                                case 118:
                                    int idx11 = dataStream.readInt();
                                    actionsC[idx11].addElement( action );
                                break;
                            }
                        }
                        
                        // Returning from inside try still runs finally, so the stream is closed.
                        return page;
                    }
                    // Skips the body of an entry with another id.
                    dataStream.skipBytes( segmentSize );
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                dataStream.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        // Reached when no entry matches or reading failed.
        return null;
    }
}
