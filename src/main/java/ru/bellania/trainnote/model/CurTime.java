package ru.bellania.trainnote.model;

/**
 * Current-time norm of one month (rows of cur_time and cut_time_alt), filled by Gson; the row id
 * is the month number 1..12 and day1..day31 hold the norm up to that day of the month.
 */
public class CurTime {
    /**
     * Field names are the Gson keys, so renaming a field leaves it unfilled. day29..day31 are read
     * even for shorter months.
     */
    public int _id;
    public int year;
    public String month;
    public int day1;
    public int day2;
    public int day3;
    public int day4;
    public int day5;
    public int day6;
    public int day7;
    public int day8;
    public int day9;
    public int day10;
    public int day11;
    public int day12;
    public int day13;
    public int day14;
    public int day15;
    public int day16;
    public int day17;
    public int day18;
    public int day19;
    public int day20;
    public int day21;
    public int day22;
    public int day23;
    public int day24;
    public int day25;
    public int day26;
    public int day27;
    public int day28;
    public int day29;
    public int day30;
    public int day31;
}
