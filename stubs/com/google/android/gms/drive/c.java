// Stand-in for Google Drive, a server that can't be had here: the API and its scopes by name, and
// the Drive API object, which keeps its files in a drive/ folder of the app's files directory.
package com.google.android.gms.drive;

public class c {
    public static final String d = "drive";
    public static final String b = "drive.file";
    public static final String c = "drive.appfolder";
    public static final d f = new d();
}
