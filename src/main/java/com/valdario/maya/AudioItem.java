/*
 * Plain public holder for one track's location, title, description and type; the constructor takes
 * location before title.
 */
package com.valdario.maya;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
