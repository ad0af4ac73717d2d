package com.priratix.mobile.hitampfree;

/**
 * Modern theme: only sets the colours and drawables defined in Skin; albumart_img is left at 0.
 */
public class ModernSkin extends Skin
{
	public ModernSkin ()
	{
		c_text_inactiv="#ffffff"; //white color, used for inactiv text
		c_text_activ="#8bb2ff"; //ligth blue color, used for activ text activ samples highlight
		c_background="#747474"; // grey color,  backgruund color,
		c_songinfo="#bbd2ff"; //ligthblue color, song info color,
		
		play_btn=R.drawable.playbtn_modern;
		stop_btn=R.drawable.stopbtn_modern;
		pause_btn=R.drawable.pausebtn_modern;
		prev_btn=R.drawable.prevbtn_modern;
		next_btn=R.drawable.nextbtn_modern;
		playlist_frame=R.drawable.pl_back_modern;
		// The playlist frame and album art frame share one drawable.
		albumart_frame=R.drawable.pl_back_modern;
		seekbar=R.drawable.seekbar_modern;
		shuffle_btn=R.drawable.shufflebutton_modern;
		repeat_btn=R.drawable.repbutton_modern;
		search_btn=R.drawable.searchbutton_modern;
		playlist_btn=R.drawable.playlistbutton_modern;
		flip_btn=R.drawable.flipbtn_modern;
	}
}
