/*
 * Holds one analyzer result and converts it to and from a packet buffer. toPacket writes the
 * fields in declaration order, and each list goes out as a count followed by its strings.
 * fromPacket reads them back in exactly that order. Any field that is added, removed or reordered
 * must therefore be changed in both methods together, or every later field will decode wrongly.
 * noData builds the placeholder result that the analyzer item checks for.
 */
package com.elbelia.nltech.nltst.energy;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

public record DynamicEnergyAnalyzerSnapshot(
	DynamicEnergyAnalyzerSnapshot.ResultStatus status,
	String focusLabel,
	String overallStateId,
	int nodeCount,
	int cableCount,
	String networkGrade,
	String strongestActiveSourceGrade,
	String weakestReceiverGrade,
	String weakestCableGrade,
	boolean activeFlowPresent,
	List<String> findings,
	List<String> recommendations
) {

	public enum ResultStatus {
		NO_DATA,
		COMPLETE
	}

	/**
	 * Every field gets a value (zero counts, empty grade strings, empty lists), so this result has
	 * the same shape as a complete one; the overall state is "no_network".
	 */
	public static DynamicEnergyAnalyzerSnapshot noData(String focusLabel) {
		return new DynamicEnergyAnalyzerSnapshot(
			ResultStatus.NO_DATA,
			focusLabel,
			"no_network",
			0,
			0,
			"",
			"",
			"",
			"",
			false,
			List.of(),
			List.of()
		);
	}

	public static class_2540 toPacket(DynamicEnergyAnalyzerSnapshot snapshot) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10817(snapshot.status);
		buf.method_10814(snapshot.focusLabel);
		buf.method_10814(snapshot.overallStateId);
		buf.method_10804(snapshot.nodeCount);
		buf.method_10804(snapshot.cableCount);
		buf.method_10814(snapshot.networkGrade);
		buf.method_10814(snapshot.strongestActiveSourceGrade);
		buf.method_10814(snapshot.weakestReceiverGrade);
		buf.method_10814(snapshot.weakestCableGrade);
		buf.writeBoolean(snapshot.activeFlowPresent);
		writeStringList(buf, snapshot.findings);
		writeStringList(buf, snapshot.recommendations);
		return buf;
	}

	public static DynamicEnergyAnalyzerSnapshot fromPacket(class_2540 buf) {
		return new DynamicEnergyAnalyzerSnapshot(
			buf.method_10818(ResultStatus.class),
			buf.method_19772(),
			buf.method_19772(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_19772(),
			buf.method_19772(),
			buf.method_19772(),
			buf.method_19772(),
			buf.readBoolean(),
			readStringList(buf),
			readStringList(buf)
		);
	}

	/**
	 * The size is written before the strings, so readStringList knows how many strings to read; an
	 * empty list writes only the count 0.
	 */
	private static void writeStringList(class_2540 buf, List<String> values) {
		buf.method_10804(values.size());
		for (String value : values) {
			buf.method_10814(value);
		}
	}

	/**
	 * Reads the count written by writeStringList and then reads that many strings; the count is
	 * used only as the initial capacity.
	 */
	private static List<String> readStringList(class_2540 buf) {
		int size = buf.method_10816();
		List<String> values = new ArrayList<>(size);
		for (int index = 0; index < size; index++) {
			values.add(buf.method_19772());
		}
		// Returns an unmodifiable copy, so the decoded snapshot's lists cannot be changed after
		// decoding.
		return List.copyOf(values);
	}
}
