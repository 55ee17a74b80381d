/*
 * Callback for dialog clicks on an item or its header.
 */
package ru.bellania.trainnote.objectandbehavior;

public interface DialogClickItemWithHeaderListener {
    void onDialogItemClick(int viewId, int trainId, long id);

    void onDialogHeaderClick(int viewId, int trainId);
}
