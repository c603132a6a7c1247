/*
 * Turns energy grades (a base letter F to A followed by any number of "+" marks) into styled text
 * and per-frame render settings. Raw strings go through parseFlexible, which drops one pair of
 * brackets and hands the rest to DynamicEnergyGrade.parse. inlineSegments splits free text into
 * literal and grade pieces, and inline and containsGradeToken both consume that split. renderSpec
 * derives a full palette and animation strengths from the grade and a millisecond clock, so
 * callers pass the current time on each frame. Only A grades with at least one plus animate, and
 * their colors, pulse, shimmer and flicker loop on periods that shrink as plusCount grows.
 */
package com.elbelia.nltech.nltst.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

public final class DynamicEnergyGradeText {
    /**
     * Matches a grade letter with trailing pluses, bare or in brackets, in either case. The
     * lookarounds reject a match that touches letters, digits, underscores or further pluses, so
     * "B" inside "Bob" is skipped while "[a++]" and a lone "C" match.
     */
    private static final Pattern INLINE_GRADE_PATTERN = Pattern.compile(
        "(?<![A-Za-z0-9_+])(?:\\[([FEDCBA](?:\\+)*)\\]|([FEDCBA](?:\\+)*))(?![A-Za-z0-9_+])",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Plain 0xRRGGBB values with no alpha byte; the helpers below mix them channel by channel.
     */
    private static final int GRADE_F = 0xFF3B30;
    private static final int GRADE_E = 0xFF6A00;
    private static final int GRADE_D = 0xFF9500;
    private static final int GRADE_C = 0xFFD400;
    private static final int GRADE_B = 0xA8FF00;
    private static final int GRADE_A = 0x00D5FF;
    private static final int GRADE_A_PLUS = 0x7A5CFF;
    private static final int GRADE_A_DOUBLE_PLUS = 0xFF2D9A;
    private static final int EXTREME_WHITE = 0xFFF4FF;

    private DynamicEnergyGradeText() {
    }

    public static class_5250 styled(DynamicEnergyGrade grade) {
        return class_2561.method_43470(grade == null ? "" : framedLabel(grade)).method_10862(styleFor(grade));
    }

    public static class_5250 styled(String rawGrade) {
        return styled(parseFlexible(rawGrade));
    }

    /**
     * Null or empty input gives an empty component. Otherwise each segment is appended in order to
     * one empty parent, with grades carrying their grade style and literals unstyled.
     */
    public static class_5250 inline(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return class_2561.method_43473();
        }

        class_5250 result = class_2561.method_43473();
        for (InlineSegment segment : inlineSegments(rawText)) {
            result.method_10852(segment.isGrade()
                ? styled(segment.grade())
                : class_2561.method_43470(segment.literal()));
        }
        return result;
    }

    public static boolean containsGradeToken(String rawText) {
        for (InlineSegment segment : inlineSegments(rawText)) {
            if (segment.isGrade()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the matches left to right with a cursor over consumed text, emitting the gap before
     * each match as a literal and then the match itself. For "Tier [A+] cell" the result is
     * literal "Tier ", grade A+, literal " cell". Group 1 holds the bracket contents and group 2
     * the bare form, so exactly one of them is set. A token whose parse throws
     * IllegalStateException stays in the output as its original text, and the returned list is
     * immutable.
     */
    public static List<InlineSegment> inlineSegments(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return List.of();
        }

        Matcher matcher = INLINE_GRADE_PATTERN.matcher(rawText);
        List<InlineSegment> segments = new ArrayList<>();
        int cursor = 0;
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                segments.add(InlineSegment.literal(rawText.substring(cursor, matcher.start())));
            }

            String token = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            try {
                segments.add(InlineSegment.grade(parseFlexible(token)));
            } catch (IllegalStateException ignored) {
                segments.add(InlineSegment.literal(matcher.group()));
            }
            cursor = matcher.end();
        }

        if (cursor < rawText.length()) {
            segments.add(InlineSegment.literal(rawText.substring(cursor)));
        }
        return List.copyOf(segments);
    }

    /**
     * A null grade still yields the brackets, "[]".
     */
    public static String framedLabel(DynamicEnergyGrade grade) {
        return "[" + (grade == null ? "" : grade.displayString()) + "]";
    }

