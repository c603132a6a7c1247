/*
 * Lists three pipe thicknesses, each with a parse id, a display name and min/max bounds in
 * sixteenths of a block. The bounds are symmetric about 8, giving widths of 2, 6 and 10.
 */
package com.elbelia.nltech.nltst.logistics;

import java.util.Locale;

public enum DynamicLogisticsPipeSize {
    SMALL("small", "Small", 7.0, 9.0),
    MEDIUM("medium", "Medium", 5.0, 11.0),
    LARGE("large", "Large", 3.0, 13.0);

    private final String id;
    private final String displayName;
    private final double min;
    private final double max;

    DynamicLogisticsPipeSize(String id, String displayName, double min, double max) {
        this.id = id;
        this.displayName = displayName;
        this.min = min;
        this.max = max;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    /**
     * Input is trimmed and lower-cased, so " Large " gives LARGE; null or an unknown value throws
     * IllegalStateException naming the context.
     */
    public static DynamicLogisticsPipeSize parse(String rawValue, String context) {
        String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        for (DynamicLogisticsPipeSize value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        throw new IllegalStateException("Unsupported Dynamic Logistics pipe size '" + rawValue + "' in " + context);
    }
}
