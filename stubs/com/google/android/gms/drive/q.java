// Stand-in for Google Drive, a server that can't be had here: the title and MIME type of a file to
// be created, made with its builder q.a.
package com.google.android.gms.drive;

public class q {

    public static class a {
        private final q changeSet = new q();

        public a d(String title) {
            changeSet.title = title;
            return this;
        }

        public a c(String mimeType) {
            changeSet.mimeType = mimeType;
            return this;
        }

        public q b() {
            return changeSet;
        }
    }

    String title;
    String mimeType;
}
