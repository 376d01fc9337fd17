// Stand-in for Google Drive, a server that can't be had here: new contents, and the root folder,
// which is the drive/ folder in the app's files directory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class d {

    public static class a extends Result<f> {
        a(Status status, f contents) {
            super(status, contents);
        }
    }

    public PendingResult<a> a(GoogleApiClient client) {
        return new PendingResult<>(new a(new Status(client.isConnected()), new f()));
    }

    public h b(GoogleApiClient client) {
        return new h(new File(client.getContext().getFilesDir(), "drive"));
    }
}
