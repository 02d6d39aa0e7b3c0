/*
 * Lists ContactEntry items in a RecyclerView in which tapping a row toggles its selection and
 * flips its icon with CardFlipHelper. filter() clears contacts in place and refills it from
 * allContacts. Selection is recorded twice: as a selected flag on each entry, and as positions in
 * a SparseBooleanArray that getSelectedContacts maps back through contacts. A row's photo comes
 * from entry.photoUri or, when that is empty, from photo preferences keyed by phone number.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.dallavan.callrecorder.model.ContactEntry;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.helpers.CardFlipHelper;
import com.bstech.recorder.auto.callrecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for the contact picker. contacts is the visible list; allContacts holds the full set
 * that filter() searches.
 */
public class ContactAdapter extends RecyclerView.Adapter {
    private List<ContactEntry> contacts;
    private List<ContactEntry> allContacts;
    /**
     * Keys are positions in contacts as they stood when selected. filter and addContact change
     * contacts without touching these keys.
     */
    private SparseBooleanArray selectedPositions;
    private Context context;
    private OnContactClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ContactAdapter(Context context, List<ContactEntry> contacts) {
        this.context = context;
        this.contacts = contacts;
        selectedPositions = new SparseBooleanArray();
        allContacts = new ArrayList<>();
        // allContacts is a separate copy, so clearing contacts in filter leaves the full set
        // intact. contacts itself is the caller's list and is changed in place.
        allContacts.addAll(contacts);
    }

