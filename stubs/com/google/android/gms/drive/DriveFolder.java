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

public class DriveFolder {

    public static class DriveFileResult extends Result<DriveFile> {
        DriveFileResult(Status status, DriveFile file) {
            super(status, file);
        }

        public DriveFile getDriveFile() {
            return value;
        }
    }

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        // Uses the title as the file name, so a second file with the same title overwrites the
        // first, whereas Drive keeps both.
        File file = new File(folder, changeSet.title);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            contents.bytes.writeTo(out);
        } catch (IOException e) {
            return new PendingResult<>(new DriveFileResult(new Status(false), null));
        }
        return new PendingResult<>(new DriveFileResult(new Status(true), new DriveFile(file, changeSet.mimeType)));
    }
}
