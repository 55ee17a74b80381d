/*
 * An adapter delegate that claims HistoryItem entries and shows the month, work time and norm time
 * for each. A label chosen by the traction type from AppConfig names the fuel figure. Two optional
 * blocks, fuel and money, are shown only when the string set stored under "histItemSettings" in
 * the default SharedPreferences contains "0" (fuel) or "1" (money). The traction type and the
 * preferences are read on every bind, so a settings change appears the next time rows are rebound.
 * A tap reports the item's id through the single-argument itemClick of OnListItemIdClickListener.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;
import java.util.Set;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.HistoryItem;
import ru.bellania.trainnote.util.AppConfig;

public class HistoryItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    private OnListItemIdClickListener mListClickListener;

    public HistoryItemDelegate(LayoutInflater inflater, OnListItemIdClickListener listener) {
        this.inflater = inflater;
        mListClickListener = listener;
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof HistoryItem;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_fragment_history, parent, false);
        return new HistoryItemHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        HistoryItemHolder historyItemHolder = (HistoryItemHolder) holder;
        historyItemHolder.historyItem = (HistoryItem) items.get(position);
        historyItemHolder.position = position;
        // Only User.HEAT selects the fuel label; every other traction type gets the energy label.
        int tractionType = AppConfig.getTractionType(historyItemHolder.itemView.getContext());
        if (tractionType == User.HEAT) {
            historyItemHolder.fuelLable.setText(R.string.fuel_history);
        } else {
            historyItemHolder.fuelLable.setText(R.string.energy_history);
        }

        // getFuel must hold an integer, for example "-12" gives -12. It is parsed before the
        // preferences are checked, so a non-numeric or empty value throws even when the fuel block
        // stays hidden.
        int rangeInt = Integer.parseInt(historyItemHolder.historyItem.getFuel());


        historyItemHolder.month.setText(historyItemHolder.historyItem.getMonth());
        historyItemHolder.workTime.setText(historyItemHolder.historyItem.getWorkTime());
        historyItemHolder.normTime.setText(historyItemHolder.historyItem.getNormTime());
        // Both blocks are hidden first so that a recycled holder drops the visibility left by its
        // previous row; the loop below turns back on only the blocks that are selected.
        historyItemHolder.money.setVisibility(View.GONE);
        historyItemHolder.fuel.setVisibility(View.GONE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        // The set is null when the key was never saved, and then both blocks stay hidden. Strings
        // other than "0" and "1" are ignored by the switch.
        Set<String> selectionsSet = settings.getStringSet("histItemSettings", null);
        if (selectionsSet != null) {
            String[] elements = selectionsSet.toArray(new String[]{});
            for (String element : elements) {
                switch (element) {
                    case "0":
                        historyItemHolder.fuel.setVisibility(View.VISIBLE);
                        historyItemHolder.textFuelRange.setText(historyItemHolder.historyItem.getFuel());
                        // The fuel difference is coloured by its sign: "15" shows opaque green,
                        // "-3" red, and "0" black at alpha 138, about 54 percent opacity, which
                        // reads as grey.
                        if (rangeInt > 0) {
                            historyItemHolder.textFuelRange.setTextColor(Color.argb(255, 30, 200, 0));
                        } else {
                            if (rangeInt < 0) {
                                historyItemHolder.textFuelRange.setTextColor(Color.RED);
                            } else {
                                historyItemHolder.textFuelRange.setTextColor(Color.argb(138, 0, 0, 0));
                            }
                        }
                        break;
                    case "1":
                        historyItemHolder.money.setVisibility(View.VISIBLE);
                        historyItemHolder.payment.setText(historyItemHolder.historyItem.getMoney());
                        break;
                }

            }

        }
    }

    private class HistoryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        HistoryItem historyItem;
        TextView fuelLable;
        TextView month;
        TextView workTime;
        TextView normTime;
        int position;
        RelativeLayout money;
        RelativeLayout fuel;
        TextView payment;
        TextView textFuelRange;


        public HistoryItemHolder(View itemView) {
            super(itemView);
            // The holder registers itself as the click listener once at creation, and onClick
            // reads historyItem when tapped, so a recycled holder reports the item it is currently
            // bound to.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            fuelLable = itemView.findViewById(R.id.fuel_lable);
            month = itemView.findViewById(R.id.item_month);
            workTime = itemView.findViewById(R.id.item_work_time);
            normTime = itemView.findViewById(R.id.item_norm_time);
            money = itemView.findViewById(R.id.money_total_item);
            fuel = itemView.findViewById(R.id.fuel_total_hist);

            payment = itemView.findViewById(R.id.item_range_money);
            textFuelRange = itemView.findViewById(R.id.item_range_fuel);

        }

        @Override
        public void onClick(View v) {
            // A null listener makes taps do nothing.
            if (mListClickListener != null)
                mListClickListener.itemClick(historyItem.getId());
        }
    }
}
