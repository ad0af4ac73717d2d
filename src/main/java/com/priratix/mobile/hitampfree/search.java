/*
 * Lists the playlist loaded once from DBHandler and narrows it, on every keystroke, to entries
 * whose title or artist contains the typed text, ignoring case. At creation the activity binds to
 * hitampService and registers its own Messenger as a client. Tapping a row stores that entry's id
 * as the playing id in DBHandler, sends MSG_STOP and then MSG_PLAY_FROM_SEARCH, and closes the
 * screen. Messages the service sends back are accepted and ignored.
 */
package com.priratix.mobile.hitampfree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class search extends Activity{
	
	
	private EditText searchbox;
	private ListView searchlist;
	/**
	 * The rows currently shown; it is cleared and refilled on each text change and handed to each
	 * new adapter.
	 */
	private ArrayList<ClasaRow> songs = null;
	private PlayListAdapter plAdapter;
	private Button searchcancel;
	/**
	 * The full playlist, read once in onCreate, so changes made while this screen is open are not
	 * seen.
	 */
	private ArrayList<DBHandler.playListEntry> dbplaylist = new ArrayList<DBHandler.playListEntry>();
	private DBHandler dbman;
	/**
	 * Guards doUnbindService so that unbindService is called at most once per bind.
	 */
	private boolean mIsBound;
	private Intent service2;
	private Messenger messengerToService = null;
	/**
	 * Reply target sent with every message so the service can add this activity to its client
	 * list.
	 */
	private Messenger mMessenger;
	//  Communication channel commands and status
	static final int MSG_PLAY = 3;	
	static final int MSG_STOP = 4;
	/**
	 * Must equal hitampService.MSG_PLAY_FROM_SEARCH (15). The service matches the raw number.
	 */
	static final int MSG_PLAY_FROM_SEARCH = 15;
	
	/**
	 * Order matters: the playlist must be loaded before the text listener and the initial fill use
	 * it, and the views must exist before filter sets the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		
		dbman = new DBHandler(this);
		
		mMessenger = new Messenger(new IncomingHandler());
		
		songs = new ArrayList<ClasaRow>();
		dbplaylist = dbman.getPlayList();

		searchbox = (EditText) findViewById(R.id.searchbox);
		searchlist = (ListView) findViewById(R.id.searchlist);
		searchcancel = (Button) findViewById(R.id.searchcancel);
		
		searchcancel.setOnClickListener(searchCancel);

		searchbox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				songs.clear();
				if (dbplaylist.size() != 0){
					for (int i = 0; i < dbplaylist.size(); i++){
						if (dbplaylist.get(i).title.toLowerCase()
								.contains(searchbox.getText().toString().toLowerCase())
								||
								dbplaylist.get(i).artist.toLowerCase()
								.contains(searchbox.getText().toString().toLowerCase())
								){
							ClasaRow row = new ClasaRow();
							row.Id = dbplaylist.get(i).id;
							row.Title = dbplaylist.get(i).title;
							row.Artist = dbplaylist.get(i).artist;
							row.Time = dbplaylist.get(i).time;
							row.Path = dbplaylist.get(i).path;
							songs.add(row);
						}
					}
				}
				else {
					// With an empty playlist this toast appears on every keystroke.
					Toast.makeText(getApplicationContext(), "Playlist empty", Toast.LENGTH_SHORT).show();
				}
				// A new adapter is built and set each time instead of notifying the old one of the
				// change.
				filter();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Same rows an empty query would produce, so the screen opens showing the whole playlist.
		if (dbplaylist.size() != 0){
			for (int i = 0; i < dbplaylist.size(); i++){
				ClasaRow row = new ClasaRow();
				row.Id = dbplaylist.get(i).id;
				row.Title = dbplaylist.get(i).title;
				row.Artist = dbplaylist.get(i).artist;
				row.Time = dbplaylist.get(i).time;
				row.Path = dbplaylist.get(i).path;
				songs.add(row);
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "Playlist empty", Toast.LENGTH_SHORT).show();
		}
		doBindService();
		filter();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}
	private void filter(){
		// The adapter keeps a reference to songs itself, so the list shown is this activity's
		// list.
		plAdapter = new PlayListAdapter(this, R.layout.playlistrow, songs);
		searchlist.setAdapter(plAdapter);
	}
	//	Cancel Search btn
	private View.OnClickListener searchCancel = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	//=====================================================function for binding===========================================================
	private void doBindService() {
		
		service2 = new Intent(this,hitampService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, which runs its onCreate and
		// posts its foreground notification.
		bindService(service2, myServiceConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}
	//=====================================================================================================================================
	private ServiceConnection myServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Registering right away lets service broadcasts reach IncomingHandler for as long as
			// the activity is bound.
			messengerToService = new Messenger(service);
			sendMessageToService(hitampService.MSG_REGISTER_CLIENT);
		}
	    public void onServiceDisconnected(ComponentName className) {
	    	// Clearing it makes later sends silently do nothing instead of using a dead binder.
	    	messengerToService = null;
	    }
	};
	//=====================================================================================================================================
	void doUnbindService() {
	    if (mIsBound) {
	        if (messengerToService != null) {
	            // Sent only if the connection has arrived. Before that, messengerToService is null.
	            sendMessageToService(hitampService.MSG_UNREGISTER_CLIENT);
	        }
	       // Detach our existing connection.
	        unbindService(myServiceConnection);
	        mIsBound = false;
	    }
	}
	//=====================================================================================================================================
	private void sendMessageToService(int message) {
   	 try {
            // Both args are 0; the service reads only what and replyTo for these commands.
            Message msg = Message.obtain(null, message, 0, 0);
            msg.replyTo = mMessenger;
            // Before the connection arrives, or after it is lost, nothing is sent and no error is
            // raised.
            if (messengerToService != null) messengerToService.send(msg);
        } catch (RemoteException e) {
            // There is no service
        }
	}
	//=============================================================================================================
	    // Handler of incoming messages from the service.
	    class IncomingHandler extends Handler {
	        @Override
	        public void handleMessage(Message msg) {
	            // The four service notices are consumed and dropped, since this screen shows no
	            // playback state; anything else goes to the default handling.
	            switch (msg.what) {
	            case hitampService.MSG_SONG_FINISHED:
	            	break;
	            case hitampService.MSG_SEEK_POS:
	            	break;
	            case hitampService.MSG_CH_PLAY:
	            	break;
	            case hitampService.MSG_CH_PAUSE:
	            	break;
	            default:
	                super.handleMessage(msg);
	            }
	        }
	    }
	private class PlayListAdapter extends ArrayAdapter<ClasaRow> {
		 
		/**
		 * The same list object as songs, so items.get(position) reads the current filtered rows.
		 */
		private ArrayList<ClasaRow> items;
		private LinearLayout pListRowLayout;
		
        public PlayListAdapter(Context context, int textViewResourceId, ArrayList<ClasaRow> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row view is reused; a new one is inflated only when the list has none
                // to offer.
                if (v == null) {
                	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.playlistrow, null);
                }
                final ClasaRow c = items.get(position);
                if (c != null) {
                	TextView TitleTV = (TextView) v.findViewById(R.id.title_LE);
                	TextView ArtistTV = (TextView) v.findViewById(R.id.artist_LE);
                	pListRowLayout = (LinearLayout) v.findViewById(R.id.row_layout);
                	if (TitleTV != null) {
                		TitleTV.setText(""+c.getTitle());
                	}
                	if(ArtistTV != null){
                		ArtistTV.setText(""+c.getArtist());
                	}
                }
                // Set on every getView call, so a recycled row's listener is replaced and a tap
                // always plays the entry now at that position.
                pListRowLayout.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                		// The playing id is written to the shared DB before messaging. The service
                		// reads it from there when MSG_PLAY_FROM_SEARCH arrives, after MSG_STOP
                		// has been handled in order.
                		dbman.setPlayingId(c.getId());
                		sendMessageToService(MSG_STOP);
                		sendMessageToService(MSG_PLAY_FROM_SEARCH);
    					// Closing here triggers onDestroy, which unregisters this client and
    					// unbinds after the two commands have been sent.
    					finish();
                	}
                });
                return v;
        }
    }
	
}
