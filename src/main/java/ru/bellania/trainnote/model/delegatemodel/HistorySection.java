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

    public HistorySection(int month, int year, String postfix) {
        // Display text is postfix then month, e.g. ("Q", 3) gives "Q 3"; the id is month*year+25,
        // e.g. 3*2020+25 = 6085, so different pairs with equal products share an id.
        this.year = postfix + " " + month;
        this.id = month * year + 25;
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
