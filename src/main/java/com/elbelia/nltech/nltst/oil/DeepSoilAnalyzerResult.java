/*
 * Immutable outcome of one soil scan, built on the server and carried to the client as a packet.
 * toPacket and fromPacket must keep exactly the same order: three enums, the float confidence, the
 * flavor key, a presence flag followed by materialId only when it is set, then the translation key
 * and the extraction family. Any change to one method without the other shifts every later read on
 * the client. noData supplies the value used whenever a scan finds nothing.
 */
package com.elbelia.nltech.nltst.oil;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public record DeepSoilAnalyzerResult(
        ResultStatus status,
        SignalStrength signalStrength,
        DepthCategory depthCategory,
        float confidence,
        String flavorKey,
        @Nullable class_2960 materialId,
        String materialTranslationKey,
        String extractionFamily
) {
    public enum ResultStatus {
        NO_DATA,
        COMPLETE
    }

    public enum SignalStrength {
        NONE,
        FAINT,
        TRACES,
        STRONG
    }

    public enum DepthCategory {
        SHALLOW,
        MODERATE,
        DEEP
    }

    /**
     * Result for a scan with nothing to report: NONE signal, zero confidence, null materialId and
     * empty strings. SHALLOW is filled in even though there is no depth to report, because the
     * record needs some value there.
     */
    public static DeepSoilAnalyzerResult noData() {
        return new DeepSoilAnalyzerResult(
                ResultStatus.NO_DATA,
                SignalStrength.NONE,
                DepthCategory.SHALLOW,
                0.0f,
                "",
                null,
                "",
                ""
        );
    }

    public static class_2540 toPacket(DeepSoilAnalyzerResult result) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10817(result.status);
        buf.method_10817(result.signalStrength);
        buf.method_10817(result.depthCategory);
        buf.writeFloat(result.confidence);
        buf.method_10814(result.flavorKey);
        // The boolean lets a null materialId cross the wire without being written. fromPacket
        // reads the flag first to decide whether an id follows.
        buf.writeBoolean(result.materialId != null);
        if (result.materialId != null) {
            buf.method_10812(result.materialId);
        }
        buf.method_10814(result.materialTranslationKey);
        buf.method_10814(result.extractionFamily);
        return buf;
    }

    public static DeepSoilAnalyzerResult fromPacket(class_2540 buf) {
        ResultStatus status = buf.method_10818(ResultStatus.class);
        SignalStrength signalStrength = buf.method_10818(SignalStrength.class);
        DepthCategory depthCategory = buf.method_10818(DepthCategory.class);
        float confidence = buf.readFloat();
        String flavorKey = buf.method_19772();
        @Nullable class_2960 materialId = buf.readBoolean() ? buf.method_10810() : null;
        String materialTranslationKey = buf.method_19772();
        String extractionFamily = buf.method_19772();
        return new DeepSoilAnalyzerResult(status, signalStrength, depthCategory, confidence, flavorKey, materialId, materialTranslationKey, extractionFamily);
    }

    @Nullable
    @Override
    public class_2960 materialId() {
        return materialId;
    }
}
