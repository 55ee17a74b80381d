/*
 * Click callback by item id, with an overload that also passes the row position.
 */
package ru.bellania.trainnote.adapters;

public interface OnListItemIdClickListener {
    void itemClick(long id);
    void itemClick(long id, int position);
}
