/*
 * Draws a read-only status panel for the rocket fuel controller at a fixed block position. Each
 * time method_25394 runs it looks the block entity up again through getBlockEntity, so nothing is
 * cached between frames. It then draws the title, a status line, queue and output counts, two
 * labelled boxes and a progress bar. If there is no client level, or the position holds some other
 * block entity, every value falls back to zero or false and the panel is still drawn.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.block.entity.RocketFuelControllerBlockEntity;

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
public class RocketFuelControllerScreen extends class_437 {
    /**
     * Set once in the constructor; if the block at this position is removed, later frames show the
     * zero/false defaults.
     */
    private final class_2338 controllerPos;

    public RocketFuelControllerScreen(class_2338 pos) {
        super(class_2561.method_43471("screen.nltst.rocket_fuel_controller.title"));
        this.controllerPos = pos;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Called before any other drawing, so everything drawn below is layered on top of what it
        // draws.
        this.method_25420(context);

        // One lookup per frame; a null result drives each of the ternaries below to its default.
        RocketFuelControllerBlockEntity blockEntity = this.getBlockEntity();
        int queue = blockEntity != null ? blockEntity.getQueue() : 0;
        int processed = blockEntity != null ? blockEntity.getProcessed() : 0;
        int progress = blockEntity != null ? blockEntity.getProgress() : 0;
        boolean processing = blockEntity != null && blockEntity.isProcessing();
        // The status line below receives this count and the literal 10 as its two format
        // arguments.
        int remaining = blockEntity != null ? blockEntity.getRemainingBuckets() : 0;
        boolean structureValid = blockEntity != null && blockEntity.isStructureValid();

        // Horizontal anchor for all centred drawing; for a field_22789 of 320 it is 160.
        int centerX = this.field_22789 / 2;
        int startY = 40;

        context.method_27534(this.field_22793, this.method_25440(), centerX, startY, 0xFFFFFF);

        int statusColor = structureValid ? 0x55FF55 : 0xFF5555;
        context.method_27534(this.field_22793, class_2561.method_43469("screen.nltst.rocket_fuel_controller.status",
            remaining, 10), centerX, startY + 20, statusColor);

        context.method_27534(this.field_22793, class_2561.method_43469("screen.nltst.rocket_fuel_controller.queue", queue), centerX,
                startY + 34, 0xAAAAAA);
        context.method_27534(this.field_22793, class_2561.method_43469("screen.nltst.rocket_fuel_controller.output", processed), centerX,
                startY + 48, 0xAAAAAA);

        // The warning sits at startY + 62, which is inside the 8 pixels left above the boxes at
        // startY + 70.
        if (!structureValid) {
            context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.invalid_structure"),
                    centerX, startY + 62, 0xFF5555);
        }

        int boxWidth = 80;
        int boxHeight = 40;
        // The boxes sit on either side of centerX with a 20 pixel gap: for centerX 160, input
        // spans 70..150 and output spans 170..250.
        int inputX = centerX - boxWidth - 10;
        int outputX = centerX + 10;
        int boxY = startY + 70;

        context.method_25294(inputX, boxY, inputX + boxWidth, boxY + boxHeight, 0x55000000);
        context.method_25294(outputX, boxY, outputX + boxWidth, boxY + boxHeight, 0x55000000);

        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.input"),
                inputX + boxWidth / 2, boxY + 8, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.output_title"),
                outputX + boxWidth / 2, boxY + 8, 0xFFFFFF);

        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.input_detail"),
                inputX + boxWidth / 2, boxY + 24, 0xCCCCCC);
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.output_detail"),
                outputX + boxWidth / 2, boxY + 24, 0xCCCCCC);

        int barWidth = 160;
        int barHeight = 12;
        int barX = centerX - barWidth / 2;
        // With startY 40 this is 40 + 70 + 40 + 20 = 170, so the bar sits 20 pixels below the
        // boxes.
        int barY = boxY + boxHeight + 20;

        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0x66000000);

        // Progress is read as a percentage, and the bar stays empty whenever the controller is not
        // processing, even if progress is non-zero. For example, progress 45 while processing
        // gives 0.45 and 72 filled pixels out of 160.
        float progressRatio = processing ? (float) progress / 100.0F : 0.0F;
        int filled = (int) (progressRatio * barWidth);
        context.method_25294(barX + 1, barY + 1, barX + 1 + filled, barY + barHeight - 1, 0xFF55FF55);

        // Rounds the ratio back to a whole percentage, so the label equals progress while
        // processing and 0 otherwise; it is drawn 10 pixels above the bar.
        context.method_27534(this.field_22793, class_2561.method_43469("screen.nltst.rocket_fuel_controller.progress",
                Math.round(progressRatio * 100)), centerX, barY - 10, 0xFFFFFF);

        int footerY = barY + barHeight + 16;
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.rocket_fuel_controller.footer"), centerX, footerY, 0xBBBBBB);

        // Called last, so whatever the superclass draws lands above this panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Reads the level from class_310.method_1551().field_1687 and returns null when there is none.
     * The pattern match also returns null when the position is empty or holds a different block
     * entity type.
     */
    private RocketFuelControllerBlockEntity getBlockEntity() {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }

        class_2586 blockEntity = level.method_8321(controllerPos);
        if (blockEntity instanceof RocketFuelControllerBlockEntity controller) {
            return controller;
        }

        return null;
    }
}
