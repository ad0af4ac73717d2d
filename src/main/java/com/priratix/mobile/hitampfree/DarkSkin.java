package com.priratix.mobile.hitampfree;

/**
 * Dark theme: only sets the colours and drawables defined in Skin; albumart_img is left at 0.
 */
public class DarkSkin extends Skin{
	public DarkSkin ()
	{
	c_text_inactiv="#5c92a3"; //dark blue color, used for inactiv text
	c_text_activ="#d2e9f1"; //white color, used for activ text activ samples highlight
	c_background="#272c2e"; // grey color,  backgruund color,
	c_songinfo="#d2e9f1"; //white color, song info color,
	
	play_btn=R.drawable.playbtn_dark;
	stop_btn=R.drawable.stopbtn_dark;
	pause_btn=R.drawable.pausebtn_dark;
	prev_btn=R.drawable.prevbtn_dark;
	next_btn=R.drawable.nextbtn_dark;
	playlist_frame=R.drawable.pl_back;
	// The playlist frame and album art frame share one drawable.
	albumart_frame=R.drawable.pl_back;
	seekbar=R.drawable.seekbar_dark;
	shuffle_btn=R.drawable.shufflebutton_dark;
	repeat_btn=R.drawable.repbutton_dark;
	search_btn=R.drawable.searchbutton_dark;
	playlist_btn=R.drawable.playlistbutton_dark;
	flip_btn=R.drawable.flipbtn_dark;
	}
}
