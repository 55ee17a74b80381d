/*
 * Callback for a dialog list click: view id, position, item id.
 */
package ru.bellania.trainnote.objectandbehavior;

public interface DialogClickItemListener {
    void onDialogItemClick(int viewId, int position, long idOfItem);
}
