package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for Minecraft's MutableText: literal or translatable content, a style and siblings.
public class class_5250 implements class_2561 {
    private static final Pattern ARG_FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** The translation key of translatable content, else null. */
    public String getKey() {
        return this.key;
    }

    public Object[] getArgs() {
        return this.args;
    }

    // append
    public class_5250 method_10852(class_2561 text) {
        this.siblings.add(text);
        return this;
    }

    // append
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    // setStyle
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    // formatted
    public class_5250 method_27692(class_124 formatting) {
        this.style = this.style.withFormatting(formatting);
        return this;
    }

    // formatted
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings)
            method_27692(formatting);
        return this;
    }

    @Override
    public class_2583 method_10866() {
        return this.style;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(this.literal, this.key, this.args);
        copy.siblings.addAll(this.siblings);
        copy.style = this.style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(this.literal != null ? this.literal : translate());
        for (class_2561 sibling : this.siblings)
            builder.append(sibling.getString());
        return builder.toString();
    }

    private String translate() {
        String format = class_2477.method_10517().get(this.key);
        if (format == null)
            return this.key;
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARG_FORMAT.matcher(format);
        int last = 0;
        int implicitIndex = 0;
        while (matcher.find()) {
            out.append(format, last, matcher.start());
            last = matcher.end();
            String conversion = matcher.group(2);
            if ("%".equals(conversion)) {
                out.append('%');
                continue;
            }
            // A conversion other than s or %, a bare % at the end, or an index outside args is
            // accepted here, printing the argument or nothing; Minecraft rejects such a format and
            // shows the key.
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : implicitIndex++;
            if (index >= 0 && index < this.args.length)
                out.append(this.args[index] instanceof class_2561 text ? text.getString() : String.valueOf(this.args[index]));
        }
        out.append(format.substring(last));
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5250 text && java.util.Objects.equals(text.literal, this.literal) && java.util.Objects.equals(text.key, this.key)
                && Arrays.equals(text.args, this.args) && text.siblings.equals(this.siblings) && text.style.equals(this.style);
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        // Returns the displayed string; Minecraft's text gives a debug form of its content,
        // siblings and style.
        return getString();
    }
}
