// Stand-in for Google Drive, a server that can't be had here: new contents, and the root folder,
// which is the drive/ folder in the app's files directory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    public static class DriveContentsResult extends Result<DriveContents> {
        DriveContentsResult(Status status, DriveContents contents) {
            super(status, contents);
        }

        public DriveContents getDriveContents() {
            return value;
        }
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        return new PendingResult<>(new DriveContentsResult(new Status(client.isConnected()), new DriveContents()));
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new File(client.getContext().getFilesDir(), "drive"));
    }
}
