/*
 * An adapter delegate that claims DirectoryItem entries in a list of DisplayableItem and shows
 * each one as a dialog_list_row with a folder icon and the directory name. It fits an
 * AdapterDelegatesManager of the kind MainAdapter takes: the manager asks isForViewType to pick a
 * delegate, and this one then creates and binds the row. A tap passes the item and its position to
 * the OnListItemClickListener given to the constructor.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemClickListener;
import ru.bellania.trainnote.model.delegatemodel.DirectoryItem;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public class DirectoryItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    private OnListItemClickListener onClickListener;

    public DirectoryItemDelegate(Activity activity, OnListItemClickListener onClickListener) {
        inflater = activity.getLayoutInflater();
        this.onClickListener = onClickListener;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // The choice is made by runtime type, so another delegate has to claim any item that is
        // not a DirectoryItem.
        return items.get(position) instanceof DirectoryItem;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_list_row, parent, false);
        return new DirectoryListViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        DirectoryListViewHolder viewHolder = (DirectoryListViewHolder) holder;
        // The row layout is also used for file rows, so the folder icon is what marks the row as a
        // directory.
        viewHolder.icon.setImageResource(R.drawable.folder);
        final DirectoryItem item = (DirectoryItem) items.get(position);
        viewHolder.textView.setText(item.getName());
        // There is no null check, so the listener must be non-null by the time a row is tapped.
        // The position is the one captured when the row was bound.
        viewHolder.itemView.setOnClickListener(v -> onClickListener.itemClick(item, position));
    }

    private class DirectoryListViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView textView;

        DirectoryListViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_dialog);
            textView = itemView.findViewById(R.id.text_dialog);
        }
    }
}
