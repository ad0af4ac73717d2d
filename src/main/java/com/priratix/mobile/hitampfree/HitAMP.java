/*
 * Main player screen: it shows a playlist kept by DBHandler, drives the playback service
 * hitampService through Messenger messages, and fills the info line and album art from file tags
 * and the media store. Buttons and list rows choose a playlist id, save it as the playing id
 * through dbman, and send a code to the service. The service answers through mMessenger into
 * IncomingHandler, which updates the position fields, the play icon and the highlighted row. A
 * self-reposting runnable asks for the position every 500 ms and draws it on the seek bar. Added
 * files come back from the file browser: single files are inserted at once, while a folder is
 * scanned by run on a worker thread that reports back through handler.
 */
package com.priratix.mobile.hitampfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * Implements Runnable so that run can be the body of the folder-scan thread that addDir starts;
 * the handler lint warning is suppressed for the Handler subclasses declared below.
 */
@SuppressLint("HandlerLeak")
public class HitAMP extends Activity implements Runnable {
	
	/**
	 * All view references are looked up once in onCreate; setTema and the listeners read them, so
	 * none may be used before those lookups run.
	 */
	private LinearLayout mainLayout, playlistFrame, albumArtFrame;
	private TextView psonginfo;
	private SeekBar seekBar;
	private ListView playList;
	private ImageView albumArt;
	private Button btnNext, btnPrev, btnStop, btnPlay, btnSea, playlistButton;
	private ToggleButton btnRpt, btnShf, btnFlip;
	
	private ViewFlipper viewFlip;
	/**
	 * Backing list of PlayListAdapter; populateList replaces it along with a new adapter, while
	 * updateList edits it in place and only notifies the adapter.
	 */
	private ArrayList<ClasaRow> songs = null;
	private PlayListAdapter plAdapter;
	private AdView adView;
	
	private DBHandler dbman;
	/**
	 * Row of the playing entry, last computed by moveToPlayingEntry and handed to updateList.
	 */
	private int rowIdx;
	/**
	 * Labels for the skin chooser; index 0 and 1 match stored skin values 1 and 2, since the menu
	 * handler subtracts one to check an item and saves item plus one.
	 */
	private String [] skinItems ={"Dark", "Modern"};
	/**
	 * Static, so all instances share it; onCreate overwrites the four entries with localized
	 * strings, and the item indexes 0 to 3 in playlistButtonFunction depend on this order.
	 */
	private static String [] playlistButtonActions = {"Add files", "Open playlist", "Save playlist", "Clear playlist"}; 
	/**
	 * Last m3u path returned by the playlist picker under request code 1.
	 */
	private String m3upath;
	/**
	 * Holds the decoded default album-art bitmap that setAlbumArt falls back on; onDestroy drops
	 * the reference.
	 */
	private Bitmap bitmapImage;
	
	/**
	 * Current skin; setTema, the play-icon changes and every row in getView read its drawables and
	 * colour strings, so it must be set before any of them runs.
	 */
	private Skin Tema;
	
	/**
	 * Screen width in pixels from onCreate; a width strictly between 300 and 400 shrinks the album
	 * art to 170 by 170.
	 */
	private int screenW;
	
	// play
	private int pSongTime, mediaSeekPos;
	/**
	 * Set when repeat wraps to row 1 and cleared when a file plays, so a list of missing files wraps
	 * once.
	 */
	private boolean wrapped;
	/**
	 * Main-thread handler that runs refreshPos; Play replaces it with a new Handler, so removals
	 * must go to the current instance.
	 */
	private Handler handlerSeekBarThread;
	/**
	 * The "dirPath" extra from the file picker; the literal "no_dir" means single files were
	 * picked and stored in dbman's pick table.
	 */
	private String returnVal;
	/**
	 * Folder passed from addDir to run; it is written before the thread starts and read by that
	 * thread.
	 */
	private File dir4thread;
	/**
	 * mIsBound turns true as soon as bindService is called, before the connection exists;
	 * mRegClient follows the register and unregister messages.
	 */
	private boolean mRegClient, mIsBound;
	
	// threads
	private ProgressDialog dialog;
	
	/**
	 * Starting the service with this intent keeps it started after unbinding, until stopService is
	 * called as the Exit menu does.
	 */
	private static Intent svc;
	/**
	 * Intent used for the bind in doBindService.
	 */
	private static Intent service2;
	
	// messaging
	private Messenger messengerToService = null;
	/**
	 * Reply messenger wrapping IncomingHandler; each outgoing message sets it as replyTo, so it
	 * must exist before doBindService, whose callback sends the register message.
	 */
	private static Messenger mMessenger;
	
	// vibration
	private static final long[] pattern = { 0, 10, 50 };
	
	// time refreshes speed for seekbar
	private final int refSpeed = 500;
	
