/*
 * Shows a Station as a single clickable row holding its name, inflated from haul_list_item. The
 * delegate claims any Station entry in the list. Its bind writes the name, id and position into
 * the holder. A tap anywhere on the row reports only the position from the last bind to the
 * listener.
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

public class StationIdleListItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    private OnListItemIdClickListener mListClickListener;

    public StationIdleListItemDelegate(Activity activity, OnListItemIdClickListener listClickListener){
        inflater = activity.getLayoutInflater();
        mListClickListener = listClickListener;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Any Station entry matches here. StationItemDelegate uses the same test, so the adapter's
        // registration order decides which one renders a Station.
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
        viewHolder.id = item.getId();
        // Stored so onClick can report where the row sits. It keeps the value from the last bind.
        viewHolder.position = position;
    }

    public class StationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameTextView;
        long id;
        int position;

        StationItemViewHolder(View itemView) {
            super(itemView);
            // Listening on the whole row means a tap on any part of it counts, not only on the
            // name text.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            nameTextView = itemView.findViewById(R.id.haul_name);
        }

        @Override
        public void onClick(View v) {
            if (mListClickListener != null) {
                // Only the position is sent. The listener has to look the entry up in its own
                // list.
                mListClickListener.itemClick(position);
            }
        }
    }
}
