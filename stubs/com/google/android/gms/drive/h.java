// Stand-in for Google Drive, a server that can't be had here: a folder, which stores a new file's
// contents under its title.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class h {

    public static class a extends Result<j> {
        a(Status status, j file) {
            super(status, file);
        }
    }

    private final File folder;

    h(File folder) {
        this.folder = folder;
    }

    public PendingResult<a> a(GoogleApiClient client, q changeSet, f contents) {
        File file = new File(folder, changeSet.title);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            contents.bytes.writeTo(out);
        } catch (IOException e) {
            return new PendingResult<>(new a(new Status(false), null));
        }
        return new PendingResult<>(new a(new Status(true), new j(file, changeSet.mimeType)));
    }
}
