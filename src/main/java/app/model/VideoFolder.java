/*
 * Plain holder for a folder of videos: a label, a source string and a list of VideoItem entries.
 */
package app.model;

import java.util.ArrayList;

import app.data.VideoItem;

public class VideoFolder {
    private String label;
    private ArrayList<VideoItem> videos;
    private String source;

    // Getters and setters for all the class variables
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVideos(ArrayList<VideoItem> videos){
        this.videos = videos;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Returns the list object passed to setVideos itself, or null before any call.
     */
    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

}
