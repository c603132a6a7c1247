/*
 * Shows timed, see-through block previews on the client. showPreview stores a list of
 * position/state pairs together with the current world and an expiry tick. The world-tick hook
 * drops previews that belong to another world or have reached their expiry tick. The
 * after-entities render hook draws every entry of the remaining previews relative to the camera.
 * All three share the static ACTIVE_PREVIEWS list, and init must run before any preview is drawn
 * or expires.
 */
package com.elbelia.nltech.nltst.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_638;
import net.minecraft.class_776;

@Environment(EnvType.CLIENT)
public final class MultiblockHologramRenderer {
    /**
     * Used by the one-argument showPreview, giving 100 world ticks.
     */
    private static final int DEFAULT_DURATION_TICKS = 100;
    /**
     * Can hold several previews for the same world at once; previews for other worlds are removed
     * both when a new preview is added and on each tick.
     */
    private static final List<Preview> ACTIVE_PREVIEWS = new ArrayList<>();

    private MultiblockHologramRenderer() {
    }

    /**
     * Each call registers both hooks again, so calling this twice would run tick and render twice
     * per event.
     */
    public static void init() {
        ClientTickEvents.END_WORLD_TICK.register(MultiblockHologramRenderer::tick);
        WorldRenderEvents.AFTER_ENTITIES.register(MultiblockHologramRenderer::render);
    }

    public static void showPreview(List<PreviewEntry> entries, int durationTicks) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        // The duration is clamped to at least 1, so 0 or a negative value still lasts one tick: at
        // tick 500 with duration 0, expiresAt is 501.
        long expiresAt = client.field_1687.method_8510() + Math.max(durationTicks, 1);
        // Previews left over from a previous world are dropped, but earlier previews for this
        // world are kept alongside the new one.
        ACTIVE_PREVIEWS.removeIf(preview -> preview.world() != client.field_1687);
        ACTIVE_PREVIEWS.add(new Preview(client.field_1687, expiresAt, entries));
    }

    public static void showPreview(List<PreviewEntry> entries) {
        showPreview(entries, DEFAULT_DURATION_TICKS);
    }

    private static void tick(class_638 world) {
        // With no world loaded every preview is discarded.
        if (world == null) {
            ACTIVE_PREVIEWS.clear();
            return;
        }
        Iterator<Preview> iterator = ACTIVE_PREVIEWS.iterator();
        while (iterator.hasNext()) {
            Preview preview = iterator.next();
            // The check is >=, so a preview with expiresAt 600 is removed on the first tick whose
            // time reaches 600.
            if (preview.world() != world || world.method_8510() >= preview.expiresAt()) {
                iterator.remove();
            }
        }
    }

    private static void render(WorldRenderContext context) {
        if (ACTIVE_PREVIEWS.isEmpty()) {
            return;
        }
        // Without a consumer provider nothing can be drawn, so the frame is skipped before any
        // render state is changed.
        if (context.consumers() == null) {
            return;
        }

        class_4587 matrices = context.matrixStack();
        class_310 client = class_310.method_1551();
        class_776 renderManager = client.method_1541();
        class_4597 consumers = context.consumers();
        class_243 cameraPos = context.camera().method_19326();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // A 0.55 alpha applies to every block drawn below, and culling is off; all of this state
        // is restored once the loop ends.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.55F);

        for (Preview preview : ACTIVE_PREVIEWS) {
            // Guards the frames between a world change and the next tick, when the list can still
            // hold previews from the old world.
            if (preview.world() != client.field_1687) {
                continue;
            }
            for (PreviewEntry entry : preview.entries()) {
                matrices.method_22903();
                class_2338 pos = entry.pos();
                // World coordinates minus the camera position: a block at x=10 with the camera at
                // x=8.5 is placed 1.5 units along x.
                matrices.method_22904(pos.method_10263() - cameraPos.field_1352, pos.method_10264() - cameraPos.field_1351, pos.method_10260() - cameraPos.field_1350);
                matrices.method_46416(0.25F, 0.25F, 0.25F);
                matrices.method_22905(0.5F, 0.5F, 0.5F);
                renderManager.method_3353(
                        entry.state(),
                        matrices,
                        consumers,
                        15728880, // full-bright lightmap
                        class_4608.field_21444
                );
                matrices.method_22909();
            }
        }

        // Runs before the shader color and blend state are reset below, while the 0.55 alpha still
        // applies to the buffered geometry.
        if (consumers instanceof class_4597.class_4598 immediate) {
            immediate.method_22993();
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    @Environment(EnvType.CLIENT)
    private record Preview(class_638 world, long expiresAt, List<PreviewEntry> entries) {
    }

    /**
     * Public input type for showPreview: one block state to draw at one position.
     */
    @Environment(EnvType.CLIENT)
    public record PreviewEntry(class_2338 pos, class_2680 state) {
    }
}
