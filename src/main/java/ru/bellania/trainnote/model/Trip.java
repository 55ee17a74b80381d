/*
 * Holds one shift's record: its start and end times, fuel and energy meter readings at shift
 * start, at an equipment change and at shift end, notes, payment and a list of trains. Data enters
 * from a database Cursor, either fully through fromCursor or as a list row through getTrip, or
 * from Intent extras through setFuelFromBundle. getFuelBundle exports the readings under keys
 * equal to the column names. The train list is only created by the Trip(List) constructor.
 * addTrain numbers each train with the lowest id not used by a current or deleted train, and
 * deleteTrain moves trains to a deleted list so their ids stay reserved.
 */
package ru.bellania.trainnote.model;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.database.TrainContract;
import ru.bellania.trainnote.model.delegatemodel.DisplayableItem;

/**
 * Implements DisplayableItem; getId and compareTo are the members marked as overrides of that
 * interface.
 */
public class Trip implements DisplayableItem {

    /**
     * Written by addNewTrain into a train's dbId before the train gets its train id; it is a
     * separate number from the train id that generateId assigns.
     */
    public static final int NEW_ID = -1;

    /**
     * Row id of the trip. getUri appends it to TrainContract.CommonTable.CONTENT_URI. It stays 0
     * after the no-argument constructor until fromCursor, getTrip or setId sets it.
     */
    private long id;
    private String uchastokId, uchastok;
    /**
     * The display strings here are filled in fromCursor and getTrip from raw cursor values. Day
     * and time texts come from the yavka timestamp through TimeCalculation in the given time zone.
     * workTime is only set by fromCursor, as the raw string.
     */
    private String yavkaTime, sdachaTime, workTime, dayOfWeek, dayOfMonth, waybillNumber;
    /**
     * Hold the raw integer column as text, for example "1" or "0". Only fromCursor sets them;
     * getTrip fills only the boolean forms below.
     */
    private String passenger, reverse;
    /**
     * rangeTime is only produced by getTrip, from work_time through
     * TimeCalculation.getRelativeTimeString. sdachaDate is a short date with day of week computed
     * from the sdacha timestamp.
     */
    private String rangeTime, sdachaDate;
    /**
     * True only when the stored integer equals 1, per getBooleanFromData.
     */
    private boolean passengerBoolean, reverseBoolean;
    /**
     * fuel_range read as int; fuelRange keeps the same value as a string, so both are set together
     * in the cursor readers.
     */
    private int intFuel;
    /**
     * Raw timestamps. Only fromCursor stores them; getTrip only keeps the strings derived from
     * them, so for list rows these stay 0.
     */
    private long yavkaTimeStamp, endWorkTimeStamp;

    /**
     * Current trains of the trip. Only Trip(List) assigns this and deletedTrains; after the other
     * constructors both are null, and every train method would throw NullPointerException.
     */
    private List<Train> trains;
    /**
     * Trains removed through deleteTrain. Their ids are still counted by generateId, so a new
     * train never takes the id of a deleted one.
     */
    private List<Train> deletedTrains;

    /**
     * Starts at 0 here, but setFuelFromBundle uses 1 when the "setcions_amount" extra is absent.
     */
    private int sections = 0;

    // Начало смены
    private String plotStart = "", fuelStartA = "", fuelStartB = "", fuelStartC = "", fuelStartD = "";
    /**
     * Readings start as empty strings, so getFuelBundle puts "" rather than null for fields never
     * set. setFuelFromBundle can still replace them with null when an extra is missing.
     */
    private String energyStart1 = "", energyStart2 = "", energyStart3 = "", energyStart4 = "";
    private String energyStartRecuperation1 = "", energyStartRecuperation2 = "", energyStartRecuperation3 = "", energyStartRecuperation4 = "";
    private String energyHeatingStart = "";

    // Смена оборудования
    private int equip = 0;
    /**
     * equip is an int read from the "equip" column and extra; 0 is its default in both the field
     * and setFuelFromBundle.
     */
    private String plotEquip = "", fuelEquipA = "", fuelEquipB = "", fuelEquipC = "", fuelEquipD = "";

    // Конец смены
    private String plotEnd = "", fuelEndA = "", fuelEndB = "", fuelEndC = "", fuelEndD = "", fuelFact = "";
    private String energyEnd1 = "", energyEnd2 = "", energyEnd3 = "", energyEnd4 = "";
    private String energyEndRecuperation1 = "", energyEndRecuperation2 = "", energyEndRecuperation3 = "", energyEndRecuperation4 = "";
    private String energyError = "";
    private String energyHeatingEnd = "";
    private String fuelRange = "";
    private String notes = "";
    private String payment = "";
    /**
     * Integer read from the "error_state" column. It travels through getFuelBundle and
     * setFuelFromBundle with default 0.
     */
    private int errorState;
    private String numLok = "";


