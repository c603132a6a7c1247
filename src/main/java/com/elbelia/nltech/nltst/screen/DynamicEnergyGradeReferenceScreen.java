/*
 * A client-only reference screen lists every energy grade as a card holding a badge, a label, an
 * effect band and a sample sentence. One fixed list of entries supplies the content, and the
 * drawing method lays the cards out in a grid of one or two columns, chosen by screen width, then
 * places a footer under the last row. open always installs a fresh instance, and the screen keeps
 * no state besides that constant list.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.client.DynamicEnergyGradeBadgeRenderer;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class DynamicEnergyGradeReferenceScreen extends class_437 {
    /**
     * Eleven entries, ordered from F to A+++++; each sample string carries its own grade in
     * brackets and is handed to drawInline.
     */
    private static final List<PreviewEntry> ENTRIES = List.of(
        new PreviewEntry("F", "Crude line", "Steady", "Starter power [F] feeding basic machines."),
        new PreviewEntry("E", "Hot line", "Steady", "Hot power [E] moving through early wiring."),
        new PreviewEntry("D", "Industrial line", "Steady", "Industrial power [D] holding under load."),
        new PreviewEntry("C", "Premium line", "Steady", "Premium power [C] feeding clean lines."),
        new PreviewEntry("B", "Advanced line", "Steady", "Advanced power [B] feeding tuned machines."),
        new PreviewEntry("A", "Controlled line", "Pulse", "High power [A] staying controlled."),
        new PreviewEntry("A+", "Boosted line", "Bright pulse", "Boosted power [A+] moving fast."),
        new PreviewEntry("A++", "Exotic line", "Shimmer", "Exotic power [A++] pushing hard."),
        new PreviewEntry("A+++", "Extreme line", "Fast shimmer", "Extreme power [A+++] near the limit."),
        new PreviewEntry("A++++", "Overclock line", "Heavy pulse", "Overclocked power [A++++] under control."),
        new PreviewEntry("A+++++", "Peak line", "Max", "Peak power [A+++++] at full force.")
    );

    public DynamicEnergyGradeReferenceScreen() {
        super(class_2561.method_43471("screen.nltst.de_grade_reference.title"));
    }

    public static void open() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        // No reuse check here, so each call passes a new screen to method_1507.
        client.method_1507(new DynamicEnergyGradeReferenceScreen());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        this.method_25420(context);

        int centerX = this.field_22789 / 2;
        int top = 20;
        int outerPadding = 24;
        int columnGap = 16;
        // Screens at least 430 pixels wide get two columns.
        int columns = this.field_22789 >= 430 ? 2 : 1;
        // Example, width 480: (480 − 48 − 16) / 2 = 208, inside the 180–248 clamp; one column at
        // width 400 gives min(320, 352) = 320.
        int cardWidth = columns == 2
            ? Math.min(248, Math.max(180, (this.field_22789 - outerPadding * 2 - columnGap) / 2))
            : Math.min(320, this.field_22789 - outerPadding * 2);
        int totalWidth = columns == 2 ? cardWidth * 2 + columnGap : cardWidth;
        // With width 480 and two 208 cards, totalWidth is 432 and startX is max(12, 240 − 216) =
        // 24.
        int startX = Math.max(12, centerX - totalWidth / 2);
        int startY = top + 36;
        int cardHeight = columns == 2 ? 52 : 56;

        context.method_27534(this.field_22793, this.method_25440(), centerX, top, 0xFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.de_grade_reference.subtitle"), centerX, top + 14, 0xC7D2DA);

        for (int index = 0; index < ENTRIES.size(); index++) {
            // Cards fill left to right, then down; with two columns the eleventh entry sits alone
            // in the left column of row six.
            int column = index % columns;
            int row = index / columns;
            int cardX = startX + column * (cardWidth + columnGap);
            int cardY = startY + row * (cardHeight + 8);
            drawEntry(context, cardX, cardY, cardWidth, cardHeight, ENTRIES.get(index));
        }

        // The ceiling division counts the rows. Example, two columns: 6 rows × 60 = 360, so the
        // footer sits at 56 + 360 + 2 = 418; with one column it sits at 56 + 11 × 64 + 2 = 762.
        int footerY = startY + ((ENTRIES.size() + columns - 1) / columns) * (cardHeight + 8) + 2;
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.de_grade_reference.footer"), centerX, footerY, 0xD7B86D);
        context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.de_grade_reference.hint"), centerX, footerY + 12, 0x94A4B0);

        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    private void drawEntry(class_332 context, int x, int y, int width, int height, PreviewEntry entry) {
        // A mostly opaque background, then four 1-pixel edges drawn as separate fills.
        context.method_25294(x, y, x + width, y + height, 0xD811161B);
        context.method_25294(x, y, x + width, y + 1, 0x665A6670);
        context.method_25294(x, y + height - 1, x + width, y + height, 0x665A6670);
        context.method_25294(x, y, x + 1, y + height, 0x665A6670);
        context.method_25294(x + width - 1, y, x + width, y + height, 0x665A6670);

        context.method_25303(this.field_22793, entry.label(), x + 8, y + 6, 0xF4F7FA);
        // The effect band is right-aligned by subtracting its method_1727 width from an 8-pixel
        // inset on the right edge.
        context.method_25303(this.field_22793, entry.effectBand(), x + width - 8 - this.field_22793.method_1727(entry.effectBand()), y + 6, 0x9FB5C3);
        DynamicEnergyGradeBadgeRenderer.drawBadge(context, this.field_22793, x + 8, y + 19, entry.grade());
        // The sample starts at x + 92 and is limited to width − 100, which leaves an 8-pixel right
        // margin; a 208-wide card gives it 108 pixels.
        DynamicEnergyGradeBadgeRenderer.drawInline(context, this.field_22793, x + 92, y + 21, entry.sample(), 0xD3DAE0, false, width - 100);
    }

    /**
     * Rendering uses grade for the badge, label and effectBand for the header row, and sample for
     * the inline line.
     */
    @Environment(EnvType.CLIENT)
    private record PreviewEntry(String grade, String label, String effectBand, String sample) {
    }
}
