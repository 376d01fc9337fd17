/*
 * Builds the toolbar and its menu, purges records past the chosen age, then puts the full record
 * list in home_layout, creating it on a fresh start and finding it again after a restore. Menu
 * items either open search or contact picking through showScreen, or open the auto delete dialog.
 * That dialog saves the chosen age under auto_delete_record, purges at once and reloads the list.
 * The callListFragment field is shared by the dialog, onRecordPlayed and onBackPressed, so
 * onCreate must set it before any of them runs.
 */
package call.recorder.auto.acr;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import call.recorder.auto.acr.fragment.BaseFragment;
import call.recorder.auto.acr.fragment.CallListFragment;
import call.recorder.auto.acr.fragment.SearchFragment;
import call.recorder.auto.acr.fragment.SelectContactFragment;
import call.recorder.auto.acr.util.CallDatabaseHelper;
import call.recorder.auto.acr.util.CallUtils;

/**
 * The home screen: the list of all records. Search, contacts and the player are added over
 * main_layout with the back stack.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {

   private CallListFragment callListFragment;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      toolbar.setTitle(R.string.app_name);
      toolbar.inflateMenu(R.menu.menu_main);
      toolbar.setOnMenuItemClickListener(this);

      // Records past the auto delete age go before the list loads.
      CallDatabaseHelper.getInstance(this).deleteOldCalls(this);

      // Only a fresh start adds the list; after a restore the fragment manager has already
      // recreated it, and adding again would put a second list in home_layout.
      if (savedInstanceState == null) {
         callListFragment = CallListFragment.newInstance("filter_all_call", null);
         getSupportFragmentManager().beginTransaction().add(R.id.home_layout, callListFragment).commit();
      } else {
         // The recreated fragment is looked up so that reload and selection calls reach the one on
         // screen.
         callListFragment = (CallListFragment) getSupportFragmentManager().findFragmentById(R.id.home_layout);
      }
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.action_search:
            showScreen(SearchFragment.newInstance());
            return true;
         case R.id.action_select_contact:
            showScreen(SelectContactFragment.newInstance());
            return true;
         case R.id.action_auto_delete:
            showAutoDeleteDialog();
            return true;
      }
      // Items this switch does not know are reported as unhandled.
      return false;
   }

   /**
    * Each overlay goes on the back stack, so back pops it and CallListFragment's back stack
    * listener then reloads the list.
    */
   private void showScreen(Fragment fragment) {
      getSupportFragmentManager().beginTransaction()
            .add(R.id.main_layout, fragment)
            .addToBackStack(null)
            .commit();
   }

   /**
    * The stored choice is the index of the age that CallDatabaseHelper.deleteOldCalls applies.
    */
   private void showAutoDeleteDialog() {
      final SharedPreferences preferences = CallUtils.getPreferences(this);
      // The current choice is checked, index 0 when nothing was stored yet.
      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.action_auto_delete)
            .setSingleChoiceItems(R.array.auto_delete_options, preferences.getInt("auto_delete_record", 0),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Saving first lets the purge that follows use the new age; the reload
                        // then drops the deleted rows from the list.
                        preferences.edit().putInt("auto_delete_record", which).apply();
                        CallDatabaseHelper.getInstance(MainActivity.this).deleteOldCalls(MainActivity.this);
                        callListFragment.reload();
                        dialog.dismiss();
                     }
                  })
            .show();
   }

   /**
    * Passes the played state on to the home list's adapter.
    */
   public void onRecordPlayed() {
      callListFragment.markAllPlayed();
   }

   @Override
   public void onBackPressed() {
      // The top screen over main_layout takes the key; the search leaves selection mode first.
      Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_layout);
      // Order matters: an overlay always takes the key before the home list, and the home list's
      // selection ends before the activity's own back handling.
      if (top instanceof SearchFragment && ((SearchFragment) top).isSelectionActive()) {
         ((SearchFragment) top).exitSelectionMode();
      } else if (top instanceof BaseFragment) {
         ((BaseFragment) top).goBack();
      } else if (callListFragment.isSelectionActive()) {
         callListFragment.exitSelectionMode();
      } else {
         // With no overlay and no selection, the default handling runs.
         super.onBackPressed();
      }
   }
}
