/*
 * Mutable holder for one section's display values: work and norm times, month and year as strings,
 * a caption and a background image resource id. It can start from defaults and be set field by
 * field, or be built with every value at once.
 */
package ru.bellania.trainnote.model;

import java.util.Map;
import java.util.TreeMap;

public class Section {
    private static final Map<String, Integer> background = new TreeMap<>();
    private static String[] months;
    private String workTime;
    private String normTime;
    private String month;
    private String year;
    private String sectionText;
    private int backgroundImageSrc;

    /**
     * Defaults every string to non-null ("" or "Section"), so the getters return no null until a
     * setter passes one. backgroundImageSrc starts at -1.
     */
    public Section(){
        workTime = "";
        normTime = "";
        month = "";
        year = "";
        sectionText = "Section";
        backgroundImageSrc = -1;

    }

    /**
     * Stores each value exactly as given, without validation or conversion.
     */
    public Section(String workTime, String normTime, String month, String year, String sectionText, int backgroundImageSrc) {
        this.workTime = workTime;
        this.normTime = normTime;
        this.month = month;
        this.year = year;
        this.sectionText = sectionText;
        this.backgroundImageSrc = backgroundImageSrc;
    }



    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public void setNormTime(String normTime) {
        this.normTime = normTime;
    }

    public String getNormTime() {
        return normTime;
    }

    public String getWorkTime() {
        return workTime;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    /**
     * Returns -1 when the instance came from the no-argument constructor and has not been set
     * since.
     */
    public int getBackgroundImageSrc() {
        return backgroundImageSrc;
    }

    public void setBackgroundImageSrc(int backgroundImageSrc) {
        this.backgroundImageSrc = backgroundImageSrc;
    }

    public String getSectionText() {
        return sectionText;
    }

    public void setSectionText(String sectionText) {
        this.sectionText = sectionText;
    }

}
