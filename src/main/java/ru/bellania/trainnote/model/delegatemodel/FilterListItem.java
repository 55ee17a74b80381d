package ru.bellania.trainnote.model.delegatemodel;

/**
 * One entry of a filter check list (traffic type or haul): its row id, name and checked state.
 */
public class FilterListItem {
    /**
     * A new item has id 0, a null name and is unchecked until the setters run.
     */
    private long id;
    private String name;
    private boolean checked;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
