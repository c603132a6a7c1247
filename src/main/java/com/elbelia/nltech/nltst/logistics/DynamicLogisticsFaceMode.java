/*
 * Five modes a logistics face can take, each with a lowercase id for parsing and a separate
 * display label. next cycles through them in declaration order and wraps from DE_IN back to OFF.
 * Only PULL, PUSH and PIPE count as connecting for logistics.
 */
package com.elbelia.nltech.nltst.logistics;

import java.util.Locale;

public enum DynamicLogisticsFaceMode {
    OFF("off"),
    PULL("pull"),
    PUSH("push"),
    PIPE("pipe"),
    DE_IN("de_in");

    /**
     * parse lowercases its input before comparing, so an id containing capitals could never match.
     */
    private final String id;

    DynamicLogisticsFaceMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return switch (this) {
            case OFF -> "Off";
            case PULL -> "Pull";
            case PUSH -> "Push";
            case PIPE -> "Pipe";
            case DE_IN -> "DE In";
        };
    }

    public DynamicLogisticsFaceMode next() {
        return switch (this) {
            case OFF -> PULL;
            case PULL -> PUSH;
            case PUSH -> PIPE;
            case PIPE -> DE_IN;
            case DE_IN -> OFF;
        };
    }

    public boolean connectsLogistics() {
        return this == PULL || this == PUSH || this == PIPE;
    }

    /**
     * Out-of-range values fall back to OFF instead of throwing, so byOrdinal(7) gives OFF.
     * Reordering the constants changes which mode a given ordinal maps to.
     */
    public static DynamicLogisticsFaceMode byOrdinal(int ordinal) {
        DynamicLogisticsFaceMode[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OFF;
    }

    /**
     * Input is trimmed and lowercased with Locale.ROOT, so " PUSH " yields PUSH. Null becomes the
     * empty string, which matches no id and throws. context is used only in the error message.
     */
    public static DynamicLogisticsFaceMode parse(String rawValue, String context) {
        String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        for (DynamicLogisticsFaceMode value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        throw new IllegalStateException("Unsupported Dynamic Logistics face mode '" + rawValue + "' in " + context);
    }
}