	/*-------------------------------
	  -----------|ACTIVITY|----------
	  --------------------------------
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled result is ignored. Request code 0 from the search screen matches neither
		// branch, so its result is ignored too.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == 1) // m3u playlist picked
			{	
				// The picked m3u replaces the playlist: rows are cleared, the file's entries
				// inserted, the list rebuilt, and dbman.Shuffle runs over the new rows.
				dbman.clearPlaylist();
		    	m3upath = data.getExtras().getString("m3upath");
		    	loadM3UPlaylist(m3upath);
		    	populateList();
		    	dbman.Shuffle();
			}
			if (requestCode == 2) 
			{
				returnVal = data.getExtras().getString("dirPath");
				if (returnVal.equals("no_dir"))
				{
					// These paths come from the pick table that playlistButtonFunction emptied
					// before opening the browser; insertIntoPlaylist skips any path that is not a
					// readable file.
					String[] filePaths = dbman.getPickedFiles();
					
					for (int i = 0; i < filePaths.length; i++) {
						insertIntoPlaylist(filePaths[i]);
					}
					
			    	dbman.Shuffle();
				}
				else
				{
					// addDir scans on a worker thread, so the populateList call below runs before
					// the scan ends; the worker's handler rebuilds the list again when it
					// finishes.
					addDir(returnVal);
				}
				
		    	populateList();
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
     	// Item ids 0 to 3 are the ones onOptionsItemSelected tests.
     	menu.add(0, 0, 0, R.string.About).setIcon(R.drawable.hitampicon);
     	menu.add(0, 1, 1, R.string.Retro).setIcon(R.drawable.cas_menu);
     	menu.add(0, 2, 2, R.string.ChangeSkin);
     	menu.add(0, 3, 3, R.string.Exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel); 
    
    	return true;
    }

    /**
     * Handles the four menu ids; any other id returns false, leaving the event unconsumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == 0){
    		final Dialog dialog = new Dialog(this);
	        dialog.setContentView(R.layout.about);
	        dialog.setTitle(R.string.About);
	        dialog.setCancelable(true);
	        Button button = (Button) dialog.findViewById(R.id.Button01);
	        button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	dialog.dismiss();
	            }
	        });

	    	dialog.show();
        	return true;
    	} else if(item.getItemId() == 1) {
    		// Saving the flag first makes onCreate redirect to Nostalgic on later launches too;
    		// this activity then finishes.
    		dbman.setNostalgicView(true);
    		Intent nostalgic = new Intent(HitAMP.this, Nostalgic.class);
    		startActivity(nostalgic);
    		finish();
    		return true;
    	} else if(item.getItemId() == 2) {
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		dialog.setTitle(R.string.SelectSkin);
    		dialog.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener() {
    		    public void onClick(DialogInterface dialog, int id) 
    		    {
    		         dialog.dismiss();
    		    }
    		});
    		// Stored skin values are 1 and 2, so subtracting one gives the checked item; picking
    		// an item applies and saves the skin at once, and Done only closes the dialog.
    		dialog.setSingleChoiceItems(skinItems, dbman.getTema()-1, new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int item) 
        		{
        			if (item == 0)
        			{
        				Tema=null;
        				Tema = new DarkSkin(); 
            			setTema(); 
            			dbman.setTema(1);
        			}
        			if (item == 1)
        			{
        				Tema=null;
        				Tema = new ModernSkin(); 
            			setTema();
            			dbman.setTema(2);
        			}
        		}
        	});
        	dialog.show();
        	return true;
    	} else if(item.getItemId() == 3) {
    		// finish only schedules teardown, so the stop-button message below still goes out
    		// through the bound messenger before the service is stopped and Stop zeroes the seek
    		// bar.
    		finish();
    		sendMessageToService(hitampService.MSG_STOP_BTN_PRESSED); 
    		stopService(new Intent(HitAMP.this, hitampService.class));
    		Stop();
    		return true;
    	}
    	
    	return false;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: views are bound before setTema, the reply messenger exists before
		// binding, and populateList creates songs and plAdapter before moveToPlayingEntry edits
		// them.
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.main);	
		dbman = new DBHandler(this);
		
		// finish does not end this method, so the setup below still runs for this instance after
		// Nostalgic is started.
		if (dbman.isNostalgicView()) {
    		Intent nostalgic = new Intent(HitAMP.this, Nostalgic.class);
    		startActivity(nostalgic);
    		finish();
    	}
		
		// Replaces the built-in English labels in the static action array with localized strings.
		playlistButtonActions[0] = getResources().getString(R.string.AddFiles);
		playlistButtonActions[1] = getResources().getString(R.string.OpenPlaylist);
		playlistButtonActions[2] = getResources().getString(R.string.SavePlaylist);
		playlistButtonActions[3] = getResources().getString(R.string.ClearPlaylist);
		
		// start service
		svc = new Intent(this, hitampService.class);
		// Started before the bind in doBindService.
		startService(svc);

		
		// set the referrers from UI
	  	mainLayout = (LinearLayout) this.findViewById(R.id.mainlayout);
	  	playlistFrame = (LinearLayout) this.findViewById(R.id.playlist_frame);
	  	albumArtFrame = (LinearLayout) this.findViewById(R.id.albumart_frame);
	  	psonginfo = (TextView) this.findViewById(R.id.psongartist_LE);
	  	seekBar = (SeekBar) this.findViewById(R.id.seek_bar_LE);
	  	playList = (ListView) this.findViewById(R.id.play_list_LE);
	  	albumArt = (ImageView) this.findViewById(R.id.album_art_LE);
	  	playlistButton = (Button) this.findViewById(R.id.pl_button_LE);
	  	btnNext = (Button) this.findViewById(R.id.next_button_LE);
	  	btnPrev = (Button) this.findViewById(R.id.prev_button_LE);
	    btnPlay = (Button) this.findViewById(R.id.play_button_LE);
	    btnStop = (Button) this.findViewById(R.id.stop_button_LE);    
	    btnSea = (Button) this.findViewById(R.id.search_button_LE);
	    btnFlip= (ToggleButton) this.findViewById(R.id.flip_button_LE);
	    btnRpt = (ToggleButton) this.findViewById(R.id.rp_button_LE);
	    btnShf = (ToggleButton) this.findViewById(R.id.sf_button_LE);
	    
	    // viewFlip
	    viewFlip = (ViewFlipper) this.findViewById(R.id.view_flipper_LE);
	    // Each flip fades the current child out and the next one in.
	    viewFlip.setInAnimation(getApplicationContext(), android.R.anim.fade_in);
	    viewFlip.setOutAnimation(getApplicationContext(), android.R.anim.fade_out);
	    
	    // setting the buttons from db
	    btnRpt.setChecked(dbman.getRepeat());
		btnShf.setChecked(dbman.getShuffle());
		btnFlip.setChecked(dbman.getFlipart());
	    
	    // playFunct
	    seekBar.setOnSeekBarChangeListener(seekBarListener); // seeking within the playing song
	    playlistButton.setOnClickListener(playlistButtonFunction); // show the popup menu list with loadM3U/saveM3U/addfile/clear playlist
	    btnStop.setOnClickListener(stopFct);
	    btnNext.setOnClickListener(nextFct);
	    btnPrev.setOnClickListener(prevFct);
	    btnPlay.setOnClickListener(playFct);
	    btnFlip.setOnClickListener(flipFct);
	    btnRpt.setOnClickListener(rptFct);
	    btnShf.setOnClickListener(shfFct);
	    btnSea.setOnClickListener(seaFct);
	    
	    // AdView
	    adView = (AdView)findViewById(R.id.adViewM);
	    // A missing ad view is only logged.
	    if(null!=adView)
	        adView.loadAd(new AdRequest());
	    else
	    	Log.e("SMP", "AdView Null");

	    
	    // TEMA
	    int startSkin;
	    startSkin = dbman.getTema();
	    Tema = null;
	    
	    // Only stored values 1 and 2 choose a skin.
	    if (startSkin == 1) {Tema = new DarkSkin();}
	    if (startSkin == 2) {Tema = new ModernSkin();}
	    
	    setTema();
	    
	    // messaging from service
		mMessenger = new Messenger(new IncomingHandler());
	    
		// STARTING UP PROCEDURES FUNCTIONS
		handlerSeekBarThread = new Handler();
		
	    // getWidth gives the width in pixels for the current orientation.
	    Display display = getWindowManager().getDefaultDisplay(); 
	    screenW = display.getWidth();
	    
	    if (screenW > 300 && screenW < 400)
	    {
	    	ViewGroup.LayoutParams params = albumArt.getLayoutParams();
	    	params.height = 170;
	    	params.width = 170;
	    	albumArt.setLayoutParams(params);
	    }

	    // The play icon follows Nostalgic's static flags, which IncomingHandler also sets, so both
	    // screens agree on the paused or stopped state.
	    if (Nostalgic.pause == true || Nostalgic.stop == true)
	    {
	    	btnPlay.setBackgroundResource(Tema.play_btn);
	    } else {
	    	btnPlay.setBackgroundResource(Tema.pause_btn);
	    }
		    
	    // Binding is asynchronous; until onServiceConnected runs, messengerToService is null, so
	    // askSeekPosition sends nothing and other messages are dropped.
	    doBindService();
		
	    startSeekBarRefresh();

		// The playing row, info line and art are restored from the playing id saved in the
		// database.
		populateList();
		moveToPlayingEntry();
		setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
		setAlbumArt(dbman.getFileFromIdx(dbman.getPlayingId()));
		

	    Random generator = new Random();
		// nextInt(5) is uniform over 0 to 4, so the promotion dialog appears on about one launch
		// in five; a non-null savedInstanceState, as after recreation, suppresses it.
		int i1 = generator.nextInt(5);
		Log.d("HitAMP", "Random: i1 = "+i1);
		if (i1 == 3) {
			if (savedInstanceState == null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.app_name);
				dialog.setIcon(android.R.drawable.ic_dialog_info);
				dialog.setMessage(R.string.PromoMsg);
				dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse("market://search?q=pub:Sample Publisher"));
				        startActivity(intent);
				    }
				});
				dialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});
				dialog.show();
			}
		}
		
	}
	
	/*-------------------------------
      -----------|ON END|------------
      --------------------------------
	*/
	@Override
	public void onDestroy()
	{
		System.gc();
		bitmapImage=null;
		if(mIsBound)
		{
			// Unbinding first sends code 2 with the same reply messenger, if the connection has
			// arrived.
			doUnbindService(); // sending msg to service as activity is gone to UNREG up
		}
		// Removing refreshPos ends its 500 ms self-reposting chain; without it the runnable would
		// keep polling the service and writing to the seek bar after destruction.
		handlerSeekBarThread.removeCallbacks( refreshPos );
		super.onDestroy();
	}
	
