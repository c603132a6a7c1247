/*
 * A client-only analyzer screen moves through idle, scanning and result states, and draws the
 * current energy snapshot. Two static entry points drive it: openScanning starts the animated scan
 * bar and clears any old snapshot, and deliverResult stores a snapshot and picks COMPLETE or
 * NO_DATA from its status. Each entry point reuses the analyzer screen already held in field_1755,
 * so a result that arrives after a scan lands on the same instance. Drawing reads only status,
 * snapshot and scanStartMs, so the order of these two calls decides what the screen shows.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.client.DynamicEnergyGradeBadgeRenderer;
import com.elbelia.nltech.nltst.energy.DynamicEnergyAnalyzerSnapshot;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeText;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class DynamicEnergyAnalyzerScreen extends class_437 {
    /**
     * Time the scan bar takes to fill while SCANNING; it is a display timer only and does not wait
     * for the result.
     */
    private static final long SCAN_BAR_DURATION_MS = 1_200L;

    private AnalyzerStatus status = AnalyzerStatus.IDLE;
    /**
     * Null before any result and after each beginScan, which sends drawing to the empty-state text
     * instead of the metrics.
     */
    private DynamicEnergyAnalyzerSnapshot snapshot;
    /**
     * Wall-clock start of the current scan, set only by beginScan and read by drawScanBar.
     */
    private long scanStartMs;

    public DynamicEnergyAnalyzerScreen() {
        super(class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.title"));
    }

    public static void openScanning() {
        class_310 client = class_310.method_1551();
        // With no client instance, both entry points return silently and no screen state changes.
        if (client == null) {
            return;
        }

        // Reusing an open analyzer keeps the same instance, so a later deliverResult updates it in
        // place instead of stacking a new screen.
        if (client.field_1755 instanceof DynamicEnergyAnalyzerScreen screen) {
            screen.beginScan();
        } else {
            DynamicEnergyAnalyzerScreen newScreen = new DynamicEnergyAnalyzerScreen();
            // The new screen is primed before method_1507 receives it, so its first draw already
            // shows the scanning state.
            newScreen.beginScan();
            client.method_1507(newScreen);
        }
    }

    public static void deliverResult(DynamicEnergyAnalyzerSnapshot snapshot) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        if (client.field_1755 instanceof DynamicEnergyAnalyzerScreen screen) {
            screen.applyResult(snapshot);
        } else {
            DynamicEnergyAnalyzerScreen newScreen = new DynamicEnergyAnalyzerScreen();
            newScreen.applyResult(snapshot);
            client.method_1507(newScreen);
        }
    }

    private void beginScan() {
        // Clearing the snapshot here is what makes a rescan fall back to the empty-state detail
        // text.
        this.snapshot = null;
        this.status = AnalyzerStatus.SCANNING;
        this.scanStartMs = System.currentTimeMillis();
    }

    private void applyResult(DynamicEnergyAnalyzerSnapshot snapshot) {
        this.snapshot = snapshot;
        // Any status other than NO_DATA counts as COMPLETE; statusText then asks the snapshot for
        // its overall state id.
        this.status = snapshot.status() == DynamicEnergyAnalyzerSnapshot.ResultStatus.NO_DATA ? AnalyzerStatus.NO_DATA : AnalyzerStatus.COMPLETE;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        this.method_25420(context);

        // Example, width 480: centerX 240, contentLeft max(24, 60) = 60, contentWidth min(360,
        // 432) = 360.
        int centerX = this.field_22789 / 2;
        int contentLeft = Math.max(24, centerX - 180);
        int contentWidth = Math.min(360, this.field_22789 - 48);
        int startY = 24;

        context.method_27534(this.field_22793, this.method_25440(), centerX, startY, 0xFFFFFF);
        context.method_27534(this.field_22793, statusText(), centerX, startY + 16, statusColor());

        drawScanBar(context, centerX, startY + 36);

        // Without a snapshot only the title, status, scan bar and one detail line are drawn; super
        // still runs before the early return.
        if (this.snapshot == null) {
            drawEmptyState(context, centerX, startY + 64);
            super.method_25394(context, mouseX, mouseY, deltaTicks);
            return;
        }

        context.method_27534(this.field_22793, class_2561.method_43470(this.snapshot.focusLabel()), centerX, startY + 58, 0xD7DDE3);
        // Four 84-wide boxes at offsets 0, 92, 184 and 276 leave 8-pixel gaps and span 360 pixels,
        // the content width cap.
        drawMetricBox(context, contentLeft, startY + 82, 84, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.metric.network_grade"), this.snapshot.networkGrade());
        drawMetricBox(context, contentLeft + 92, startY + 82, 84, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.metric.active_source"), this.snapshot.strongestActiveSourceGrade());
        drawMetricBox(context, contentLeft + 184, startY + 82, 84, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.metric.receiver_limit"), this.snapshot.weakestReceiverGrade());
        drawMetricBox(context, contentLeft + 276, startY + 82, 84, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.metric.cable_grade"), this.snapshot.weakestCableGrade());

        context.method_27535(this.field_22793, class_2561.method_43469("screen.nltst.dynamic_energy_analyzer.metric.nodes_cables", this.snapshot.nodeCount(), this.snapshot.cableCount()), contentLeft, startY + 120, 0xC7CDD4);
        context.method_27535(this.field_22793, class_2561.method_43469("screen.nltst.dynamic_energy_analyzer.metric.activity", this.snapshot.activeFlowPresent()
            ? class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.activity.active")
            : class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.activity.idle")), contentLeft + 180, startY + 120, 0xC7CDD4);

        // The two sections sit 78 pixels apart: a 14-pixel title plus at most four 12-pixel lines
        // take 62 pixels.
        drawSection(context, contentLeft, startY + 144, contentWidth, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.section.findings"), toTextLines(this.snapshot.findings(), "screen.nltst.dynamic_energy_analyzer.empty.findings"), 0xF3D7A1);
        drawSection(context, contentLeft, startY + 222, contentWidth, class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.section.recommendations"), toTextLines(this.snapshot.recommendations(), "screen.nltst.dynamic_energy_analyzer.empty.recommendations"), 0xA7D5B1);

        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    private void drawScanBar(class_332 context, int centerX, int y) {
        int barWidth = 180;
        int x = centerX - barWidth / 2;
        context.method_25294(x, y, x + barWidth, y + 10, 0x66000000);

        // The max(0, …) keeps a clock that jumped backwards from giving a negative fill.
        long elapsed = Math.max(0L, System.currentTimeMillis() - this.scanStartMs);
        // Example: 600 ms into a scan gives 0.5, so the fill is 0.5 × 176 = 88 pixels; any state
        // other than SCANNING, IDLE included, draws a full bar.
        float progress = this.status == AnalyzerStatus.SCANNING ? Math.min(1.0F, elapsed / (float) SCAN_BAR_DURATION_MS) : 1.0F;
        int fillWidth = (int) (progress * (barWidth - 4));

        context.method_25294(x + 2, y + 2, x + 2 + fillWidth, y + 8, 0x66E1B35E);
    }

    private void drawEmptyState(class_332 context, int centerX, int y) {
        // The default branch covers IDLE and also COMPLETE, which reaches here only if the
        // snapshot is null.
        String detailKey = switch (this.status) {
            case SCANNING -> "screen.nltst.dynamic_energy_analyzer.status.scanning_detail";
            case NO_DATA -> "screen.nltst.dynamic_energy_analyzer.status.no_data_detail";
            default -> "screen.nltst.dynamic_energy_analyzer.status.idle_detail";
        };
        context.method_27534(this.field_22793, class_2561.method_43471(detailKey), centerX, y, 0xAEB7C0);
    }

    private void drawMetricBox(class_332 context, int x, int y, int width, class_2561 label, String rawGrade) {
        context.method_25294(x, y, x + width, y + 34, 0x33000000);
        context.method_25294(x, y, x + width, y + 1, 0x665A6670);
        context.method_25294(x, y + 33, x + width, y + 34, 0x665A6670);

        context.method_27534(this.field_22793, label, x + width / 2, y + 6, 0xAEB7C0);
        // A null or blank grade draws a plain dash two pixels lower than the badge would sit.
        if (rawGrade == null || rawGrade.isBlank()) {
            context.method_27534(this.field_22793, class_2561.method_43470("-"), x + width / 2, y + 18, 0xFFFFFF);
            return;
        }

        DynamicEnergyGradeBadgeRenderer.drawBadgeCentered(context, this.field_22793, x + width / 2, y + 16, rawGrade);
    }

    private void drawSection(class_332 context, int x, int y, int width, class_2561 title, java.util.List<class_2561> lines, int titleColor) {
        context.method_27535(this.field_22793, title, x, y, titleColor);

        int lineY = y + 14;
        // At most four entries are drawn, even if the snapshot carries more.
        for (int index = 0; index < Math.min(4, lines.size()); index++) {
            class_2561 line = class_2561.method_43470("- ").method_10852(lines.get(index));
            String raw = line.getString();
            int availableWidth = Math.max(40, width);
            // Lines that contain a grade token go to drawInline with the width limit, which skips
            // the trimming below.
            if (DynamicEnergyGradeBadgeRenderer.containsGradeToken(raw)) {
                DynamicEnergyGradeBadgeRenderer.drawInline(context, this.field_22793, x, lineY, raw, 0xD8DDE3, true, availableWidth);
            } else {
                String trimmed = this.field_22793.method_27523(raw, availableWidth);
                if (trimmed.length() < raw.length()) {
                    // After a cut the text is trimmed again to leave room for the ellipsis, but
                    // never below 40 pixels, and then the ellipsis is appended.
                    trimmed = this.field_22793.method_27523(raw, Math.max(40, width - this.field_22793.method_1727("..."))) + "...";
                }
                // An untrimmed line is drawn as the styled text component, which keeps its
                // formatting; a trimmed line is drawn as a plain string.
                if (trimmed.equals(raw)) {
                    context.method_27535(this.field_22793, line, x, lineY, 0xD8DDE3);
                } else {
                    context.method_25303(this.field_22793, trimmed, x, lineY, 0xD8DDE3);
                }
            }
            lineY += 12;
        }
    }

    private static java.util.List<class_2561> toTextLines(java.util.List<String> rawLines, String emptyTranslationKey) {
        // An empty list becomes a single translated placeholder line, so a section never draws as
        // only a title.
        if (rawLines.isEmpty()) {
            return java.util.List.of(class_2561.method_43471(emptyTranslationKey));
        }
        java.util.List<class_2561> lines = new java.util.ArrayList<>(rawLines.size());
        for (String rawLine : rawLines) {
            lines.add(DynamicEnergyGradeText.inline(rawLine));
        }
        // The returned list cannot be modified.
        return java.util.List.copyOf(lines);
    }

    private class_2561 statusText() {
        String stateId = switch (this.status) {
            case SCANNING -> "scanning";
            // Example: overallStateId "active_unsafe" yields key
            // screen.nltst.dynamic_energy_analyzer.status.active_unsafe.
            case COMPLETE -> this.snapshot == null ? "idle" : this.snapshot.overallStateId();
            case NO_DATA -> "no_data";
            default -> "idle";
        };
        return class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.status." + stateId);
    }

    private int statusColor() {
        return switch (this.status) {
            case SCANNING -> 0xF1C15A;
            case NO_DATA -> 0xFF6B6B;
            // active_unsafe draws red, environment_disabled draws amber, and any other completed
            // state draws green.
            case COMPLETE -> this.snapshot != null && "active_unsafe".equals(this.snapshot.overallStateId())
                ? 0xFF6B6B
                : this.snapshot != null && "environment_disabled".equals(this.snapshot.overallStateId())
                ? 0xF1C15A
                : 0x7FDF8A;
            // IDLE falls through to neutral grey.
            default -> 0xAEB7C0;
        };
    }

    /**
     * Starts as IDLE and changes only through beginScan and applyResult.
     */
    @Environment(EnvType.CLIENT)
    private enum AnalyzerStatus {
        IDLE,
        SCANNING,
        COMPLETE,
        NO_DATA
    }
}
