/*
 * Item that drives a two-step soil scan on the server. When use starts (method_7836), the server
 * sends the player an empty packet that opens the analyzer screen. When use completes
 * (method_7861), the server looks up a reservoir at the player's block position, builds a
 * DeepSoilAnalyzerResult and sends it back. method_7881 reports 60, which is the length of that
 * use. createResult turns the reservoir into coarse buckets: remaining fraction becomes signal
 * strength, depth becomes a depth category, and a random confidence value selects a flavor key.
 */
package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class DeepSoilAnalyzerItem extends class_1792 {
    public DeepSoilAnalyzerItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public int method_7881(class_1799 stack) {
        return 60;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Only the server branch with a class_3222 player sends the packet. The buffer is empty,
        // so the packet id alone tells the client to open the screen.
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_DEEP_SOIL_ANALYZER, PacketByteBufs.empty());
        }
        user.method_6019(hand);
        return class_1271.method_22428(user.method_5998(hand));
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        if (!world.field_9236 && user instanceof class_3222 player) {
            class_2338 pos = player.method_24515();
            // The filter skips exhausted reservoirs and any material the registry does not treat
            // as primitive alpha. When nothing matches, createResult receives null and turns it
            // into noData.
            MaterialReservoirWorldState.MaterialReservoir reservoir = MaterialReservoirWorldState.get(player.method_51469())
                    .findReservoirAt(player.method_51469(), pos, candidate ->
                            !candidate.exhausted() && NltstMaterialRegistry.isPrimitiveAlphaMaterial(candidate.materialId()));
            DeepSoilAnalyzerResult result = createResult(player, reservoir);
            ServerPlayNetworking.send(player, Nltst.DEEP_SOIL_ANALYZER_RESULT, DeepSoilAnalyzerResult.toPacket(result));
        }
        // The stack is returned unchanged, so completing a scan uses up nothing.
        return stack;
    }

    private DeepSoilAnalyzerResult createResult(class_3222 player, MaterialReservoirWorldState.MaterialReservoir reservoir) {
        // A null or exhausted reservoir gives the NO_DATA result. Repeating the exhausted check
        // keeps this method correct even when it is called without the lookup filter.
        if (reservoir == null || reservoir.exhausted()) {
            return DeepSoilAnalyzerResult.noData();
        }

        DeepSoilAnalyzerResult.SignalStrength signalStrength;
        double remaining = reservoir.remainingFraction();
        // Thresholds are strict, so exactly 0.6 falls to TRACES and exactly 0.25 falls to FAINT.
        // For example, 0.7 gives STRONG, 0.3 gives TRACES and 0.1 gives FAINT.
        if (remaining > 0.6) {
            signalStrength = DeepSoilAnalyzerResult.SignalStrength.STRONG;
        } else if (remaining > 0.25) {
            signalStrength = DeepSoilAnalyzerResult.SignalStrength.TRACES;
        } else {
            signalStrength = DeepSoilAnalyzerResult.SignalStrength.FAINT;
        }

        DeepSoilAnalyzerResult.DepthCategory depthCategory;
        int depth = reservoir.depth();
        // Depth 23 is SHALLOW, 24 through 47 is MODERATE, and 48 or more is DEEP.
        if (depth < 24) {
            depthCategory = DeepSoilAnalyzerResult.DepthCategory.SHALLOW;
        } else if (depth < 48) {
            depthCategory = DeepSoilAnalyzerResult.DepthCategory.MODERATE;
        } else {
            depthCategory = DeepSoilAnalyzerResult.DepthCategory.DEEP;
        }

        // The draw from the player's random source is halved and then raised by 0.35. A draw of
        // 0.1 gives 0.40, which picks the interference key. A draw of 0.5 gives 0.60, which picks
        // the borehole key.
        float confidence = 0.35f + player.method_6051().method_43057() * 0.5f;
        String flavor = confidence < 0.45f ? "screen.nltst.deep_soil_analyzer.flavor.interference" : "screen.nltst.deep_soil_analyzer.flavor.borehole";
        String materialTranslationKey = this.resolveMaterialTranslationKey(reservoir.materialId());
        return new DeepSoilAnalyzerResult(
                DeepSoilAnalyzerResult.ResultStatus.COMPLETE,
                signalStrength,
                depthCategory,
                confidence,
                flavor,
                reservoir.materialId(),
                materialTranslationKey,
                reservoir.extractionFamily()
        );
    }

    /**
     * An unregistered material yields an empty translation key rather than null, matching the
     * empty strings that noData uses.
     */
    private String resolveMaterialTranslationKey(class_2960 materialId) {
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        return material == null ? "" : material.translationKey();
    }
}