    public static RenderSpec renderSpec(String rawGrade, long nowMs) {
        return renderSpec(parseFlexible(rawGrade), nowMs);
    }

    /**
     * A null grade gets a fixed grey palette, no motion and the STATIC band. Otherwise colors are
     * computed first, then the band picks base strengths, and time-based values scale them.
     * pulseStrength is pulse times a sine wave running 0.1 to 1.0 (0.1 at phase 0, 1.0 at
     * mid-period). flickerStrength is flicker times the current burst value. shimmerStrength is
     * passed unscaled, alongside a shimmer position in 0..1.
     */
    public static RenderSpec renderSpec(DynamicEnergyGrade grade, long nowMs) {
        if (grade == null) {
            return new RenderSpec("", 0xFFFFFF, 0x1A1A1A, 0x121212, 0x5A5A5A, 0x000000, 0xFFFFFF, 0x111111, false, 0.0, 0.0, 0.0, 0.0, AnimationBand.STATIC);
        }

        int textColor = textColorFor(grade, nowMs);
        int accentColor = accentColorFor(grade, nowMs);
        // A grades get stronger lightening and keep more of the accent in the plate. darken's
        // factor is the fraction of brightness kept, so 0.88 is only slightly darker than the
        // original, and darker than 0.88 is 0.82.
        int borderColor = lighten(textColor, grade.base() == DynamicEnergyGrade.Base.A ? 0.22 : 0.14);
        int plateTopColor = darken(accentColor, grade.base() == DynamicEnergyGrade.Base.A ? 0.82 : 0.88);
        int plateBottomColor = darken(textColor, grade.base() == DynamicEnergyGrade.Base.A ? 0.72 : 0.80);
        int glowColor = grade.base() == DynamicEnergyGrade.Base.A ? accentColor : darken(textColor, 0.55);
        int shadowColor = darken(textColor, 0.74);

        AnimationBand band = animationBand(grade);
        double pulse = switch (band) {
            case STATIC -> 0.0;
            case STABLE -> 0.0;
            // BOOSTED is only reached with exactly one plus, so this evaluates to 0.09.
            case BOOSTED -> 0.08 + Math.min(grade.plusCount(), 2) * 0.01;
            case EXOTIC -> 0.11;
            // Grows 0.008 per plus beyond five, capped at 0.05 extra: eight pluses give 0.13 +
            // 0.024 = 0.154.
            case EXTREME -> 0.13 + Math.min(0.05, Math.max(0, grade.plusCount() - 5) * 0.008);
        };
        double shimmer = switch (band) {
            case STATIC -> 0.0;
            case STABLE -> 0.0;
            case BOOSTED -> 0.18;
            case EXOTIC -> 0.24;
            case EXTREME -> 0.30;
        };
        double flicker = switch (band) {
            case STATIC -> 0.0;
            case STABLE -> 0.0;
            case BOOSTED -> 0.0;
            case EXOTIC -> 0.04;
            case EXTREME -> 0.06 + Math.min(0.04, Math.max(0, grade.plusCount() - 5) * 0.006);
        };
        double phase = normalizedLoop(nowMs, phasePeriodMs(grade));
        double pulseValue = 0.55 + 0.45 * Math.sin((phase * Math.PI * 2.0) - (Math.PI / 2.0));
        // Offsetting the clock by 110 ms per plus puts the shimmer of different grades out of
        // step.
        double shimmerPosition = normalizedLoop(nowMs + grade.plusCount() * 110L, shimmerPeriodMs(grade));
        double flickerValue = flickerBurst(grade, nowMs);

        return new RenderSpec(
            framedLabel(grade),
            textColor,
            plateTopColor,
            plateBottomColor,
            borderColor,
            glowColor,
            accentColor,
            shadowColor,
            band != AnimationBand.STATIC,
            pulse * pulseValue,
            shimmer,
            shimmerPosition,
            flicker * flickerValue,
            band
        );
    }

