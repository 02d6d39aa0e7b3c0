/*
 * Turns a list of CallRecord objects into RecyclerView rows built from item_call and keeps a
 * multi-select set next to a selected flag on each record. A row shows its "new" badge only when
 * the record is flagged new and its id is missing from a semicolon-delimited played-id string
 * stored in shared preferences. Taps, long-presses, the more button and the favourite icon are
 * passed to an OnCallActionListener by adapter position. Once any record is selected, a tap
 * toggles selection instead of opening the item, and every row swaps its favourite and more
 * controls for a selection circle. Going from zero to one selected record, or back, calls
 * updatePlayedIds, which rewrites the stored string and rebinds all rows.
 */
package com.dallavan.callrecorder.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.callrecorder.model.CallRecord;
import com.dallavan.callrecorder.helpers.AppUtils;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.bstech.recorder.auto.callrecorder.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallRecordAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CallRecord> records;
    /**
     * Holds the records whose selected flag is true. Its size is what getSelectedCount reports,
     * and that count alone decides selection mode in bindItem and in the tap handler.
     */
    private List<CallRecord> selectedRecords;
    /**
     * Supplies the "played_record_ids" string that bindItem reads and updatePlayedIds rewrites.
     */
    private SharedPreferences prefs;
    /**
     * Null until setActionListener is called. While it is null, taps do nothing and a long-press
     * returns false, so the event is not consumed.
     */
    private OnCallActionListener actionListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so the cast to CallViewHolder holds.
        bindItem((CallViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public CallRecordAdapter(Context context, List<CallRecord> records) {
        this.context = context;
        this.records = records;
        selectedRecords = new ArrayList<>();
        prefs = AppUtils.getPreferences(context);
    }

    public CallViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call, parent, false);

        return new CallViewHolder(view);
    }

    public void bindItem(CallViewHolder holder, int position) {
        // A new formatter is built on each bind. The output is day/month/year, then four spaces,
        // then 24-hour time.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy    HH:mm", Locale.getDefault());
        CallRecord record = records.get(position);
        // Stored ids sit between semicolons in a string that starts with ";", and the default ";"
        // means nothing has been played. For example, with ";12;40;" stored, record 4 searches for
        // ";4;", which does not match inside ";40;", so its badge shows if isNew is set.
        if (!prefs.getString("played_record_ids", ";").contains(";" + record.getId() + ";")
                && record.isNew) {
            holder.newBadge.setVisibility(View.VISIBLE);
        } else {
            holder.newBadge.setVisibility(View.GONE);
        }

        // When the name is null or empty, the phone number is shown in its place.
        if (TextUtils.isEmpty(record.getName())) {
            holder.nameText.setText(record.getPhoneNumber());
        } else {
            holder.nameText.setText(record.getName());
        }

        // getCallAt is taken as epoch milliseconds.
        holder.dateText.setText(format.format(new Date(record.getCallAt())));
        holder.durationText.setText(AppUtils.formatDuration(record.getFileDuration()));

        if (TextUtils.isEmpty(record.getNote())) {
            holder.noteText.setVisibility(View.GONE);
        } else {
            holder.noteText.setText(record.getNote());
            holder.noteText.setVisibility(View.VISIBLE);
        }

        if (record.getType() == CallRecorderService.TYPE_INCOMING) {
            holder.typeIcon.setImageResource(R.drawable.ic_incoming);
        } else {
            holder.typeIcon.setImageResource(R.drawable.ic_outgoing);
        }

        if (record.isFavorite()) {
            holder.favIcon.setImageResource(R.drawable.ic_favorite);
        } else {
            holder.favIcon.setImageResource(R.drawable.ic_favorite_border);
        }

        // Selection mode applies to every row. The favourite and more controls become INVISIBLE so
        // they keep their space, while outside selection mode the circle is GONE and takes no
        // room.
        if (getSelectedCount() > 0) {
            holder.favIcon.setVisibility(View.INVISIBLE);
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.INVISIBLE);
            if (record.selected) {
                holder.selectedIcon.setImageResource(R.drawable.select_circle);
            } else {
                holder.selectedIcon.setImageResource(R.drawable.select_border_circle);
            }
        } else {
            holder.favIcon.setVisibility(View.VISIBLE);
            holder.selectedIcon.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
        }
        // Listeners are attached again on each bind. The handlers read holder.getAdapterPosition()
        // at click time rather than the bound position, so they follow the row if it has moved.
        setClickListeners(holder, position);
    }

    private void setClickListeners(CallViewHolder holder, int position) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CallRecordAdapter.this.actionListener != null) {
                    // In selection mode a tap toggles the row and then reports onItemLongClick, so
                    // the listener gets the same callback as for a long-press.
                    if (CallRecordAdapter.this.getSelectedCount() > 0) {
                        CallRecordAdapter.this.toggleSelection(holder, holder.getAdapterPosition());
                        CallRecordAdapter.this.actionListener.onItemLongClick(holder.getAdapterPosition());
                    } else {
                        CallRecordAdapter.this.actionListener.onItemClick(holder.getAdapterPosition());
                    }
                }
            }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (CallRecordAdapter.this.actionListener == null) {
                    return false;
                }

                // A long-press toggles selection even when nothing is selected yet, which is how
                // selection mode begins.
                CallRecordAdapter.this.toggleSelection(holder, holder.getAdapterPosition());
                CallRecordAdapter.this.actionListener.onItemLongClick(holder.getAdapterPosition());
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                return true;
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CallRecordAdapter.this.actionListener != null) {
                    CallRecordAdapter.this.actionListener.onMoreClick(holder.getAdapterPosition());
                }
            }
        });

        holder.favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CallRecordAdapter.this.actionListener != null) {
                    CallRecordAdapter.this.actionListener.onFavoriteClick(holder.getAdapterPosition());
                }
            }
        });
    }

    private void bindPlaceholder(CallViewHolder holder, int position) {

    }

    private void resetFlip(View view) {
        if (view.getRotationY() != 0) {
            view.setRotationY(0);
        }
    }

    public void setActionListener(OnCallActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Flips the record's flag, keeps selectedRecords in step and sets this row's circle directly.
     * count is read before the change so the code below can tell when the total crosses between
     * zero and one.
     */
    private void toggleSelection(CallViewHolder holder, int position) {
        int count = getSelectedCount();
        CallRecord record = records.get(position);
        if (record.selected) {
            record.selected = false;
            selectedRecords.remove(record);
            holder.selectedIcon.setImageResource(R.drawable.select_border_circle);
        } else {
            record.selected = true;
            selectedRecords.add(record);
            holder.selectedIcon.setImageResource(R.drawable.select_circle);
        }
        // Entering or leaving selection mode rebinds every row
        if (count == 0 && getSelectedCount() == 1) {
            updatePlayedIds();
        }
        if (count == 1 && getSelectedCount() == 0) {
            updatePlayedIds();
        }
    }

    /**
     * Resets both the list and every record's flag but does not call notifyDataSetChanged, so rows
     * keep their selection look until the caller rebinds them.
     */
    public void clearSelection() {
        selectedRecords.clear();
        for (CallRecord record : records) {
            record.selected = false;
        }
    }

    public int getSelectedCount() {
        return selectedRecords.size();
    }

    public List<CallRecord> getSelectedRecords() {
        // Returns the adapter's own list, so changes made through it alter the selection count.
        return selectedRecords;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * Replaces the list's contents in place and leaves each record's selected flag unchanged.
     */
    public void setSelectedRecords(List<CallRecord> selectedRecords) {
        this.selectedRecords.clear();
        this.selectedRecords.addAll(selectedRecords);
    }

    public void addRecord(CallRecord record) {
        // Inserts at position 0 so the newest record is shown first, then rebinds everything.
        records.add(0, record);
        notifyDataSetChanged();
    }

    /**
     * For each record whose isNew is false, removes its ";id;" token and leaves a single ";"
     * behind. For example, ";12;40;" with record 12 not new becomes ";40;". apply writes
     * asynchronously, and the notify call then rebinds every row with the new badge state.
     */
    public void updatePlayedIds() {
        String playedIdString = prefs.getString("played_record_ids", ";");
        for (CallRecord record: records) {
            if (! record.isNew) {
                playedIdString = playedIdString.replace(";" + record.getId() + ";", ";");
            }
        }
        prefs.edit().putString("played_record_ids", playedIdString).apply();
        notifyDataSetChanged();
    }

    /**
     * Every callback receives an adapter position read at click time.
     */
    public interface OnCallActionListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onMoreClick(int position);
        void onItemDelete(int position);
        void onFavoriteClick(int position);
    }

    /**
     * Looks up each row's child views once so later binds reuse them.
     */
    public class CallViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView durationText;
        TextView noteText;
        ImageView typeIcon;
        View moreButton;
        View itemLayout;
        TextView newBadge;
        ImageView favIcon;
        ImageView selectedIcon;

        public CallViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.text_people_name);
            dateText = itemView.findViewById(R.id.text_call_at);
            durationText = itemView.findViewById(R.id.text_duration);
            noteText = itemView.findViewById(R.id.text_note);
            typeIcon = itemView.findViewById(R.id.ic_call_type);
            moreButton = itemView.findViewById(R.id.btn_more);
            itemLayout = itemView.findViewById(R.id.item_call);
            newBadge = itemView.findViewById(R.id.text_new);
            favIcon = itemView.findViewById(R.id.ic_fav);
            selectedIcon = itemView.findViewById(R.id.ic_selected);
        }
    }
}
