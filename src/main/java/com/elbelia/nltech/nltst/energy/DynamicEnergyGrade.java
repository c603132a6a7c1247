/*
 * Models an energy grade as a base letter, F through A, plus a count of plus markers that only A
 * may carry, ordered by a single integer rank. It also decides whether a source may push power to
 * a receiver through a set of cables. Grades can come from canonical text, a base with a plus
 * count, a machine tier id, a wire size or a progression index, and all of these map onto the same
 * rank, so A++ has rank 7 and sorts above A+. evaluate checks the weakest cable first, then the
 * receiver's maximum, then the regulated-power rule, and only after that tells idle, constrained
 * and legal outcomes apart. Nested records hold machine input, output and overload settings, which
 * are validated or clamped when constructed.
 */
package com.elbelia.nltech.nltst.energy;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Rank is the base rank plus plusCount, so F is 0, A is 5 and A+ is 6. Since only A carries plus
 * markers, each rank belongs to exactly one grade, and compareTo agrees with the record's equals.
 */
public record DynamicEnergyGrade(DynamicEnergyGrade.Base base, int plusCount) implements Comparable<DynamicEnergyGrade> {

	/**
	 * Matches one base letter followed by any number of plus signs, after trimming and
	 * upper-casing. Text like "B+" passes this pattern but is then rejected by the constructor.
	 */
	private static final Pattern CANONICAL_PATTERN = Pattern.compile("^([FEDCBA])(\\+*)$");
	public static final DynamicEnergyGrade F = new DynamicEnergyGrade(Base.F, 0);

	/**
	 * Every factory below ends in this constructor, so these three rules hold for every grade
	 * object.
	 */
	public DynamicEnergyGrade {
		if (base == null) {
			throw new IllegalStateException("Dynamic Energy grade base may not be null");
		}
		if (plusCount < 0) {
			throw new IllegalStateException("Dynamic Energy plus count may not be negative");
		}
		if (base != Base.A && plusCount > 0) {
			throw new IllegalStateException("Only grade A may carry plus markers");
		}
	}

	public int rank() {
		return base.rank() + plusCount;
	}

	public String displayString() {
		return base.token() + "+".repeat(plusCount);
	}

	public boolean higherThan(DynamicEnergyGrade other) {
		return compareTo(other) > 0;
	}

	public boolean lowerThanOrEqual(DynamicEnergyGrade other) {
		return compareTo(other) <= 0;
	}

	@Override
	public int compareTo(DynamicEnergyGrade other) {
		return Integer.compare(rank(), other.rank());
	}

	@Override
	public String toString() {
		return displayString();
	}

