package ru.bellania.trainnote.model.delegatemodel;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;

/**
 * Model for header of month row
 */

public class HistorySection implements DisplayableItem, StickyHeader{
    private String year;
    private int id;

    public HistorySection(String year) {
        this.year = year;
        // Derived id, e.g. year "2020" gives 2020*17+21 = 34361. Throws NumberFormatException if
        // year is not an integer string.
        this.id = Integer.parseInt(year) * 17 + 21;
    }

    public HistorySection(int year, int month, String monthName) {
        // Display text is the month name then the year, e.g. ("Март", 2020) gives "Март 2020"; the
        // id is year*month+25, e.g. 2020*2+25 = 4065, so different pairs with equal products share an id.
        this.year = monthName + " " + year;
        this.id = year * month + 25;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
