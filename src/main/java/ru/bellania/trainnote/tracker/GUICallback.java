/*
 * Callbacks to open the station or temporary speed limit editor with a Bundle, and to toggle
 * direction or way number.
 */
package ru.bellania.trainnote.tracker;

import android.os.Bundle;

public interface GUICallback {

    void launchStationEditor(Bundle bundle);
    void launchTempSpeedLimitEditor(Bundle bundle);

    void toggleDirection();
    void toggleWayNumber();

}
