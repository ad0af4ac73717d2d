/*
 * Keeps a music player's playlist, shuffle order, playback state and small preferences in one
 * SQLite database file. The constructor creates every table once and records the file's path.
 * After that, nearly every accessor opens the database itself, runs its query or write, and closes
 * it again before returning, so calls never share an open connection; ShuffleDontOpenCloseDB is
 * the exception and needs the caller to open and close around it. Playlist rows are identified by
 * their SQLite rowid, and the shuffle table stores those rowids in a random order. The
 * single-value tables hold one row with rowid 1, which setters insert the first time and update
 * afterwards.
 */
package com.priratix.mobile.hitampfree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

//The class that handles database operation
public class DBHandler {
	/**
	 * Replaced by every opendb call and closed by closedb, so between accessor calls it refers to
	 * a closed database.
	 */
	private SQLiteDatabase db;
	/**
	 * dbname is used only when the database is first created; opendb reopens the file that call made.
	 */
	private final static String dbname="hitamp.db";
	/**
	 * Absolute file path reported by the database opened in the constructor; opendb depends on it
	 * being set.
	 */
	private String dbpath;
	/**
	 * True only while Shuffle rebuilds the shuffle order; during that time getPSongTTime skips the
	 * database and returns its cached value.
	 */
	public boolean dblocked=false; 
	
