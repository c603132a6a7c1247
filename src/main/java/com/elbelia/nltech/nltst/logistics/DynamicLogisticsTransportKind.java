/*
 * Names the four kinds of transported content. canCarry decides what content a pipe of a kind
 * accepts; canConnectTo decides whether two kinds join, with UNIVERSAL as a wildcard on either
 * side.
 */
package com.elbelia.nltech.nltst.logistics;

import java.util.Locale;

public enum DynamicLogisticsTransportKind {
    ITEM("item", "Item"),
    LIQUID("liquid", "Liquid"),
    GAS("gas", "Gas"),
    UNIVERSAL("universal", "Universal");

    private final String id;
    private final String displayName;

    DynamicLogisticsTransportKind(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public boolean canCarry(DynamicLogisticsTransportKind contentKind) {
        // Only UNIVERSAL carries everything, so GAS.canCarry(UNIVERSAL) is false even though those
        // kinds connect.
        return this == UNIVERSAL || contentKind == this;
    }

    public boolean canConnectTo(DynamicLogisticsTransportKind otherKind) {
        // The check is symmetric: ITEM and UNIVERSAL join either way round, ITEM and LIQUID never
        // do.
        return this == UNIVERSAL || otherKind == UNIVERSAL || this == otherKind;
    }

    public static DynamicLogisticsTransportKind byOrdinal(int ordinal) {
        DynamicLogisticsTransportKind[] values = values();
        // Out-of-range ordinals fall back to ITEM, e.g. -1 or 7; reordering the constants would
        // change which kind each ordinal maps to.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ITEM;
    }

    /**
     * Parsing trims and lower-cases like the pipe size parser, and throws IllegalStateException
     * naming the context for null or unknown values.
     */
    public static DynamicLogisticsTransportKind parse(String rawValue, String context) {
        String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        for (DynamicLogisticsTransportKind value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        throw new IllegalStateException("Unsupported Dynamic Logistics transport kind '" + rawValue + "' in " + context);
    }
}
