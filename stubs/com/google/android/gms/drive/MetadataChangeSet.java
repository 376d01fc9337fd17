// Stand-in for Google Drive, a server that can't be had here: the title and MIME type of a file to
// be created, made with its Builder.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    public static class Builder {
        private final MetadataChangeSet changeSet = new MetadataChangeSet();

        public Builder setTitle(String title) {
            changeSet.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            changeSet.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return changeSet;
        }
    }

    String title;
    String mimeType;
}
