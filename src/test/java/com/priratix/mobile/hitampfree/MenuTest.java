/*
 * Drives HitAMP's options menu through onCreateOptionsMenu and onOptionsItemSelected, with storage
 * mounted and the service bound before each test. It checks that the about dialog closes from its
 * button, and that a chosen skin restyles the views and is still there after a relaunch. It checks
 * that the flip toggle shows the album art, goes back to the playlist on rotation and keeps its
 * checked state for the next start. It also checks that the promo dialog, which does not come on
 * every start, opens a store search or simply closes.
 */
package com.priratix.mobile.hitampfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** HitAMP's options menu, skins, flip and the promo dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Before
	public void start() {
		Host.mountStorage();
		Host.bindService();
	}

	/**
	 * Builds a fresh menu from the activity each time, so the item is the one onCreateOptionsMenu
	 * makes. Item 0 is about and item 2 is the skin chooser, which the title check in chooseSkin
	 * confirms.
	 */
	private static MenuItem menuItem(HitAMP hitamp, int id) {
		RoboMenu menu = new RoboMenu(hitamp);
		hitamp.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/**
	 * Skins are told apart by the drawable resource a view's background was created from, not by
	 * its pixels.
	 */
	private static int background(HitAMP hitamp, int id) {
		return shadowOf(hitamp.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void aboutOpensTheDialogAndItsButtonClosesIt() {
		HitAMP hitamp = Host.launch().get();
		hitamp.onOptionsItemSelected(menuItem(hitamp, 0));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		about.findViewById(R.id.Button01).performClick();
		assertFalse(about.isShowing());
	}

	private static void chooseSkin(HitAMP hitamp, int item) {
		MenuItem skin = menuItem(hitamp, 2);
		assertEquals(hitamp.getString(R.string.ChangeSkin), skin.getTitle().toString());
		hitamp.onOptionsItemSelected(skin);
		// Item 1 picks the modern drawables and item 0 the dark ones, going by what is checked
		// after each choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void theChosenSkinRecoloursTheScreenAndIsKeptForTheNextStart() {
		HitAMP hitamp = Host.launch().get();
		chooseSkin(hitamp, 1);
		// Besides drawables, the modern skin sets a plain colour background on the main layout and
		// a text colour on the song line.
		assertEquals(Color.parseColor("#747474"), ((ColorDrawable) hitamp.findViewById(R.id.mainlayout).getBackground()).getColor());
		assertEquals(R.drawable.stopbtn_modern, background(hitamp, R.id.stop_button_LE));
		assertEquals(R.drawable.shufflebutton_modern, background(hitamp, R.id.sf_button_LE));
		assertEquals(R.drawable.pl_back_modern, background(hitamp, R.id.playlist_frame));
		assertEquals(Color.parseColor("#bbd2ff"), ((TextView) hitamp.findViewById(R.id.psongartist_LE)).getCurrentTextColor());

		// A second launch must read the skin back from storage, which shows the choice was saved
		// and not only applied to the open screen.
		hitamp = Host.launch().get();
		assertEquals(R.drawable.stopbtn_modern, background(hitamp, R.id.stop_button_LE));
		chooseSkin(hitamp, 0);
		assertEquals(R.drawable.stopbtn_dark, background(hitamp, R.id.stop_button_LE));
		assertEquals(R.drawable.pl_back, background(hitamp, R.id.albumart_frame));
		// A third launch checks that switching back to the dark skin was saved as well.
		assertEquals(R.drawable.stopbtn_dark, background(Host.launch().get(), R.id.stop_button_LE));
	}

	@Test
	public void flipSwitchesToTheArtFlipsOnRotationAndIsKeptForTheNextStart() {
		ActivityController<HitAMP> controller = Host.launch();
		HitAMP hitamp = controller.get();
		ViewFlipper flipper = hitamp.findViewById(R.id.view_flipper_LE);
		// Clicking the flip toggle moves the flipper from the playlist frame to the album art
		// frame.
		hitamp.findViewById(R.id.flip_button_LE).performClick();
		assertEquals(R.id.albumart_frame, flipper.getCurrentView().getId());

		Configuration landscape = new Configuration(hitamp.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// After rotating to landscape the flipper shows the playlist again, yet the last assertion
		// shows the toggle's checked state is what a new start restores.
		controller.configurationChange(landscape);
		assertEquals(R.id.playlist_frame, flipper.getCurrentView().getId());

		assertTrue(((ToggleButton) Host.launch().get().findViewById(R.id.flip_button_LE)).isChecked());
	}

	private static AlertDialog launchUntilPromo() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog outlives a launch, so a promo counts only if it differs from the
		// dialog that was latest before. Up to 60 launches are tried before the test fails.
		for (int i = 0; i < 60; i++) {
			Host.launch();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest != before) return latest;
		}
		throw new AssertionError("no promo dialog in 60 starts");
	}

	@Test
	public void thePromoOffersThePublisherSearch() {
		AlertDialog promo = launchUntilPromo();
		assertEquals(Host.app().getString(R.string.PromoMsg), shadowOf(promo).getMessage().toString());
		// The positive button starts a VIEW intent on a market search URI.
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent store = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:Sample Publisher", store.getDataString());

		// The negative button is checked on a new promo from later launches; it only has to close
		// the dialog.
		promo = launchUntilPromo();
		promo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(promo.isShowing());
	}
}
