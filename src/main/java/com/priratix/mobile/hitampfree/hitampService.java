/*
 * Plays audio in an Android service that owns one MediaPlayer and is driven by Messages sent to
 * IncomingHandler through the binder returned from onBind. Clients register a reply Messenger in
 * mClients, and the service pushes button-image changes, seek positions and song-finished notices
 * back to each of them. The current track is not kept here: its id is stored in DBHandler, and
 * startPlaying reads it back, resolves the file path, reads artist and title tags for the ongoing
 * notification, and starts the player. When a track completes, the next id is chosen from
 * DBHandler according to its shuffle and repeat settings. Media-button broadcasts reach the
 * service through RemoteControlReceiver and onStartCommand, and a phone listener pauses playback
 * during calls and resumes it afterwards, all sharing the static isPlaying and isPaused flags.
 */
package com.priratix.mobile.hitampfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class hitampService extends Service {
	/**
	 * Set true in onCreate and false in onDestroy, and exposed through the static isRunning().
	 */
	private static boolean isRunning = false;
	/**
	 * Public static so that the static RemoteControlReceiver can read them; every play/pause
	 * toggle checks isPlaying first and only then flips isPaused.
	 */
	public static boolean isPlaying = false;
	public static boolean isPaused = false;
	
	/**
	 * The only player; it is reset before each new data source and released in onDestroy.
	 */
	private MediaPlayer MPX;
	private DBHandler dbman;
	
	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 21122008; 
	private Notification notification;
	private PendingIntent contentIntent;
	private int icon = R.drawable.n_icon;
	private CharSequence tickerText = "";
	private long when = System.currentTimeMillis();
	/**
	 * Set only when a call pauses playback that was running and not paused, so that a call ending
	 * resumes only what that call paused.
	 */
	private boolean call;
	private RemoteControlReceiver remoteControl = new RemoteControlReceiver();
	private PhoneStateListener phstatelist;

	/**
	 * Track length in whole seconds, for example 215400 ms becomes 215; it is sent as arg2 of
	 * MSG_SEEK_POS.
	 */
	private int pSongTime;
	/**
	 * Reply Messengers from MSG_REGISTER_CLIENT; every broadcast loop walks it from the end so
	 * that removing a dead client at index i does not skip the next one.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Set by MSG_STOP_BTN_PRESSED and cleared by startPlaying; while it is set, completion does
	 * not advance and sendSeekPos reports position 0.
	 */
	private boolean stopPressed = false;
	//  Communication channel commands and status
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_PLAY = 3;	
	static final int MSG_STOP = 4;
	static final int MSG_SEEK_TO = 5;
	static final int MSG_GET_SEEK_POS = 6;
	static final int MSG_SEEK_POS = 7;
	static final int MSG_SONG_FINISHED = 8;
	static final int MSG_PLAY_BTN = 9;
	static final int MSG_STOP_BTN_PRESSED = 10;
	static final int MSG_CH_PLAY = 11;
	static final int MSG_CH_PAUSE = 12;
	static final int MSG_STOP_NO_PAUSE = 13;
	static final int MSG_MOVE_TO_PLAYING = 14;
	static final int MSG_PLAY_FROM_SEARCH = 15;
	
	//  Target we publish for clients to send messages to IncomingHandler.
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	//  Handles incoming messages from clients.
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			// Tells clients to switch to the playing view with MSG_MOVE_TO_PLAYING, then plays
			// whatever id the sender has already stored in DBHandler.
			case MSG_PLAY_FROM_SEARCH:
				sendRebuildList();
				startPlaying();
				break;
			case MSG_PLAY:
				startPlaying();
				break;
			case MSG_STOP:
				stopPlaying();
				break;
			case MSG_SEEK_TO:
				seekTo(msg.arg1);
				break;
			case MSG_GET_SEEK_POS:
				sendSeekPos();
				break;
			// Same toggle as the media-button path: if a track is loaded it flips pause, otherwise
			// it starts the stored id from the beginning.
			case MSG_PLAY_BTN:
				if (isPlaying){
					Pause(!isPaused);
				}
				else {
					isPaused = false;
					startPlaying();
				}
				break;
			// Only the flag and the notification change here; the player is left as it is, and the
			// flag makes the next completion reset the player instead of advancing.
			case MSG_STOP_BTN_PRESSED:
				stopPressed = true;
				mNotificationManager.cancel(NOTIFICATION_ID);
				break;
			case MSG_STOP_NO_PAUSE:
				stopPlayingNoPause();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	/**
	 * Completion listener for MediaPlayer
	 */
	private MediaPlayer.OnCompletionListener afterPlayFct = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			Log.d("hitampdbg","OnCompletion called");
			sendChangeButtonImageToPlay();
			isPlaying = false;
			// Read before any advance so that the next id is looked up relative to the track that
			// just ended.
			int songId = dbman.getPlayingId();
			if (!stopPressed){
				// Every registered client is told the song finished, and clients whose send fails
				// are dropped from the list.
				for (int i = mClients.size()-1; i>=0; i--){
		 			try {
		 				mClients.get(i).send(Message.obtain(null,MSG_SONG_FINISHED,0,0));
					} catch (RemoteException e) {
						mClients.remove(i);
					}
		 		}
				// A -1 from getNextId is treated as an empty playlist: the notification is removed
				// and nothing further is started.
				if (dbman.getNextId(songId) == -1){
					mNotificationManager.cancel(NOTIFICATION_ID);
					return;
				}
				// -3 from the current order's lookup is handled as end of list. With repeat on,
				// playback wraps to row 1 of the shuffled or plain order; otherwise it ends.
				if ((dbman.getShuffle() ? dbman.getNextShfId(songId) : dbman.getNextId(songId)) == -3){
					if (dbman.getRepeat()){
						if (dbman.getShuffle()){
							dbman.setPlayingId(dbman.getIdForShfRow(1));
							startPlaying();
							return;
						}
						else {
							dbman.setPlayingId(dbman.getIdForRow(1));
							startPlaying();
							return;
						}
					}
					else {
						mNotificationManager.cancel(NOTIFICATION_ID);
						return;
					}
				}
				else {
					// For example, with shuffle on, the id returned by getNextShfId is stored as
					// the playing id, and startPlaying reads it back from DBHandler.
					if (dbman.getShuffle()){
						dbman.setPlayingId(dbman.getNextShfId(songId));
						startPlaying();
						return;
					}
					else {
						dbman.setPlayingId(dbman.getNextId(songId));
						startPlaying();
						return;
					}
				}
			}
			else {
				Log.d("hitampdbg","StopPressed");
				// After a stop press, the player is reset and the track does not advance.
				MPX.reset();
			}
		}
	};
	
	/**
	 * Receives broadcasts from headset for pause play stop etc. The system creates it by the name
	 * in the manifest; it hands the key to the service, whose onStartCommand passes it back here.
	 */
	public static class RemoteControlReceiver extends BroadcastReceiver {
		  
		  
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    // Get the intent, verify the action and get the event
		    String intentAction = intent.getAction();
		    if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
		      return;
		    }
		    if (!(context instanceof hitampService)) {
		      // The copied intent keeps the action and the key-event extra, so the second pass
		      // through onReceive, with the service as context, sees the same key.
		      context.startService(new Intent(intent).setClass(context, hitampService.class));
		      return;
		    }
		    hitampService service = (hitampService) context;
		    KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    // After a play/pause the later checks do not match that key code, so one key triggers
		    // one action.
		    if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()) {
		    	if (isPlaying){
		    		service.Pause(!isPaused);
		    	}
		    	else {
		    		isPaused = false;
		    		service.startPlaying();
		    	}
		    }
		    if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
		    	service.stopPlaying();
		    	return;
		    }
		    else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()){
		    	service.playPrev();
		    }
		    else if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()){
		    	service.playNext();
		    }
		  }
		}
	
	//====================================================================================================
	@Override
	public void onCreate() {
		super.onCreate();
		// DBHandler is the shared store for the playing id, the playlist order, the shuffle and
		// repeat flags and the notification text.
		dbman = new DBHandler(this);
		
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
		// Built once here and reused; startPlaying only replaces its text and re-posts it under
		// the same id.
		notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		Intent notificationIntent = new Intent(this, HitAMP.class);
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		// Uses the artist and title last stored by setSongData, so before any track has played it
		// shows whatever the DB already holds.
		CharSequence contentText = dbman.getSongDataForNotificationService()[0]+" - "+dbman.getSongDataForNotificationService()[1];
		
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		
		MPX = new MediaPlayer();
		// Attaching the listener here is what makes playback advance automatically from one track
		// to the next.
		MPX.setOnCompletionListener(afterPlayFct);
		isRunning = true;
		
		AudioManager amanager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Registered by component name; onDestroy unregisters an equal ComponentName.
		amanager.registerMediaButtonEventReceiver(new ComponentName(this, 
		    RemoteControlReceiver.class));
		
		TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		phstatelist = new PhoneStateListener(){
		  @Override
		  public void onCallStateChanged(int state, String charSeq){
		    // Any non-idle state, ringing or off-hook, pauses only running playback that is not
		    // paused; for example, a call arriving while paused leaves call false, so going idle
		    // again does nothing.
		    if(state!=TelephonyManager.CALL_STATE_IDLE){
		      // Call in progress, so pause playback.
		      if(isPlaying && !isPaused){
		    	  Pause(true);
		    	  call = true;
		      }
		    }
		    if(state==TelephonyManager.CALL_STATE_IDLE && call){
		      Pause(false);
		      call = false;
		    }
		  }
		};
		telman.listen(phstatelist, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Uses the same id as later notify and cancel calls, so those update or remove this same
		// foreground notification.
		startForeground(NOTIFICATION_ID, notification);
	}
	//====================================================================================================
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes onCreate's registrations so the media-button receiver and phone listener do not
		// outlive the service.
		AudioManager amanager = (AudioManager) getSystemService(AUDIO_SERVICE);
		amanager.unregisterMediaButtonEventReceiver(new ComponentName(this, 
		    RemoteControlReceiver.class));
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phstatelist, PhoneStateListener.LISTEN_NONE);
		mNotificationManager.cancel(NOTIFICATION_ID);
		isRunning = false;
		// After release the player cannot be used again, so no message should reach startPlaying
		// after this point.
		MPX.release();
		stopForeground(true);
	}
	//====================================================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Sticky: if the system kills the service, it is restarted without the original intent.
	    // A media button handed on by RemoteControlReceiver arrives here.
	    if (intent != null) remoteControl.onReceive(this, intent);
	    return START_STICKY; // run until explicitly stopped.
	}
	//====================================================================================================
	private void startPlaying() {
		// Cleared first so that the coming completion advances to the next track again.
		stopPressed = false;
		// MediaPlayer accepts setDataSource only in its idle state, which reset restores from
		// whatever state the last track left.
		this.MPX.reset();
		String pPath = dbman.getFileFromIdx(dbman.getPlayingId());
		
		// Called before the existence check; setSongData does its own isFile and canRead test and
		// stores nothing if the file fails it.
		setSongData(pPath);
		
		File tfile = new File(pPath);
		// If the file is missing, nothing is played, the flags are left unchanged and no message
		// is sent to clients.
		if (tfile.exists()){
			try {
				this.MPX.setDataSource(pPath);
				// Set as soon as the data source is accepted; a failed prepare stops again.
				isPlaying = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// A failed setDataSource also ends up here, since prepare then throws
				// IllegalStateException; stopPlaying resets the player and turns client buttons
				// back to play.
				this.MPX.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				stopPlaying();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				stopPlaying();
				return;
			}
			sendChangeButtonImageToPause();
			this.MPX.start();
			isPaused = false;
			
			Context context = getApplicationContext();
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			CharSequence contentText = dbman.getSongDataForNotificationService()[0]+" - "+dbman.getSongDataForNotificationService()[1];
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, notification);
			
			// Integer division drops the milliseconds, for example 59999 ms gives 59.
			pSongTime = this.MPX.getDuration()/1000;
			// The duration and path stored here, together with the playing flag, are what
			// DBHandler keeps for the current track.
			dbman.setPSongData(pSongTime, pPath);
			dbman.setPlaying(true);
		}
	}
	//====================================================================================================
	private void stopPlaying() {
			isPlaying = false;
			this.MPX.reset();
			Log.d("hitdebug","MPX.reset exec.");
			dbman.setPlaying(false);
			sendChangeButtonImageToPlay();
	}	
	//====================================================================================================
	private void stopPlayingNoPause() {
		isPlaying = false;
		this.MPX.reset();
		dbman.setPlaying(false);
	}
	//====================================================================================================
	public static boolean isRunning(){
    	return isRunning;
    }
    public static boolean isPlaying(){
    	return isPlaying;
    }
    //====================================================================================================
    private void seekTo(int msec){
    	// msec comes from the client's msg.arg1 and is passed through as milliseconds, with no
    	// range check here.
    	this.MPX.seekTo(msec);
    }
    //====================================================================================================
    private void Pause(boolean pause){
    	// True pauses and false resumes with start; both branches update the client button image
    	// and isPaused together.
    	if (pause){
    		this.MPX.pause();
    		sendChangeButtonImageToPlay();
    		isPaused = true;
    	}
    	else {
    		this.MPX.start();
    		sendChangeButtonImageToPause();
    		isPaused = false;
    	}
    }
    //====================================================================================================
	private void playNext(){
		int nextId;
		if (dbman.getShuffle()){
			nextId = dbman.getNextShfId(dbman.getPlayingId());
		}
		else {
			nextId = dbman.getNextId(dbman.getPlayingId());
		}
		
		if (nextId == -3){
			if (dbman.getRepeat()){
				if (dbman.getShuffle()){
					Play(dbman.getIdForShfRow(1));
				}
				else {
					Play(dbman.getIdForRow(1));
				}
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.endOfPlayList, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else if (nextId == -1){
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			return;
		}
		else {
			stopPlayingNoPause();
			Play(nextId);
		}
		
	}
	//====================================================================================================
	private void playPrev(){
		int prevId;
		if (dbman.getShuffle()){
			prevId = dbman.getPrevShfId(dbman.getPlayingId());
		}
		else {
			prevId = dbman.getPrevId(dbman.getPlayingId());
		}
		
		if (prevId == -2){	//->start of list
			if (dbman.getRepeat()){
				if (dbman.getShuffle()){
					Play(dbman.getIdForShfRow(dbman.getLastRow()));
				}
				else {
					Play(dbman.getIdForRow(dbman.getLastRow()));
				}
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.startOfPlayList, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else if (prevId == -1){
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			return;
		}
		else {
			stopPlayingNoPause();
			Play(prevId);
		}
	}
	//====================================================================================================
	private void Play(int id){
		System.gc();
		// Stored before the check so that playNext, which reads the playing id, steps past a
		// "none" entry; a run of such entries is skipped one by one.
		dbman.setPlayingId(id);
		if (dbman.getFileFromIdx(id).equals("none")){
			playNext();
		}
		else{
			startPlaying();
		}
	}
	//====================================================================================================
	private void sendSeekPos()
	 {
		 	// arg1 is the player position in milliseconds and arg2 the duration in seconds, so
		 	// clients must convert one of them before comparing.
		 	for (int i = mClients.size()-1; i>=0; i--){
		 		try {
		 			if (!stopPressed)mClients.get(i).send(Message.obtain(null,MSG_SEEK_POS,this.MPX.getCurrentPosition(),pSongTime));
		 			else mClients.get(i).send(Message.obtain(null,MSG_SEEK_POS,0,pSongTime));
		 		} catch (RemoteException e) {
		 			mClients.remove(i);
		 		}
		 	}
	 }
	//====================================================================================================
	private void sendChangeButtonImageToPlay(){
		// Tells every client to show the play image, dropping any whose send fails.
		for (int i = mClients.size()-1; i>=0; i--){
	 		try {
	 			mClients.get(i).send(Message.obtain(null,MSG_CH_PLAY,0,0));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	//====================================================================================================
	private void sendChangeButtonImageToPause(){
		// Tells every client to show the pause image, dropping any whose send fails.
		for (int i = mClients.size()-1; i>=0; i--){
	 		try {
	 			mClients.get(i).send(Message.obtain(null,MSG_CH_PAUSE,0,0));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	//====================================================================================================
	private void sendRebuildList(){
		// Sends MSG_MOVE_TO_PLAYING to every client, dropping any whose send fails.
		for (int i = mClients.size()-1; i>=0; i--){
	 		try {
	 			mClients.get(i).send(Message.obtain(null,MSG_MOVE_TO_PLAYING,0,0));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	//====================================================================================================
	public void setSongData(String path) {
		File tfile = new File(path);
		if (tfile.isFile() && tfile.canRead()){
			AudioFile f;
			String artist = null;
			String title = null;
			try {
				// Any jaudiotagger failure is only logged and leaves artist and title null, so the
				// fallbacks below apply.
				f = AudioFileIO.read(tfile);
				Tag tag = f.getTag();
				if (tag != null){
					artist = tag.getFirst(FieldKey.ARTIST);
					title = tag.getFirst(FieldKey.TITLE);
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
			if (title == null || title.equals("")){
				// Fallback title is the file name with the extension cut off, e.g. "song.mp3"
				// becomes "song".
				title = tfile.getName().split("\\.mp3")[0].split("\\.ogg")[0].split("\\.wav")[0];
			}
			if (artist == null || artist.equals("")){
				artist = "Unknown artist";
			}
			// Read back by startPlaying and onCreate for the notification text.
			dbman.setSongDataForNotificationService(artist, title);
		}
	}

}
