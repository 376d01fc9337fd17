/*
 * Robolectric test of uploading selected recordings to Drive, whose classes here store files in a
 * drive folder under the app's files directory. It compares each copy byte for byte with its
 * recording and checks the message in the dialog. It then checks that a missing file gives the
 * failure message, and that a task run directly still uploads.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.DriveUploadTask;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class UploadTest extends AppHost {

   /**
    * Reads the message view of the dialog returned by dialog().
    */
   private static String message() {
      return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
   }

   @Test
   public void uploadPutsTheSelectedFilesInDriveAndTellsTheResult() throws Exception {
      long now = System.currentTimeMillis();
      Call ann = record("111", "Ann", now - 2000, false);
      Call bob = record("222", "Bob", now - 1000, false);
      MainActivity activity = launch();
      View home = activity.getWindow().getDecorView();

      longClick(home, "Ann");
      longClick(home, "Bob");
      click(home, "Upload");

      File drive = new File(activity.getFilesDir(), "drive");
      for (Call call : new Call[]{ann, bob}) {
         File file = new File(call.getFilePath());
         assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(drive, file.getName()).toPath()));
      }
      assertEquals(activity.getString(R.string.msg_upload_success), message());

      // With Ann's file gone, uploading her row again must report failure.
      new File(ann.getFilePath()).delete();
      longClick(home, "Ann");
      click(home, "Upload");
      assertEquals(activity.getString(R.string.msg_upload_fail), message());

      // Started with no params, as AsyncTask allows.
      File bobInDrive = new File(drive, new File(bob.getFilePath()).getName());
      // Removing Bob's copy first means the exists() check below shows that this task wrote it.
      bobInDrive.delete();
      new DriveUploadTask(activity, null, new String[]{bob.getFilePath()}).execute();
      settle();
      assertTrue(bobInDrive.exists());
   }
}
