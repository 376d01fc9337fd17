/*
 * Given a record id and a colour, loads the record from the database when the view is built and
 * titles the header with the person's name, or the number when the name is empty. It wires four
 * action buttons. Each tap reports the loaded record to the listener passed to newInstance, then
 * dismisses the dialog.
 */
package call.recorder.auto.acr.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import call.recorder.auto.acr.MyApplication;
import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallDatabaseHelper;

/**
 * The actions on one record, under a header in the record's colour.
 */
public class ColorDialog extends DialogFragment implements View.OnClickListener {

   public static final String TAG = "ColorDialog";

   public interface OnColorSelectedListener {
      void onRenameCall(Call call);

      void onEditNote(Call call);

      void onDeleteCall(Call call);

      void onCutCall(Call call);
   }

   private OnColorSelectedListener listener;
   private Call call;

   /**
    * The listener is kept in a field, not in the arguments.
    */
   public static ColorDialog newInstance(int callId, int color, OnColorSelectedListener listener) {
      ColorDialog dialog = new ColorDialog();
      Bundle args = new Bundle();
      args.putInt("extra_call_id", callId);
      args.putInt("extra_color", color);
      dialog.setArguments(args);
      dialog.listener = listener;
      return dialog;
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.dialog_color, container, false);
      // Loaded on each view creation, so the dialog shows the record as it is currently stored.
      call = CallDatabaseHelper.getInstance(MyApplication.getInstance()).getCall(getArguments().getInt("extra_call_id"));

      TextView headerText = (TextView) view.findViewById(R.id.text_header);
      headerText.setText(TextUtils.isEmpty(call.getPeopleName()) ? call.getPhoneNumber() : call.getPeopleName());
      headerText.setBackgroundColor(getArguments().getInt("extra_color"));

      view.findViewById(R.id.action_rename).setOnClickListener(this);
      view.findViewById(R.id.action_edit_note).setOnClickListener(this);
      view.findViewById(R.id.action_delete).setOnClickListener(this);
      view.findViewById(R.id.action_cut).setOnClickListener(this);
      return view;
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.action_rename:
            listener.onRenameCall(call);
            break;
         case R.id.action_edit_note:
            listener.onEditNote(call);
            break;
         case R.id.action_delete:
            listener.onDeleteCall(call);
            break;
         case R.id.action_cut:
            listener.onCutCall(call);
            break;
      }
      // Each tap closes the dialog, whichever action ran.
      dismiss();
   }
}