	/*-------------------------------
      -----------|ON RECONFIG|-------
      --------------------------------
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// With the flip toggle on, each configuration change advances the flipper by one child.
		super.onConfigurationChanged(newConfig);
	    System.gc();
	    
	    if (btnFlip.isChecked()){ 
	    	viewFlip.showNext();
	    } 
	}
	
	/*-------------------------------
      -----------|FUNCTII|------------
      --------------------------------
	*/
	
	/* PRIVATE */
	private void populateList() 
	{
		// Builds a fresh list and a fresh adapter, which resets the ListView; callers that need
		// the scroll position restore it afterwards, as the remove action in getView does.
		songs = new ArrayList<ClasaRow>();
		ArrayList <DBHandler.playListEntry> dbplaylist = dbman.getPlayList();
		
	  	if (dbplaylist.size() != 0)
	  	{
	  		for (int i = 0; i < dbplaylist.size(); i++) 
			{
				ClasaRow row = new ClasaRow();
				row.Id = dbplaylist.get(i).id;
				row.Title = dbplaylist.get(i).title;
				row.Artist = dbplaylist.get(i).artist;
				row.Time = dbplaylist.get(i).time;
			    row.Path = dbplaylist.get(i).path;
			    // The row flagged 1 in the database is the playing one and is given the selection.
			    if (dbplaylist.get(i).playing == 1) {
			    	row.playing=true;
			    	playList.setSelection(i); 
			    } else {
			    	row.playing=false;
			    }
			    songs.add(row);
			}
		} else
		{
			// An empty playlist still gets an empty adapter below, so the old rows disappear.
			Toast.makeText(getApplicationContext(), R.string.playlistEmpty, Toast.LENGTH_SHORT).show();
		}

		//pass the ArrayList through the adapter so you can throw it inside the ListView
	    plAdapter = new PlayListAdapter(this, R.layout.playlistrow, songs);
	    playList.setAdapter(plAdapter);
	}
	
