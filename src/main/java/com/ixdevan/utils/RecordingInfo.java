/*
 * Mutable holder for one recording's name, path, size in bytes, duration in milliseconds and
 * last-modified time, filled through setters. Name and path start as empty strings rather than
 * null, and the numeric fields stay zero until set, so readers should treat zero as unknown.
 */
package com.ixdevan.utils;

public class RecordingInfo {
    private long lastModified;
    private long durationMs;
    private long sizeBytes;
    private String path;
    private String name;

    public RecordingInfo() {
        path = "";
        name = "";
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
