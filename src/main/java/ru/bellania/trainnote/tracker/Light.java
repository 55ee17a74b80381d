/*
 * A way object for type code 2 that adds nothing to WayObject.
 */
package ru.bellania.trainnote.tracker;

/**
 * Светофор
 */
class Light extends WayObject {

    public Light() {
    }

}
