/*
 * Binds a list of recorded Call objects into RecyclerView rows and tracks a multi-selection over
 * them. onBindViewHolder fills each row from its Call. It reads a shared preference string of
 * played record ids to decide the "new" label and a per-number preference for the contact photo,
 * then attaches click handlers that call toggleSelection and pass events to OnCallActionListener.
 * Selection is held twice, in each Call's isSelected flag and in the selectedCalls list;
 * toggleSelection keeps the two in step while updateSelection animates the icon flip.
 * markAllPlayed rewrites the played-ids string and rebinds every row.
 */
package call.recorder.auto.acr.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.util.FlipAnimator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallAdapter extends RecyclerView.Adapter<CallAdapter.CallViewHolder> {

    /**
     * Callbacks receive the adapter position captured when the row was last bound.
     */
    public interface OnCallActionListener {
        void onItemClick(int position);

        void onIconClick(int position);

        void onItemSelectionChanged(int position);

        void onMoreClick(int position);
    }

    public class CallViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, phoneText, callAtText, durationText, noteText, newLabel;
        ImageView typeIcon, peopleIcon;
        View moreButton, itemLayout;
        CircleImageView profileImage;
        RelativeLayout iconContainer, iconFront, iconBack;

        public CallViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_people_name);
            phoneText = (TextView) itemView.findViewById(R.id.text_phone_number);
            callAtText = (TextView) itemView.findViewById(R.id.text_call_at);
            durationText = (TextView) itemView.findViewById(R.id.text_duration);
            noteText = (TextView) itemView.findViewById(R.id.text_note);
            typeIcon = (ImageView) itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ic_profile);
            peopleIcon = (ImageView) itemView.findViewById(R.id.ic_people);
            iconBack = (RelativeLayout) itemView.findViewById(R.id.icon_back);
            iconFront = (RelativeLayout) itemView.findViewById(R.id.icon_front);
            iconContainer = (RelativeLayout) itemView.findViewById(R.id.icon_container);
            newLabel = (TextView) itemView.findViewById(R.id.text_new);
        }
    }

    /**
     * calls is the caller's list, read in place; selectedCalls holds the selected Call objects in
     * the order they were toggled on.
     */
    private List<Call> calls, selectedCalls;
    private Context context;
    private OnCallActionListener listener;
    private SharedPreferences prefs;

    public CallAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        selectedCalls = new ArrayList<>();
        prefs = CallUtils.getPreferences(context);
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CallViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_call, parent, false));
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Call call = calls.get(position);

        // Played ids are stored as one string with each id wrapped in semicolons, for example
        // ";12;40;", so searching for ";12;" matches id 12 but not 112. A row is labelled new only
        // if its Call is marked new and its id is absent from that string.
        if (!prefs.getString("played_record_ids", ";")
                .contains(";" + call.getId() + ";") && call.isNew) {
            holder.newLabel.setVisibility(View.VISIBLE);
        } else {
            holder.newLabel.setVisibility(View.GONE);
        }

        // The photo preferences map a phone number to an image URI string; any failure to load
        // that image falls back to the tinted placeholder, the same as having no URI.
        String uriString = CallUtils.getContactPhotoPreferences(context).getString(call.getPhoneNumber(), null);

        if (uriString != null) {
            try {
                Bitmap bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(uriString));
                holder.profileImage.setImageBitmap(bm);
                // Clearing the filter matters because a recycled holder may still carry the tint
                // from a placeholder row.
                holder.profileImage.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                holder.profileImage.setColorFilter(call.getColor());
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.profileImage.setColorFilter(call.getColor());
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // With no stored name, the number fills both the name line and the phone line.
        if (TextUtils.isEmpty(call.getPeopleName())) {
            holder.nameText.setText(call.getPhoneNumber());
        } else {
            holder.nameText.setText(call.getPeopleName());
        }
        holder.phoneText.setText(call.getPhoneNumber());
        // Only the time of day is shown, in 24-hour form such as "14:05"; the date is dropped.
        holder.callAtText.setText(dateFormat.format(new Date(call.getCallAt())));
        holder.durationText.setText("(" + CallUtils.formatDuration(call.getFileDuration()) + ")");
        if (TextUtils.isEmpty(call.getNote())) {
            holder.noteText.setVisibility(View.GONE);
        } else {
            holder.noteText.setText(call.getNote());
            holder.noteText.setVisibility(View.VISIBLE);
        }
        // Any type other than INCOMING_TYPE gets the outgoing icon.
        if (call.getType() == CallLog.Calls.INCOMING_TYPE) {
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        // Binding sets the final face without animation. Rotation and alpha are reset because a
        // recycled holder may keep the Y rotation or fade left by an earlier flip. The more button
        // is hidden while a row is selected.
        if (call.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        setClickListeners(holder, position);
    }

    /**
     * Called only after toggleSelection has flipped isSelected, so it animates toward the new
     * state. The target face is made visible, unrotated and fully opaque before FlipAnimator runs.
     */
    private void updateSelection(CallAdapter.CallViewHolder holder, final int position) {
        Call call = calls.get(position);
        if (call.isSelected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, true);
            holder.moreButton.setVisibility(View.GONE);
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, false);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each listener captures the position passed to this bind; rebinding the holder replaces all
     * of them.
     */
    private void setClickListeners(final CallViewHolder holder, final int position) {
        holder.iconContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selection changes only while a listener is attached; with none, icon clicks do
                // nothing.
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onIconClick(position);
                }
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Once at least one call is selected, a plain tap grows or shrinks the
                    // selection instead of opening the item.
                    if (getSelectedCount() > 0) {
                        toggleSelection(holder, position);
                        listener.onItemSelectionChanged(position);
                    } else {
                        listener.onItemClick(position);
                    }
                }
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so no click follows; with no listener the
                // event is left to the view.
                boolean result = false;
                if (listener != null) {
                    toggleSelection(holder, position);
                    listener.onItemSelectionChanged(position);
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    result = true;
                }
                return result;
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMoreClick(position);
                }
            }
        });
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    public void setListener(OnCallActionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the flag and the list in step; selectedCalls.remove finds the entry through Call
     * equality.
     */
    private void toggleSelection(CallAdapter.CallViewHolder holder, int position) {
        Call call = calls.get(position);
        if (call.isSelected) {
            call.isSelected = false;
            selectedCalls.remove(call);
        } else {
            call.isSelected = true;
            selectedCalls.add(call);
        }
        updateSelection(holder, position);
    }

    /**
     * Resets the flags and empties the list but does not notify, so visible rows keep their
     * selected look until they are rebound.
     */
    public void clearSelection() {
        selectedCalls.clear();
        for (Call call : calls) {
            call.isSelected = false;
        }
    }

    public int getSelectedCount() {
        return selectedCalls.size();
    }

    /**
     * Returns the adapter's own list, so changes made by the caller alter the selection count.
     */
    public List<Call> getSelectedCalls() {
        return selectedCalls;
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    /**
     * Replaces the list contents only; the isSelected flags of the Calls are left as they are.
     */
    public void setSelectedCalls(List<Call> selectedCalls) {
        this.selectedCalls.clear();
        this.selectedCalls.addAll(selectedCalls);
    }

    /**
     * For each call not marked new, every ";id;" occurrence is collapsed to a single ";", which
     * drops that id from the string. With ";12;40;" and call 12 not new, the result is ";40;". All
     * rows are then rebound so their labels reflect the new string.
     */
    public void markAllPlayed() {
        String oldString = prefs.getString("played_record_ids", ";");
        String newString = oldString;
        for (Call call : calls) {
            if (!call.isNew) {
                newString = newString.replace(";" + call.getId() + ";", ";");
            }
        }
        prefs.edit().putString("played_record_ids", newString).apply();
        notifyDataSetChanged();
    }
}