	/**
	 * Treats each line as a path; a line that is not a readable file, such as a blank line, is
	 * skipped, and every other line becomes a row through dbman.addFileToPlaylist.
	 */
	private void loadM3UPlaylist(String name) 
	{
		try 
		{
		    BufferedReader input = new BufferedReader(new FileReader(name));
		    try 
		    {
		      String line = null; 
		      while (( line = input.readLine()) != null)
		      {
		    	  // for every line in file (in this case - file path)
		    	  File filePath = new File(line);
		    	  if(filePath.isFile() && filePath.canRead()) // is file ok? then parse its metadata
		    	  {
		    		    String songArtist = null;
		    		    String songTitle = null;
		    		    String realTime = null;
		    		    
		    		    // at this point we have song path; need to load file()
		    		    File file = new File(line);
		    		    try {
							// Any of the caught tag exceptions leaves artist, title and time null;
							// title and artist then get the fallbacks below, while the time stays
							// null.
							org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(file);
				    		org.jaudiotagger.tag.Tag tag = f.getTag();
				    		org.jaudiotagger.audio.AudioHeader audioHeader = f.getAudioHeader();
				    		
				    		if (tag != null)
				    		{
				    			songArtist = tag.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST);
				    			songTitle = tag.getFirst(org.jaudiotagger.tag.FieldKey.TITLE);
				    		}
				    		
				    		// The header length in seconds is formatted by SecToMinSec.
				    		realTime = SecToMinSec(audioHeader.getTrackLength());
						} catch (CannotReadException e) {
							e.printStackTrace();
						} catch (TagException e) {
							e.printStackTrace();
						} catch (ReadOnlyFileException e) {
							e.printStackTrace();
						} catch (InvalidAudioFrameException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    		    
						if (songTitle == null || songTitle.equals(""))
		    			{
		    				// The title falls back to the file name cut at the first ".mp3",
		    				// ".ogg" or ".wav". For example, "song.mp3" gives "song".
		    				songTitle = file.getName().split("\\.mp3")[0].split("\\.ogg")[0].split("\\.wav")[0];
		    			}
		    		if (songArtist == null || songArtist.equals("")) {songArtist = "Unknown artist";}
		    			dbman.addFileToPlaylist(songArtist, songTitle, realTime, line); 
		    	  }
		      }
		    }
		    finally 
		    {
		      // The reader is closed even when an insert throws; an IOException from opening,
		      // reading or closing is printed and ends the load with the rows added so far.
		      input.close();
		    }
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Formats whole seconds as minutes and zero-padded seconds: 125 gives 2 and 5, printed "2:05",
	 * and 130 gives "2:10". Minutes are not capped, so 3725 gives "62:05".
	 */
	private String SecToMinSec(int time)
	{
		String timesec;
		
		int minute = time / 60;
		int secunde = time % 60;
		
		if (secunde < 10) 
		{
			timesec = minute + ":0" + secunde;
		} else {
			timesec = minute + ":" + secunde; }
		
		return timesec;
	}
	
	/**
	 * Writes data to name plus ".m3u" in an SMP folder at the root of external storage; mkdir does
	 * nothing when the folder exists, and the checks then report a file in its place or a folder
	 * that cannot be written.
	 */
	private void writeM3U(String data, String name) 
	{

		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		
		String sdPath = Environment.getExternalStorageDirectory()+"/SMP/";
		
		File filesmp = new File(sdPath);
 	    filesmp.mkdir();
 	    if (filesmp.isFile()){
 	     Toast.makeText(getApplicationContext(), R.string.SMPMissing, Toast.LENGTH_SHORT).show();
 	    } else if (!filesmp.canWrite()) {
 	    	Toast.makeText(getApplicationContext(), R.string.noPermToWriteSMP, Toast.LENGTH_SHORT).show();
 	    } else {
 	    
			File file = new File(sdPath + name + ".m3u");
	
			try {
				// FileOutputStream without append truncates an existing file of that name.
				// Failures are printed, and the writer is closed before the stream in finally.
				fOut = new FileOutputStream(file);
				osw = new OutputStreamWriter(fOut);
				osw.write(data);
				osw.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (osw != null) osw.close();
					if (fOut != null) fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds one path as a row: artist and title from the tag when present, otherwise the file name
	 * cut at its extension and "Unknown artist", and the time from the header. It runs both on the
	 * main thread from onActivityResult and on the worker thread from run.
	 */
	private void insertIntoPlaylist(String fisier)
	{
		File file = new File(fisier);
		if(file.isFile() && file.canRead())
		{
			String songArtist = null;
		    String songTitle = null;
		    String realTime = null;
		    
		    			try {
		    				org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(file);
		    				org.jaudiotagger.tag.Tag tag = f.getTag();
							org.jaudiotagger.audio.AudioHeader audioHeader = f.getAudioHeader();
							
							if (tag != null)
							{
								songArtist = tag.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST);
								songTitle = tag.getFirst(org.jaudiotagger.tag.FieldKey.TITLE);
							}
							
							realTime = SecToMinSec(audioHeader.getTrackLength());
		    			} catch (CannotReadException e) {
						e.printStackTrace();
		    			} catch (TagException e) {
		    				e.printStackTrace();
		    			} catch (ReadOnlyFileException e) {
		    				e.printStackTrace();
		    			} catch (InvalidAudioFrameException e) {
		    				e.printStackTrace();
		    			} catch (IOException e) {
							e.printStackTrace();
						}
							    			
		    			if (songTitle == null || songTitle.equals(""))
		    			{
		    				songTitle = file.getName().split("\\.mp3")[0].split("\\.ogg")[0].split("\\.wav")[0];
		    			}
		    			if (songArtist == null || songArtist.equals("")) {songArtist = "Unknown artist";}
		    			
		    			dbman.addFileToPlaylist(songArtist, songTitle, realTime, fisier);
		}
	}
	
	private void addDir(String dir)
	{
		File dirPath = new File(dir);
		// An empty or unlistable directory starts no thread and shows no progress dialog.
		File[] listed = dirPath.listFiles();
		int size = listed == null ? 0 : listed.length;
		if (size > 0)
		{
			// The indeterminate dialog stays up until handler dismisses it; dir4thread is assigned
			// before start so that run sees the folder.
			dialog = 
	            ProgressDialog.show(HitAMP.this, getResources().getString(R.string.pleaseWait),
	                                      getResources().getString(R.string.loadingMediaFiles), true);
			this.dir4thread = dirPath;
	        Thread thread_a = new Thread(this);
	        thread_a.start();
		}
	}
	
	/**
	 * Saves the id as playing first, since moveToPlayingEntry, playFile and the info line all read
	 * it back from dbman; a path of "none" moves on through Next, which can call Play again for
	 * the following id.
	 */
	private void Play(int id)
	{	
		System.gc();
		dbman.setPlayingId(id);
		if (dbman.getFileFromIdx(id).equals("none"))
		{
			Next();
		} else {
			moveToPlayingEntry(); /* update list */
					    
			// get file path and send it to service method play()
			String filePath = dbman.getFileFromIdx(id);
			playFile(filePath);
			// The running refresh is removed before a new Handler and runnable replace it, since
			// Stop and onDestroy remove refreshPos only from the current handler.
			handlerSeekBarThread.removeCallbacks( refreshPos );
			handlerSeekBarThread = new Handler();
			mediaSeekPos = 0;
			startSeekBarRefresh();
		}
	}
	
	/**
	 * The play message carries no path or id; a path that no longer exists moves on with Next, so
	 * a run of missing files is skipped one after another.
	 */
	private void playFile(String fisier)
	{
		File file = new File(fisier);
			if(file.exists())
			{ 
				wrapped = false;
				setAlbumArt(fisier);
			    sendMessageToService(hitampService.MSG_PLAY);
			    setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
			} else Next();
	}
	
	/**
	 * With no rows only the empty-playlist toast shows; otherwise playNext picks the id.
	 */
	private void Next()
	{
		if (dbman.isPlayListEmpty()) { 
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			} else {
		    	playNext();
		    }
	}
	
	/**
	 * Same guard as Next, then playPrev picks the id.
	 */
	private void Prev()
	{
		if (dbman.isPlayListEmpty()) { 
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			} else {
		    	playPrev();
		    }
	}
	
	private void playNext()
	{
    	int id;
    	if (dbman.getShuffle()) 
    	{ 
    		id = dbman.getNextShfId(dbman.getPlayingId());
    	} else 
    	{ 
    		id = dbman.getNextId(dbman.getPlayingId());
    	}
		
		// Both next-id lookups return -3 past the last row and -1 for an empty list. With repeat
		// on, playback wraps to row 1 of either the shuffled or the plain order, once until a file
		// plays.
		if (id == -3)
		{
			
			if (dbman.getRepeat() && !wrapped)
			{
				wrapped = true;
				if (dbman.getShuffle()) 
				{ 
					Play(dbman.getIdForShfRow(1));
				} else { Play(dbman.getIdForRow(1)); } 
			} else {
				wrapped = false;
				Toast.makeText(getApplicationContext(), R.string.endOfPlayList, Toast.LENGTH_SHORT).show();
			}
			
		} else if(id == -1) {
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
		} else {
			// The current track is stopped with MSG_STOP_NO_PAUSE, not MSG_STOP, before Play
			// starts the next one.
			StopNoPause();
			Play(id);
		}
	}
	
	private void playPrev()
	{
    	int id;
    	if (dbman.getShuffle()) 
    	{ 
    		id = dbman.getPrevShfId(dbman.getPlayingId());
    	} else 
    	{ 
    		id = dbman.getPrevId(dbman.getPlayingId());
    	}
	    // -2 means before the first row; with repeat on it wraps to the last row of the shuffled
	    // or plain order, and no wrapped flag limits this direction.
	    if (id == -2)
		{	
			if (dbman.getRepeat())
			{
				if (dbman.getShuffle()) 
				{ 
					Play(dbman.getIdForShfRow(dbman.getLastRow()));
				} else { Play(dbman.getIdForRow(dbman.getLastRow())); } 
			} else {
				Toast.makeText(getApplicationContext(), R.string.startOfPlayList, Toast.LENGTH_SHORT).show();
			}
		} else if(id == -1) {
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
		} else {
			StopNoPause();
			Play(id);
		}
	}
	
	/**
	 * Used by the stop button and the Exit menu: it removes refreshPos from the current handler,
	 * zeroes the bar and sends MSG_STOP.
	 */
	private void Stop()
	{
		handlerSeekBarThread.removeCallbacks( refreshPos );
	    seekBar.setProgress(0);
	    sendMessageToService(hitampService.MSG_STOP);
	  }
	
	/**
	 * Used between tracks by playNext and playPrev, differing from Stop only in the code sent.
	 */
	private void StopNoPause()
	{
		handlerSeekBarThread.removeCallbacks( refreshPos );
	    seekBar.setProgress(0);
	    sendMessageToService(hitampService.MSG_STOP_NO_PAUSE);
	}
	
	/* THREADS APPLICATION */
	@Override
	@SuppressLint("HandlerLeak")
	public void run()
	{
        // Runs on the worker thread: lists the folder again, inserts each entry ending in .mp3,
        // .ogg or .wav, and touches views only through handler. The suffix test is case-sensitive,
        // so ".MP3" is skipped, and subfolders are not entered.
        File f[] = dir4thread.listFiles();
        
        // File ordering compares path strings, so "B.mp3" sorts before "a.mp3".
        Arrays.sort(f); // for sorting paths as mp3 browser
        
        for (File ff : f)
        {
	    	String filePath = ff.getAbsolutePath();
	    		     
	    	if (ff.getName().endsWith(".mp3") || ff.getName().endsWith(".ogg") || ff.getName().endsWith(".wav"))
	    	{
	    		insertIntoPlaylist(filePath);
	    	}
	    }
	    dbman.Shuffle();
	    // The empty message hands control back to the main thread, where handler dismisses the
	    // dialog and rebuilds the list.
	    handler.sendEmptyMessage(0);
		
	}
	
    
    // HANDLER for THREAD ADD_DIR
    private Handler handler=new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// Created with the activity on the main thread, so this runs there; it expects the
    		// dialog that addDir shows, since run is what sends to it.
    		dialog.dismiss();
    		populateList();
    	}
    };
  
 
    /* HANDLERS for CONTROLS LISTENER */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() 
    {
    	// Progress maps back to a position as progress times pSongTime times 10, the inverse of
    	// the division in refreshPos: with pSongTime 1000, progress 50 sends 500000. The refresh
    	// resumes after one second.
    	public void onStopTrackingTouch(SeekBar seekBar) 
    	{
    		if (hitampService.isPlaying())
    		{
    			sendMessageToService(hitampService.MSG_SEEK_TO, (seekBar.getProgress() * pSongTime) * 10);
	    	    askSeekPosition();
	    	    handlerSeekBarThread.postDelayed(refreshPos, 1000);
    		} else {
    			seekBar.setProgress(0);
    		}
    	}
 
    	public void onStartTrackingTouch(SeekBar seekBar) 
    	{
    		// Polling stops while the thumb is dragged so updates do not move it; with nothing
    		// playing the bar snaps back to 0.
    		if (hitampService.isPlaying())
    		{
    			handlerSeekBarThread.removeCallbacks( refreshPos );
    		} else {
    			seekBar.setProgress(0);
    		}
    	}
 
    	public void onProgressChanged(SeekBar seekBar, int progress,
    	boolean fromUser) 
    	{
    		
    	}
    };
    
    /**
     * Saves the toggle, refreshes the playing row, then advances the flipper, so the saved state
     * and the shown child change together.
     */
    private View.OnClickListener flipFct = new Button.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			hapticClick();
    			if (btnFlip.isChecked()){
		 		dbman.setFlipart(true);
		 	} else {
		 		dbman.setFlipart(false);
		 	}
    			moveToPlayingEntry();
    			viewFlip.showNext();
    		}
    	};
    	
