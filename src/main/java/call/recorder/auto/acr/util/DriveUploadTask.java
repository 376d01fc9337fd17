/*
 * Uploads local recording files to Google Drive one at a time and reports overall success to an
 * optional listener. GoogleDriveTask connects the client in the background and calls
 * runWithClient, which runs uploadFiles. Its result goes to onPostExecute on the main thread,
 * where notifyResult turns null into false and any Metadata into true. Each file is copied into
 * new Drive contents, given a title and an audio MIME type, and created in the target folder or in
 * the Drive root.
 */
package call.recorder.auto.acr.util;

import android.content.Context;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleDriveTask {
    /**
     * Copy buffer of 5*1024 = 5,120 bytes.
     */
    public static final int BUFFER_SIZE = 5*1024;

    private DriveFolder driveFolder = null;
    private UploadListener listener = null ;

    private String[] filePaths ;

    @Override
    protected Object runWithClient(Object[] params) {
        return uploadFiles();
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((Metadata) result);
    }

    public interface UploadListener{
        void onResult(boolean success);
    }

    public DriveUploadTask(Context context, DriveFolder driveFolder, String[] filePaths) {
        super(context);
        this.driveFolder = driveFolder ;
        this.filePaths = filePaths ;
    }

    /**
     * Stops at the first failure and returns null, so files already uploaded stay in Drive while
     * the listener gets false. On success it returns only the last file's metadata, and an empty
     * path array also gives null. The blocking await calls are acceptable because this runs inside
     * doInBackground.
     */
    protected Metadata uploadFiles(Void... params) {

        DriveResource.MetadataResult metadataResult = null ;

        for (String filePath : filePaths) {
            DriveApi.DriveContentsResult driveResult = Drive.DriveApi.newDriveContents(getClient()).await();

            if (!driveResult.getStatus().isSuccess()) {
                return null ;
            }

            DriveContents newContents = driveResult.getDriveContents();

            File file = new File(filePath);
            if (!file.exists())
                return null ;

            try (OutputStream out = newContents.getOutputStream(); FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while (-1 != (count = fis.read(buffer))) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null ;
            }

            String name = file.getName();
            // The text after the last dot becomes the MIME subtype, so call.amr gives audio/amr.
            // With no dot, lastIndexOf returns -1 and the whole name is used.
            String extension = name.substring(name.lastIndexOf(".") + 1);

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(name)
                    .setMimeType("audio/" + extension)
                    .build();

            // The root folder is stored in the field, so later files in the same run reuse it.
            if (driveFolder == null) {
                driveFolder = Drive.DriveApi.getRootFolder(getClient());
            }

            DriveFolder.DriveFileResult fileResult = driveFolder.createFile(getClient(), changeSet, newContents).await();

            if (!fileResult.getStatus().isSuccess()) {
                return null ;
            }
            metadataResult = fileResult.getDriveFile().getMetadata(getClient()).await();
            if (!metadataResult.getStatus().isSuccess()) {
                return null ;
            }
        }

        return metadataResult == null ? null : metadataResult.getMetadata();
    }

    protected void notifyResult(Metadata metadata) {
        super.onPostExecute(metadata);

        if (metadata == null){
            if (listener != null){
                listener.onResult(false);
            }
        } else {
            if (listener != null){
                listener.onResult(true);

            }
        }
    }

    /**
     * Returns this for chaining. The listener is read only in notifyResult, so it must be set
     * before the task finishes.
     */
    public DriveUploadTask setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }
}
