package ru.bellania.trainnote.tracker;

/**
 * Нажатия на строки списка временных ограничений.
 */
public interface OnLimitListInteractionListener {

    /**
     * position is the row index, used directly as the index into the limit list.
     */
    void onLimitListClick(int position);

    void onLimitListLongClick(int position);
}
