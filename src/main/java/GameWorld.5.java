import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld implements Constants
{
	public static byte[] DIRECTION_OFFSETS;			//row and column offset pairs per direction
	public static byte[] UNIT_VIEW_DISTANCE;
	public static short[][] BUILD_ICON_RESOURCES;		//wood, food, gold per building type
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_NORMAL;		//key and direction pairs
	public static int[] CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;

	
	//common settings to support different screen resolutions
	public int viewHeight;
	public int hudHeight;
	
	//building creation
	public boolean showBuildingPanel;
	public GameObject selectedBuildingObject;
	public int currentBuildingType = -1;
	public boolean showBuildIconDescription;
	public int showBuildIconDescriptionCountdown;
	
	//tiles
	public int mapRows, mapCols, mapWidth, mapHeight;
	public static int tileWidthSmallIsometric, tileHeightSmallIsometric;

	//minimap
	public int miniMapViewX;				//view offset relative to map
	public int miniMapViewY;
	
	public int miniMapX;					//map offset relative to screen
	public int miniMapY;
	
	//cached minimap image
	public Image miniMapCacheImage;			

	//objects
	public GameObject[] objects;
	public Vector[] selectedUnits; 

	//cursor position
	public GameObject cursor;
	public boolean cursorVisible = true;
	public int cursorBlinkCountdown, cursorBlinkCountdownPasses, cursorBlinkInterval;

	public DeviceImage selectionInfoIcon;							//indicate icon and string for selection info displayed below mouse cursor
	public String selectionInfoString;
	public GameObject selectionInfoObject;

	public static DeviceImage portraitImage;
	
	public AI[] ais;
	public short[][] resources;
	public int[] nUnits;
	public int[] nBuildings;
	public byte[] nBuildingsPerType;
	public byte[] nUnitsPerType;

	public byte[][] upgrades;
	
	//objectives
	public Vector objectives;
	public Vector eventQueue;
	public short[] currentEvent;
	public int eventDialogStartIndex, eventDialogNVisible;
	public int eventDialogBlockCountdown;
	public String[] eventDialog;

	//cache messages
	public Vector messageQueue;
	public String[] message;

	public boolean paused;
	public boolean playerWon;
	public int gameOverCountdown;
	
	public boolean updateCursorPosition; //requests a call to updateCursorPosition()
	
	// music
	public int musicIndex;

	public boolean canBuild;
	
	//---cutscene
	public boolean cutSceneViewed;
	public int cutSceneForwardMethod;
	public int cutSceneFadeEvent;
	public int cutSceneAutoCountdown;			//if cutSceneForwardMethod == 1
	
	
	
	/*****SORTING*****/
	
	public void quickSort( GameObject[] array, int lo0, int hi0)
	{
		int lo = lo0;
		int hi = hi0 + 1;
		
		GameObject mid = array[lo0];
		GameObject swap;

		// loop through the array until indices cross 
		while( true ) 
		{
			// find the first elements that should be swapped 
			do 
			{ 
				if ( ++lo >= array.length ) 
					break; 
			} while  ( array[lo].compareTo( mid ) < 0 ); 

			do 
			{ 
				hi--; 
			} while ( array[hi].compareTo( mid ) > 0 ); 
		
            if ( lo < hi ) 
			{
				swap=array[lo];
				array[lo]=array[hi];
				array[hi]=swap;
            }

			if ( lo > hi ) 
			{
				swap=array[lo0];
				array[lo0]=array[hi];
				array[hi]=swap;

				if ( lo0 < hi )
					quickSort( array, lo0, hi );
				if ( lo < hi0 )
					quickSort(array, lo, hi0);
				return;
			}
		}
	}
	
	/*****EVENTS*****/
	
	/**
	 * Handles the current event
	 * 
	 * @return true if the event has completed and the next event can start
	 */
	public boolean handleEvent( short[] event )
	{		
		Engine.echo( "[GameWorld.handleEvent] " + event[0] );
		
		switch ( event[0] )
		{			
			case 0:		//dialog
			{
				Engine.releaseAllKeys();
				
				if ( event[2] == 0 )	//forced [in game only]
				{
					eventDialog = Engine.getStrings( Engine.getText( event[1] ), 176 - portraitImage.width - 10, Engine.font );
					eventDialogStartIndex = 0;
					eventDialogBlockCountdown = 20;
				}
				else	//optional tip
				{
					if( Engine.tipsOn )
					{		
						Menu m = Engine.createForm(( event[3] == -1 ? null : Engine.getText( event[3] ) )
							, Engine.getText( event[1] ), null, null );

						//check if tutorial says to remove worker tips
						if(event[1] == 98)
						{
							sortObjects(false);
							m.action = 4;
							
						}else
							m.action = 1;
							
						Engine.setMenu( m, true, false ); //switch to it									
					}else
					{
						currentEvent = null;
						return true;
					}
				}
			}
			break;
			
			case 1:		//map layer
				loadObjectLayer( event[1] );
				return true;
			
			case 2:		//add objective
				short[] objective;
				switch ( event[1] )
				{
					case 0:		//building
						objective = new short[]{ event[1], 0, event[2], event[3], event[4] };
						break;
					case 1:		//unit
						objective = new short[]{ event[1], 0, event[2], event[3], event[4] };
						break;
					case 2:		//kill all enemies
						objective = new short[]{ event[1], 0, event[2] };
						break;
					case 3:		//resources
						objective = new short[]{ event[1], 0, event[2], event[3], event[4] };
						break;
					case 4:
						objective = new short[]{ event[1], 0, event[2] };
						break;
					default:
						objective = null;
				}

				objectives.addElement( objective );
				message( Engine.getText( 137, new String[]{ getObjectiveName( objective ) } ) );
				return true;
			
			case 3:		//objective complete
				if ( gameOverCountdown == 0 )
				{
					objective = (short[]) objectives.elementAt( objectives.size() - 1 );
					objective[1] = 1;

					message( Engine.getText( 138, new String[]{ getObjectiveName( objective ) } ) );
					
					return true;
				}
				// falls through while the game is ending
			
			case 5:		//unit and building status
			case 6:
			{
				GameObject o = getEntityAt( event[1], event[2] );

				o.ints[1] = event[3];

				return true;
			}
			
			case 4:		//wait
				return false;
			
			case 7:		//add resources
				for ( int j = 0; j < Engine.gameCurrentNSides; j++ )
				{
					addResources( j, new short[]{ event[1], event[2], event[3] } );
				}
				
				return true;
		
			case 8:
				return true;
			
			case 9:		//AI personality
				ais[1].personality = event[1];
				return true;
					
			case 10:	//cutscene
				cutSceneViewed = false;
				
				if ( Engine.fadeState != 3 )
				{
					Engine.fadeOut( false, 6 );
					Engine.fadeEventParams = new int[]{ event[1] };
				}
				else
					setCutscene( Engine.getText( event[1] ) );
				
				if ( event.length > 2 )
				{
					cutSceneForwardMethod = event[2];

					if ( cutSceneForwardMethod == 1 )
						cutSceneAutoCountdown = 70;

					cutSceneFadeEvent = event[3];
				}
				else
				{
					cutSceneForwardMethod = 0;
					cutSceneFadeEvent = 5;
				}
				
				break;
			
			case 11:	//game won
				playerWon = true;					
				Engine.fadeOut( false, 9 );

				break;
			
			case 12:	//upgrades

				for ( int j = 0; j < Engine.gameCurrentNSides; j++)
					for ( int k = 0; k < 3; k++ )
						upgrades[j][k] = (byte) event[k + 1];

				return true;

			case 13:{	//sound
					Device.soundFunction(3, new int[]{0});
				}
				return true;
		}
		
		return false;
	}

	public void playMusic()
	{
		Device.soundFunction(3, new int[]{musicIndex});
	}

	public void stopMusic()
	{
		Device.soundFunction(1);
	}
	
	public void setObjectivesScreen()
	{
		String s1 = Device.USE_BITMAP_FONTS ? "{" : "V";
		String s2 = Device.USE_BITMAP_FONTS ? "[" : "-";
		String s3 = Device.USE_BITMAP_FONTS ? "}" : "X";

		StringBuffer sb = new StringBuffer();

		if ( objectives.size() == 0 )
			sb.append( "" );
		else
		{
			short[] objective;
			String s;

			for ( int j = 0; j < objectives.size(); j++ )
			{
				objective = (short[]) objectives.elementAt( j );

				//1 - completed, 2 - failed
				s = objective[1] == 1 ? s1 + " " : ( objective[1] == 2 ? s3 + " " : s2 + " " );

				sb.append( s + getObjectiveName( objective ) + "\n" );
			}
		}
		
		Menu m = Engine.createForm( Engine.getText( 30 ), sb.toString(), Engine.menuCurrent, null );
		m.align = Graphics.TOP + Graphics.LEFT;
		Engine.setMenu( m );
	}

	public void checkObjectives()
	{
		Enumeration e = objectives.elements();

		short[] objective;
		boolean b;

		while ( e.hasMoreElements() )
		{
			objective = (short[]) e.nextElement();
			b = objective[1] == 1;

			if ( b )
				continue;

			switch ( objective[0] )
			{
				case 0:		//building
					if ( nBuildingsPerType[objective[3]] >= objective[4] )
						b = true;

					break;

				case 1:		//unit
					if ( nUnitsPerType[ objective[3] ] >= objective[4] )
						b = true;

					break;

				case 2:		//kill all enemies
					if ( isAllEnemiesKilled() )
						b = true;

					break;

				case 3:		//resources
					if ( resources[0][objective[3]] >= objective[4] )
						b = true;

					break;
			}

			if ( b )
			{
				objective[1] = 1;
				message( Engine.getText( 138, new String[]{ getObjectiveName( objective ) } ) );
			}
		}
	}
	
	public boolean isAllEnemiesKilled()
	{
		for ( int j = 0; j < Engine.gameCurrentNSides; j++ )
		{
			if ( Engine.gameCurrentTeams[j] != Engine.gameCurrentTeams[0] && ( nUnits[j] > 0 || nBuildings[j] > 0 ) )
				return false;
		}
		
		return true;
	}

	public boolean isObjectivesComplete()
	{
		Enumeration e = objectives.elements();
		short[] objective;
		boolean b;
		
		while ( e.hasMoreElements() )
		{
			objective = (short[]) e.nextElement();
			b = objective[1] == 1;
			
			if ( !b )
				return false;
		}
			
		return true;
	}
	
	public String getObjectiveName( short[] event )
	{
		short name = event[2];

		switch ( event[0] )
		{
			case 0:		//building
				return Engine.getText( name, new String[]{ "" + event[4], getBuildingName( 0, event[3] ) } );

			case 1:		//unit
				return Engine.getText( name, new String[]{ "" + event[4], getUnitName( 0, event[3] ) } );

			case 2:
			case 4:
				return Engine.getText( name );
			
			case 3:		//resources
				return Engine.getText( name, new String[]{ "" + event[4], getResourceName( event[3] ) } );

			default:
				return null;
		}
	}
	
	/*****COMMON*****/

	public void tickMiniMap()
	{
		int speed = 3;

		if ( Engine.isPressed( 1 ) )
			miniMapViewY -= Engine.scale(0, speed );
		else
		if ( Engine.isPressed( 2 ) )
			miniMapViewY += Engine.scale(0, speed );

		if ( Engine.isPressed( 4 ) )
			miniMapViewX -= Engine.scale(0, speed );
		else
	    if ( Engine.isPressed( 8 ) )
			miniMapViewX += Engine.scale(0, speed );
		
		int[] n = isometricToLogic( miniMapViewX - mapRows * ( tileWidthSmallIsometric / 2 ), miniMapViewY, tileWidthSmallIsometric, tileHeightSmallIsometric );

		boolean changed = false;

		if ( n[0] > mapWidth )
		{
			n[0] = mapWidth;
			changed = true;
		}
		else
		if ( n[0] < 0 )
		{
			n[0] = 0;
			changed = true;
		}

		if ( n[1] > mapHeight )
		{
			n[1] = mapHeight;
			changed = true;
		}
		else
		if ( n[1] < 0 )
		{
			n[1] = 0;
			changed = true;
		}

		if ( changed )
		{
			n = logicToIsometric( n[0], n[1], tileWidthSmallIsometric, tileHeightSmallIsometric );

			miniMapViewX = n[0] + mapRows * ( tileWidthSmallIsometric / 2 );
			miniMapViewY = n[1];
		}

		if ( miniMapCacheImage.getWidth() < 176 )
			miniMapX = ( 176 - miniMapCacheImage.getWidth() ) / 2;
		else
			miniMapX = Math.max( Math.min( 0, -miniMapViewX + 88 ), 176 - miniMapCacheImage.getWidth() );
		
		if ( miniMapCacheImage.getHeight() < viewHeight )
			miniMapY = hudHeight + ( viewHeight - miniMapCacheImage.getHeight() ) / 2;
		else
			miniMapY = Math.min( hudHeight, Math.max( 208 - miniMapCacheImage.getHeight(), hudHeight + viewHeight / 2 - miniMapViewY ) );
	}
	
	/**
	 * @return true if the current event is an overlay event
	 */
	public boolean tickEvents()
	{
		if ( currentEvent != null ) 
			tickEvent();
		else
		{
			if ( eventQueue.size() > 0 )
			{
				do
				{
					currentEvent = (short[]) eventQueue.elementAt( 0 );

					eventQueue.removeElementAt( 0 );
				}
				while ( handleEvent( currentEvent ) && eventQueue.size() > 0 && !isCurrentEventLocking() );
			}
			else
			if ( messageQueue.size() == 0 && gameOverCountdown == 0 )	//display objs completed msgs first
			{
				playerWon = true;	
				gameOverCountdown = 40;
			}
		}

		return currentEvent != null && currentEvent[0] != 4;
	}
	
	public void tickEvent()
	{
		switch ( currentEvent[0] )
		{
			case 0:		//dialog
				if ( currentEvent[2] == 0 && eventDialogBlockCountdown == 0 )	//forced only
				{
					if ( Engine.key( 16 ) || Engine.key( 64 ) )
					{
						eventDialogStartIndex += eventDialogNVisible;

						if ( eventDialogStartIndex >= eventDialog.length )
						{
							currentEvent = null;
							eventDialog = null;
						}
					}
				}

				break;

			case 4:		//wait
				if ( !paused )
				{
					if ( currentEvent[1] == 0 )
					{
						if ( isObjectivesComplete() )
							currentEvent = null;
					}
					else
					if ( currentEvent[1] == 1 )
					{
						if ( isAllEnemiesKilled() )
							currentEvent = null;
					}
					else
					if ( currentEvent[1] == 2 )
					{
						if ( currentEvent[2] > 0 )
							currentEvent[2]--;
						else
							currentEvent = null;
					}
				}
				
				break;
				
			case 10:	//cutscene
				if ( cutSceneViewed )
				{
					currentEvent = null;
				}
				
				break;
				
			default:
				currentEvent = null;
		}
	}
	
	public boolean isCurrentEventLocking()
	{
		return currentEvent != null && ( currentEvent[0] == 0 || currentEvent[0] == 10 );
	}
	
	public void blinkCursor( int interval, int passes )
	{		
		cursorBlinkCountdown = interval;
		cursorBlinkInterval = interval;
		cursorBlinkCountdownPasses = passes;
	}
	
	public void tickCursor()
	{
		if ( Engine.key( 16 ) )
			cursorAction( 16, cursor.row, cursor.col );
		else
		if ( Engine.key( 64 ) )
			cursorAction( 64, cursor.row, cursor.col );
		else
		if ( Engine.key( 128 ) )
			cursorBack();
		else
		{
			final int row = cursor.row;
			final int col = cursor.col;

			int[] directions = Engine.cursorNormal ? CURSOR_MOVEMENT_DIRECTIONS_NORMAL : CURSOR_MOVEMENT_DIRECTIONS_DIAGONAL;

			for ( int i = 0; i < directions.length; i += 2 )
			{
				if ( Engine.isPressedRepeat( directions[i] ) )
				{
					cursor.moveX( ( 48 << 8 ) * DIRECTION_OFFSETS[directions[i + 1] * 2 + 1] );
					cursor.moveY( ( 48 << 8 ) * DIRECTION_OFFSETS[directions[i + 1] * 2] );
				}
			}

			int r = Math.min( Math.max( 0, cursor.row ), mapRows - 1 );
			int c = Math.min( Math.max( 0, cursor.col ), mapCols - 1 );

			cursor.setRow( r );
			cursor.setCol( c );

			if ( r != row || c != col )
				updateCursorPosition( row, col, r, c );
		}
	}
	
	public void cursorAction(int key, int row, int col)
	{		
		if ( key == 64 )	
		{
			if ( cursor.state != 1 && cursor.state != 2 )
				showBuildingPanel( null, 0, true );
		}
		else
		if ( key == 16 )
		{
			if ( cursor.state == 1 )		//placing a building
			{
				short[] resources_ = BUILD_ICON_RESOURCES[ - 1 + currentBuildingType ];
							
				if ( !canBuild( 0, currentBuildingType, row, col ) )
				{
					updateCursorEdges();

					message( Engine.getText( 140 ) );
					return;
				}

				if ( hasResources( 0, resources_ ) )
				{
					removeResources( 0, resources_ ); 

					GameObject nb = GameObject.createBuilding( currentBuildingType, 0 );
					addObject( nb, true );
					nb.placeBuilding( row, col );
					
					currentBuildingType = -1;
					cursor.state = 0;
					blinkCursor( 0, 0 );
					cursorVisible = true;
				}
				else
					message( Engine.getText( 133 ) );

				updateCursorPosition = true;
			}
			else
			if ( cursor.state == 2 )		//choosing a building's target tile
			{				
				if ( isTileWalkable( cursor.row, cursor.col ) )
				{
					selectedBuildingObject.bytes[7] = (byte) cursor.row;
					selectedBuildingObject.bytes[8] = (byte) cursor.col;

					cursor.setTile(selectedBuildingObject.row, selectedBuildingObject.col);
					cursor.state = 0;
					updateCursorEdges();

					showBuildIconDescription = false;
					showBuildIconDescriptionCountdown = 15;

					showBuildingPanel = true;
				}
			}
			else
			{
				boolean unitsSelected = isAnyUnitSelected( 0 );
				
				if ( Engine.debugMode == 1 )
				{
					GameObject o = getEntityAt( row, col );
					
					if ( o == null )
					{
						addObject( GameObject.createUnit( 0, 0, cursor.row, cursor.col ) );
						addHousing( 0, 1 );
					}
					else
					if ( o.type == 2 )		//unit
					{
						int side = o.side();
						int vType = o.bytes[12];

						o.removeObject();

						if ( side == 0 )
							explore( o.row, o.col, UNIT_VIEW_DISTANCE[o.bytes[12]], false );

						nUnits[side]--;
						addHousing( side, -1 );

						removeObjects();

						if ( o.bytes[23] != -1 )
							addTileProperty( 7168, 10, o.bytes[23], o.bytes[24], -1 );

						if ( o.bytes[14] != -1 )
							setTileProperty( 1, 0, o.bytes[14], o.bytes[15], 0, false );

						if ( side != 0 )
							ais[side].unitKilled( o );
						
						vType++;

						if ( vType > 7 )
						{
							GameObject no = GameObject.createBuilding( 3, side );
							addObject( no, true );
							no.placeBuilding( cursor.row, cursor.col );
							no.completeBuilding( false );
						}
						else
						{
							addObject( GameObject.createUnit( vType, side, cursor.row, cursor.col ) );
							addHousing( side, 1 );
						}
						
						addObjects();
						updateCursorPosition = true;
					}
					else
					if ( o.type == 3 )
					{
						o.removeObject();
						
						setTile( cursor.row, cursor.col, 2 );
						
						int side = o.side() + 1;
						
						if ( side > Engine.gameCurrentNSides - 1 )
						{
							clearSelectionInfo();

							return;
						}
						
						addObject( GameObject.createUnit( 0, side, cursor.row, cursor.col ) );
						addHousing( side, 1 );
					}
				}
				else
				{
					//select

					GameObject o = getEntityAt( row, col, unitsSelected ? 2 : 1, 0, -1 );

					if ( o != null && o.isSide( 0 ) )
					{
						if ( o.type == 2 )
						{
							if ( isUnitSelected( o ) )
								expandSelection( o );
							else
								selectUnit( o );
						}
						else
						{
							if ( o.state != 0 )
								showBuildingPanel( o, o.bytes[4], true );
						}
					}
					else
						if ( unitsSelected )
							order( selectedUnits[0], row, col, true );
				}
			}
		}
	}

	public void cursorBack()
	{
		if ( cursor.state == 1 )
		{
			cursor.state = 0;
			cursorVisible = true;
			blinkCursor( 0, 0 );
			
			refreshBuildingPanel();

			updateCursorPosition = true;
		}
		else
		if ( cursor.state == 2 )
		{
			cursor.setTile(selectedBuildingObject.row, selectedBuildingObject.col);
			cursor.state = 0;
			updateCursorEdges();

			showBuildingPanel = true;

			showBuildIconDescription = false;
			showBuildIconDescriptionCountdown = 15;
		}
		else
		if ( isAnyUnitSelected( 0 ) )
		{
			deselectAllUnits(0);

			updateCursorPosition = true;
		}
	}

	public void updateCursorPosition()
	{
		updateCursorPosition( cursor.row, cursor.col, cursor.row, cursor.col );
	}
	
	public void updateCursorPosition( int row, int col, int r, int c )
	{
		clearSelectionInfo();

		if ( cursor.state == 0 )
		{
			if ( row != r || col != c )
			{
				//moving off an explored building tile skips over the rest of the building
				if ( isTileProperty( 2, 1, row, col, false )
					&& isTileBuilding( row, col, true ) )
				{
					int rp = 0;
					int cp = 0;

					if ( row < r )
						rp = 1;
					else
					if ( row > r )
						rp = -1;
					else
					if ( col < c )
						cp = 1;
					else
						cp = -1;

					while ( isTileBuilding( r, c, true ) )
					{
						r += rp;
						c += cp;
					}

					cursor.setRow( r );
					cursor.setCol( c );
				}
				else
				if ( isTileProperty( 2, 1, r, c, false )
					&& isTileBuilding( r, c, true ) )
				{
					GameObject cursorBuildingObject = getEntityAt( r, c );

					cursor.setRow( cursorBuildingObject.row );
					cursor.setCol( cursorBuildingObject.col );
				}
			}

			checkSelectionInfo();
		}
		else
		if ( cursor.state == 1 )
		{
			byte[] bTiles = getBuildingTiles( 0, currentBuildingType );

			if ( bTiles.length > 3 )
			{
				int rr, rc;

				for ( int j = 0; j < bTiles.length; j += 3 )
				{
					rr = r + bTiles[j];
					rc = c + bTiles[j + 1];

					if ( !isOnMap( rr, rc ) )
					{
						if ( rr > mapRows - 1 )
							cursor.setRow( r - 1 );

						if ( rc > mapCols - 1 )
							cursor.setCol( c - 1 );

						break;
					}
				}
			}
		}

		updateCursorEdges();
	}

	public void clearSelectionInfo()
	{
		if ( selectionInfoString != null )
		{
			selectionInfoString = null;
			selectionInfoIcon = null;
			selectionInfoObject = null;
		}
	}
}
