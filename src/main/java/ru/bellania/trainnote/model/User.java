/*
 * Holds the app user's profile: traction type, branch and depot ids and names, depot code,
 * background image, topic, time zone and a custom flag. It is filled either through the full
 * constructor or from one row of a database cursor. In the cursor path, each known column name is
 * routed to its setter and all others are ignored. makeTopic joins the branch and depot ids into a
 * topic string, with a prefix when the profile is custom.
 */
package ru.bellania.trainnote.model;

import android.database.Cursor;

import ru.bellania.trainnote.util.AppUtils;

public class User {
    public static final int USER_ID = 1;
    public static final int ELECTRIC = 1;
    public static final int HEAT = 0;

    /**
     * The String fields start as empty strings, so their getters return non-null until a setter or
     * a cursor column stores null.
     */
    private boolean custom = false;
    private int tractionType;
    private int branchId = 0;
    private int depotId = 0;
    private String resourceBackground = "";
    private String topic = "";
    private int timeZone = 0;
    private String depotName = "";
    private String branchName = "";
    private String depotCode = "";


    public User() {

    }
    /**
     * topic and timeZone are not set here and keep their defaults of empty string and zero. The
     * code parameter becomes depotCode.
     */
    public User(boolean custom, int branchId, int depotId, String resourceBackground
            , String depotName, String branchName, String code, int tractionType) {
        this.custom = custom;
        this.branchId = branchId;
        this.depotId = depotId;
        this.resourceBackground = resourceBackground;
        this.depotName = depotName;
        this.branchName = branchName;
        this.depotCode = code;
        this.tractionType = tractionType;
    }

    /**
     * Builds a fresh User and fills it from the cursor, so a null or empty cursor yields an object
     * holding only the field defaults.
     */
    public static User getUser(Cursor cursor) {
        User user = new User();
        user.setDataFromCursor(cursor);
        return user;
    }

    /**
     * A null or empty cursor leaves the object unchanged. A fresh cursor is moved to its first
     * row; a cursor already positioned is read where it stands, so callers may choose the row.
     */
    public void setDataFromCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        if (cursor.isBeforeFirst() && !cursor.moveToFirst()) {
            return;
        }

        String name;
        int index;
        int colCount = cursor.getColumnCount();
        for (int i=0; i<colCount; i++) {
            name = cursor.getColumnName(i);
            // Looks the index up by name instead of using i directly. For distinct column names,
            // both point to the same column.
            index = cursor.getColumnIndex(name);
            switch (name) {
                case "topic":
                    // Unlike background_img, the topic, depot_name, branch_name and depot_code
                    // values are stored without a null check.
                    setTopic(cursor.getString(index));
                    break;
                case "traction":
                    setTractionType(cursor.getInt(index));break;
                case "depot_id":
                     setDepotId(cursor.getInt(index));
                    break;
                case "branch_id":
                     setBranchId(cursor.getInt(index));
                    break;
                case "background_img":
                    String img = cursor.getString(index);
                    // When getString yields null, the previous value is kept, which is initially
                    // the empty string.
                    if (img != null) {
                        setResourceBackground(img);
                    }
                    break;

                case "time_zone":
                     setTimeZone(cursor.getInt(index));
                    break;
                case "depot_name":
                     setDepotName(cursor.getString(index));
                    break;
                case "branch_name":
                     setBranchName(cursor.getString(index));
                    break;
                case "depot_code":
                     setDepotCode(cursor.getString(index));
                    break;
                case "custom":
                     // The stored int becomes the boolean flag through AppUtils.getBooleanFromInt.
                     setCustom(AppUtils.getBooleanFromInt(cursor.getInt(index)));
                    break;
            }
        }
    }

    /**
     * For example, branchId 3 and depotId 12 give "3_12", or "custom3_12" when custom is true. The
     * arguments are used rather than the fields, so callers pass in the values to combine.
     */
    private String makeTopic(boolean custom, int branchId, int depotId) {
        if (custom)
            return "custom".concat(String.valueOf(branchId)).concat("_").concat(String.valueOf(depotId));
        else
            return String.valueOf(branchId).concat("_").concat(String.valueOf(depotId));
    }

    public int getTractionType() {
        return tractionType;
    }

    public void setTractionType(int tractionType) {
        this.tractionType = tractionType;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public int getDepotId() {
        return depotId;
    }

    public void setDepotId(int depotId) {
        this.depotId = depotId;
    }

    public String getResourceBackground() {
        return resourceBackground;
    }

    public void setResourceBackground(String resourceBackground) {
        this.resourceBackground = resourceBackground;
    }


    public String getDepotName() {
        return depotName;
    }

    public void setDepotName(String depotName) {
        this.depotName = depotName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getDepotCode() {
        return depotCode;
    }

    public void setDepotCode(String depotCode) {
        this.depotCode = depotCode;
    }


}
