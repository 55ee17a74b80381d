/*
 * An adapter delegate that claims HistorySection entries in the shared list and shows each one as
 * a section_history row containing the section's year. These rows have no click handling and no
 * other bound state, so binding only sets the text. It works alongside HistoryItemDelegate in the
 * same delegates manager, which picks between them by the runtime type of each list entry.
 */
package ru.bellania.trainnote.adapters.delegate;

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
import ru.bellania.trainnote.model.delegatemodel.HistorySection;

public class HistorySectionDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater layoutInflater;

    public HistorySectionDelegate(LayoutInflater layoutInflater) {
        this.layoutInflater = layoutInflater;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        // The choice is made by runtime type, so HistoryItem entries fall through to their own
        // delegate.
        return items.get(position) instanceof HistorySection;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.section_history, parent, false);
        return new HistorySectionHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        HistorySectionHolder historySectionHolder = (HistorySectionHolder) holder;
        HistorySection historySection = (HistorySection) items.get(position);
        historySectionHolder.sectionName.setText(historySection.getYear());

    }

    private class HistorySectionHolder extends RecyclerView.ViewHolder {
        TextView sectionName;

        public HistorySectionHolder(View itemView) {
            super(itemView);
            // The year text goes into the view with id letter inside the section_history layout.
            sectionName = itemView.findViewById(R.id.letter);
        }
    }
}
