/*
 * The arguments fix the filter and the first query. reload starts a LoadCallsTask, which runs the
 * database query off the main thread and hands the rows to showCalls; showCalls rebuilds the day
 * sections and refreshes both adapters. A back stack listener reloads whenever an overlay above
 * the list is popped. Row taps open PlayRecordFragment and record the id as played. Icon taps and
 * selection changes start or end an action mode whose menu deletes or uploads the selected rows.
 * actionMode marks selection mode: it is set when the mode starts and cleared only in
 * onDestroyActionMode.
 */
package call.recorder.auto.acr.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import call.recorder.auto.acr.MyApplication;
import call.recorder.auto.acr.R;
import call.recorder.auto.acr.adapter.CallAdapter;
import call.recorder.auto.acr.adapter.SectionedCallAdapter;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.model.Section;
import call.recorder.auto.acr.util.CallDatabaseHelper;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.util.DialogHelper;
import call.recorder.auto.acr.util.DriveUploadTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records grouped under one header per day, newest first: all of them ("filter_all_call") or those
 * matching a search query ("filter_search_call"). Selected rows can be deleted or uploaded.
 */
public class CallListFragment extends BaseFragment implements CallAdapter.OnCallActionListener {

   /**
    * loadCalls tests only for filter_search_call, so any other value lists every record.
    */
   private String filter;
   /**
    * Read only by the search filter; null for the full list.
    */
   private String query;
   /**
    * While false, a selection never opens the action mode.
    */
   private boolean selectionEnabled = true;
   /**
    * Non-null exactly while selection mode is shown.
    */
   private ActionMode actionMode;
   /**
    * The back stack size seen last, so that a pop can be told from a push.
    */
   private int backStackCount;

   /**
    * The same list object callAdapter reads, so showCalls refills it in place rather than
    * replacing it.
    */
   private List<Call> calls;
   private CallAdapter callAdapter;
   /**
    * Wraps callAdapter and inserts the day headers between its rows; the RecyclerView shows this
    * one.
    */
   private SectionedCallAdapter sectionedAdapter;
   private CallDatabaseHelper callDao;