    // Images
    private int img1, img2, img3;

    public int getImg1() {
        return img1;
    }

    public void setImg1(int img1) {
        this.img1 = img1;
    }

    public int getImg2() {
        return img2;
    }

    public void setImg2(int img2) {
        this.img2 = img2;
    }

    public int getImg3() {
        return img3;
    }

    public void setImg3(int img3) {
        this.img3 = img3;
    }

    public int getErrorState() {
        return errorState;
    }

    public void setErrorState(int errorState) {
        this.errorState = errorState;
    }



    /**
     * Leaves trains and deletedTrains null. It is used by getTrip for list rows that never touch
     * trains.
     */
    public Trip() {}

    /**
     * Sets only the id, so getUri works at once; the train lists stay null.
     */
    public Trip(long id) {
        this.id = id;
    }

    /**
     * Keeps the caller's list object itself, so addTrain and deleteTrain change that same list. It
     * starts an empty deleted list.
     */
    public Trip(List<Train> trains) {
        this.trains = trains;
        deletedTrains = new ArrayList<>();
    }


    public List<Train> getTrains() {
        return trains;
    }


    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getFuelFact() {
        return fuelFact;
    }

    public void setFuelFact(String fuelFact) {
        this.fuelFact = fuelFact;
    }

    /**
     * Получить "расход топлива", для отображения в списке поездок
     * Если null или "0", то вернем как есть, иначе вернем "-[расход]"
     */
    public String getFuelRangeFact() {
        // Examples: "12" gives "-12", "0" gives "0", null gives null, and "" gives "-", because
        // only null and the exact text "0" skip the prefix.
        if ((fuelFact == null) || (fuelFact.equals("0"))) {
            return fuelFact;
        } else {
            return "-" + fuelFact;
        }
    }

    public String getPlotStart() {
        return plotStart;
    }

    public void setPlotStart(String plotStart) {
        this.plotStart = plotStart;
    }

    public String getPlotEnd() {
        return plotEnd;
    }

    public void setPlotEnd(String plotEnd) {
        this.plotEnd = plotEnd;
    }

    public String getFuelStartA() {
        return fuelStartA;
    }

    public void setFuelStartA(String fuelStartA) {
        this.fuelStartA = fuelStartA;
    }

    public String getFuelStartB() {
        return fuelStartB;
    }

    public void setFuelStartB(String fuelStartB) {
        this.fuelStartB = fuelStartB;
    }

    public String getFuelStartC() {
        return fuelStartC;
    }

    public void setFuelStartC(String fuelStartC) {
        this.fuelStartC = fuelStartC;
    }

    public String getFuelEndA() {
        return fuelEndA;
    }

    public void setFuelEndA(String fuelEndA) {
        this.fuelEndA = fuelEndA;
    }

    public String getFuelEndB() {
        return fuelEndB;
    }

    public void setFuelEndB(String fuelEndB) {
        this.fuelEndB = fuelEndB;
    }

    public String getFuelEndC() {
        return fuelEndC;
    }

    public void setFuelEndC(String fuelEndC) {
        this.fuelEndC = fuelEndC;
    }

    public String getFuelStartD() {
        return fuelStartD;
    }

    public void setFuelStartD(String fuelStartD) {
        this.fuelStartD = fuelStartD;
    }

    public String getFuelEndD() {
        return fuelEndD;
    }

    public void setFuelEndD(String fuelEndD) {
        this.fuelEndD = fuelEndD;
    }


    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUchastokId() {
        return uchastokId;
    }

    public void setUchastokId(String uchastokId) {
        this.uchastokId = uchastokId;
    }

    public String getUchastok() {
        return uchastok;
    }

    public void setUchastok(String uchastok) {
        this.uchastok = uchastok;
    }

    public Uri getUri() {
        // Builds the content URI of this trip's row, for example CONTENT_URI plus "/5" when id is
        // 5.
        return ContentUris.withAppendedId(TrainContract.CommonTable.CONTENT_URI, id);
    }

    public String getYavkaTime() {
        return yavkaTime;
    }

    public void setYavkaTime(String yavkaTime) {
        this.yavkaTime = yavkaTime;
    }

    public String getSdachaTime() {
        return sdachaTime;
    }

    public void setSdachaTime(String sdachaTime) {
        this.sdachaTime = sdachaTime;
    }

    public String getPassenger() {
        return passenger;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public String getFuelRange() {
        return fuelRange;
    }

    public void setFuelRange(String fuelRange) {
        this.fuelRange = fuelRange;
    }

    public String getWorkTime() {
        return workTime;
    }

    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }

