/*
 * Wraps a CallAdapter and places section header rows between its items. Headers are stored in a
 * SparseArray keyed by their position in the combined list. toSectionedPosition and toDataPosition
 * translate between that combined numbering and the wrapped adapter's positions, and binding, view
 * types and ids for call rows are delegated after translation. An observer on the wrapped adapter
 * passes on its change events with translated positions and tracks whether it has any items,
 * hiding the headers when it is empty.
 */
package call.recorder.auto.acr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Section;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedCallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public SectionViewHolder(View view) {
            super(view);
            titleText = (TextView) itemView.findViewById(R.id.section_text);
        }
    }

    private CallAdapter callAdapter;
    private static final int SECTION_TYPE = 0;
    private Context context;
    /**
     * False once the wrapped adapter reports zero items, which makes this adapter report zero
     * rows, headers included.
     */
    private boolean hasData = true;

    private SparseArray<Section> sections = new SparseArray<>();

    public SectionedCallAdapter(Context context, CallAdapter callAdapter) {
        this.context = context;
        this.callAdapter = callAdapter;

        this.callAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                hasData = SectionedCallAdapter.this.callAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasData = SectionedCallAdapter.this.callAdapter
                        .getItemCount() > 0;
                // Only the start of the range is shifted, by the number of headers at or before
                // it; the item count is passed on unchanged.
                notifyItemRangeChanged(toSectionedPosition(positionStart), itemCount);
            }

            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasData = SectionedCallAdapter.this.callAdapter
                        .getItemCount() > 0;
                notifyItemRangeInserted(toSectionedPosition(positionStart), itemCount);
            }

            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasData = SectionedCallAdapter.this.callAdapter
                        .getItemCount() > 0;
                notifyItemRangeRemoved(toSectionedPosition(positionStart), itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(R.layout.section, parent, false);
            holder = new SectionViewHolder(view);
        } else {
            // Wrapped view types were shifted up by one in getItemViewType, so the shift is undone
            // here.
            holder = callAdapter.onCreateViewHolder(parent, viewType - 1);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeader(position)) {
            ((SectionViewHolder) holder).titleText.setText(sections.get(position).title);
        } else {
            callAdapter.onBindViewHolder((CallAdapter.CallViewHolder) holder, toDataPosition(position));
        }
    }

    // Item view types are shifted by one so that 0 stays reserved for section headers.
    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? SECTION_TYPE :
                callAdapter.getItemViewType(toDataPosition(position)) + 1;
    }

    public void setSections(Section[] sections) {
        this.sections.clear();
        // Sorts the caller's array in place by firstPosition, because each header's offset depends
        // on how many headers come before it.
        Arrays.sort(sections, new Comparator<Section>() {

            @Override
            public int compare(Section o, Section o1) {
                return comparePositions(o, o1);
            }

            public int comparePositions(Section s1, Section s2) {
                if (s1.firstPosition == s2.firstPosition) {
                    return 0;
                }

                return s1.firstPosition < s2.firstPosition ? -1 : 1;
            }
        });
        // Each header's combined position is its first data position plus one for each earlier
        // header: sections starting at data 0 and 3 land at combined positions 0 and 4.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            this.sections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the headers whose first data position is at or before the given one and adds that
     * count: with headers at data 0 and 3, data position 3 maps to 3 + 2 = 5.
     */
    public int toSectionedPosition(int position) {
        int numOfSectionsFirstPosition = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).firstPosition > position) {
                break;
            }
            ++numOfSectionsFirstPosition;
        }

        return position + numOfSectionsFirstPosition;
    }

    /**
     * Subtracts one for each header at or before the combined position: with headers at combined 0
     * and 4, position 5 maps to 5 - 2 = 3. Header positions themselves map to NO_POSITION.
     */
    public int toDataPosition(int sectionedPosition) {
        if (isSectionHeader(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int numOfSectionsBeforePosition = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --numOfSectionsBeforePosition;
        }

        return sectionedPosition + numOfSectionsBeforePosition;
    }

    public boolean isSectionHeader(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index: the first header gets
        // Integer.MAX_VALUE and the second gets one less.
        return isSectionHeader(position) ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : callAdapter.getItemId(toDataPosition(position));
    }

    @Override
    public int getItemCount() {
        return hasData ? callAdapter.getItemCount() + sections.size() : 0;
    }
}
