/*
 * Plays three two-second tracks through HitAMP and the service that Host binds, and checks the
 * player's state, the screen, the notification and the order of tracks. Before each test the
 * playlist is filled and shuffled, the newest MediaPlayer shadow is captured and the service is
 * bound. Each test then launches the activity and acts through clicks, idle time on the main
 * looper, telephony call states or media-button intents. Host gives the player each file's real
 * length, so idling past two seconds completes a track and lets the auto-advance run.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

/** Playback through HitAMP and the bound hitampService, as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private File storage;
	private File[] tracks;
	private DBHandler db;
	private ShadowMediaPlayer player;
	/**
	 * Kept so press can hand started intents to the service and tests can destroy it.
	 */
	private ServiceController<hitampService> service;
	private ActivityController<HitAMP> controller;
	private HitAMP hitamp;

	@Before
	public void start() throws Exception {
		storage = Host.mountStorage();
		db = new DBHandler(Host.app());
		tracks = Host.threeTracks(storage, db, 2);
		// Shuffled up front, so the plain-order tests run while a shuffle order exists, with the
		// shuffle flag left off.
		db.Shuffle();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		service = Host.bindService();
	}

	private void launch() {
		controller = Host.launch();
		hitamp = controller.get();
	}

	private void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View row(int position) {
		// A short idle lets the list lay out its rows before a child is read.
		idleFor(20);
		return ((ListView) hitamp.findViewById(R.id.play_list_LE)).getChildAt(position);
	}

	private void tapRow(int position) {
		row(position).performClick();
		Host.idle();
	}

	private void click(int id) {
		hitamp.findViewById(id).performClick();
		Host.idle();
	}

	private File playing() {
		return Host.playing(player, tracks);
	}

	private String songInfo() {
		return ((TextView) hitamp.findViewById(R.id.psongartist_LE)).getText().toString();
	}

	private int playButtonImage() {
		return shadowOf(hitamp.findViewById(R.id.play_button_LE).getBackground()).getCreatedFromResId();
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null once the service's notification is cancelled, which the stop and exit tests
		// rely on.
		return shadowOf(manager).getNotification(21122008);
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		launch();
		tapRow(1);

		assertEquals(tracks[1], playing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The tapped row's title takes the dark skin's active colour, the skin used when none is
		// stored.
		assertEquals(Color.parseColor(new DarkSkin().c_text_activ),
				((TextView) row(1).findViewById(R.id.title_LE)).getCurrentTextColor());
		assertEquals("Bob - Beta", songInfo());
		BitmapDrawable art = (BitmapDrawable) ((ImageView) hitamp.findViewById(R.id.album_art_LE)).getDrawable();
		assertEquals(R.drawable.albumart, shadowOf(art.getBitmap()).getCreatedFromResId());
		assertEquals("Bob - Beta", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the bar shows the position that the service reported one refresh (500 ms) earlier
		idleFor(1500);
		SeekBar seekBar = hitamp.findViewById(R.id.seek_bar_LE);
		// At 1500 ms the bar shows the 1000 ms reported earlier, half of a 2000 ms track, so about
		// 50, with slack for timing.
		assertTrue(seekBar.getProgress() >= 40 && seekBar.getProgress() <= 60);
	}

	@Test
	public void playPauseTogglesAndStopStops() {
		launch();
		tapRow(0);
		click(R.id.play_button_LE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		assertEquals(R.drawable.playbtn_dark, playButtonImage());

		click(R.id.play_button_LE);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(R.drawable.pausebtn_dark, playButtonImage());

		// Lets a refresh move the bar first, so the reset to 0 on stop can be seen.
		idleFor(600);
		click(R.id.stop_button_LE);
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		assertFalse(hitampService.isPlaying());
		assertEquals(R.drawable.playbtn_dark, playButtonImage());
		assertEquals(0, ((SeekBar) hitamp.findViewById(R.id.seek_bar_LE)).getProgress());
		assertNull(notification());
	}

	@Test
	public void nextAndPrevFollowThePlainOrderAndStopAtItsEnds() {
		launch();
		tapRow(1);
		click(R.id.next_button_LE);
		assertEquals(tracks[2], playing());
		assertEquals("Cid - Gamma", songInfo());
		click(R.id.next_button_LE);
		// At the last row, next shows a toast and keeps the current track; at the first row,
		// previous does the same.
		assertEquals(hitamp.getString(R.string.endOfPlayList), ShadowToast.getTextOfLatestToast());
		assertEquals(tracks[2], playing());

		tapRow(0);
		click(R.id.prev_button_LE);
		assertEquals(hitamp.getString(R.string.startOfPlayList), ShadowToast.getTextOfLatestToast());
		assertEquals(tracks[0], playing());
	}

	@Test
	public void repeatWrapsAtBothEnds() {
		db.setRepeat(true);
		launch();
		tapRow(2);
		// With repeat on, next from the last row wraps to the first, and previous from the first
		// wraps back to the last.
		click(R.id.next_button_LE);
		assertEquals(tracks[0], playing());
		click(R.id.prev_button_LE);
		assertEquals(tracks[2], playing());
	}

	@Test
	public void nextAndPrevFollowTheShuffleOrder() {
		db.setShuffle(true);
		db.setRepeat(true);
		launch();
		// Views count rows from 0, getIdForShfRow counts positions from 1, and id n is tracks[n -
		// 1].
		int first = db.getIdForShfRow(1);
		tapRow(db.getRowFromId(first));
		click(R.id.next_button_LE);
		assertEquals(tracks[db.getIdForShfRow(2) - 1], playing());
		click(R.id.prev_button_LE);
		// Two previous steps from the second shuffle position wrap to the third with repeat.
		click(R.id.prev_button_LE);
		assertEquals(tracks[db.getIdForShfRow(3) - 1], playing());
	}

	@Test
	public void anEmptyPlaylistHasNothingToPlay() {
		db.clearPlaylist();
		launch();
		click(R.id.next_button_LE);
		assertEquals(hitamp.getString(R.string.emptyPlaylist), ShadowToast.getTextOfLatestToast());
		// Next on an empty list shows a toast and sets no data source.
		assertNull(player.getDataSource());
	}

	@Test
	public void aCompletedTrackAdvancesInThePlainOrderWhateverTheShuffleOrder() {
		// the first track stands last in the shuffle order, which must not end the plain order
		for (int i = 0; i < 100 && db.getIdForShfRow(3) != 1; i++) db.Shuffle();
		assertEquals(1, db.getIdForShfRow(3));
		launch();
		tapRow(0);
		// 2100 ms passes the end of the two-second track, so completion has fired.
		idleFor(2100);
		assertEquals(tracks[1], playing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Bob - Beta", songInfo());
		assertEquals(Color.parseColor(new DarkSkin().c_text_activ),
				((TextView) row(1).findViewById(R.id.title_LE)).getCurrentTextColor());

		// From the last row with repeat off, completion stops playback and clears the
		// notification.
		tapRow(2);
		idleFor(2100);
		assertEquals(tracks[2], playing());
		assertFalse(hitampService.isPlaying());
		assertNull(notification());
	}

	@Test
	public void aCompletedLastTrackWrapsWithRepeat() {
		db.setRepeat(true);
		launch();
		tapRow(2);
		idleFor(2100);
		assertEquals(tracks[0], playing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void releasingTheSeekBarSeeksToItsShareOfTheTrack() {
		launch();
		tapRow(0);
		idleFor(600);
		SeekBar seekBar = hitamp.findViewById(R.id.seek_bar_LE);
		// x lies at 75% of the track width between the paddings.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		Host.idle();

		assertTrue(seekBar.getProgress() >= 70 && seekBar.getProgress() <= 80);
		// Progress is a percentage of the 2000 ms track, so each point is 20 ms: progress 75 seeks
		// to 1500 ms.
		assertEquals(seekBar.getProgress() * 2 * 10, player.getCurrentPositionRaw());
	}

	private void callState(int state) {
		TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(state);
		Host.idle();
	}

	@Test
	public void aCallPausesPlaybackAndIdleResumesOnlyWhatTheCallPaused() {
		launch();
		tapRow(0);
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// Here the user pauses before the call, so the end of the call must leave the player
		// paused.
		click(R.id.play_button_LE);
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	/**
	 * As the system does: the media-button receiver that the manifest declares is created by name
	 * and handed the key, and what it starts is handed to the service.
	 */
	private void press(int keyCode) throws Exception {
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		// The receiver class is found by querying the package's receivers for ACTION_MEDIA_BUTTON,
		// then created through its no-argument constructor.
		String receiver = Host.app().getPackageManager().queryBroadcastReceivers(
				new Intent(key).setPackage(Host.app().getPackageName()), 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(Host.app(), key);
		Intent started;
		// Each service start the receiver queued is passed to the bound service in order, since
		// Robolectric does not deliver them.
		while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
			service.get().onStartCommand(started, 0, 1);
		}
		Host.idle();
	}

	@Test
	public void headsetMediaButtonsActOnPlayback() throws Exception {
		launch();
		// Play/pause with nothing playing starts the first row; pressed again, it pauses.
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(tracks[0], playing());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(tracks[1], playing());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(tracks[0], playing());
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
	}

	@Test
	public void exitStopsPlaybackAndTheServiceAndClearsTheNotification() {
		launch();
		tapRow(0);
		hitamp.onOptionsItemSelected(new RoboMenuItem(3));
		Host.idle();

		assertTrue(hitamp.isFinishing());
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		assertEquals(hitampService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		// The notification is checked only after both the activity and the service are destroyed.
		controller.destroy();
		service.destroy();
		assertNull(notification());
	}

	@Test
	public void aRowWhoseFileIsMissingIsSkipped() {
		// With the first file deleted, tapping its row plays the next track and shows that track's
		// song line.
		assertTrue(tracks[0].delete());
		launch();
		tapRow(0);
		assertEquals(tracks[1], playing());
		assertEquals("Bob - Beta", songInfo());
	}

	@Test
	public void withRepeatAListOfMissingFilesEndsInsteadOfLooping() {
		for (File track : tracks) assertTrue(track.delete());
		db.setRepeat(true);
		launch();
		tapRow(0);
		assertEquals(hitamp.getString(R.string.endOfPlayList), ShadowToast.getTextOfLatestToast());
		assertNull(player.getDataSource());
	}

	@Test
	public void aFileThatCannotBePreparedStopsInsteadOfCrashing() throws Exception {
		// b.mp3 is overwritten with text, so the second row cannot be prepared.
		Host.write(storage, "b.mp3", "not audio");
		launch();
		tapRow(0);
		// Makes the shadow act like a real player when a call comes in an invalid state.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tapRow(1);
		assertFalse(hitampService.isPlaying());
		assertEquals(R.drawable.playbtn_dark, playButtonImage());
	}

	@Test
	public void stopLeavesNoSeekBarRefreshRunning() {
		launch();
		tapRow(0);
		tapRow(1);
		click(R.id.stop_button_LE);
		idleFor(3000);
		// Duration.ZERO means no task is left queued on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void aLongPressOpensTheRowMenuWithoutPlayingTheRow() {
		launch();
		View row = row(1).findViewById(R.id.row_layout);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Holding past the long-press timeout makes the press a long click, so lifting the finger
		// must not also play the row.
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		row.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		Host.idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(player.getDataSource());
	}

	@Test
	public void afterPauseAndAnotherTrackThePlayButtonPausesAndACallStillPauses() {
		launch();
		tapRow(0);
		click(R.id.play_button_LE);
		// Next after a pause starts the new track playing, and from that state the play button and
		// a call both still pause.
		click(R.id.next_button_LE);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		callState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		callState(TelephonyManager.CALL_STATE_IDLE);
		click(R.id.play_button_LE);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
	}

	@Test
	public void aDestroyedServiceNoLongerHearsCalls() {
		launch();
		tapRow(0);
		service.destroy();
		callState(TelephonyManager.CALL_STATE_RINGING);
		// isPaused stays false because the destroyed service no longer reacts to a ringing call.
		assertFalse(hitampService.isPaused);
	}

	@Test
	public void aTrackChangeShowsRowsThatAWorkerAddedAfterTheListWasBuilt() throws Exception {
		launch();
		tapRow(0);
		// A row is added to the database after the list was built; the next track change must
		// rebuild the list to four rows.
		db.addFileToPlaylist("Dan", "Delta", "0:02", Host.mp3(storage, "d.mp3", "Dan", "Delta", 2).getPath());
		idleFor(2100);
		assertEquals(tracks[1], playing());
		assertEquals(4, ((ListView) hitamp.findViewById(R.id.play_list_LE)).getCount());
	}

	@Test
	public void aRowTappedBeforeTheServiceConnectsDoesNotCrash() {
		// With the service unbindable, a row tap and destroying the activity must not crash, and
		// nothing reaches the player.
		shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), hitampService.class));
		launch();
		tapRow(0);
		controller.destroy();
		assertNull(player.getDataSource());
	}
}