    public String getWaybillNumber() {
        return waybillNumber;
    }

    public void setWaybillNumber(String waybillNumber) {
        this.waybillNumber = waybillNumber;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getIntFuel() {
        return intFuel;
    }

    public void setIntFuel(int intFuel) {
        this.intFuel = intFuel;
    }

    public void setReverseBoolean(boolean reverseBoolean) {
        this.reverseBoolean = reverseBoolean;
    }

    public void setPassengerBoolean(boolean passengerBoolean) {
        this.passengerBoolean = passengerBoolean;
    }

    public void setSdachaDate(String sdachaDate) {
        this.sdachaDate = sdachaDate;
    }

    public void setRangeTime(String rangeTime) {
        this.rangeTime = rangeTime;
    }

    public String getSdachaDate() {
        return sdachaDate;
    }


    public String getRangeTime() {
        return rangeTime;
    }

    public boolean isReverse() {
        return reverseBoolean;
    }

    public boolean isPassenger() {
        return passengerBoolean;
    }

    public long getYavkaTimeStamp() {
        return yavkaTimeStamp;
    }

    public void setYavkaTimeStamp(long yavkaTimeStamp) {
        this.yavkaTimeStamp = yavkaTimeStamp;
    }

    public long getEndWorkTimeStamp() {
        return endWorkTimeStamp;
    }

    public void setEndWorkTimeStamp(long endWorkTimeStamp) {
        this.endWorkTimeStamp = endWorkTimeStamp;
    }

    public String getNumLok() {
        return numLok;
    }

    public void setNumLok(String numLok) {
        this.numLok = numLok;
    }

    public String getEnergyStart1() {
        return energyStart1;
    }

    public void setEnergyStart1(String energyStart1) {
        this.energyStart1 = energyStart1;
    }

    public String getEnergyStart2() {
        return energyStart2;
    }

    public void setEnergyStart2(String energyStart2) {
        this.energyStart2 = energyStart2;
    }

    public String getEnergyStart3() {
        return energyStart3;
    }

    public void setEnergyStart3(String energyStart3) {
        this.energyStart3 = energyStart3;
    }

    public String getEnergyStart4() {
        return energyStart4;
    }

    public void setEnergyStart4(String energyStart4) {
        this.energyStart4 = energyStart4;
    }

    public String getEnergyStartRecuperation1() {
        return energyStartRecuperation1;
    }

    public void setEnergyStartRecuperation1(String energyStartRecuperation1) {
        this.energyStartRecuperation1 = energyStartRecuperation1;
    }

    public String getEnergyEnd1() {
        return energyEnd1;
    }

    public void setEnergyEnd1(String energyEnd1) {
        this.energyEnd1 = energyEnd1;
    }

    public String getEnergyEnd2() {
        return energyEnd2;
    }

    public void setEnergyEnd2(String energyEnd2) {
        this.energyEnd2 = energyEnd2;
    }

    public String getEnergyEnd3() {
        return energyEnd3;
    }

    public void setEnergyEnd3(String energyEnd3) {
        this.energyEnd3 = energyEnd3;
    }

    public String getEnergyEnd4() {
        return energyEnd4;
    }

    public void setEnergyEnd4(String energyEnd4) {
        this.energyEnd4 = energyEnd4;
    }

    public String getEnergyEndRecuperation1() {
        return energyEndRecuperation1;
    }

    public void setEnergyEndRecuperation1(String energyEndRecuperation1) {
        this.energyEndRecuperation1 = energyEndRecuperation1;
    }

    public String getEnergyError() {
        return energyError;
    }

    public void setEnergyError(String energyError) {
        this.energyError = energyError;
    }

    public String getEnergyHeatingStart() {
        return energyHeatingStart;
    }

    public void setEnergyHeatingStart(String energyHeatingStart) {
        this.energyHeatingStart = energyHeatingStart;
    }

    public String getEnergyHeatingEnd() {
        return energyHeatingEnd;
    }

    public void setEnergyHeatingEnd(String energyHeatingEnd) {
        this.energyHeatingEnd = energyHeatingEnd;
    }

    public String getEnergyStartRecuperation2() {
        return energyStartRecuperation2;
    }

    public void setEnergyStartRecuperation2(String energyStartRecuperation2) {
        this.energyStartRecuperation2 = energyStartRecuperation2;
    }

    public String getEnergyStartRecuperation3() {
        return energyStartRecuperation3;
    }

    public void setEnergyStartRecuperation3(String energyStartRecuperation3) {
        this.energyStartRecuperation3 = energyStartRecuperation3;
    }

    public String getEnergyStartRecuperation4() {
        return energyStartRecuperation4;
    }

    public void setEnergyStartRecuperation4(String energyStartRecuperation4) {
        this.energyStartRecuperation4 = energyStartRecuperation4;
    }

    public String getEnergyEndRecuperation2() {
        return energyEndRecuperation2;
    }

    public void setEnergyEndRecuperation2(String energyEndRecuperation2) {
        this.energyEndRecuperation2 = energyEndRecuperation2;
    }

    public String getEnergyEndRecuperation3() {
        return energyEndRecuperation3;
    }

    public void setEnergyEndRecuperation3(String energyEndRecuperation3) {
        this.energyEndRecuperation3 = energyEndRecuperation3;
    }

    public String getEnergyEndRecuperation4() {
        return energyEndRecuperation4;
    }

    public void setEnergyEndRecuperation4(String energyEndRecuperation4) {
        this.energyEndRecuperation4 = energyEndRecuperation4;
    }

    public String getPlotEquip() {
        return plotEquip;
    }

    public void setPlotEquip(String plotEquip) {
        this.plotEquip = plotEquip;
    }

    public String getFuelEquipA() {
        return fuelEquipA;
    }

    public void setFuelEquipA(String fuelEquipA) {
        this.fuelEquipA = fuelEquipA;
    }

    public String getFuelEquipB() {
        return fuelEquipB;
    }

    public void setFuelEquipB(String fuelEquipB) {
        this.fuelEquipB = fuelEquipB;
    }

    public String getFuelEquipC() {
        return fuelEquipC;
    }

    public void setFuelEquipC(String fuelEquipC) {
        this.fuelEquipC = fuelEquipC;
    }

    public String getFuelEquipD() {
        return fuelEquipD;
    }

    public void setFuelEquipD(String fuelEquipD) {
        this.fuelEquipD = fuelEquipD;
    }

    public int getEquip() {
        return equip;
    }

    public void setEquip(int equip) {
        this.equip = equip;
    }

    public int getSections() {
        return sections;
    }

    public void setSections(int sections) {
        this.sections = sections;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    /**
     * Заполнить поездку значениями из курсора
     */
    public static Trip fromCursor(Cursor cursor, Trip trip, TimeZone timeZone) {
        // Dispatches on column names, not positions, so any projection works. Unknown columns are
        // ignored, and fields whose columns are absent keep the values the passed trip already
        // had. The same trip object is filled and returned.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {

                // Основное
                case "_id":
                    trip.setId(cursor.getLong(i));
                    break;

                case "uchastok_name":
                    // The section name comes from the "uchastok_name" column here, while getTrip
                    // reads it from "haul".
                    trip.setUchastok(cursor.getString(i));
                    break;

                case "waybill_number":
                    trip.setWaybillNumber(cursor.getString(i));
                    break;

                case "payment":
                    trip.setPayment(cursor.getString(i));
                    break;

                case "notes":
                    trip.setNotes(cursor.getString(i));
                    break;

                case "yavka_time_stamp":
                    // One timestamp feeds four fields: the raw value plus day of week, day of
                    // month and time, all computed in timeZone. Passing a different zone shifts
                    // those strings but not the stored number.
                    long yavkaTimeStamp = cursor.getLong(i);
                    trip.setYavkaTimeStamp(yavkaTimeStamp);
                    trip.setDayOfWeek(TimeCalculation.getDayOfWeek(yavkaTimeStamp, timeZone));
                    trip.setDayOfMonth(TimeCalculation.getDayOfMonth(yavkaTimeStamp, timeZone));
                    trip.setYavkaTime(TimeCalculation.getTime(yavkaTimeStamp, timeZone));
                    break;

                case "passenger":
                    // Stored twice: as a boolean that is true only for 1, and as the integer's
                    // text.
                    int passengerInt = cursor.getInt(i);
                    trip.setPassengerBoolean(getBooleanFromData(passengerInt));
                    trip.setPassenger(String.valueOf(passengerInt));
                    break;

                case "reverse":
                    int reverseInt = cursor.getInt(i);
                    trip.setReverseBoolean(getBooleanFromData(reverseInt));
                    trip.setReverse(String.valueOf(reverseInt));
                    break;

                case "fuel_range":
                    // The int is stored first and then read back by getIntFuel to build the string
                    // form, so both always hold the same value.
                    trip.setIntFuel(cursor.getInt(i));
                    trip.setFuelRange(String.valueOf(trip.getIntFuel()));
                    break;

                case "work_time":
                    trip.setWorkTime(cursor.getString(i));
                    break;

                case "sdacha_time_stamp":
                    // Gives the end time, the raw end timestamp and a short date with day of week,
                    // all from one value in timeZone.
                    long endWorkTimeStamp = cursor.getLong(i);
                    trip.setSdachaTime(TimeCalculation.getTime(endWorkTimeStamp, timeZone));
                    trip.setEndWorkTimeStamp(endWorkTimeStamp);
                    trip.setSdachaDate(TimeCalculation.getShortDateWithDayOfWeek(endWorkTimeStamp, timeZone));
                    break;

                case "num_lok":
                    trip.setNumLok(cursor.getString(i));
                    break;

                // Начало смены
                case "plot_start":
                    trip.setPlotStart(cursor.getString(i));
                    break;
                case "fuel_start_a":
                    trip.setFuelStartA(cursor.getString(i));
                    break;
                case "fuel_start_b":
                    trip.setFuelStartB(cursor.getString(i));
                    break;
                case "fuel_start_c":
                    trip.setFuelStartC(cursor.getString(i));
                    break;
                case "fuel_start_d":
                    trip.setFuelStartD(cursor.getString(i));
                    break;
                case "energy_start_1":
                    trip.setEnergyStart1(cursor.getString(i));
                    break;
                case "energy_start_2":
                    trip.setEnergyStart2(cursor.getString(i));
                    break;
                case "energy_start_3":
                    trip.setEnergyStart3(cursor.getString(i));
                    break;
                case "energy_start_4":
                    trip.setEnergyStart4(cursor.getString(i));
                    break;
                case "energy_start_recuperation_1":
                    trip.setEnergyStartRecuperation1(cursor.getString(i));
                    break;
                case "energy_start_recuperation_2":
                    trip.setEnergyStartRecuperation2(cursor.getString(i));
                    break;
                case "energy_start_recuperation_3":
                    trip.setEnergyStartRecuperation3(cursor.getString(i));
                    break;
                case "energy_start_recuperation_4":
                    trip.setEnergyStartRecuperation4(cursor.getString(i));
                    break;
                case "energy_heating_start":
                    trip.setEnergyHeatingStart(cursor.getString(i));
                    break;

                // Смена оборудования
                case "equip":
                    trip.setEquip(cursor.getInt(i));
                    break;
                case "plot_equip":
                    trip.setPlotEquip(cursor.getString(i));
                    break;
                case "fuel_equip_a":
                    trip.setFuelEquipA(cursor.getString(i));
                    break;
                case "fuel_equip_b":
                    trip.setFuelEquipB(cursor.getString(i));
                    break;
                case "fuel_equip_c":
                    trip.setFuelEquipC(cursor.getString(i));
                    break;
                case "fuel_equip_d":
                    trip.setFuelEquipD(cursor.getString(i));
                    break;

                // Конец смены
                case "plot_end":
                    trip.setPlotEnd(cursor.getString(i));
                    break;
                case "fuel_end_a":
                    trip.setFuelEndA(cursor.getString(i));
                    break;
                case "fuel_end_b":
                    trip.setFuelEndB(cursor.getString(i));
                    break;
                case "fuel_end_c":
                    trip.setFuelEndC(cursor.getString(i));
                    break;
                case "fuel_end_d":
                    trip.setFuelEndD(cursor.getString(i));
                    break;
                case "fuel_range_fact":
                    trip.setFuelFact(cursor.getString(i));
                    break;
                case "energy_end_1":
                    trip.setEnergyEnd1(cursor.getString(i));
                    break;
                case "energy_end_2":
                    trip.setEnergyEnd2(cursor.getString(i));
                    break;
                case "energy_end_3":
                    trip.setEnergyEnd3(cursor.getString(i));
                    break;
                case "energy_end_4":
                    trip.setEnergyEnd4(cursor.getString(i));
                    break;
                case "energy_end_recuperation_1":
                    trip.setEnergyEndRecuperation1(cursor.getString(i));
                    break;
                case "energy_end_recuperation_2":
                    trip.setEnergyEndRecuperation2(cursor.getString(i));
                    break;
                case "energy_end_recuperation_3":
                    trip.setEnergyEndRecuperation3(cursor.getString(i));
                    break;
                case "energy_end_recuperation_4":
                    trip.setEnergyEndRecuperation4(cursor.getString(i));
                    break;
                case "energy_error":
                    trip.setEnergyError(cursor.getString(i));
                    break;
                case "energy_heating_end":
                    trip.setEnergyHeatingEnd(cursor.getString(i));
                    break;
                // The key must match the column name exactly; getFuelBundle and setFuelFromBundle
                // use the same spelling, so a change must be made in all three places.
                case "setcions_amount":
                    trip.setSections(cursor.getInt(i));
                    break;
                case "error_state":
                    trip.setErrorState(cursor.getInt(i));
                    break;
            }
        }

        return trip;
    }