   // The list reloads when a screen over it closes, so changes made there show.
   private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
         int count = requireActivity().getSupportFragmentManager().getBackStackEntryCount();
         // Example: an overlay opened and then closed moves the count 0 to 1 to 0, and only the
         // second change reloads.
         if (count < backStackCount) {
            reload();
         }
         backStackCount = count;
      }
   };

   /**
    * Both values go into the arguments, so they are still there when the fragment is recreated.
    */
   public static CallListFragment newInstance(String filter, String query) {
      CallListFragment fragment = new CallListFragment();
      Bundle args = new Bundle();
      args.putString("extra_filter", filter);
      args.putString("extra_query", query);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      callDao = CallDatabaseHelper.getInstance(MyApplication.getInstance());
      filter = getArguments().getString("extra_filter");
      query = getArguments().getString("extra_query");
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_call_list, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // A fresh list on each view creation, which the adapters hold from here on.
      calls = new ArrayList<>();
      callAdapter = new CallAdapter(getActivity(), calls);
      callAdapter.setListener(this);
      sectionedAdapter = new SectionedCallAdapter(getActivity(), callAdapter);

      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      recyclerView.setAdapter(sectionedAdapter);

      FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
      // Taken before registering, so the first change is compared with the count at view creation.
      backStackCount = fragmentManager.getBackStackEntryCount();
      fragmentManager.addOnBackStackChangedListener(backStackListener);
      reload();
   }

   @Override
   public void onDestroyView() {
      // Pairs with the registration in onViewCreated; without it a destroyed view's listener would
      // keep calling reload.
      requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
      super.onDestroyView();
   }

   /**
    * With the all filter the query is stored but never used.
    */
   public void filter(String query) {
      this.query = query;
      reload();
   }

   /**
    * Loads in the background; the loads run one after another, so the last query's rows show last.
    */
   public void reload() {
      // Each call starts a new task, and onPostExecute skips a fragment that is gone by the time
      // the task finishes.
      new LoadCallsTask(this).execute();
   }

   private List<Call> loadCalls() {
      // Runs on LoadCallsTask's background thread.
      return "filter_search_call".equals(filter) ? callDao.searchCalls(query) : callDao.getAllCalls();
   }

   private void showCalls(List<Call> result) {
      // Ends any selection first, since after the refill the selected positions would point at
      // other rows.
      exitSelectionMode();
      calls.clear();
      calls.addAll(result);
      // The rows come newest first, so each day's rows stand together under its header.
      List<Section> sections = new ArrayList<>();
      // Example: rows whose days are d1, d1, d2 give headers at data positions 0 and 2.
      for (int i = 0; i < calls.size(); i++) {
         String day = calls.get(i).getCreatedDay();
         if (i == 0 || !TextUtils.equals(day, calls.get(i - 1).getCreatedDay())) {
            sections.add(new Section(i, formatDay(day)));
         }
      }
      sectionedAdapter.setSections(sections.toArray(new Section[0]));
      callAdapter.notifyDataSetChanged();
   }

   /**
    * Shows a yyyyMMdd day in the device's full date style; a string that fails to parse is shown
    * as stored.
    */
   private static String formatDay(String day) {
      try {
         return DateFormat.getDateInstance(DateFormat.FULL)
               .format(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(day));
      } catch (ParseException e) {
         return day;
      }
   }

   public void markAllPlayed() {
      callAdapter.markAllPlayed();
   }

   @Override
   public void onItemClick(int position) {
      Call call = calls.get(position);
      // Only rows still marked new need adding to the played list.
      if (call.isNew) {
         // Recorded as PlayRecordFragment.playCall does: ";" becomes ";12;", then ";13;12;".
         SharedPreferences preferences = CallUtils.getPreferences(getActivity());
         String playedRecordIds = preferences.getString("played_record_ids", ";");
         // Checking for ";12;" keeps an id from being added twice and keeps id 1 from matching 12.
         if (!playedRecordIds.contains(";" + call.getId() + ";")) {
            preferences.edit().putString("played_record_ids", ";" + call.getId() + playedRecordIds).apply();
         }
      }
      // The player goes over main_layout on the back stack, so closing it reloads this list.
      requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.main_layout, PlayRecordFragment.newInstance(call.getId(), call.getPhoneNumber(),
                  call.getPeopleName(), call.getFilePath()))
            .addToBackStack(null)
            .commit();
   }

   @Override
   public void onIconClick(int position) {
      onSelectionChanged();
   }

   @Override
   public void onItemSelectionChanged(int position) {
      onSelectionChanged();
   }

   @Override
   public void onMoreClick(int position) {
      // The more button does the same as tapping the row.
      onItemClick(position);
   }

   private void onSelectionChanged() {
      // With nothing selected, or selection disabled, the mode ends; otherwise it starts, or its
      // count title updates.
      if (!selectionEnabled || callAdapter.getSelectedCount() == 0) {
         exitSelectionMode();
      } else {
         enterSelectionMode();
      }
   }

   public void setSelectionEnabled(boolean enabled) {
      selectionEnabled = enabled;
      // Disabling also ends any current selection.
      if (!enabled) {
         exitSelectionMode();
      }
   }

   public boolean isSelectionActive() {
      return actionMode != null;
   }

   /**
    * Starts the selection mode, or updates its title, which is the number of selected rows.
    */
   public void enterSelectionMode() {
      // startSupportActionMode may return null, which leaves selection mode off and the title
      // untouched.
      if (actionMode == null && selectionEnabled) {
         actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
      }
      if (actionMode != null) {
         actionMode.setTitle(String.valueOf(callAdapter.getSelectedCount()));
      }
   }

   public void exitSelectionMode() {
      // A running mode's finish leads to onDestroyActionMode, which clears the selection; with no
      // mode the selection is cleared here directly.
      if (actionMode != null) {
         actionMode.finish();
      } else {
         callAdapter.clearSelection();
         callAdapter.notifyDataSetChanged();
      }
   }

   private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         mode.getMenuInflater().inflate(R.menu.menu_call_selection, menu);
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         // False tells the framework that the menu did not change.
         return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         if (item.getItemId() == R.id.action_delete) {
            confirmDeleteSelected();
            return true;
         } else if (item.getItemId() == R.id.action_upload) {
            uploadSelected();
            return true;
         }
         return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Clearing here covers every way the mode can end, including the mode's own close button.
         actionMode = null;
         callAdapter.clearSelection();
         callAdapter.notifyDataSetChanged();
      }
   };

   private void confirmDeleteSelected() {
      // Deleting waits for OK; Cancel only closes the dialog.
      showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.action_delete)
            .setMessage(R.string.confirm_delete_selected)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  deleteSelected();
               }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null));
   }

   /**
    * Each selected record goes with its file and its id in played_record_ids, as
    * PlayRecordFragment.deleteCall does.
    */
   private void deleteSelected() {
      SharedPreferences preferences = CallUtils.getPreferences(getActivity());
      String playedRecordIds = preferences.getString("played_record_ids", ";");
      for (Call call : callAdapter.getSelectedCalls()) {
         // The file and the played id go only when the database row was actually removed.
         if (callDao.deleteCall(call) > 0) {
            new File(call.getFilePath()).delete();
            // Example: removing 12 from ";13;12;" leaves ";13;".
            playedRecordIds = playedRecordIds.replace(";" + call.getId() + ";", ";");
         }
      }
      // Written once, after the loop has removed every deleted id.
      preferences.edit().putString("played_record_ids", playedRecordIds).apply();
      exitSelectionMode();
      // Reloads so that the deleted rows and their day headers disappear.
      reload();
   }

   private void uploadSelected() {
      List<Call> selectedCalls = callAdapter.getSelectedCalls();
      String[] filePaths = new String[selectedCalls.size()];
      for (int i = 0; i < filePaths.length; i++) {
         filePaths[i] = selectedCalls.get(i).getFilePath();
      }
      final Context context = requireActivity();
      // The root folder takes the files.
      new DriveUploadTask(context, null, filePaths).setListener(new DriveUploadTask.UploadListener() {
         @Override
         public void onResult(boolean success) {
            DialogHelper.createDialog(context, context.getString(R.string.title_upload),
                  context.getString(success ? R.string.msg_upload_success : R.string.msg_upload_fail)).show();
         }
      }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // The mode ends at once while the upload goes on in the background.
      exitSelectionMode();
   }

   /**
    * Holds the fragment weakly, so a pending load does not keep a closed screen in memory.
    */
   private static class LoadCallsTask extends AsyncTask<Void, Void, List<Call>> {

      private WeakReference<CallListFragment> fragmentRef;

      LoadCallsTask(CallListFragment fragment) {
         fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      protected List<Call> doInBackground(Void... params) {
         CallListFragment fragment = fragmentRef.get();
         // A null result makes onPostExecute do nothing.
         return fragment != null ? fragment.loadCalls() : null;
      }

      @Override
      protected void onPostExecute(List<Call> result) {
         CallListFragment fragment = fragmentRef.get();
         // isAdded keeps rows from being pushed into a fragment that is no longer attached.
         if (fragment != null && result != null && fragment.isAdded()) {
            fragment.showCalls(result);
         }
      }
   }
}
