package ru.bellania.trainnote.tracker;

import ru.bellania.trainnote.util.AppUtils;

/**
 * Точка ЭК из data.xml: широта и долгота в градусах и ордината (метры от начала линии).
 */
class KmPoint {

    private String beginFlag;
    private double latitude;
    private double longitude;
    private int ordinate;

    KmPoint() {
    }

    void setBeginFlag(String beginFlag) {
        this.beginFlag = beginFlag;
    }

    void setLat(String lat) {
        latitude = AppUtils.getDoubleValueFromString(lat);
    }

    void setLon(String lon) {
        longitude = AppUtils.getDoubleValueFromString(lon);
    }

    void setOrdinate(String ordinate) {
        // The parsed value is cast to int, which truncates toward zero: 1234.9 becomes 1234 m.
        this.ordinate = (int) AppUtils.getDoubleValueFromString(ordinate);
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    /**
     * Ордината точки в метрах.
     */
    int getOrdinate() {
        return ordinate;
    }
}
