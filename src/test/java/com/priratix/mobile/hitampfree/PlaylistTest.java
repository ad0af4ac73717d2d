/*
 * Drives HitAMP's playlist menu the way a user would, inside Robolectric. Each test taps the
 * playlist button and picks a menu item. For the file items, it builds FileBrowser from the intent
 * HitAMP started, taps its rows and buttons, then hands the browser's result back to HitAMP.
 * Results are checked in two places: the rows DBHandler stores and the items in HitAMP's play list
 * view. Several tests also check the stored ids against the shuffle rows. openBrowser and returnTo
 * share the started field, so a browser can only be returned after openBrowser has recorded the
 * intent it answers.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Builds the playlist through HitAMP's playlist button and FileBrowser's rows, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Root returned by Host.mountStorage; test files go under it, and the file browser first lists
	 * this folder.
	 */
	private File storage;
	private HitAMP hitamp;
	/**
	 * Built on the launched HitAMP as context; tests seed rows through it and read back what the
	 * UI stored.
	 */
	private DBHandler db;

	@Before
	public void start() {
		// Storage is mounted and the service bound before HitAMP is launched, so the activity has
		// both when it starts.
		storage = Host.mountStorage();
		Host.bindService();
		hitamp = Host.launch().get();
		db = new DBHandler(hitamp);
	}

	/** Taps the playlist button and the given item of its menu. */
	private void playlistAction(int item) {
		hitamp.findViewById(R.id.pl_button_LE).performClick();
		// The menu is the latest alert dialog; the tests use index 0 for adding files, 1 for
		// opening a playlist, 2 for saving and 3 for clearing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Host.idle();
	}

	/**
	 * Set by openBrowser and read by returnTo, which delivers the browser's result against this
	 * same intent.
	 */
	private ShadowActivity.IntentForResult started;

	private FileBrowser openBrowser(int item) {
		playlistAction(item);
		// This takes the start request HitAMP queued; Robolectric does not run it, so the next
		// line builds FileBrowser from its intent and setup takes it through create, start and
		// resume.
		started = shadowOf(hitamp).getNextStartedActivityForResult();
		return Robolectric.buildActivity(FileBrowser.class, started.intent).setup().get();
	}

	private static List<View> rows(Activity activity, int listId) {
		// Idling lets the list's posted layout finish first; only laid-out children are read, so
		// rows below the fold are not returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		ListView list = activity.findViewById(listId);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
		return rows;
	}

	private static List<String> names(FileBrowser browser) {
		List<String> names = new ArrayList<>();
		for (View row : rows(browser, R.id.file_list_LE)) {
			names.add(((TextView) row.findViewById(R.id.filename_LE)).getText().toString());
		}
		return names;
	}

	private static View row(FileBrowser browser, String name) {
		// Children and names come from the same list in the same order; an absent name gives index
		// -1 and get throws.
		return rows(browser, R.id.file_list_LE).get(names(browser).indexOf(name));
	}

	private void returnTo(FileBrowser browser) {
		// The browser must have called finish; its result code and intent then reach HitAMP's
		// result handling.
		assertTrue(browser.isFinishing());
		shadowOf(hitamp).receiveResult(started.intent, shadowOf(browser).getResultCode(),
				shadowOf(browser).getResultIntent());
		Host.idle();
	}

	private List<String> playlist() {
		List<String> rows = new ArrayList<>();
		// Each row becomes "artist|title|time", for example "Tom|Top|0:01", so order and every
		// field are compared at once.
		for (DBHandler.playListEntry e : db.getPlayList()) rows.add(e.artist + "|" + e.title + "|" + e.time);
		return rows;
	}

	/** The titles of the rows that HitAMP's list holds, scrolled into view or not. */
	private List<String> shownTitles() {
		ListView list = hitamp.findViewById(R.id.play_list_LE);
		List<String> titles = new ArrayList<>();
		// Unlike rows, getCount covers every adapter item, including those scrolled out of view.
		for (int i = 0; i < list.getCount(); i++) titles.add(((ClasaRow) list.getItemAtPosition(i)).getTitle());
		return titles;
	}

	@Test
	public void addFilesPicksAcrossFoldersAndAddsTheirTags() throws Exception {
		// Picks span two folders and include an untagged mp3, a wav, an ogg and non-audio text
		// files.
		File music = new File(storage, "music");
		Host.mp3(music, "one.mp3", "Ann", "Alpha", 2);
		Host.mp3(music, "untagged.mp3", null, null, 3);
		Host.write(music, "notes.txt", "not audio");
		Host.mp3(storage, "top.mp3", "Tom", "Top", 1);
		Host.wav(storage, "song.wav", 1);
		Host.write(storage, "tune.ogg", "OggS");

		FileBrowser browser = openBrowser(0);
		assertEquals("audioFilePicker", started.intent.getStringExtra("mode"));
		// Lists ".." first, then folders, then files by name; notes.txt is never listed, as the
		// music listing below also shows.
		assertEquals(List.of("..", "music", "song.wav", "top.mp3", "tune.ogg"), names(browser));
		Drawable folder = ((ImageView) row(browser, "music").findViewById(R.id.fileicon_LE)).getDrawable();
		Drawable mp3 = ((ImageView) row(browser, "top.mp3").findViewById(R.id.fileicon_LE)).getDrawable();
		assertEquals(R.drawable.foldericon, shadowOf(folder).getCreatedFromResId());
		assertEquals(R.drawable.mp3icon, shadowOf(mp3).getCreatedFromResId());

		row(browser, "top.mp3").performClick();
		assertEquals(R.drawable.selected,
				shadowOf(row(browser, "top.mp3").findViewById(R.id.fb_row_layout).getBackground()).getCreatedFromResId());
		row(browser, "song.wav").performClick();
		// The second tap on tune.ogg unselects it, which the null background checked below
		// confirms.
		row(browser, "tune.ogg").performClick();
		row(browser, "tune.ogg").performClick();
		// Opening a folder keeps the picks already made; top.mp3 is still recorded as picked after
		// going back up.
		row(browser, "music").performClick();
		assertEquals(List.of("..", "one.mp3", "untagged.mp3"), names(browser));
		row(browser, "one.mp3").performClick();
		row(browser, "untagged.mp3").performClick();
		row(browser, "..").performClick();
		assertTrue(db.isFilePicked(new File(storage, "top.mp3").getPath()));
		assertNull(row(browser, "tune.ogg").getBackground());

		browser.findViewById(R.id.add_files_button_LE).performClick();
		// "no_dir" tells HitAMP that the result holds picked files rather than a folder to scan.
		assertEquals("no_dir", shadowOf(browser).getResultIntent().getStringExtra("dirPath"));
		returnTo(browser);

		// Rows follow pick order and omit the unselected ogg. A file without tags gets "Unknown
		// artist" and its name without the extension as title. The last Host argument gives the
		// time, so 2 becomes "0:02".
		assertEquals(List.of("Tom|Top|0:01", "Unknown artist|song|0:01", "Ann|Alpha|0:02",
				"Unknown artist|untagged|0:03"), playlist());
		assertEquals(List.of("Top", "song", "Alpha", "untagged"), shownTitles());
		// ids() keeps playlist order while shuffleIds() is sorted, so equality means each new row
		// has exactly one shuffle row.
		assertEquals(ids(), shuffleIds());
	}

	@Test
	public void addAllAddsTheFolderShownOnItsThread() throws Exception {
		Host.mp3(storage, "b.mp3", "Bob", "Beta", 1);
		Host.mp3(storage, "a.mp3", "Ann", "Alpha", 1);
		// An mp3 whose tags cannot be read is still added, under a placeholder artist and with a
		// null time.
		Host.write(storage, "broken.mp3", "jaudiotagger cannot read this");
		Host.write(storage, "readme.txt", "not audio");

		FileBrowser browser = openBrowser(0);
		browser.findViewById(R.id.add_all_button_LE).performClick();
		// Add all answers with the folder being shown instead of "no_dir".
		assertEquals(storage.getPath(), shadowOf(browser).getResultIntent().getStringExtra("dirPath"));
		returnTo(browser);
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// Polls for at most 500 rounds of 20 ms, about 10 seconds, while the background scan runs;
		// idling in each round lets its posted updates close the dialog.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			Thread.sleep(20);
			Host.idle();
		}

		assertFalse(progress.isShowing());
		// Rows come in file-name order, a.mp3 before b.mp3; readme.txt is skipped.
		assertEquals(List.of("Ann|Alpha|0:01", "Bob|Beta|0:01", "Unknown artist|broken|null"), playlist());
		assertEquals(List.of("Alpha", "Beta", "broken"), shownTitles());
		assertEquals(ids(), shuffleIds());
	}

	@Test
	public void openPlaylistReplacesTheListWithTheReadableFilesItNames() throws Exception {
		File b = Host.mp3(storage, "b.mp3", "Bob", "Beta", 1);
		File a = Host.mp3(storage, "a.mp3", "Ann", "Alpha", 2);
		// A row added beforehand shows that opening a playlist replaces rows rather than
		// appending.
		db.addFileToPlaylist("Old", "Old", "0:01", b.getPath());
		File smp = new File(storage, "SMP");
		// One path per line; the middle path names a file that does not exist.
		Host.write(smp, "mix.m3u", b.getPath() + "\n" + storage + "/missing.mp3\n" + a.getPath() + "\n");
		Host.write(smp, "notes.txt", "not a playlist");
		new File(smp, "old").mkdirs();

		FileBrowser browser = openBrowser(1);
		assertEquals(View.GONE, browser.findViewById(R.id.btnlayout).getVisibility());
		// The button bar is hidden in this mode, and only folders and .m3u files are listed, so
		// notes.txt is absent.
		assertEquals(List.of("..", "old", "mix.m3u"), names(browser));
		row(browser, "mix.m3u").performClick();
		returnTo(browser);

		// The missing path is skipped and the pre-existing row is gone.
		assertEquals(List.of("Bob|Beta|0:01", "Ann|Alpha|0:02"), playlist());
		assertEquals(List.of("Beta", "Alpha"), shownTitles());
	}

	@Test
	public void anUnreadablePlaylistShowsThePermissionMessage() throws Exception {
		File smp = new File(storage, "SMP");
		smp.mkdirs();
		// A link to a file that does not exist is listed, but opening it fails.
		Files.createSymbolicLink(new File(smp, "gone.m3u").toPath(), new File(smp, "nowhere.m3u").toPath());

		FileBrowser browser = openBrowser(1);
		row(browser, "gone.m3u").performClick();

		// Failure keeps the browser open and shows the file name in the message.
		assertFalse(browser.isFinishing());
		assertEquals("You don't have enough permissions to read gone.m3u", ShadowToast.getTextOfLatestToast());
	}

	private void saveAs(String name) {
		playlistAction(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void saveWritesOnePathALineUnderSMP() throws Exception {
		File a = Host.mp3(storage, "a.mp3", "Ann", "Alpha", 1);
		File b = Host.mp3(storage, "b.mp3", "Bob", "Beta", 1);
		db.addFileToPlaylist("Ann", "Alpha", "0:01", a.getPath());
		db.addFileToPlaylist("Bob", "Beta", "0:01", b.getPath());

		saveAs("road trip");

		// "road trip" is saved as roadtrip.m3u, and every path, including the last, ends with a
		// newline.
		assertEquals(a.getPath() + "\n" + b.getPath() + "\n",
				new String(Files.readAllBytes(new File(storage, "SMP/roadtrip.m3u").toPath())));
	}

	@Test
	public void saveRefusesAnEmptyNameAndAFileNamedSMP() throws Exception {
		// An empty name stops before the SMP folder is created.
		saveAs("");
		assertEquals(hitamp.getString(R.string.youMustTypeAName), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(storage, "SMP").exists());

		// A plain file named SMP takes the folder's place; saving reports it and leaves the file
		// as it was.
		Host.write(storage, "SMP", "in the way");
		saveAs("list");
		assertEquals(hitamp.getString(R.string.SMPMissing), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(storage, "SMP").isFile());
	}

	@Test
	public void clearEmptiesTheListAndItsShuffleOrder() throws Exception {
		for (String name : new String[] {"a", "b", "c"}) {
			db.addFileToPlaylist("X", name, "0:01", Host.mp3(storage, name + ".mp3", "X", name, 1).getPath());
		}
		// Builds shuffle rows, so clearing must empty those too.
		db.Shuffle();
		playlistAction(3);
		assertEquals(List.of(), playlist());
		assertEquals(List.of(), shownTitles());
		// With no shuffle rows left, there is no next id after row 1.
		assertEquals(-1, db.getNextShfId(1));
	}

	@Test
	public void removeDeletesTheLongPressedRowAndKeepsTheScrollPosition() throws Exception {
		// Paths are never written to disk; seeded rows are listed without the files existing.
		for (int i = 1; i <= 20; i++) db.addFileToPlaylist("X", "t" + i, "0:01", storage + "/t" + i + ".mp3");
		// Launches again so HitAMP loads the rows seeded after start() ran.
		hitamp = Host.launch().get();
		ListView list = hitamp.findViewById(R.id.play_list_LE);
		// Position 8 counts from zero, so t9 becomes the first laid-out child.
		list.setSelection(8);
		View row = rows(hitamp, R.id.play_list_LE).get(0);
		assertEquals("t9", ((TextView) row.findViewById(R.id.title_LE)).getText().toString());

		row.performLongClick();
		// Item 1 of the long-press menu removes the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		assertEquals(19, playlist().size());
		assertFalse(playlist().contains("X|t9|0:01"));
		row = rows(hitamp, R.id.play_list_LE).get(0);
		assertEquals("t10", ((TextView) row.findViewById(R.id.title_LE)).getText().toString());
		// The list stays at position 8, which t10 now fills.
		assertEquals(8, list.getFirstVisiblePosition());
		assertEquals(shuffleIds(), ids());
	}

	private List<Integer> ids() {
		List<Integer> ids = new ArrayList<>();
		for (DBHandler.playListEntry e : db.getPlayList()) ids.add(e.id);
		return ids;
	}

	private List<Integer> shuffleIds() {
		List<Integer> ids = new ArrayList<>();
		// Shuffle rows are numbered from 1 to getLastRow; sorting removes the shuffle order so
		// only membership is compared.
		for (int row = 1; row <= db.getLastRow(); row++) ids.add(db.getIdForShfRow(row));
		ids.sort(null);
		return ids;
	}

	@Test
	public void cancelClosesTheBrowserAndAddsNothing() throws Exception {
		Host.mp3(storage, "a.mp3", "Ann", "Alpha", 1);
		FileBrowser browser = openBrowser(0);
		row(browser, "a.mp3").performClick();
		// Cancelling after a pick still adds nothing.
		browser.findViewById(R.id.cancel_button_LE).performClick();
		returnTo(browser);
		assertEquals(List.of(), playlist());
	}

	@Test
	public void theFolderPickerOpensFoldersAndAddAllReturnsTheOneShown() throws Exception {
		File music = new File(storage, "music");
		Host.mp3(music, "one.mp3", "Ann", "Alpha", 1);
		// Built directly in dirPicker mode rather than through HitAMP's menu.
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class,
				new Intent(hitamp, FileBrowser.class).putExtra("mode", "dirPicker")).setup().get();
		row(browser, "music").performClick();
		assertEquals(List.of("..", "one.mp3"), names(browser));
		// Add all returns the folder opened inside the browser, not the starting one.
		browser.findViewById(R.id.add_all_button_LE).performClick();
		assertEquals(music.getPath(), shadowOf(browser).getResultIntent().getStringExtra("dirPath"));
	}
}
