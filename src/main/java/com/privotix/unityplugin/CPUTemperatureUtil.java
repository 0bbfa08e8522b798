/*
 * Lists the thermal zone folders, reads each zone's type file and, for the first CPU zone with a
 * readable non-negative reading, returns the value from its temp file.
 */
package com.privotix.unityplugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** The CPU's temperature from the kernel's thermal zones. */
public class CPUTemperatureUtil {
    private static final String THERMAL_DIR = "/sys/class/thermal";

    /**
     * Degrees Celsius of the first thermal zone whose type names a CPU (millidegree readings are
     * scaled down); -1 when no such zone can be read.
     */
    public static float getTemperature() {
        File[] zones = new File(THERMAL_DIR).listFiles();
        if (zones == null)
            return -1;
        for (File zone : zones) {
            try {
                String type = readLine(new File(zone, "type"));
                if (type == null || !type.toLowerCase().contains("cpu"))
                    continue;
                // A missing temp file gives a null line, whose trim throws, so that zone is
                // skipped like any parse failure.
                long value = Long.parseLong(readLine(new File(zone, "temp")).trim());
                // Readings above 150 are taken as millidegrees: 45000 becomes 45.0, while 45 is
                // returned as it is. A negative reading falls through to the next zone.
                if (value >= 0)
                    return value > 150 ? value / 1000.0f : value;
            } catch (Exception e) {
                // an unreadable zone is skipped
            }
        }
        return -1;
    }

    private static String readLine(File file) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine();
        }
    }
}
