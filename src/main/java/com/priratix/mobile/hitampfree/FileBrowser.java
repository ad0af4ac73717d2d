/*
 * Lets the user walk external storage and returns a choice to the calling activity through a
 * result Intent. The "mode" extra decides what is listed and what a tap does. In m3uPicker,
 * tapping an .m3u file returns its path under "m3upath". In audioFilePicker or dirPicker, tapping
 * an .mp3, .wav or .ogg file toggles that path in the DBHandler pick table, and the two buttons
 * return "dirPath". Opening a folder sets currentDirPath and calls populateList, which rebuilds
 * the files list and the adapter from scratch.
 */
package com.priratix.mobile.hitampfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FileBrowser extends Activity {
	
	/** An ArrayList of FileBrowserRows objects used as data source for List-Adapter */
	private ArrayList<FBRowClass> files = null;
	/** String used to store current dir path while traversing */
	private String currentDirPath = Environment.getExternalStorageDirectory().toString();
	/** Used to store mode extra (dirPicker, m3uPicker, audioFilePicker) */
	private String mode;
	/** Reference to layout list */
	private ListView filelist;
	/** References to buttons layout */
	private LinearLayout btnlayout;
	private LinearLayout buttons_layout;
	private Button cancelBtn;
	private Button addSelectedBtn;
	private Button addAllBtn;
	/** Drawables used for files icons */
	private Drawable dirIcon;
	/**
	 * Loaded once in onCreate, so every row of the same type shares one Drawable instance.
	 */
	private Drawable m3uIcon;
	private Drawable mp3Icon;
	private Drawable wavIcon;
	private Drawable oggIcon;
	/** Reference to DB Helper */
	private DBHandler dbman;
	/** Usel for vibratiors */
	private long[] pattern= {0,10,50};
	
	/**
	 * Views, listeners and mode are set up before the mount check, and the icons and filelist are
	 * assigned before populateList, because getFileList and the adapter read all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser);
		Bundle extras = getIntent().getExtras();
		dbman = new DBHandler (this);
		
		/** Referencing layouts and buttons*/
		 btnlayout=(LinearLayout)findViewById(R.id.btnlayout);
		 buttons_layout=(LinearLayout)findViewById(R.id.buttons_layout);
		 cancelBtn=(Button)findViewById(R.id.cancel_button_LE);
		 addSelectedBtn=(Button)findViewById(R.id.add_files_button_LE);
		 addAllBtn=(Button)findViewById(R.id.add_all_button_LE);
		 AdView adView = (AdView)this.findViewById(R.id.adView);
		 AdRequest adRequest = new AdRequest();
		 adView.loadAd(adRequest);
		 /** Setting up buttons OnClick Listeners */
		 cancelBtn.setOnClickListener(cancelButtonFunction);
		 addSelectedBtn.setOnClickListener(addSelectedBtnFunction);
		 addAllBtn.setOnClickListener(addAllButtonFunction);
		// In m3uPicker a single tap on a playlist already returns a result, so the add buttons are
		// hidden; the other modes show them.
		if (extras != null) {
			mode=extras.getString("mode");
			if(mode.equals("m3uPicker"))
			{
				// Starts in the SMP folder when it is a readable, writable directory, and
				// otherwise at the storage root.
				File tempdir=new File(Environment.getExternalStorageDirectory()+"/SMP/");
				if(tempdir.isDirectory()&&tempdir.exists()&&tempdir.canWrite()&&tempdir.canRead())
				{
					currentDirPath=Environment.getExternalStorageDirectory()+"/SMP/";
				}
				else
				{
					currentDirPath=""+Environment.getExternalStorageDirectory();
				}
				buttons_layout.setVisibility(View.GONE);
				btnlayout.setVisibility(View.GONE);
			}
			else
			{
				buttons_layout.setVisibility(View.VISIBLE);
				btnlayout.setVisibility(View.VISIBLE);
			}
		}
		
		// Without mounted storage the activity shows a toast and finishes before any icon or list
		// is loaded.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast toast=Toast.makeText(getApplicationContext(), "SD Card not mounted", Toast.LENGTH_SHORT);
			toast.show();
			this.finish();
		} 
		else
		{
			/** Loading Icons for the list */
			Resources res=this.getResources();
			dirIcon=res.getDrawable(R.drawable.foldericon);
			m3uIcon=res.getDrawable(R.drawable.m3uicon);
			mp3Icon=res.getDrawable(R.drawable.mp3icon);
			oggIcon=res.getDrawable(R.drawable.oggicon);
			wavIcon=res.getDrawable(R.drawable.wavicon);
			
			filelist=(ListView)findViewById(R.id.file_list_LE);
			populateList(currentDirPath);
		}
	}
	/**
	 * Each call builds a new list and a new adapter instead of updating the old one, so every
	 * folder change redraws the whole ListView.
	 */
	public void populateList(String dir)
	{
		files = new ArrayList<FBRowClass>();
		/** Generate adapter, and bind it to the listview*/
		getFileList(dir);
		filelist.setAdapter(new FileBrowserAdapter(this,R.layout.playlistrow, files));
	}
	/**
	 * Appends to files, so the caller must reset that list first. Row order is "..", then sorted
	 * folders, then the files that match the mode.
	 */
	private void getFileList(String dir) {
		/** If sdcard is mounted */
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			File directory = new File(dir);
			FBRowClass fb;
			/** If dir is not root folder, add "up" label */
			if(!dir.equals("/"))
			{
			fb = new FBRowClass();
			fb.setFileName("..");
			fb.setIcon(dirIcon);
			fb.setAbsolutePath(directory.getParent());
			files.add(fb);
			}
			
			// listFiles() returns null for a folder that cannot be listed, which then shows only "..".
			File[] tempFile=directory.listFiles();
			// Arrays.sort orders File objects by path name, which is case-sensitive on Unix-like
			// systems, so "B.mp3" sorts before "a.mp3".
			if(tempFile!=null&&tempFile.length>0)
			{
				/** Instructs array to sort all items */
				Arrays.sort(tempFile);
				/** Add all folders first */
				for (File file : tempFile)
				{
					// Two passes over the same sorted array put every folder ahead of every file.
					// The row made here for a non-directory is simply dropped.
					fb= new FBRowClass();
					if(file.isDirectory())
					{
						fb.setFileName(file.getName());
						fb.setIcon(dirIcon);
						fb.setAbsolutePath(file.getAbsolutePath());
						this.files.add(fb);
					}
				}
				/** Select only files with specific extension */
				for (File file : tempFile)
				{
					fb= new FBRowClass();
					if(mode.equals("m3uPicker"))
					{
						// Lowercasing with Locale.US lets "SONG.M3U" match while avoiding
						// locale-specific case rules such as the Turkish dotted i.
						if(file.getName().toLowerCase(Locale.US).endsWith(".m3u"))
						{
							fb.setFileName(file.getName());
							fb.setIcon(m3uIcon);
							fb.setAbsolutePath(file.getAbsolutePath());
							this.files.add(fb);
						}
					}
					else if(mode.equals("audioFilePicker")||mode.equals("dirPicker"))
					{
						// The three extension checks share one row object, and a name can end with
						// only one of these extensions, so each file adds at most one row.
						if(file.getName().toLowerCase(Locale.US).endsWith(".mp3"))
						{
							fb.setFileName(file.getName());
							fb.setIcon(mp3Icon);
							fb.setAbsolutePath(file.getAbsolutePath());
							this.files.add(fb);
						}
						if(file.getName().toLowerCase(Locale.US).endsWith(".wav"))
						{
							fb.setFileName(file.getName());
							fb.setIcon(wavIcon);
							fb.setAbsolutePath(file.getAbsolutePath());
							this.files.add(fb);
						}
						if(file.getName().toLowerCase(Locale.US).endsWith(".ogg"))
						{
							fb.setFileName(file.getName());
							fb.setIcon(oggIcon);
							fb.setAbsolutePath(file.getAbsolutePath());
							this.files.add(fb);
						}
					}
				}
			}
		} else 
		{
			Toast toast=Toast.makeText(getApplicationContext(), "SD Card not mounted", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/** ArrayAdaptaer used for populating the List View */	
	private class FileBrowserAdapter extends ArrayAdapter<FBRowClass> {

		/**
		 * The same list object that populateList filled when this adapter was created.
		 */
		private ArrayList<FBRowClass> items;

		public FileBrowserAdapter(Context context, int textViewResourceId, ArrayList<FBRowClass> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.filebrowserrow, null);
			}
			final FBRowClass c = items.get(position);
			if (c != null) {
				TextView FileNameTV = (TextView) v.findViewById(R.id.filename_LE);
				ImageView IconIV= (ImageView) v.findViewById(R.id.fileicon_LE);
				final LinearLayout rowLayout =(LinearLayout) v.findViewById(R.id.fb_row_layout);
				
				// Each bind asks DBHandler whether this absolute path is in the pick table.
				if(dbman.isFilePicked(c.getAbsolutePath()))
				{
					rowLayout.setBackgroundResource(R.drawable.selected);
				}
				else
				{
					rowLayout.setBackgroundResource(0);
				}
				
				if (FileNameTV != null) {
					FileNameTV.setText("" + c.getFileName());
				}
				if(IconIV !=null)
				{
					IconIV.setImageDrawable(c.getIcon());
				}
				// Tapping a readable folder, ".." included, opens it. A folder or file that cannot
				// be read shows a toast. Only a readable non-folder reaches the mode-specific
				// action.
				rowLayout.setOnClickListener(new View.OnClickListener() {
		    	    @Override
		    	    public void onClick(View v) 
		    	    {
		    	    	hapticClick();
		    	    	if(mode.equals("m3uPicker"))
						{
							File file=new File(c.getAbsolutePath());
							if(file.isDirectory()&&file.canRead())
							{
								currentDirPath=c.getAbsolutePath();
								populateList(currentDirPath);
							}
							else
							{
								if(!file.canRead())
								{
									Toast.makeText(getApplicationContext(), "You don't have enough permissions to read "+file.getName(),Toast.LENGTH_SHORT).show();
								}
								else
								{
									// Hands the playlist path back to the caller and closes the
									// browser.
									Intent mIntent = new Intent();
									mIntent.putExtra("m3upath", c.getAbsolutePath());
									setResult(RESULT_OK, mIntent);
									finish();
								}
							}
						}
		    	    	else if(mode.equals("audioFilePicker")||mode.equals("dirPicker"))
						{
						File file=new File(c.getAbsolutePath());
						if(file.isDirectory()&&file.canRead())
						{
							currentDirPath=c.getAbsolutePath();
							populateList(currentDirPath);
						}
						else
						{
							if(!file.canRead())
							{
								Toast.makeText(getApplicationContext(), "You don't have enough permissions to read "+file.getName(),Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The stored pick state decides the toggle, and only this row's
								// background changes, so the list is not rebuilt.
								if(dbman.isFilePicked(c.getAbsolutePath()))
								{
									rowLayout.setBackgroundResource(0);
									dbman.removeFromPickTable(c.getAbsolutePath());
								}
								else
								{
									rowLayout.setBackgroundResource(R.drawable.selected);
									dbman.addToFilePickTable(c.getAbsolutePath());
								}
							}	
								
						}
						}
						}});
			}
			return v;
		}

	}
	/**
	 * finish() is called without setResult, so the caller receives RESULT_CANCELED, the Activity
	 * default.
	 */
	private View.OnClickListener cancelButtonFunction=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hapticClick();
			finish();
		}
	};
	/**
	 * Returns the folder currently shown, whatever rows were picked.
	 */
	private View.OnClickListener addAllButtonFunction=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hapticClick();
			Intent mIntent = new Intent();
			mIntent.putExtra("dirPath", currentDirPath);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	};
	/**
	 * Returns the fixed value "no_dir" instead of a path. The chosen files themselves are already
	 * in the DBHandler pick table, written by row taps.
	 */
	private View.OnClickListener addSelectedBtnFunction=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hapticClick();
			Intent mIntent = new Intent();
			mIntent.putExtra("dirPath", "no_dir");
			setResult(RESULT_OK, mIntent);
			finish();
		}
	};
	/** Function used to make haptic feeback */
	private void hapticClick()
	{
		// With the pattern {0,10,50}, vibrate waits 0 ms, buzzes for 10 ms, then pauses 50 ms. The
		// -1 repeat index plays the pattern once.
		Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(pattern,-1);
	}
}
