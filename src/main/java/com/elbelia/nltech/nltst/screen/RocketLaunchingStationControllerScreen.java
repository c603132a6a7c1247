/*
 * Draws a read-only readiness panel for a rocket launching station controller at a fixed block
 * position. On each call to method_25394 it looks the block entity up again and reads six flags
 * from it. It then draws a structure line, a fuel and a payload block through drawSubsystem, a
 * readiness line and a flavour line. When the block entity is missing, every flag is false, so the
 * panel shows the missing structure, two disconnected subsystems, unready and incomplete.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.block.entity.RocketLaunchingStationControllerBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public class RocketLaunchingStationControllerScreen extends class_437 {
    private final class_2338 controllerPos;

    public RocketLaunchingStationControllerScreen(class_2338 pos) {
        super(class_2561.method_43471("screen.nltst.rocket_launch_controller.title"));
        this.controllerPos = pos;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        // A single lookup per frame; a null result makes every flag below false.
        RocketLaunchingStationControllerBlockEntity be = this.getBlockEntity();

        boolean structure = be != null && be.isStructureValid();
        boolean fuelLinked = be != null && be.isFuelConnected();
        boolean payloadLinked = be != null && be.isPayloadConnected();
        boolean fuelReady = be != null && be.hasFuel();
        boolean payloadReady = be != null && be.hasPayload();
        // Readiness comes straight from the block entity; it is not combined here from the other
        // five flags.
        boolean launchReady = be != null && be.isLaunchReady();

        int centerX = this.field_22789 / 2;
        // Rows hang off startY 34: the structure line at 50, fuel at 78, payload at 126, readiness
        // at 180 and flavour at 198.
        int startY = 34;

        context.method_27534(this.field_22793, this.method_25440(), centerX, startY, 16777215);

        class_2561 frame = class_2561.method_43471(structure
            ? "screen.nltst.rocket_launch_controller.structure.complete"
            : "screen.nltst.rocket_launch_controller.structure.missing");
        // Colours here are written in decimal; for example, 16777215 is the 0xFFFFFF used for the
        // title.
        context.method_27534(this.field_22793, frame, centerX, startY + 16,
            structure ? 5635925 : 16737894);

        // The two subsystem blocks are 48 pixels apart, and each spans its label at y, the bar
        // from y + 10 to y + 22, and its state text at y + 24.
        this.drawSubsystem(context, centerX, startY + 44,
            "screen.nltst.rocket_launch_controller.subsystem.fuel", fuelLinked, fuelReady);
        this.drawSubsystem(context, centerX, startY + 92,
            "screen.nltst.rocket_launch_controller.subsystem.payload", payloadLinked, payloadReady);

        class_2561 readiness = class_2561.method_43471(launchReady
            ? "screen.nltst.rocket_launch_controller.ready"
            : "screen.nltst.rocket_launch_controller.unready");
        int readinessColor = launchReady ? 6750088 : 13421653;
        context.method_27534(this.field_22793, readiness, centerX, startY + 146, readinessColor);

        // Readiness is tested before structure, so a complete but unready station shows the
        // waiting text, and only a missing structure shows incomplete.
        class_2561 flavor = class_2561.method_43471(launchReady
            ? "screen.nltst.rocket_launch_controller.flavor.ready"
            : structure
                ? "screen.nltst.rocket_launch_controller.flavor.waiting"
                : "screen.nltst.rocket_launch_controller.flavor.incomplete");
        context.method_27534(this.field_22793, flavor, centerX, startY + 164, 8947848);

        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Draws one subsystem as a label, a 150 by 12 bar and a state line. The fill has three levels:
     * none when not linked, half (74 pixels) when linked but not ready, and full (148 pixels) when
     * linked and ready. The 2 pixels subtracted leave a 1 pixel inset on each side.
     */
    private void drawSubsystem(class_332 context, int centerX, int y, String labelKey, boolean linked, boolean ready) {
        class_2561 label = class_2561.method_43471(labelKey);
        context.method_27534(this.field_22793, label, centerX, y, 16777215);

        int barWidth = 150;
        int barHeight = 12;
        int x = centerX - barWidth / 2;
        int yPos = y + 10;
        context.method_25294(x, yPos, x + barWidth, yPos + barHeight, 1140850688);

        int filled = 0;
        // A subsystem that reports ready but not linked gets no fill, and its state text reads
        // disconnected because linked is checked first.
        if (linked && ready) {
            filled = barWidth - 2;
        } else if (linked) {
            filled = (barWidth - 2) / 2;
        }

        // Skips the fill call entirely for the unlinked case instead of drawing a zero-width
        // rectangle.
        if (filled > 0) {
            // Negative literals are colours with the high alpha bits set; ready picks the first
            // colour.
            context.method_25294(x + 1, yPos + 1, x + 1 + filled, yPos + barHeight - 1,
                ready ? -8934827 : -3372988);
        }

        class_2561 state;
        if (!linked) {
            state = class_2561.method_43471("screen.nltst.rocket_launch_controller.subsystem.disconnected");
        } else if (ready) {
            state = class_2561.method_43471("screen.nltst.rocket_launch_controller.subsystem.ready");
        } else {
            state = class_2561.method_43471("screen.nltst.rocket_launch_controller.subsystem.waiting");
        }

        // Follows the same order as the state text: the unlinked check comes first, then ready,
        // then waiting.
        int color = !linked ? 13399893 : ready ? 5635959 : 16764006;
        context.method_27534(this.field_22793, state, centerX, yPos + 14, color);
    }

    /**
     * Returns null when field_1687 is null or when the position does not hold this controller
     * type.
     */
    private RocketLaunchingStationControllerBlockEntity getBlockEntity() {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }

        class_2586 blockEntity = level.method_8321(controllerPos);
        if (blockEntity instanceof RocketLaunchingStationControllerBlockEntity controller) {
            return controller;
        }

        return null;
    }
}