    public ContactViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }


    public void bindViewHolder(final ContactViewHolder holder, int position) {
        ContactEntry entry = contacts.get(position);
        // A value found in the photo preferences is written back onto the entry, so later binds of
        // that entry skip the lookup.
        if (TextUtils.isEmpty(entry.photoUri)) {
            SharedPreferences prefs = AppUtils.getPhotoPreferences(context);
            entry.photoUri = prefs.getString(entry.phoneNumber, null);
        }

        if (entry.photoUri != null) {
            try {
                // getBitmap decodes the image through the ContentResolver. On IOException the row
                // falls back to an empty image rather than failing the bind.
                Bitmap bitmap = MediaStore.Images.Media
                        .getBitmap(context.getContentResolver(), Uri.parse(entry.photoUri));
                holder.peopleIcon.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                holder.peopleIcon.setImageBitmap(null);
            }
        } else {
            holder.peopleIcon.setImageBitmap(null);
        }

        // An entry whose name equals its number shows the number once and hides the second line.
        if (entry.name.equals(entry.phoneNumber)) {
            holder.nameText.setText(entry.phoneNumber);
            holder.phoneText.setVisibility(View.GONE);
        } else {
            holder.nameText.setText(entry.name);
            holder.phoneText.setText(entry.phoneNumber);
            holder.phoneText.setVisibility(View.VISIBLE);
        }

        // Binding sets the final state without animation. resetFlip clears any rotation a flip
        // left on a recycled view, so the visible icon is not shown turned.
        if (entry.selected) {
            holder.frontIcon.setVisibility(View.GONE);
            resetFlip(holder.backIcon);
            holder.backIcon.setVisibility(View.VISIBLE);
            holder.backIcon.setAlpha(1f);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            holder.backIcon.setVisibility(View.GONE);
            resetFlip(holder.frontIcon);
            holder.frontIcon.setVisibility(View.VISIBLE);
            holder.frontIcon.setAlpha(1f);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle runs before the listener is told, so getSelectedCount already
                // includes this tap.
                toggleSelection(holder, holder.getAdapterPosition());
                if (listener != null) {
                    listener.onContactClick(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * The entry's flag and selectedPositions are changed together, then the row is updated with an
     * animation instead of a full rebind.
     */
    private void toggleSelection(ContactViewHolder holder, int position) {
        ContactEntry contact = contacts.get(position);
        if (contact.selected) {
            contact.selected = false;
            selectedPositions.delete(position);
        } else {
            contact.selected = true;
            selectedPositions.put(position, true);
        }
        updateSelectionView(holder, position);
    }

    /**
     * Unlike bindViewHolder, this path animates. It first makes the incoming icon visible and
     * opaque with no rotation, then lets CardFlipHelper flip between the two icons.
     */
    private void updateSelectionView(ContactViewHolder holder, int position) {
        if (contacts.get(position).selected) {
            resetFlip(holder.backIcon);
            holder.backIcon.setVisibility(View.VISIBLE);
            holder.backIcon.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.backIcon, holder.frontIcon, true);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colorControlHighlight));
        } else {
            resetFlip(holder.frontIcon);
            holder.frontIcon.setVisibility(View.VISIBLE);
            holder.frontIcon.setAlpha(1f);
            CardFlipHelper.flipCard(context, holder.backIcon, holder.frontIcon, false);
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
    }

    private void resetFlip(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    /**
     * A single space returns at once and leaves the list as it is. Names match without regard to
     * case, while phone numbers are matched as plain substrings. An empty string matches every
     * entry, so it restores the full list. For example, "ann" matches "Joanna".
     */
    public void filter(String filterText) {
        if (filterText.equals(" ")) {
            return;
        }

        contacts.clear();
        for (ContactEntry entry : allContacts) {
            filterText = filterText.toLowerCase();
            if (entry.name.toLowerCase().contains(filterText)
                    || entry.phoneNumber.contains(filterText)) {
                contacts.add(entry);
            }
        }
        notifyDataSetChanged();
    }

    public void setClickListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> result = new ArrayList<>(selectedPositions.size());
        for (int index = 0; index < selectedPositions.size(); index ++) {
            result.add(selectedPositions.keyAt(index));
        }
        return result;
    }

    /**
     * Each stored position is read through the current contacts list.
     */
    public List<ContactEntry> getSelectedContacts() {
        List<ContactEntry> contactList = new ArrayList<>(selectedPositions.size());
        for (int index = 0; index < selectedPositions.size(); index ++) {
            contactList.add(contacts.get(selectedPositions.keyAt(index)));
        }
        return contactList;
    }

    public void clearSelection() {
        selectedPositions.clear();
        for (ContactEntry contact: contacts) {
            contact.selected = false;
        }
        notifyDataSetChanged();
    }

    public void toggleSelectAll() {
        // When every visible item is selected, this clears them all; otherwise it selects all. For
        // example, with 5 items and 2 selected it selects all 5.
        boolean select = getItemCount() != getSelectedCount();
        if (select) {
            for (int i = 0, n = getItemCount(); i < n; i++) {
                selectedPositions.put(i, true);
            }
        } else {
            for (int i = 0, n = getItemCount(); i < n; i++) {
                // Only keys below the current item count are removed.
                selectedPositions.delete(i);
            }
        }

        for (ContactEntry contact: contacts) {
            contact.selected = select;
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the search source without changing the visible list or notifying the view.
     */
    public void setAllContacts(List<ContactEntry> contactList) {
        allContacts.clear();
        allContacts.addAll(contactList);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void removeContact(ContactEntry contact) {
        // Does not update selectedPositions or notify; the caller must refresh, and selected
        // positions may shift.
        contacts.remove(contact);
        allContacts.remove(contact);
    }

    /**
     * Collections.sort needs ContactEntry to be Comparable. Both lists are sorted so the new entry
     * lands in order in each.
     */
    public void addContact(ContactEntry contact) {
        contacts.add(contact);
        allContacts.add(contact);
        Collections.sort(contacts);
        Collections.sort(allContacts);
        notifyDataSetChanged();
    }

    public List<ContactEntry> getAllContacts() {
        return allContacts;
    }

    public interface OnContactClickListener {
        void onContactClick(int position);
    }

    /**
     * Looks up each row's child views once so later binds reuse them.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView phoneText;
        View itemLayout;
        ImageView photoIcon;
        ImageView peopleIcon;
        View backIcon;
        View frontIcon;
        View containerView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_people_name);
            phoneText = itemView.findViewById(R.id.text_phone_number);
            itemLayout = itemView.findViewById(R.id.item_contact);
            photoIcon = itemView.findViewById(R.id.ic_profile);
            peopleIcon = itemView.findViewById(R.id.ic_people);
            backIcon = itemView.findViewById(R.id.icon_back);
            frontIcon = itemView.findViewById(R.id.icon_front);
            containerView = itemView.findViewById(R.id.icon_container);
        }
    }
}
