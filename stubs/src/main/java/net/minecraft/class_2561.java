package net.minecraft;

// Stand-in for Minecraft's Text.
public interface class_2561 extends class_5348 {
    // getStyle
    class_2583 method_10866();

    // copy
    class_5250 method_27661();

    /** The plain text: literal content, or the translation from en_us.json (else the key), then each sibling. */
    @Override
    String getString();

    // asOrderedText
    default class_5481 method_30937() {
        return () -> this;
    }

    // literal
    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    // translatable
    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    // translatable
    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    // empty
    static class_5250 method_43473() {
        return new class_5250("", null, new Object[0]);
    }
}
