// Stand-in for Google Drive, a server that can't be had here: a stored file.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {
    DriveFile(File file, String mimeType) {
        super(file, mimeType);
    }
}
