/*
 * Holds one listed PDF: its file name, its absolute path, a display string of its last-modified
 * time, and the raw timestamp that the list sorts on.
 */
package com.cytaria.pdfreader;

public class FileModel {

    public String name;
    public String path;
    public String modifiedDate;
    public long modifiedTimeInEpoch;

    public FileModel() {
    }

    public FileModel(String name, String path, String modifiedDate, long modifiedTimeInEpoch) {
        this.name = name;
        this.path = path;
        this.modifiedDate = modifiedDate;
        this.modifiedTimeInEpoch = modifiedTimeInEpoch;
    }
}
