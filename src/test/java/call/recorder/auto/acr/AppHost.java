package call.recorder.auto.acr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallDatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The host's part, which a device does for the app: it starts MainActivity as the launcher does,
 * runs the app's background tasks and main looper until both are idle, and reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

   static final PausedExecutorService BACKGROUND = new PausedExecutorService();

   @Before
   public void newDevice() throws Exception {
      // Each test is a new device, so the database of the one before goes.
      Field instance = CallDatabaseHelper.class.getDeclaredField("instance");
      instance.setAccessible(true);
      if (instance.get(null) != null) {
         ((CallDatabaseHelper) instance.get(null)).close();
         instance.set(null, null);
      }
      ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
   }

   public static final long DAY = 24 * 60 * 60 * 1000L;

   public static CallDatabaseHelper database() {
      return CallDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
   }

   /**
    * A recording as the recorder leaves it: a 2 s, 8 kHz, 16-bit mono WAV whose sample i is i,
    * its row inserted, and the player's answers for it.
    */
   public static Call record(String number, String name, long callAt, boolean favorite) throws IOException {
      File file = new File(Environment.getExternalStorageDirectory(), "rec" + callAt + ".wav");
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(wav(0, 16000));
      }
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
      Call call = new Call(number, name, CallLog.Calls.INCOMING_TYPE, callAt, "", favorite, file.getPath(), 2000,
            new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(callAt)));
      call.setId((int) database().insertCall(call));
      return call;
   }

   /**
    * An 8 kHz, 16-bit mono WAV of the frames from up to to, frame i holding the sample i.
    */
   public static byte[] wav(int from, int to) {
      int size = 2 * (to - from);
      ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
      wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
            .putShort((short) 16).put("data".getBytes()).putInt(size);
      for (int i = from; i < to; i++) {
         wav.putShort((short) i);
      }
      return wav.array();
   }

   public static MainActivity launch() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      settle();
      return activity;
   }

   public static void settle() {
      do {
         shadowOf(Looper.getMainLooper()).idle();
      } while (BACKGROUND.runAll() > 0);
   }

   /**
    * The screen over main_layout on top, or the home screen.
    */
   public static View top(MainActivity activity) {
      Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
      return top == null ? activity.getWindow().getDecorView() : top.getView();
   }

   public static void menu(View screen, int itemId) {
      press(screen, itemId);
      settle();
   }

   /**
    * A menu item pressed as tap presses a view: its background work waits.
    */
   public static void press(View screen, int itemId) {
      ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static AlertDialog dialog() {
      return (AlertDialog) ShadowDialog.getLatestDialog();
   }

   /**
    * Taps the shown text, as a finger would: the nearest view that takes the tap gets it.
    */
   public static void click(View screen, String text) {
      tap(screen, text);
      settle();
   }

   /**
    * A tap whose work on the main thread is done, and whose background work waits.
    */
   public static void tap(View screen, String text) {
      View view = find(screen, text);
      while (!view.hasOnClickListeners()) {
         view = (View) view.getParent();
      }
      view.performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static void longClick(View screen, String text) {
      View view = find(screen, text);
      while (!view.isLongClickable()) {
         view = (View) view.getParent();
      }
      view.performLongClick();
      settle();
   }

   public static TextView find(View view, String text) {
      if (view.getVisibility() != View.VISIBLE) {
         return null;
      }
      if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
         return (TextView) view;
      }
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         TextView found = find(((ViewGroup) view).getChildAt(i), text);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /**
    * Fails unless the screen shows the texts in this order.
    */
   public static void assertShows(String screen, String... texts) {
      int at = 0;
      for (String text : texts) {
         at = screen.indexOf(text, at);
         org.junit.Assert.assertTrue("No " + text + " in order on\n" + screen, at >= 0);
         at += text.length();
      }
   }

   /**
    * The texts that the screen shows, top to bottom, with each toolbar's menu items.
    */
   public static String screen(Activity activity) {
      return screen(activity.getWindow().getDecorView());
   }

   public static String screen(View view) {
      StringBuilder text = new StringBuilder();
      describe(view, text);
      return text.toString();
   }

   private static void describe(View view, StringBuilder text) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
         text.append(((TextView) view).getText()).append('\n');
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), text);
         }
      }
      if (view instanceof Toolbar) {
         Menu menu = ((Toolbar) view).getMenu();
         for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
               text.append("[").append(menu.getItem(i).getTitle()).append("]\n");
            }
         }
      }
   }
}
