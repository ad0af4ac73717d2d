/*
 * Holds one row of the file browser list: the name shown, the absolute path used when the row is
 * tapped, the icon drawn beside it, and a directory flag.
 */
package com.priratix.mobile.hitampfree;

import android.graphics.drawable.Drawable;

public class FBRowClass
{
	public String FileName="";
	public String AbsolutePath="";
	public Drawable Icon;
	public boolean Dir;
	
	public void setFileName(String FileName)
	{
		this.FileName=FileName;
	}
	public String getFileName()
	{
		return this.FileName;
	}
	public void setAbsolutePath(String AbsolutePath)
	{
		this.AbsolutePath=AbsolutePath;
	}
	public String getAbsolutePath()
	{
		return this.AbsolutePath;
	}
	public void setIcon(Drawable Icon)
	{
		this.Icon=Icon;
	}
	public Drawable getIcon()
	{
		return this.Icon;
	}
	/**
	 * The Boolean argument is unboxed when assigned, so passing null throws a
	 * NullPointerException.
	 */
	public void setDir(Boolean Dir)
	{
		this.Dir=Dir;
	}
	public boolean isDir()
	{
		return this.Dir;
	}
}
