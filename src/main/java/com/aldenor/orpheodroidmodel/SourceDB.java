package com.aldenor.orpheodroidmodel;

/**
 * A downloaded source file: its remote URI and where it is stored on the device.
 */
public class SourceDB {

    private String uri;
    private String fileName;
    private String filePath;
    private long filesize;

    /**
     * There are no setters, so a changed file needs a new SourceDB.
     */
    public SourceDB(String uri, String fileName, String filePath, long filesize) {
        this.uri = uri;
        this.fileName = fileName;
        this.filePath = filePath;
        this.filesize = filesize;
    }

    public String getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
