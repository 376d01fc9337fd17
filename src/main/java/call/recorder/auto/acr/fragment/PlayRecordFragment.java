/*
 * Plays one call recording and lists the other recordings for the same phone number, so the user
 * can move between them, seek, pause, rename, add a note, delete or cut them. The MediaPlayer is
 * created, prepared and started in onCreate from the path in the arguments, before any view
 * exists. setupViews then binds the controls and starts LoadCallsTask, which reads the calls off
 * the main thread and refills the calls list. currentCallId marks which call is loaded, and a
 * Handler reposts progressRunnable every 200 ms to move the seek bar while audio plays. The more
 * button on a row stores selectedPosition, which the later rename, note and delete steps read, and
 * a finished cut comes back through addCutCall.
 */
package call.recorder.auto.acr.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import call.recorder.auto.acr.MainActivity;
import call.recorder.auto.acr.MyApplication;
import call.recorder.auto.acr.R;
import call.recorder.auto.acr.adapter.CallPlayAdapter;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallDatabaseHelper;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.util.Logger;
import call.recorder.auto.acr.view.Toaster;
import call.recorder.ringdroid.RingdroidFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as click listener for the back, next, previous and play buttons and as seek bar listener.
 * It also receives the row actions (rename, note, delete, cut) from ColorDialog and the cut result
 * from RingdroidFragment.
 */
