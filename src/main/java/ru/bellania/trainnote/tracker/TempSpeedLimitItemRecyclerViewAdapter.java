/*
 * Shows each temporary speed limit of a list as a row with its sector number, the sector's station
 * range, a readable coordinate and speed, and a star icon. The adapter holds the caller's list
 * rather than a copy, so changes made elsewhere appear after a notify call. Before a row is shown,
 * its limit is adjusted to the map's current direction through correctDirection. Row taps and long
 * taps pass the adapter position to the listener, while the star button flips the limit's starred
 * flag and rebinds that row.
 */
package ru.bellania.trainnote.tracker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.R;

/**
 * {@link RecyclerView.Adapter} that can display a {@link TempSpeedLimit}.
 */
public class TempSpeedLimitItemRecyclerViewAdapter extends RecyclerView.Adapter<TempSpeedLimitItemRecyclerViewAdapter.ViewHolder> {

    /**
     * The same list object the caller passed; rows index into it by adapter position.
     */
    private final List<TempSpeedLimit> mValues;
    private final OnLimitListInteractionListener mListener;

    private EMap eMap;

    public TempSpeedLimitItemRecyclerViewAdapter(List<TempSpeedLimit> items, OnLimitListInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.eMap = MainTrackerActivity.getEMap();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.limit_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TempSpeedLimit limit = mValues.get(position);
        int sector = limit.getSector();
        // Binding changes the limit itself, so every bind applies the map's current even flag.
        limit.correctDirection(eMap.isEven());
        // The station names come from each limit's own sector.
        ArrayList<Station> activeStationList = eMap.getCurrentActiveStationList().get(sector);

        String name;
        // When the list for the sector is absent or empty, the row shows the no-stations text.
        if (activeStationList == null || activeStationList.isEmpty()) {
            name = "Нет станций";
        } else {
            int count = activeStationList.size();
            name = activeStationList.get(0).getName() + " - " + activeStationList.get(count - 1).getName();
        }

        String coordinate = limit.getReadableName();
        String speed = limit.getReadableSpeed();

        holder.haulNum.setText(String.valueOf(sector));
        holder.haulName.setText(name);
        holder.coordinate.setText(coordinate);
        holder.speed.setText(speed);
        // The icon reflects the starred flag at bind time; the star button's handler rebinds the
        // row after toggling.
        if (limit.isStarred()) {
            holder.starButton.setImageResource(R.drawable.ic_baseline_star_24);
        } else {
            holder.starButton.setImageResource(R.drawable.ic_baseline_star_border_24);
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final View mView;
        public final TextView haulNum;
        public final TextView haulName;
        public final TextView coordinate;
        public final TextView speed;
        public final ImageButton starButton;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            haulNum = view.findViewById(R.id.item_number);
            haulName = view.findViewById(R.id.item_name);
            coordinate = view.findViewById(R.id.coordinate);
            speed = view.findViewById(R.id.speed);
            starButton = view.findViewById(R.id.starButton);

            // Row listeners are set only when a listener exists, so onClick and onLongClick never
            // run with a null one.
            if (mListener != null) {
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            // Toggling changes the list element directly; notifyItemChanged reruns
            // onBindViewHolder to update the icon.
            starButton.setOnClickListener(v -> {
                TempSpeedLimit limit = mValues.get(getAdapterPosition());
                limit.setStarred(!limit.isStarred());
                notifyItemChanged(getAdapterPosition());
            });
        }

        @Override
        public void onClick(View view) {
            mListener.onLimitListClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            mListener.onLimitListLongClick(getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    }

}
