/*
 * Renders one stop of a run as a list row: the station name, arrival and departure times, the idle
 * time at the stop and the haul time from the previous stop. The delegate claims StationIdleItem
 * entries and inflates item_station_list. Each bind writes the texts and records the item id and
 * position into the holder. The holder forwards clicks and long clicks on the name and time views
 * to the two listeners, together with the id of the tapped view.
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
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.adapters.OnListItemIdClickListener;
import ru.bellania.trainnote.adapters.OnLongListItemClickListener;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.StationIdleItem;
import ru.bellania.trainnote.util.AppConfig;

public class StationIdleItemDelegate extends AdapterDelegate<List<DisplayableItem>> {

    /**
     * These ids are public because onClick forwards the tapped view's id, so a listener can
     * compare it with them to tell the name, arrival and departure views apart.
     */
    public static final int STATION_NAME_TEXT_ID = R.id.station_name;
    public static final int TIME_ARRIVAL_TEXT_ID = R.id.time_arrival;
    public static final int TIME_DEPARTURE_TEXT_ID = R.id.time_departure;
    private static final int TIME_IDLE_TEXT_ID = R.id.time_idle;

    private LayoutInflater inflater;
    private OnListItemIdClickListener mListClickListener;
    private OnLongListItemClickListener mLongListItemClickListener;
    /**
     * Read once in the constructor. Every arrival and departure text is formatted in this zone, so
     * a later change in AppConfig only reaches delegates created afterwards.
     */
    private TimeZone capitalTimeZone;

    public StationIdleItemDelegate(Activity activity, OnListItemIdClickListener listClickListener, OnLongListItemClickListener longListItemClickListener){
        inflater = activity.getLayoutInflater();
        mListClickListener = listClickListener;
        mLongListItemClickListener = longListItemClickListener;

        capitalTimeZone = AppConfig.getCapitalTimeZone(inflater.getContext());
    }

    @Override
    protected boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof StationIdleItem;
    }

    @NonNull
    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        return new StationIdleItemViewHolder(inflater.inflate(R.layout.item_station_list, parent, false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        StationIdleItemViewHolder viewHolder = (StationIdleItemViewHolder) holder;
        StationIdleItem idleItem = (StationIdleItem) items.get(position);
        viewHolder.nameTextView.setText(idleItem.getStationName());
        viewHolder.id = idleItem.getId();
        viewHolder.position = position;

        // A time of zero or less counts as unset and shows as "-". Only positive values are
        // formatted through TimeCalculation.getTime.
        String arrivalTime = idleItem.getTimeArrival() > 0 ? TimeCalculation.getTime(idleItem.getTimeArrival(), capitalTimeZone) : "-";
        String departureTime = idleItem.getTimeDeparture() > 0 ? TimeCalculation.getTime(idleItem.getTimeDeparture(), capitalTimeZone) : "-";

        // The idle value is whole units of TimeCalculation.MINUTE_IN_MILLIS, truncated by integer
        // division. A departure 2.5 units after arrival shows "2".
        long duration = idleItem.getTimeDeparture() - idleItem.getTimeArrival();
        // Both times must be set and the departure must come after the arrival. Otherwise the idle
        // text is "-", including when the two times are equal.
        if(duration > 0 && idleItem.getTimeArrival() > 0 && idleItem.getTimeDeparture()>0) {
            viewHolder.idleTime.setText(String.valueOf(duration/TimeCalculation.MINUTE_IN_MILLIS));
        }else{
            viewHolder.idleTime.setText("-");
        }

        // The first row has no previous stop, so its haul text is left empty, as the layout has it.
        if(position > 0) {
            // The previous row is cast to StationIdleItem, so this delegate relies on the row
            // above also being a stop.
            StationIdleItem prevIdleItem = (StationIdleItem) items.get(position-1);
            if(prevIdleItem.getTimeDeparture() > 0 & idleItem.getTimeArrival()>0) {
                // The haul is this stop's arrival minus the previous stop's departure, in the same
                // truncated units as the idle time. A departure at 3 units and a next arrival at
                // 7.9 units gives "4".
                duration = idleItem.getTimeArrival() - prevIdleItem.getTimeDeparture();
                viewHolder.haulTime.setText(String.valueOf(duration/TimeCalculation.MINUTE_IN_MILLIS));
            }else{
                viewHolder.haulTime.setText("-");
            }
        }else{
            viewHolder.haulTime.setText("");
        }

        viewHolder.btnArrival.setText(arrivalTime);
        viewHolder.btnDeparture.setText(departureTime);
    }

    /**
     * Only the name and the two time views react to taps, not the whole row. The id and position
     * written during the last bind are what the click callbacks report.
     */
    public class StationIdleItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameTextView;
        TextView btnArrival;
        TextView btnDeparture;
        TextView idleTime;
        TextView haulTime;
        long id;
        int position;
        StationIdleItemViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(STATION_NAME_TEXT_ID);
            btnArrival = itemView.findViewById(TIME_ARRIVAL_TEXT_ID);
            btnDeparture = itemView.findViewById(TIME_DEPARTURE_TEXT_ID);
            idleTime = itemView.findViewById(TIME_IDLE_TEXT_ID);
            haulTime = itemView.findViewById(R.id.time_haul);

            nameTextView.setOnClickListener(this);
            nameTextView.setOnLongClickListener(this);
            btnArrival.setOnClickListener(this);
            btnArrival.setOnLongClickListener(this);
            btnDeparture.setOnClickListener(this);
            btnDeparture.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (mListClickListener != null) {
                // The tapped view's id is passed first, so one callback serves the name, arrival
                // and departure views.
                mListClickListener.itemClick(v.getId(), position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mLongListItemClickListener != null){
                return mLongListItemClickListener.longClick(v.getId(), position);
            }
            // Without a listener the long click stays unconsumed, so a normal click may still
            // follow it.
            return false;
        }
    }
}
