/*
 * Flattens trip records into one row-like object per train, carrying the trip-level values (yavka
 * and sdacha stamps, reverse flag, work time) next to that train's haul id, weight, timings and
 * the norms of its Haul. getTripDataList builds these rows from a Trip object and converts its
 * boolean and text values to the int and long forms used here. getFromCursor builds one row back
 * from a database cursor by matching column names. Both paths write through the same setters, so
 * the field types fix what each source must supply.
 */
package ru.bellania.trainnote.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.bellania.trainnote.util.AppUtils;

public class TripData {
	private long yavkaTimeStamp;
	private long sdachaTimeStamp;
	/**
	 * Parsed from the Trip's text work time by AppUtils.getLongFromText, but read directly as a
	 * long from a cursor.
	 */
	private long workTime;
	/**
	 * Only getFromCursor fills fuelRange; rows built from a Trip keep the default zero.
	 */
	private int fuelRange;
	/**
	 * Kept as an int from AppUtils.getIntFromBoolean, so rows built from a Trip and rows read from
	 * a cursor share one form.
	 */
	private int reverse;
	private int uchastok;
	private int weight;
	private int haulLength;
	private int trainUd;
	private long arrival;
	private long departure;
	private int type;
	/**
	 * Copied from the train's Haul rather than the Train itself, as are trainLengthNorm and
	 * speedNorm.
	 */
	private double weighNorm;
	private int trainLengthNorm;
	private double speedNorm;

	// Always returns at least one entry, even for a trip without trains
	public static List<TripData> getTripDataList(Trip trip) {
		List<TripData> tripDatas = new ArrayList<>();
		int trainCount = trip.getTrainsCount();
		int i = 0;
		// The do-while runs its body before the test. With trainCount 0, one row holding only
		// trip-level fields is added, and the loop stops because ++i gives 1, which is not below
		// 0. With trainCount 3, rows are built for i equal to 0, 1 and 2.
		do {
			TripData tripData = new TripData();
			tripData.setYavkaTimeStamp(trip.getYavkaTimeStamp());
			tripData.setSdachaTimeStamp(trip.getEndWorkTimeStamp());
			tripData.setReverse(AppUtils.getIntFromBoolean(trip.isReverse()));
			tripData.setWorkTime(AppUtils.getLongFromText(trip.getWorkTime()));
			// Train fields are read only when trains exist. Otherwise they keep their zero
			// defaults, and getTrainAtPosition is never asked for a position that has no train.
			if (trainCount > 0) {
				Train train = trip.getTrainAtPosition(i);
				tripData.setUchastok(train.getTrainHaulId());
				tripData.setWeight(AppUtils.getIntFromString(train.getWeight()));
				tripData.setHaulLength(train.getHaulLength());
				tripData.setTrainUd(AppUtils.getIntFromString(train.getTrainUd()));
				tripData.setArrival(train.getArrival());
				tripData.setDeparture(train.getDeparture());
				tripData.setType(train.getType());
				Haul haul = train.getHaul();
				tripData.setWeighNorm(haul.getWeightNorm());
				tripData.setTrainLengthNorm(haul.getTrainLengthNorm());
				tripData.setSpeedNorm(haul.getSpeedNorm());
			}
			tripDatas.add(tripData);
		} while (++i < trainCount);
		return tripDatas;
	}

	/**
	 * Reads the cursor's current row without moving it, so the caller must position the cursor
	 * first. Column names must match exactly, including case. Unknown columns are skipped and
	 * absent ones leave their fields at zero, so a query selecting only some columns still yields
	 * a usable object.
	 */
	public static TripData getFromCursor(Cursor cursor) {
		TripData tripData = new TripData();
		String name;
		int colCount = cursor.getColumnCount();
		for (int i=0; i<colCount; i++) {
			name = cursor.getColumnName(i);
			switch (name) {
				case "yavka_time_stamp":
					tripData.setYavkaTimeStamp(cursor.getLong(cursor.getColumnIndex(name)));
					break;
				case "sdacha_time_stamp":
					tripData.setSdachaTimeStamp(cursor.getLong(cursor.getColumnIndex(name)));
					break;
				case "work_time":
					tripData.setWorkTime(cursor.getLong(cursor.getColumnIndex(name)));
					break;
				case "fuel_range":
					tripData.setFuelRange(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "reverse":
					tripData.setReverse(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "uchastok":
					tripData.setUchastok(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "weight":
					tripData.setWeight(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "haul_length":
					tripData.setHaulLength(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "train_ud":
					tripData.setTrainUd(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "arrival":
					tripData.setArrival(cursor.getLong(cursor.getColumnIndex(name)));
					break;
				case "departure":
					tripData.setDeparture(cursor.getLong(cursor.getColumnIndex(name)));
					break;
				case "type":
					tripData.setType(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "weight_norm":
					// weight_norm and speed_norm are read as doubles and train_length_norm as an
					// int, matching the field types they fill.
					tripData.setWeighNorm(cursor.getDouble(cursor.getColumnIndex(name)));
					break;
				case "train_length_norm":
					tripData.setTrainLengthNorm(cursor.getInt(cursor.getColumnIndex(name)));
					break;
				case "speed_norm":
					tripData.setSpeedNorm(cursor.getDouble(cursor.getColumnIndex(name)));
					break;
			}
		}
		return tripData;
	}

	public int getReverse() {
		return reverse;
	}

	public void setReverse(int reverse) {
		this.reverse = reverse;
	}

	public long getYavkaTimeStamp() {
		return yavkaTimeStamp;
	}

	public void setYavkaTimeStamp(long yavkaTimeStamp) {
		this.yavkaTimeStamp = yavkaTimeStamp;
	}

	public long getSdachaTimeStamp() {
		return sdachaTimeStamp;
	}

	public void setSdachaTimeStamp(long sdachaTimeStamp) {
		this.sdachaTimeStamp = sdachaTimeStamp;
	}

	public long getWorkTime() {
		return workTime;
	}

	public void setWorkTime(long workTime) {
		this.workTime = workTime;
	}

	public int getFuelRange() {
		return fuelRange;
	}

	public void setFuelRange(int fuelRange) {
		this.fuelRange = fuelRange;
	}

	public int getUchastok() {
		return uchastok;
	}

	public void setUchastok(int uchastok) {
		this.uchastok = uchastok;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getHaulLength() {
		return haulLength;
	}

	public void setHaulLength(int haulLength) {
		this.haulLength = haulLength;
	}

	public int getTrainUd() {
		return trainUd;
	}

	public void setTrainUd(int trainUd) {
		this.trainUd = trainUd;
	}

	public long getArrival() {
		return arrival;
	}

	public void setArrival(long arrival) {
		this.arrival = arrival;
	}

	public long getDeparture() {
		return departure;
	}

	public void setDeparture(long departure) {
		this.departure = departure;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getWeighNorm() {
		return weighNorm;
	}

	public void setWeighNorm(double weighNorm) {
		this.weighNorm = weighNorm;
	}

	public int getTrainLengthNorm() {
		return trainLengthNorm;
	}

	public void setTrainLengthNorm(int trainLengthNorm) {
		this.trainLengthNorm = trainLengthNorm;
	}

	public double getSpeedNorm() {
		return speedNorm;
	}

	public void setSpeedNorm(double speedNorm) {
		this.speedNorm = speedNorm;
	}
}
