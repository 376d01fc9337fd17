// Stand-in for Google Drive, a server that can't be had here: a stored file, whose metadata is
// read from the file itself.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class j {

    public static class a extends Result<o> {
        a(Status status, o metadata) {
            super(status, metadata);
        }
    }

    private final File file;
    private final String mimeType;

    j(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }

    public PendingResult<a> b(GoogleApiClient client) {
        return new PendingResult<>(new a(new Status(file.exists()), new o(file.getName(), mimeType, file.length())));
    }
}
