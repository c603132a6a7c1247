/*
 * Builds the text that recipe-viewer pages show for machines: a scrolling block of coloured stat
 * rows placed into a WidgetHolder, plus hover tooltips on that block or on a workstation
 * SlotWidget. Each entry point for generators, emitters and processes assembles visible LineSpec
 * rows, a base tooltip from baseTooltip and an optional list of expanded lines, which appear only
 * while class_437.method_25442() returns true. Labels come from keys accepted by
 * class_2477.method_10517().method_4678, and otherwise from
 * MaterialInspectorFormatter.humanizeToken on the raw token. GradeAwareDescriptionWidget wraps the
 * rows, clips them to the space left in the holder and scrolls them in 12-pixel rows.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.client.DynamicEnergyGradeBadgeRenderer;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeText;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5684;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers, with a private constructor and no instances; the client-only
 * annotation also covers the nested widget and record.
 */
@Environment(EnvType.CLIENT)
final class MachineEmiDescriptionHelper {
    /**
     * Colours are ARGB with a full 0xFF alpha byte: SUMMARY_COLOR is for the first row, the three
     * stat colours rank the following rows, and HINT_COLOR dims the trailing hint row.
     */
    private static final int SUMMARY_COLOR = 0xFFF2F5F7;
    private static final int PRIMARY_STAT_COLOR = 0xFFF6CF79;
    private static final int SECONDARY_STAT_COLOR = 0xFF9DCAE7;
    private static final int MUTED_STAT_COLOR = 0xFFC6D1D8;
    private static final int HINT_COLOR = 0xFF7F8B95;

    private MachineEmiDescriptionHelper() {
    }

    /**
     * Wraps the registration's item as the EmiStack that stands for the machine on its recipe
     * pages.
     */
    static EmiStack workstationStack(GenericMachineRegistry.BuiltinMachineRegistration registration) {
        return EmiStack.of(registration.item());
    }

