// Stand-in for Google Drive, a server that can't be had here: the API and its scopes by name, and
// the Drive API object, which keeps its files in a drive/ folder of the app's files directory.
package com.google.android.gms.drive;

public class Drive {
    public static final String API = "drive";
    public static final String SCOPE_FILE = "drive.file";
    public static final String SCOPE_APPFOLDER = "drive.appfolder";
    public static final DriveApi DriveApi = new DriveApi();
}
