/*
 * Formats material data for EMI inspector widgets and supplies layout, scrolling and drawing
 * helpers for them. The summarize methods turn a label and a collection into a DisplayValue: a
 * short visible line showing at most chipLimit entries followed by " +N" for the rest, and a
 * tooltip that lists every entry under the label. Text helpers wrap words to a pixel width and
 * draw the lines until a bottom limit is reached. Scroll helpers compute and apply offsets, draw a
 * proportional scrollbar and clip rendering to a region. The only state kept between calls is the
 * set of names checkScrollCoverage has already warned about.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.Nltst;

import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
final class MaterialInspectorFormatter {
    /**
     * Package-visible so other inspector code can draw in the same handle colour.
     */
    static final int SCROLLBAR_COLOR = 0xFF202020;

    private static final int SCROLLBAR_TRACK = 0x55323D47;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SCROLLBAR_MARGIN = 2;
    /**
     * Names already reported by checkScrollCoverage; a name is logged only the first time it
     * fails, and the set keeps its names for as long as the class is loaded.
     */
    private static final Set<String> SCROLL_CHECK_WARNINGS = new LinkedHashSet<>();

    private MaterialInspectorFormatter() {
    }

    /**
     * Values are humanized before summarizing, so "iron_ore" and "Iron-Ore" both become "Iron Ore"
     * and are counted once.
     */
    static DisplayValue summarizeTokens(class_2561 label, Collection<String> values, int chipLimit) {
        return summarize(label, values, chipLimit, MaterialInspectorFormatter::humanizeToken);
    }

    static DisplayValue summarizeLiteral(class_2561 label, Collection<String> values, int chipLimit) {
        return summarize(label, values, chipLimit, Function.identity());
    }

    /**
     * Unlike summarize, groups are not deduplicated. The visible line shows each group's name with
     * its match count; the tooltip shows every group, even past chipLimit, each followed by its
     * details indented under it. chipLimit must not be negative, because it becomes the ArrayList
     * capacity.
     */
    static DisplayValue summarizeUsage(class_2561 label, List<MaterialEmiRecipe.UseGroup> groups, int chipLimit) {
        if (groups.isEmpty()) {
            return new DisplayValue(
                class_2561.method_43471("emi.nltst.material.none").getString(),
                List.of(class_2561.method_43470(label.getString() + ": " + class_2561.method_43471("emi.nltst.material.none").getString()))
            );
        }

        List<String> visible = new ArrayList<>(Math.min(chipLimit, groups.size()));
        for (int index = 0; index < groups.size() && index < chipLimit; index++) {
            MaterialEmiRecipe.UseGroup group = groups.get(index);
            visible.add(counted(group.name(), group.matches()));
        }
        // For 5 groups and a chipLimit of 2, two names are shown and hidden is 3, so the summary
        // ends in " +3".
        int hidden = Math.max(0, groups.size() - visible.size());
        String summary = String.join(", ", visible);
        if (hidden > 0) {
            summary += " +" + hidden;
        }

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(label.getString()));
        for (MaterialEmiRecipe.UseGroup group : groups) {
            tooltip.add(class_2561.method_43470(counted(group.name(), group.matches())));
            for (MaterialEmiRecipe.UseDetail detail : group.details()) {
                tooltip.add(class_2561.method_43470("  - " + detail.displayLabel()));
            }
        }
        return new DisplayValue(summary, List.copyOf(tooltip));
    }

    /**
     * Same chip layout as summarizeUsage, but entries are joined with " | " and used as given,
     * with no formatting and no deduplication.
     */
    static DisplayValue summarizeLines(class_2561 label, List<String> values, int chipLimit) {
        if (values == null || values.isEmpty()) {
            return new DisplayValue(
                class_2561.method_43471("emi.nltst.material.none").getString(),
                List.of(class_2561.method_43470(label.getString() + ": " + class_2561.method_43471("emi.nltst.material.none").getString()))
            );
        }

        List<String> visible = new ArrayList<>(Math.min(chipLimit, values.size()));
        for (int index = 0; index < values.size() && index < chipLimit; index++) {
            visible.add(values.get(index));
        }
        int hidden = Math.max(0, values.size() - visible.size());
        String summary = String.join(" | ", visible);
        if (hidden > 0) {
            summary += " +" + hidden;
        }

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(label.getString()));
        for (String value : values) {
            tooltip.add(class_2561.method_43470("  - " + value));
        }
        return new DisplayValue(summary, List.copyOf(tooltip));
    }

    /**
     * A count of 1 or less leaves the value unchanged, so "Copper" with 3 becomes "Copper x3" and
     * with 1 stays "Copper".
     */
    static String counted(String value, int count) {
        return count > 1 ? value + " x" + count : value;
    }

    /**
     * The bounds are given in widget space, so all four corners are passed through the current
     * pose matrix and the clip region is the axis-aligned box around them. This keeps the region
     * correct when the pose is translated or scaled. Empty bounds, or a box that collapses to
     * nothing, skip the renderer entirely.
     */
    static void withScissor(class_332 context, Bounds bounds, Runnable renderer) {
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        Matrix4f positionMatrix = context.method_51448().method_23760().method_23761();
        float topLeftX = transformX(positionMatrix, bounds.x(), bounds.y());
        float topLeftY = transformY(positionMatrix, bounds.x(), bounds.y());
        float topRightX = transformX(positionMatrix, bounds.right(), bounds.y());
        float topRightY = transformY(positionMatrix, bounds.right(), bounds.y());
        float bottomLeftX = transformX(positionMatrix, bounds.x(), bounds.bottom());
        float bottomLeftY = transformY(positionMatrix, bounds.x(), bounds.bottom());
        float bottomRightX = transformX(positionMatrix, bounds.right(), bounds.bottom());
        float bottomRightY = transformY(positionMatrix, bounds.right(), bounds.bottom());

        int minX = class_3532.method_15375(Math.min(Math.min(topLeftX, topRightX), Math.min(bottomLeftX, bottomRightX)));
        int minY = class_3532.method_15375(Math.min(Math.min(topLeftY, topRightY), Math.min(bottomLeftY, bottomRightY)));
        int maxX = class_3532.method_15386(Math.max(Math.max(topLeftX, topRightX), Math.max(bottomLeftX, bottomRightX)));
        int maxY = class_3532.method_15386(Math.max(Math.max(topLeftY, topRightY), Math.max(bottomLeftY, bottomRightY)));
        // After the min and max corners are converted to integers, a zero-width or zero-height box
        // is skipped.
        if (maxX <= minX || maxY <= minY) {
            return;
        }

        context.method_44379(minX, minY, maxX, maxY);
        // The call in finally runs even if the renderer throws, so the clip region opened above is
        // always closed again.
        try {
            renderer.run();
        } finally {
            context.method_44380();
        }
    }

    /**
     * Clamps the designed size to the space the holder actually offers, and never goes below 0.
     */
    static int visibleWidth(WidgetHolder widgets, int configuredWidth) {
        return Math.max(0, Math.min(configuredWidth, widgets.getWidth()));
    }

    static int visibleHeight(WidgetHolder widgets, int configuredHeight) {
        return Math.max(0, Math.min(configuredHeight, widgets.getHeight()));
    }

    /**
     * True only when the whole rectangle lies inside the holder; for example an 18x18 slot at x
     * 210 in a holder 220 wide fails, because 210 + 18 = 228 > 220.
     */
    static boolean fits(WidgetHolder widgets, int x, int y, int width, int height) {
        return width > 0
            && height > 0
            && x >= 0
            && y >= 0
            && x + width <= widgets.getWidth()
            && y + height <= widgets.getHeight();
    }

    static int maxScroll(int totalHeight, int viewportHeight) {
        return Math.max(0, totalHeight - viewportHeight);
    }

    /**
     * A positive deltaY scrolls toward the top. With current 30, deltaY 1.0 and step 12, the
     * offset becomes 30 - 12 = 18, which is then passed through method_15340 with 0 and maxOffset
     * as its bounds. No wheel movement, or content that fits, keeps the offset unchanged.
     */
    static int applyScroll(int currentOffset, int maxOffset, double deltaY, int step) {
        if (deltaY == 0.0D || maxOffset <= 0) {
            return currentOffset;
        }
        int scrollDelta = (int) Math.round(deltaY * step);
        return class_3532.method_15340(currentOffset - scrollDelta, 0, maxOffset);
    }

    /**
     * Draws the scrollbar only when the content is taller than the bounds and the bounds are
     * taller than 8 pixels. The track sits 1 pixel in from the right edge, with a 2 pixel gap at
     * the top and the bottom.
     */
    static void drawScrollbar(class_332 context, Bounds bounds, int totalHeight, int scrollOffset) {
        int maxScroll = maxScroll(totalHeight, bounds.height());
        if (maxScroll <= 0 || bounds.height() <= SCROLLBAR_MARGIN * 4) {
            return;
        }

        int trackX = bounds.right() - SCROLLBAR_WIDTH - 1;
        int trackY = bounds.y() + SCROLLBAR_MARGIN;
        int trackHeight = bounds.height() - SCROLLBAR_MARGIN * 2;
        context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackHeight, SCROLLBAR_TRACK);

        // The handle height is the visible fraction of the content times the track height, with a
        // minimum of 10. For a height of 100, a total of 400 and a track of 96, the handle is
        // round(0.25 * 96) = 24 and can travel 72 pixels, so a scroll offset of 150 out of a
        // maximum of 300 places it 36 pixels down the track.
        int handleHeight = Math.max(10, Math.round(bounds.height() / (float) totalHeight * trackHeight));
        int handleTravel = Math.max(0, trackHeight - handleHeight);
        int handleOffset = Math.round((class_3532.method_15340(scrollOffset, 0, maxScroll) / (float) maxScroll) * handleTravel);
        int handleY = trackY + handleOffset;
        context.method_25294(trackX, handleY, trackX + SCROLLBAR_WIDTH, handleY + handleHeight, SCROLLBAR_COLOR);
    }

    /**
     * Logs a warning the first time a named view has content above 0, or content whose bottom is
     * still more than one pixel past the viewport at the maximum scroll.
     */
    static void checkScrollCoverage(String name, int viewportHeight, int minVisibleY, int maxVisibleBottom, int maxScroll) {
        if (viewportHeight <= 0 || name == null || name.isBlank()) {
            return;
        }
        int startScrollLimit = Math.max(0, maxScroll);
        boolean missingStart = minVisibleY < 0;
        // For example, a viewport of 100, a bottom of 250 and a maxScroll of 140 leave 110 pixels,
        // which exceeds 101 and so counts as missing.
        boolean missingEnd = maxVisibleBottom - startScrollLimit > viewportHeight + 1;
        if ((missingStart || missingEnd) && SCROLL_CHECK_WARNINGS.add(name)) {
            Nltst.LOGGER.warn(
                "[emi-scroll-check] {} still has unreachable content at scroll limits: viewportHeight={} contentTop={} contentBottom={} maxScroll={}",
                name,
                viewportHeight,
                minVisibleY,
                maxVisibleBottom,
                startScrollLimit
            );
        }
    }

    /**
     * Applies the matrix to the point (x, y, 0, 1) and keeps the x result; m30 is the x
     * translation, and z is ignored because the UI is flat.
     */
    private static float transformX(Matrix4f matrix, float x, float y) {
        return matrix.m00() * x + matrix.m10() * y + matrix.m30();
    }

    private static float transformY(Matrix4f matrix, float x, float y) {
        return matrix.m01() * x + matrix.m11() * y + matrix.m31();
    }

    /**
     * Each input line is wrapped on its own, so existing line breaks are kept and blank lines stay
     * as empty entries.
     */
    static List<String> wrapLines(class_327 textRenderer, Collection<String> lines, int width) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }
        List<String> output = new ArrayList<>();
        for (String line : lines) {
            output.addAll(wrapLine(textRenderer, line, width));
        }
        return List.copyOf(output);
    }

    /**
     * Wraps greedily at whitespace. A word is added to the current line while the measured width
     * stays within width, otherwise the line is closed and the word starts a new one. A single
     * word wider than width still gets its own line, because an empty line always accepts the next
     * word. A width of 0 or less returns the trimmed text unsplit.
     */
    static List<String> wrapLine(class_327 textRenderer, String line, int width) {
        String text = line == null ? "" : line.trim();
        if (text.isEmpty()) {
            return List.of("");
        }
        if (width <= 0 || textRenderer.method_1727(text) <= width) {
            return List.of(text);
        }

        List<String> output = new ArrayList<>();
        String current = "";
        for (String word : text.split("\\s+")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (current.isEmpty() || textRenderer.method_1727(candidate) <= width) {
                current = candidate;
            } else {
                output.add(current);
                current = word;
            }
        }
        if (!current.isEmpty()) {
            output.add(current);
        }
        return List.copyOf(output);
    }

    /**
     * Returns the y just below the last drawn line, so callers can keep stacking content under it.
     * Drawing stops at the first wrapped line whose bottom would pass maxY, and the lines after it
     * are dropped.
     */
    static int drawWrappedText(
        class_332 context,
        class_327 textRenderer,
        Collection<String> lines,
        int x,
        int startY,
        int width,
        int maxY,
        int lineHeight,
        int color
    ) {
        int y = startY;
        for (String line : wrapLines(textRenderer, lines, width)) {
            if (y + lineHeight > maxY) {
                break;
            }
            context.method_51433(textRenderer, line, x, y, color, false);
            y += lineHeight;
        }
        return y;
    }

    /**
     * Treats ':', '_' and '-' as spaces and capitalizes each word, so "minecraft:IRON_ingot"
     * becomes "Minecraft Iron Ingot". Null, blank or all-separator input gives the "none" message.
     */
    static String humanizeToken(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return class_2561.method_43471("emi.nltst.material.none").getString();
        }
        String[] parts = raw.replace(':', ' ').replace('_', ' ').replace('-', ' ').trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.isEmpty() ? class_2561.method_43471("emi.nltst.material.none").getString() : builder.toString();
    }

    static String kelvin(int value) {
        return value + "K";
    }

    static String percentage(double value) {
        // The ratio is scaled to a percent and rounded, so 0.255 shows as "26%".
        return Math.round(value * 100.0D) + "%";
    }

    /**
     * A negative scale is treated as 0, and Locale.ROOT keeps the decimal point as '.'.
     */
    static String decimal(double value, int scale) {
        return String.format(Locale.ROOT, "%." + Math.max(0, scale) + "f", value);
    }

    /**
     * Joins the two parts with " | " only when both have text; otherwise it returns whichever part
     * is present, or "" when both are missing.
     */
    static String summaryLine(String left, String right) {
        if (left == null || left.isBlank()) {
            return right == null ? "" : right;
        }
        if (right == null || right.isBlank()) {
            return left;
        }
        return left + " | " + right;
    }

    private static DisplayValue summarize(class_2561 label, Collection<String> values, int chipLimit, Function<String, String> formatter) {
        if (values == null || values.isEmpty()) {
            return new DisplayValue(
                class_2561.method_43471("emi.nltst.material.none").getString(),
                List.of(class_2561.method_43470(label.getString() + ": " + class_2561.method_43471("emi.nltst.material.none").getString()))
            );
        }

        // LinkedHashSet drops duplicates created by formatting while keeping the order in which
        // values first appeared, so chip positions and the "+N" count are based on distinct
        // display strings.
        Set<String> formattedValues = new LinkedHashSet<>();
        for (String value : values) {
            formattedValues.add(formatter.apply(value));
        }
        List<String> formatted = List.copyOf(formattedValues);
        List<String> visible = new ArrayList<>(Math.min(chipLimit, formatted.size()));
        for (int index = 0; index < formatted.size() && index < chipLimit; index++) {
            visible.add(formatted.get(index));
        }
        int hidden = Math.max(0, formatted.size() - visible.size());
        String summary = String.join(", ", visible);
        if (hidden > 0) {
            summary += " +" + hidden;
        }

        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(label.getString()));
        for (String value : formatted) {
            tooltip.add(class_2561.method_43470("  - " + value));
        }
        return new DisplayValue(summary, List.copyOf(tooltip));
    }

    /**
     * visible is the single-line chip text; tooltip is an immutable list of the label followed by
     * one line per entry.
     */
    @Environment(EnvType.CLIENT)
    record DisplayValue(String visible, List<class_2561> tooltip) {
    }
}