    /**
     * Создать поездку из курсора (только для списка поездок)
     */
    public static Trip getTrip(Cursor cursor, TimeZone timeZone) {

        // Builds a fresh, lighter trip for the trips list. It reads a smaller column set and never
        // creates the train lists.
        Trip trip = new Trip();

        // A null cursor yields a trip with only default values and id 0, not an exception.
        if (cursor == null) {
            return trip;
        }

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {

                    case "_id":
                        trip.setId(cursor.getInt(i));
                        break;

                    case "haul":
                        // The list query exposes the section name under "haul", unlike the
                        // "uchastok_name" column used by fromCursor.
                        trip.setUchastok(cursor.getString(i));
                        break;

                    case "yavka_time_stamp":
                        // Only the derived day and time strings are kept; yavkaTimeStamp stays 0
                        // on list trips.
                        long yavkaTimeStamp = cursor.getLong(i);
                        trip.setDayOfWeek(TimeCalculation.getDayOfWeek(yavkaTimeStamp, timeZone));
                        trip.setDayOfMonth(TimeCalculation.getDayOfMonth(yavkaTimeStamp, timeZone));
                        trip.setYavkaTime(TimeCalculation.getTime(yavkaTimeStamp, timeZone));
                        break;

                    case "passenger":
                        // Only the boolean forms are filled here; getPassenger and getReverse stay
                        // null on list trips.
                        trip.setPassengerBoolean(getBooleanFromData(cursor.getInt(i)));
                        break;

                    case "reverse":
                        trip.setReverseBoolean(getBooleanFromData(cursor.getInt(i)));
                        break;

                    case "fuel_range":
                        trip.setIntFuel(cursor.getInt(i));
                        trip.setFuelRange(String.valueOf(trip.getIntFuel()));
                        break;

                    case "fuel_range_fact":
                        trip.setFuelFact(cursor.getString(i));
                        break;

                    case "payment":
                        trip.setPayment(cursor.getString(i));
                        break;

                    case "sdacha_time_stamp":
                        // endWorkTimeStamp is not stored here, only the time and date strings.
                        long endWorkTimeStamp = cursor.getLong(i);
                        trip.setSdachaTime(TimeCalculation.getTime(endWorkTimeStamp, timeZone));
                        trip.setSdachaDate(TimeCalculation.getShortDateWithDayOfWeek(endWorkTimeStamp, timeZone));
                        break;

                    case "work_time":
                        // Unlike fromCursor, work_time is read as a long and turned into a
                        // relative time string in rangeTime; workTime itself stays null.
                        trip.setRangeTime(TimeCalculation.getRelativeTimeString(cursor.getLong(i)));
                        break;

                    case "img1":
                        // The three image ints are only read here; fromCursor and the bundle
                        // methods do not carry them.
                        trip.setImg1(cursor.getInt(i));
                        break;

                    case "img2":
                        trip.setImg2(cursor.getInt(i));
                        break;

                    case "img3":
                        trip.setImg3(cursor.getInt(i));
                        break;
                }
            }

