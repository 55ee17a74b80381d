package ru.bellania.trainnote.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

/**
 * Compares two lists of rows: a row is the same when its type and id match; its content is
 * taken as changed unless it is the same object, so a changed trip is bound again.
 */
public class DisplayableItemDiffCallback extends DiffUtil.Callback {
    private final List<DisplayableItem> oldList;
    private final List<DisplayableItem> newList;

    public DisplayableItemDiffCallback(List<DisplayableItem> oldList, List<DisplayableItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final DisplayableItem oldItem = oldList.get(oldItemPosition);
        final DisplayableItem newItem = newList.get(newItemPosition);
        // Ids of different row types can coincide, so the class must match as well.
        return oldItem.getClass() == newItem.getClass() && oldItem.getId() == newItem.getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // This compares by identity. A row rebuilt as a new object always counts as changed and is
        // bound again.
        return oldList.get(oldItemPosition) == newList.get(newItemPosition);
    }
}
