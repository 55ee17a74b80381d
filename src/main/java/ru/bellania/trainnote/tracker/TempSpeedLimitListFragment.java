/*
 * Lists the map's temporary speed limits. It reads and changes them directly through
 * MainTrackerActivity.getEMap, so the map must already be loaded. A click or the add button opens
 * TempSpeedLimitEditorFragment in this fragment's own container, on the back stack. A long click
 * deletes the limit at once and sends the "limit_edit" result.
 */
package ru.bellania.trainnote.tracker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellania.trainnote.R;

/**
 * Список временных ограничений скорости: нажатие открывает ограничение в редакторе, долгое
 * нажатие удаляет его, кнопка добавляет новое.
 */
public class TempSpeedLimitListFragment extends Fragment implements OnLimitListInteractionListener {

    private TempSpeedLimitItemRecyclerViewAdapter adapter;

    public TempSpeedLimitListFragment() {
    }

    public static TempSpeedLimitListFragment newInstance(Bundle arguments) {
        TempSpeedLimitListFragment fragment = new TempSpeedLimitListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_limit_list, container, false);
        RecyclerView list = view.findViewById(R.id.limit_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built on the live list from the map, so a removal made there is a removal
        // from the map itself.
        adapter = new TempSpeedLimitItemRecyclerViewAdapter(MainTrackerActivity.getEMap().getTempSpeedLimits(), this);
        list.setAdapter(adapter);
        // A new limit starts on the way number the tracker passed in.
        view.findViewById(R.id.button_add_limit).setOnClickListener(v -> openEditor(getArguments()));
        return view;
    }

    @Override
    public void onLimitListClick(int position) {
        // Editing passes only the position, while the add button passes this fragment's own
        // arguments instead.
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        openEditor(arguments);
    }

    /**
     * Removes the limit and reports it like a saved edit, so the tracker rewrites speed.xml.
     */
    @Override
    public void onLimitListLongClick(int position) {
        MainTrackerActivity.getEMap().getTempSpeedLimits().remove(position);
        // This is called after the removal from the same list, so the rows below move up by one.
        adapter.notifyItemRemoved(position);
        Bundle bundle = new Bundle();
        bundle.putBoolean("resultKey", true);
        getParentFragmentManager().setFragmentResult("limit_edit", bundle);
    }

    private void openEditor(Bundle arguments) {
        // getId() is the container this fragment sits in, so the editor takes its place and Back
        // brings the list back.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), TempSpeedLimitEditorFragment.newInstance(arguments))
                .addToBackStack(null)
                .commit();
    }
}
