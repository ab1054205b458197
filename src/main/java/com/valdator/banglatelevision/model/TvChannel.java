/*
 * Holds one channel record as six strings, each with a plain getter and setter and no checks.
 * Being Serializable lets a list of channels go into fragment arguments, where the tests read it
 * back and change a channel's URL.
 */
package com.valdator.banglatelevision.model;

import java.io.Serializable;

/**
 * One channel of the channel service's list, filled by Gson.
 */
public class TvChannel implements Serializable {
    /**
     * A string, so an id such as 02 keeps its leading zero.
     */
    private String id;
    private String channelName;
    private String channelUrl;
    private String channelLogo;
    private String channelHomepage;
    private String channelId;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }
    public String getChannelUrl() { return channelUrl; }
    public void setChannelUrl(String channelUrl) { this.channelUrl = channelUrl; }
    public String getChannelLogo() { return channelLogo; }
    public void setChannelLogo(String channelLogo) { this.channelLogo = channelLogo; }
    public String getChannelHomepage() { return channelHomepage; }
    public void setChannelHomepage(String channelHomepage) { this.channelHomepage = channelHomepage; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
}
