/*
 * Launches HitAMP on state stored in advance and checks what the first screen shows. One test
 * writes two tagged MP3s, a playing id, repeat, shuffle and skin 2 through DBHandler. It then
 * reads the list rows, their colours, the song line and the two toggles. The other test launches
 * on an empty playlist and expects a toast. Storage is mounted before each test, and the service
 * is bound before each launch so the activity finds it while starting.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HitAMPStartTest {
	private File storage;

	@Before
	public void mount() {
		storage = Host.mountStorage();
	}

	@Test
	public void opensOnTheStoredPlaylistSkinAndToggles() throws Exception {
		File first = Host.mp3(storage, "a.mp3", "Ann", "Alpha", 2);
		File second = Host.mp3(storage, "b.mp3", "Bob", "Beta", 3);
		DBHandler db = new DBHandler(Host.app());
		db.addFileToPlaylist("Ann", "Alpha", "0:02", first.getPath());
		db.addFileToPlaylist("Bob", "Beta", "0:03", second.getPath());
		// Id 2 is the second row, so the highlighted title and the song line must come from the
		// second track.
		db.setPlayingId(2);
		db.setRepeat(true);
		db.setShuffle(false);
		// Skin 2 is expected to select ModernSkin, whose active and inactive text colours are
		// compared below.
		db.setTema(2);
		Host.bindService();

		HitAMP hitamp = Host.launch().get();

		ListView list = hitamp.findViewById(R.id.play_list_LE);
		// getChildCount counts the row views that exist, so both rows must have been built by the
		// time launch returns.
		assertEquals(2, list.getChildCount());
		TextView playingTitle = list.getChildAt(1).findViewById(R.id.title_LE);
		TextView otherTitle = list.getChildAt(0).findViewById(R.id.title_LE);
		assertEquals("Beta", playingTitle.getText().toString());
		assertEquals("0:03", ((TextView) list.getChildAt(1).findViewById(R.id.time_LE)).getText().toString());
		assertEquals(Color.parseColor(new ModernSkin().c_text_activ), playingTitle.getCurrentTextColor());
		assertEquals(Color.parseColor(new ModernSkin().c_text_inactiv), otherTitle.getCurrentTextColor());
		// The song line joins artist and title with " - ", taken from the playing row.
		assertEquals("Bob - Beta", ((TextView) hitamp.findViewById(R.id.psongartist_LE)).getText().toString());
		assertTrue(((ToggleButton) hitamp.findViewById(R.id.rp_button_LE)).isChecked());
		assertFalse(((ToggleButton) hitamp.findViewById(R.id.sf_button_LE)).isChecked());
	}

	@Test
	public void anEmptyPlaylistShowsItsMessage() {
		Host.bindService();
		HitAMP hitamp = Host.launch().get();
		assertEquals(0, ((ListView) hitamp.findViewById(R.id.play_list_LE)).getCount());
		// An empty list is reported by a toast; the list itself just has no rows.
		assertEquals(hitamp.getString(R.string.playlistEmpty), ShadowToast.getTextOfLatestToast());
	}
}
