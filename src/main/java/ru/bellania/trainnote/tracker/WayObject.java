package ru.bellania.trainnote.tracker;

import ru.bellania.trainnote.util.AppUtils;

/**
 * Объект пути из файлов 1.xml, 1n.xml, 2n.xml, 2.xml: станция, светофор или ограничение скорости.
 * Координата и длина в метрах от начала линии, x - положение на экране в пикселях.
 */
class WayObject {

    protected String name;
    protected int lineCoordinate;
    protected int length;
    /**
     * x is set from outside for drawing and is not updated here when lineCoordinate changes.
     */
    protected float x;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLineCoordinate() {
        return lineCoordinate;
    }

    public void setLineCoordinate(int lineCoordinate) {
        this.lineCoordinate = lineCoordinate;
    }

    /**
     * The String overloads parse the text of the XML tags.
     */
    public void setLineCoordinate(String lineCoordinate) {
        setLineCoordinate(AppUtils.getIntFromString(lineCoordinate));
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setLength(String length) {
        setLength(AppUtils.getIntFromString(length));
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public String getReadableName() {
        return name;
    }

    /**
     * The base object has no speed and returns an empty string.
     */
    public String getReadableSpeed() {
        return "";
    }
}
