/*
 * Tests the search screen that HitAMP's search button starts. open() launches HitAMP, taps the
 * button and builds the search activity from the queued intent. rows() reads the title and artist
 * of each laid-out row. Tests seed three rows through DBHandler, then check filtering, playing a
 * tapped row, cancelling, an empty list and a tap made while the service cannot bind.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The search screen, opened by HitAMP's search button, with hitampService bound. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private File storage;
	private DBHandler db;
	private HitAMP hitamp;
	/**
	 * Shadow of the most recently created MediaPlayer, kept by the create listener set in start().
	 */
	private ShadowMediaPlayer player;

	@Before
	public void start() {
		storage = Host.mountStorage();
		db = new DBHandler(Host.app());
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		Host.bindService();
	}

	/**
	 * Launches a fresh HitAMP on each call, so seeded rows are loaded before the search opens.
	 */
	private search open() {
		hitamp = Host.launch().get();
		hitamp.findViewById(R.id.search_button_LE).performClick();
		search screen = Robolectric.buildActivity(search.class,
				shadowOf(hitamp).getNextStartedActivityForResult().intent).setup().get();
		Host.idle();
		return screen;
	}

	private static ListView list(search screen) {
		// Idles after a text change so the filtered rows are laid out before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return screen.findViewById(R.id.searchlist);
	}

	private static List<String> rows(search screen) {
		List<String> rows = new ArrayList<>();
		ListView list = list(screen);
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_LE)).getText() + "|"
					+ ((TextView) list.getChildAt(i).findViewById(R.id.artist_LE)).getText());
		}
		return rows;
	}

	private File fill() throws Exception {
		// Rows are added in this order; the playing-id checks assume Alpha, Beta and Bossa get ids
		// 1, 2 and 3.
		db.addFileToPlaylist("Ann", "Alpha", "0:01", Host.mp3(storage, "a.mp3", "Ann", "Alpha", 1).getPath());
		File b = Host.mp3(storage, "b.mp3", "Bob", "Beta", 1);
		db.addFileToPlaylist("Bob", "Beta", "0:01", b.getPath());
		db.addFileToPlaylist("Cid", "Bossa", "0:01", Host.mp3(storage, "c.mp3", "Cid", "Bossa", 1).getPath());
		return b;
	}

	@Test
	public void opensOnEveryRowAndFiltersByTitleOrArtist() throws Exception {
		fill();
		search screen = open();
		assertEquals(List.of("Alpha|Ann", "Beta|Bob", "Bossa|Cid"), rows(screen));

		EditText box = screen.findViewById(R.id.searchbox);
		// Matching ignores case and checks title or artist: "BO" matches Bob's Beta and Bossa, and
		// "ann" matches only Ann.
		box.setText("BO");
		assertEquals(List.of("Beta|Bob", "Bossa|Cid"), rows(screen));
		box.setText("ann");
		assertEquals(List.of("Alpha|Ann"), rows(screen));
		box.setText("");
		assertEquals(3, rows(screen).size());
	}

	@Test
	public void aTappedRowPlaysAndThePlayerScreenMovesToIt() throws Exception {
		File beta = fill();
		search screen = open();
		((EditText) screen.findViewById(R.id.searchbox)).setText("beta");
		// After filtering on "beta", the first child is the row whose id is 2.
		list(screen).getChildAt(0).performClick();
		Host.idle();

		assertTrue(screen.isFinishing());
		assertEquals(2, db.getPlayingId());
		assertEquals(beta, Host.playing(player, beta));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals("Bob - Beta", ((TextView) hitamp.findViewById(R.id.psongartist_LE)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// In HitAMP's list, child 1 is Beta; the playing row's title takes the skin's active text
		// colour.
		TextView title = ((ListView) hitamp.findViewById(R.id.play_list_LE)).getChildAt(1).findViewById(R.id.title_LE);
		assertEquals(Color.parseColor(new DarkSkin().c_text_activ), title.getCurrentTextColor());
	}

	@Test
	public void cancelClosesTheScreenAndChangesNothing() throws Exception {
		fill();
		search screen = open();
		screen.findViewById(R.id.searchcancel).performClick();
		Host.idle();
		assertTrue(screen.isFinishing());
		// Cancel leaves playing id 1 and gives the player no data source.
		assertEquals(1, db.getPlayingId());
		assertEquals(null, player.getDataSource());
	}

	@Test
	public void anEmptyPlaylistShowsItsMessage() {
		search screen = open();
		assertEquals(0, list(screen).getCount());
		assertEquals("Playlist empty", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowTappedBeforeTheServiceConnectsClosesTheScreen() throws Exception {
		fill();
		hitamp = Host.launch().get();
		// Binding to hitampService now fails, so the search screen never gets a connection.
		shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), hitampService.class));
		hitamp.findViewById(R.id.search_button_LE).performClick();
		ActivityController<search> screen = Robolectric.buildActivity(search.class,
				shadowOf(hitamp).getNextStartedActivityForResult().intent).setup();
		// Child 1 is Beta; its id is stored as playing even without the service.
		list(screen.get()).getChildAt(1).performClick();
		screen.destroy();
		assertTrue(screen.get().isFinishing());
		assertEquals(2, db.getPlayingId());
	}
}
