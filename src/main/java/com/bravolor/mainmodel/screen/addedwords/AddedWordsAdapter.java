/*
 * Binds a caller's list of DictItem to rows and keeps the selection in a SparseBooleanArray keyed
 * by item id, not by position, so a selection stays on its word when rows above it are removed.
 * The holder passes taps, long presses and checkbox clicks to the Listener, which decides whether
 * to call toggleSelectionItem. Only the delete button changes the list itself, and only after the
 * listener reports a removal. removeSelection rebinds every row; updateStyle only changes the
 * style used by rows bound after it.
 */
package com.bravolor.mainmodel.screen.addedwords;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import java.util.List;

/**
 * Rows of the added words list. A tap opens the word, a long press selects it, the delete button
 * removes it. Selected rows are kept by item id and show a checked box; the boxes show only while
 * something is selected.
 */
public class AddedWordsAdapter extends RecyclerView.Adapter<AddedWordsAdapter.DictItemHolder> {
    private final Context context;
    private final Listener listener;
    /**
     * The caller's own list, not a copy: a delete removes the word from this same list.
     */
    private final List<DictItem> dictItems;
    /**
     * Holds only true entries, because a deselect deletes the key; so size() is the number of
     * selected words.
     */
    private SparseBooleanArray selectedIds = new SparseBooleanArray();
    private int textAppearance;

    public AddedWordsAdapter(Context context, Listener listener, List<DictItem> dictItems) {
        this.context = context;
        this.listener = listener;
        this.dictItems = dictItems;
        textAppearance = Configuration.getTextAppearance(context);
    }

    @NonNull
    @Override
    public DictItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DictItemHolder(LayoutInflater.from(context).inflate(R.layout.added_word_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DictItemHolder holder, int position) {
        holder.item = dictItems.get(position);
        holder.title.setTextAppearance(textAppearance);
        holder.title.setText(holder.item.title);
        // Visibility follows the size of the whole selection, while the checked state follows this
        // row's own id.
        holder.checkBox.setVisibility(getSelectedCount() > 0 ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedIds.get(holder.item.id));
    }

    @Override
    public int getItemCount() {
        return dictItems.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void toggleSelectionItem(DictItemHolder holder) {
        if (selectedIds.get(holder.item.id))
            selectedIds.delete(holder.item.id);
        else
            selectedIds.put(holder.item.id, true);

        // Rebinds only this row, found by its current position.
        notifyItemChanged(holder.getBindingAdapterPosition());
    }

    public void removeSelection() {
        // A new array, then a full rebind so every box is hidden again; an array taken earlier
        // from getSelectedIds keeps the old selection.
        selectedIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Takes the text style again, after the user changed it.
     */
    public void updateStyle() {
        textAppearance = Configuration.getTextAppearance(context);
    }

    public interface Listener {
        void onCheckBoxClicked(DictItemHolder item);

        /**
         * Removes the word; a result above 0 means it was removed.
         */
        long onDeleteAddedWord(int id, boolean dashBoard);

        void onDictItemClick(int position);

        void onListItemSelect(DictItemHolder dictItemHolder);

        void updateResultLayout(int size);
    }

    public class DictItemHolder extends RecyclerView.ViewHolder {
        public DictItem item;
        final TextView title;
        final CheckBox checkBox;

        DictItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.checkbox);
            ImageButton deleteButton = itemView.findViewById(R.id.delete_button);

            // Passes the row's position, not the item, so the receiver has to index this same
            // list.
            itemView.setOnClickListener(v -> listener.onDictItemClick(getBindingAdapterPosition()));
            itemView.setOnLongClickListener(v -> {
                listener.onListItemSelect(this);
                return true;
            });
            checkBox.setOnClickListener(v -> listener.onCheckBoxClicked(this));
            deleteButton.setOnClickListener(v -> {
                final int position = getBindingAdapterPosition();
                // NO_POSITION means the row is already being removed. The list and the view change
                // only when the listener returns more than 0, so a failed delete leaves the row in
                // place.
                if (position != RecyclerView.NO_POSITION && listener.onDeleteAddedWord(item.id, true) > 0) {
                    dictItems.remove(position);
                    notifyItemRemoved(position);
                    // Reports the number of words left after each removal, e.g. 0 after the last
                    // one.
                    listener.updateResultLayout(dictItems.size());
                }
            });
        }
    }
}
