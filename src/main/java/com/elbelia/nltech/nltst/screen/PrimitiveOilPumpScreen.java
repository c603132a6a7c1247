/*
 * Shows a client-side status panel for one oil pump at a fixed block position, drawn entirely from
 * the latest PrimitiveOilPumpSnapshot. Each draw pass counts its calls and sends a refresh request
 * to the server on every tenth one. Fresh data comes back through updateSnapshot, which replaces
 * the snapshot only when its position matches. The drawing helpers all read that one shared
 * snapshot field, and the status line and the flavor line both go through deriveStatus, so they
 * always agree. Every helper tolerates a null snapshot and falls back to idle, none or empty
 * texts.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.oil.PrimitiveOilPumpSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_638;

/**
 * Primitive Oil Pump GUI — compact header-style layout.
 * <p>
 * Layout: centered title, colored status on one line,
 * oil reservoir bar with text, material text, storage bar with text,
 * and bottom flavor text.
 */
@Environment(EnvType.CLIENT)
public class PrimitiveOilPumpScreen extends class_437 {

    /**
     * Fixed for the life of the screen; it filters incoming snapshots and is the payload of each
     * refresh request.
     */
    private final class_2338 pumpPos;
    /**
     * Replaced wholesale by updateSnapshot and read by every draw helper on each frame.
     */
    private PrimitiveOilPumpSnapshot snapshot;

    // Auto-refresh counter
    private int tickCounter = 0;

    /** Extraction status derived from the snapshot. */
    @Environment(EnvType.CLIENT)
    private enum PumpStatus {
        IDLE,
        EXTRACTING,
        NO_OIL,
        DEPLETED
    }

