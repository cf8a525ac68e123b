package com.obnovia.lib.view.dragsortgrid;

/** What a {@link DynamicGridView}'s adapter offers for reordering by drag. */
public interface GridDataSource {
    /** Moves the item at {@code fromPosition} to {@code toPosition}. */
    void moveItem(int fromPosition, int toPosition);

    int getColumnCount();
}
