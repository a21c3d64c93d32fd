/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's vibrator is a
 * device, so this one does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Never vibrates, unlike Nokia's.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
