/*
 * A RecyclerView adapter over a list of DisplayableItem that hands view types, holder creation and
 * binding to an AdapterDelegatesManager, so each item class is drawn by its own delegate. It also
 * gives its live list to the sticky-headers library through getAdapterData. Beside the data it
 * keeps a selection map from adapter position to item id. toggleSelection and clearSelections
 * change that map and notify only the rows concerned, and isSelected looks an item up by id.
 * swapItems replaces the data and uses DiffUtil to dispatch only the changes.
 */
package ru.bellania.trainnote.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public class MainAdapter extends RecyclerView.Adapter implements StickyHeaderHandler {

    private AdapterDelegatesManager<List<DisplayableItem>> delegatesManager;
    private List<DisplayableItem> items = new ArrayList<>();
    /**
     * Keys are adapter positions and values are item ids, as stored by toggleSelection.
     */
    private SparseArray<Long> selectedItems;

    public MainAdapter(List<DisplayableItem> dataSet, AdapterDelegatesManager<List<DisplayableItem>> delegatesManager  ) {
        // setData only copies the list, so calling it before the delegates manager is assigned
        // works; a null dataSet leaves the adapter empty.
        setData(dataSet);
        selectedItems = new SparseArray<>();
        this.delegatesManager = delegatesManager;
    }

    @Override
    public int getItemViewType(int position) {
        return delegatesManager.getItemViewType(items, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegatesManager.onBindViewHolder(items,position, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setData(List<DisplayableItem> dataSet) {
        items.clear();
        if (dataSet != null) {
            items.addAll(dataSet);
        }
    }

    private List<DisplayableItem> getData() {
        return items;
    }

    public void swapItems(List<DisplayableItem> dataSet) {
        // getData returns the live items list, which setData then clears, so the diff has to be
        // calculated first against the old contents.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DisplayableItemDiffCallback(getData(), dataSet));
        setData(dataSet);
        result.dispatchUpdatesTo(this);
    }

    public void toggleSelection(long id, int position) {

        // get returns the default -1 when no entry exists, so any other stored id means the
        // position is selected. A tap on a selected row removes it and a tap on an unselected row
        // adds it.
        if (selectedItems.get(position, Long.valueOf(-1)) != -1) {
            //Запись вида uuid:position присутствует, удаляе ее
            selectedItems.delete(position);
        } else {//если записи нет добавляем ее в коллекцию
            selectedItems.put(position, id);
        }
        // Only the toggled row is rebound.
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller bypass the row notifications
     * done here.
     */
    public SparseArray<Long> getSelectedItems() {
        return selectedItems;
    }

    public void clearSelections() {
        // The map is cloned first because clear empties it and the old positions are still needed
        // to rebind those rows.
        SparseArray<Long> ints = selectedItems.clone();
        selectedItems.clear();
        for (int i = 0; i < ints.size(); i++) {
            notifyItemChanged(ints.keyAt(i));
        }
    }

    /**
     * A linear scan over the stored ids, matching by id rather than position; it returns false on
     * an empty selection.
     */
    public boolean isSelected(long id) {
        for (int i = 0; i < selectedItems.size(); i++) {
            // The stored Long is unboxed, so == compares the values, not references.
            if (selectedItems.valueAt(i) == id) return true;
        }
        return false;
    }

    @Override
    public List<?> getAdapterData() {
        return items;
    }
}