    /**
     * Takes its position from the first snapshot, so data must be non-null here; later snapshots
     * for other positions are then rejected.
     */
    public PrimitiveOilPumpScreen(PrimitiveOilPumpSnapshot data) {
        super(class_2561.method_43471("screen.nltst.primitive_oil_pump.title"));
        this.pumpPos = data.pos();
        this.snapshot = data;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.method_25420(ctx);

        // Counts draw calls rather than game ticks, so the request rate follows the frame rate: at
        // 60 draws per second a request goes out six times a second.
        tickCounter++;
        if (tickCounter % 10 == 0) {
            requestUpdate();
        }

        // Sections stack downward from y = 30 at fixed offsets: title 30, status 46, reservoir 82,
        // material 132, storage 166 and flavor 218. Each section draws its own rows below its
        // start, so changing one offset can make it overlap the next.
        int cx = this.field_22789 / 2;
        int y = 30;

        // Title
        drawTitle(ctx, cx, y);

        // Section: Status
        drawStatus(ctx, cx, y + 16);

        // Section: Reservoir
        drawReservoir(ctx, cx, y + 52);

        // Section: Material
        drawMaterial(ctx, cx, y + 102);

        // Section: Storage
        drawStorage(ctx, cx, y + 136);

        // Section: Flavor
        drawFlavor(ctx, cx, y + 188);

        // The base draw runs last so anything it renders sits on top of the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /** Update the snapshot when new data arrives from the server. */
    public void updateSnapshot(PrimitiveOilPumpSnapshot data) {
        // A null snapshot or one for a different pump leaves the current data in place, so a late
        // reply for another position cannot overwrite this screen.
        if (data != null && data.pos().equals(pumpPos)) {
            this.snapshot = data;
        }
    }

    private void requestUpdate() {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Nothing is sent while no world or player is loaded.
        if (world == null || client.field_1724 == null) return;

        class_2338 pos = pumpPos;
        // Stops requesting once the block at the position is no longer the pump, so a broken pump
        // keeps showing its last snapshot.
        if (!(world.method_8320(pos).method_27852(Nltst.PRIMITIVE_OIL_PUMP))) return;

        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(pos);
        ClientPlayNetworking.send(Nltst.PRIMITIVE_OIL_PUMP_REQUEST, buf);
    }

    // ══════════════════════════════════════════════════════════
    // Drawing helpers
    // ══════════════════════════════════════════════════════════

    private void drawTitle(class_332 ctx, int cx, int y) {
        ctx.method_27534(
                this.field_22793,
                this.method_25440(),
                cx, y, 0xFFFFFF);
    }

    private void drawStatus(class_332 ctx, int cx, int y) {
        PumpStatus status = deriveStatus();
        // Both switches are exhaustive over PumpStatus without a default, so adding a constant
        // forces a colour and a translation key to be added here.
        int color = switch (status) {
            case EXTRACTING -> 0x55FF55;
            case IDLE -> 0xAAAAAA;
            case NO_OIL -> 0xFFAA55;
            case DEPLETED -> 0xFF5555;
        };
        String tk = switch (status) {
            case EXTRACTING -> "screen.nltst.primitive_oil_pump.status.extracting";
            case IDLE -> "screen.nltst.primitive_oil_pump.status.idle";
            case NO_OIL -> "screen.nltst.primitive_oil_pump.status.no_oil";
            case DEPLETED -> "screen.nltst.primitive_oil_pump.status.depleted";
        };
        class_2561 statusText = class_2561.method_43471(tk);
        ctx.method_27534(this.field_22793, statusText, cx, y, color);
    }

    /**
     * Precedence matters: a missing snapshot reads IDLE, DEPLETED (a spent field, sent with
     * hasField false) beats a missing field, and DEPLETED wins even while working is true.
     */
    private PumpStatus deriveStatus() {
        if (snapshot == null) return PumpStatus.IDLE;
        if (snapshot.reservoirCondition() == PrimitiveOilPumpSnapshot.ReservoirCondition.DEPLETED) return PumpStatus.DEPLETED;
        if (!snapshot.hasField()) return PumpStatus.NO_OIL;
        return snapshot.working() ? PumpStatus.EXTRACTING : PumpStatus.IDLE;
    }

    private void drawReservoir(class_332 ctx, int cx, int y) {
        class_2561 resTitle = class_2561.method_43471("screen.nltst.primitive_oil_pump.reservoir");
        ctx.method_27534(this.field_22793, resTitle, cx, y, 0xFFFFFF);

        int barW = 140;
        int barH = 12;
        int bx = cx - barW / 2;
        int by = y + 12;

        // Bar background
        ctx.method_25294(bx, by, bx + barW, by + barH, 0x44000000);

        // The bar's inner area is inset one pixel on each side, so the fill spans at most 138
        // pixels; RICH gives (int)(0.85 × 138) = 117.
        float fill = getReservoirFill();
        if (fill > 0.0f) {
            int fillW = (int) (fill * (barW - 2));
            ctx.method_25294(bx + 1, by + 1, bx + 1 + fillW, by + barH - 1, 0xFFAA7733);
        }

        // Reservoir condition text
        PrimitiveOilPumpSnapshot.ReservoirCondition cond = snapshot != null
                ? snapshot.reservoirCondition()
                : PrimitiveOilPumpSnapshot.ReservoirCondition.NONE;
        // Any condition not listed, including NONE, falls to the none text; a null snapshot is
        // treated as NONE just above.
        String condKey = switch (cond) {
            case RICH -> "screen.nltst.primitive_oil_pump.reservoir.rich";
            case NORMAL -> "screen.nltst.primitive_oil_pump.reservoir.normal";
            case LOW -> "screen.nltst.primitive_oil_pump.reservoir.low";
            case DEPLETED -> "screen.nltst.primitive_oil_pump.reservoir.depleted";
            default -> "screen.nltst.primitive_oil_pump.reservoir.none";
        };
        class_2561 condText = class_2561.method_43471(condKey);
        ctx.method_27534(this.field_22793, condText, cx, by + barH + 4, 0xCCCCCC);
    }

    /**
     * The fill is a fixed level per condition, not a measured amount, so the bar only moves when
     * the condition changes; NONE and DEPLETED both show an empty bar.
     */
    private float getReservoirFill() {
        if (snapshot == null || snapshot.reservoirCondition() == PrimitiveOilPumpSnapshot.ReservoirCondition.NONE
                || snapshot.reservoirCondition() == PrimitiveOilPumpSnapshot.ReservoirCondition.DEPLETED) {
            return 0.0f;
        }
        return switch (snapshot.reservoirCondition()) {
            case RICH -> 0.85f;
            case NORMAL -> 0.55f;
            case LOW -> 0.25f;
            default -> 0.0f;
        };
    }

    private void drawStorage(class_332 ctx, int cx, int y) {
        class_2561 storeTitle = class_2561.method_43471("screen.nltst.primitive_oil_pump.storage");
        ctx.method_27534(this.field_22793, storeTitle, cx, y, 0xFFFFFF);

        int barW = 160;
        int barH = 14;
        int bx = cx - barW / 2;
        int by = y + 12;

        // Bar background
        ctx.method_25294(bx, by, bx + barW, by + barH, 0x44000000);

        // Fill based on snapshot data
        float fill = getStorageFill();
        if (fill > 0.0f) {
            // With the 160-pixel bar the fill spans up to 158 pixels; 500 stored of 2000 gives
            // ratio 0.25 and a 39-pixel fill.
            int fillW = (int) (fill * (barW - 2));
            ctx.method_25294(bx + 1, by + 1, bx + 1 + fillW, by + barH - 1, 0xFF335577);
        }

        // Storage text
        String storageKey = getStorageTextKey();
        class_2561 storageText = class_2561.method_43471(storageKey);
        ctx.method_27534(this.field_22793, storageText, cx, by + barH + 4, 0xCCCCCC);
    }

    private void drawMaterial(class_332 ctx, int cx, int y) {
        class_2561 materialTitle = class_2561.method_43471("screen.nltst.primitive_oil_pump.material");
        ctx.method_27534(this.field_22793, materialTitle, cx, y, 0xFFFFFF);

        // A blank translation key is treated like a missing snapshot and shows the none text.
        class_2561 materialText = this.snapshot != null && !this.snapshot.materialTranslationKey().isBlank()
                ? class_2561.method_43471(this.snapshot.materialTranslationKey())
                : class_2561.method_43471("screen.nltst.primitive_oil_pump.material.none");
        ctx.method_27534(this.field_22793, materialText, cx, y + 14, 0xCCCCCC);
    }

    private float getStorageFill() {
        // A zero or negative capacity yields an empty bar instead of a division by zero, and the
        // clamp to 0..1 makes stored above capacity draw a full bar.
        if (snapshot == null || snapshot.capacity() <= 0L) return 0.0f;
        float ratio = (float) snapshot.stored() / (float) snapshot.capacity();
        return Math.max(0.0f, Math.min(1.0f, ratio));
    }

    private String getStorageTextKey() {
        // Only three texts exist: 0 or less reads empty, 1 to 999 reads low, and 1000 or more
        // reads partial even at full capacity; fullness is reported by the flavor line instead.
        if (snapshot == null || snapshot.stored() <= 0L) return "screen.nltst.primitive_oil_pump.storage.empty";
        if (snapshot.stored() < 1000L) return "screen.nltst.primitive_oil_pump.storage.low";
        return "screen.nltst.primitive_oil_pump.storage.partial";
    }

    private void drawFlavor(class_332 ctx, int cx, int y) {
        PumpStatus status = deriveStatus();
        class_2561 flavor = switch (status) {
            case EXTRACTING -> class_2561.method_43471("screen.nltst.primitive_oil_pump.flavor.extracting");
            case NO_OIL -> class_2561.method_43471("screen.nltst.primitive_oil_pump.flavor.no_oil");
            case DEPLETED -> class_2561.method_43471("screen.nltst.primitive_oil_pump.flavor.depleted");
            // Only IDLE reaches this branch. An idle pump whose stored amount has reached or
            // passed capacity reads as storage full, otherwise plain idle, and a null snapshot
            // always gives idle.
            default -> {
                if (snapshot != null && snapshot.stored() >= snapshot.capacity()) {
                    yield class_2561.method_43471("screen.nltst.primitive_oil_pump.flavor.storage_full");
                }
                yield class_2561.method_43471("screen.nltst.primitive_oil_pump.flavor.idle");
            }
        };
        ctx.method_27534(this.field_22793, flavor, cx, y, 0x888888);
    }
}
