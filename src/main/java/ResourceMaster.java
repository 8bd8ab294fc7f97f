import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/** 
 * Loads resources from the JAR and keeps them in a cache.
 * 
 * The resource map is a Hashtable where the resource numbers
 * are converted into an Integer<br>
 */
public class ResourceMaster
{
	//flags for activating various inner workings
	private final static boolean STORE_HASH_ID = true;
	private final static boolean PRELOAD_PAK_CONTENT = true;
	
	private static DataInputStream dis;
	private static int [] fileHashList, fileOffset, fileLength;
	private static byte [][] fileBytes;
	private static int disPosition;
	private static int currentPak = -1;
	
	private static Hashtable resourceCache; // list of the cached resources
	
	// indexing: => upper 2 bytes are the pak, lower 2 are the file
	/***** THE MAIN FUNCTION TO CALL WHEN YOU NEED A RESOURCE *****/
	public static byte[] getResource( int resid )
	{
		System.out.println();
		// The collection runs first so that the used-memory figure printed next counts live data
		// only.
		System.gc();
		System.out.println("Getting resource " + resid + " (" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ")" );
		Engine.tickLoading();
		
		if(resid == -1) {
			System.out.println("Attempt to load unbundled resource");
			return null;
		}
		
		if(resourceCache == null) {  // initialise resourceCache
			resourceCache = new Hashtable();
		}	
		
		// A cached id returns the same array every time, so callers share it.
		byte [] returnArray = (byte[])resourceCache.get(new Integer(resid));
		
		// first check if resource in cache
		if(returnArray != null) return returnArray;
		
		// if not, we now fetch from JAR
		int fileNumber;
		int pakNumber;
		fileNumber = resid & 0xffff; //to get the file part
		// Resource ids pack the pak number into the upper 16 bits and the file number into the
		// lower 16. For example, 0x00010005 is pak 1, file 5.
		pakNumber = (resid >> 16) & 0xffff;
		try
		{			
		  byte[] j2meResource = null;
		  
		  // read from the JAR
		  if(pakNumber == 0) { 
		  		// only pak 0 resources are read from the JAR
		  		j2meResource = getResourceFromJar( fileNumber + ".res", true );
		  }
			
		  // now store to appropriate location...
		  resourceCache.put(new Integer(resid), j2meResource);
		  
		  return j2meResource;
		}
		catch( Exception e )
		{
			System.out.println("Error loading fileID: " + fileNumber + ", PAK: " + pakNumber);
			e.printStackTrace(); 
		}				
		return null;
	} //getResource	
	
	public static boolean isCached(int resid) {
		return resourceCache.containsKey(new Integer(resid));
	}
	
	public static byte[] getResourceFromJar( String fn)
	{
		return getResourceFromJar(fn, false);
	}
	
	public static byte[] getResourceFromJar(String fileName, boolean takeoutheader )
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			InputStream is = Engine.parent.getClass().getResourceAsStream("/" + fileName);
			
			// skip the 4-byte header of the resource
			if(takeoutheader) is.skip(4);
			
			// vars for reading input stream
			int ch;
			
			// read as bytes
		  while((ch = is.read()) != -1) {
			   byteStream.write(ch);
			}
			
			is.close();
			
			// return result byte array
			return byteStream.toByteArray();
		}
		catch( Exception e )
		{
		}
		return null;
	} 
	
	public static void closeResource()
	{
		currentPak = -1;
		fileOffset = null;
		fileLength = null;
		fileHashList = null;
		fileBytes = null;
		try
		{
			if( dis != null )
			{
				dis.close();
				dis = null;
			}
		}
		catch( Exception e ) { }
	} //closePak
	
	//loads the file table and content of the given pak
	public static void initPak( final int pak)
	{
		// Only one pak is held at a time, so loading a new one drops the previous one's tables and
		// data.
		if( currentPak != -1 )
			closeResource(); //close all previous data
		
		currentPak = pak;
	
		dis = new DataInputStream( Engine.parent.getClass().getResourceAsStream(
				"/" + pak + ".pak" ));
		
		try
		{
			// Each table entry is an int hash (only when STORE_HASH_ID is set), then an int
			// offset, then an int length.
			short numFiles = dis.readShort();
			int [] offset, length;
			
			offset = new int [numFiles];
			length = new int [numFiles];
			if (STORE_HASH_ID)
				fileHashList = new int [numFiles];
			
			for( int i=0; i< numFiles; i++ )
			{
				if(STORE_HASH_ID)  // store the hash code 
				   fileHashList[i] = dis.readInt();					   
				
				offset[i] = dis.readInt();				 
				length[i] = dis.readInt();
			} //for each file
			
			if (PRELOAD_PAK_CONTENT) //read all data
			{
				int file;
				fileBytes = new byte[numFiles][];
				for (file = 0; file<numFiles; file++)
				{
					// Contents are read back to back in table order and the offsets are never
					// used. Files must be stored in the pak in the same order as the table.
					fileBytes [file] = new byte[ length[file]];
					//read
					dis.readFully( fileBytes[file] );
				}
			}
			
			offset = null;
			length = null;
			
			dis.close();
		}
		catch( Exception e )
		{
			System.out.println("Error initialising PAK: "+pak );
			e.printStackTrace ();
		}
	} //initPak	

	public static String getRealResName( int resid )
	{
		return null;
	}
	
	public static String getRealResPath( int resid )
	{
		return null;
	}	
}