        return trip;
    }


    /**
     * Создать Bundle, включающий в себя значения заправок
     */
    public Bundle getFuelBundle() {
        // Every key equals the matching database column name, so the values can be written back
        // under those names. equip, setcions_amount and error_state go in as ints, and the rest go
        // in as strings.
        Bundle bundle = new Bundle();
        bundle.putString("plot_start", getPlotStart());
        bundle.putString("plot_end", getPlotEnd());
        bundle.putString("fuel_start_a", getFuelStartA());
        bundle.putString("fuel_start_b", getFuelStartB());
        bundle.putString("fuel_start_c", getFuelStartC());
        bundle.putString("fuel_start_d", getFuelStartD());
        bundle.putString("fuel_end_a", getFuelEndA());
        bundle.putString("fuel_end_b", getFuelEndB());
        bundle.putString("fuel_end_c", getFuelEndC());
        bundle.putString("fuel_end_d", getFuelEndD());

        bundle.putString("fuel_equip_a", getFuelEquipA());
        bundle.putString("fuel_equip_b", getFuelEquipB());
        bundle.putString("fuel_equip_c", getFuelEquipC());
        bundle.putString("fuel_equip_d", getFuelEquipD());
        bundle.putString("plot_equip", getPlotEquip());
        bundle.putInt("equip", getEquip());

        // energy
        bundle.putString("energy_start_1", getEnergyStart1());
        bundle.putString("energy_start_2", getEnergyStart2());
        bundle.putString("energy_start_3", getEnergyStart3());
        bundle.putString("energy_start_4", getEnergyStart4());
        bundle.putString("energy_start_recuperation_1", getEnergyStartRecuperation1());
        bundle.putString("energy_start_recuperation_2", getEnergyStartRecuperation2());
        bundle.putString("energy_start_recuperation_3", getEnergyStartRecuperation3());
        bundle.putString("energy_start_recuperation_4", getEnergyStartRecuperation4());

        bundle.putString("energy_end_1", getEnergyEnd1());
        bundle.putString("energy_end_2", getEnergyEnd2());
        bundle.putString("energy_end_3", getEnergyEnd3());
        bundle.putString("energy_end_4", getEnergyEnd4());
        bundle.putString("energy_end_recuperation_1", getEnergyEndRecuperation1());
        bundle.putString("energy_end_recuperation_2", getEnergyEndRecuperation2());
        bundle.putString("energy_end_recuperation_3", getEnergyEndRecuperation3());
        bundle.putString("energy_end_recuperation_4", getEnergyEndRecuperation4());
        bundle.putString("energy_error", getEnergyError());
        bundle.putString("energy_heating_start", getEnergyHeatingStart());
        bundle.putString("energy_heating_end", getEnergyHeatingEnd());

        // Stored as an int under the same key spelling the cursor readers use.
        bundle.putInt("setcions_amount", getSections());

        bundle.putInt("error_state", getErrorState());

        return bundle;
    }





    /**
     * Установить топливо из Bundle, полученный от Интента
     */
    public void setFuelFromBundle(Intent intent) {
        // getStringExtra returns null for an absent extra, so any missing key turns its field from
        // "" into null. The caller must supply every key to keep the empty-string defaults.
        setPlotStart(intent.getStringExtra("plot_start"));
        setFuelStartA(intent.getStringExtra("fuel_start_a"));
        setFuelStartB(intent.getStringExtra("fuel_start_b"));
        setFuelStartC(intent.getStringExtra("fuel_start_c"));
        setFuelStartD(intent.getStringExtra("fuel_start_d"));
        setPlotEnd(intent.getStringExtra("plot_end"));
        setFuelEndA(intent.getStringExtra("fuel_end_a"));
        setFuelEndB(intent.getStringExtra("fuel_end_b"));
        setFuelEndC(intent.getStringExtra("fuel_end_c"));
        setFuelEndD(intent.getStringExtra("fuel_end_d"));
        // Also sets the actual fuel figure from "fuel_range_fact" together with the readings.
        setFuelFact(intent.getStringExtra("fuel_range_fact"));

        setPlotEquip(intent.getStringExtra("plot_equip"));
        setFuelEquipA(intent.getStringExtra("fuel_equip_a"));
        setFuelEquipB(intent.getStringExtra("fuel_equip_b"));
        setFuelEquipC(intent.getStringExtra("fuel_equip_c"));
        setFuelEquipD(intent.getStringExtra("fuel_equip_d"));
        // The int extras use explicit defaults: equip 0, sections 1, error_state 0.
        setEquip(intent.getIntExtra("equip", 0));

        // energy
        setEnergyStart1(intent.getStringExtra("energy_start_1"));
        setEnergyStart2(intent.getStringExtra("energy_start_2"));
        setEnergyStart3(intent.getStringExtra("energy_start_3"));
        setEnergyStart4(intent.getStringExtra("energy_start_4"));
        setEnergyStartRecuperation1(intent.getStringExtra("energy_start_recuperation_1"));
        setEnergyStartRecuperation2(intent.getStringExtra("energy_start_recuperation_2"));
        setEnergyStartRecuperation3(intent.getStringExtra("energy_start_recuperation_3"));
        setEnergyStartRecuperation4(intent.getStringExtra("energy_start_recuperation_4"));

        setEnergyEnd1(intent.getStringExtra("energy_end_1"));
        setEnergyEnd2(intent.getStringExtra("energy_end_2"));
        setEnergyEnd3(intent.getStringExtra("energy_end_3"));
        setEnergyEnd4(intent.getStringExtra("energy_end_4"));
        setEnergyEndRecuperation1(intent.getStringExtra("energy_end_recuperation_1"));
        setEnergyEndRecuperation2(intent.getStringExtra("energy_end_recuperation_2"));
        setEnergyEndRecuperation3(intent.getStringExtra("energy_end_recuperation_3"));
        setEnergyEndRecuperation4(intent.getStringExtra("energy_end_recuperation_4"));

        setEnergyError(intent.getStringExtra("energy_error"));
        setEnergyHeatingStart(intent.getStringExtra("energy_heating_start"));
        setEnergyHeatingEnd(intent.getStringExtra("energy_heating_end"));

        setSections(intent.getIntExtra("setcions_amount", 1));
        setErrorState(intent.getIntExtra("error_state", 0));
    }



    // Работа *************************************************************************************
    public void addTrain(Train train) {
        // The id is computed before the train is appended, so generateId does not see the new
        // train. Requires the trains list from Trip(List).
        train.setTrainId(generateId());
        trains.add(train);
    }

    public void addNewTrain(Train train) {
        // Sets dbId to NEW_ID first, then gives the train its in-trip id through addTrain.
        train.setdbId(NEW_ID);
        addTrain(train);
    }

    // Наименьший id, не занятый ни текущими, ни удалёнными поездами
    private int generateId() {
        // Collects the ids of both current and deleted trains, so an id freed by deleteTrain is
        // not handed out again.
        List<Integer> presentNumbers = new ArrayList<>();
        // The scan starts from 0, so the first train of an empty trip gets id 0.
        int freeNumber = 0;

        for (int i = 0; i < trains.size(); i++) {
            presentNumbers.add(trains.get(i).getTrainId());
        }

        for (int i = 0; i < deletedTrains.size(); i++) {
            presentNumbers.add(deletedTrains.get(i).getTrainId());
        }

        // Sorting lets a single pass find the first gap. For ids {0, 1, 3}, the scan matches 0 and
        // 1, then sees 3 where 2 is expected and returns 2.
        Collections.sort(presentNumbers);

        for (int i = 0; i < presentNumbers.size(); i++) {
            // A gap is found where the expected number differs from the sorted id. For {0, 2}, i =
            // 1 compares 1 with 2 and returns 1.
            if (freeNumber != presentNumbers.get(i)) {
                Log.d("MyTag", "generated id = " + freeNumber);
                return freeNumber;
            } else {
                freeNumber++;
            }
        }

        // Reached when the ids run 0..n-1 without a gap. For {0, 1, 2} the result is 3, one past
        // the largest.
        Log.d("MyTag", "generated id = " + freeNumber);
        return freeNumber;
    }


    /**
     * Получить позицию поезда из списка поездов, относящейся к данной поездке, по его id
     */
    public int getTrainPosition(int id) {
        // Linear search over current trains only, returning the first index whose train id
        // matches. Deleted trains are never found.
        for (int i = 0; i < trains.size(); i++) {
            if (trains.get(i).getTrainId() == id) {
                return i;
            }
        }

        return -1; // если мы не нашли такого поезда
    }

    /**
     * Empties only the current list. deletedTrains keeps its entries, so their ids stay reserved
     * for generateId.
     */
    public void clearTrains() {
        trains.clear();
    }

    public int getTrainsCount() {
        return trains.size();
    }

    /**
     * Together with getDeletedTrainAtPosition, lets callers walk the deleted trains by index.
     */
    public int getDeletedTrainsCount() {
        return deletedTrains.size();
    }

    public Train getTrainAtPosition(int position) {
        return trains.get(position);
    }

    /**
     * Replaces the entry without calling generateId, so the new train keeps whatever train id it
     * already has.
     */
    public void setTrainAtPosition(int position, Train train) {
        trains.set(position, train);
    }

    public Train getDeletedTrainAtPosition(int position) {
        return deletedTrains.get(position);
    }

    public void deleteTrain(int position) {
        // The train is copied to the deleted list before removal. Reading it after remove would
        // fetch the train that shifted into that position.
        deletedTrains.add(getTrainAtPosition(position));
        trains.remove(position);
    }

    public Train getTrain(int trainId) {
        // When no train has this id, the position is -1, and List.get(-1) throws
        // IndexOutOfBoundsException instead of returning null.
        int trainPosition = getTrainPosition(trainId);
        return getTrainAtPosition(trainPosition);
    }


    /**
     * Filled only through setHaulList; getHaulById throws NullPointerException until then.
     */
    private List<Haul> hauls;

    public void setHaulList(List<Haul> hauls) {
        this.hauls = hauls;
    }

    public Haul getHaulById(int haulId) {
        // Linear search that returns the first haul with this id, or null when none matches.
        for (int i = 0; i < hauls.size(); i++) {
            if (hauls.get(i).getId() == haulId) {
                return hauls.get(i);
            }
        }
        return null;
    }




    // Получить boolean из значения, считанного с БД
    private static boolean getBooleanFromData(int value) {
        // Only exactly 1 counts as true; 0, 2 or -1 all give false.
        return value == 1;
    }

    /**
     * Always returns 0, so every trip compares equal to any item. A stable sort therefore keeps
     * the existing order of trips.
     */
    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }
}
