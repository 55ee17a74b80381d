/*
 * A station: a WayObject that adds no state or behaviour of its own.
 */
package ru.bellania.trainnote.tracker;

/**
 * Станция
 */
class Station extends WayObject {

    public Station() {
    }

}
