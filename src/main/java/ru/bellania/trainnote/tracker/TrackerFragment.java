package ru.bellania.trainnote.tracker;

import androidx.fragment.app.Fragment;

/**
 * Экран трекера; рисование и жесты ведёт MainTrackerActivity, здесь - интерфейс, через который
 * WorkLocationManager сообщает об изменении линейной координаты.
 */
public class TrackerFragment extends Fragment {

    public interface LineCoordinateChangeListener {

        void changeLineCoordinate(int newLineCoordinate);

        void init();
    }
}
