/*
 * Models a stop of a train run with its name, order, and departure and arrival times, shown as a
 * list row and passed between Android components as a Parcelable. Items come from createFromCursor
 * for a positioned database row, from the name-only constructor, or from a Parcel via CREATOR.
 * writeToParcel and the Parcel constructor must handle the same six fields in the same order,
 * since a Parcel is read back sequentially by position.
 */
package ru.bellania.trainnote.model.delegatemodel;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class StationIdleItem implements DisplayableItem, Parcelable {
    private int id = 0;
    private int trainId = 0;
    private int order = 0;
    private String stationName = "";
    private long timeDeparture = 0;
    private long timeArrival = 0;

    /**
     * Filled from the station_id column; with no initializer it stays 0 when that column is
     * absent.
     */
    private int lineCoordinate;

    public StationIdleItem() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, trainId, order,
     * stationName, departure, arrival); reordering either side shifts every later value.
     */
    private StationIdleItem(Parcel in) {
        this.id = in.readInt();
        this.trainId = in.readInt();
        this.order = in.readInt();
        this.stationName = in.readString();
        this.timeDeparture = in.readLong();
        this.timeArrival = in.readLong();
    }

    public static StationIdleItem createFromCursor(Cursor cursor) {
        StationIdleItem item = new StationIdleItem();
        // Uses the column position i directly and needs a non-null cursor; columns not matched
        // leave the field defaults of 0 and an empty name.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            switch (cursor.getColumnName(i)) {
                case "_id":
                    item.setId(cursor.getInt(i));
                    break;
                case "train_id":
                    item.setTrainId(cursor.getInt(i));
                    break;
                case "station_name":
                    item.setStationName(cursor.getString(i));
                    break;
                case "station_order":
                    item.setOrder(cursor.getInt(i));
                    break;
                case "time_departure":
                    item.setTimeDeparture(cursor.getLong(i));
                    break;
                case "time_arrival":
                    item.setTimeArrival(cursor.getLong(i));
                    break;
                case "station_id":
                    // Being the last case, control leaves the switch here without a break.
                    item.setLineCoordinate(cursor.getInt(i));
            }
        }
        return item;
    }

    public StationIdleItem(String stationName) {
        this.stationName = stationName;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public int getTrainId() {
        return trainId;
    }

    public void setTrainId(int trainId) {
        this.trainId = trainId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public long getTimeDeparture() {
        return timeDeparture;
    }

    public void setTimeDeparture(long timeDeparture) {
        this.timeDeparture = timeDeparture;
    }

    public long getTimeArrival() {
        return timeArrival;
    }

    public void setTimeArrival(long timeArrival) {
        this.timeArrival = timeArrival;
    }

    public int getLineCoordinate() {
        return lineCoordinate;
    }

    public void setLineCoordinate(int lineCoordinate) {
        this.lineCoordinate = lineCoordinate;
    }


    @Override
    public int compareTo(DisplayableItem another) {
        return 0;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(trainId);
        dest.writeInt(order);
        dest.writeString(stationName);
        dest.writeLong(timeDeparture);
        dest.writeLong(timeArrival);
    }


    /**
     * Required by the Parcelable contract; Android looks it up by this name when rebuilding
     * StationIdleItem values from a Parcel.
     */
    public static final Parcelable.Creator<StationIdleItem> CREATOR
            = new Parcelable.Creator<StationIdleItem>() {
        @Override
        public StationIdleItem createFromParcel(Parcel in) {
            return new StationIdleItem(in);
        }

        @Override
        public StationIdleItem[] newArray(int size) {
            return new StationIdleItem[size];
        }
    };
}
