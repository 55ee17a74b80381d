/*
 * Shows each FilterListItem in a ListView row as its name and a checkbox, and writes checkbox
 * changes straight back into the item, so getCheckedList can later collect the checked items from
 * the same list. Each checkbox carries its row position as its tag, and one listener shared by all
 * rows uses that tag to find the item to update. Tapping anywhere on the row is forwarded to the
 * checkbox, so row taps and checkbox taps go through the same path.
 */
package ru.bellania.trainnote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.model.delegatemodel.FilterListItem;

public class FilterListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FilterListItem> items;
    /**
     * One listener serves every row, so it must read the position from the tag rather than capture
     * it; the tag must be the Integer set in getView or the cast fails.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> getFilterListItem((Integer)buttonView.getTag()).setChecked(isChecked);

    public FilterListAdapter(Context context, ArrayList<FilterListItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_filter_list, parent, false);

        }
        FilterListItem item = getFilterListItem(position);
        ((TextView) convertView.findViewById(R.id.item_filter_name)).setText(item.getName());
        CheckBox checkBox = convertView.findViewById(R.id.filter_checkBox);
        // The listener and the new tag are set before setChecked. When a recycled row is rebound,
        // setChecked fires the listener with the new position and writes the item's own value
        // back. If setChecked ran first, the old tag would copy this item's state into the item
        // previously shown in that row.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        checkBox.setTag(position);
        checkBox.setChecked(item.isChecked());
        // performClick toggles the checkbox, which fires the shared listener, so a row tap updates
        // the item just as a direct checkbox tap does.
        convertView.setOnClickListener(view ->{
            checkBox.performClick();
        });
        return convertView;
    }

    private FilterListItem getFilterListItem(int position) {
        return ((FilterListItem) getItem(position));
    }

    /**
     * Returns the adapter's own item objects in list order, not copies; the list is empty when
     * nothing is checked.
     */
    public ArrayList<FilterListItem> getCheckedList() {
        ArrayList<FilterListItem> checkedList = new ArrayList<>();
        for (FilterListItem item : items) {
            if (item.isChecked()) checkedList.add(item);
        }
        return checkedList;
    }
}
