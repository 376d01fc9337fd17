/*
 * Shows a filterable, multi-selectable list of Contact objects. Two lists are held: contacts, the
 * caller's list that the RecyclerView displays, and allContacts, a private copy that filter
 * searches and rebuilds contacts from. Selection lives both in each Contact's isSelected flag and
 * in selectedPositions, keyed by index into the displayed list. A tap toggles both, animates the
 * icon flip and then notifies OnContactClickListener. addContact and removeContact change both
 * lists so later filters stay consistent.
 */
package call.recorder.auto.acr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Contact;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.util.FlipAnimator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    public interface OnContactClickListener {
        void onContactClick(int position);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, phoneText;
        ImageView peopleIcon;
        RelativeLayout iconContainer, iconFront, iconBack;
        ImageView photoImage;
        View itemLayout;

        public ContactViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.text_people_name);
            phoneText = (TextView) view.findViewById(R.id.text_phone_number);
            itemLayout = view.findViewById(R.id.item_contact);
            photoImage = (ImageView) view.findViewById(R.id.ic_profile);
            peopleIcon = (ImageView) view.findViewById(R.id.ic_people);
            iconBack = (RelativeLayout) view.findViewById(R.id.icon_back);
            iconFront = (RelativeLayout) view.findViewById(R.id.icon_front);
            iconContainer = (RelativeLayout) view.findViewById(R.id.icon_container);
        }
    }

    private Context context;
    private OnContactClickListener listener;
    private List<Contact> contacts;
    /**
     * Copy of every contact; filter reads from it so that a narrowing search can later widen
     * again.
     */
    private List<Contact> allContacts;
    /**
     * Keys are indexes into contacts at the time of selection and values are always true, so
     * size() gives the selected count.
     */
    private SparseBooleanArray selectedPositions;

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        selectedPositions = new SparseBooleanArray();
        allContacts = new ArrayList<>();
        allContacts.addAll(contacts);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(final ContactViewHolder holder, final int position) {
        Contact contact = contacts.get(position);

        // A contact without a photo URI takes the one stored for its number. That value may be
        // null, which leads to the placeholder.
        if (TextUtils.isEmpty(contact.photoUri)) {
            // A URI that is found is written into the Contact, so later binds skip this lookup; a
            // null result leaves the field empty and the lookup repeats on the next bind.
            contact.photoUri = CallUtils.getContactPhotoPreferences(context).getString(contact.phoneNumber, null);
        }

        if (contact.photoUri != null) {
            try {
                // Only IOException is caught here; the loaded bitmap passes through
                // CallUtils.prepareProfileBitmap before display.
                Bitmap bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                        Uri.parse(contact.photoUri));
                holder.photoImage.setImageBitmap(CallUtils.prepareProfileBitmap(bm));
                // Clearing the filter removes a tint that a recycled holder may carry from a
                // placeholder row.
                holder.photoImage.setColorFilter(null);
                holder.peopleIcon.setVisibility(View.GONE);
            } catch (IOException e) {
                e.printStackTrace();
                holder.photoImage.setColorFilter(CallUtils.resolveColor(context, contact.colorCode));
                holder.peopleIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.photoImage.setColorFilter(CallUtils.resolveColor(context, contact.colorCode));
            holder.peopleIcon.setVisibility(View.VISIBLE);
        }

        // When the name equals the number, the number is shown once and the phone line is hidden.
        if (contact.peopleName.equals(contact.phoneNumber)) {
            holder.nameText.setText(contact.phoneNumber);
            holder.phoneText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(contact.peopleName);
            holder.phoneText.setText(contact.phoneNumber);
            holder.phoneText.setVisibility(View.VISIBLE);
        }

        // Binding sets the final face and background without animation, resetting the rotation and
        // alpha an earlier flip may have left on a recycled holder.
        if (contact.isSelected) {
            holder.iconFront.setVisibility(View.GONE);
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.iconBack.setVisibility(View.GONE);
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection toggles before the listener runs, so the callback already sees the
                // updated count.
                toggleSelection(holder, position);
                if (listener != null) {
                    listener.onContactClick(position);
                }
            }
        });
    }

    /**
     * Flips the flag and mirrors it in selectedPositions; delete on a key that is absent does
     * nothing.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        if (contact.isSelected) {
            contact.isSelected = false;
            selectedPositions.delete(position);
        } else {
            contact.isSelected = true;
            selectedPositions.put(position, true);
        }
        updateSelectionState(holder, position);
    }

    /**
     * Runs after the flag has changed, animating from the old face to the new one and updating the
     * highlight background to match.
     */
    private void updateSelectionState(ContactViewHolder holder, int position) {
        if (contacts.get(position).isSelected) {
            resetRotation(holder.iconBack);
            holder.iconBack.setVisibility(View.VISIBLE);
            holder.iconBack.setAlpha(1);
            FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetRotation(holder.iconFront);
            holder.iconFront.setVisibility(View.VISIBLE);
            holder.iconFront.setAlpha(1);
            FlipAnimator.flipView(context, holder.iconBack, holder.iconFront, false);
            holder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    private void resetRotation(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    public void filter(String keyword) {
        // A keyword of exactly one space leaves the list untouched. Any other keyword, including
        // the empty string, rebuilds contacts from allContacts, and the empty string matches every
        // contact. Names are compared case-insensitively, while numbers are searched for the
        // lowercased keyword as is: "An" matches "Dana" and "Andy". selectedPositions is not
        // changed here, so its keys keep their indexes from before the filter.
        if (!keyword.equals(" ")) {
            contacts.clear();
            String lowerCase = keyword.toLowerCase();
            for (Contact contact : allContacts) {
                if (contact.peopleName.toLowerCase().contains(lowerCase)
                        || contact.phoneNumber.contains(lowerCase)) {
                    contacts.add(contact);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Keys come back in ascending order because SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositionList = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedPositionList.add(selectedPositions.keyAt(i));
        }
        return selectedPositionList;
    }

    /**
     * Each stored index is looked up in the current contacts list.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> selectedContacts = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            selectedContacts.add(contacts.get(selectedPositions.keyAt(i)));
        }
        return selectedContacts;
    }

    public void clearSelection() {
        selectedPositions.clear();
        for (Contact contact : contacts) {
            contact.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * If every row is already selected, this clears them all; otherwise it selects all of them.
     * With 5 rows and 2 selected, the counts differ, so all 5 become selected.
     */
    public void toggleSelectAll() {
        int itemCount = getItemCount();
        boolean selectAll = itemCount != getSelectedCount();
        if (selectAll) {
            for (int i = 0; i < itemCount; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                selectedPositions.delete(i);
            }
        }
        for (Contact contact : contacts) {
            contact.isSelected = selectAll;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the search source only; the displayed list changes at the next filter call.
     */
    public void setAllContacts(List<Contact> allContacts) {
        this.allContacts.clear();
        this.allContacts.addAll(allContacts);
    }

    public void removeContact(Contact contact) {
        this.contacts.remove(contact);
        this.allContacts.remove(contact);
    }

    /**
     * Both lists are re-sorted by the Contacts' natural ordering, so the new contact lands in
     * order instead of at the end.
     */
    public void addContact(Contact contact) {
        contacts.add(contact);
        allContacts.add(contact);
        Collections.sort(contacts);
        Collections.sort(allContacts);
        notifyDataSetChanged();
    }
}
