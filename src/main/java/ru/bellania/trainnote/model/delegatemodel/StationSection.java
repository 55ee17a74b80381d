package ru.bellania.trainnote.model.delegatemodel;

/**
 * Model for the header row of a station list, e.g. the first letter of the station names below it
 */

public class StationSection implements DisplayableItem {
    private String name;
    private long id;

    public StationSection(String name) {
        this.name = name;
        // Negative ids keep headers apart from station ids in the same list
        this.id = -1L - (name.hashCode() & 0x7fffffffL);
    }

    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int compareTo(DisplayableItem another) {
        // All headers compare equal, so sorting never reorders them among themselves.
        return 0;
    }
}
