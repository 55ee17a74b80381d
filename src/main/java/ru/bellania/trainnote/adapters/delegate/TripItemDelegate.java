/*
 * Builds the trip row for the trips list. The row shows dates, times, a section text, fuel
 * figures, up to three icons, a reverse marker and a selection mark. The constructor reads the
 * traction type, an alert color and the default SharedPreferences once. onCreateViewHolder takes
 * the MainAdapter from the parent RecyclerView. Every bind then asks that adapter whether the trip
 * is selected, so a holder can only be bound after a holder has been created in a RecyclerView
 * whose adapter is a MainAdapter. Which optional blocks appear follows the "listItemSettings"
 * string set and is read again on every bind. Taps and long presses forward the trip id and
 * position to the two listeners.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;

import java.util.List;
import java.util.Set;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.MainAdapter;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.OnLongListItemClickListener;
import ru.bellania.trainnote.model.Trip;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.util.AppConfig;

public class TripItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    private OnListItemIdClickListener mListClickListener;
    private OnLongListItemClickListener mLongListItemClickListener;
    /**
     * Fixed at construction. A traction type change made later only affects delegates built
     * afterwards.
     */
    private int tractionType;
    /**
     * Used as the fuel text color when the fuel value is exactly zero.
     */
    private int colorAlert;
    private SharedPreferences sharedPreferences;
    /**
     * Set in onCreateViewHolder, not in the constructor. It is null until the first holder is
     * created.
     */
    private MainAdapter mainAdapter;

    public TripItemDelegate(LayoutInflater inflater, OnListItemIdClickListener listClickListener, OnLongListItemClickListener longListItemClickListener){
        this.inflater = inflater;
        this.mListClickListener = listClickListener;
        this.mLongListItemClickListener = longListItemClickListener;
        tractionType = AppConfig.getTractionType(inflater.getContext());
        colorAlert = ContextCompat.getColor(inflater.getContext(), R.color.secondary_text_default_material_light);
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof Trip;
    }

    @NonNull
    @Override
    public TripItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // RecyclerView passes itself as the parent when it asks for a new holder, so this cast
        // holds for rows created by RecyclerView. The adapter cast requires a MainAdapter.
        RecyclerView rv = (RecyclerView)parent;
        mainAdapter = (MainAdapter) rv.getAdapter();

        return new TripItemViewHolder(inflater.inflate(R.layout.item_fragment_tripslist, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        TripItemViewHolder viewHolder = (TripItemViewHolder) holder;
        // The labels depend only on tractionType. A value of User.HEAT selects the fuel strings,
        // and any other value selects the energy strings.
        if (tractionType == User.HEAT) {
            viewHolder.fuelLable.setText(R.string.fuel_fact);
            viewHolder.fuelLableTotal.setText(R.string.fuel);
        } else {
            viewHolder.fuelLable.setText(R.string.energy_fact);
            viewHolder.fuelLableTotal.setText(R.string.energy);
        }

        viewHolder.tripItem = (Trip) items.get(position);
        viewHolder.position = position;
        viewHolder.textDayOfMonth.setText(viewHolder.tripItem.getDayOfMonth());
        viewHolder.textDayOfWeek.setText(viewHolder.tripItem.getDayOfWeek());
        viewHolder.textRangeTime.setText(viewHolder.tripItem.getRangeTime());
        viewHolder.textFuel.setText(viewHolder.tripItem.getFuelRange());
        viewHolder.textYavkaTime.setText(viewHolder.tripItem.getYavkaTime());
        viewHolder.textSdachaTime.setText(viewHolder.tripItem.getSdachaTime());
        // A null or empty value shows a fixed placeholder text instead of a blank line.
        if (viewHolder.tripItem.getUchastok() == null || viewHolder.tripItem.getUchastok().isEmpty()) {
            viewHolder.textUch.setText("Нет поездов");
        } else {
            viewHolder.textUch.setText(viewHolder.tripItem.getUchastok());
        }

        // Selection lives in the MainAdapter, keyed by trip id. It is written to the activated
        // state and the check mark on every bind, so a recycled row never keeps another trip's
        // selection.
        boolean isSelect = mainAdapter.isSelected(viewHolder.tripItem.getId());
        viewHolder.itemView.setActivated(isSelect);
        viewHolder.imageSelect.setVisibility(booleanToVisible(viewHolder.itemView.isActivated()));

        viewHolder.textFuelFact.setText(viewHolder.tripItem.getFuelRangeFact());
        // The color follows the sign of getIntFuel(): green above zero, red below zero, colorAlert
        // at zero. The text itself comes from getFuelRange().
        if (viewHolder.tripItem.getIntFuel() > 0) {
            viewHolder.textFuel.setTextColor(Color.argb(255, 30, 200, 0));
        } else if (viewHolder.tripItem.getIntFuel() < 0) {
            viewHolder.textFuel.setTextColor(Color.RED);
        } else {
            viewHolder.textFuel.setTextColor(colorAlert);
        }

        // An icon value of 0 hides the view with GONE, so getIdImage is only called with non-zero
        // values and its case 0 is not reached from here.
        if (viewHolder.tripItem.getImg1() != 0) {
            viewHolder.imageView1.setImageResource(getIdImage(viewHolder.tripItem.getImg1()));
            viewHolder.imageView1.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageView1.setVisibility(View.GONE);
        }

        if (viewHolder.tripItem.getImg2() != 0) {
            viewHolder.imageView2.setImageResource(getIdImage(viewHolder.tripItem.getImg2()));
            viewHolder.imageView2.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageView2.setVisibility(View.GONE);
        }

        if (viewHolder.tripItem.getImg3() != 0) {
            viewHolder.imageView3.setImageResource(getIdImage(viewHolder.tripItem.getImg3()));
            viewHolder.imageView3.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageView3.setVisibility(View.GONE);
        }
        // All three optional blocks are hidden first. Without this step, a recycled holder would
        // keep blocks shown for a previous trip.
        viewHolder.moneyItem.setVisibility(View.GONE);
        viewHolder.fuelTotalItem.setVisibility(View.GONE);
        viewHolder.fuelRangeItem.setVisibility(View.GONE);
        // The set is read on every bind. A missing set leaves all three blocks hidden.
        Set<String> settings = sharedPreferences.getStringSet("listItemSettings", null);
        if (settings != null) {
            String[] arrSettings = settings.toArray(new String[0]);
            for (String setting: arrSettings) {
                // "0" shows the total fuel block, "1" the fuel range block, and "2" the money
                // block. Only "2" also fills in its text. Unknown entries are ignored, and order
                // does not matter.
                switch (setting) {
                    case "0":
                        viewHolder.fuelTotalItem.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        viewHolder.fuelRangeItem.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        viewHolder.moneyItem.setVisibility(View.VISIBLE);
                        viewHolder.payment.setText(viewHolder.tripItem.getPayment());
                        break;
                }
            }
        }

        // The reverse icon is shown only when the trip reports isReverse().
        viewHolder.reverseState.setVisibility(booleanToVisible(viewHolder.tripItem.isReverse()));

    }
    private int booleanToVisible(boolean isVisible) {
        return isVisible ? View.VISIBLE : View.GONE;
    }

    /**
     * Maps a stored icon number to a drawable. Values 3 and 7 share one image. Any number outside
     * 0 to 9 falls to the default image, so for example 12 shows ic_loco_head.
     */
    private int getIdImage(int indexImage) {
        switch (indexImage) {
            case 0:
                return 0;
            case 1:
                return R.drawable.ic_head_gruz;
            case 2:
                return R.drawable.ic_head_pass;
            case 3:
            case 7:
                return R.drawable.ic_loco_empty;
            case 4:
                return R.drawable.ic_tem2_anfas_custom_light;
            case 5:
                return R.drawable.ic_back_tolk;
            case 6:
                return R.drawable.ic_head_hoz;
            case 8:
                return R.drawable.ic_head_work;
            case 9:
                return R.drawable.passenger_24;
            default:
                return R.drawable.ic_loco_head;
        }
    }

    /**
     * Both listeners are attached to the whole row. The holder keeps the bound Trip and its
     * position, so the callbacks report the trip from the last bind.
     */
    public class TripItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        Trip tripItem;
        TextView textDayOfMonth;
        TextView textDayOfWeek;
        TextView textYavkaTime;
        TextView textUch;
        TextView fuelLable;
        TextView fuelLableTotal;
        TextView textSdachaTime;
        TextView textRangeTime;
        TextView textFuel;
        TextView textFuelFact;
        ImageView imageView1;
        ImageView imageView2;
        ImageView imageView3;
        ImageView reverseState;
        ImageView imageSelect;
        LinearLayout box;
        RelativeLayout fuelTotalItem;
        RelativeLayout fuelRangeItem;
        RelativeLayout moneyItem;
        TextView payment;
        int position;

        public TripItemViewHolder(View itemView) {
            super(itemView);
            // Making the row clickable and long-clickable on itemView means a press anywhere on it
            // is handled.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            textDayOfMonth = itemView.findViewById(R.id.item_dayofmonth);
            textDayOfWeek = itemView.findViewById(R.id.item_dayofweek);
            textYavkaTime = itemView.findViewById(R.id.item_yavka_time);
            textUch = itemView.findViewById(R.id.list_uch);
            fuelLable = itemView.findViewById(R.id.fuel_lable);
            fuelLableTotal = itemView.findViewById(R.id.fuel_lable_total);
            textSdachaTime = itemView.findViewById(R.id.item_sdacha_time);
            textRangeTime = itemView.findViewById(R.id.list_range_time);
            textFuel = itemView.findViewById(R.id.list_range_fuel);
            textFuelFact = itemView.findViewById(R.id.list_fact_fuel);
            imageView1 = itemView.findViewById(R.id.imageView1);
            imageView2 = itemView.findViewById(R.id.imageView2);
            imageView3 = itemView.findViewById(R.id.imageView3);
            reverseState = itemView.findViewById(R.id.icon_reverse);
            imageSelect = itemView.findViewById(R.id.imageSelect);
            box = itemView.findViewById(R.id.box);
            fuelTotalItem = itemView.findViewById(R.id.fuel_total_item);
            fuelRangeItem = itemView.findViewById(R.id.fuel_range_item);
            moneyItem = itemView.findViewById(R.id.money_item);
            payment = itemView.findViewById(R.id.list_money);
        }

        @Override
        public void onClick(View v) {
            if (mListClickListener != null) {
                // The id is read from tripItem, which is set in onBindViewHolder. A holder is
                // expected to be bound before it can be tapped.
                mListClickListener.itemClick(tripItem.getId(), position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongListItemClickListener != null) {
                mLongListItemClickListener.longClick(tripItem.getId(), position);
            }
            // The long press is always consumed, even with no listener, so no ordinary click
            // follows it.
            return true;
        }
    }
}
