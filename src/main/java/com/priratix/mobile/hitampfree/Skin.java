package com.priratix.mobile.hitampfree;

/**
 * Base for the themes: colours as "#rrggbb" strings and drawable ids from R; each subclass sets
 * its own values.
 */
public class Skin 
{
	public String c_text_inactiv; //used for inactiv text
	public String c_text_activ; //used for activ text activ samples highlight
	public String c_background; // backgruund color,
	public String c_songinfo; //song info color,
	//buttons and other images
	public int play_btn;
	public int stop_btn;
	public int pause_btn;
	public int prev_btn;
	public int next_btn;
	public int search_btn;
	public int playlist_frame;
	public int albumart_frame;
	public int seekbar;
	public int shuffle_btn;
	public int repeat_btn;
	/**
	 * No subclass shown sets this, so it stays 0.
	 */
	public int albumart_img;
	public int playlist_btn;
	public int flip_btn;

}
