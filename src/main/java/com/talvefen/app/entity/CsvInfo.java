/*
 * Plain holder for one entry in the record file list: the file's path, its shown name, its
 * creation time as text, its last-modified time as a long, and whether its check box is ticked.
 */
package com.talvefen.app.entity;

/**
 * 记录文件列表中的一项
 */
public class CsvInfo {
    private String filePath;
    private String fileName;
    /**
     * Starts false, so a new entry is unticked until set.
     */
    private boolean clickBoxStatus;
    private String createTime;
    private long lastModified;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getClickBoxStatus() {
        return clickBoxStatus;
    }

    public void setClickBoxStatus(boolean clickBoxStatus) {
        this.clickBoxStatus = clickBoxStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
