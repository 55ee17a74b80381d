package ru.bellania.trainnote.objectandbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that takes the height of all its rows, so it lies whole inside a ScrollView.
 */
public class ScrolleDisabledListView extends ListView {

    public ScrolleDisabledListView(Context context) {
        super(context);
    }

    public ScrolleDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrolleDisabledListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by 2 because MeasureSpec packs the mode into the top two bits.
        // AT_MOST with this size lets the list measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
