/*
 * Lists Haul names in a RecyclerView, working on its own copy of the list passed in. A tap or long
 * press on a row sends that haul's _id to the listener set through setOnRecyclerClickListener, and
 * is ignored until a listener is set. swapItems replaces the contents and lets DiffUtil work out
 * and animate only the rows that changed, while deleteItem removes a single row by index.
 */
package ru.bellania.trainnote.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.activityandfragment.settings.CustomHaulListFragment;
import ru.bellania.trainnote.model.Haul;

public class HaulsListRecyclerAdapter extends RecyclerView.Adapter<HaulsListRecyclerAdapter.HaulViewHolder> {

    /**
     * The adapter's own copy: changes the caller makes to its list later do not reach the adapter
     * until swapItems is called.
     */
    private List<Haul> mHauls = new ArrayList<>();
    private CustomHaulListFragment.OnFragmentInteractionListener listener;

    public HaulsListRecyclerAdapter(List<Haul> items) {
        mHauls.addAll(items);
    }

    public void setOnRecyclerClickListener(CustomHaulListFragment.OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public HaulViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new HaulViewHolder(inflater.inflate(R.layout.haul_list_item, parent,false));
    }

    @Override
    public void onBindViewHolder(HaulViewHolder holder, int position) {
        holder.mHaul = mHauls.get(position);
        holder.nameTextView.setText(holder.mHaul.getHaulName());
        // The lambda reads holder.mHaul when the click happens, so a recycled holder reports the
        // haul it is currently bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener!=null) listener.onItemClick(holder.mHaul._id);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener!=null) listener.onItemLongClick(holder.mHaul._id);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

    }

    @Override
    public int getItemCount() {
        return mHauls.size();
    }

    public void swapItems(List<Haul> items) {
        // HaulDiffCallback is given mHauls itself, so the diff must be calculated before the list
        // is cleared; the other order would compare an empty old list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new HaulDiffCallback(mHauls, items));
        mHauls.clear();
        mHauls.addAll(items);
        result.dispatchUpdatesTo(this);
    }

    /**
     * pos must be a valid index; notifyItemRemoved lets only that row be animated out instead of
     * rebinding the whole list.
     */
    public void deleteItem(int pos) {
        mHauls.remove(pos);
        notifyItemRemoved(pos);
    }

    public void addItem() {

    }

    public class HaulViewHolder extends RecyclerView.ViewHolder {
        public Haul mHaul;
        public TextView nameTextView;

        public HaulViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.haul_name);
        }
    }
}
