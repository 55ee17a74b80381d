package ru.bellania.trainnote.objectandbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that can select a row by its adapter id.
 */
public class MySpinner extends AppCompatSpinner {

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Selects the row whose adapter id is id; nothing changes when no row has it.
     */
    public void setSelectionById(int id) {
        final SpinnerAdapter adapter = getAdapter();
        // Without an adapter there is nothing to select.
        if (adapter == null) return;
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItemId(position) == id) {
                setSelection(position);
                return;
            }
        }
    }
}
