/*
 * Robolectric tests of three rules about stored calls. Deleting a recording's file drops its row
 * from the database queries. A recording 400 days old still shows on the home screen at launch. A
 * played-id list that holds only 12 leaves other rows marked NEW.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class RulesTest extends AppHost {

   @Test
   public void queriesDropTheRowsWhoseFileIsGone() throws Exception {
      Call gone = record("111", "Gone", System.currentTimeMillis() - 1000, false);
      record("222", "Kept", System.currentTimeMillis(), false);
      // The row stays in the database and only its audio file goes, so the counts below show the
      // queries leaving it out.
      new File(gone.getFilePath()).delete();

      assertEquals(1, database().getAllCalls().size());
      assertEquals("[222]", database().getPhoneNumbers().toString());
      // The store is the app's own, out of the reach of other apps on shared storage.
      assertFalse(database().getReadableDatabase().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
   }

   @Test
   public void autoDeleteNeverKeepsOldRecordings() throws Exception {
      record("111", "Old", System.currentTimeMillis() - 400 * DAY, false);

      assertShows(screen(launch()), "Old");
   }

   @Test
   public void playedIdsMatchWholeIdsOnly() throws Exception {
      // Only id 12 is stored as played, so ids such as 1 or 2, which appear inside ";12;", must
      // not count as played.
      CallUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("played_record_ids", ";12;").apply();
      record("111", "One", System.currentTimeMillis() - 1000, false);
      record("222", "Two", System.currentTimeMillis(), false);

      String screen = screen(launch());

      assertTrue(screen, screen.contains("Two\n222\nNEW") && screen.contains("One\n111\nNEW"));
   }
}
