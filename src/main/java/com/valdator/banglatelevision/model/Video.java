package com.valdator.banglatelevision.model;

/**
 * A watched or saved video, stored as JSON in the preferences and filled by Gson.
 */
public class Video {
    private String videoId;
    private String videoThumbnailUrl;

    public String getVideoId() { return videoId; }
    public void setVideoId(String videoId) { this.videoId = videoId; }
    public String getVideoThumbnailUrl() { return videoThumbnailUrl; }
    public void setVideoThumbnailUrl(String videoThumbnailUrl) { this.videoThumbnailUrl = videoThumbnailUrl; }
}
