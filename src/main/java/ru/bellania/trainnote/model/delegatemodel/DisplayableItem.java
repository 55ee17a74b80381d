/*
 * Common type for list rows: each exposes a numeric id and comparison.
 */
package ru.bellania.trainnote.model.delegatemodel;

public interface DisplayableItem extends Comparable<DisplayableItem> {
    long getId();
}
