/*
 * A small test screen whose single Activate button raises a counter and appends a numbered line to
 * a log that keeps the latest eight entries. method_25426 builds the button, and its callback runs
 * onIncrement. method_25394 reads counter and logs each frame to draw the count, an item icon and
 * the log panel. Both values are instance fields, so they last only as long as this screen object.
 */
package com.elbelia.nltech.nltst.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class TestTerminalScreen extends class_437 {
    private int counter = 0;
    private final List<String> logs = new ArrayList<>();
    private class_4185 incrementButton;

    public TestTerminalScreen() {
        super(class_2561.method_43471("screen.nltst.test_terminal.title"));
    }

    /**
     * Centres a 160 pixel button; for a width of 320, centerX is 160 and the button spans 80..240
     * at y 110.
     */
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        int buttonWidth = 160;
        int buttonHeight = 20;
        int buttonX = centerX - buttonWidth / 2;
        int buttonY = 110;

        this.incrementButton = class_4185.method_46430(
                class_2561.method_43470("Activate"),
                button -> this.onIncrement()
        ).method_46434(buttonX, buttonY, buttonWidth, buttonHeight).method_46431();

        this.method_37063(this.incrementButton);
    }

    /**
     * After nine presses, "Activated (1)" has been dropped, so the list holds entries 2 through 9.
     */
    private void onIncrement() {
        this.counter++;
        this.logs.add("Activated (" + this.counter + ")");
        // The limit of 8 matches the panel drawn in method_25394, which is 8 rows of 12 pixels
        // tall.
        if (this.logs.size() > 8) {
            this.logs.remove(0);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context);

        int centerX = this.field_22789 / 2;
        context.method_27534(this.field_22793, this.method_25440(), centerX, 24, 0xFFFFFF);

        context.method_27534(this.field_22793, class_2561.method_43470("Count: " + this.counter), centerX, 50, 0x55FF55);

        // A new stack is built on each frame and drawn 8 pixels left of centre at y 65.
        class_1799 stack = new class_1799(class_1802.field_8137);
        context.method_51427(stack, centerX - 8, 65);

        int logX = centerX - 80;
        int logY = 150;
        // The panel runs from logY - 6 to logY + 96 and is 168 pixels wide, enough for eight 12
        // pixel rows.
        context.method_25294(logX - 4, logY - 6, logX + 164, logY + 8 * 12, 0x55000000);
        int offset = 0;
        // The oldest entry is drawn at the top, and each later entry goes 12 pixels lower.
        for (String log : this.logs) {
            context.method_51433(this.field_22793, log, logX, logY + offset, 0xCCCCCC, false);
            offset += 12;
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }
}