    /**
     * Static text has no clock, so time 0 is used; grades with three or more pluses always show
     * the start of their color cycle here.
     */
    private static class_2583 styleFor(DynamicEnergyGrade grade) {
        if (grade == null) {
            return class_2583.field_24360;
        }
        return class_2583.field_24360
            .method_27703(class_5251.method_27717(textColorFor(grade, 0L)))
            .method_10982(true)
            .method_30938(true);
    }

    /**
     * The surrounding brackets are removed only when something lies between them, so "[]" is
     * passed through unchanged.
     */
    private static DynamicEnergyGrade parseFlexible(String rawGrade) {
        String sanitized = rawGrade == null ? "" : rawGrade.trim();
        if (sanitized.startsWith("[") && sanitized.endsWith("]") && sanitized.length() >= 3) {
            sanitized = sanitized.substring(1, sanitized.length() - 1);
        }
        return DynamicEnergyGrade.parse(sanitized, "grade text");
    }

    private static int textColorFor(DynamicEnergyGrade grade, long nowMs) {
        if (grade.base() != DynamicEnergyGrade.Base.A) {
            // The case A branch cannot run, but it keeps the enum switch exhaustive, which a
            // switch expression requires.
            return switch (grade.base()) {
                case F -> GRADE_F;
                case E -> GRADE_E;
                case D -> GRADE_D;
                case C -> GRADE_C;
                case B -> GRADE_B;
                case A -> GRADE_A;
            };
        }

        return switch (grade.plusCount()) {
            case 0 -> GRADE_A;
            case 1 -> GRADE_A_PLUS;
            case 2 -> GRADE_A_DOUBLE_PLUS;
            // Three or more pluses cycle through the A, A+ and A++ colors, then move toward
            // EXTREME_WHITE by 0.05 per plus over two, capped at 0.32. Three pluses mix in 0.05;
            // nine or more mix in 0.32.
            default -> {
                int cycle = phaseBlend(nowMs, GRADE_A, GRADE_A_PLUS, GRADE_A_DOUBLE_PLUS);
                yield blend(cycle, EXTREME_WHITE, Math.min(0.32, (grade.plusCount() - 2) * 0.05));
            }
        };
    }

    private static int accentColorFor(DynamicEnergyGrade grade, long nowMs) {
        if (grade.base() != DynamicEnergyGrade.Base.A) {
            return lighten(textColorFor(grade, nowMs), 0.18);
        }

        return switch (grade.plusCount()) {
            case 0 -> blend(GRADE_A, EXTREME_WHITE, 0.18);
            case 1 -> blend(GRADE_A_PLUS, GRADE_A, 0.24);
            case 2 -> blend(GRADE_A_DOUBLE_PLUS, GRADE_A_PLUS, 0.22);
            // Shifting the clock by 180 ms keeps the accent slightly ahead of the text color
            // within the same cycle.
            default -> phaseBlend(nowMs + 180L, GRADE_A, GRADE_A_PLUS, GRADE_A_DOUBLE_PLUS);
        };
    }

    /**
     * Non-A grades and plain A are STATIC, one plus is BOOSTED, two or three pluses are EXOTIC,
     * and four or more are EXTREME.
     */
    private static AnimationBand animationBand(DynamicEnergyGrade grade) {
        if (grade.base() != DynamicEnergyGrade.Base.A || grade.plusCount() <= 0) {
            return AnimationBand.STATIC;
        }

        return switch (grade.plusCount()) {
            case 1 -> AnimationBand.BOOSTED;
            case 2, 3 -> AnimationBand.EXOTIC;
            default -> AnimationBand.EXTREME;
        };
    }

    private static long phasePeriodMs(DynamicEnergyGrade grade) {
        if (grade.base() != DynamicEnergyGrade.Base.A) {
            return 2_400L;
        }
        // Each plus shortens the loop by 180 ms, down to a floor of 620 ms: three pluses give
        // 1,260 ms.
        return Math.max(620L, 1_800L - (grade.plusCount() * 180L));
    }

    private static long shimmerPeriodMs(DynamicEnergyGrade grade) {
        if (grade.base() != DynamicEnergyGrade.Base.A) {
            return 2_400L;
        }
        return Math.max(500L, 1_650L - (grade.plusCount() * 160L));
    }