public class PlayRecordFragment extends BaseFragment implements View.OnClickListener,
      SeekBar.OnSeekBarChangeListener, ColorDialog.OnColorSelectedListener, RingdroidFragment.RingdroidListener {

   /**
    * Phone number of the row whose more button was last pressed. It is static, so every instance
    * shares it and it outlives this fragment.
    */
   public static String selectedPhoneNumber;

   private MediaPlayer mediaPlayer;
   private TextView durationText;
   private TextView currentDurationText;
   private SeekBar seekBar;
   private ImageView playPauseButton;
   private TextView peopleNameText;

   /**
    * Call passed to onCutCall. addCutCall copies its number, name and type into the new recording,
    * so it must be set before a cut result arrives.
    */
   private Call editingCall;
   /**
    * Index into calls of the row whose more button was pressed last. The rename dialog reads the
    * row at this index, the note dialog writes back to it, and deleteCall removes it.
    */
   private int selectedPosition;

   private List<Call> calls;
   private CallPlayAdapter callAdapter;
   private CallDatabaseHelper callDao;

   private String peopleName;
   private String phoneNumber;
   /**
    * Id of the call loaded in the player. It starts from the arguments and is changed only by
    * playCall. Next, previous, row highlighting and the delete guard all compare against it.
    */
   private int currentCallId;
   private String filePath;

   private Handler handler = new Handler();
   // Updates the current position text and the seek bar while playing
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         // Polling stops on its own once the player is not playing, so resume and seek must post
         // the runnable again to restart it.
         if (mediaPlayer.isPlaying()) {
            long duration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();
            currentDurationText.setText(CallUtils.formatDuration(currentDuration));
            int progressSeekBar = CallUtils.getProgressPercentage(currentDuration, duration);
            seekBar.setProgress(progressSeekBar);
            // Next refresh 200 ms later, about five updates a second.
            handler.postDelayed(this, 200);
         }
      }
   };

   /**
    * Packs the call id, number, display name and recording path under the same keys that onCreate
    * reads back.
    */
   public static PlayRecordFragment newInstance(int callId, String phoneNumber, String peopleName, String filePath) {
      PlayRecordFragment fragment = new PlayRecordFragment();
      Bundle args = new Bundle();
      args.putInt("extra_call_id", callId);
      args.putString("extra_phone_number", phoneNumber);
      args.putString("extra_people_name", peopleName);
      args.putString("extra_file_path", filePath);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Database helper obtained through the application context, not the activity.
      callDao = CallDatabaseHelper.getInstance(MyApplication.getInstance());

      // Without arguments the four fields keep their defaults, so filePath stays null.
      if (getArguments() != null) {
         currentCallId = getArguments().getInt("extra_call_id");
         phoneNumber = getArguments().getString("extra_phone_number");
         peopleName = getArguments().getString("extra_people_name");
         filePath = getArguments().getString("extra_file_path");
      }

      // The player is prepared synchronously and started here, so audio can begin before the view
      // exists. setupViews reads its duration and playing state afterwards.
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public void onCompletion(MediaPlayer mp) {
            // Stops polling and moves the position text and seek bar to the end. It shows
            // ic_pause, the icon this class uses for the stopped state, and tells MainActivity a
            // record was played.
            handler.removeCallbacks(progressRunnable);
            currentDurationText.setText(durationText.getText().toString());
            seekBar.setProgress(seekBar.getMax());
            playPauseButton.setImageResource(R.drawable.ic_pause);
            callAdapter.setPlaying(false);
            ((MainActivity) requireActivity()).onRecordPlayed();
         }
      });

      // Any exception while loading or starting is only printed and shown as a toast; there is no
      // retry.
      try {
         mediaPlayer.setDataSource(filePath);
         mediaPlayer.prepare();
         mediaPlayer.start();
         // The runnable writes to currentDurationText and seekBar, which are assigned in
         // setupViews.
         handler.post(progressRunnable);
      } catch (Exception e) {
         e.printStackTrace();
         Toaster.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
      }
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_play_record, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      setupViews(view);
   }

   private void setupViews(View rootView) {
      // When no name was passed, the phone number is shown as the name.
      if (peopleName == null) peopleName = phoneNumber;
      peopleNameText = (TextView) rootView.findViewById(R.id.text_people_name);
      peopleNameText.setText(peopleName);

      CircleImageView peopleImage = (CircleImageView) rootView.findViewById(R.id.iv_people);
      // Photo URIs are read from a preferences file keyed by phone number, the same file
      // SelectContactFragment writes. A missing entry, a null bitmap or a failed decode keeps the
      // layout's default image.
      String photoUri = CallUtils.getContactPhotoPreferences(requireActivity()).getString(phoneNumber, null);
      if (photoUri != null) {
         try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), Uri.parse(photoUri));
            if (bitmap != null) peopleImage.setImageBitmap(bitmap);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      durationText = (TextView) rootView.findViewById(R.id.text_duration);
      // The duration in milliseconds comes from the player prepared in onCreate and is formatted
      // by CallUtils.
      durationText.setText(CallUtils.formatDuration(mediaPlayer.getDuration()));

      currentDurationText = (TextView) rootView.findViewById(R.id.text_current_duration);
      seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar_duration);
      playPauseButton = (ImageView) rootView.findViewById(R.id.btn_play_pause);
      setupCallList(rootView);

      rootView.findViewById(R.id.btn_back).setOnClickListener(this);
      rootView.findViewById(R.id.btn_next).setOnClickListener(this);
      rootView.findViewById(R.id.btn_pre).setOnClickListener(this);
      playPauseButton.setOnClickListener(this);
      seekBar.setOnSeekBarChangeListener(this);


      // This runs after setupCallList because the task fills the list that the adapter shares.
      new LoadCallsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      // Brings the position text in line with the player, which may have been playing since
      // onCreate.
      currentDurationText.setText(CallUtils.formatDuration(mediaPlayer.getCurrentPosition()));

      // ic_play is shown while audio plays and ic_pause when stopped. In the stopped case the
      // adapter is also told that nothing is playing.
      if (mediaPlayer.isPlaying()) {
         playPauseButton.setImageResource(R.drawable.ic_play);
      } else {
         playPauseButton.setImageResource(R.drawable.ic_pause);
         callAdapter.setPlaying(false);
      }
   }

   private void setupCallList(View rootView) {
      // A new empty list is made each time the view is built. LoadCallsTask, the dialogs and
      // addCutCall later change it in place and notify the adapter.
      calls = new ArrayList<>();
      callAdapter = new CallPlayAdapter(getActivity(), calls);
      callAdapter.setListener(new CallPlayAdapter.OnPlayItemListener() {
         @Override
         public void onItemClick(int position) {
            // Tapping the row that is already loaded does nothing, so that call does not restart.
            if (currentCallId != calls.get(position).getId()) {
               playCall(calls.get(position));
            }
         }

         @Override
         public void onMoreClick(int position) {
            // Records which row the ColorDialog is about. The rename and delete callbacks find
            // their row through selectedPosition, so it must be set here first.
            selectedPhoneNumber = calls.get(position).getPhoneNumber();
            selectedPosition = position;
            Call call = calls.get(position);
            ColorDialog.newInstance(call.getId(), call.getColor(), PlayRecordFragment.this)
                  .show(requireActivity().getSupportFragmentManager(), ColorDialog.TAG);
         }
      });
      RecyclerView callRecycler = (RecyclerView) rootView.findViewById(R.id.rv_call);
      callRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
      callRecycler.setAdapter(callAdapter);
   }

   /**
    * Switches the player to another call: it resets, loads and starts that call, then updates the
    * header name, duration, play icon and row highlight.
    */
   private void playCall(Call call) {
      try {
         // A new call's id is added once to a ';'-delimited list of played ids. Example: the
         // stored value ';' with id 7 gives ';7;', then id 5 gives ';5;7;'. The contains check on
         // ';5;' stops the same id being added twice.
         if (call.isNew) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String playedRecordIds = preferences.getString("played_record_ids", ";");
            if (!playedRecordIds.contains(";" + call.getId() + ";")) {
               String newPlayedRecordIds = ";" + call.getId() + playedRecordIds;
               preferences.edit().putString("played_record_ids", newPlayedRecordIds).apply();
            }
         }
         if (TextUtils.isEmpty(call.getPeopleName())) {
            peopleNameText.setText(call.getPhoneNumber());
         } else {
            peopleNameText.setText(call.getPeopleName());
         }
         // reset must come first: setDataSource is only allowed on an idle player, and the old
         // track is still loaded.
         mediaPlayer.reset();
         mediaPlayer.setDataSource(call.getFilePath());
         mediaPlayer.prepare();
         mediaPlayer.start();
         handler.post(progressRunnable);
         // currentCallId changes only after start succeeds, so a failed load keeps the previous
         // id.
         currentCallId = call.getId();
         durationText.setText(CallUtils.formatDuration(mediaPlayer.getDuration()));
         playPauseButton.setImageResource(R.drawable.ic_play);
         // Exactly the row with the new id is flagged as selected.
         for (Call c : calls) {
            c.isSelected = c.getId() == currentCallId;
         }
         callAdapter.setPlaying(true);
      } catch (Exception e) {
         e.printStackTrace();
         callAdapter.setPlaying(false);
         Toaster.show(getActivity(), getString(R.string.msg_error_play_record), Toast.LENGTH_SHORT);
      }
   }

   @SuppressWarnings("ConstantConditions")
   private void playNext() {
      // Linear search for the current id that stops before the last row, so the last call has no
      // next call. Nothing plays if the id is not in the list. Example: with 3 calls and the
      // current one at index 1, index 2 plays.
      int numberOfItems = calls.size();
      for (int i = 0; i < numberOfItems - 1; i++) {
         if (calls.get(i).getId() == currentCallId) {
            playCall(calls.get(i + 1));
            break;
         }
      }
   }

   @SuppressWarnings("ConstantConditions")
   private void playPrevious() {
      // Starts at index 1, so the first call has no previous call. If the current call is at index
      // 0 or not in the list, nothing happens.
      int numberOfItems = calls.size();
      for (int i = 1; i < numberOfItems; i++) {
         if (calls.get(i).getId() == currentCallId) {
            playCall(calls.get(i - 1));
            break;
         }
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btn_pre:
            playPrevious();
            break;
         case R.id.btn_next:
            playNext();
            break;
         case R.id.btn_play_pause:
            // Toggles playback. Polling stops on pause and is posted again on resume, and the
            // adapter is given the resulting state.
            if (mediaPlayer.isPlaying()) {
               playPauseButton.setImageResource(R.drawable.ic_pause);
               mediaPlayer.pause();
               handler.removeCallbacks(progressRunnable);
            } else {
               playPauseButton.setImageResource(R.drawable.ic_play);
               mediaPlayer.start();
               handler.post(progressRunnable);
            }
            callAdapter.setPlaying(mediaPlayer.isPlaying());
            break;
         case R.id.btn_back:
            goBack();
            break;
      }
   }

   @Override
   public void onRenameCall(Call call) {
      // The passed call is not used; the dialog edits calls.get(selectedPosition), set earlier by
      // onMoreClick.
      showRenameDialog();
   }

   @Override
   public void onEditNote(Call call) {
      showNoteDialog(call);
   }

   @Override
   public void onDeleteCall(Call call) {
      // The call loaded in the player cannot be deleted; a toast says so instead.
      if (call.getId() == currentCallId) {
         Toaster.show(getActivity(), getString(R.string.msg_delete_record_playing), Toast.LENGTH_SHORT);
      } else {
         confirmDeleteCall(call);
      }
   }

   @Override
   public void onCutCall(Call call) {
      editingCall = call;
      // Pauses playback and polling before the editor opens. The editor is added over main_layout
      // and pushed on the back stack, so Back returns here.
      if (mediaPlayer.isPlaying()) {
         playPauseButton.setImageResource(R.drawable.ic_pause);
         mediaPlayer.pause();
         handler.removeCallbacks(progressRunnable);
         callAdapter.setPlaying(false);
      }
      RingdroidFragment fragment = RingdroidFragment.newInstance(call.getFilePath(), this);
      requireActivity().getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.main_layout, fragment)
            .addToBackStack(null)
            .commit();
   }

   @Override
   public void onEditCancelled() {

   }

   private void showRenameDialog() {
      // The current name is filled in and fully selected, so typing replaces it. The input is
      // trimmed, and an empty result is saved as an empty string.
      final Call call = calls.get(selectedPosition);
      @SuppressLint("InflateParams") View dialogView = View.inflate(getContext(), R.layout.dialog_edit, null);
      final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
      if (!TextUtils.isEmpty(call.getPeopleName())) {
         editText.setText(call.getPeopleName());
         editText.selectAll();
      }

      dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.action_rename)
            .setView(dialogView)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  String newPeopleName = editText.getText().toString().trim();
                  call.setPeopleName(newPeopleName);
                  // The list, the row and the header change only when the database reports at
                  // least one updated row.
                  if (callDao.updateCall(call) > 0) {
                     calls.set(selectedPosition, call);
                     callAdapter.notifyItemChanged(selectedPosition);

                     // The header name changes only if the renamed call is the one highlighted as
                     // playing.
                     if (call.isSelected) {
                        peopleNameText.setText(call.getPeopleName());
                     }

                     Toast.makeText(getActivity(), R.string.rename_success, Toast.LENGTH_SHORT).show();
                  } else {
                     Toast.makeText(getActivity(), R.string.msg_error_rename_call, Toast.LENGTH_SHORT).show();
                  }
               }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .create();

      // getWindow can return null. When a window exists, the keyboard is shown with the dialog and
      // the dialog animation style is applied.
      if (dialog.getWindow() != null) {
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
         dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
      }

      dialog.show();
   }


   private void showNoteDialog(final Call call) {
      @SuppressLint("InflateParams") View dialogView = View.inflate(getContext(), R.layout.dialog_edit, null);
      final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);
      // The existing note is filled in with the cursor placed at its end.
      if (!TextUtils.isEmpty(call.getNote())) {
         editText.setText(call.getNote());
         editText.setSelection(call.getNote().length());
      }

      dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.action_edit_note)
            .setView(dialogView)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  String note = editText.getText().toString().trim();
                  call.setNote(note);
                  if (callDao.updateCall(call) > 0) {
                     // Writes the call back at selectedPosition, not at its own index, then
                     // redraws every row.
                     calls.set(selectedPosition, call);
                     callAdapter.notifyDataSetChanged();
                  } else {
                     Toast.makeText(getActivity(), R.string.msg_error_update_record, Toast.LENGTH_SHORT).show();
                  }
               }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null)
            .create();

      if (dialog.getWindow() != null) {
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
         dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
      }

      dialog.show();
   }

   /**
    * The builder goes to BaseFragment.showDialog, and deleteCall runs only when OK is pressed.
    */
   private void confirmDeleteCall(final Call call) {
      showDialog(new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.action_delete)
            .setMessage(R.string.confirm_delete_record)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  deleteCall(call);
               }
            })
            .setNegativeButton(R.string.dialog_btn_cancel, null));
   }

   private void deleteCall(Call call) {
      // The database row is deleted first; file removal and played-id cleanup follow only if a row
      // was removed. Example: ';5;7;' with id 5 removed becomes ';7;'. If the file is missing or
      // cannot be deleted, the id stays stored and no success toast appears, but the row still
      // leaves the list.
      if (callDao.deleteCall(call) > 0) {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
         // ;12;13;14;
         String playedRecordIds = preferences.getString("played_record_ids", ";");
         File recordFile = new File(call.getFilePath());
         if (recordFile.exists()) {
            if (recordFile.delete()) {
               String newPlayedRecordIds = playedRecordIds.replace(";" + call.getId() + ";", ";");
               preferences.edit().putString("played_record_ids", newPlayedRecordIds).apply();
               Toaster.show(getActivity(), getString(R.string.msg_delete_record_success), Toast.LENGTH_SHORT);
            }
         }
         // Removes the row at selectedPosition from onMoreClick; the call is not looked up by id.
         calls.remove(selectedPosition);
         callAdapter.notifyDataSetChanged();
      } else {
         Toast.makeText(getActivity(), R.string.msg_delete_record_fail, Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void addCutCall(String path) {
      Logger.debug("onCutSuccess");

      // The new path is parsed as a Uri. Its METADATA_KEY_DURATION, milliseconds given as text, is
      // read and parsed to an int.
      Uri uri = Uri.parse(path);
      MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
      metadataRetriever.setDataSource(getActivity(), uri);
      String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      int duration = Integer.parseInt(durationStr);
      try {
         metadataRetriever.release();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The date is eight digits, year then month then day, in the default locale.
      @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      // The cut copy takes its number, name and type from editingCall, and gets the current time
      // in milliseconds and the new path.
      Call call = new Call(
            editingCall.getPhoneNumber(),
            editingCall.getPeopleName(),
            editingCall.getType(),
            System.currentTimeMillis(),
            "",
            false,
            path,
            duration,
            dateFormat.format(new Date()));
      // The long id from insertCall is cast to int to match Call ids. The new call is flagged as
      // new and placed at the top of the list.
      long id = callDao.insertCall(call);

      call.setId((int) id);
      call.isNew = true;
      calls.add(0, call);
      callAdapter.notifyDataSetChanged();
   }

   @Override
   public void onStop() {
      super.onStop();
      // Pauses when the fragment stops being visible and shows the stopped icon. Nothing here
      // resumes playback; the user presses play.
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
         mediaPlayer.pause();
         playPauseButton.setImageResource(R.drawable.ic_pause);
         handler.removeCallbacks(progressRunnable);
         callAdapter.setPlaying(false);
      }
   }

   @Override
   public void onDestroy() {
      // Pending updates are removed before the player is released. handler and mediaPlayer are
      // then null, so no later callback may use them.
      handler.removeCallbacks(progressRunnable);
      handler = null;
      mediaPlayer.release();
      mediaPlayer = null;
      super.onDestroy();
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
      // Polling stops while the user drags, so the runnable cannot move the thumb meanwhile.
      handler.removeCallbacks(progressRunnable);
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      handler.removeCallbacks(progressRunnable);
      int duration = mediaPlayer.getDuration();
      // Reads the seek bar field, the same view passed in, and turns its progress back into
      // milliseconds through CallUtils. The text updates at once, then polling is posted again; it
      // keeps running only if the player is playing.
      int progress = CallUtils.progressToTime(this.seekBar.getProgress(), duration);
      currentDurationText.setText(CallUtils.formatDuration(progress));
      mediaPlayer.seekTo(progress);
      handler.post(progressRunnable);
   }

   /**
    * Flags the row whose id matches currentCallId as selected and redraws every row.
    */
   private void refreshSelection() {
      for (Call call : calls) {
         call.isSelected = call.getId() == currentCallId;
      }
      callAdapter.notifyDataSetChanged();
   }

   /**
    * Static and holding only a weak reference, so the running task does not keep the fragment in
    * memory. If the fragment has been collected, nothing is loaded and the UI is left alone.
    */
   private static class LoadCallsTask extends AsyncTask<Void, Void, List<Call>> {

      private WeakReference<PlayRecordFragment> fragmentRef;

      LoadCallsTask(PlayRecordFragment fragment) {
         fragmentRef = new WeakReference<>(fragment);
      }

      @Override
      protected List<Call> doInBackground(Void... params) {
         // The rows are read here, and onPostExecute puts them in the list that the adapter shares
         // on the main thread, then refreshes the selection.
         PlayRecordFragment fragment = fragmentRef.get();
         return fragment != null ? fragment.loadCalls() : null;
      }

      @Override
      protected void onPostExecute(List<Call> result) {
         updateUi(result);
      }

      protected void updateUi(List<Call> result) {
         PlayRecordFragment fragment = fragmentRef.get();
         // If the fragment is gone or the result is null, nothing changes. Otherwise the list
         // contents are replaced in place and the selection is redrawn.
         if (fragment != null && result != null) {
            fragment.calls.clear();
            fragment.calls.addAll(result);
            fragment.refreshSelection();
         }
      }
   }

   /**
    * Runs on the worker thread and asks the database for the calls matching this fragment's
    * phoneNumber.
    */
   private List<Call> loadCalls() {
      return callDao.searchCalls(phoneNumber);
   }
}
