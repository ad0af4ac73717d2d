/*
 * Holds one row's title, artist, time and path strings, an integer id, and selected and playing
 * flags, each read and written through plain getters and setters.
 */
package com.priratix.mobile.hitampfree;

public class ClasaRow {
    /**
     * The strings start empty, so their getters return "" rather than null until set.
     */
    public String Title="";
    public String Artist="";
    public String Time="";
    public String Path="";
    /**
     * Id starts at 0 until setId is called.
     */
    public int Id;
    public boolean selected=false;
    public boolean playing=false;

    public void setTitle(String title){Title=title;}
    public void setArtist(String artist){Artist=artist;}
    public void setTime(String time){Time=time;}
    public void setPath(String path){Path=path;}
    public void setId(int id){Id=id;}
    /**
     * Selection uses two no-argument methods, while playing takes a boolean.
     */
    public void setSelected(){selected=true;}
    public void setDeselected(){selected=false;}
    public void setPlaying(boolean p){playing=p;}

    public String getTitle(){return Title;}
    public String getArtist(){return Artist;}
    public String getTime(){return Time;}
    public String getPath(){return Path;}
    public int getId(){return Id;}
    public boolean getSelected(){return selected;}
    public boolean getPlaying(){return playing;}
}