    private View.OnClickListener seaFct = new Button.OnClickListener() 
    {
		public void onClick(View v) 
		{
			hapticClick();
	        	Intent SearchIntent = new Intent(HitAMP.this, search.class);
	        	// Request code 0, which onActivityResult does not act on.
	        	startActivityForResult(SearchIntent,0);
		}
    };
    
    private View.OnClickListener playlistButtonFunction = new Button.OnClickListener() 
	{
		public void onClick(View v) 
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(HitAMP.this);
    		dialog.setItems(playlistButtonActions, new DialogInterface.OnClickListener()
    		{
        		public void onClick(DialogInterface dialog, int item) 
        		{
        			// The pick table is emptied before the browser opens in audio-picker mode, so
        			// a "no_dir" result reads only these picks; dbman.dblocked is set once the
        			// browser has been launched.
        			if (item == 0) //add files
        			{
        				Intent FileBrowserIntent = new Intent(HitAMP.this, FileBrowser.class);
        				FileBrowserIntent.putExtra("mode", "audioFilePicker");
        				dbman.delFilePickTable();
        				startActivityForResult(FileBrowserIntent,2);
        				dbman.dblocked=true;
        			} 
        			
        			if (item == 1) //load m3u
        			{
        				Intent FileBrowserIntent = new Intent(HitAMP.this, FileBrowser.class);
        				FileBrowserIntent.putExtra("mode", "m3uPicker");
        				startActivityForResult(FileBrowserIntent,1);
        			}
        			
        			if (item == 2) //write m3u
        			{
        				AlertDialog.Builder alert = new AlertDialog.Builder(HitAMP.this);
        				alert.setTitle(R.string.PlaylistName);
        				final EditText input = new EditText(HitAMP.this);
    					input.setSingleLine();
    					input.setInputType(InputType.TYPE_CLASS_TEXT);
    					alert.setView(input);
    					alert.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						if (input.getText().toString().equals("")) {
    							Toast.makeText(getApplicationContext(), R.string.youMustTypeAName, Toast.LENGTH_SHORT).show();
    						} else {
	    					// The text is tested against "" before trimming; spaces are then
	    					// trimmed and removed, so " My List " saves as "MyList.m3u".
	    					String filename = input.getText().toString().trim().replaceAll(" ","");
	    					writeM3U(dbman.getPlayListPaths(),filename);
    						}
    					}
    					});

    					alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
    					  public void onClick(DialogInterface dialog, int whichButton) {
    					    // Canceled.
    					  }
    					});
    					alert.show();
        			}
        			
        			// Clearing also deletes the shuffle order, and the rebuilt list shows the
        			// empty-playlist toast.
        			if (item == 3) //clear
        			{
        				dbman.clearPlaylist();
        				dbman.delShuffle();
        				populateList();
        			}
 
        			dialog.dismiss();
        		}
        	});
    		dialog.show();
		}	 
	};
	   
	 
    /**
     * Updates the info line for the stored playing id and sends MSG_PLAY_BTN; the icon changes
     * only when the service answers with MSG_CH_PLAY or MSG_CH_PAUSE, and polling is posted again
     * after one second.
     */
    private View.OnClickListener playFct = new Button.OnClickListener() 
    	 {
		 	public void onClick(View arg0) 
		 	{
		 		setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
		 		sendMessageToService(hitampService.MSG_PLAY_BTN);
		 		askSeekPosition();
		 		handlerSeekBarThread.postDelayed(refreshPos, 1000);
		 		hapticClick();

		 	}
    	 };
    		  
 	/**
 	 * Sends MSG_STOP_BTN_PRESSED and then, through Stop, MSG_STOP, in that order; the removal and
 	 * reset here are repeated inside Stop.
 	 */
 	private View.OnClickListener stopFct = new Button.OnClickListener() {
    	 public void onClick(View arg0) 
    	 {
    		 hapticClick();
   		  	 handlerSeekBarThread.removeCallbacks( refreshPos );
   		  	 seekBar.setProgress(0);
   		  	 sendMessageToService(hitampService.MSG_STOP_BTN_PRESSED);
   		  	 Stop();
    	 }
    };
      	
  	private View.OnClickListener nextFct = new Button.OnClickListener() 
  	{
		public void onClick(View arg0) 
		{
			hapticClick();
  	 		Next();
		}
  	};
  	
  	private View.OnClickListener prevFct = new Button.OnClickListener() 
  	{
		public void onClick(View arg0) 
		{
			hapticClick();
  	 		Prev();
		}
  	};
  	
	/**
	 * Only the database value changes; playNext and playPrev read it on each call, so the mode
	 * applies from the next track change.
	 */
	private View.OnClickListener rptFct = new Button.OnClickListener() 
	{	
		public void onClick(View arg0) 
		{
			hapticClick();
    		if (btnRpt.isChecked()){
		 		dbman.setRepeat(true);
		 	} else {
		 		dbman.setRepeat(false);
		 	}
		}
	};
	
	/**
	 * Only the database value changes; playNext and playPrev read it on each call to choose the
	 * shuffled or plain order.
	 */
	private View.OnClickListener shfFct = new Button.OnClickListener() 
	{	
		public void onClick(View arg0) 
		{
			hapticClick();
    		if (btnShf.isChecked()){
		 		dbman.setShuffle(true);
		 	} else {
		 		dbman.setShuffle(false);
		 	}
		}
	};
  	

    /**
     * Adapter over songs; each row shows title, artist and time in Tema's colours, plays on click
     * and offers play or remove on long press.
     */
    private class PlayListAdapter extends ArrayAdapter<ClasaRow> 
	{
		private ArrayList<ClasaRow> items;
		private LinearLayout pListRowLayout;
		/**
		 * Filled when the adapter is built, which populateList does on each call.
		 */
		private String[] longClickOptions = {
	  		    getResources().getString(R.string.Play), 
	  		    getResources().getString(R.string.RemoveFromPl)};
		
		public PlayListAdapter(Context context, int textViewResourceId, ArrayList<ClasaRow> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row is reused when the ListView supplies one, so each call sets every
			// text, colour and listener again.
			View v = convertView;
			if (v == null) 
			{
		
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.playlistrow, null);
			}
			final ClasaRow c = items.get(position);
			if (c != null) 
			{
				TextView TitleTV = (TextView) v.findViewById(R.id.title_LE);
				TextView ArtistTV = (TextView) v.findViewById(R.id.artist_LE);
				TextView TimeTV = (TextView) v.findViewById(R.id.time_LE);
				
				pListRowLayout = (LinearLayout) v.findViewById(R.id.row_layout);
				
				if (TitleTV != null)
				{
					TitleTV.setText("" + c.getTitle());
				}
				
				if (ArtistTV != null)
				{
					ArtistTV.setText("" + c.getArtist());
				}
				
				if (TimeTV != null)
				{
					TimeTV.setText("" + c.getTime());
				}
				
				// The playing row takes the skin's active colour and the others its inactive
				// colour; the colour strings are parsed on every bind.
				if (c.playing){
					TitleTV.setTextColor(Color.parseColor(Tema.c_text_activ));
					ArtistTV.setTextColor(Color.parseColor(Tema.c_text_activ));
					TimeTV.setTextColor(Color.parseColor(Tema.c_text_activ));
				} else { 
					TitleTV.setTextColor(Color.parseColor(Tema.c_text_inactiv));
					ArtistTV.setTextColor(Color.parseColor(Tema.c_text_inactiv));
					TimeTV.setTextColor(Color.parseColor(Tema.c_text_inactiv));
				}
			}
			// pListRowLayout is reassigned for each row; the listeners capture c, this row's
			// entry, so a click plays the id shown in this row.
			pListRowLayout.setOnClickListener(new View.OnClickListener() 
			{
	    		public void onClick(View v) 
	    		{
	    			hapticClick();
	    			Play(c.getId());
	    		}
	    	});
			pListRowLayout.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View arg0) 
				{
		    		AlertDialog.Builder longClickDialog = new AlertDialog.Builder(HitAMP.this);
		    		longClickDialog.setItems(longClickOptions, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) 
			        	{
			        		if (which == 0)
			        		{
			        			Play(c.getId());
			        		}
			  
			        		if (which == 1)
			        		{
			        			// populateList installs a new adapter, which would jump the view
			        			// to the top, so the first visible position is saved and restored
			        			// after the removal and dbman.Shuffle.
			        			int prevPos = playList.getFirstVisiblePosition();
			        			dbman.removeById(c.getId());
			        	    	populateList();
			        	    	dbman.Shuffle();
			        	    	playList.setSelection(prevPos);
			        		}
			        	}
			        });
		    		longClickDialog.show();
		    		
					// The long press is consumed, so the row's click does not also play it.
					return true;
				}
			});
			return v;
		}
		 
	 }
	
	/**
	 * Handles service replies on the main thread, since it backs mMessenger; codes not listed go
	 * to Handler's default.
	 */
	class IncomingHandler extends Handler 
	{
		@Override
	    public void handleMessage(Message msg) 
		{
			// 7 carries the position in arg1 and the length in arg2. 8 refreshes row, info and
			// art. 11 and 12 set the button and Nostalgic's flags. 14 moves the highlight and info.
			switch (msg.what) 
	        {
			    case hitampService.MSG_SEEK_POS:
			    	// Stored for refreshPos, which reads them on its next run.
			    	mediaSeekPos = msg.arg1; 
			    	pSongTime = msg.arg2;
			      break;
			    case hitampService.MSG_SONG_FINISHED:
			    	moveToPlayingEntry();
			    	setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
					setAlbumArt(dbman.getFileFromIdx(dbman.getPlayingId()));
			      break;
			    case hitampService.MSG_CH_PLAY:
			    	btnPlay.setBackgroundResource(Tema.play_btn);
			    	Nostalgic.pause=true;
		    		Nostalgic.stop=true;
			      break;
			    case hitampService.MSG_CH_PAUSE:
			    	btnPlay.setBackgroundResource(Tema.pause_btn);
			    	Nostalgic.pause=false;
		    		Nostalgic.stop=false;
			      break;
			    case hitampService.MSG_MOVE_TO_PLAYING:
			    	moveToPlayingEntry();
			    	setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
			    	break;
			    default:
			      super.handleMessage(msg);
	        }
	    }
	}

	

	/**
	 * Replaced on each startSeekBarRefresh call; removeCallbacks stops it only when given the
	 * current object.
	 */
	private Runnable refreshPos;
    
    /**
     * Each run asks for the position and draws the last reply, so the bar trails the service by up
     * to one period, then reposts itself. Position 250000 with pSongTime 1000 gives 250000 / 10000
     * = 25; pSongTime 0, before any reply, skips the division.
     */
    private void startSeekBarRefresh()
    {
    	refreshPos = new Runnable()
        {
        	public void run()
        	{
          		askSeekPosition();
        		if (pSongTime != 0 )
        		{ 
        			seekBar.setProgress(mediaSeekPos/(pSongTime*10));
        		}
        		handlerSeekBarThread.postDelayed( this, refSpeed );
        	}
        };
    	handlerSeekBarThread.postDelayed(refreshPos, refSpeed);
    }
    
    private void askSeekPosition()
    {
    	// Position requests go out only while bound with a live messenger.
    	if (mIsBound && (messengerToService != null))
    	{
    		sendMessageToService(hitampService.MSG_GET_SEEK_POS);
    	}
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if needed; mIsBound is set at once, and doUnbindService
     * and askSeekPosition test it.
     */
    private void doBindService() {
    	
    	service2 = new Intent(this,hitampService.class);
    	bindService(service2, myServiceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
	private ServiceConnection myServiceConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	        // Wraps the binder and registers this activity's reply messenger, after which position
	        // requests get answers.
	        messengerToService = new Messenger(service);
	        sendMessageToService(hitampService.MSG_REGISTER_CLIENT);
	        mRegClient = true;
	        
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	        // After a lost connection, sendMessageToService drops messages on the null check;
	        // mIsBound stays true.
	        messengerToService = null;
	    }
	};
	
	void doUnbindService() 
	{
	    if(mIsBound) 
	    {
	    	if(myServiceConnection != null)
	    	{
	    		// The unregister message goes out while the connection still exists; unbindService
	    		// throws IllegalArgumentException for a connection that is not registered, which
	    		// is caught and printed.
	    		sendMessageToService(hitampService.MSG_UNREGISTER_CLIENT);
	    		mRegClient = false;
	    	}
	        
	        try
	        {
	        	unbindService(myServiceConnection);
	        } catch (IllegalArgumentException e) {
	        	System.out.println("Unbinding didn't work. little surprise");
	        }
	        // Detach our existing connection.
	        mIsBound = false;
	    }
	}
	
	/**
	 * Wraps the code in a Message with both args 0 and mMessenger as replyTo; without a connection
	 * the message is dropped, and a RemoteException, as from a dead service, is ignored.
	 */
	private void sendMessageToService(int message) 
	{
	    try 
	    {
	        Message msg = Message.obtain(null, message, 0, 0);
	        msg.replyTo = mMessenger;
	        if (messengerToService != null) messengerToService.send(msg);
	    } catch (RemoteException e) {}
	}
	
	/**
	 * Same as the one-argument form, with value in arg1, which carries the seek position.
	 */
	private void sendMessageToService(int message, int value) 
	{

	    try 
	    {
	        Message msg = Message.obtain(null, message, value, 0);
	        msg.replyTo = mMessenger;
	        if (messengerToService != null) messengerToService.send(msg);
	    } catch (RemoteException e) {}
	}
	
	/**
	 * Looks up the playing id's row, scrolls to it and refreshes the row data so the highlight
	 * follows.
	 */
	private void moveToPlayingEntry()
	{
		rowIdx = dbman.getRowFromId(dbman.getPlayingId());
		this.playList.smoothScrollToPosition(rowIdx);
		updateList(rowIdx);
	}
	
	/**
	 * Needs songs and plAdapter from populateList; unlike populateList it keeps the adapter and so
	 * the scroll position.
	 */
	private void updateList(int rowIdx)
	{
		ArrayList <DBHandler.playListEntry> dbplaylist = dbman.getPlayList();
		
	  	if (dbplaylist.size() != 0)
	  	{
	  		for (int i = 0; i < dbplaylist.size(); i++) 
			{
				ClasaRow row = new ClasaRow();
				row.Id = dbplaylist.get(i).id;
				row.Title = dbplaylist.get(i).title;
				row.Artist = dbplaylist.get(i).artist;
				row.Time = dbplaylist.get(i).time;
			    row.Path = dbplaylist.get(i).path;
			    if (dbplaylist.get(i).playing == 1) {
			    	row.playing=true;
			    } else {
			    	row.playing=false;
			    }
			    // set(i) overwrites in place; rows that the add-folder thread inserted after the
			    // list was built are appended.
			    if (i < songs.size()) songs.set(i, row); else songs.add(row);
			}
		}
		plAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Pattern 0, 10, 50 means off 0 ms, on 10 ms, off 50 ms; -1 plays it once without repeating.
	 */
	private void hapticClick()
	{
		Vibrator mVibrator;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(pattern, -1);
	}
	
	/**
	 * Reads the album tag, finds an album_id in the media store by exact album name, and decodes
	 * that album's art from the album-art content URI. When no row matches, null comes back;
	 * albums sharing a name resolve to the first row in artist order.
	 */
	private Bitmap getArtForFile(String fisier)
	{	
		File file = new File(fisier);
		String albumName = "";
		if(file.isFile() && file.canRead())
		{
			try {
				org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(file);
				org.jaudiotagger.tag.Tag tag = f.getTag();
				if(tag != null)
				{
					albumName = tag.getFirst(org.jaudiotagger.tag.FieldKey.ALBUM);
				}
			} catch (CannotReadException e) {
				e.printStackTrace();
	    	} catch (TagException e) {
	    		e.printStackTrace();
	    	} catch (ReadOnlyFileException e) {
	    		e.printStackTrace();
	    	} catch (InvalidAudioFrameException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Bitmap artwork = null;
		// Marker for "no row found", tested after the query.
		int album_id = -1928;
		String[] projection = new String[] { "album_id" };
		String selection = "album=?";
		String[] selectionArgs = new String[] { albumName };
		// managedQuery leaves the cursor to the activity to manage, so it is not closed here.
		Cursor c=managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
		selection, selectionArgs, "artist");
		if(c!=null)
		{
			c.moveToFirst();
			if(c.getCount() > 0)
			{
				album_id=c.getInt(0);
			}
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			if (album_id != -1928) {
				Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
		
				ContentResolver res = this.getContentResolver();
				InputStream in = null;
				try {
					in = res.openInputStream(uri);
				} catch (FileNotFoundException e1) {}
				
				// decodeStream yields null when the data cannot be decoded, and setAlbumArt then
				// shows the bundled image.
				artwork = BitmapFactory.decodeStream(in);
				if (in != null) try { in.close(); } catch (IOException e) {}
			}
		}
		return artwork;
	}
	
	/**
	 * Shows "Artist - Title", or only the title when the artist tag is empty; a path that is not a
	 * readable file, such as "none", leaves the text as it was.
	 */
	private void setInfoWindowData(String fisier)
	{
		File file = new File(fisier);
		if(file.isFile() && file.canRead())
		{ 
			String songArtist = null;
		    String songTitle = null;
		    
		    try {
					org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(file);
		    		org.jaudiotagger.tag.Tag tag = f.getTag();
		    		
		    		if (tag != null)
		    		{
		    			songArtist = tag.getFirst(org.jaudiotagger.tag.FieldKey.ARTIST);
		    			songTitle = tag.getFirst(org.jaudiotagger.tag.FieldKey.TITLE);
		    		}
		    		
		    	} catch (CannotReadException e) {
						e.printStackTrace();
		    	} catch (TagException e) {
		    			e.printStackTrace();
		    	} catch (ReadOnlyFileException e) {
		    			e.printStackTrace();
		    	} catch (InvalidAudioFrameException e) {
		    			e.printStackTrace();
		    	} catch (IOException e) {
					e.printStackTrace();
				}
		    
		    if (songTitle == null || songTitle.equals(""))
			{
		    	songTitle = file.getName().split("\\.mp3")[0].split("\\.ogg")[0].split("\\.wav")[0];
			}
			if (songArtist != null && !songArtist.equals("")) 
			{
				psonginfo.setText(songArtist + " - " + songTitle);
			} else 
			{
				psonginfo.setText(songTitle);
			}
		}
	}
	
	/**
	 * Looks the view up again, then shows the media-store art or the bundled albumart drawable,
	 * keeping the decoded fallback in bitmapImage.
	 */
	public void setAlbumArt(String fisier)
	{
		albumArt = null;
		albumArt = (ImageView) findViewById(R.id.album_art_LE);

		if (getArtForFile(fisier) != null)
		{
			albumArt.setImageBitmap(getArtForFile(fisier));
		} else {
			bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.albumart);
			albumArt.setImageBitmap(bitmapImage);
		}
	}
	
	/**
	 * Applies the current skin to buttons, frames, background and info text; list rows are
	 * coloured in getView and follow the new skin on their next redraw.
	 */
	public void setTema() {
		btnPlay.setBackgroundResource(Tema.play_btn);
		btnStop.setBackgroundResource(Tema.stop_btn);
		btnPrev.setBackgroundResource(Tema.prev_btn);
		btnNext.setBackgroundResource(Tema.next_btn);
		mainLayout.setBackgroundColor(Color.parseColor(Tema.c_background));
		playlistFrame.setBackgroundResource(Tema.playlist_frame);
		albumArtFrame.setBackgroundResource(Tema.albumart_frame);
		btnShf.setBackgroundResource(Tema.shuffle_btn);
		btnRpt.setBackgroundResource(Tema.repeat_btn);
		btnSea.setBackgroundResource(Tema.search_btn);
		playlistButton.setBackgroundResource(Tema.playlist_btn);
		psonginfo.setTextColor(Color.parseColor(Tema.c_songinfo));
		btnFlip.setBackgroundResource(Tema.flip_btn);
	}
}
