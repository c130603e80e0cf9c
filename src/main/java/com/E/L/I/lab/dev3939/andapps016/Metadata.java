/*
 * Holds an audio file's text tags, one public field per tag.
 */
package com.E.L.I.lab.dev3939.andapps016;

/** The tags of an audio file. A tag the file does not have is null. */
public class Metadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
