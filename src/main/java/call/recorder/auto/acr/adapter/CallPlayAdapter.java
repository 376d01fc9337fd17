/*
 * Binds Call objects into a playback list where each row shows its 1-based position, or an
 * animated WaveBar when the call is selected. The played-ids preference string decides the "new"
 * label, and the playing flag set through setPlaying drives the WaveBar of the selected row. Row
 * taps and the more button are passed, with the bound position, to OnPlayItemListener; this
 * adapter never changes selection itself.
 */
package call.recorder.auto.acr.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Call;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.view.WaveBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallPlayAdapter extends RecyclerView.Adapter<CallPlayAdapter.PlayViewHolder> {

    public interface OnPlayItemListener {
        void onItemClick(int position);
        void onMoreClick(int position);
    }

    public class PlayViewHolder extends RecyclerView.ViewHolder {
        TextView positionText, nameText, phoneText, callAtText, durationText, noteText, newLabel;
        ImageView typeIcon;
        WaveBar selectionWave;
        View moreButton, itemLayout;

        public PlayViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.text_people_name);
            phoneText = (TextView) itemView.findViewById(R.id.text_phone_number);
            callAtText = (TextView) itemView.findViewById(R.id.text_call_at);
            durationText = (TextView) itemView.findViewById(R.id.text_duration);
            noteText = (TextView) itemView.findViewById(R.id.text_note);
            typeIcon = (ImageView) itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            positionText = (TextView) itemView.findViewById(R.id.text_position);
            selectionWave = (WaveBar) itemView.findViewById(R.id.ic_selected);
            newLabel = (TextView) itemView.findViewById(R.id.text_new);
        }
    }

    private OnPlayItemListener listener;
    private List<Call> calls;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Starts true, so a selected row shows a running wave until setPlaying(false) is called.
     */
    private boolean playing = true;

    public CallPlayAdapter(Context context, List<Call> calls) {
        this.context = context;
        this.calls = calls;
        prefs = CallUtils.getPreferences(context);
    }

    @Override
    public PlayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlayViewHolder(LayoutInflater.from(context).inflate(R.layout.item_call_play, parent, false));
    }

    @Override
    public void onBindViewHolder(PlayViewHolder holder, int position) {
        // Positions are shown counting from 1, so the first row reads "1".
        holder.positionText.setText(String.valueOf(position + 1));
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Call call = calls.get(position);

        // The id is searched for wrapped in semicolons, so ";7;" matches only id 7 in a string
        // like ";7;23;".
        if (!prefs.getString("played_record_ids", ";")
                .contains(";" + call.getId() + ";") && call.isNew) {
            holder.newLabel.setVisibility(View.VISIBLE);
        } else {
            holder.newLabel.setVisibility(View.GONE);
        }

        // The selected row swaps its number for the wave. Unselected rows stop their wave
        // explicitly because a recycled holder may have been playing.
        if (call.isSelected) {
            holder.positionText.setVisibility(View.GONE);
            holder.selectionWave.setVisibility(View.VISIBLE);
            holder.selectionWave.setPlaying(playing);
        } else {
            holder.positionText.setVisibility(View.VISIBLE);
            holder.selectionWave.setVisibility(View.GONE);
            holder.selectionWave.setPlaying(false);
        }

        // A call with no name shows its number on both lines.
        if (TextUtils.isEmpty(call.getPeopleName())) {
            holder.nameText.setText(call.getPhoneNumber());
        } else {
            holder.nameText.setText(call.getPeopleName());
        }
        holder.phoneText.setText(call.getPhoneNumber());
        // Only the time of day is shown, in 24-hour form such as "14:05".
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
        setClickListeners(holder, position);
    }

    /**
     * The handlers capture the position from this bind and do nothing while no listener is set.
     */
    private void setClickListeners(PlayViewHolder holder, final int position) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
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

    public void setListener(OnPlayItemListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds every row because only the selected row's wave reads the flag, and this adapter does
     * not track which row that is.
     */
    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return calls.size();
    }
}
