package ru.bellania.trainnote.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import ru.bellania.trainnote.model.Haul;

/**
 * DiffUtil callback for the haul list: rows are the same haul when their ids match, and the same
 * content when name and length match too.
 */
public class HaulDiffCallback extends DiffUtil.Callback {

    private final List<Haul> oldList;
    private final List<Haul> newList;

    public HaulDiffCallback(List<Haul> oldList, List<Haul> newList) {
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
        // Only the id decides identity, so a renamed haul is updated in place rather than removed
        // and re-added.
        return oldList.get(oldItemPosition).getId() == newList.get(newItemPosition).getId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Haul oldHaul = oldList.get(oldItemPosition);
        Haul newHaul = newList.get(newItemPosition);
        // A null old name counts as empty. A null new name never matches, so that row is bound
        // again.
        String oldName = oldHaul.getHaulName() == null ? "" : oldHaul.getHaulName();
        return oldName.equals(newHaul.getHaulName())
                && oldHaul.getLengthOfHaul() == newHaul.getLengthOfHaul();
    }
}
