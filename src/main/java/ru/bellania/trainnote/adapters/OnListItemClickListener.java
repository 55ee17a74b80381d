/*
 * Callback that receives a clicked displayable item together with its row position.
 */
package ru.bellania.trainnote.adapters;

import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

public interface OnListItemClickListener {
    void itemClick(DisplayableItem item, int position);
}
