package call.recorder.auto.acr.util;

import android.content.Context;

import com.google.android.gms.drive.o;
import com.google.android.gms.drive.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveUploadTask extends GoogleDriveTask {
    public static final int BUFFER_SIZE = 5*1024;

    private com.google.android.gms.drive.h driveFile = null;
    private UploadListener listener = null ;

    private String[] filePaths ;

    @Override
    protected Object runWithClient(Object[] params) {
        return uploadFiles();
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((o) result);
    }

    public interface UploadListener{
        void onResult(boolean success);
    }

    public DriveUploadTask(Context context, com.google.android.gms.drive.h driveFile, String[] filePaths) {
        super(context);
        this.driveFile = driveFile ;
        this.filePaths = filePaths ;
    }

    protected o uploadFiles(Void... params) {

        com.google.android.gms.drive.j.a metadataResult = null ;

        for (String filePath : filePaths) {
            com.google.android.gms.drive.d.a driveResult = com.google.android.gms.drive.c.f.a(getClient()).await();

            if (!driveResult.getStatus().isSuccess()) {
                return null ;
            }

            com.google.android.gms.drive.f newContents = driveResult.a();

            OutputStream outputStream = newContents.e();

            File file = new File(filePath);
            if (!file.exists())
                return null ;

            try (OutputStream out = outputStream; FileInputStream fis = new FileInputStream(file)) {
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
            String extension = name.substring(name.lastIndexOf(".") + 1);

            q changeSet = new q.a().d(name)
                    .c("audio/" + extension)
                    .b();

            if (driveFile == null) {
                driveFile = com.google.android.gms.drive.c.f.b(getClient());
            }

            com.google.android.gms.drive.h.a fileResult1 = driveFile.a(getClient(), changeSet, newContents).await();

            if (!fileResult1.getStatus().isSuccess()) {
                return null ;
            }
            metadataResult = (com.google.android.gms.drive.j.a) fileResult1.a().b(getClient()).await();
            if (!metadataResult.getStatus().isSuccess()) {
                return null ;
            }
        }

        return metadataResult == null ? null : metadataResult.a();
    }

    protected void notifyResult(o driveFile) {
        super.onPostExecute(driveFile);

        if (driveFile == null){
            if (listener != null){
                listener.onResult(false);
            }
        } else {
            if (listener != null){
                listener.onResult(true);

            }
        }
    }

    public DriveUploadTask setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }
}
