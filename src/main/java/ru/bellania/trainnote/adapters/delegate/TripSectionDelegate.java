/*
 * Binds trip-section items in a list of mixed displayable items to a parallax row that shows the
 * section name over a background picture. isForViewType claims a position when its item is a
 * TripSection, onCreateViewHolder inflates the row, and onBindViewHolder fills it. The section's
 * background number is an index into one of two drawable tables. The table is chosen by the
 * traction type read from AppConfig once, when the delegate is built, and Picasso loads the chosen
 * drawable.
 */
package ru.bellania.trainnote.adapters.delegate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fmsirvent.ParallaxEverywhere.PEWImageView;
import com.fmsirvent.ParallaxEverywhere.PEWTextView;
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate;
import com.squareup.picasso.Picasso;

import java.util.List;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;
import ru.bellania.trainnote.model.delegatemodel.TripSection;
import ru.bellania.trainnote.util.AppConfig;

public class TripSectionDelegate extends AdapterDelegate<List<DisplayableItem>> {

    private LayoutInflater inflater;
    /**
     * Read only in the constructor, so a traction type changed in AppConfig later takes effect
     * only for delegates created after that.
     */
    private int tractionType;
    /**
     * Both tables hold 12 drawables, so a section's background number must lie in 0 to 11
     * whichever table is chosen.
     */
    public static int[] heatBackgroundResource = {
            R.drawable.section1,
            R.drawable.section2,
            R.drawable.section3,
            R.drawable.section4,
            R.drawable.section5,
            R.drawable.section6,
            R.drawable.section7,
            R.drawable.section8,
            R.drawable.section9,
            R.drawable.section10,
            R.drawable.section11,
            R.drawable.section12
    };

    private static int[] electroBackgroundResource = {
            R.drawable.z2,
            R.drawable.z4,
            R.drawable.v4,
            R.drawable.v2,
            R.drawable.v3,
            R.drawable.l1,
            R.drawable.l2,
            R.drawable.l4,
            R.drawable.o3,
            R.drawable.o5,
            R.drawable.o1,
            R.drawable.z3
    };

    public TripSectionDelegate(LayoutInflater inflater) {
        this.inflater = inflater;
        tractionType = AppConfig.getTractionType(inflater.getContext());
    }

    @Override
    public boolean isForViewType(@NonNull List<DisplayableItem> items, int position) {
        return items.get(position) instanceof TripSection;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new TripSectionHolder(inflater.inflate(R.layout.section_parallax,parent,false));
    }

    @Override
    protected void onBindViewHolder(@NonNull List<DisplayableItem> items, int position, @NonNull RecyclerView.ViewHolder holder, @NonNull List<Object> payloads) {
        TripSectionHolder sectionHolder = (TripSectionHolder) holder;
        TripSection tripSection = (TripSection) items.get(position);
        sectionHolder.sectionName.setText(tripSection.getName());
        // -1 marks a section without a background; any other value is used directly as a table
        // index.
        int sectionImage = tripSection.getBackgroundImageSrc();

        if (sectionImage != -1) {
            // traction type 0 is heat traction, anything else uses the electric set
            sectionImage = tractionType == User.HEAT ? heatBackgroundResource[sectionImage] : electroBackgroundResource[sectionImage];
            Picasso.get().load(sectionImage).into(sectionHolder.background);
        } else {
            // With -1 nothing is loaded, and a recycled holder drops the image it showed before.
            Picasso.get().cancelRequest(sectionHolder.background);
            sectionHolder.background.setImageDrawable(null);
        }
    }

    /**
     * Caches the name and background views found once per inflated row, so binding does not search
     * the layout again.
     */
    private class TripSectionHolder extends RecyclerView.ViewHolder {

        public PEWTextView sectionName;
        public PEWImageView background;

        public TripSectionHolder(View itemView) {
            super(itemView);

            sectionName = itemView.findViewById(R.id.letter);
            background = itemView.findViewById(R.id.section_background);
        }
    }
}
