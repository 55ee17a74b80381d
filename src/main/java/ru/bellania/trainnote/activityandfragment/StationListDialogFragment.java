package ru.bellania.trainnote.activityandfragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.StationOnHaul;
import ru.bellania.trainnote.model.User;
import ru.bellania.trainnote.objectandbehavior.DialogClickItemWithHeaderListener;

/**
 * The DialogFragment to choose a station on a haul.
 */

public class StationListDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach, so the click handlers can only use it while the
     * fragment is attached.
     */
    private DialogClickItemWithHeaderListener mListener;
    private Activity context;
    private User user;
    private int haulId, trainId, viewId;
    private String title;
    private Cursor cursor;

    //Static initialization of StationListDialogFragment
    public static StationListDialogFragment newInstance(Bundle bundle) {
        StationListDialogFragment dialogFragment = new StationListDialogFragment();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    //get interfaces implementation
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement both the listener and be an Activity; either failed cast is
            // rethrown with a message naming the host.
            mListener = (DialogClickItemWithHeaderListener) context;
            this.context = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

    //the adapter holds the station cursor while the dialog lives, so it is closed with the fragment
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) cursor.close();
    }

    //when fragment is detached, reset mListener instance
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize database and get user data
        DBHelper helper = DBHelper.getInstance(context);
        // Reads the user row in onCreate, which runs after onAttach, so the context field is
        // already set here.
        user = helper.getUserData(helper.getWritableDatabase());

        //get options from arguments
        Bundle args = getArguments();
        // With no arguments every id stays 0 and the title stays null, which yields an empty list
        // and the fallback title below.
        if (args != null) {
            haulId = args.getInt("haul_id");
            trainId = args.getInt("train_id");
            viewId = args.getInt("view_id");
            title = args.getString("title");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DBHelper helper = DBHelper.getInstance(context);

        //inflate layout
        View view = context.getLayoutInflater().inflate(R.layout.dialog_fragment_list, null);

        ListView listView = view.findViewById(R.id.dialog_list);

        //init adapter from layout
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
                new String[]{"station"}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        //Check if we have any stations
        if (haulId != 0) {

            //Add our cursor to adapter
            cursor = StationOnHaul.getStationListCursor(helper, haulId);
            // Moving to the first row is not needed for binding; the adapter positions the cursor
            // itself per row.
            cursor.moveToFirst();
            // The haul id 0 acts as "no haul": the adapter then keeps its null cursor and the list
            // is empty.
            adapter.swapCursor(cursor);
        }

        //Set ListView adapter
        listView.setAdapter(adapter);

        //Add header only for custom mode and EditTripActivity
        if (user.isCustom() && (context instanceof EditTripActivity)) {
            View header = context.getLayoutInflater().inflate(R.layout.header_list, null);
            // The header takes list position 0, so item clicks below carry a shifted position; the
            // handler uses the row id, not the position, which stays correct.
            listView.addHeaderView(header, null, true);
            TextView textView = header.findViewById(R.id.headerText);
            textView.setOnClickListener(v -> {
                // The header click passes no row id, letting the host tell "header" apart from a
                // chosen station.
                mListener.onDialogHeaderClick(viewId, trainId);
                dismiss();
            });
        }

        //set listener on item
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // id is the cursor's _id for the clicked station, forwarded unchanged to the host.
            mListener.onDialogItemClick(viewId, trainId, id);
            dismiss();
        });

        //Init AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Fallback so the dialog always shows some message text even when no "title" argument was
        // given.
        if (title == null)
            title = "Нет заголовка";

        //set view and some text
        builder.setView(view)
                .setMessage(title);

        return builder.create();
    }
}