	/**
	 * Any exception here is only logged, so construction itself never throws.
	 */
	public DBHandler(Context ctx)
	{
		try
		{
			// Creates every table on first run and then closes. Each accessor reopens the database
			// by the path this call gave it, wherever the host keeps the app's databases.
			db = ctx.openOrCreateDatabase(dbname, SQLiteDatabase.OPEN_READWRITE, null);
			dbpath = db.getPath();
			// IF NOT EXISTS makes these statements harmless on later starts; tables that already
			// exist keep their columns and data.
			db.execSQL("CREATE TABLE IF NOT EXISTS settings (rowid integer primary key, playlist VARCHAR, rep integer, shf integer, flipart integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS playlist (rowid integer primary key, artist VARCHAR, title VARCHAR, time VARCHAR, path VARCHAR, playing integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS shforder (rowid integer primary key, songid integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS cplaying (rowid integer primary key, songid integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS state (rowid integer primary key, state integer, position integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS pSongData(rowid integer primary key, duration integer, path string);");
			db.execSQL("CREATE TABLE IF NOT EXISTS filepicktable (rowid integer primary key, path VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS notifsongdata (rowid integer primary key, artist VARCHAR, title VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS view (rowid integer primary key, view integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS caseta (rowid integer primary key, caseta integer);");
			db.execSQL("CREATE TABLE IF NOT EXISTS tema (rowid integer primary key, tema integer);");
			db.close();
		}
		catch(Exception e)
		{
			Log.e("Error","Error",e);
		}
	} 
	 public void closedb() 
	 { 
		 db.close(); 
	 } 
	 public void opendb() 
	 {
		 // The path is the one openOrCreateDatabase gave the file for dbname in the constructor.
		 db = SQLiteDatabase.openDatabase(dbpath, null,
					SQLiteDatabase.OPEN_READWRITE); 
	 } 
    /**
     * Has the same effect as closedb.
     */
    public void onClose()
    {
    	db.close();
    }
    /**
     * Builds one entry per playlist row in rowid order, which is the order the player shows; each
     * field is read by its column index in the projection below.
     */
    public ArrayList<playListEntry> getPlayList() {
    	opendb(); 
    	ArrayList<playListEntry> data=new ArrayList<playListEntry>();
    	try
    	{
	    	Cursor c = db.query("playlist", new String[] {
	                "rowid","artist", "title", "time", "path","playing"}, null, null, null, null, "rowid");
	    	int numRows = c.getCount();
	    	c.moveToFirst();
	    	for (int i = 0; i < numRows; ++i) 
	    	{
		    	playListEntry row = new playListEntry();
		    	// Moving by index on every pass keeps the cursor aligned with i, whatever
		    	// moveToFirst did above.
		    	c.moveToPosition(i);
		    	row.id=c.getInt(0);
		    	row.artist= c.getString(1);
		    	row.title= c.getString(2);
		    	row.time=c.getString(3);
		    	row.path=c.getString(4);
		    	row.playing=c.getInt(5);
		    	data.add(row);
	    	}
	    	c.close();
    	}
    	catch(SQLException e) 
    	{
    		// On a query failure the list collected so far is returned, which may be empty.
    		Log.e("Exception on query", e.toString()); 
    	}
    	closedb();
    	return data;
    }
    /**
     * After the delete, SQLite hands out rowid 1 again on the next insert, because an integer
     * primary key without AUTOINCREMENT takes one more than the largest rowid present, or 1 when
     * the table is empty.
     */
    public void clearPlaylist()
    {
    	opendb();
    	db.delete("playlist", null,null);
    	// VACUUM rebuilds the whole database file.
    	db.execSQL("vacuum;");
    	closedb();
    }
    /**
     * The new row gets the next rowid, and that rowid becomes its id for every other method here;
     * playing stays unset until setPlayingId writes it.
     */
    public void addFileToPlaylist(String artist,String title,String time,String path) 
    {
    	opendb();
    	ContentValues data=new ContentValues(); 
        data.put("artist", artist); 
        data.put("title", title); 
        data.put("time", time); 
        data.put("path", path); 
        db.insert("playlist", null, data); 
        closedb();
    }
    /**
     * Joins all paths in rowid order, each followed by a newline; for two rows "a" and "b" the
     * result is "a\nb\n", and an empty playlist gives "".
     */
    public String getPlayListPaths()
    {
    	 opendb();
    	 String data="";
    	 Cursor c = db.query("playlist", new String[] {
                 "rowid","path"}, null, null, null, null, "rowid");
    	 int numRows = c.getCount();
    	 c.moveToFirst();
    	 for(int i=0;i<numRows;++i) 
    	 {
 	    	c.moveToPosition(i);
 	    	data=data+c.getString(1)+"\n";
    	 } 
    	 c.close();
    	 closedb();
    	 return data;
    }
    /**
     * idx is a rowid, not a position in the list; a rowid that isn't present returns the text
     * "none".
     */
    public String getFileFromIdx(int idx)
    {
		String value;
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
    			"rowid","path"}, "rowid = "+idx, null, null, null, "rowid");
    	int numRows = c.getCount();
    	if(numRows==0)
    		value="none";
    	else
    	{
			c.moveToFirst();
    		value=c.getString(1);
    	}
    	c.close();
    	closedb();
    	return value;
    }
    /**
     * Math.random lies in [0,1), so randomRow falls in 0..numRows-1; with 4 rows and 0.9 it is 3,
     * and the rowid found at that position is returned. An empty playlist returns 1.
     */
    public int getRandomId()
    {
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid","path"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        int value;
        if(numRows==0)
        		value=1;
        else
        {
        	int randomRow=(int)(numRows*Math.random());
        	c.moveToPosition(randomRow);
        	value=c.getInt(0);
        }
        c.close();
        closedb();
        return value;
    }
    /**
     * Returns the rowid after id in rowid order, -3 when id is the last one, and -1 when the table
     * is empty or id isn't found. With rowids 1, 2, 5: getNextId(2) is 5, getNextId(5) is -3, and
     * getNextId(4) is -1.
     */
    public int getNextId(int id)
    {
    	int value=-1;
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        if(numRows==0)
        	value=-1;
        else
        {
        	for(int i=0;i<numRows;++i)
        	{
        		c.moveToPosition(i);
        		// Rowids are unique, so at most one position matches, even though the loop still
        		// runs to the end.
        		if(id==c.getInt(0))
        		{
        			if(c.moveToNext())
        				value=c.getInt(0);
        			else
        				value=-3;
        		}
        	}
        }
        c.close();
        closedb();
        return value;
    }
    /**
     * Mirrors getNextId in the other direction: -2 means id is the first row, and -1 means an
     * empty table or an id that isn't found.
     */
    public int getPrevId(int id)
    {
    	int value=-1;
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        if(numRows==0)
        	value=-1;
        else
        {
	       	for(int i=0;i<numRows;++i)
        	{
        		c.moveToPosition(i);
	       		if(id==c.getInt(0))
	    		{
	    			if(c.moveToPrevious())
	    				value=c.getInt(0);
	    			else
	    				value=-2;
	    		}
        	}
        }
        c.close();
        closedb();
        return value;
    }
    /**
     * Walks the shuffle order by its own rowid and compares the stored songid, so the result is
     * the playlist rowid that follows id in shuffled order, with the same -3 and -1 codes as
     * getNextId.
     */
    public int getNextShfId(int id)
    {
    	int value=-1;
    	opendb();
    	Cursor c = db.query("shforder", new String[] {
                "songid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        if(numRows==0)
        	value=-1;
        else
        {
        	for(int i=0;i<numRows;++i)
        	{
        		c.moveToPosition(i);
        		if(id==c.getInt(0))
        		{
        			if(c.moveToNext())
        				value=c.getInt(0);
        			else
        				value=-3;
        		}
        	}
        }
        c.close();
        closedb();
        return value;
    }
    /**
     * Shuffled counterpart of getPrevId, with -2 for the first entry of the shuffle order and -1
     * for an empty table or an unknown id.
     */
    public int getPrevShfId(int id)
    {
    	int value=-1;
    	opendb();
    	Cursor c = db.query("shforder", new String[] {
                "songid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        if(numRows==0)
        	value=-1;
        else
        {
	       	for(int i=0;i<numRows;++i)
        	{
        		c.moveToPosition(i);
	       		if(id==c.getInt(0))
	    		{
	    			if(c.moveToPrevious())
	    				value=c.getInt(0);
	    			else
	    				value=-2;
	    		}
        	}
        }
    	c.close();
    	closedb();
    	return value;
    }
    /**
     * Three steps run on one open connection: clear every playing flag, set the flag on id, then
     * store id in the one-row cplaying table.
     */
    public void setPlayingId(int id)
    {
    	opendb();
    	int prevPlayingIdx;
    	Cursor c = db.query("playlist", new String[] {
                "rowid","playing"}, "playing = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        ContentValues data=new ContentValues();
        data.put("playing", 0); 
        if(numRows!=0)
        {
	        for(int i=0;i<numRows;++i)
	        {
	        	c.moveToPosition(i);
	        	prevPlayingIdx=c.getInt(0);
                // Clearing every flagged row keeps at most one row marked playing after this
                // method.
                db.update("playlist", data,"rowid = "+prevPlayingIdx, null);
	        }
        }
        c.close();
        c = db.query("playlist", new String[] {
                "rowid","playing"}, "rowid = "+id, null, null, null, "rowid");
        numRows = c.getCount();
        ContentValues data1=new ContentValues();
        data1.put("playing", 1); 
        // An id that isn't in the playlist sets no flag, but it is still written to cplaying
        // below.
        if(numRows!=0)
        {
        	db.update("playlist", data1,"rowid = "+id, null);
        }
        c.close();
        c = db.query("cplaying", new String[] {
                "rowid","songid"}, null, null, null, null, "rowid");
        numRows = c.getCount();
        data=new ContentValues();
        data.put("songid", id);
        // The first insert into an empty cplaying table gets rowid 1, which is the row that both
        // the later updates and getPlayingId address.
        if(numRows==0)
        {
        	db.insert("cplaying", null, data); 
        }
        else
        {
        	db.update("cplaying", data,"rowid = 1", null);
        }
        c.close();
    	closedb();
    }
    /**
     * Returns the id stored by setPlayingId, or 1 when nothing has been stored yet.
     */
    public int getPlayingId()
    {
    	opendb();
    	Cursor c = db.query("cplaying", new String[] {
                "rowid","songid"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        int id;
        c.moveToFirst();
        if(numRows==0)
        {
        	id=1;
        }
        else
        {
        	id=c.getInt(1);
        }
        c.close();
        closedb();
    	return id;
    }
    
    /**
     * Keeps a single row holding the current song's duration and path; the first call inserts it,
     * and later calls overwrite rowid 1.
     */
    public void setPSongData(int ttime,String path)
    {
    	opendb();
    	Cursor c = db.query("pSongData", new String[] {
                "rowid","duration","path"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
    	ContentValues data=new ContentValues();
    	data.put("duration", ttime);
    	data.put("path", path);
    	if(numRows!=0)
    	{
    		db.update("pSongData", data,"rowid = 1", null);
    	}
    	else
    	{
    		db.insert("pSongData", null, data);
    	}
    	c.close();
    	closedb();
    }
    
    /**
     * Last duration read from the database; it is 0 until the first read and is returned as-is
     * while dblocked is set.
     */
    private int ttime;
    /**
     * Returns -1 when no song data has been stored yet.
     */
    public int getPSongTTime()
    {
    	if(!dblocked)
    	{
    		opendb();
	    	Cursor c = db.query("pSongData", new String[] {
	                "rowid","duration"}, "rowid = 1", null, null, null, "rowid");
	        int numRows = c.getCount();
	        c.moveToFirst();
	        if(numRows!=0)
	        {
	        	ttime=c.getInt(1);
	        }
	        else
	        	ttime=-1;
	        c.close();
	        closedb();
    	}
		return ttime;
    }
    /**
     * row is 1-based: with rowids 3, 7, 9, row 2 gives 7. An empty playlist or a row above the
     * count, such as row 4 here, gives 1.
     */
    public int getIdForRow(int row)
    {
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        int id;
        if((numRows==0)||(row>numRows))
        {
        	id=1;
        }
        else
        {
        	c.moveToPosition(row-1);
        	id=c.getInt(0);
        }
        c.close();
        closedb();
    	return id;
    }
    /**
     * Same 1-based lookup over the shuffle order, returning the playlist rowid stored at that
     * shuffled position.
     */
    public int getIdForShfRow(int row)
    {
    	opendb();
    	Cursor c = db.query("shforder", new String[] {
                "songid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        int id;
        if((numRows==0)||(row>numRows))
        {
        	id=1;
        }
        else
        {
        	c.moveToPosition(row-1);
        	id=c.getInt(0);
        }
        c.close();
        closedb();
    	return id;
    }
    /**
     * True only when the playlist has no rows.
     */
    public boolean isPlayListEmpty()
    {
    	boolean empty=true;
    	
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	empty=false;
        }
        c.close();
        closedb();
    	return empty;
    }
    /**
     * Any nonzero stored state counts as playing, and a missing row counts as not playing.
     */
    public boolean isPlaying()
    {
    	boolean playing;
    	int pl;
    	opendb();
    	Cursor c = db.query("state", new String[] {
                "state"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows==0)
        {
        	playing=false;
        }
        else
        {
        	 pl=c.getInt(0);
        	 if(pl==0)
        		 playing=false;
        	 else
        		 playing=true;
        }
        c.close();
        closedb();
        return playing;
    }
    /**
     * Shares row 1 of state with setPosition; whichever of the two runs first inserts the row,
     * leaving the other column unset.
     */
    public void setPlaying(boolean value)
    {
    	opendb();
    	int state;
    	if(value)
    		state=1;
    	else
    		state=0;
    	Cursor c = db.query("state", new String[] {
                "rowid","state"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        ContentValues data=new ContentValues();
        data.put("state", state); 
        if(numRows!=0)
        {
 
        	 db.update("state", data,"rowid = 1", null);
        }
        else
        {
        	 db.insert("state", null, data); 
        }
        c.close();
        closedb();
    }
    /**
     * Writes only the position column of the shared state row.
     */
    public void setPosition(int pos)
    {
    	opendb();
    	Cursor c = db.query("state", new String[] {
                "rowid","position"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        ContentValues data=new ContentValues();
        data.put("position", pos); 
        if(numRows!=0)
        {
        	 db.update("state", data,"rowid = 1", null);
        }
        else
        {
        	 db.insert("state", null, data); 
        }
    	c.close();
        closedb();
    }
    /**
     * Reads the first state row in rowid order rather than filtering on rowid 1, and returns 0
     * when there is none.
     */
    public int getPosition()
    {
    	int pos;
    	opendb();
    	Cursor c = db.query("state", new String[] {
                "rowid","position"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	pos=c.getInt(1);
        }
        else
        	pos=0;
    	c.close();
        closedb();
        return pos;
    }
    /**
     * Deletes by rowid only when the playlist has rows; an id that isn't present deletes nothing.
     * Only the playlist table changes.
     */
    public void removeById(int id)
    {
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	 db.delete("playlist", "rowid = " + id, null);
        }
        c.close();
        closedb();
    }
    /**
     * Returns the 0-based position of id in rowid order, while getIdForRow takes a 1-based row.
     * With rowids 3, 7, 9, id 7 gives 1, and getIdForRow(2) gives 7 back. An id that isn't present
     * also yields 0.
     */
    public int getRowFromId(int id)
    {
    	int value=0;
    	opendb();
    	Cursor c = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	for(int i=0;i<numRows;++i)
        	{
        		c.moveToPosition(i);
        		if(id==c.getInt(0))
        		{
        			value=i;
        		}
        	}
        }
        c.close();
        closedb();
        return value;
    }
    /**
     * Only a stored 1 counts as on; any other value or a missing settings row means off.
     */
    public boolean getShuffle()
    {
    	boolean value;
    	opendb();
    	Cursor c = db.query("settings", new String[] {
                "shf"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	int flag=c.getInt(0);
        	if(flag==1)
        		value=true;
        	else
        		value=false;
        }
        else
        	value=false;
        c.close();
        closedb();
    	return value;
    }
    /**
     * Same rule as getShuffle, applied to the rep column.
     */
    public boolean getRepeat()
    {
    	boolean value;
    	opendb();
    	Cursor c = db.query("settings", new String[] {
                "rep"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	int flag=c.getInt(0);
        	if(flag==1)
        		value=true;
        	else
        		value=false;
        }
        else
        	value=false;
        c.close();
        closedb();
    	return value;
    }
    /**
     * Same rule as getShuffle, applied to the flipart column.
     */
    public boolean getFlipart()
    {
    	boolean value;
    	opendb();
    	Cursor c = db.query("settings", new String[] {
                "flipart"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	int flag=c.getInt(0);
        	if(flag==1)
        		value=true;
        	else
        		value=false;
        }
        else
        	value=false;
        c.close();
        closedb();
    	return value;
    }
    /**
     * The lookup only checks whether settings row 1 exists; the column it selects doesn't matter.
     * An insert creates that row with only rep set.
     */
    public void setRepeat(boolean value)
    {
    	int nr;
    	opendb();
    	if(value)
    		nr=1;
    	else
    		nr=0;
    	Cursor c = db.query("settings", new String[] {
                "shf"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("rep", nr); 
        if(numRows!=0)
        {
        	db.update("settings", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("settings", null, data);
        }
        c.close();
        closedb();
    }
    /**
     * Empties the shuffle order so the next inserts start again at rowid 1, which the shuffled
     * lookups walk in order.
     */
    public void delShuffle()
    {
    	opendb();
    	db.delete("shforder", null,null);
    	db.execSQL("vacuum;");
    	closedb();
    }
    /**
     * Writes only the shf column of settings row 1, creating the row if needed.
     */
    public void setShuffle(boolean value)
    {
    	int nr;
    	opendb();
    	if(value)
    		nr=1;
    	else
    		nr=0;
    	Cursor c = db.query("settings", new String[] {
                "rep"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("shf", nr); 
        if(numRows!=0)
        {
        	db.update("settings", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("settings", null, data);
        }
        c.close();
        closedb();
    }
    /**
     * Stores true as 1 and false as 0 in the single row of view.
     */
    public void setNostalgicView(boolean value)
    {
    	int nval;
    	opendb();
    	if(value)
    		nval=1;
    	else
    		nval=0;
    	Cursor c = db.query("view", new String[] {
                "view"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("view", nval); 
        if(numRows!=0)
        {
        	db.update("view", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("view", null, data);
        }
        c.close();
        closedb();
    }
    /**
     * Only a stored 1 reads back as true; a missing row reads as false.
     */
    public boolean isNostalgicView()
    {
    	boolean returndata;
    	opendb();
    	Cursor c = db.query("view", new String[] {
                "view"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	int value=c.getInt(0);
        	if(value==1)
        		returndata=true;
        	else
        		returndata=false;
        }
        else
        {
        	returndata=false;
        }
       	c.close();
        closedb();
        return returndata;
    }
    /**
     * Stores the value unchanged in the single caseta row.
     */
    public void setCaseta(int value)
    {
    	opendb();
    	Cursor c = db.query("caseta", new String[] {
                "caseta"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("caseta", value); 
        if(numRows!=0)
        {
        	db.update("caseta", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("caseta", null, data);
        }
    	c.close();
        closedb();
    }
    /**
     * Returns 1 until setCaseta has stored a value.
     */
    public int getCaseta()
    {
    	int returndata;
    	opendb();
    	Cursor c = db.query("caseta", new String[] {
                "caseta"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	returndata=c.getInt(0);
        }
        else
        	returndata=1;
        c.close();
        closedb();
        return returndata;
    }
    /**
     * Stores the value unchanged in the single tema row.
     */
    public void setTema(int value)
    {
    	opendb();
    	Cursor c = db.query("tema", new String[] {
                "tema"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("tema", value); 
        if(numRows!=0)
        {
        	db.update("tema", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("tema", null, data);
        }
        c.close();
        closedb();
    }
    /**
     * Returns 1 until setTema has stored a value.
     */
    public int getTema()
    {
    	int returndata;
    	opendb();
    	Cursor c = db.query("tema", new String[] {
                "tema"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows!=0)
        {
        	returndata=c.getInt(0);
        }
        else
        	returndata=1;
        c.close();
        closedb();
        return returndata;
    }
    /**
     * Rebuilds the shuffle order from the current playlist. delShuffle opens and closes the
     * database on its own, so it has to finish before opendb here; otherwise its closedb would
     * close the handle this method goes on to use.
     */
    public void Shuffle()
    {
    	dblocked=true;
    	delShuffle();
    	opendb();
    	int rows;
    	int[] Array;
    	Cursor c1 = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        rows=c1.getCount();
        c1.moveToFirst();
    	if(rows!=0)
    	{
        	Array = new int[rows];
    		for(int i=0;i<rows;i++)
    		{
    			c1.moveToPosition(i);
    			Array[i]=c1.getInt(0);
    		}
    		// The rowids are shuffled in memory and then inserted in that order, so shforder rowid
    		// k holds the k-th song to play. For rowids 1, 2, 3 shuffled to 3, 1, 2, shforder gets
    		// (1,3), (2,1), (3,2).
    		shuffleArray(Array);
    		for(int i=0;i<rows;i++)
    		{
    			 ContentValues values = new ContentValues(); 
    	         values.put("songid", Array[i]); 
    	         db.insert("shforder", null, values); 
    		}
    	}
    	c1.close();
    	closedb();
    	dblocked=false;
    }
    /**
     * Same rebuild as Shuffle, but it works on whatever handle db currently holds, so the caller
     * must call opendb before and closedb after. It leaves dblocked unchanged.
     */
    public void ShuffleDontOpenCloseDB()
    {
    	db.delete("shforder", null,null);
    	db.execSQL("vacuum;");
    	int rows;
    	int[] Array;
    	Cursor c1 = db.query("playlist", new String[] {
                "rowid"}, null, null, null, null, "rowid");
        rows=c1.getCount();
        c1.moveToFirst();
    	if(rows!=0)
    	{
        	Array = new int[rows];
    		for(int i=0;i<rows;i++)
    		{
    			c1.moveToPosition(i);
    			Array[i]=c1.getInt(0);
    		}
    		shuffleArray(Array);
    		for(int i=0;i<rows;i++)
    		{
    			 ContentValues values = new ContentValues(); 
    	         values.put("songid", Array[i]); 
    	         db.insert("shforder", null, values); 
    		}
    	}
    	c1.close();
    }
    public void setFlipart(boolean value)
    {
    	int nr;
    	opendb();
    	if(value)
    		nr=1;
    	else
    		nr=0;
    	Cursor c = db.query("settings", new String[] {
                "flipart"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        ContentValues data=new ContentValues();
        data.put("flipart", nr); 
        if(numRows!=0)
        {
        	db.update("settings", data, "rowid = 1", null);
        }
        else
        {
        	db.insert("settings", null, data);
        }
        c.close();
        closedb();
    }
    /**
     * Returns the row count, which is also the highest valid 1-based row for getIdForRow, not the
     * largest rowid.
     */
    public int getLastRow()
     {
     	int lr;
     	opendb();
     	Cursor c = db.query("playlist", new String[] {
                 "rowid"}, null, null, null, null, "rowid");
         int numRows = c.getCount();
         lr=numRows;
         c.close();
         closedb();
         return lr;
     }
    /**
     * Adding the same path twice stores two rows.
     */
    public void addToFilePickTable(String path)
    {
    	opendb();
    	ContentValues data=new ContentValues(); 
        data.put("path", path); 
        db.insert("filepicktable", null, data); 
        closedb();
    }
    /**
     * Clears every picked path in one delete.
     */
    public void delFilePickTable()
    {
    	opendb();
    	db.delete("filepicktable",null,null);
    	db.execSQL("vacuum;");
    	closedb();
    }
    /**
     * Matches the path exactly through a bound parameter, so characters in the path aren't read as
     * SQL.
     */
    public boolean isFilePicked(String path)
    {
    	opendb();
    	boolean picked=false;
    	Cursor c = db.query("filepicktable", new String[] {
                 "path"}, "path = ?", new String[] {String.valueOf(path)}, null, null, "rowid");
        if(c.getCount()>0)
        	picked=true;
        c.close();
        closedb();
        return picked;
    }
    /**
     * Removes every row holding this path, including duplicates.
     */
    public void removeFromPickTable(String path)
    {
    	opendb();
    	db.delete("filepicktable", "path = ?", new String[] {String.valueOf(path)});
    	closedb();
    }
    /**
     * Returns the picked paths in insertion order; with no rows the array is empty rather than
     * null.
     */
    public String[] getPickedFiles()
    {
    	String[] paths;
    	opendb();
    	Cursor c = db.query("filepicktable", new String[] {
                "path"}, null, null, null, null, "rowid");
        int numRows = c.getCount();
        paths=new String[numRows];
        for(int i=0;i<numRows;++i)
        {
        	c.moveToPosition(i);
        	paths[i]=c.getString(0);
        }
        c.close();
        closedb();
        return paths;
    }
    /**
     * Shuffles the array in place, Fisher–Yates style: each position i swaps with a random index
     * in i..n-1. For n = 3, position 0 draws from 0..2, position 1 from 1..2, and position 2 only
     * from itself. An empty array is left as it is.
     */
    public static void shuffleArray(int[] a) 
    {
        int n = a.length;
        Random random = new Random();
        
        // This first value is drawn and never used, so it has no effect on the shuffle.
        random.nextInt();
        for (int i = 0; i < n; i++) 
        {
            // n - i is at least 1 inside the loop, so the bound passed to nextInt is always
            // positive.
            int change = i + random.nextInt(n - i);
            swap(a, i, change);
        }
    }

    private static void swap(int[] a, int i, int change) 
    {
        int helper = a[i];

        a[i] = a[change];
        a[change] = helper;
    }
    /**
     * Keeps one row of artist and title for the notification, inserted on the first call and
     * overwritten afterwards.
     */
    public void setSongDataForNotificationService(String artist,String title)
    {
    	  opendb();
    	  Cursor c = db.query("notifsongdata", new String[] {
                  "artist","title"}, "rowid = 1", null, null, null, "rowid");
          int numRows = c.getCount();
          c.moveToFirst();
          ContentValues data=new ContentValues();
          data.put("artist", artist);
          data.put("title", title);
          if(numRows!=0)
          {
          	db.update("notifsongdata", data, "rowid = 1", null);
          }
          else
          {
          	db.insert("notifsongdata", null, data);
          }
          c.close();
          closedb();
    }
    /**
     * Returns artist at index 0 and title at index 1, or "Unknown" for both when nothing has been
     * stored.
     */
    public String[] getSongDataForNotificationService()
    {
    	String[] songdata=new String[2];
    	opendb();
   	  	Cursor c = db.query("notifsongdata", new String[] {
                  "artist","title"}, "rowid = 1", null, null, null, "rowid");
        int numRows = c.getCount();
        c.moveToFirst();
        if(numRows>0)
        {
        	songdata[0]=c.getString(0);
        	songdata[1]=c.getString(1);
        }
        else
        {
        	songdata[0]="Unknown";
            songdata[1]="Unknown";
        }
        c.close();
        closedb();
        return songdata;
    }
     
     /**
      * Plain holder for one playlist row, filled by getPlayList; id is the rowid, and playing is 1
      * for the row setPlayingId marked. As an inner class, each instance needs an enclosing
      * DBHandler.
      */
     class playListEntry 
     { 
         public int id; 
         public String artist; 
         public String title; 
         public String time; 
         public String path; 
         public int playing;
     }
}
