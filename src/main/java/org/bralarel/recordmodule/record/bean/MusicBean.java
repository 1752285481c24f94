/*
 * A music track: fixed id, name and download URL, plus a duration and a local path that can be set
 * after creation.
 */
package org.bralarel.recordmodule.record.bean;

public class MusicBean {
    private final int id;
    private final String name;
    private final String url;
    /**
     * Not final, so a duration preset in the track list can later be replaced.
     */
    private long duration;
    private String localPath;

    public MusicBean(int id, String name, String url, long duration) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.duration = duration;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getUrl() { return url; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public void setLocalPath(String localPath) { this.localPath = localPath; }
}
