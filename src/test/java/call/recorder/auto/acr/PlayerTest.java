/*
 * Drives the player screen opened from a home row: play and pause, seeking, stepping between the
 * records of one number, playing to the end, and the row actions rename, note, delete and cut. Row
 * actions go through action, which opens a row's More dialog and picks an entry, and through edit,
 * which fills and confirms the text dialog. The cut tests compare the written file byte for byte
 * with wav(), so the cut's frames follow from the seek bars' milliseconds at 8 kHz.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import call.recorder.auto.acr.fragment.PlayRecordFragment;
import call.recorder.auto.acr.model.Call;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

public class PlayerTest extends AppHost {

   private static String text(View screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   /**
    * The drawable resource the play/pause button was made from, which tells ic_play from ic_pause.
    */
   private static int icon(View screen) {
      return shadowOf(((ImageView) screen.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
   }

   /**
    * Opens the call actions of the player's row with this text and picks one.
    */
   private static void action(View player, String row, String action) {
      // Searches only the player's rv_call list, so text elsewhere on the player is not matched;
      // the walk up stops at the item_call row, so the More pressed is that row's own.
      View rowView = find(player.findViewById(R.id.rv_call), row);
      while (rowView.getId() != R.id.item_call) {
         rowView = (View) rowView.getParent();
      }
      click(rowView, "More");
      // The actions are listed in the latest dialog and are reached through its window's views.
      click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
   }

   /**
    * Fills the open dialog's edit_text and confirms; settle then runs the save and any reload it
    * starts.
    */
   private static void edit(String text) {
      ((EditText) dialog().findViewById(R.id.edit_text)).setText(text);
      dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      settle();
   }

   @Test
   public void playerPlaysPausesSeeksAndSteps() throws Exception {
      long now = System.currentTimeMillis();
      record("111", "Ann", now - 3 * DAY, false);
      record("111", "Ann", now - 2 * DAY, false);
      // Bob has another number, so he must not appear in Ann's player.
      record("222", "Bob", now - DAY, false);
      MainActivity activity = launch();

      // tap leaves the background load waiting, so the still empty list can be checked first.
      tap(activity.getWindow().getDecorView(), "Ann");
      BACKGROUND.runAll();
      // The number's records reach the shown list on the main thread, which is told of them.
      assertEquals(0, ((RecyclerView) top(activity).findViewById(R.id.rv_call)).getAdapter().getItemCount());
      settle();
      View player = top(activity);
      // 00:02 is the 2000 ms that record gave the media player; only the two 111 rows are listed,
      // one of them marked 2.
      assertShows(screen(player), "Ann", "00:00", "00:02", "Ann\n111", "2\nAnn\n111");
      assertFalse(screen(player).contains("Bob"));
      assertEquals(R.drawable.ic_play, icon(player));

      // Each click swaps the button's icon between play and pause.
      player.findViewById(R.id.btn_play_pause).performClick();
      assertEquals(R.drawable.ic_pause, icon(player));
      player.findViewById(R.id.btn_play_pause).performClick();
      assertEquals(R.drawable.ic_play, icon(player));

      SeekBar seekBar = (SeekBar) player.findViewById(R.id.seek_bar_duration);
      // Setting progress in code does not call onStopTrackingTouch, so the fragment gets it
      // directly; 50 on a bar that reads 100 at the end is half of 2000 ms, shown as 00:01.
      seekBar.setProgress(50);
      ((PlayRecordFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout)).onStopTrackingTouch(seekBar);
      assertEquals("00:01", text(player, R.id.text_current_duration));

      // Next and Prev move the numbered mark between the two rows: after Next the first row reads
      // 1 and none reads 2, and Prev brings back the 2.
      click(player, "Next");
      assertShows(screen(player), "1\nAnn\n111", "Ann\n111");
      assertFalse(screen(player).contains("2\nAnn"));
      click(player, "Prev");
      assertShows(screen(player), "Ann\n111", "2\nAnn\n111");
      assertFalse(screen(player).contains("1\nAnn"));
   }

   @Test
   public void finishingARecordMarksItPlayedOnTheHomeList() throws Exception {
      record("111", "Ann", System.currentTimeMillis() - 60 * 1000, false);
      MainActivity activity = launch();
      View home = activity.findViewById(R.id.home_layout);
      assertShows(screen(home), "Ann", "NEW");

      click(home, "Ann");
      // Advancing the clock 2500 ms runs past the 2000 ms recording, so playback completes.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
      settle();

      assertEquals(100, ((SeekBar) top(activity).findViewById(R.id.seek_bar_duration)).getProgress());
      // home is the list found before the player opened, and its row must lose NEW once the record
      // has been played.
      assertFalse(screen(home).contains("NEW"));
   }

   @Test
   public void renameAndNoteStayAfterTheListReloads() throws Exception {
      record("111", "Ann", System.currentTimeMillis(), false);
      MainActivity activity = launch();
      click(activity.getWindow().getDecorView(), "Ann");

      // The note is added to the renamed row, which is found by its new name, Zed.
      action(top(activity), "Ann", "Rename");
      edit("Zed");
      action(top(activity), "Zed", "Edit note");
      edit("call back");
      assertShows(screen(top(activity)), "Zed\n111\ncall back");

      // After back, the home list must still show both the new name and the note.
      activity.onBackPressed();
      settle();
      assertShows(screen(activity), "Zed\n111\ncall back");
   }

   @Test
   public void deleteRemovesAnotherRecordButRefusesThePlayingOne() throws Exception {
      long now = System.currentTimeMillis();
      Call other = record("111", "Other", now - DAY, false);
      record("111", "Playing", now, false);
      MainActivity activity = launch();
      click(activity.getWindow().getDecorView(), "Playing");

      // The open record is refused with a toast and no confirmation; the other record needs the
      // dialog's positive button.
      action(top(activity), "Playing", "Delete");
      assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_delete_record_playing),
            ShadowToast.getTextOfLatestToast());
      action(top(activity), "Other", "Delete");
      dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      settle();

      assertFalse(new File(other.getFilePath()).exists());
      assertFalse(screen(top(activity)).contains("Other"));
      assertTrue(screen(top(activity)).contains("Playing"));
   }

   @Test
   public void cutWritesTheSecondBetweenStartAndEndAsANewRecording() throws Exception {
      Call call = record("111", "Ann", System.currentTimeMillis() - DAY, false);
      MainActivity activity = launch();
      click(activity.getWindow().getDecorView(), "Ann");
      action(top(activity), "Ann", "Cut");

      // The cut is written beside the source, with _1 before .wav.
      String cutPath = call.getFilePath().replace(".wav", "_1.wav");
      // The retriever learns the new file's 1000 ms length before Save, so its row can show
      // (00:01).
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.parse(cutPath)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
      View editor = top(activity);
      ((SeekBar) editor.findViewById(R.id.seek_start)).setProgress(500);
      ((SeekBar) editor.findViewById(R.id.seek_end)).setProgress(1500);
      click(editor, "Save");

      // Start 500 ms and end 1500 ms at 8 frames per ms select frames 4000 to 12000. The file must
      // therefore equal wav(4000, 12000): a header plus 16000 bytes of samples.
      assertTrue(java.util.Arrays.equals(wav(4000, 12000), Files.readAllBytes(new File(cutPath).toPath())));
      View player = top(activity);
      // The cut appears as a NEW row above its source, and back shows the same order on the home
      // list.
      assertShows(screen(player), "1\nAnn\n111\nNEW", "(00:01)", "Ann\n111", "(00:02)");

      activity.onBackPressed();
      settle();
      assertShows(screen(activity), "Ann\n111\nNEW", "(00:01)", "Ann\n111", "(00:02)");
   }

   @Test
   public void cutRefusesAFileThatIsNoWavAndAnEndBeforeTheStart() throws Exception {
      Call call = record("111", "Ann", System.currentTimeMillis(), false);
      MainActivity activity = launch();
      click(activity.getWindow().getDecorView(), "Ann");
      action(top(activity), "Ann", "Cut");
      View editor = top(activity);
      ((SeekBar) editor.findViewById(R.id.seek_start)).setProgress(1500);
      ((SeekBar) editor.findViewById(R.id.seek_end)).setProgress(500);
      // A start after the end is refused with the range message.
      click(editor, "Save");
      assertEquals(activity.getString(R.string.msg_error_cut_range), ShadowToast.getTextOfLatestToast());

      // With the end then moved past the start, the range check passes, and these bytes, which are
      // not a WAV, make the format check the one that fails.
      try (FileOutputStream out = new FileOutputStream(call.getFilePath())) {
         out.write("ID3 not a wave".getBytes());
      }
      ((SeekBar) editor.findViewById(R.id.seek_end)).setProgress(2000);
      click(editor, "Save");
      assertEquals(activity.getString(R.string.msg_error_cut_format), ShadowToast.getTextOfLatestToast());
      // The editor stays open and no _1 file is written.
      assertEquals(editor, top(activity));
      assertFalse(new File(call.getFilePath().replace(".wav", "_1.wav")).exists());
   }
}
