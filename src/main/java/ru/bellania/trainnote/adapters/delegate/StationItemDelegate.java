/*
 * Shows a Station as a clickable row holding its name, inflated from haul_list_item. Both the tap
 * and the long press go to the same click listener. A tap passes only the station id. A long press
 * passes the id together with the position from the last bind.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.model.Station;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public class StationItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    private OnListItemIdClickListener mListClickListener;

    public StationItemDelegate(Activity activity, OnListItemIdClickListener listClickListener){
        inflater = activity.getLayoutInflater();
        mListClickListener = listClickListener;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Any Station entry matches here, just as in StationIdleListItemDelegate.
        return items.get(position) instanceof Station;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return new StationItemViewHolder(inflater.inflate(R.layout.haul_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        StationItemViewHolder viewHolder = (StationItemViewHolder) holder;
        Station item = (Station) items.get(position);
        viewHolder.nameTextView.setText(item.getStation());
        // The id and position are kept in the holder because the click callbacks read them there,
        // not from the list.
        viewHolder.id = item.getId();
        viewHolder.position = position;
    }

    public class StationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameTextView;
        long id;
        int position;

        StationItemViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            // The long click is registered on the whole row, so it fires wherever the row is
            // pressed.
            itemView.setOnLongClickListener(this);
            nameTextView = itemView.findViewById(R.id.haul_name);
        }

        @Override
        public void onClick(View v) {
            if (mListClickListener != null) {
                // A tap sends only the station id. The position goes out only with a long press.
                mListClickListener.itemClick(id);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mListClickListener != null) {
                // A long press goes to the itemClick overload that takes id and position, not to a
                // separate long-click listener.
                mListClickListener.itemClick(id, position);
            }
            // The long press is always consumed, even without a listener, so no ordinary click
            // follows it.
            return true;
        }
    }
}
