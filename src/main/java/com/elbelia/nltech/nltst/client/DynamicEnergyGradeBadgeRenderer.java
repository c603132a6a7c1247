/*
 * Client-side helpers that draw energy grade tokens inside text. DynamicEnergyGradeText splits
 * text into literal and grade segments; literals are drawn as plain text, and each grade becomes a
 * bold coloured badge from a RenderSpec computed for the current time. Animated specs also get a
 * shimmer band clipped to a moving window. trimInline measures the segments and cuts them to a
 * pixel budget ending in "...", and the draw methods report the width stored in the resulting
 * TrimmedInline.
 */
package com.elbelia.nltech.nltst.client;

import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeText;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5251;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class DynamicEnergyGradeBadgeRenderer {
    private static final String ELLIPSIS = "...";

    private DynamicEnergyGradeBadgeRenderer() {
    }

    public static boolean containsGradeToken(String rawText) {
        return DynamicEnergyGradeText.containsGradeToken(rawText);
    }

    /**
     * Measures the styled label, so bold glyph widths are included.
     */
    public static int badgeWidth(class_327 textRenderer, String rawGrade) {
        DynamicEnergyGradeText.RenderSpec spec = DynamicEnergyGradeText.renderSpec(rawGrade, System.currentTimeMillis());
        return badgeWidth(textRenderer, spec);
    }

    /**
     * Returns the drawn width so callers can advance a cursor past the badge.
     */
    public static int drawBadge(class_332 context, class_327 textRenderer, int x, int y, String rawGrade) {
        long nowMs = System.currentTimeMillis();
        DynamicEnergyGradeText.RenderSpec spec = DynamicEnergyGradeText.renderSpec(rawGrade, nowMs);
        return drawBadge(context, textRenderer, x, y, spec, nowMs);
    }

    /**
     * Shifts left by half the width, using integer division: a width of 25 draws from centerX -
     * 12.
     */
    public static int drawBadgeCentered(class_332 context, class_327 textRenderer, int centerX, int y, String rawGrade) {
        long nowMs = System.currentTimeMillis();
        DynamicEnergyGradeText.RenderSpec spec = DynamicEnergyGradeText.renderSpec(rawGrade, nowMs);
        int width = badgeWidth(textRenderer, spec);
        return drawBadge(context, textRenderer, centerX - (width / 2), y, spec, nowMs);
    }

    /**
     * Integer.MAX_VALUE as the budget means nothing is trimmed, so this is the full width.
     */
    public static int inlineWidth(class_327 textRenderer, String rawText) {
        return trimInline(textRenderer, rawText, Integer.MAX_VALUE).width();
    }

    public static int drawInline(class_332 context, class_327 textRenderer, int x, int y, String rawText, int textColor, boolean shadow, int maxWidth) {
        return drawInline(context, textRenderer, x, y, trimInline(textRenderer, rawText, maxWidth), textColor, shadow);
    }

    public static int drawInline(class_332 context, class_327 textRenderer, int x, int y, TrimmedInline inline, int textColor, boolean shadow) {
        return drawInlineInternal(context, textRenderer, x, y, inline, textColor, shadow);
    }

    /**
     * Literal segments can be cut character by character, but a grade badge is either kept whole
     * or dropped along with everything after it.
     */
    public static TrimmedInline trimInline(class_327 textRenderer, String rawText, int maxWidth) {
        List<DynamicEnergyGradeText.InlineSegment> segments = DynamicEnergyGradeText.inlineSegments(rawText);
        // When parsing yields no segments, the raw text ("" for null) comes back as one literal
        // without applying maxWidth.
        if (segments.isEmpty()) {
            String literal = rawText == null ? "" : rawText;
            return new TrimmedInline(List.of(DynamicEnergyGradeText.InlineSegment.literal(literal)), false, textRenderer.method_1727(literal));
        }

        int fullWidth = 0;
        for (DynamicEnergyGradeText.InlineSegment segment : segments) {
            fullWidth += segmentWidth(textRenderer, segment);
        }
        // A budget of zero or less draws nothing but reports the text as truncated.
        if (maxWidth <= 0) {
            return new TrimmedInline(List.of(), !segments.isEmpty(), 0);
        }
        if (fullWidth <= maxWidth) {
            return new TrimmedInline(segments, false, fullWidth);
        }

        int ellipsisWidth = textRenderer.method_1727(ELLIPSIS);
        // When even the ellipsis does not fit, only a cut-down ellipsis is returned.
        if (ellipsisWidth >= maxWidth) {
            String trimmed = textRenderer.method_27523(ELLIPSIS, maxWidth);
            return new TrimmedInline(List.of(DynamicEnergyGradeText.InlineSegment.literal(trimmed)), true, textRenderer.method_1727(trimmed));
        }

        // Worked example: maxWidth 50 and ellipsis 9 leave 41; a 30-wide literal fits, then a
        // 20-wide grade would reach 50, so it is dropped and the result is the literal plus "..."
        // with width 39.
        int targetWidth = maxWidth - ellipsisWidth;
        int usedWidth = 0;
        List<DynamicEnergyGradeText.InlineSegment> trimmedSegments = new ArrayList<>();
        for (DynamicEnergyGradeText.InlineSegment segment : segments) {
            int segmentWidth = segmentWidth(textRenderer, segment);
            if (usedWidth + segmentWidth <= targetWidth) {
                trimmedSegments.add(segment);
                usedWidth += segmentWidth;
                continue;
            }
            if (!segment.isGrade()) {
                // Fills the remaining room with as much of the literal as fits; an empty cut adds
                // no segment.
                String shortened = textRenderer.method_27523(segment.literal(), Math.max(0, targetWidth - usedWidth));
                if (!shortened.isEmpty()) {
                    trimmedSegments.add(DynamicEnergyGradeText.InlineSegment.literal(shortened));
                    usedWidth += textRenderer.method_1727(shortened);
                }
            }
            break;
        }
        trimmedSegments.add(DynamicEnergyGradeText.InlineSegment.literal(ELLIPSIS));
        // Capped at maxWidth so the reported width never exceeds the budget.
        return new TrimmedInline(List.copyOf(trimmedSegments), true, Math.min(maxWidth, usedWidth + ellipsisWidth));
    }

    /**
     * Grade segments are redrawn from their display string, so their animation follows the clock
     * at draw time; the returned value is the stored width, not the cursor distance.
     */
    private static int drawInlineInternal(class_332 context, class_327 textRenderer, int x, int y, TrimmedInline inline, int textColor, boolean shadow) {
        int cursor = x;
        for (DynamicEnergyGradeText.InlineSegment segment : inline.segments()) {
            if (segment.isGrade()) {
                cursor += drawBadge(context, textRenderer, cursor, y, segment.grade().displayString());
                continue;
            }
            if (!segment.literal().isEmpty()) {
                // The shadow flag selects between the shadowed draw and the plain draw with shadow
                // disabled.
                if (shadow) {
                    context.method_25303(textRenderer, segment.literal(), cursor, y, textColor);
                } else {
                    context.method_51433(textRenderer, segment.literal(), cursor, y, textColor, false);
                }
                cursor += textRenderer.method_1727(segment.literal());
            }
        }
        return inline.width();
    }

    /**
     * The shimmer is drawn first so the label is painted over it.
     */
    private static int drawBadge(class_332 context, class_327 textRenderer, int x, int y, DynamicEnergyGradeText.RenderSpec spec, long nowMs) {
        int width = badgeWidth(textRenderer, spec);
        class_2561 text = styledText(spec.textColor(), spec.label());
        if (spec.animated()) {
            drawShimmer(context, textRenderer, x, y, width, spec, nowMs);
        }
        context.method_51439(textRenderer, text, x, y, spec.textColor(), false);
        return width;
    }

    private static int badgeWidth(class_327 textRenderer, DynamicEnergyGradeText.RenderSpec spec) {
        return textRenderer.method_27525(styledText(spec.textColor(), spec.label()));
    }

    private static int segmentWidth(class_327 textRenderer, DynamicEnergyGradeText.InlineSegment segment) {
        return segment.isGrade() ? badgeWidth(textRenderer, segment.grade().displayString()) : textRenderer.method_1727(segment.literal());
    }

    /**
     * Clamps alpha to 0..255 and keeps only the low 24 colour bits; for example, alpha 300 becomes
     * 255.
     */
    private static int argb(int alpha, int rgb) {
        int safeAlpha = Math.max(0, Math.min(255, alpha));
        return (safeAlpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Every width and draw uses this same bold styled text, so measurement matches what is drawn.
     */
    private static class_2561 styledText(int color, String label) {
        return class_2561.method_43470(label).method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(color)).method_10982(true).method_30938(true));
    }

    /**
     * The band is a fifth of the badge width, at least 4 but no wider than the badge and never
     * under 2. For a width of 40 that gives 8 and a travel of 48: position 0 puts the band fully
     * left of the badge (clipped away), and 0.5 covers x+16 to x+24.
     */
    private static void drawShimmer(class_332 context, class_327 textRenderer, int x, int y, int width, DynamicEnergyGradeText.RenderSpec spec, long nowMs) {
        if (spec.shimmerStrength() <= 0.0D || width <= 1) {
            return;
        }
        int textHeight = textRenderer.field_2000;
        int shimmerWidth = Math.max(2, Math.min(Math.max(4, width / 5), width));
        int travel = Math.max(1, width + shimmerWidth);
        int shimmerLeft = x - shimmerWidth + (int) Math.round(spec.shimmerPosition() * travel);
        int clipLeft = Math.max(x, shimmerLeft);
        int clipRight = Math.min(x + width, shimmerLeft + shimmerWidth);
        if (clipLeft >= clipRight) {
            return;
        }

        // Alpha grows with both strengths: shimmer 0.5 and flicker 0 gives 16 + 22 = 38; argb
        // clamps any overflow.
        int alpha = (int) Math.round(16.0D + (spec.shimmerStrength() * 44.0D) + (spec.flickerStrength() * 18.0D));
        // Clip height covers the font height plus one pixel row.
        enableTransformedScissor(context, clipLeft, y, clipRight, y + textHeight + 1);
        try {
            // Tints the accent colour 34% toward white for the band.
            context.method_51433(textRenderer, spec.label(), x, y, argb(alpha, mix(spec.accentColor(), 0xFFFFFF, 0.34D)), false);
            // Adds a brighter flash in one of every three 120 ms windows; floorMod keeps the
            // result non-negative.
            if (spec.flickerStrength() > 0.0D && Math.floorMod(nowMs / 120L, 3L) == 0L) {
                context.method_51433(textRenderer, spec.label(), x, y, argb(alpha + 10, 0xFFF4FF), false);
            }
        } finally {
            // Disables the scissor in finally, so an exception cannot leave clipping enabled.
            context.method_44380();
        }
    }

    /**
     * The scissor works in screen space, so the rectangle's four corners go through the current
     * pose matrix and their bounding box, widened to whole pixels, becomes the clip; this keeps
     * clipping aligned when the pose is scaled or translated.
     */
    private static void enableTransformedScissor(class_332 context, int left, int top, int right, int bottom) {
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        float x1 = transformX(matrix, left, top);
        float y1 = transformY(matrix, left, top);
        float x2 = transformX(matrix, right, top);
        float y2 = transformY(matrix, right, top);
        float x3 = transformX(matrix, left, bottom);
        float y3 = transformY(matrix, left, bottom);
        float x4 = transformX(matrix, right, bottom);
        float y4 = transformY(matrix, right, bottom);
        context.method_44379(
            (int) Math.floor(Math.min(Math.min(x1, x2), Math.min(x3, x4))),
            (int) Math.floor(Math.min(Math.min(y1, y2), Math.min(y3, y4))),
            (int) Math.ceil(Math.max(Math.max(x1, x2), Math.max(x3, x4))),
            (int) Math.ceil(Math.max(Math.max(y1, y2), Math.max(y3, y4)))
        );
    }

    /**
     * Applies only the 2D part of the matrix, with z taken as 0.
     */
    private static float transformX(Matrix4f matrix, float x, float y) {
        return matrix.m00() * x + matrix.m10() * y + matrix.m30();
    }

    private static float transformY(Matrix4f matrix, float x, float y) {
        return matrix.m01() * x + matrix.m11() * y + matrix.m31();
    }

    /**
     * Blends each colour channel linearly, with the factor clamped to 0..1 and alpha dropped;
     * mixing 0x000000 with 0xFFFFFF at 0.34 gives 255 * 0.34 = 86.7, rounded to 87 per channel
     * (0x575757).
     */
    private static int mix(int left, int right, double factor) {
        double clamped = Math.max(0.0D, Math.min(1.0D, factor));
        int leftRed = (left >> 16) & 0xFF;
        int leftGreen = (left >> 8) & 0xFF;
        int leftBlue = left & 0xFF;
        int rightRed = (right >> 16) & 0xFF;
        int rightGreen = (right >> 8) & 0xFF;
        int rightBlue = right & 0xFF;
        int red = (int) Math.round(leftRed + ((rightRed - leftRed) * clamped));
        int green = (int) Math.round(leftGreen + ((rightGreen - leftGreen) * clamped));
        int blue = (int) Math.round(leftBlue + ((rightBlue - leftBlue) * clamped));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * width is the pixel width reported for the segments; truncated is true when content was cut
     * or dropped.
     */
    @Environment(EnvType.CLIENT)
    public record TrimmedInline(List<DynamicEnergyGradeText.InlineSegment> segments, boolean truncated, int width) {
    }
}