	/**
	 * Example: " a++ " becomes "A++", group 1 is "A" and group 2 has length 2, giving A++. "B+"
	 * matches the pattern but throws in the constructor. A null value becomes the empty string and
	 * fails the match.
	 */
	public static DynamicEnergyGrade parse(String rawValue, String context) {
		String trimmed = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT);
		Matcher matcher = CANONICAL_PATTERN.matcher(trimmed);
		if (!matcher.matches()) {
			throw new IllegalStateException("Malformed Dynamic Energy grade '" + rawValue + "' in " + context
				+ ". Expected F, E, D, C, B, A, A+, A++, ...");
		}
		Base base = Base.parse(matcher.group(1), context);
		return new DynamicEnergyGrade(base, matcher.group(2).length());
	}

	public static DynamicEnergyGrade fromBaseAndPlus(String rawBase, int plusCount, String context) {
		return new DynamicEnergyGrade(Base.parse(rawBase, context), plusCount);
	}

	/**
	 * Takes the digits right after the last "tier_" in the lower-cased id and maps tier n to
	 * progression index n-1. So "machine_tier_3" gives D, and tier 7 gives A+. The method throws
	 * if the marker is missing, no digits follow it, the number is too large for an int, or the
	 * tier is 0.
	 */
	public static DynamicEnergyGrade inferMachineTierGrade(String tierId, String context) {
		String normalized = tierId == null ? "" : tierId.trim().toLowerCase(Locale.ROOT);
		int marker = normalized.lastIndexOf("tier_");
		if (marker < 0) {
			throw new IllegalStateException("Unable to infer Dynamic Energy grade from machine tier '" + tierId + "' in " + context
				+ ". Add an explicit grade.");
		}
		int index = marker + "tier_".length();
		StringBuilder digits = new StringBuilder();
		while (index < normalized.length() && Character.isDigit(normalized.charAt(index))) {
			digits.append(normalized.charAt(index));
			index++;
		}
		if (digits.isEmpty()) {
			throw new IllegalStateException("Unable to infer Dynamic Energy grade from machine tier '" + tierId + "' in " + context
				+ ". Add an explicit grade.");
		}
		int tierNumber;
		try {
			tierNumber = Integer.parseInt(digits.toString());
		} catch (NumberFormatException exception) {
			throw new IllegalStateException("Unable to infer Dynamic Energy grade from machine tier '" + tierId + "' in " + context, exception);
		}
		if (tierNumber <= 0) {
			throw new IllegalStateException("Machine tier '" + tierId + "' in " + context + " must map to a positive grade progression index");
		}
		return fromProgressionIndex(tierNumber - 1, context);
	}

	public static DynamicEnergyGrade inferWireGrade(DynamicEnergyWireRegistry.WireSize wireSize) {
		return switch (wireSize) {
			case SMALL -> new DynamicEnergyGrade(Base.F, 0);
			case MEDIUM -> new DynamicEnergyGrade(Base.E, 0);
			case LARGE -> new DynamicEnergyGrade(Base.D, 0);
		};
	}

	/**
	 * Indices 0 through 5 map directly to F through A. Higher indices stay on A and add one plus
	 * per step, so index 8 gives A+++.
	 */
	public static DynamicEnergyGrade fromProgressionIndex(int progressionIndex, String context) {
		if (progressionIndex < 0) {
			throw new IllegalStateException("Negative Dynamic Energy grade index " + progressionIndex + " in " + context);
		}
		if (progressionIndex <= Base.A.rank()) {
			return new DynamicEnergyGrade(Base.fromRank(progressionIndex, context), 0);
		}
		return new DynamicEnergyGrade(Base.A, progressionIndex - Base.A.rank());
	}

	/**
	 * Returns the lowest-ranked grade, or the fallback when the collection is null or empty.
	 */
	public static DynamicEnergyGrade weakest(Collection<DynamicEnergyGrade> grades, DynamicEnergyGrade fallback) {
		if (grades == null || grades.isEmpty()) {
			return fallback;
		}
		return grades.stream().min(Comparator.naturalOrder()).orElse(fallback);
	}

	public static TransferCheck evaluateActiveTransfer(OutputProfile source, InputProfile sink, Collection<DynamicEnergyGrade> cableGrades) {
		return evaluate(source, sink, cableGrades, true);
	}

	public static TransferCheck evaluateIdleCompatibility(OutputProfile source, InputProfile sink, Collection<DynamicEnergyGrade> cableGrades) {
		return evaluate(source, sink, cableGrades, false);
	}

	/**
	 * activeAttempt decides which incompatible state is reported. It also decides whether a
	 * compatible pairing stops at IDLE or is graded further.
	 */
	private static TransferCheck evaluate(OutputProfile source, InputProfile sink, Collection<DynamicEnergyGrade> cableGrades,
		boolean activeAttempt) {
		DynamicEnergyGrade transferGrade = source.emittedGrade();
		// With no cables, the fallback is the transfer grade itself, so the cable check below
		// cannot fail for an empty path.
		DynamicEnergyGrade weakestCableGrade = weakest(cableGrades, transferGrade);
		// This is the only failure that sets retryableWithDifferentPath to true. Example: a C
		// source over a path whose weakest cable is E fails here, because rank 3 is above rank 1.
		if (transferGrade.higherThan(weakestCableGrade)) {
			String reason = "Cable grade " + weakestCableGrade.displayString() + " cannot safely carry "
				+ transferGrade.displayString();
			return new TransferCheck(
				activeAttempt ? TransferState.INCOMPATIBLE_ACTIVE : TransferState.INCOMPATIBLE_INACTIVE,
				transferGrade,
				weakestCableGrade,
				reason,
				false,
				true
			);
		}
		// Example: a B source into a receiver whose maximum is C fails here, even when every cable
		// allows B.
		if (transferGrade.higherThan(sink.maxInputGrade())) {
			String reason = "Receiver limit " + sink.maxInputGrade().displayString() + " is below " + transferGrade.displayString();
			return new TransferCheck(
				activeAttempt ? TransferState.INCOMPATIBLE_ACTIVE : TransferState.INCOMPATIBLE_INACTIVE,
				transferGrade,
				weakestCableGrade,
				reason,
				false,
				false
			);
		}
		// Power above the native grade but within the maximum is refused only when the receiver
		// requires regulated power and the source's mode is RAW.
		if (transferGrade.higherThan(sink.nativeGrade()) && sink.requireRegulatedAboveNative()
			&& source.outputMode() != OutputMode.REGULATED) {
			String reason = "Receiver needs regulated power above " + sink.nativeGrade().displayString();
			return new TransferCheck(
				activeAttempt ? TransferState.INCOMPATIBLE_ACTIVE : TransferState.INCOMPATIBLE_INACTIVE,
				transferGrade,
				weakestCableGrade,
				reason,
				false,
				false
			);
		}
		// An idle check stops here with transfer allowed, so it never reports LEGAL_CONSTRAINED.
		if (!activeAttempt) {
			return new TransferCheck(
				TransferState.IDLE,
				transferGrade,
				weakestCableGrade,
				"No active power moving.",
				true,
				false
			);
		}
		// Example: native D, maximum B, and a regulated B source reach this point and give
		// LEGAL_CONSTRAINED with transfer still allowed.
		if (transferGrade.higherThan(sink.nativeGrade())) {
			String reason = transferGrade.displayString() + " is above the receiver's normal grade " + sink.nativeGrade().displayString();
			return new TransferCheck(
				TransferState.LEGAL_CONSTRAINED,
				transferGrade,
				weakestCableGrade,
				reason,
				true,
				false
			);
		}
		return new TransferCheck(
			TransferState.LEGAL,
			transferGrade,
			weakestCableGrade,
			"Power " + transferGrade.displayString() + " is safe",
			true,
			false
		);
	}

	/**
	 * Ranks run from 0 to 5 and serve both for ordering and as progression indices. fromRank
	 * depends on each rank being unique.
	 */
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
			return token;
		}

		public int rank() {
			return rank;
		}

		/**
		 * Compares one trimmed, upper-cased token against the letters; null and any other text
		 * throw.
		 */
		private static Base parse(String rawValue, String context) {
			String normalized = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.ROOT);
			for (Base value : values()) {
				if (value.token.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported Dynamic Energy grade base '" + rawValue + "' in " + context);
		}

		private static Base fromRank(int rank, String context) {
			for (Base value : values()) {
				if (value.rank == rank) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported Dynamic Energy base rank " + rank + " in " + context);
		}
	}

	public enum EndpointRole {
		SOURCE,
		SINK
	}

	public enum OutputMode {
		RAW,
		REGULATED;

		public static OutputMode parse(String rawValue, String context) {
			String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
			return switch (normalized) {
				case "raw" -> RAW;
				case "regulated" -> REGULATED;
				default -> throw new IllegalStateException("Unsupported Dynamic Energy output mode '" + rawValue + "' in " + context);
			};
		}
	}

	public enum FailureMode {
		NONE,
		TRIP,
		JAM,
		BURN,
		THROTTLE;

		/**
		 * A null or empty value means NONE, whereas OutputMode.parse has no default and throws.
		 */
		public static FailureMode parse(String rawValue, String context) {
			String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
			return switch (normalized) {
				case "", "none" -> NONE;
				case "trip" -> TRIP;
				case "jam" -> JAM;
				case "burn" -> BURN;
				case "throttle" -> THROTTLE;
				default -> throw new IllegalStateException("Unsupported Dynamic Energy overload mode '" + rawValue + "' in " + context);
			};
		}
	}

	public enum TransferState {
		LEGAL("legal"),
		LEGAL_CONSTRAINED("legal_constrained"),
		IDLE("idle"),
		INCOMPATIBLE_INACTIVE("incompatible_inactive"),
		INCOMPATIBLE_ACTIVE("incompatible_active");

		private final String id;

		TransferState(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}

	public record OverloadProfile(
		FailureMode failureMode,
		double stressLimit,
		double stressPerViolation,
		double stressRecoveryPerTick,
		int faultTicks,
		double throttleFactor
	) {

		/**
		 * Uses TRIP with the same double values that the constructor falls back to for non-finite
		 * input, plus 80 fault ticks.
		 */
		public static final OverloadProfile DEFAULT_MACHINE = new OverloadProfile(
			FailureMode.TRIP,
			2.0D,
			1.0D,
			0.25D,
			80,
			0.35D
		);

		public OverloadProfile {
			if (failureMode == null) {
				throw new IllegalStateException("Dynamic Energy overload failure mode may not be null");
			}
			// A NaN or infinite value takes its fallback, and the result is then raised to its
			// minimum. The fallbacks and minimums are: stressLimit 2.0 and 0.1, per-violation 1.0
			// and 0.1, recovery 0.25 and 0. Example: a throttleFactor of 1.5 is capped to 1.0 by
			// the outer clamp.
			stressLimit = sanitize(stressLimit, 2.0D, 0.1D);
			stressPerViolation = sanitize(stressPerViolation, 1.0D, 0.1D);
			stressRecoveryPerTick = sanitize(stressRecoveryPerTick, 0.25D, 0.0D);
			// A negative faultTicks becomes 0.
			faultTicks = Math.max(0, faultTicks);
			throttleFactor = Math.max(0.05D, Math.min(1.0D, sanitize(throttleFactor, 0.35D, 0.05D)));
		}

		public String consequenceSummary() {
			return switch (failureMode) {
				case NONE -> "blocks unsafe power";
				case TRIP -> "shuts off for " + faultTicks + " ticks";
				case JAM -> "jams until manually reset";
				case BURN -> "burns out if overloaded";
				case THROTTLE -> "slows down after overload";
			};
		}

		private static double sanitize(double value, double fallback, double minimum) {
			double resolved = Double.isFinite(value) ? value : fallback;
			return Math.max(minimum, resolved);
		}
	}

	public record InputProfile(
		DynamicEnergyGrade nativeGrade,
		DynamicEnergyGrade maxInputGrade,
		boolean requireRegulatedAboveNative,
		OverloadProfile overloadProfile
	) {

		public InputProfile {
			if (nativeGrade == null || maxInputGrade == null || overloadProfile == null) {
				throw new IllegalStateException("Dynamic Energy input profile may not contain null values");
			}
			// A maximum equal to the native grade is accepted; only a maximum below the native
			// grade throws.
			if (maxInputGrade.compareTo(nativeGrade) < 0) {
				throw new IllegalStateException("Dynamic Energy max input grade " + maxInputGrade.displayString()
					+ " may not sit below native grade " + nativeGrade.displayString());
			}
		}
	}

	public record OutputProfile(DynamicEnergyGrade emittedGrade, OutputMode outputMode) {

		public OutputProfile {
			if (emittedGrade == null || outputMode == null) {
				throw new IllegalStateException("Dynamic Energy output profile may not contain null values");
			}
		}
	}

	public record MachineContract(
		DynamicEnergyGrade nativeGrade,
		DynamicEnergyGrade maxInputGrade,
		DynamicEnergyGrade outputGrade,
		OutputMode outputMode,
		boolean requireRegulatedInputAboveNative,
		OverloadProfile overloadProfile
	) {

		/**
		 * Applies the same null and maximum-versus-native rules as InputProfile and OutputProfile,
		 * so the profiles derived below construct without throwing.
		 */
		public MachineContract {
			if (nativeGrade == null || maxInputGrade == null || outputGrade == null || outputMode == null || overloadProfile == null) {
				throw new IllegalStateException("Dynamic Energy machine contract may not contain null values");
			}
			if (maxInputGrade.compareTo(nativeGrade) < 0) {
				throw new IllegalStateException("Dynamic Energy max input grade " + maxInputGrade.displayString()
					+ " may not sit below native grade " + nativeGrade.displayString());
			}
		}

		/**
		 * Builds a new InputProfile on each call from the contract's fields.
		 */
		public InputProfile inputProfile() {
			return new InputProfile(nativeGrade, maxInputGrade, requireRegulatedInputAboveNative, overloadProfile);
		}

		public OutputProfile outputProfile() {
			return new OutputProfile(outputGrade, outputMode);
		}
	}

	/**
	 * Results from evaluate always carry a non-null weakestCableGrade, because an empty cable set
	 * falls back to the transfer grade.
	 */
	public record TransferCheck(
		TransferState state,
		DynamicEnergyGrade transferGrade,
		@Nullable DynamicEnergyGrade weakestCableGrade,
		String detail,
		boolean transferAllowed,
		boolean retryableWithDifferentPath
	) {

		public boolean constrained() {
			return state == TransferState.LEGAL_CONSTRAINED;
		}

		public boolean activeIllegal() {
			return state == TransferState.INCOMPATIBLE_ACTIVE;
		}

		@Nullable
		public DynamicEnergyGrade weakestCableGrade() {
			return weakestCableGrade;
		}
	}
}
