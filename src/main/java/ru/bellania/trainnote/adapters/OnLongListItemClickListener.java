/*
 * Long-click callback given an item id and row position, returning a boolean.
 */
package ru.bellania.trainnote.adapters;

public interface OnLongListItemClickListener {
    boolean longClick(long id, int position);
}
