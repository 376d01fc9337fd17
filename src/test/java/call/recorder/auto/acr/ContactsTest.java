/*
 * Checks the contact picker against a fake contacts provider of three phone rows. The picker lists
 * the rows, filters them by the search text, selects two and, on Select, stores their numbers and
 * Ann's photo and returns home, where the recordings are then named by those contacts. Tests open
 * the picker through selectContacts and let settle finish background and main-thread work between
 * steps. The second test pins the order of back presses.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import call.recorder.auto.acr.util.CallUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class ContactsTest extends AppHost {

   /**
    * The device's contacts, as the contacts provider gives their phone rows.
    */
   public static class Contacts extends ContentProvider {
      /**
       * Set by contacts() before each test to a PNG in the cache dir; Émile and bob have no photo.
       */
      static String annPhoto;

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
         // Ignores the URI, selection, arguments and sort order and gives the rows Émile, Ann, bob
         // on every call, so any other order on screen comes from the app.
         MatrixCursor cursor = new MatrixCursor(projection);
         Object[][] rows = {{"Émile", "333", null}, {"Ann", "111", annPhoto}, {"bob", "222", null}};
         for (Object[] row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            // RowBuilder skips a named column that the caller's projection lacks.
            builder.add(Phone.DISPLAY_NAME, row[0]).add(Phone.NUMBER, row[1]).add(Phone.PHOTO_URI, row[2]);
         }
         return cursor;
      }

      @Override
      public boolean onCreate() {
         return true;
      }

      @Override
      public String getType(Uri uri) {
         return null;
      }

      @Override
      public Uri insert(Uri uri, ContentValues values) {
         return null;
      }

      @Override
      public int delete(Uri uri, String selection, String[] args) {
         return 0;
      }

      @Override
      public int update(Uri uri, ContentValues values, String selection, String[] args) {
         return 0;
      }
   }

   /**
    * JUnit runs AppHost.newDevice first, so the provider is registered on the fresh device after
    * Ann's photo file is already written.
    */
   @Before
   public void contacts() throws Exception {
      File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ann.png");
      try (FileOutputStream out = new FileOutputStream(photo)) {
         Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      Contacts.annPhoto = Uri.fromFile(photo).toString();
      Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
   }

   private static View selectContacts(MainActivity activity) {
      press(activity.getWindow().getDecorView(), R.id.action_select_contact);
      BACKGROUND.runAll();
      // The contacts reach the shown list on the main thread, which is told of them.
      assertEquals(0, ((RecyclerView) top(activity).findViewById(R.id.recycler_view)).getAdapter().getItemCount());
      // settle delivers the posted result, so the list is filled before the picker is returned.
      settle();
      return top(activity);
   }

   /**
    * True when the row holding the name shows the ic_people icon, as bob's does with no photo; the
    * walk up fits both the picker's item_contact rows and the home list's item_call rows.
    */
   private static boolean placeholder(View screen, String name) {
      View row = find(screen, name);
      while (row.getId() != R.id.item_contact && row.getId() != R.id.item_call) {
         row = (View) row.getParent();
      }
      return row.findViewById(R.id.ic_people).getVisibility() == View.VISIBLE;
   }

   @Test
   public void contactsAreListedFilteredSelectedAndNameTheirRecordings() throws Exception {
      // Both recordings are saved without names and bob's is the newer, so at the end home must
      // list bob above Ann, with the names coming only from the picker.
      record("111", null, System.currentTimeMillis() - 1000, false);
      record("222", null, System.currentTimeMillis(), false);
      MainActivity activity = launch();
      View screen = selectContacts(activity);
      // The provider's Émile, Ann, bob are shown as Ann, bob, Émile.
      assertShows(screen(screen), "Select contacts", "Ann\n111", "bob\n222", "Émile\n333");
      assertTrue(placeholder(screen, "bob") && !placeholder(screen, "Ann"));

      EditText search = (EditText) screen.findViewById(R.id.edit_search);
      // MI must hide Ann and bob; then 22, found only in bob's 222, must hide Ann and Émile.
      search.setText("MI");
      settle();
      assertFalse(screen(screen).contains("Ann") || screen(screen).contains("bob"));
      search.setText("22");
      settle();
      assertFalse(screen(screen).contains("Ann") || screen(screen).contains("Émile"));
      search.setText("");
      settle();
      assertShows(screen(screen), "Ann", "bob", "Émile");

      // In the picker a click selects a row; with two selected the toolbar shows the count 2 and a
      // Select item, and the search box is disabled.
      click(screen, "Ann");
      click(screen, "bob");
      assertShows(screen(screen), "2\n", "[Select]");
      assertFalse(search.isEnabled());
      menu(screen, R.id.action_select);

      // Select stores the numbers each followed by ';', 111 then 222, and keeps a photo only for
      // 111, since bob has none.
      assertEquals("111;222;", CallUtils.getPreferences(activity).getString("excluded_numbers", null));
      assertEquals(Contacts.annPhoto, CallUtils.getContactPhotoPreferences(activity).getString("111", null));
      assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
      View home = activity.getWindow().getDecorView();
      assertShows(screen(home), "bob\n222", "Ann\n111");
      assertTrue(placeholder(home, "bob") && !placeholder(home, "Ann"));
   }

   /**
    * Back first drops the selection, so the count and Select go and search is enabled again; only
    * the second back closes the picker.
    */
   @Test
   public void backClearsTheSelectionFirstThenLeaves() throws Exception {
      MainActivity activity = launch();
      View screen = selectContacts(activity);
      click(screen, "bob");
      assertShows(screen(screen), "1\n", "[Select]");

      activity.onBackPressed();
      settle();
      assertShows(screen(screen), "Select contacts", "bob");
      assertFalse(screen(screen).contains("[Select]"));
      assertTrue(screen.findViewById(R.id.edit_search).isEnabled());

      activity.onBackPressed();
      settle();
      assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
   }
}
