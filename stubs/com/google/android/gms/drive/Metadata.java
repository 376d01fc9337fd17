// Stand-in for Google Drive, a server that can't be had here: a stored file's metadata.
package com.google.android.gms.drive;

public class Metadata {
    private final String title;
    private final String mimeType;
    private final long size;

    Metadata(String title, String mimeType, long size) {
        this.title = title;
        this.mimeType = mimeType;
        this.size = size;
    }
}
