/*
 * Checks the home list and its sectioned adapter. Recordings made with record must show newest
 * first under full-date day headers, and auto delete and multi-select delete must remove both rows
 * and files. A change reported by the inner call adapter must reach the sectioned adapter's
 * observers at the shifted position. The first three tests launch MainActivity on a fresh database
 * and read the screen as text; the last one builds the adapters directly.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import call.recorder.auto.acr.adapter.CallAdapter;
import call.recorder.auto.acr.adapter.SectionedCallAdapter;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.model.Section;
import call.recorder.auto.acr.util.CallUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

public class HomeTest extends AppHost {

   @Test
   public void homeListsRecordingsNewestFirstUnderDayHeaders() throws Exception {
      long now = System.currentTimeMillis();
      record("111", "Ann", now - 2 * DAY, false);
      record("222", "Bob", now - 60 * 1000, false);
      // 333 has no name, so its row shows the number twice; it is 1 s newer than Ann's, so it
      // comes first under the same day.
      record("333", null, now - 2 * DAY + 1000, false);

      String screen = screen(launch());

      String today = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(now));
      String before = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(now - 2 * DAY));
      // The toolbar title and its visible menu items come first, then each header in
      // DateFormat.FULL of the default locale before its day's rows.
      assertShows(screen, "Call Recorder", "[Search]", "[Select contacts]", "[Auto delete]",
            today, "Bob\n222\nNEW", before, "333\n333", "Ann\n111");
      // Only Bob's minute-old row may carry NEW; since Ann's row follows the last match, split
      // gives one piece more than there are matches.
      assertEquals(1, screen.split("NEW").length - 1);
   }

   @Test
   public void autoDeleteOfAWeekRemovesOlderRecordingsButFavourites() throws Exception {
      long now = System.currentTimeMillis();
      Call old = record("111", "Old", now - 8 * DAY, false);
      // Kept is older than a week but is a favourite, so it must survive.
      record("222", "Kept", now - 9 * DAY, true);
      record("333", "Recent", now - 6 * DAY, false);
      MainActivity activity = launch();

      menu(activity.getWindow().getDecorView(), R.id.action_auto_delete);
      // Picking item 3 must store 3 in auto_delete_record; Old at 8 days goes, while Recent at 6
      // days stays.
      dialog().getListView().performItemClick(null, 3, 3);
      settle();

      assertEquals(3, CallUtils.getPreferences(RuntimeEnvironment.getApplication()).getInt("auto_delete_record", 0));
      assertFalse(new File(old.getFilePath()).exists());
      String screen = screen(activity);
      assertShows(screen, "Recent", "Kept");
      assertFalse(screen, screen.contains("Old"));
   }

   @Test
   public void deleteSelectedRemovesRowsAndFiles() throws Exception {
      long now = System.currentTimeMillis();
      Call ann = record("111", "Ann", now - 3000, false);
      Call bob = record("222", "Bob", now - 2000, false);
      record("333", "Cid", now - 1000, false);
      MainActivity activity = launch();
      View home = activity.getWindow().getDecorView();

      // Long clicks select rows, and the count 2 then shows; Delete asks for confirmation before
      // anything is removed.
      longClick(home, "Ann");
      longClick(home, "Bob");
      assertShows(screen(activity), "2\n");
      click(home, "Delete");
      dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      settle();

      assertFalse(new File(ann.getFilePath()).exists() || new File(bob.getFilePath()).exists());
      String screen = screen(activity);
      assertTrue(screen, screen.contains("Cid") && !screen.contains("Ann") && !screen.contains("Bob"));
      // Only Cid's row is left in the database itself, not just in the list.
      assertEquals(1, database().getAllCalls().size());
   }

   /**
    * Call 1 sits below both headers: Monday at 0, call 0 at 1, Tuesday at 2. The sectioned adapter
    * therefore reports it at 1 + 2 = 3, for a change and for a removal alike.
    */
   @Test
   public void aRowChangeReachesTheRowUnderItsHeader() {
      CallAdapter calls = new CallAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(new Call(), new Call()));
      SectionedCallAdapter sectioned = new SectionedCallAdapter(RuntimeEnvironment.getApplication(), calls);
      sectioned.setSections(new Section[]{new Section(0, "Monday"), new Section(1, "Tuesday")});
      final StringBuilder told = new StringBuilder();
      sectioned.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
         @Override
         public void onItemRangeChanged(int positionStart, int itemCount) {
            told.append("changed ").append(positionStart).append(';');
         }

         @Override
         public void onItemRangeRemoved(int positionStart, int itemCount) {
            told.append("removed ").append(positionStart).append(';');
         }
      });

      calls.notifyItemChanged(1);
      calls.notifyItemRemoved(1);

      assertEquals("changed 3;removed 3;", told.toString());
   }
}