    /**
     * floorMod keeps negative times inside the period, so the result is always in the range 0 to
     * just under 1; a non-positive period yields 0.
     */
    private static double normalizedLoop(long nowMs, long periodMs) {
        if (periodMs <= 0L) {
            return 0.0;
        }
        long positive = Math.floorMod(nowMs, periodMs);
        return positive / (double) periodMs;
    }

    /**
     * Only A grades with two or more pluses flicker. Time is cut into windows of max(90, 260 −
     * 18·plus) ms, and only one window in every cadence windows fires, offset by plusCount. Inside
     * a firing window the value rises from 0.45 to 1.0 and back along a half sine. For A++ this
     * gives 224 ms windows and cadence 6, and window b fires when b + 2 is divisible by 6.
     */
    private static double flickerBurst(DynamicEnergyGrade grade, long nowMs) {
        if (grade.base() != DynamicEnergyGrade.Base.A || grade.plusCount() < 2) {
            return 0.0;
        }

        long window = Math.max(90L, 260L - (grade.plusCount() * 18L));
        long pulseBucket = Math.floorDiv(nowMs, window);
        // Cadence falls from 6 at two pluses to its floor of 3 at five or more.
        int cadence = Math.max(3, 8 - Math.min(grade.plusCount(), 5));
        if (((pulseBucket + grade.plusCount()) % cadence) != 0L) {
            return 0.0;
        }

        double burstPhase = normalizedLoop(nowMs + (grade.plusCount() * 37L), window);
        return 0.45 + (0.55 * Math.sin(burstPhase * Math.PI));
    }

    /**
     * Runs one 1,900 ms loop: the first half fades first into second, the second half fades second
     * into third, and then it jumps back to first. At 475 ms the phase is 0.25, halfway between
     * first and second.
     */
    private static int phaseBlend(long nowMs, int first, int second, int third) {
        double phase = normalizedLoop(nowMs, 1_900L);
        if (phase < 0.5) {
            return blend(first, second, phase / 0.5);
        }
        return blend(second, third, (phase - 0.5) / 0.5);
    }

    private static int lighten(int color, double factor) {
        return blend(color, EXTREME_WHITE, factor);
    }

    /**
     * Multiplies each channel by the clamped factor, so 1.0 keeps the color and 0.0 gives black.
     */
    private static int darken(int color, double factor) {
        double clamped = Math.max(0.0, Math.min(1.0, factor));
        int red = (int) Math.round(((color >> 16) & 0xFF) * clamped);
        int green = (int) Math.round(((color >> 8) & 0xFF) * clamped);
        int blue = (int) Math.round((color & 0xFF) * clamped);
        return (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
    }

    /**
     * Mixes linearly per channel with the factor clamped to 0..1, where 0 gives left and 1 gives
     * right. For blend(GRADE_A, EXTREME_WHITE, 0.18), green is 213 + (244 − 213)·0.18 = 218.58,
     * which rounds to 219.
     */
    private static int blend(int left, int right, double factor) {
        double clamped = Math.max(0.0, Math.min(1.0, factor));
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

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public enum AnimationBand {
        STATIC,
        STABLE,
        BOOSTED,
        EXOTIC,
        EXTREME
    }

    public record RenderSpec(
        String label,
        int textColor,
        int plateTopColor,
        int plateBottomColor,
        int borderColor,
        int glowColor,
        int accentColor,
        int shadowColor,
        boolean animated,
        double pulseStrength,
        double shimmerStrength,
        double shimmerPosition,
        double flickerStrength,
        AnimationBand band
    ) {
    }

    /**
     * A segment is either a literal piece (grade null) or a grade piece (literal empty); isGrade
     * tells them apart by the grade field alone.
     */
    public record InlineSegment(String literal, DynamicEnergyGrade grade) {
        public static InlineSegment literal(String literal) {
            return new InlineSegment(literal, null);
        }

        public static InlineSegment grade(DynamicEnergyGrade grade) {
            return new InlineSegment("", grade);
        }

        public boolean isGrade() {
            return grade != null;
        }

        /**
         * Grade pieces render as their bracketed label, so a bare grade in the source text comes
         * back in bracket form.
         */
        public String displayText() {
            return isGrade() ? DynamicEnergyGradeText.framedLabel(grade) : literal;
        }
    }
}
