// Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. It would set
// the phone's backlight; the emulated phone has none, so the call changes nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Both arguments are ignored; Nokia's call sets light num to brightness level.
     */
    public static void setLights(int num, int level) {
    }
}