    /**
     * The visible rows are, in order: the summary, the power row, the output-flow row and the
     * grade row. The expanded list holds the input, the two full-energy flags and the byproduct.
     * That list is never empty here, so addShiftHint always appends the hint row.
     */
    static void addGeneratorDescription(
            WidgetHolder widgets,
            int x,
            int y,
            int width,
            GenericMachineBlockEntity.MachineDefinition machine,
            GenericMachineBlockEntity.GeneratorRecipeDefinition recipe
    ) {
        List<LineSpec> visible = new ArrayList<>();
        // The summary row gets class_124.field_1067 formatting on top of SUMMARY_COLOR;
        // baseTooltip calls summaryText again and uses the result without that formatting.
        visible.add(new LineSpec(summaryText(machine).method_27661().method_27692(class_124.field_1067), SUMMARY_COLOR));
        // Each number goes through formatNumber, so a per-tick value of 40.0 shows as "40" and
        // 12.34 shows as "12.3". burnTicks is passed through Integer.toString unchanged.
        visible.add(new LineSpec(
                class_2561.method_43469(
                        "emi.nltst.machine.stat.generator_power",
                        formatNumber(recipe.getDeProducedOnTick(1)),
                        Integer.toString(recipe.burnTicks()),
                        formatNumber(machine.energyCapacity())
                ),
                PRIMARY_STAT_COLOR
        ));
        // Output sides come from a comma-separated rule string that formatSideRule translates
        // token by token; a blank rule shows the "none" token.
        visible.add(new LineSpec(
                class_2561.method_43469(
                        "emi.nltst.machine.stat.output_flow",
                        formatSideRule(machine.networkOutputSides()),
                        formatNumber(machine.maxOutputFlow())
                ),
                SECONDARY_STAT_COLOR
        ));
        // Rows whose string contains a grade token are drawn by DynamicEnergyGradeBadgeRenderer
        // and are never wrapped; see wrapLines and renderContents.
        visible.add(new LineSpec(gradeLine(machine), MUTED_STAT_COLOR));

        List<class_2561> expanded = new ArrayList<>();
        expanded.add(recipeInputLine(recipe));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.pause_full", yesNo(recipe.pauseIfEnergyFull())));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.freeze_full", yesNo(recipe.freezeProgressIfEnergyFull())));
        expanded.add(byproductLine(recipe));
        // The hint row is added after every stat row so that it ends up last; addDescription only
        // reads both lists afterwards.
        addShiftHint(visible, expanded);
        // baseTooltip is built once here and captured by the tooltip callback, while the choice
        // between expanded lines and hint is made each time the tooltip is built.
        addDescription(widgets, x, y, width, visible, baseTooltip(machine), expanded);
    }

    /**
     * Emitter variant: the power row shows modeLabel, fuelBurnAmount divided by 1000 (2500 shows
     * "2.5", 3000 shows "3") and the energy capacity. The expanded rows list accepted fuels and
     * container mode, so the hint row is always added.
     */
    static void addEmitterDescription(
            WidgetHolder widgets,
            int x,
            int y,
            int width,
            GenericMachineBlockEntity.MachineDefinition machine
    ) {
        List<LineSpec> visible = new ArrayList<>();
        visible.add(new LineSpec(summaryText(machine).method_27661().method_27692(class_124.field_1067), SUMMARY_COLOR));
        visible.add(new LineSpec(
                class_2561.method_43469(
                        "emi.nltst.machine.stat.material_generator",
                        modeLabel(machine),
                        formatNumber(machine.fuelBurnAmount() / 1000.0D),
                        formatNumber(machine.energyCapacity())
                ),
                PRIMARY_STAT_COLOR
        ));
        visible.add(new LineSpec(
                class_2561.method_43469(
                        "emi.nltst.machine.stat.output_flow",
                        formatSideRule(machine.networkOutputSides()),
                        formatNumber(machine.maxOutputFlow())
                ),
                SECONDARY_STAT_COLOR
        ));
        visible.add(new LineSpec(gradeLine(machine), MUTED_STAT_COLOR));

        List<class_2561> expanded = new ArrayList<>();
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.accepted_fuels", formatAcceptedFuels(machine)));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.container_mode", formatContainerMode(machine)));
        addShiftHint(visible, expanded);
        addDescription(widgets, x, y, width, visible, baseTooltip(machine), expanded);
    }

    /**
     * Uses the same expanded content as addGeneratorDescription but attaches it to the workstation
     * slot instead of a description widget; if either list changes, the other has to be changed by
     * hand to match.
     */
    static void appendGeneratorTooltip(
            SlotWidget workstationSlot,
            GenericMachineBlockEntity.MachineDefinition machine,
            GenericMachineBlockEntity.GeneratorRecipeDefinition recipe
    ) {
        List<class_2561> expanded = new ArrayList<>();
        expanded.add(recipeInputLine(recipe));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.pause_full", yesNo(recipe.pauseIfEnergyFull())));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.freeze_full", yesNo(recipe.freezeProgressIfEnergyFull())));
        expanded.add(byproductLine(recipe));
        appendSlotTooltip(workstationSlot, baseTooltip(machine), expanded);
    }

    /**
     * Emitter counterpart of appendGeneratorTooltip, mirroring the expanded rows of
     * addEmitterDescription.
     */
    static void appendEmitterTooltip(
            SlotWidget workstationSlot,
            GenericMachineBlockEntity.MachineDefinition machine
    ) {
        List<class_2561> expanded = new ArrayList<>();
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.accepted_fuels", formatAcceptedFuels(machine)));
        expanded.add(class_2561.method_43469("emi.nltst.machine.detail.container_mode", formatContainerMode(machine)));
        appendSlotTooltip(workstationSlot, baseTooltip(machine), expanded);
    }

    /**
     * Processes get one literal row "durationTicks ticks | dePerTick DE/t" (200 and 16 give "200
     * ticks | 16 DE/t") in a fixed grey, without formatNumber. With an empty expanded list there
     * is no hint row, and the tooltip carries only baseTooltip.
     */
    static void addProcessDescription(
            WidgetHolder widgets,
            int x,
            int y,
            int width,
            GenericMachineBlockEntity.MachineDefinition machine,
            GenericMachineMaterialProfile.ProcessDefinition process
    ) {
        List<LineSpec> visible = new ArrayList<>();
        visible.add(new LineSpec(
                class_2561.method_43470(process.durationTicks() + " ticks | " + process.dePerTick() + " DE/t"),
                0xFF555555
        ));
        addDescription(widgets, x, y, width, visible, baseTooltip(machine), List.of());
    }

    /**
     * The slot receives baseTooltip alone; because the expanded list is empty, appendSlotTooltip
     * adds no blank separator and no hint line.
     */
    static void appendProcessTooltip(
            SlotWidget workstationSlot,
            GenericMachineBlockEntity.MachineDefinition machine,
            GenericMachineMaterialProfile.ProcessDefinition process
    ) {
        appendSlotTooltip(workstationSlot, baseTooltip(machine), List.of());
    }

    /**
     * Adds the hint row only when there are details to reveal, so descriptions without expanded
     * lines never advertise any.
     */
    private static void addShiftHint(List<LineSpec> visible, List<class_2561> expanded) {
        if (!expanded.isEmpty()) {
            visible.add(new LineSpec(class_2561.method_43471("emi.nltst.machine.shift_hint"), HINT_COLOR));
        }
    }

    private static void addDescription(
            WidgetHolder widgets,
            int x,
            int y,
            int width,
            List<LineSpec> visible,
            List<class_2561> baseTooltip,
            List<class_2561> expandedTooltip
    ) {
        // Clamps the widget to the holder. Width is the requested width cut to what remains right
        // of x, and height is everything below y; a holder 160 wide with x 4 and width 200 gives
        // 156. If either value reaches zero, nothing is added, not even the tooltip.
        int visibleWidth = Math.max(0, Math.min(width, widgets.getWidth() - x));
        int visibleHeight = Math.max(0, widgets.getHeight() - y);
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }

        // The widget may shrink its height to fit its wrapped rows, so the tooltip area uses the
        // widget's real bounds height rather than visibleHeight; hovering empty space below the
        // text therefore shows no tooltip.
        GradeAwareDescriptionWidget widget = new GradeAwareDescriptionWidget(x, y, visibleWidth, visibleHeight, visible);
        int height = widget.getBounds().height();
        widgets.add(widget);
        // The callback calls buildTooltip each time it runs, so the choice between expanded lines
        // and hint follows class_437.method_25442() at hover time, not its state when the page was
        // built.
        widgets.addTooltip((mouseX, mouseY) -> toTooltipComponents(buildTooltip(baseTooltip, expandedTooltip)), x, y, visibleWidth, height);
    }

    private static void appendSlotTooltip(
            SlotWidget workstationSlot,
            List<class_2561> baseTooltip,
            List<class_2561> expandedTooltip
    ) {
        // Base lines go first, in their built order.
        for (class_2561 line : baseTooltip) {
            workstationSlot.appendTooltip(line);
        }

        // Mirrors buildTooltip: a blank line separates the base from the details, followed by
        // either the expanded lines or a hint formatted with class_124.field_1063. Unlike
        // buildTooltip, class_437.method_25442() is read once here, when the slot is set up.
        if (!expandedTooltip.isEmpty()) {
            workstationSlot.appendTooltip(class_2561.method_43473());
            if (class_437.method_25442()) {
                for (class_2561 line : expandedTooltip) {
                    workstationSlot.appendTooltip(line);
                }
            } else {
                workstationSlot.appendTooltip(
                        class_2561.method_43471("emi.nltst.machine.shift_hint")
                                .method_27661()
                                .method_27692(class_124.field_1063)
                );
            }
        }
    }

    /**
     * The header is the title key with class_124.field_1065 formatting, followed by the summary
     * unless it reads the same as the title, which happens when summaryText falls back to the
     * title key. Further lines depend on processingTypeName, and every branch ends with the
     * overload consequence. Any type not named in a case, "emitter" included, takes the default
     * branch showing output grade and mode.
     */
    private static List<class_2561> baseTooltip(GenericMachineBlockEntity.MachineDefinition machine) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43471(machine.titleTranslationKey())
                .method_27661()
                .method_27692(class_124.field_1065));
        class_2561 summary = summaryText(machine);
        // Compares resolved strings rather than keys, so a summary key whose text matches the
        // title's text is dropped too.
        if (!summary.getString().equals(class_2561.method_43471(machine.titleTranslationKey()).getString())) {
            lines.add(summary);
        }
        DynamicEnergyGrade.MachineContract contract = machine.gradeContract();
        switch (machine.processingTypeName()) {
            case "material_processor" -> {
                lines.add(class_2561.method_43470("Safe up to ").method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
                // For processors, up to two "input -> output" examples come from the material
                // profile; a blank result means no process gave a usable example, and the line is
                // skipped.
                String examples = machineProcessExamples(machine);
                if (!examples.isBlank()) {
                    lines.add(class_2561.method_43470(examples));
                }
                lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary()));
            }
            case "scalar_port" -> {
                lines.add(class_2561.method_43470("Other power: FE / RF / EU"));
                lines.add(class_2561.method_43470("Safe input: ").method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
                lines.add(class_2561.method_43470("Output: ").method_10852(DynamicEnergyGradeText.styled(contract.outputGrade())));
                lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary()));
            }
            case "regulator" -> {
                lines.add(class_2561.method_43470("Safe up to ").method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
                lines.add(class_2561.method_43470("Output: ").method_10852(DynamicEnergyGradeText.styled(contract.outputGrade())));
                lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary()));
            }
            case "consumer", "buffer" -> {
                lines.add(class_2561.method_43470("Safe up to ").method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
                // The regulation note appears only when the contract demands regulated input above
                // its native grade.
                if (contract.requireRegulatedInputAboveNative()) {
                    lines.add(class_2561.method_43470("Regulate above ").method_10852(DynamicEnergyGradeText.styled(contract.nativeGrade())));
                }
                lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary()));
            }
            default -> {
                // The mode name is lowercased with Locale.ROOT so the text does not change with
                // the default locale; a Turkish locale, for example, would otherwise change the
                // letter I.
                lines.add(class_2561.method_43470("Output: ")
                        .method_10852(DynamicEnergyGradeText.styled(contract.outputGrade()))
                        .method_10852(class_2561.method_43470(" " + contract.outputMode().name().toLowerCase(java.util.Locale.ROOT))));
                lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary()));
            }
        }
        // Returned as an unmodifiable copy because the list is captured by tooltip callbacks and
        // reused on every hover.
        return List.copyOf(lines);
    }

    /**
     * Builds a fresh list on each call: the base lines and, when details exist, a blank line
     * followed by either all expanded lines or the dark hint when class_437.method_25442() is
     * false. With no details, the result is just a copy of the base.
     */
    private static List<class_2561> buildTooltip(List<class_2561> baseTooltip, List<class_2561> expandedTooltip) {
        List<class_2561> lines = new ArrayList<>(baseTooltip);
        if (expandedTooltip.isEmpty()) {
            return List.copyOf(lines);
        }
        lines.add(class_2561.method_43473());
        if (class_437.method_25442()) {
            lines.addAll(expandedTooltip);
        } else {
            lines.add(class_2561.method_43471("emi.nltst.machine.shift_hint")
                    .method_27661()
                    .method_27692(class_124.field_1063));
        }
        return List.copyOf(lines);
    }

    /**
     * Converts each line into the component type the tooltip callback must return, one component
     * per line, in the same order.
     */
    private static List<class_5684> toTooltipComponents(List<class_2561> lines) {
        List<class_5684> tooltip = new ArrayList<>(lines.size());
        for (class_2561 line : lines) {
            tooltip.add(class_5684.method_32662(line.method_30937()));
        }
        return tooltip;
    }

    /**
     * Picks the most specific text on offer. First comes "emi.nltst.machine." plus
     * machineId.method_12832() plus ".summary", then "emi.nltst.machine.family_summary." plus
     * processingTypeName, then the title key. If class_2960.method_12829 returns null for the id,
     * the lookup skips straight to the family key.
     */
    private static class_2561 summaryText(GenericMachineBlockEntity.MachineDefinition machine) {
        class_2960 machineId = class_2960.method_12829(machine.machineId());
        if (machineId != null) {
            String machineKey = "emi.nltst.machine." + machineId.method_12832() + ".summary";
            if (class_2477.method_10517().method_4678(machineKey)) {
                return class_2561.method_43471(machineKey);
            }
        }
        String familyKey = "emi.nltst.machine.family_summary." + machine.processingTypeName();
        if (class_2477.method_10517().method_4678(familyKey)) {
            return class_2561.method_43471(familyKey);
        }
        return class_2561.method_43471(machine.titleTranslationKey());
    }

    /**
     * Uses the family key when it is accepted, and otherwise the humanized processingTypeName.
     */
    private static class_2561 familyText(GenericMachineBlockEntity.MachineDefinition machine) {
        String familyKey = "emi.nltst.machine.family." + machine.processingTypeName();
        if (class_2477.method_10517().method_4678(familyKey)) {
            return class_2561.method_43471(familyKey);
        }
        return class_2561.method_43470(MaterialInspectorFormatter.humanizeToken(machine.processingTypeName()));
    }

    /**
     * Only the "emitter" and "material_processor" types have a mode text, keyed by emitterMode or
     * processorMode. Any other type, or a mode whose key is missing, yields null, which modeLabel
     * turns into the "none" token.
     */
    private static @Nullable class_2561 modeText(GenericMachineBlockEntity.MachineDefinition machine) {
        if ("emitter".equals(machine.processingTypeName())) {
            String translationKey = "emi.nltst.machine.emitter_mode." + machine.emitterMode();
            if (class_2477.method_10517().method_4678(translationKey)) {
                return class_2561.method_43471(translationKey);
            }
        }

        if ("material_processor".equals(machine.processingTypeName())) {
            String translationKey = "emi.nltst.machine.processor_mode." + machine.processorMode();
            if (class_2477.method_10517().method_4678(translationKey)) {
                return class_2561.method_43471(translationKey);
            }
        }

        return null;
    }

    /**
     * Regulated drives show the target drive; other drives show base and stiffness, all through
     * formatNumber.
     */
    private static class_2561 driveSummary(GenericMachineBlockEntity.MachineDefinition machine) {
        if (machine.usesRegulatedDrive()) {
            return class_2561.method_43469("emi.nltst.machine.stat.drive_target", formatNumber(machine.targetDrive()));
        }
        return class_2561.method_43469(
                "emi.nltst.machine.stat.drive_fill",
                formatNumber(machine.driveBase()),
                formatNumber(machine.driveStiffness())
        );
    }

    /**
     * A single row "Grade <native> | Out <output>", built by appending styled grade components to
     * literal pieces.
     */
    private static class_2561 gradeLine(GenericMachineBlockEntity.MachineDefinition machine) {
        return class_2561.method_43470("Grade ")
                .method_10852(DynamicEnergyGradeText.styled(machine.gradeContract().nativeGrade()))
                .method_10852(class_2561.method_43470(" | Out "))
                .method_10852(DynamicEnergyGradeText.styled(machine.gradeContract().outputGrade()));
    }

    /**
     * An item id takes priority over a tag. An id is shown by its resolved item name and a tag as
     * its raw string. A recipe with neither puts the "side.none" text into the item argument of
     * the same key, and the count is always shown as given.
     */
    private static class_2561 recipeInputLine(GenericMachineBlockEntity.GeneratorRecipeDefinition recipe) {
        if (!recipe.inputItemId().isBlank()) {
            return class_2561.method_43469(
                    "emi.nltst.machine.detail.recipe_input_item",
                    resolveItemName(recipe.inputItemId()),
                    Integer.toString(recipe.inputCount())
            );
        }
        if (!recipe.inputItemTag().isBlank()) {
            return class_2561.method_43469(
                    "emi.nltst.machine.detail.recipe_input_tag",
                    recipe.inputItemTag(),
                    Integer.toString(recipe.inputCount())
            );
        }
        return class_2561.method_43469(
                "emi.nltst.machine.detail.recipe_input_item",
                class_2561.method_43471("emi.nltst.machine.side.none"),
                Integer.toString(recipe.inputCount())
        );
    }

    /**
     * A blank byproduct id, or a count of zero or below, shows the "none" entry. Otherwise the
     * chance fraction times 100 goes through formatNumber, so 0.25 shows "25" and 0.125 shows
     * "12.5".
     */
    private static class_2561 byproductLine(GenericMachineBlockEntity.GeneratorRecipeDefinition recipe) {
        if (recipe.byproductItemId().isBlank() || recipe.byproductCount() <= 0) {
            return class_2561.method_43471("emi.nltst.machine.detail.byproduct.none");
        }
        return class_2561.method_43469(
                "emi.nltst.machine.detail.byproduct",
                resolveItemName(recipe.byproductItemId()),
                Integer.toString(recipe.byproductCount()),
                formatNumber(recipe.getByproductChanceFraction() * 100.0D)
        );
    }

    /**
     * Joins fluid inputs (humanized tank id and amount), then item inputs (humanized slot role,
     * selector and "x" count), with " | ". A process with neither shows the "none" token.
     */
    private static String formatProcessInputs(GenericMachineMaterialProfile.ProcessDefinition process) {
        List<String> entries = new ArrayList<>();
        for (GenericMachineMaterialProfile.InputDefinition input : process.inputs()) {
            entries.add(MaterialInspectorFormatter.humanizeToken(input.tankId()) + " " + formatMilliBuckets(input.amount()));
        }
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : process.itemInputs()) {
            entries.add(MaterialInspectorFormatter.humanizeToken(itemInput.slotRole())
                    + " "
                    + formatItemInputSelector(itemInput)
                    + " x"
                    + itemInput.count());
        }
        if (entries.isEmpty()) {
            return translatedToken("none");
        }
        return String.join(" | ", entries);
    }

    /**
     * Uses the same layout for outputs: fluid outputs by material name, then explicit item
     * outputs, then resolved item outputs described by form or index.
     */
    private static String formatProcessOutputs(GenericMachineMaterialProfile.ProcessDefinition process) {
        List<String> entries = new ArrayList<>();
        for (GenericMachineMaterialProfile.OutputDefinition output : process.outputs()) {
            entries.add(resolveMaterialName(output.materialId()) + " " + formatMilliBuckets(output.amount()));
        }
        for (GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : process.itemOutputs()) {
            entries.add(MaterialInspectorFormatter.humanizeToken(itemOutput.slotRole())
                    + " "
                    + formatItemSelector(itemOutput.itemId(), itemOutput.itemTag())
                    + " x"
                    + itemOutput.count());
        }
        for (GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput : process.resolvedItemOutputs()) {
            entries.add(MaterialInspectorFormatter.humanizeToken(resolvedItemOutput.slotRole())
                    + " "
                    + describeResolvedItemOutput(resolvedItemOutput));
        }
        if (entries.isEmpty()) {
            return translatedToken("none");
        }
        return String.join(" | ", entries);
    }

    /**
     * Returns "" unless both a first input and a first output can be named, so an example such as
     * "X -> " with one side missing never appears.
     */
    private static String processExample(GenericMachineMaterialProfile.ProcessDefinition process) {
        String input = firstProcessInput(process);
        String output = firstProcessOutput(process);
        if (input.isBlank() || output.isBlank()) {
            return "";
        }
        return input + " -> " + output;
    }

    /**
     * Stops after two examples. Processes that give "" do not count toward the limit, so the scan
     * can go further to find two. The "Examples: " prefix is added only when at least one example
     * was found.
     */
    private static String machineProcessExamples(GenericMachineBlockEntity.MachineDefinition machine) {
        List<String> examples = new ArrayList<>();
        for (GenericMachineMaterialProfile.ProcessDefinition process : machine.materialProfile().processes()) {
            if (examples.size() >= 2) {
                break;
            }
            String example = processExample(process);
            if (!example.isBlank()) {
                examples.add(example);
            }
        }
        return examples.isEmpty() ? "" : "Examples: " + String.join(" | ", examples);
    }

    /**
     * Looks only at the first item input, preferring its processing form, then its id (the
     * method_12832 part of the parsed id, or the raw string if parsing gives null), then "#" plus
     * its tag. When all three are blank, it falls through to the first fluid input's tank id.
     */
    private static String firstProcessInput(GenericMachineMaterialProfile.ProcessDefinition process) {
        if (!process.itemInputs().isEmpty()) {
            GenericMachineMaterialProfile.ItemInputDefinition itemInput = process.itemInputs().get(0);
            if (!itemInput.processingForm().isBlank()) {
                return MaterialInspectorFormatter.humanizeToken(itemInput.processingForm());
            }
            if (!itemInput.itemId().isBlank()) {
                class_2960 itemId = class_2960.method_12829(itemInput.itemId());
                return MaterialInspectorFormatter.humanizeToken(itemId == null ? itemInput.itemId() : itemId.method_12832());
            }
            if (!itemInput.itemTag().isBlank()) {
                return "#" + itemInput.itemTag();
            }
        }
        if (!process.inputs().isEmpty()) {
            return MaterialInspectorFormatter.humanizeToken(process.inputs().get(0).tankId());
        }
        return "";
    }

    /**
     * Resolved outputs win over explicit item outputs, which win over fluid outputs; within an
     * item output, the id wins over the tag.
     */
    private static String firstProcessOutput(GenericMachineMaterialProfile.ProcessDefinition process) {
        if (!process.resolvedItemOutputs().isEmpty()) {
            return describeResolvedItemOutput(process.resolvedItemOutputs().get(0));
        }
        if (!process.itemOutputs().isEmpty()) {
            GenericMachineMaterialProfile.ItemOutputDefinition itemOutput = process.itemOutputs().get(0);
            if (!itemOutput.itemId().isBlank()) {
                class_2960 itemId = class_2960.method_12829(itemOutput.itemId());
                return MaterialInspectorFormatter.humanizeToken(itemId == null ? itemOutput.itemId() : itemId.method_12832());
            }
            if (!itemOutput.itemTag().isBlank()) {
                return "#" + itemOutput.itemTag();
            }
        }
        if (!process.outputs().isEmpty()) {
            return resolveMaterialName(process.outputs().get(0).materialId());
        }
        return "";
    }

    /**
     * Joins every resolved output description with " | "; the orElse branch could only run for an
     * empty stream, which the first check already returns early for.
     */
    private static String formatResolvedForms(GenericMachineMaterialProfile.ProcessDefinition process) {
        if (process.resolvedItemOutputs().isEmpty()) {
            return translatedToken("none");
        }
        return process.resolvedItemOutputs().stream()
                .map(MachineEmiDescriptionHelper::describeResolvedItemOutput)
                .reduce((left, right) -> left + " | " + right)
                .orElse(translatedToken("none"));
    }

    /**
     * A requested form wins. Otherwise a non-negative index is shown one-based, so index 0 shows
     * "output 1", and a negative index shows "any output".
     */
    private static String describeResolvedItemOutput(GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput) {
        if (resolvedItemOutput.requestedForm() != null) {
            return MaterialInspectorFormatter.humanizeToken(resolvedItemOutput.requestedForm().serializedName());
        }
        if (resolvedItemOutput.outputIndex() >= 0) {
            return "output " + (resolvedItemOutput.outputIndex() + 1);
        }
        return "any output";
    }

    /**
     * Shows each tank as its humanized role and capacity, joined with " | ", or the "none" token
     * when there are no tanks.
     */
    private static String formatTanks(List<GenericMachineMaterialProfile.TankDefinition> tanks) {
        if (tanks.isEmpty()) {
            return translatedToken("none");
        }
        return tanks.stream()
                .map(tank -> MaterialInspectorFormatter.humanizeToken(tank.role()) + " " + formatMilliBuckets(tank.capacity()))
                .reduce((left, right) -> left + " | " + right)
                .orElse(translatedToken("none"));
    }

    /**
     * Passes the raw amount into the "unit.mb" key so that the unit text comes from the key; 250
     * is passed as "250".
     */
    private static String formatMilliBuckets(long amount) {
        return class_2561.method_43469("emi.nltst.machine.unit.mb", Long.toString(amount)).getString();
    }

    /**
     * Resolved to a plain String because callers pass it on as a key argument.
     */
    private static String yesNo(boolean value) {
        return class_2561.method_43471(value ? "emi.nltst.machine.bool.yes" : "emi.nltst.machine.bool.no").getString();
    }

    /**
     * Uses the registered item's name string when the id parses and class_7923.field_41178
     * contains it. Unknown or malformed ids fall back to the humanized raw string instead of
     * failing.
     */
    private static String resolveItemName(String rawItemId) {
        class_2960 identifier = class_2960.method_12829(rawItemId);
        if (identifier != null && class_7923.field_41178.method_10250(identifier)) {
            class_1792 item = class_7923.field_41178.method_10223(identifier);
            return item.method_7854().method_7964().getString();
        }
        return MaterialInspectorFormatter.humanizeToken(rawItemId);
    }

    /**
     * A material missing from NltstMaterialRegistry falls back to its humanized full id string.
     */
    private static String resolveMaterialName(class_2960 materialId) {
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material != null) {
            return class_2561.method_43471(material.translationKey()).getString();
        }
        return MaterialInspectorFormatter.humanizeToken(materialId.toString());
    }

    /**
     * Prefers the id over the tag and treats null and blank alike; when both are empty, the "none"
     * token is shown.
     */
    private static String formatItemSelector(String itemId, String itemTag) {
        if (itemId != null && !itemId.isBlank()) {
            return resolveItemName(itemId);
        }
        if (itemTag != null && !itemTag.isBlank()) {
            return "#" + itemTag;
        }
        return translatedToken("none");
    }

    /**
     * A processing form, when set, replaces any id or tag, with " material" appended when
     * materialSource is true.
     */
    private static String formatItemInputSelector(GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        if (!itemInput.processingForm().isBlank()) {
            String selector = MaterialInspectorFormatter.humanizeToken(itemInput.processingForm());
            return itemInput.materialSource() ? selector + " material" : selector;
        }
        return formatItemSelector(itemInput.itemId(), itemInput.itemTag());
    }

    /**
     * Never returns null: a missing mode text becomes the "none" token.
     */
    private static String modeLabel(GenericMachineBlockEntity.MachineDefinition machine) {
        class_2561 mode = modeText(machine);
        return mode == null ? translatedToken("none") : mode.getString();
    }

    /**
     * With no tank for fuelTankId, the result is "none". Otherwise it walks
     * NltstMaterialRegistry.all() in its iteration order, names the first four accepted materials
     * and counts the rest. Six matches, for example, show four names and then the "more" text with
     * "2". Zero matches also give "none".
     */
    private static String formatAcceptedFuels(GenericMachineBlockEntity.MachineDefinition machine) {
        GenericMachineMaterialProfile.TankDefinition fuelTank = machine.materialProfile().tank(machine.fuelTankId());
        if (fuelTank == null) {
            return translatedToken("none");
        }

        List<String> matches = new ArrayList<>();
        int hidden = 0;
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            if (!fuelTank.accepts().test(material)) {
                continue;
            }
            if (matches.size() < 4) {
                matches.add(resolveMaterialName(material.id()));
            } else {
                hidden++;
            }
        }

        if (matches.isEmpty()) {
            return translatedToken("none");
        }
        if (hidden > 0) {
            matches.add(class_2561.method_43469("emi.nltst.machine.more", Integer.toString(hidden)).getString());
        }
        return String.join(", ", matches);
    }

    /**
     * Only the "container_material_fuel" mode has container details; any other mode, or a missing
     * fuel tank, gives "none". Forms and sources are each left out when empty, and the full-only
     * or partial-ok text is always included, all joined with " | ".
     */
    private static String formatContainerMode(GenericMachineBlockEntity.MachineDefinition machine) {
        if (!"container_material_fuel".equals(machine.emitterMode())) {
            return translatedToken("none");
        }

        GenericMachineMaterialProfile.TankDefinition fuelTank = machine.materialProfile().tank(machine.fuelTankId());
        if (fuelTank == null) {
            return translatedToken("none");
        }

        List<String> bits = new ArrayList<>();
        if (!fuelTank.acceptedContainerForms().isEmpty()) {
            bits.add(String.join(", ", fuelTank.acceptedContainerForms().stream().map(MaterialInspectorFormatter::humanizeToken).toList()));
        }
        if (!fuelTank.acceptedContainerSources().isEmpty()) {
            bits.add(String.join(", ", fuelTank.acceptedContainerSources().stream().map(MaterialInspectorFormatter::humanizeToken).toList()));
        }
        bits.add(class_2561.method_43471(fuelTank.requireFullContainer()
                ? "emi.nltst.machine.container.full_only"
                : "emi.nltst.machine.container.partial_ok").getString());
        return String.join(" | ", bits);
    }

    /**
     * Lowercases the rule with Locale.ROOT, splits it on commas, trims each piece and drops empty
     * ones; "North, UP,," gives "north" and "up", and each is translated. A null, blank or
     * all-empty rule shows "none".
     */
    private static String formatSideRule(String rule) {
        if (rule == null || rule.isBlank()) {
            return translatedToken("none");
        }
        List<String> values = new ArrayList<>();
        for (String token : rule.toLowerCase(java.util.Locale.ROOT).split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isBlank()) {
                values.add(translatedToken(trimmed));
            }
        }
        return values.isEmpty() ? translatedToken("none") : String.join(", ", values);
    }

    /**
     * Shared lookup under the "emi.nltst.machine.side." prefix, used for side names and for
     * general tokens such as "none"; a key that is not accepted falls back to the humanized token.
     */
    private static String translatedToken(String token) {
        String translationKey = "emi.nltst.machine.side." + token;
        if (class_2477.method_10517().method_4678(translationKey)) {
            return class_2561.method_43471(translationKey).getString();
        }
        return MaterialInspectorFormatter.humanizeToken(token);
    }

    /**
     * Values within 0.0001 of a whole number print as integers, so 3.00005 gives "3". Others print
     * with one decimal under Locale.ROOT, so the separator is always a dot; 2.46 gives "2.5".
     */
    private static String formatNumber(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Pairs a row's text with its ARGB colour; wrapped rows keep the colour of the row they came
     * from.
     */
    @Environment(EnvType.CLIENT)
    private record LineSpec(class_2561 text, int color) {
    }

    /**
     * Draws the wrapped rows at 12 pixels each inside fixed bounds, clipped by a scissor and
     * shifted by scrollOffset, with a scrollbar beside them. Wrapping happens once in the
     * constructor, so bounds and contentHeight never change afterwards.
     */
    @Environment(EnvType.CLIENT)
    private static final class GradeAwareDescriptionWidget extends Widget {
        private final Bounds bounds;
        private final List<LineSpec> lines;
        /**
         * Total wrapped height in pixels, 12 per row, with a floor of 10 so that an empty list
         * still has some height.
         */
        private final int contentHeight;

        /**
         * Number of pixels scrolled from the top, clamped to maxScroll() before each draw.
         */
        private int scrollOffset;

        /**
         * The bounds height is the smaller of the given space and the content height. Five rows
         * give a contentHeight of 60, so with maxHeight 100 the widget is 60 tall and fits, while
         * with maxHeight 40 it is 40 tall and overflows by 20.
         */
        private GradeAwareDescriptionWidget(int x, int y, int width, int maxHeight, List<LineSpec> lines) {
            this.lines = wrapLines(width, lines);
            this.contentHeight = Math.max(10, this.lines.size() * 12);
            this.bounds = new Bounds(x, y, width, Math.min(maxHeight, contentHeight));
            this.scrollOffset = 0;
        }

        @Override
        public Bounds getBounds() {
            return this.bounds;
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // The offset is clamped on every frame before drawing, so it never points past the
            // content.
            int maxScroll = maxScroll();
            this.scrollOffset = Math.min(this.scrollOffset, maxScroll);
            // Passes bounds height, content height and scroll limit to checkScrollCoverage, with a
            // label built from the widget's position and width.
            MaterialInspectorFormatter.checkScrollCoverage(
                    "machine-description:" + this.bounds.x() + "," + this.bounds.y() + "," + this.bounds.width(),
                    this.bounds.height(),
                    0,
                    this.contentHeight,
                    maxScroll
            );
            // The method_22903/method_22909 pair brackets the method_46416 shift by -scrollOffset,
            // so the shift applies only to rows drawn inside the scissor. The scrollbar is drawn
            // afterwards, outside the clip and unshifted.
            MaterialInspectorFormatter.withScissor(context, this.bounds, () -> {
                context.method_51448().method_22903();
                context.method_51448().method_46416(0.0F, -this.scrollOffset, 0.0F);
                renderContents(context);
                context.method_51448().method_22909();
            });
            MaterialInspectorFormatter.drawScrollbar(context, this.bounds, this.contentHeight, this.scrollOffset);
        }

        private void renderContents(class_332 context) {
            // Rows start at the top of the bounds and advance 12 pixels each, the same step used
            // for contentHeight and for scrolling.
            class_327 textRenderer = class_310.method_1551().field_1772;
            int lineY = this.bounds.y();
            for (LineSpec line : this.lines) {
                String raw = line.text().getString();
                int availableWidth = Math.max(20, this.bounds.width());
                // Rows containing a grade token go to the badge renderer with at least 20 pixels
                // of width, because wrapLines left them whole; all other rows are drawn from their
                // text component in their own colour.
                if (DynamicEnergyGradeBadgeRenderer.containsGradeToken(raw)) {
                    DynamicEnergyGradeBadgeRenderer.drawInline(
                            context,
                            textRenderer,
                            this.bounds.x(),
                            lineY,
                            raw,
                            line.color(),
                            false,
                            availableWidth
                    );
                } else {
                    context.method_51439(textRenderer, line.text(), this.bounds.x(), lineY, line.color(), false);
                }
                lineY += 12;
            }
        }

        /**
         * Consumes a scroll only when the pointer is inside the bounds, the amount is non-zero and
         * the content overflows. Returning false in every other case lets the caller pass the
         * event on. applyScroll receives a step of 12, one row height.
         */
        public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount, double unusedY) {
            if (!this.bounds.contains((int) mouseX, (int) mouseY) || amount == 0.0D || maxScroll() <= 0) {
                return false;
            }

            this.scrollOffset = MaterialInspectorFormatter.applyScroll(this.scrollOffset, maxScroll(), amount, 12);
            return true;
        }

        private int maxScroll() {
            return MaterialInspectorFormatter.maxScroll(this.contentHeight, this.bounds.height());
        }

        /**
         * Rows with grade tokens stay whole so the badge renderer can lay them out. Other rows are
         * split to a width of at least 20 pixels and rebuilt as literal text, given the source's
         * method_10866() result through method_10862 and the source colour, so one long stat can
         * become several rows. The result is an unmodifiable list.
         */
        private static List<LineSpec> wrapLines(int width, List<LineSpec> sourceLines) {
            class_327 textRenderer = class_310.method_1551().field_1772;
            List<LineSpec> wrapped = new ArrayList<>();
            int availableWidth = Math.max(20, width);
            for (LineSpec line : sourceLines) {
                String raw = line.text().getString();
                if (DynamicEnergyGradeBadgeRenderer.containsGradeToken(raw)) {
                    wrapped.add(line);
                    continue;
                }
                for (String wrappedLine : MaterialInspectorFormatter.wrapLine(textRenderer, raw, availableWidth)) {
                    wrapped.add(new LineSpec(class_2561.method_43470(wrappedLine).method_10862(line.text().method_10866()), line.color()));
                }
            }
            return List.copyOf(wrapped);
        }
    }
}
