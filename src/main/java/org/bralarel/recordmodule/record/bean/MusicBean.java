package org.bralarel.recordmodule.record.bean;

/**
 * A music track. duration is in seconds; localPath is set once the track is downloaded.
 */
public class MusicBean {
    private int id;
    private String name;
    private String url;
    private long duration;
    private String localPath;

    public MusicBean(int id, String name, String url, long duration) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
