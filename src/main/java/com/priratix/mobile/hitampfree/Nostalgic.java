/*
 * Shows a cassette-tape player screen drawn on a SurfaceView and drives a background playback
 * service through Messenger messages. Playlist state is kept in DBHandler: the current row,
 * shuffle, repeat and the saved cassette. Play, Next and Prev read that state, update the current
 * row, then tell the service to play or stop. Two main-thread Handler loops do the periodic work:
 * one runs every second, asks for the seek position and recomputes overall progress; the other
 * redraws the reels every 20 ms, with their speed and tape size following that progress. Service
 * replies set the static pause and stop flags that freeze the reels, and touches on the drawn
 * reels map to next, previous, play and stop.
 */
package com.priratix.mobile.hitampfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class Nostalgic extends Activity {

	private static Intent svc;
	private static Intent service2;

	/**
	 * Set as soon as bindService is asked, before onServiceConnected runs, so it does not mean a
	 * live connection.
	 */
	private boolean mIsBound;
	private Messenger messengerToService = null;
	private boolean mRegClient;
	/**
	 * Reply channel passed as replyTo on every outgoing message; static, so the instance created
	 * by the latest onCreate receives the replies.
	 */
	private static Messenger mMessenger;

	private DBHandler dbman;
	
	/**
	 * Read by updateDisplay on every frame; while either flag is true the reel angles stop
	 * advancing.
	 */
	public static boolean stop = false;
	public static boolean pause = false;
	
	private String artist;
	private String titlu;
	private String durata;
	/**
	 * Overall playlist progress from 0 to 100, written by getData and passed to updateDisplay,
	 * where it sets reel speed and tape radius.
	 */
	private int procentTotal;
	private NostalgicView myNostalgicView;
	private boolean landscape;
	/**
	 * Reel angles in degrees, advanced each frame while playing and reset once they reach 360.
	 */
	private float uRMB;
	private float uRMA;
	private float uRm;
	private Bitmap caseta;
	/**
	 * Order matches the stored cassette values 1 to 5, so list index = stored value - 1.
	 */
	private String[] caseteItems = {"Clear", "Transparent", "Smooth", "Nostalgia", "White"};
	private AdView adView;

	private Handler handlerSeekBarThread;
	private Runnable refreshPos;
	private int mediaSeekPos;
	/**
	 * Set when repeat wraps to row 1 and cleared when a file plays, so a list of missing files wraps
	 * once.
	 */
	private boolean wrapped;

	/**
	 * Vibrator timing array of delay, vibrate and pause in milliseconds, played once.
	 */
	private static final long[] pattern = {0, 10, 50};

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 0 to 3 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.About).setIcon(R.drawable.hitampicon); 
		menu.add(0, 1, 1, R.string.PlaylistView).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 2, 2, R.string.ChangeCassette).setIcon(R.drawable.cas_menu);
		menu.add(0, 3, 3, R.string.Exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch(item.getItemId())
		{		
		case 0:
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.about);
			dialog.setTitle(R.string.About);
			dialog.setCancelable(true);
			Button closeDiag = (Button) dialog.findViewById(R.id.Button01);
			closeDiag.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		case 1:
			// Storing false makes later onCreate calls open the playlist screen first; this screen
			// then closes.
			dbman.setNostalgicView(false);
			Intent nostalgic = new Intent(this,HitAMP.class);
			startActivity(nostalgic);
			finish();
			break;	
		case 2:
			AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
			dialogBuild.setTitle(R.string.SelectCasette);
			dialogBuild.setPositiveButton(R.string.Done, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// The stored cassette value is 1-based, hence the -1 to preselect the matching row.
			// Picking a row decodes the portrait or landscape bitmap into caseta, which the next
			// frame draws, and saves the value.
			dialogBuild.setSingleChoiceItems(caseteItems, (dbman.getCaseta()-1), new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int item) 
				{
					if (item == 0)
					{
						caseta=null;

						if (landscape) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_1_l);
						else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_1);

						dbman.setCaseta(1);
					}
					if (item == 1)
					{
						caseta=null;
						
						if (landscape) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_2_l);
						else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_2);

						dbman.setCaseta(2);
					}
					if (item == 2)
					{
						caseta=null;
						if (landscape) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_3_l);
						else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_3);
						
						dbman.setCaseta(3);
					}
					if (item == 3)
					{
						caseta=null;
						if (landscape) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_4_l);
						else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_4);
						
						dbman.setCaseta(4);
					}
					if (item == 4)
					{
						caseta=null;
						if (landscape) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_5_l);
						else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_5);

						dbman.setCaseta(5);
					}
				}
					});
			dialogBuild.show();
			break;
		case 3:
			// Exit tells the service to stop, stops it, then runs Stop so the seek callbacks and
			// stop flag are cleared too.
			finish();
			sendMessageToService(hitampService.MSG_STOP_BTN_PRESSED);
			stopService(new Intent(Nostalgic.this, hitampService.class));
			Stop();
			break;
		default:
			retval = false;
		}

		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		myNostalgicView = new NostalgicView(this);
		
		// The ad bar is added to the RelativeLayout after the surface wrapper, so it sits on top
		// of the drawing.
		RelativeLayout rl = new RelativeLayout(this);
		
		LinearLayout lc = new LinearLayout(this);
		LinearLayout la = new LinearLayout(this);
		
		LinearLayout.LayoutParams layParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		la.setGravity(Gravity.CENTER_HORIZONTAL);
		la.setLayoutParams(layParam);
		
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 480, 75);
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    
	    la.addView(adView, layoutParams);
	    lc.addView(myNostalgicView);
	    rl.addView(lc);
	    rl.addView(la);
	    setContentView(rl);
		
		
		dbman  = new DBHandler(this);

		// If the saved view flag says the playlist screen, that screen is opened over this one.
		if (!dbman.isNostalgicView()) {
			Intent nostalgic = new Intent(this,HitAMP.class);
			startActivityForResult(nostalgic, 0);
		}
		
		// Created before binding so the register message sent from onServiceConnected already
		// carries a replyTo.
		mMessenger = new Messenger(new IncomingHandler());
		handlerSeekBarThread=new Handler();

		svc=new Intent(this, hitampService.class);
		
		isPlaylistEmpty();

		// Started before binding, so under Android's rules the service keeps running after this
		// activity unbinds, until stopService.
		startService(svc);

		doBindService();

		setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));

		// The loops start here and are restarted by surfaceCreated, which removes pending posts
		// first so only one copy of each runs.
		graphicHandler.post(updateGraphic);
		dataRetrievalHandler.post(getData);
	}

	@Override
	public void onDestroy() {	
		super.onDestroy();
		// Unbinds whenever a bind was asked for, also before onServiceConnected has run.
		if (mIsBound == true) doUnbindService();
		handlerSeekBarThread.removeCallbacks(refreshPos);
		System.gc();
	}

	/**
	 * Returns true when the playlist has rows. With zero rows it shows a toast and returns false.
	 */
	private boolean isPlaylistEmpty()
	{
		boolean retval=true;
		if (dbman.getPlayList().size()!=0)
			retval=true;
		else
		{
			retval=false;
			Toast.makeText(getApplicationContext(), R.string.playlistEmpty, Toast.LENGTH_SHORT).show();
		}

		return retval;
	}

	private void stopFct()
	{
		hapticClick();
		handlerSeekBarThread.removeCallbacks(refreshPos);
		sendMessageToService(hitampService.MSG_STOP_BTN_PRESSED);

		Stop();

	}

	private void nextFct()
	{
		hapticClick();
		Next();
	}

	private void prevFct()
	{
		hapticClick();
		Prev();
	}

	/**
	 * The playing id is stored first because Next, playFile and setInfoWindowData all read it back
	 * from dbman. A row whose file is "none" is skipped by moving on with Next.
	 */
	private void Play(int id)
	{
		System.gc();
		dbman.setPlayingId(id);
		stop=false;

		if (dbman.getFileFromIdx(id).equals("none"))
			Next();
		else
		{
			playFile(dbman.getFileFromIdx(id));
			handlerSeekBarThread=new Handler();

			mediaSeekPos=0;
		}
		
		setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));

	}

	/**
	 * A path that does not exist also skips to Next. That can chain through several rows until one
	 * exists or playNext reaches the end of the list.
	 */
	private void playFile(String path)
	{
		File f1 = new File(path);

		// check if stream is local
		if (f1.exists())
		{
			wrapped=false;
			// Only a signal is sent; the service works out which file to play from the shared
			// playing id.
			sendMessageToService(hitampService.MSG_PLAY);
			setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));

		}
		else Next();
	}

	private void Next()
	{
		if (dbman.isPlayListEmpty())
		{
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
		}
		else
		{
			playNext();
		}
	}

	private void Prev()
	{
		if (dbman.isPlayListEmpty())
			Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
		else
		{
			playPrev();
		}

	}

	/**
	 * Shuffle picks the next id from the shuffled order, otherwise from the plain row order; both
	 * start from the current playing id. The result is either a real id or the markers -3 and -1.
	 */
	private void playNext()
	{
		int nextId;

		if (dbman.getShuffle()) nextId=dbman.getNextShfId(dbman.getPlayingId());
		else nextId=dbman.getNextId(dbman.getPlayingId());

		// -3 marks the end of the list; with repeat on, playback restarts at row 1 of the current
		// order, once until a file plays.
		if (nextId==-3)
		{
			if (dbman.getRepeat() && !wrapped)
			{
				wrapped=true;
				if (dbman.getShuffle()) Play(dbman.getIdForShfRow(1));
				else Play(dbman.getIdForRow(1));
			}
			else
			{
				wrapped=false;
				Toast.makeText(getApplicationContext(), R.string.endOfPlayList, Toast.LENGTH_SHORT).show();
			}
		}
		else
			if (nextId==-1)
				Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			else
			{
				// The current track is stopped without pausing before the new id is played.
				StopNoPause();
				Play(nextId);

			}

	}

	private void playPrev()
	{
		int prevId;

		if (dbman.getShuffle()) prevId=dbman.getPrevShfId(dbman.getPlayingId());
		else prevId=dbman.getPrevId(dbman.getPlayingId());

		// -2 marks the start of the list; with repeat on, playback jumps to the last row of the
		// current order. Here there is no wrapped flag, so each press wraps.
		if (prevId==-2)
		{
			if (dbman.getRepeat())
				if (dbman.getShuffle()) Play(dbman.getIdForShfRow(dbman.getLastRow()));
				else Play(dbman.getIdForRow(dbman.getLastRow()));

			else Toast.makeText(getApplicationContext(), R.string.startOfPlayList, Toast.LENGTH_SHORT).show();
		}

		else
			if (prevId==-1)
				Toast.makeText(getApplicationContext(), R.string.emptyPlaylist, Toast.LENGTH_SHORT).show();
			else
			{
				StopNoPause();
				Play(prevId);
			}
	}
	
	private void Stop()
	{
		handlerSeekBarThread.removeCallbacks(refreshPos);
		// Sets the stop flag read by updateDisplay, so the reels stop turning.
		stop=true;
		sendMessageToService(hitampService.MSG_STOP);

	}

	private void StopNoPause()
	{
		sendMessageToService(hitampService.MSG_STOP_NO_PAUSE);
	}
	
	// handles replies sent back by the playback service
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			// MSG_CH_PLAY sets pause and MSG_CH_PAUSE clears both flags; updateDisplay turns the
			// reels only while both are false.
			case hitampService.MSG_CH_PLAY:
				pause=true;
				break;
			case hitampService.MSG_CH_PAUSE:
				pause=false;
				stop=false;
				break;
			case hitampService.MSG_SEEK_POS:
				// The position arrives in arg1 and is used by the next getData run.
				mediaSeekPos = msg.arg1;
				break;
			case hitampService.MSG_SONG_FINISHED:
				setInfoWindowData(dbman.getFileFromIdx(dbman.getPlayingId()));
				break;
				
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void askSeekPosition() 
	{
		// Seek requests are sent only once bound and connected.
		if ((mIsBound==true) && (messengerToService!=null))
		{
			sendMessageToService(hitampService.MSG_GET_SEEK_POS);
		}
	}

	private void doBindService() 
	{
		service2=new Intent(this, hitampService.class);
		bindService(service2, myServiceConnection, BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * The unregister message is lost silently if the connection never came up, since
	 * sendMessageToService drops it with no messenger.
	 */
	void doUnbindService() 
	{
		if (mIsBound) 
		{
			if (myServiceConnection != null)
			{
				sendMessageToService(hitampService.MSG_UNREGISTER_CLIENT);
				mRegClient = false;
			}
			unbindService(myServiceConnection);
			mIsBound = false;
		}
	}

	private ServiceConnection myServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Registering here, with replyTo set, is what lets the service send MSG_CH_PLAY,
			// MSG_SEEK_POS and the other replies.
			messengerToService = new Messenger(service);
			sendMessageToService(hitampService.MSG_REGISTER_CLIENT);
			mRegClient = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// With the messenger null, later messages are dropped and askSeekPosition sends
			// nothing.
			messengerToService = null;
		}
	};

	final Handler dataRetrievalHandler = new Handler();

	// every second: asks the service for the seek position and updates the overall playlist progress
	Runnable getData = new Runnable() 
	{
		public void run() 
		{
			int oProcTotal = procentTotal;
			// Reposted before the work, so the one-second loop keeps running even when a step
			// below returns early.
			dataRetrievalHandler.postDelayed(this, 1000);

			askSeekPosition();
			double pls = dbman.getLastRow();
			double crt = dbman.getPlayingId();
			double urcrt = mediaSeekPos/(dbman.getPSongTTime()*10);
			// Progress is the current id as a share of the last row plus the in-song part scaled
			// down by the row count. Example: last row 10, playing id 4 and urcrt 0 give 40. A
			// result above 100 keeps the previous value.
			procentTotal =(int) (((crt/pls)*100) + (urcrt/pls));
			if (procentTotal > 100) procentTotal = oProcTotal;
			}
	};

	private void sendMessageToService(int signal) 
	{
		try
		{
			// Both int arguments are 0; only the what code carries meaning.
			Message msg = Message.obtain(null, signal, 0, 0);
			// replyTo lets the service answer through IncomingHandler; with no connection, or on a
			// RemoteException, the message is lost.
			msg.replyTo = mMessenger;
			if (messengerToService != null) messengerToService.send(msg);
		} 
		catch (RemoteException e) {}
	}


	private void hapticClick() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// -1 plays the pattern once without repeating.
		vibrator.vibrate(pattern, -1);

		}

	private void setInfoWindowData(String path)
	{
		File f1 = new File(path);
		
		// For a path that is not a readable regular file, the previous artist and title stay on
		// screen.
		if (f1.isFile() && f1.canRead()) {
			
			// Cleared first so a tag read that throws falls through to the file-name fallback
			// below.
			artist = null;
			titlu = null;

			try {
				AudioFile af = AudioFileIO.read(f1);
				
				Tag tag = af.getTag();
				if (tag != null)
				{
					artist = tag.getFirst(FieldKey.ARTIST);
					titlu = tag.getFirst(FieldKey.TITLE);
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
			// With no title tag the file name is used, cut at the first extension.
			if (titlu==null || titlu.equals(""))
				titlu = f1.getName().split("\\.mp3")[0].split("\\.ogg")[0].split("\\.wav")[0];
			
			// A single space is stored instead of an empty string, so the artist line is drawn as
			// blank text.
			if (artist==null || artist.equals("") )
				artist=" ";

		}



	}

	final Handler graphicHandler = new Handler();

	Runnable updateGraphic = new Runnable()
	{
		public void run() 
		{
			// 20 ms between frames gives about 50 redraws a second; the repost comes before
			// drawing.
			graphicHandler.postDelayed(this, 20);
			myNostalgicView.updateDisplay(artist, titlu,durata,procentTotal);
		}
	};


	/**
	 * Draws the cassette and keeps the hit boxes for touch; sizes come from init, and bitmaps and
	 * paints exist only between surfaceCreated and surfaceDestroyed.
	 */
	class NostalgicView extends SurfaceView implements SurfaceHolder.Callback 
	{
		private boolean hassurface=false;

		private Bitmap rolaMica;
		private Bitmap rolaMare;
		private Paint clearPaint = new Paint();
		private Paint tapePaint = new Paint();
		private Paint writePaint = new Paint();
		
		private Rect rectRolaMicaA,rectRolaMicaB,rectRolaMareA,rectRolaMareB;

		private SurfaceHolder myHolder;
		private Canvas myCanvas;

		/**
		 * Pixel bounds filled by init. RM fields are the large reels, Rm fields the small ones,
		 * and A and B are the first and second reel.
		 */
		private int maxY, minY, maxX, minX, maxXRMA, maxYRMA, minXRMA, minYRMA, minXRMB, minYRMB, maxXRMB, maxYRMB,
		minXRmA, minYRmA, minXRmB, minYRmB, maxXRmA, maxYRmA, maxXRmB, maxYRmB,pozaY,pozaX,tX,tY;
		
		private Rect rectCaseta;

		/**
		 * Scale factor from the layout units used throughout init and drawing to screen pixels.
		 */
		private double cCorr;

		private Path path;


		public NostalgicView(Context context) 
			{
			super(context);
			getHolder().addCallback(this);
			}

		private void ShowAd()
		{
			
		    AdRequest request = new AdRequest();
		    adView.loadAd(request);
		    adView.setVisibility(View.VISIBLE);
					
		}
		
		public void surfaceCreated(SurfaceHolder holder) 
			{
				// init must run first: it reads the view size and sets landscape, which picks the
				// bitmap below.
				init();
				ShowAd();
				int casetaSalvata = dbman.getCaseta();
				
				// Stored values 2 to 5 pick the matching portrait or landscape bitmap, and value 1
				// in landscape picks retro_1_l. Any other case, including an out-of-range value,
				// falls through to portrait retro_1.
				if (casetaSalvata == 2 && landscape==false) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_2);
				else if (casetaSalvata == 3 && landscape==false) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_3);
				else if (casetaSalvata == 4 && landscape==false) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_4);
				else if (casetaSalvata == 5 && landscape==false) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_5);
				
				else if (casetaSalvata == 2 && landscape==true) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_2_l);
				else if (casetaSalvata == 3 && landscape==true) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_3_l);
				else if (casetaSalvata == 4 && landscape==true) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_4_l);
				else if (casetaSalvata == 5 && landscape==true) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_5_l);
				
				else if (casetaSalvata == 1 && landscape==true) caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_1_l);

				else caseta = BitmapFactory.decodeResource(getResources(), R.drawable.retro_1);
	
				rolaMica = BitmapFactory.decodeResource(getResources(), R.drawable.rolamica);
				rolaMare = BitmapFactory.decodeResource(getResources(), R.drawable.rolamare);
				// Paints are recreated because surfaceDestroyed set them to null.
				clearPaint = new Paint();
				tapePaint = new Paint();
				writePaint = new Paint();
				
				hassurface = true;		

				// surfaceDestroyed stopped both loops; they start again here, once each.
				graphicHandler.removeCallbacks(updateGraphic);
				dataRetrievalHandler.removeCallbacks(getData);
				graphicHandler.post(updateGraphic);
				dataRetrievalHandler.post(getData);

			}


		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
			{
			               		
			}

		public void surfaceDestroyed(SurfaceHolder holder) 
			{
				// With hassurface false, updateDisplay only advances the angles and skips drawing.
				hassurface = false;

				caseta = null;

				rolaMica = null;
				rolaMare = null;
				myCanvas = null;
				clearPaint=null;
				writePaint=null;
				tapePaint = null;
				rectRolaMareB = null;
				rectRolaMicaB = null;
				rectRolaMareA = null;
				rectRolaMicaA = null;
				rectCaseta = null;


				// Both loops stop here; surfaceCreated starts them again.
				graphicHandler.removeCallbacks(updateGraphic);
				dataRetrievalHandler.removeCallbacks(getData);
			}        


		@Override 
		public boolean onTouchEvent(MotionEvent event) 
			{
				// The bounds are zero until init has run, and the strict comparisons then match no
				// zone.
				tX = (int)event.getX();
				tY = (int)event.getY();             		
					
				// In landscape the reels sit side by side: play is the gap between them at reel
				// height, and stop is the band below them down to the view bottom.
				if ((event.getAction() ==  MotionEvent.ACTION_UP) && landscape == true)
				{
					if (tX > minXRMB && tX < maxXRMB && tY > minYRMB &&  tY < maxYRMB)
					{
						nextFct();
					}
					if (tX > minXRMA && tX < maxXRMA && tY > minYRMA && tY < maxYRMA)
					{
						prevFct();
					}
					if (tX > maxXRMA && tX < minXRMB && tY > minYRMA && tY < maxYRMA)
					{
						sendMessageToService(hitampService.MSG_PLAY_BTN);
					}
					if (tX > minXRMA && tX < maxXRMB && tY > maxYRMA && tY <  maxY)
					{
						stopFct();
					}
				}
				else if ((event.getAction() ==  MotionEvent.ACTION_UP) && landscape == false)
				{
					if (tX > minXRMB && tX < maxXRMB && tY > minYRMB &&  tY < maxYRMB)
					{
						nextFct();
					}
					if (tX > minXRMA && tX < maxXRMA && tY > minYRMA && tY < maxYRMA)
					{
						prevFct();
					}
					if (tX > minXRMA && tX < maxXRMA && tY > maxYRMA && tY < minYRMB)
					{
						sendMessageToService(hitampService.MSG_PLAY_BTN);
					}
					if (tX > 0 && tX < minXRMA && tY > minYRMA && tY <  maxYRMB)
					{
						stopFct();
					}
				}
						
				return true;
			}

			public void updateDisplay(String artist_UD, String titlu_UD, String durata, int procentTotal)
			{
				// At 0% the first reel turns by 1 and the second by 3 degrees per frame. At 25%
				// they turn by 1.5 and 2.5. The spin runs faster on the side with less tape.
				int avans = procentTotal;
				// reels turn only while playing; the angles wrap after a full turn
				if (!pause && !stop)
				{
					if (uRMB < 360.0f) uRMB = (float) (uRMB + 2.0 * ((100 - procentTotal) / 100.0)) + 1.0f;
					else uRMB = 0.0f;

					if (uRMA < 360.0f) uRMA = (float) (uRMA + 2.0 * (procentTotal / 100.0)) + 1.0f;
					else uRMA = 0.0f;

					// The small rollers turn a fixed 10 degrees per frame and restart at 10.
					if (uRm < 360.0f) uRm = uRm + 10;
					else uRm = 10;
				}

				if (hassurface)
				{

					myHolder = this.getHolder();
					myHolder.addCallback(this);

					try 
					{
						myCanvas = myHolder.lockCanvas();
						synchronized (myHolder) 
						{
							clearPaint.setColor(Color.BLACK);
							tapePaint.setColor(Color.parseColor("#904646"));
							writePaint.setColor(Color.parseColor("#333187"));
							writePaint.setTypeface(Typeface.SANS_SERIF);
							writePaint.setTextSize((float) (cCorr*20));
							writePaint.setAntiAlias(true);

							myCanvas.drawRect(0, 0,maxX,maxY, clearPaint);

							// tape wound on each reel grows or shrinks with the progress
							myCanvas.drawCircle(minXRMA + (int)(184*cCorr)/2, minYRMA + (int)(184*cCorr)/2, (float)(((200-avans)*cCorr)), tapePaint);
							myCanvas.drawCircle(minXRMA + (int)(184*cCorr)/2, minYRMA + (int)(184*cCorr)/2, (float)(90*cCorr), clearPaint);


							myCanvas.drawCircle(minXRMB + (int)(184*cCorr)/2, minYRMB + (int)(184*cCorr)/2, (float)(((94+avans)*cCorr)), tapePaint); 
							myCanvas.drawCircle(minXRMB + (int)(184*cCorr)/2, minYRMB + (int)(184*cCorr)/2, (float)(90*cCorr), clearPaint);

							// Each save/rotate/restore pair spins one bitmap about its own centre
							// without affecting the later draws.
							myCanvas.save(); 
					           myCanvas.rotate( -1 * uRm, minXRmA + (int)(50*cCorr)/2,minYRmA + (int)(50*cCorr)/2 );

					           myCanvas.drawBitmap(rolaMica, null, rectRolaMicaA, null);

					           myCanvas.restore();
					           myCanvas.save(); 
					           myCanvas.rotate( -1 * uRm, minXRmB + (int)(50*cCorr)/2,minYRmB + (int)(50*cCorr)/2 );
					           
					           myCanvas.drawBitmap(rolaMica, null, rectRolaMicaB, null);
					           
					           myCanvas.restore();   

							
					           myCanvas.save(); 
					           myCanvas.rotate( -1 * uRMA, minXRMA + (int)(184*cCorr)/2,minYRMA + (int)(184*cCorr)/2 );
					           

					           
					           myCanvas.drawBitmap(rolaMare, null, rectRolaMareA, null);


					           myCanvas.restore();   
					           myCanvas.save(); 
					           myCanvas.rotate( -1 * uRMB, minXRMB + (int)(184*cCorr)/2 ,minYRMB + (int)(184*cCorr)/2 );
					           
					           myCanvas.drawBitmap(rolaMare, null, rectRolaMareB, null);
					           myCanvas.restore();   
					           

							myCanvas.drawBitmap(caseta, null, rectCaseta, null);

							// The title is drawn on the path with offset -10, the artist with
							// offset 22, in layout units.
							if (titlu_UD!="" && titlu_UD!=null)	myCanvas.drawTextOnPath(titlu_UD, path, 1, (float) (-10*cCorr), writePaint);
						

							if (artist_UD!="" && artist_UD!=null) myCanvas.drawTextOnPath(artist_UD, path, 1, (float) (22*cCorr), writePaint);
						}   

					} finally {

						// The canvas is posted only if lockCanvas returned one.
						if (myCanvas != null) 
						{
							myHolder.unlockCanvasAndPost(myCanvas);
						}     

					}
				}
			}

		

		private void init()
			{
			Configuration c = getResources().getConfiguration();
			if(c.orientation == Configuration.ORIENTATION_PORTRAIT)
					landscape=false;
				else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) landscape=true;
				
				minX = 0;
				minY = 0;
				path = new Path(); 
				// cCorr scales the 540x871 cassette layout to fit the view
				if (landscape==false)
				{
					maxX = this.getWidth();
					maxY = this.getHeight();

					// Example for portrait 1080x1920: 540/1080 = 0.5 is above 871/1920 ≈ 0.454, so
					// cCorr = 2.0, pozaX = 1080 and pozaY = 1742. Width limits the scale and the
					// cassette fills the width.
					if (540.0/maxX > 871.0/maxY)
					{
						cCorr = (double) maxX / 540;
						pozaX = maxX;
						pozaY = (int) (cCorr * 871);
					}
					else
					{
						cCorr = (double) maxY / 871;
						pozaX = (int) (cCorr * 540);
						pozaY = maxY;
					}

					minXRmA = (int)(15*cCorr);
					minYRmA = (int)(65*cCorr);

					maxXRmA = minXRmA + (int)(50*cCorr);
					maxYRmA = minYRmA + (int)(50*cCorr);

					minXRmB = (int)(15*cCorr);
					minYRmB = (int)(755*cCorr);

					maxXRmB = minXRmB + (int)(50*cCorr);
					maxYRmB = minYRmB + (int)(50*cCorr);

					minXRMA = (int)(205*cCorr);
					minYRMA = (int)(160*cCorr);

					maxXRMA = minXRMA + (int)(184*cCorr);
					maxYRMA = minYRMA + (int)(184*cCorr);

					minXRMB = (int)(205*cCorr);
					minYRMB = (int)(527*cCorr);

					maxXRMB = minXRMB + (int)(184*cCorr);
					maxYRMB = minYRMB + (int)(184*cCorr);

					// In portrait the text path runs down beside the reels, so titles are drawn
					// vertically.
					path.moveTo((float) (maxXRMA + (55*cCorr)), (float) (minYRMA + (40*cCorr)));
					path.lineTo((float) (maxXRMA + (55*cCorr)), (float) (maxYRMB));
				}
				else
				{
					maxX = this.getWidth();
					maxY = this.getHeight();

					// Same fit as portrait with the layout sides swapped. The reel positions are
					// measured up from the view bottom, so the cassette stays anchored to the
					// bottom edge.
					if (871.0/maxX > 540.0/maxY)
					{
						cCorr = (double) maxX / 871;
						pozaX = maxX;
						pozaY = (int) (cCorr * 540);
					}
					else
					{
						cCorr = (double) maxY / 540;
						pozaX = (int) (cCorr * 871);
						pozaY = maxY;
					}

					minXRmA = (int)(cCorr*65);
					minYRmA = (int)(maxY-cCorr*65);

					maxXRmA = minXRmA + (int)(50*cCorr);
					maxYRmA = minYRmA + (int)(50*cCorr);

					minXRmB = (int)(755*cCorr);
					minYRmB = (int)(maxY-cCorr*65);

					maxXRmB = minXRmB + (int)(50*cCorr);
					maxYRmB = minYRmB + (int)(50*cCorr);

					minXRMA = (int)(161*cCorr);
					minYRMA = (int)(maxY-390*cCorr);

					maxXRMA = minXRMA + (int)(184*cCorr);
					maxYRMA = minYRMA + (int)(184*cCorr);

					minXRMB = (int)(528*cCorr);
					minYRMB = (int)(maxY-390*cCorr);

					maxXRMB = minXRMB + (int)(184*cCorr);
					maxYRMB = minYRMB + (int)(184*cCorr);

					// In landscape the text path runs across, above the reels.
					path.moveTo((float) (165*cCorr), (float) (minYRMA-(50*cCorr)));
					path.lineTo(maxXRMB, (float) (minYRMA-(50*cCorr)));
				}
				// The cassette bitmap is stretched into this rectangle from the top-left corner.
				rectCaseta = new Rect(minX,minY,pozaX,pozaY);
			
				rectRolaMicaA = new Rect(minXRmA,minYRmA,maxXRmA,maxYRmA);
				rectRolaMicaB = new Rect(minXRmB,minYRmB,maxXRmB,maxYRmB);
				
				rectRolaMareA = new Rect(minXRMA,minYRMA,maxXRMA,maxYRMA);
				rectRolaMareB = new Rect(minXRMB,minYRMB,maxXRMB,maxYRMB);

			}

	}
}
