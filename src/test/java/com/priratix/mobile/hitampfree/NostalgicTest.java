/*
 * Opens the retro cassette activity from HitAMP's menu and checks its drawing, its touch areas,
 * its menu and playback through the bound service. The SurfaceView's holder is replaced by a
 * shadow whose canvas draws into a shared Bitmap, so pixels can be read, and the surface exists
 * only once showSurface fires surfaceCreated. Before each test three five-second tracks are stored
 * and the newest MediaPlayer shadow is captured. The cassette's touch areas are taken from its
 * Rect fields by reflection, and pixel positions are scaled from the big reel's width.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The retro cassette view, reached through HitAMP's Retro menu, with hitampService bound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NostalgicTest.DisplaySurface.class)
public class NostalgicTest {
	/** Stand-in for the display: a surface whose lockCanvas draws into a Bitmap. */
	@Implements(SurfaceView.class)
	public static class DisplaySurface extends ShadowSurfaceView {
		/**
		 * Static because Robolectric creates the shadow itself. It stays null until showSurface,
		 * so any drawing before that gets no canvas.
		 */
		static Bitmap screen;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// A null canvas stands for a surface that is not ready, as lockCanvas returns
				// before creation.
				return screen == null ? null : new Canvas(screen);
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private File[] tracks;
	private DBHandler db;
	private ShadowMediaPlayer player;
	private Nostalgic nostalgic;
	private SurfaceView cassette;

	@Before
	public void start() throws Exception {
		File storage = Host.mountStorage();
		db = new DBHandler(Host.app());
		tracks = Host.threeTracks(storage, db, 5);
		// Keeps the shadow of the most recently created MediaPlayer, so playing() follows
		// whichever player the service made last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		Host.bindService();
		// Cleared so this test does not draw into a Bitmap left over from an earlier test before
		// its own surface exists.
		DisplaySurface.screen = null;
	}

	private void openRetro() {
		HitAMP hitamp = Host.launch().get();
		// Menu item 1 is Retro: HitAMP finishes itself and starts Nostalgic, which is then built
		// from that same intent.
		hitamp.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(hitamp.isFinishing());
		Intent retro = shadowOf(hitamp).getNextStartedActivity();
		assertEquals(Nostalgic.class.getName(), retro.getComponent().getClassName());
		nostalgic = Robolectric.buildActivity(Nostalgic.class, retro).setup().get();
		Host.idle();
		// The cassette is looked up by its type in the window's view tree.
		cassette = find(nostalgic.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first SurfaceView met, or null if the tree has none.
	 */
	private static SurfaceView find(View view) {
		if (view instanceof SurfaceView) return (SurfaceView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SurfaceView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Gives the view its surface, as the display does when it shows the window. */
	private void showSurface() {
		// The Bitmap takes the view's laid-out size, so coordinates scale with the view.
		DisplaySurface.screen = Bitmap.createBitmap(cassette.getWidth(), cassette.getHeight(), Bitmap.Config.ARGB_8888);
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) cassette.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		// Lets drawing posted after surface creation run before any pixel is read.
		idleFor(100);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Reads a private Rect of the cassette view by field name; a renamed field fails with
	 * NoSuchFieldException.
	 */
	private Rect rect(String name) throws Exception {
		Field field = cassette.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (Rect) field.get(cassette);
	}

	private void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, and the cassette acts on it alone.
		cassette.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle();
	}

	private void touch(Rect rect) {
		touch(rect.centerX(), rect.centerY());
	}

	private File playing() {
		return Host.playing(player, tracks);
	}

	private static int pixel(int x, int y) {
		return DisplaySurface.screen.getPixel(x, y);
	}

	private static Bitmap snapshot(Rect rect) {
		return Bitmap.createBitmap(DisplaySurface.screen, rect.left, rect.top, rect.width(), rect.height());
	}

	/**
	 * Counts pixels in the column band whose blue exceeds red by over 60 and green by over 40. For
	 * example, (20, 40, 120) counts, since 100 > 60 and 80 > 40.
	 */
	private static int darkBluePixels(int fromX, int toX) {
		int count = 0;
		for (int x = fromX; x < toX; x++) {
			for (int y = 0; y < DisplaySurface.screen.getHeight(); y++) {
				int p = pixel(x, y);
				if (Color.blue(p) - Color.red(p) > 60 && Color.blue(p) - Color.green(p) > 40) count++;
			}
		}
		return count;
	}

	@Test
	public void retroIsStoredAndTheNextStartGoesStraightToIt() {
		openRetro();
		assertTrue(db.isNostalgicView());
		HitAMP again = Host.launch().get();
		assertTrue(again.isFinishing());
		assertEquals(Nostalgic.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCassetteShowsTheSongAndReelsThatTurnWhilePlayingOverTapeThatFollowsTheList() throws Exception {
		openRetro();
		showSurface();
		Rect bigA = rect("rectRolaMareA"), smallA = rect("rectRolaMicaA");
		// Coordinates are scaled from a 184-unit big reel. A reel 368 pixels wide gives scale 2,
		// which puts the colour probe at (1040, 60).
		double scale = bigA.width() / 184.0;
		int centreX = bigA.left + bigA.width() / 2, centreY = bigA.top + bigA.height() / 2;
		// tapeX lies 150 units left of reel A's centre, and path lies 55 units right of the reel's
		// right edge.
		int tapeX = centreX - (int) (150 * scale);
		int path = (int) (bigA.right + 55 * scale);

		// The default cassette's background colour at the probe point.
		assertEquals(Color.parseColor("#c8f0f0"), pixel((int) (520 * scale), (int) (30 * scale)));
		// Dark blue on both sides of the path column shows tape drawn there before anything plays.
		assertTrue(darkBluePixels(path, path + (int) (30 * scale)) > 5);
		assertTrue(darkBluePixels(path - (int) (30 * scale), path) > 5);

		// A tap between the two big reels plays the first track.
		touch(bigA.centerX(), (bigA.bottom + rect("rectRolaMareB").top) / 2);
		assertEquals(tracks[0], playing());
		idleFor(1100);
		// After a second of play, the pixel left of reel A shows this colour.
		assertEquals(Color.parseColor("#904646"), pixel(tapeX, centreY));
		Bitmap before = snapshot(smallA);
		idleFor(100);
		// While playing, the small reel's image changes within 100 ms, so it is animated.
		assertFalse(before.sameAs(snapshot(smallA)));

		// Reel B skips to the next track; at the second track the pixel at tapeX reads black, so
		// the tape drawn there follows the position in the list.
		touch(rect("rectRolaMareB"));
		idleFor(1100);
		assertEquals(tracks[1], playing());
		assertEquals(Color.BLACK, pixel(tapeX, centreY));

		// A tap left of reel A stops playback: the player returns to IDLE and the small reel no
		// longer changes.
		touch(bigA.left / 2, centreY);
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		// Waits 40 ms so the last frame is drawn before the first snapshot.
		idleFor(40);
		before = snapshot(smallA);
		idleFor(100);
		assertTrue(before.sameAs(snapshot(smallA)));
	}

	@Test
	public void touchesOnTheBigReelsPlayTheNextAndThePreviousTrack() throws Exception {
		openRetro();
		showSurface();
		// Reel B steps forward through the plain order and reel A steps back, while the player
		// keeps playing.
		touch(rect("rectRolaMareB"));
		assertEquals(tracks[1], playing());
		touch(rect("rectRolaMareB"));
		assertEquals(tracks[2], playing());
		touch(rect("rectRolaMareA"));
		assertEquals(tracks[1], playing());
		assertNotEquals(ShadowMediaPlayer.State.IDLE, player.getState());
	}

	@Test
	public void itsMenuChangesTheCassetteShowsAboutAndReturnsToThePlaylist() throws Exception {
		openRetro();
		showSurface();
		// Item 2 opens the cassette chooser. Clicking list item 3 stores caseta 4, so stored
		// values count from 1.
		nostalgic.onOptionsItemSelected(new RoboMenuItem(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idleFor(40);
		assertEquals(4, db.getCaseta());
		double scale = rect("rectRolaMareA").width() / 184.0;
		// The new cassette shows its own background colour at the same scaled probe point.
		assertEquals(Color.parseColor("#f0d8b0"), pixel((int) (520 * scale), (int) (30 * scale)));

		// Item 0 opens about, and its button closes it.
		nostalgic.onOptionsItemSelected(new RoboMenuItem(0));
		Dialog about = ShadowDialog.getLatestDialog();
		about.findViewById(R.id.Button01).performClick();
		assertFalse(about.isShowing());

		// Item 1 clears the retro flag, finishes Nostalgic and starts HitAMP.
		nostalgic.onOptionsItemSelected(new RoboMenuItem(1));
		assertFalse(db.isNostalgicView());
		assertTrue(nostalgic.isFinishing());
		assertEquals(HitAMP.class.getName(), shadowOf(nostalgic).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitStopsPlaybackAndTheService() throws Exception {
		openRetro();
		showSurface();
		touch(rect("rectRolaMareB"));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// Item 3 is exit: it finishes the activity, returns the player to IDLE and stops
		// hitampService.
		nostalgic.onOptionsItemSelected(new RoboMenuItem(3));
		Host.idle();
		assertTrue(nostalgic.isFinishing());
		assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
		assertEquals(hitampService.class.getName(),
				shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void withRepeatAListOfMissingFilesEndsInsteadOfLooping() throws Exception {
		// With every file deleted and repeat on, a skip must end with the end-of-playlist toast
		// and set no data source instead of wrapping forever.
		for (File track : tracks) assertTrue(track.delete());
		db.setRepeat(true);
		openRetro();
		showSurface();
		touch(rect("rectRolaMareB"));
		assertEquals(nostalgic.getString(R.string.endOfPlayList), ShadowToast.getTextOfLatestToast());
		assertEquals(null, player.getDataSource());
	}

	@Test
	public void theReelsTurnAgainOnASurfaceMadeAfterTheOldOneWentAway() throws Exception {
		openRetro();
		showSurface();
		ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) cassette.getHolder();
		// Destroying the surface and then creating a new one, with a fresh Bitmap, must leave the
		// reels able to turn again.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
		showSurface();
		Rect smallA = rect("rectRolaMicaA");
		touch(rect("rectRolaMareA").centerX(), (rect("rectRolaMareA").bottom + rect("rectRolaMareB").top) / 2);
		Bitmap before = snapshot(smallA);
		idleFor(100);
		assertFalse(before.sameAs(snapshot(smallA)));
	}

	@Test
	public void aReelTappedBeforeTheServiceConnectsDoesNotCrash() throws Exception {
		// Making the service unbindable leaves the activity without a connection. The tap still
		// stores id 2 as playing, but nothing reaches the player.
		shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), hitampService.class));
		openRetro();
		showSurface();
		touch(rect("rectRolaMareB"));
		assertEquals(2, db.getPlayingId());
		assertEquals(null, player.getDataSource());
	}
}
