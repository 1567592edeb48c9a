/*
 * Loads unit records from /d_h.dat into a static table keyed by each unit's depth value, and
 * applies per-level stats read from /d_hlv.dat. load reads every record once through readUnit,
 * which fills a Hero field by field and then calls applyLevelStats. applyLevelStats uses
 * lookupLevelStats to scan the level file for the unit's depth and pull the seven stats for its
 * level. fillSortedList copies the loaded units into a caller's list, ordered by depth.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UnitDataLoader extends ReaderBase
{
	/**
	 * The key is the decimal text of the depth, so lookups must use the same form, such as "12".
	 */
	private static Hashtable<String, Hero> units = new Hashtable<String, Hero>();

	/**
	 * Set at the start of load, before any reading, so a load that fails is not retried while the
	 * flag stays true.
	 */
	public static boolean loaded = false;

	private static long loadDuration = 0L;

	private static Class loaderClass;

	/**
	 * Replaces the vector's contents with every loaded unit, kept in ascending depth order by
	 * insertion. Each unit goes before the first element with a larger depth, so equal depths keep
	 * the Hashtable's enumeration order. Example: inserting depth 5 into [2, 7] gives [2, 5, 7].
	 */
	public static void fillSortedList( final Vector items )
	{
		items.removeAllElements();

		final Enumeration en = units.keys();

		while ( en.hasMoreElements() )
		{
			System.out.println("key");

			final String key = (String)en.nextElement();

			final Hero unit = (Hero)units.get( key );

			int index = items.size();

			// will create a sorting on the 'getDepth' parameter
			for ( int i = 0; i < items.size(); i++ )
			{
				final Hero unitN = (Hero)items.elementAt( i );

				if ( unit.getDepth() < unitN.getDepth() )
				{
					index = i;
					break;
				}
			}

			items.insertElementAt( unit, index );
		}
	}

  public static void applyLevelStats(final Hero hero, final int level) {
    final int[] stats = lookupLevelStats(hero.getDepth(), level);
    // When the depth has no entry or the level is beyond the table, the hero is left completely
    // unchanged, including its level.
    if (stats == null)
      return;
    hero.setLevel(level);
    hero.setNextLevelExp(stats[0]);
    hero.setBaseWisdom(stats[1]);
    hero.setHp(stats[1]);
    hero.setBaseStrength(stats[2]);
    hero.setMp(stats[2]);
    hero.setMaxExp(stats[3]);
    hero.setMaxMp(stats[4]);
    hero.setMaxHp(stats[5]);
    hero.setRank(stats[6]);
    // Read after setLevel, so the skill pass below uses the level just applied.
    final int current = hero.getLevel();
    // apply every skill entry whose threshold is reached
    for (int i = 0; i < hero.getSkillList().size(); i++) {
      final int[] skill = (int[]) hero.getSkillList().elementAt(i);
      if (skill[0] <= current) {
        hero.addTag(new StringBuffer(String.valueOf(skill[1])).toString());
        hero.removeTag(new StringBuffer(String.valueOf(skill[2])).toString());
      }
    }
  }

	/**
	 * The level file holds an int record count and an int entry size, then records made of an int
	 * id, an int length and a payload. A matching payload is an int level count followed by that
	 * many fixed-size entries. The first seven ints of entry level-1 are returned, or null when
	 * nothing matches.
	 */
	public static int[] lookupLevelStats( final int unitDepth, final int level )
	{
        // 宣告 | 暫存
        Class cls = null;
        
		int[] stats = null;
		
        cls = loaderClass;

        if ( cls == null )
        {
            try
            {
                cls = Class.forName("unnamed.UnitDataLoader");
            }
            catch ( ClassNotFoundException e )
            {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            
            loaderClass = cls;
		}
        
        final DataInputStream data = new DataInputStream( cls.getResourceAsStream( "/d_hlv.dat" ) );

		try
        {
			if ( data.available() > 0 )
            {
				int size = data.readInt();
				
				final int elementSize = data.readInt();
                
                mainLoop : while( true )
                {
                    if( size <= 0 )
                    {
                        // Returning from inside the try still runs the finally block, so the
                        // stream is closed.
                        return null;
                    }

                    --size;

                    int idTemp = data.readInt();
                    int len = data.readInt();

                    if( idTemp == unitDepth )
                    {
                        break mainLoop;
                    }
                    
                    data.skipBytes( len );
                }
				
				final int levelCount = data.readInt();

				if ( level <= levelCount )
                {
					// Levels are 1-based; for example, an entry size of 28 and level 3 skip 56
					// bytes before reading.
					data.skipBytes( ( level - 1 ) * elementSize );
					
					stats = new int[] { data.readInt(), 
					                 data.readInt(),
                                     data.readInt(), 
                                     data.readInt(), 
					                 data.readInt(),
                                     data.readInt(),
					                 data.readInt() 
					               };
				}
            }
        }
		catch ( Exception ex )
        {
			ex.printStackTrace();
		}
		finally
        {
			try
            {
				data.close();
			}
			catch ( Exception ex )
            {
				ex.printStackTrace();
			}
		}

		return stats;
	}

	/**
	 * Fields are read in the exact order they are stored, so any change must match the file
	 * layout. Exceptions are caught here, so a partly filled hero is still returned and stored.
	 */
	private static Hero readUnit( final DataInputStream data, final int depth ) 
    {
		Hero hero = null;
		try {
			hero = new Hero();
			
			hero.setDepth( depth );
			
			hero.setLabel( readString( data ) );

			hero.setMaxLevel( data.readInt() );

			hero.setLevel( data.readInt() );

			hero.setBaseAttack( data.readInt() );

			hero.setBaseDefense( data.readInt() );

			hero.setExpMax( data.readInt() );

			hero.setExtraA( data.readInt() );

			hero.setExp( data.readInt() );

			hero.setExtraC( data.readInt() );

			final int equipCount = data.readInt();

			int i = 0;
			while ( i < equipCount ) {
				hero.setEquipSlot( data.readInt(), data.readInt() );
				++i;
			}

			hero.statMods = new int[] { data.readInt(),
					          data.readInt(), 
					          data.readInt(), 
					          data.readInt() };

			hero.setSubLabel( readString( data ) );

			hero.faceName = readString( data );

			hero.portrait = readString( data );

			hero.setLevelA( data.readInt() );

			hero.animation = readString( data );

			hero.setLevelB( data.readInt() );

			hero.icon = readString( data );

			hero.setLevelC( data.readInt() );

			hero.sound = readString( data );

			hero.setLevelD( data.readInt() );

			hero.description = readString( data );

			hero.setLevelE( data.readInt() );

			hero.tip = readString( data );

			hero.setLevelF( data.readInt() );

			hero.image = readString( data );

			hero.model = readString( data );

			final int[] array = new int[ data.readInt() ];
			i = 0;
			while ( i < array.length ) {
				// readByte is signed, so these values range from -128 to 127.
				array[ i ] = data.readByte();
				++i;
			}
			hero.levelStats = array;

			final int[] array2 = new int[ data.readInt() ];
			i = 0;
			while ( i < array2.length ) {
				array2[ i ] = data.readByte();
				++i;
			}
			hero.levelCaps = array2;

			// The skill list must be filled before applyLevelStats, which walks it.
			for ( int count = data.readInt(), j = 0; j < count; ++j ) {
				final int[] skill = new int[ 3 ];
				skill[ 0 ] = data.readInt();
				skill[ 1 ] = data.readInt();
				skill[ 2 ] = data.readInt();
				hero.getSkillList().addElement( skill );
			}

			// Opens and scans the level file once for every unit during load.
			applyLevelStats( hero, hero.getLevel() );
		}
		catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return hero;
	}

	public static void load()
    {
		if ( loaded )
        {
			return;
		}
        
		units.clear();
		loaded = true;

		loadDuration = System.currentTimeMillis();

        // 宣告 | 暫存
        Class cls = null;
		DataInputStream data = null;

		cls = loaderClass;

		if ( cls == null )
		{
			try
            {
				cls = Class.forName("unnamed.UnitDataLoader");
			}
			catch ( ClassNotFoundException ex )
            {
				throw new NoClassDefFoundError( ex.getMessage() );
			}
			
            loaderClass = cls;
        }
        
		data = new DataInputStream( cls.getResourceAsStream( "/d_h.dat" ) );

		try
        {
			if ( data.available() > 0 )
            {
				final int total = data.readInt();

				for ( int i = 0; i < total; ++i )
                {
					final int depth = data.readInt();

					// 略過資料長度
					data.readInt();

					final Hero hero = readUnit( data, depth );
					// A later record with the same depth replaces the earlier one.
					units.put( new StringBuffer( String.valueOf( hero.getDepth() ) ).toString(), hero );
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
				data.close();
			}
			catch ( Exception e )
            {
				e.printStackTrace();
			}
		}

		// Holds the elapsed time of the load in milliseconds.
		loadDuration = System.currentTimeMillis() - loadDuration;
	}
}
