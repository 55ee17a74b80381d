/*
 * Renders a StationSection entry as a non-clickable header row. It inflates section_history and
 * writes the section name into the letter text view. The section id is kept in the holder, and no
 * click handling is attached, so header rows never reach any listener.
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
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.StationSection;

public class StationSectionDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;

    public StationSectionDelegate(Activity activity){
        inflater = activity.getLayoutInflater();
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // Only StationSection entries match. Stations and stops are left to the other delegates.
        return items.get(position) instanceof StationSection;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return new StationSectionViewHolder(inflater.inflate(R.layout.section_history, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        StationSectionViewHolder viewHolder = (StationSectionViewHolder) holder;
        StationSection item = (StationSection) items.get(position);
        viewHolder.textView.setText(item.getName());
        // The id goes into the holder's field, which the shown code never reads back.
        viewHolder.id = item.getId();
    }


    /**
     * No click or long-click listener is set, so taps on a header do nothing.
     */
    public class StationSectionViewHolder extends RecyclerView.ViewHolder {
        long id;
        TextView textView;

        public StationSectionViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.letter);
        }
    }
}
