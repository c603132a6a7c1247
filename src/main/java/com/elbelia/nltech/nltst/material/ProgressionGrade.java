/*
 * Represents a grade on the ladder F, E, D, C, B, A, then A+, A++ and so on, stored as a base
 * letter plus a count of plus markers that only A may carry. Ordering, atLeast and lowerThan all
 * compare one rank, the base rank plus the plus count, so A++ ranks 7. parse reads text such as "
 * a+ " after trimming and upper-casing. fromProgressionIndex maps a rank back to a grade, and
 * weakest returns the lowest grade of a collection.
 */
package com.elbelia.nltech.nltst.material;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public record ProgressionGrade(Base base, int plusCount) implements Comparable<ProgressionGrade> {
    /**
     * Matches one base letter followed by zero or more '+' characters, for example "A++".
     */
    private static final Pattern CANONICAL_PATTERN = Pattern.compile("^([FEDCBA])(\\+*)$");

    public static final ProgressionGrade F = new ProgressionGrade(Base.F, 0);

    public ProgressionGrade {
        if (base == null) {
            throw new IllegalStateException("Progression grade base may not be null");
        }
        if (plusCount < 0) {
            throw new IllegalStateException("Progression grade plus count may not be negative");
        }
        // Limiting pluses to A keeps each rank tied to one grade; B+ would otherwise share rank 5
        // with A.
        if (base != Base.A && plusCount > 0) {
            throw new IllegalStateException("Only grade A may carry plus markers");
        }
    }

    public int rank() {
        return this.base.rank() + this.plusCount;
    }

    public String displayString() {
        return this.base.token() + "+".repeat(this.plusCount);
    }

    public boolean atLeast(ProgressionGrade other) {
        return this.compareTo(other) >= 0;
    }

    public boolean lowerThan(ProgressionGrade other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public int compareTo(ProgressionGrade other) {
        // Because each rank belongs to exactly one grade, this ordering agrees with record
        // equality.
        return Integer.compare(this.rank(), other.rank());
    }

    @Override
    public String toString() {
        return displayString();
    }

    public static ProgressionGrade parse(String rawValue, String context) {
        // Null becomes an empty string, which fails the match and produces the malformed-grade
        // error.
        String trimmed = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT);
        Matcher matcher = CANONICAL_PATTERN.matcher(trimmed);
        if (!matcher.matches()) {
            throw new IllegalStateException("Malformed progression grade '" + rawValue + "' in " + context
                    + ". Expected F, E, D, C, B, A, A+, A++, ...");
        }

        Base base = Base.parse(matcher.group(1), context);
        // The plus count is the length of the second group, so "A++" gives 2.
        return new ProgressionGrade(base, matcher.group(2).length());
    }

    public static ProgressionGrade fromProgressionIndex(int progressionIndex, String context) {
        if (progressionIndex < 0) {
            throw new IllegalStateException("Negative progression grade index " + progressionIndex + " in " + context);
        }
        // Indices 0 through 5 map straight to bases; above that the excess becomes pluses, so 7
        // gives A with 2.
        if (progressionIndex <= Base.A.rank()) {
            return new ProgressionGrade(Base.fromRank(progressionIndex, context), 0);
        }
        return new ProgressionGrade(Base.A, progressionIndex - Base.A.rank());
    }

    @Nullable
    public static ProgressionGrade weakest(Collection<ProgressionGrade> grades) {
        // A null or empty collection yields null; ties cannot give different answers, because
        // equal ranks mean equal grades.
        return grades == null || grades.isEmpty() ? null : grades.stream().min(Comparator.naturalOrder()).orElse(null);
    }

    public enum Base {
        F("F", 0),
        E("E", 1),
        D("D", 2),
        C("C", 3),
        B("B", 4),
        A("A", 5);

        private final String token;
        private final int rank;

        Base(String token, int rank) {
            this.token = token;
            this.rank = rank;
        }

        public String token() {
            return this.token;
        }

        public int rank() {
            return this.rank;
        }

        /**
         * parse calls this only after the pattern has already matched one of the six letters.
         */
        private static Base parse(String rawValue, String context) {
            String normalized = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT);
            for (Base value : values()) {
                if (value.token.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported progression grade base '" + rawValue + "' in " + context);
        }

        private static Base fromRank(int rank, String context) {
            for (Base value : values()) {
                if (value.rank == rank) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported progression base rank " + rank + " in " + context);
        }
    }
}
