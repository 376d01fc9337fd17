// Stand-in for Google Drive, a server that can't be had here: a stored resource, whose metadata is
// read from the file itself.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {

    public static class MetadataResult extends Result<Metadata> {
        MetadataResult(Status status, Metadata metadata) {
            super(status, metadata);
        }

        public Metadata getMetadata() {
            return value;
        }
    }

    private final File file;
    private final String mimeType;

    DriveResource(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return new PendingResult<>(new MetadataResult(new Status(file.exists()), new Metadata(file.getName(), mimeType, file.length())));
    }
}
