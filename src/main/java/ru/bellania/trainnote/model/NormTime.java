package ru.bellania.trainnote.model;

/**
 * Working-time norm of one year (a row of norm_time), filled by Gson; month1..month12 hold the
 * norm hours of each month.
 */
public class NormTime {
    /**
     * Field names are the Gson keys. month1 is January, and so on through month12.
     */
    public int _id;
    public int year;
    public int month1;
    public int month2;
    public int month3;
    public int month4;
    public int month5;
    public int month6;
    public int month7;
    public int month8;
    public int month9;
    public int month10;
    public int month11;
    public int month12;
}
