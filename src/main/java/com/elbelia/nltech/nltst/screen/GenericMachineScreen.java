/*
 * Draws a machine container screen whose whole arrangement comes from a JSON layout resource named
 * by the screen handler, falling back to a built-in layout when that resource is missing or cannot
 * be parsed. MachineGuiLayoutLoader parses and caches each layout, and applyLayout copies its size
 * and text origin onto the screen; the init override then rebuilds the numeric setting field and
 * the action buttons from it. Background drawing layers the texture, progress frames, energy bar,
 * slot frames and tank fills. Foreground drawing places the title and labels inside textBounds,
 * steering them around widgets, badges and earlier labels through one shared occupied-area list.
 * Labels show fixed, translated or live values read from the handler and, when telemetry is
 * enabled, from the block entity at the machine position. Setting edits and button presses go to
 * the server as custom packets, and text that had to be cut or moved is recorded each frame so
 * hovering shows it in full.
 */
package com.elbelia.nltech.nltst.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.client.DynamicEnergyGradeBadgeRenderer;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeText;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsFaceMode;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Everything this screen draws or hit-tests is derived from machineGuiLayout, so replacing the
 * layout must be followed by rebuilding the setting field and the buttons, as the init override
 * does.
 */
@Environment(EnvType.CLIENT)
public class GenericMachineScreen extends class_465<GenericMachineScreenHandler> {
    /**
     * Used when a layout names no background, and also returned by DiscreteTextureFrames.select
     * when none of a frame set's textures exist.
     */
    private static final class_2960 DEFAULT_BACKGROUND_TEXTURE = new class_2960("nltst", "textures/gui/machine/background.png");
    private static final class_2960 INPUT_SLOT_TEXTURE = new class_2960("nltst", "textures/gui/machine/input_slot.png");
    private static final class_2960 OUTPUT_SLOT_TEXTURE = new class_2960("nltst", "textures/gui/machine/output_slot.png");
    private static final class_2960 FLUID_INPUT_TEXTURE = new class_2960("nltst", "textures/gui/machine/fluid_input.png");
    private static final int TITLE_COLOR = 0xF0F0F0;
    /**
     * Serves as the line height for every text rectangle and bounds check;
     * fitTextAroundOccupiedAreas steps down by this plus 3 pixels per candidate row.
     */
    private static final int DEFAULT_FONT_HEIGHT = 9;
    /**
     * Padding added on every side of each occupied rectangle before text is fitted, also added
     * below each badge rectangle and kept between buttons and the player inventory.
     */
    private static final int MIN_ELEMENT_GAP = 3;
    /**
     * Doubled to give 4 extra pixels between the native-grade badge and the transfer-grade badge.
     */
    private static final int PAIRED_ELEMENT_GAP = 2;
    /**
     * Applied on both sides, so a button's label may use its width minus 8 pixels; an 80-pixel
     * button gets 72 pixels of label.
     */
    private static final int BUTTON_LABEL_SIDE_PADDING = 4;
    /**
     * Each frame set looks for textures named prefix + index + ".png" for indices 0 up to count
     * minus 1, so these 22 progress frames are probed as progress_0 to progress_21.
     */
    private static final DiscreteTextureFrames PROGRESS_FRAMES =
            new DiscreteTextureFrames("textures/gui/machine/progress_", 22);
    private static final DiscreteTextureFrames FIRE_FRAMES =
            new DiscreteTextureFrames("textures/gui/machine/fire_", 14);
    private static final DiscreteTextureFrames ENERGY_FRAMES =
            new DiscreteTextureFrames("textures/gui/machine/bar_", 22);

    /**
     * Cleared at the start of each render call, filled by drawBoundedText during the foreground
     * pass and read by drawWidgetTooltips later in the same frame, so the render order decides
     * whether text tooltips exist.
     */
    private final List<TooltipArea> textTooltips = new ArrayList<>();
    /**
     * Kept parallel to machineGuiLayout.buttons by index; the tick override relies on that order
     * to relabel each widget from its definition.
     */
    private final List<class_4185> layoutButtons = new ArrayList<>();

    private MachineGuiLayout machineGuiLayout;
    private class_342 settingField;
    private InputFieldDefinition settingFieldDefinition;
    /**
     * Set only while this screen writes the field itself, so onSettingChanged ignores those writes
     * and does not echo a server value back as an update.
     */
    private boolean syncingSettingField;
    /**
     * Integer.MIN_VALUE cannot come from the digit-only field, so the first real value always
     * counts as new; it is also set to the handler's value on every sync so an unchanged value is
     * not resent.
     */
    private int lastSentSetting = Integer.MIN_VALUE;
    /**
     * Hold the last logged tank-binding and stat strings so the oil generator log lines are
     * written only when something changes, not every frame.
     */
    private String lastLoggedTankBindingSignature = "";
    private String lastLoggedStatSignature = "";

    public GenericMachineScreen(GenericMachineScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        // Loads the layout straight away so the size fields already match it before any setup
        // runs.
        this.applyLayout(MachineGuiLayoutLoader.getLayoutOrFallback(handler.getLayoutName()));
    }

    @Override
    protected void method_25426() {
        // The layout is applied again before the inherited setup so that setup sees this layout's
        // width, height and title position; cached layouts make this cheap. The field and buttons
        // are built after it because they are placed relative to field_2776 and field_2800.
        this.applyLayout(MachineGuiLayoutLoader.getLayoutOrFallback(this.field_2797.getLayoutName()));
        super.method_25426();
        this.initSettingField();
        this.initLayoutButtons();
    }

    /**
     * Copies the layout's panel width and height into field_2792 and field_2779, which the
     * background draw and the CENTER and RIGHT alignment maths read, and puts the title at the
     * text-bounds origin. Only the first input field in the layout ever gets a widget.
     */
    private void applyLayout(MachineGuiLayout layout) {
        this.machineGuiLayout = layout;
        this.settingFieldDefinition = layout.firstInputField();
        this.field_2792 = layout.width;
        this.field_2779 = layout.height;
        this.field_25267 = layout.textBounds.minX;
        this.field_25268 = layout.textBounds.minY;
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        // The field is refreshed from the handler only while it is not focused, so the server
        // value does not overwrite what the player is typing.
        if (this.settingField != null) {
            this.settingField.method_1865();
            if (!this.settingField.method_25370()) {
                this.syncSettingFieldFromHandler();
            }
        }

        // The loop stops at the shorter of the two lists; labels are resolved again each time
        // because value keys such as heat_box:cooling_button change with machine state.
        for (int index = 0; index < this.layoutButtons.size() && index < this.machineGuiLayout.buttons.size(); index++) {
            this.layoutButtons.get(index).method_25355(this.resolveButtonDisplayLabel(this.machineGuiLayout.buttons.get(index)));
        }
    }

    /**
     * Resetting the field and lastSentSetting first means a layout without input fields leaves no
     * stale widget, and a rebuilt field sends its first change.
     */
    private void initSettingField() {
        this.settingField = null;
        this.lastSentSetting = Integer.MIN_VALUE;
        if (this.settingFieldDefinition == null) {
            return;
        }

        this.settingField = new class_342(
                this.field_22793,
                this.field_2776 + this.settingFieldDefinition.x,
                this.field_2800 + this.settingFieldDefinition.y,
                this.settingFieldDefinition.width,
                this.settingFieldDefinition.height,
                class_2561.method_43473()
        );
        this.settingField.method_1880(this.settingFieldDefinition.maxLength);
        // Only empty text or pure ASCII-digit strings are accepted, so onSettingChanged never sees
        // a sign, space or letter when it parses.
        this.settingField.method_1890(text -> text.isEmpty() || text.chars().allMatch(Character::isDigit));
        this.settingField.method_1863(this::onSettingChanged);
        this.method_37063(this.settingField);
        // Showing the server value immediately also records it as already sent, so opening the
        // screen sends nothing.
        this.syncSettingFieldFromHandler();
    }

    private void initLayoutButtons() {
        this.layoutButtons.clear();
        for (ButtonDefinition buttonDefinition : this.machineGuiLayout.buttons) {
            LayoutRect buttonRect = this.buttonRect(buttonDefinition);
            class_4185 buttonWidget = class_4185.method_46430(
                    this.resolveButtonDisplayLabel(buttonDefinition),
                    button -> this.sendScreenAction(buttonDefinition.id)
            ).method_46434(
                    this.field_2776 + buttonRect.minX(),
                    this.field_2800 + buttonRect.minY(),
                    buttonRect.width(),
                    buttonRect.height()
            ).method_46431();
            this.layoutButtons.add(this.method_37063(buttonWidget));
        }
    }

    /**
     * Copies the handler's primary setting into the field and records it as the last sent value,
     * keeping the field and the deduplication in step with the server.
     */
    private void syncSettingFieldFromHandler() {
        if (this.settingField == null) {
            return;
        }

        String syncedValue = String.valueOf(this.field_2797.getPrimarySettingValue());
        // Writing only on a difference avoids resetting the field's text needlessly; the guard
        // flag around the write keeps onSettingChanged from sending the value back.
        if (!syncedValue.equals(this.settingField.method_1882())) {
            this.syncingSettingField = true;
            this.settingField.method_1852(syncedValue);
            this.syncingSettingField = false;
        }
        this.lastSentSetting = this.field_2797.getPrimarySettingValue();
    }

    /**
     * Runs on every edit. Blank text counts as 0 but stays blank on screen; other text is parsed
     * and clamped to 0..getSettingLimit(). With a limit of 100, typing "250" rewrites the field to
     * "100" and sends 100.
     */
    private void onSettingChanged(String text) {
        if (this.syncingSettingField || this.settingFieldDefinition == null) {
            return;
        }

        int parsedValue = text.isBlank() ? 0 : Integer.parseInt(text);
        int clampedValue = class_3532.method_15340(parsedValue, 0, this.getSettingLimit());
        // The field is rewritten only when clamping changed a non-blank value, so clearing the
        // field does not force a "0" into it.
        if (clampedValue != parsedValue && !text.isBlank()) {
            this.syncingSettingField = true;
            this.settingField.method_1852(String.valueOf(clampedValue));
            this.syncingSettingField = false;
        }
        this.sendIntegerSettingUpdate(this.settingFieldDefinition.id, clampedValue);
    }

    /**
     * Combines the handler's maximum with the layout's maxValue. Handler 500 with layout 200 gives
     * 200; handler 0 with layout 200 gives 200; layout 0 with handler 500 gives 500; both 0 gives
     * 0, so every value clamps to 0.
     */
    private int getSettingLimit() {
        int handlerLimit = this.field_2797.getPrimarySettingMax();
        if (this.settingFieldDefinition != null && this.settingFieldDefinition.maxValue > 0) {
            return handlerLimit > 0 ? Math.min(handlerLimit, this.settingFieldDefinition.maxValue) : this.settingFieldDefinition.maxValue;
        }
        return Math.max(0, handlerLimit);
    }

    /**
     * Sends the machine position, the setting id and the value, skipping the packet when the value
     * equals the last one sent or synced, then records it as sent.
     */
    private void sendIntegerSettingUpdate(String settingId, int value) {
        if (value == this.lastSentSetting) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(this.field_2797.getMachinePos());
        buf.method_10814(settingId);
        buf.method_10804(value);
        ClientPlayNetworking.send(Nltst.UPDATE_GENERIC_MACHINE_SETTING, buf);
        this.lastSentSetting = value;
    }

    /**
     * Only the action id travels in this packet, with no machine position; a button whose layout
     * gave no id sends nothing when pressed.
     */
    private void sendScreenAction(String actionId) {
        if (actionId == null || actionId.isBlank()) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(actionId);
        ClientPlayNetworking.send(Nltst.TRIGGER_GENERIC_SCREEN_ACTION, buf);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Tooltip areas from the previous frame are dropped first; the inherited render call below
        // runs the foreground pass that fills them again before drawWidgetTooltips reads them.
        this.textTooltips.clear();
        this.method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);
        this.method_2380(context, mouseX, mouseY);
        this.drawWidgetTooltips(context, mouseX, mouseY);
    }

    /**
     * Draws in a fixed order so later layers sit on top: the panel texture, then progress frames,
     * the energy bar, slot frames and finally tank fills with their frames over them.
     */
    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        int left = this.field_2776;
        int top = this.field_2800;

        class_2960 backgroundTexture = this.machineGuiLayout.backgroundTexture != null
                ? this.machineGuiLayout.backgroundTexture
                : DEFAULT_BACKGROUND_TEXTURE;
        // The region drawn is the panel's width and height taken from the top-left of a texture
        // whose full size is textureWidth by textureHeight, both from the layout.
        context.method_25290(
                backgroundTexture,
                left,
                top,
                0.0f,
                0.0f,
                this.field_2792,
                this.field_2779,
                this.machineGuiLayout.textureWidth,
                this.machineGuiLayout.textureHeight
        );

        this.drawProgressWidgets(context, left, top);
        this.drawEnergyBar(context, left, top);
        this.drawMachineSlots(context, left, top);
        this.drawFluidTankPlaceholders(context, left, top);
    }

    /**
     * The first getMachineSlotCount() handler slots are treated as machine slots; each frame is
     * drawn one pixel up and left of the slot position so the 18-pixel frame surrounds it.
     */
    private void drawMachineSlots(class_332 context, int left, int top) {
        for (int slotIndex = 0; slotIndex < this.field_2797.getMachineSlotCount(); slotIndex++) {
            class_1735 slot = this.field_2797.field_7761.get(slotIndex);
            SlotRole slotRole = SlotRole.parse(this.field_2797.getMachineSlotRole(slotIndex));
            class_2960 slotTexture = this.resolveSlotTexture(slotRole);
            context.method_25290(slotTexture, left + slot.field_7873 - 1, top + slot.field_7872 - 1, 0.0f, 0.0f, 18, 18, 18, 18);
        }
    }

    /**
     * Only the OUTPUT role gets its own frame; every other role, including unknown names parsed to
     * GENERIC, uses the input frame.
     */
    private class_2960 resolveSlotTexture(SlotRole slotRole) {
        return slotRole == SlotRole.OUTPUT ? OUTPUT_SLOT_TEXTURE : INPUT_SLOT_TEXTURE;
    }

    private void drawFluidTankPlaceholders(class_332 context, int left, int top) {
        List<GenericMachineBlockEntity.MaterialTankSnapshot> snapshots = this.getMaterialTankSnapshots();
        // Called on every background draw; it does nothing unless the layout is the oil generator
        // and the bindings changed.
        this.logTankBindingsIfNeeded(snapshots);
        for (int index = 0; index < this.machineGuiLayout.fluidTanks.size(); index++) {
            WidgetDefinition fluidTank = this.machineGuiLayout.fluidTanks.get(index);
            class_2960 texture = fluidTank.texture != null ? fluidTank.texture : FLUID_INPUT_TEXTURE;
            // Tanks are never smaller than 18 by 18, matching the sizes used for hit-testing and
            // text exclusion.
            int width = Math.max(18, fluidTank.width);
            int height = Math.max(18, fluidTank.height);
            GenericMachineBlockEntity.MaterialTankSnapshot snapshot = this.resolveTankSnapshot(fluidTank, snapshots, index);
            // A fill is drawn only when both amount and capacity are positive, which also keeps
            // the division below away from zero.
            if (snapshot != null && snapshot.amount() > 0 && snapshot.capacity() > 0) {
                int innerLeft = left + fluidTank.x + 2;
                int innerTop = top + fluidTank.y + 2;
                // The fill sits inside a 2-pixel border. An 18 by 50 tank holding 250 of 1000
                // gives a 14 by 46 inner area, fill 0.25, and round(11.5) = 12 pixels filled from
                // the bottom.
                int innerWidth = Math.max(2, width - 4);
                int innerHeight = Math.max(2, height - 4);
                float fill = class_3532.method_15363((float) snapshot.amount() / (float) snapshot.capacity(), 0.0f, 1.0f);
                // At least one pixel is filled so a very small amount is still visible.
                int fillHeight = Math.max(1, Math.round(fill * innerHeight));
                context.method_25294(
                        innerLeft,
                        innerTop + innerHeight - fillHeight,
                        innerLeft + innerWidth,
                        innerTop + innerHeight,
                        snapshot.colorArgb()
                );
            }
            // The frame is drawn after the fill so it overlays it; the texture is drawn at its own
            // size, width by height.
            context.method_25290(
                    texture,
                    left + fluidTank.x,
                    top + fluidTank.y,
                    0.0f,
                    0.0f,
                    width,
                    height,
                    width,
                    height
            );
        }
    }

    private void drawProgressWidgets(class_332 context, int left, int top) {
        if (this.machineGuiLayout.progressWidgets.isEmpty()) {
            return;
        }

        // Each widget picks a frame from its fill fraction; a width or height of 0 in the layout
        // falls back to the type's default size.
        for (WidgetDefinition progressWidget : this.machineGuiLayout.progressWidgets) {
            float progress = this.progressWidgetProgress(progressWidget);
            class_2960 frameTexture = this.resolveProgressTexture(progressWidget, progress);
            int width = progressWidget.width > 0 ? progressWidget.width : this.defaultProgressWidth(progressWidget);
            int height = progressWidget.height > 0 ? progressWidget.height : this.defaultProgressHeight(progressWidget);
            context.method_25290(
                    frameTexture,
                    left + progressWidget.x,
                    top + progressWidget.y,
                    0.0f,
                    0.0f,
                    width,
                    height,
                    width,
                    height
            );
        }
    }

    /**
     * Fire widgets are on or off: any activity per tick gives the last frame, none gives the
     * first. Other widgets show progress over max progress.
     */
    private float progressWidgetProgress(WidgetDefinition progressWidget) {
        if ("fire".equals(progressWidget.type)) {
            return this.field_2797.getActivityPerTick() > 0 ? 1.0f : 0.0f;
        }
        return this.normalize(this.field_2797.getProgress(), this.field_2797.getMaxProgress());
    }

    private class_2960 resolveProgressTexture(WidgetDefinition progressWidget, float progress) {
        // Only "fire" selects the flame frames; "arrow", the parser's default, and any other type
        // use the progress frames.
        return switch (progressWidget.type) {
            case "fire" -> FIRE_FRAMES.select(progress);
            default -> PROGRESS_FRAMES.select(progress);
        };
    }

    /**
     * A type-specific default applies when the layout gives 0: 14 pixels for fire, 18 for
     * everything else. The same values are used for drawing, exclusion and hit-testing.
     */
    private int defaultProgressWidth(WidgetDefinition progressWidget) {
        return "fire".equals(progressWidget.type) ? 14 : 18;
    }

    private int defaultProgressHeight(WidgetDefinition progressWidget) {
        return "fire".equals(progressWidget.type) ? 14 : 18;
    }

    private void drawEnergyBar(class_332 context, int left, int top) {
        if (this.machineGuiLayout.energyBar == null) {
            return;
        }

        WidgetDefinition energyBar = this.machineGuiLayout.energyBar;
        // The frame follows stored over maximum energy; with 300 of 1200 stored, 0.25 of the 22
        // frames picks round(5.25) = frame 5 if it exists.
        class_2960 frameTexture = ENERGY_FRAMES.select(this.normalize(this.field_2797.getEnergyStored(), this.field_2797.getMaxEnergy()));
        // Defaults of 5 by 25 pixels apply when the layout gives 0, the same as in
        // buildStaticTextExclusionRects and contains.
        int width = energyBar.width > 0 ? energyBar.width : 5;
        int height = energyBar.height > 0 ? energyBar.height : 25;
        context.method_25290(
                frameTexture,
                left + energyBar.x,
                top + energyBar.y,
                0.0f,
                0.0f,
                width,
                height,
                width,
                height
        );
    }

    /**
     * Returns 0 for a non-positive current or maximum, which also avoids dividing by zero, and
     * caps the ratio at 1; 300 of 1200 gives 0.25.
     */
    private float normalize(int current, int max) {
        if (max <= 0 || current <= 0) {
            return 0.0f;
        }
        return class_3532.method_15363((float) current / (float) max, 0.0f, 1.0f);
    }

    /**
     * Labels are placed in a fixed priority: static widget areas and grade badges are reserved
     * first, then the title, then each layout text in JSON order. Every placed text joins
     * occupiedAreas, so later labels move around earlier ones. All coordinates here are relative
     * to the panel.
     */
    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        List<LayoutRect> occupiedAreas = this.buildStaticTextExclusionRects();
        occupiedAreas.addAll(this.drawGradeBadges(context));
        LayoutRect titleArea = this.drawBoundedText(
                context,
                this.field_22785,
                this.machineGuiLayout.textBounds.minX,
                this.machineGuiLayout.textBounds.minY,
                TITLE_COLOR,
                TextAlign.LEFT,
                occupiedAreas
        );
        if (titleArea != null) {
            occupiedAreas.add(titleArea);
        }
        // The signature collects key=value pairs for the oil generator only, with "<literal>" for
        // texts that have no value key.
        StringBuilder statSignature = new StringBuilder();
        for (TextDefinition textDefinition : this.machineGuiLayout.texts) {
            class_2561 message = this.resolveLabel(textDefinition);
            // Blank labels are skipped before drawing, so they reserve no space and add nothing to
            // the signature.
            if (message.getString().isBlank()) {
                continue;
            }
            if (this.shouldLogOilGeneratorUi()) {
                if (!statSignature.isEmpty()) {
                    statSignature.append('|');
                }
                statSignature.append(textDefinition.valueKey == null ? "<literal>" : textDefinition.valueKey)
                        .append('=')
                        .append(message.getString());
            }
            LayoutRect textArea = this.drawBoundedText(
                    context,
                    message,
                    textDefinition.x,
                    textDefinition.y,
                    textDefinition.color,
                    textDefinition.align,
                    occupiedAreas
            );
            if (textArea != null) {
                occupiedAreas.add(textArea);
            }
        }
        this.logStatSourcesIfNeeded(statSignature.toString());
    }

    /**
     * Right-aligns grade badges against textBounds.maxX + 1 at the top of the bounds and returns
     * their rectangles for exclusion. With minY 9, the native badge sits at y 9 and a transfer
     * badge at 9 + 9 + 3 + 4 = 25; each rectangle is 12 pixels tall.
     */
    private List<LayoutRect> drawGradeBadges(class_332 context) {
        List<LayoutRect> badgeAreas = new ArrayList<>();
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        // No telemetry or a blank native grade means no badges, and the transfer badge is never
        // drawn alone.
        if (telemetry == null || telemetry.nativeGrade().isBlank()) {
            return badgeAreas;
        }

        int rightEdge = this.machineGuiLayout.textBounds.maxX + 1;
        int primaryWidth = DynamicEnergyGradeBadgeRenderer.badgeWidth(this.field_22793, telemetry.nativeGrade());
        // Pinning to minX keeps a badge wider than the bounds from starting left of them.
        int primaryX = Math.max(this.machineGuiLayout.textBounds.minX, rightEdge - primaryWidth);
        int primaryY = this.machineGuiLayout.textBounds.minY;
        DynamicEnergyGradeBadgeRenderer.drawBadge(context, this.field_22793, primaryX, primaryY, telemetry.nativeGrade());
        badgeAreas.add(new LayoutRect(primaryX, primaryY, primaryX + primaryWidth, primaryY + DEFAULT_FONT_HEIGHT + MIN_ELEMENT_GAP));

        // The transfer badge is drawn only when it names a grade that differs from the native
        // grade, ignoring case.
        if (!telemetry.lastTransferGrade().isBlank()
                && !telemetry.lastTransferGrade().equalsIgnoreCase(telemetry.nativeGrade())) {
            int transferWidth = DynamicEnergyGradeBadgeRenderer.badgeWidth(this.field_22793, telemetry.lastTransferGrade());
            int transferX = Math.max(this.machineGuiLayout.textBounds.minX, rightEdge - transferWidth);
            int transferY = primaryY + DEFAULT_FONT_HEIGHT + MIN_ELEMENT_GAP + PAIRED_ELEMENT_GAP * 2;
            DynamicEnergyGradeBadgeRenderer.drawBadge(context, this.field_22793, transferX, transferY, telemetry.lastTransferGrade());
            badgeAreas.add(new LayoutRect(transferX, transferY, transferX + transferWidth, transferY + DEFAULT_FONT_HEIGHT + MIN_ELEMENT_GAP));
        }

        return badgeAreas;
    }

    /**
     * Draws one label inside textBounds, fitting it around occupiedAreas, and returns the
     * rectangle it used or null when nothing was drawn. Cut or moved text also gets a tooltip area
     * in screen coordinates.
     */
    @Nullable
    private LayoutRect drawBoundedText(
            class_332 context,
            class_2561 text,
            int baseX,
            int y,
            int color,
            TextAlign align,
            List<LayoutRect> occupiedAreas
    ) {
        String rawText = text.getString();
        if (rawText.isBlank()) {
            return null;
        }
        TextBounds bounds = this.machineGuiLayout.textBounds;
        // The label's top must lie within minY..maxY minus 9; with the default bounds 9..123 that
        // is 9..114.
        if (y < bounds.minY || y > bounds.maxY - DEFAULT_FONT_HEIGHT) {
            return null;
        }

        boolean renderGradeInline = DynamicEnergyGradeBadgeRenderer.containsGradeToken(rawText);
        // Inline grade text is measured by the badge renderer; plain text is measured after
        // trimming to the full bounds width, so a long label never asks for more than the bounds
        // hold.
        int textWidth = renderGradeInline
                ? DynamicEnergyGradeBadgeRenderer.inlineWidth(this.field_22793, rawText)
                : this.field_22793.method_1727(this.trimWithEllipsis(rawText, bounds.width()));
        if (textWidth <= 0) {
            return null;
        }

        // For CENTER, baseX is an offset from the panel centre; for RIGHT it is the gap to the
        // panel's right edge. With a 230 panel and 50-pixel text, CENTER with baseX 0 gives 90 and
        // RIGHT with baseX 12 gives 168.
        int drawX = switch (align) {
            case CENTER -> this.field_2792 / 2 - textWidth / 2 + baseX;
            case RIGHT -> this.field_2792 - baseX - textWidth;
            default -> baseX;
        };
        // The clamp keeps the text ending no later than maxX + 1; when the text is wider than the
        // bounds the upper limit collapses to minX.
        drawX = class_3532.method_15340(drawX, bounds.minX, Math.max(bounds.minX, bounds.maxX + 1 - textWidth));
        int availableWidth = bounds.maxX - drawX + 1;
        if (availableWidth <= 0) {
            return null;
        }

        // The fit may move the label right past blockers or down by whole rows, and may narrow it;
        // the result replaces the position and width.
        TextFit fit = this.fitTextAroundOccupiedAreas(drawX, y, textWidth, occupiedAreas, bounds);
        drawX = fit.x();
        y = fit.y();
        availableWidth = fit.availableWidth();
        if (availableWidth <= 0) {
            return null;
        }

        // After trimming, CENTER and RIGHT labels are realigned using the trimmed width, but only
        // if that spot is free; otherwise the fitted position stays.
        if (renderGradeInline) {
            DynamicEnergyGradeBadgeRenderer.TrimmedInline inline =
                    DynamicEnergyGradeBadgeRenderer.trimInline(this.field_22793, rawText, availableWidth);
            int inlineWidth = inline.width();
            if (align == TextAlign.RIGHT) {
                int adjustedX = class_3532.method_15340(this.field_2792 - baseX - inlineWidth, bounds.minX,
                        Math.max(bounds.minX, bounds.maxX + 1 - inlineWidth));
                if (this.canDrawTextAt(adjustedX, y, inlineWidth, occupiedAreas, bounds)) {
                    drawX = adjustedX;
                }
            } else if (align == TextAlign.CENTER) {
                int adjustedX = class_3532.method_15340(this.field_2792 / 2 - inlineWidth / 2 + baseX, bounds.minX,
                        Math.max(bounds.minX, bounds.maxX + 1 - inlineWidth));
                if (this.canDrawTextAt(adjustedX, y, inlineWidth, occupiedAreas, bounds)) {
                    drawX = adjustedX;
                }
            }
            DynamicEnergyGradeBadgeRenderer.drawInline(context, this.field_22793, drawX, y, inline, color, false);
            // A tooltip is recorded when the inline text was cut or moved, so hovering shows the
            // whole label.
            if (inline.truncated() || fit.shifted()) {
                this.textTooltips.add(new TooltipArea(this.field_2776 + drawX, this.field_2800 + y, this.field_2776 + drawX + inlineWidth,
                        this.field_2800 + y + DEFAULT_FONT_HEIGHT, text));
            }
            return new LayoutRect(drawX, y, drawX + inlineWidth, y + DEFAULT_FONT_HEIGHT);
        }

        // The plain text is trimmed again to the width actually available and measured anew before
        // realigning.
        String boundedText = this.trimWithEllipsis(rawText, availableWidth);
        textWidth = this.field_22793.method_1727(boundedText);
        if (align == TextAlign.RIGHT) {
            int adjustedX = class_3532.method_15340(this.field_2792 - baseX - textWidth, bounds.minX,
                    Math.max(bounds.minX, bounds.maxX + 1 - textWidth));
            if (this.canDrawTextAt(adjustedX, y, textWidth, occupiedAreas, bounds)) {
                drawX = adjustedX;
            }
        } else if (align == TextAlign.CENTER) {
            int adjustedX = class_3532.method_15340(this.field_2792 / 2 - textWidth / 2 + baseX, bounds.minX,
                    Math.max(bounds.minX, bounds.maxX + 1 - textWidth));
            if (this.canDrawTextAt(adjustedX, y, textWidth, occupiedAreas, bounds)) {
                drawX = adjustedX;
            }
        }
        // Trimmed text is drawn as a plain string; untrimmed text is drawn from the original
        // component so its styling survives.
        if (!boundedText.equals(rawText)) {
            context.method_51433(this.field_22793, boundedText, drawX, y, color, false);
        } else {
            context.method_51439(this.field_22793, text, drawX, y, color, false);
        }
        if (!boundedText.equals(rawText) || fit.shifted()) {
            this.textTooltips.add(new TooltipArea(this.field_2776 + drawX, this.field_2800 + y, this.field_2776 + drawX + textWidth,
                    this.field_2800 + y + DEFAULT_FONT_HEIGHT, text));
        }
        return new LayoutRect(drawX, y, drawX + textWidth, y + DEFAULT_FONT_HEIGHT);
    }

    /**
     * Scans rows from y downward in 12-pixel steps for a free run at least min(max(18, desired /
     * 2), desired) wide: 30 for 60-pixel text, 10 for 10-pixel text. The first such row wins and
     * counts as shifted if its row, start or width differ from the request.
     */
    private TextFit fitTextAroundOccupiedAreas(
            int drawX,
            int y,
            int desiredWidth,
            List<LayoutRect> occupiedAreas,
            TextBounds bounds
    ) {
        int minUsefulWidth = Math.min(Math.max(18, desiredWidth / 2), desiredWidth);
        for (int candidateY = y; candidateY <= bounds.maxY - DEFAULT_FONT_HEIGHT; candidateY += DEFAULT_FONT_HEIGHT + 3) {
            HorizontalSegment segment = this.availableTextSegment(drawX, candidateY, occupiedAreas, bounds);
            if (segment.width() >= minUsefulWidth) {
                return new TextFit(segment.x(), candidateY, segment.width(), candidateY != y || segment.x() != drawX || segment.width() < desiredWidth);
            }
        }

        // When no row has enough room, the original row's run is returned, marked shifted; its
        // width may be 0, in which case the caller draws nothing.
        HorizontalSegment fallbackSegment = this.availableTextSegment(drawX, y, occupiedAreas, bounds);
        return new TextFit(fallbackSegment.x(), y, fallbackSegment.width(), true);
    }

    /**
     * True only when the free run starts exactly at drawX, meaning drawX is not inside a blocker,
     * and is at least as wide as the text.
     */
    private boolean canDrawTextAt(
            int drawX,
            int y,
            int width,
            List<LayoutRect> occupiedAreas,
            TextBounds bounds
    ) {
        HorizontalSegment segment = this.availableTextSegment(drawX, y, occupiedAreas, bounds);
        return segment.x() == drawX && segment.width() >= width;
    }

    /**
     * Finds the free horizontal run on the row y..y+9 that starts at or after drawX, inside the
     * bounds whose right edge is maxX + 1 exclusive.
     */
    private HorizontalSegment availableTextSegment(
            int drawX,
            int y,
            List<LayoutRect> occupiedAreas,
            TextBounds bounds
    ) {
        int minY = y;
        int maxY = y + DEFAULT_FONT_HEIGHT;
        int boundsMinX = bounds.minX;
        int boundsMaxX = bounds.maxX + 1;
        int segmentX = class_3532.method_15340(drawX, boundsMinX, boundsMaxX);
        List<LayoutRect> blockers = new ArrayList<>();
        for (LayoutRect occupied : occupiedAreas) {
            // Each occupied area grows by 3 pixels on every side; only areas overlapping this row
            // and reaching into the bounds horizontally are kept, clipped to the bounds.
            LayoutRect blocker = occupied.expanded(MIN_ELEMENT_GAP);
            if (blocker.verticallyOverlaps(minY, maxY) && blocker.maxX() > boundsMinX && blocker.minX() < boundsMaxX) {
                blockers.add(blocker.clamped(boundsMinX, boundsMaxX));
            }
        }
        // Sorting by left edge lets both sweeps stop at the first blocker that starts right of the
        // current start.
        blockers.sort(Comparator.comparingInt(LayoutRect::minX));

        // Pushes the start past every blocker that covers it, chaining through overlapping ones:
        // with blockers 20..40 and 38..60 and drawX 25, the start moves to 40 and then 60.
        for (LayoutRect blocker : blockers) {
            if (blocker.maxX() <= segmentX) {
                continue;
            }
            if (blocker.minX() > segmentX) {
                break;
            }
            segmentX = Math.min(boundsMaxX, blocker.maxX());
        }

        // The run ends at the next blocker to the right of the start, or at the bounds' right edge
        // when there is none.
        int segmentMaxX = boundsMaxX;
        for (LayoutRect blocker : blockers) {
            if (blocker.maxX() <= segmentX) {
                continue;
            }
            if (blocker.minX() > segmentX) {
                segmentMaxX = Math.min(segmentMaxX, blocker.minX());
                break;
            }
        }

        // The width is never negative, even when the start was pushed to the right edge.
        return new HorizontalSegment(segmentX, Math.max(0, segmentMaxX - segmentX));
    }

    /**
     * Reserves the areas text must avoid, using the same size rules as drawing. Slot rectangles
     * come from the layout's slot list, not from the handler's slots, and buttons use their
     * clamped rectangles.
     */
    private List<LayoutRect> buildStaticTextExclusionRects() {
        List<LayoutRect> areas = new ArrayList<>();
        for (SlotDefinition slot : this.machineGuiLayout.slots) {
            areas.add(LayoutRect.fromXywh(slot.x - 1, slot.y - 1, 18, 18));
        }
        for (WidgetDefinition progressWidget : this.machineGuiLayout.progressWidgets) {
            int width = progressWidget.width > 0 ? progressWidget.width : this.defaultProgressWidth(progressWidget);
            int height = progressWidget.height > 0 ? progressWidget.height : this.defaultProgressHeight(progressWidget);
            areas.add(LayoutRect.fromXywh(progressWidget.x, progressWidget.y, width, height));
        }
        if (this.machineGuiLayout.energyBar != null) {
            WidgetDefinition energyBar = this.machineGuiLayout.energyBar;
            int width = energyBar.width > 0 ? energyBar.width : 5;
            int height = energyBar.height > 0 ? energyBar.height : 25;
            areas.add(LayoutRect.fromXywh(energyBar.x, energyBar.y, width, height));
        }
        for (WidgetDefinition fluidTank : this.machineGuiLayout.fluidTanks) {
            int width = Math.max(18, fluidTank.width);
            int height = Math.max(18, fluidTank.height);
            areas.add(LayoutRect.fromXywh(fluidTank.x, fluidTank.y, width, height));
        }
        for (InputFieldDefinition inputField : this.machineGuiLayout.inputFields) {
            areas.add(LayoutRect.fromXywh(inputField.x, inputField.y, inputField.width, inputField.height));
        }
        for (ButtonDefinition button : this.machineGuiLayout.buttons) {
            areas.add(this.buttonRect(button));
        }
        return areas;
    }

    /**
     * Returns "" for a non-positive width and the text itself when it fits. When even "..." is too
     * wide the text is just cut; otherwise it is cut to the width minus the ellipsis and "..." is
     * added.
     */
    private String trimWithEllipsis(String rawText, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (this.field_22793.method_1727(rawText) <= maxWidth) {
            return rawText;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);
        if (ellipsisWidth >= maxWidth) {
            return this.field_22793.method_27523(rawText, maxWidth);
        }
        return this.field_22793.method_27523(rawText, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * A value key wins, with the literal as its fallback for unknown keys; then a translation key;
     * otherwise the literal itself.
     */
    private class_2561 resolveLabel(LabelDefinition definition) {
        if (definition.valueKey() != null && !definition.valueKey().isBlank()) {
            return this.resolveDynamicValue(definition.valueKey(), definition.literal());
        }
        if (definition.translationKey() != null && !definition.translationKey().isBlank()) {
            return class_2561.method_43471(definition.translationKey());
        }
        return class_2561.method_43470(definition.literal());
    }

    /**
     * Fits the label into the button width minus padding; when trimming was needed, a plain text
     * copy replaces the component, so its styling is lost in that case.
     */
    private class_2561 resolveButtonDisplayLabel(ButtonDefinition definition) {
        class_2561 fullLabel = this.resolveLabel(definition);
        int maxTextWidth = Math.max(0, this.buttonRect(definition).width() - BUTTON_LABEL_SIDE_PADDING * 2);
        String visible = this.trimWithEllipsis(fullLabel.getString(), maxTextWidth);
        return visible.equals(fullLabel.getString()) ? fullLabel : class_2561.method_43470(visible);
    }

    /**
     * Repeats the same trimming test so a button's full label is shown as a tooltip only when its
     * visible label was cut.
     */
    private boolean isButtonLabelTrimmed(ButtonDefinition definition) {
        class_2561 fullLabel = this.resolveLabel(definition);
        int maxTextWidth = Math.max(0, this.buttonRect(definition).width() - BUTTON_LABEL_SIDE_PADDING * 2);
        return !this.trimWithEllipsis(fullLabel.getString(), maxTextWidth).equals(fullLabel.getString());
    }

    /**
     * Keys with prefixes are checked before the exact-match switch; any key not recognised returns
     * the definition's literal.
     */
    private class_2561 resolveDynamicValue(String valueKey, String fallbackLiteral) {
        if ("fuel:summary".equals(valueKey)) {
            return class_2561.method_43470(this.resolveFuelSummaryText());
        }
        if ("fuel:detail".equals(valueKey)) {
            return class_2561.method_43470(this.resolveFuelDetailText());
        }
        if (valueKey.startsWith("tank:")) {
            return class_2561.method_43470(this.resolveTankText(valueKey));
        }
        if (valueKey.startsWith("dl:")) {
            return this.resolveLogisticsText(valueKey, fallbackLiteral);
        }

        return switch (valueKey) {
            // Most exact keys read handler values directly; the grade-aware keys add telemetry
            // parts only when getGradeTelemetry returns data.
            case "energy" -> class_2561.method_43470("DE: " + this.field_2797.getEnergyStored() + " / " + this.field_2797.getMaxEnergy());
            case "progress" -> class_2561.method_43470("Progress: " + this.field_2797.getProgress() + " / " + this.field_2797.getMaxProgress() + " t");
            case "layout" -> class_2561.method_43470("Layout: " + this.field_2797.getLayoutName());
            case "dynamic:drive" -> class_2561.method_43470(String.format(Locale.ROOT, "Drive: %.2f", this.field_2797.getDrive()));
            case "dynamic:flow_in" -> this.resolveGradeAwareFlowText(true);
            case "dynamic:flow_out" -> this.resolveGradeAwareFlowText(false);
            case "dynamic:loss" -> class_2561.method_43470(String.format(Locale.ROOT, "Loss: %.2f DE/t", this.field_2797.getLossPerTick()));
            case "dynamic:activity" -> this.resolveGradeAwareActivityText();
            case "dynamic:primary_setting" -> class_2561.method_43470("Setpoint: " + this.field_2797.getPrimarySettingValue());
            case "dynamic:limits" -> this.resolveGradeAwareLimitsText();
            case "dynamic:grade" -> this.resolveMachineGradeText();
            case "dynamic:grade_status" -> this.resolveGradeStatusText();
            case "heat_box:heat" -> class_2561.method_43469("screen.nltst.heat_proof_iron_box.heat", this.field_2797.getHeatPercent());
            case "heat_box:water" -> class_2561.method_43469("screen.nltst.heat_proof_iron_box.water", this.field_2797.getStoredWaterMb());
            // Both cooling keys switch between two translations on the handler's cooling flag, and
            // the tick override relabels buttons so button text follows it.
            case "heat_box:cooling" -> this.field_2797.isCoolingEnabled()
                    ? class_2561.method_43469("screen.nltst.heat_proof_iron_box.cooling.on", this.field_2797.getCoolingTargetPercent())
                    : class_2561.method_43471("screen.nltst.heat_proof_iron_box.cooling.off");
            case "heat_box:band" -> class_2561.method_43471(this.resolveHeatBandTranslationKey());
            case "heat_box:cooling_button" -> this.field_2797.isCoolingEnabled()
                    ? class_2561.method_43471("screen.nltst.heat_proof_iron_box.cooling_button.stop")
                    : class_2561.method_43471("screen.nltst.heat_proof_iron_box.cooling_button.start");
            default -> class_2561.method_43470(fallbackLiteral);
        };
    }

    /**
     * Handles keys beginning with "dl:"; a side key naming no known direction, and any other
     * unknown key, returns the literal.
     */
    private class_2561 resolveLogisticsText(String valueKey, String fallbackLiteral) {
        if ("dl:kind".equals(valueKey)) {
            DynamicLogisticsTransportKind kind = DynamicLogisticsTransportKind.byOrdinal(this.field_2797.getLogisticsKindOrdinal());
            return class_2561.method_43470("Kind: " + kind.displayName());
        }
        if ("dl:tier".equals(valueKey)) {
            return class_2561.method_43470("Tier: " + logisticsTierName(this.field_2797.getLogisticsTierOrdinal()));
        }
        if ("dl:packets".equals(valueKey)) {
            return class_2561.method_43470("Packets: " + this.field_2797.getLogisticsPacketCount());
        }
        if ("dl:power".equals(valueKey)) {
            return class_2561.method_43470("DE: " + this.field_2797.getEnergyStored() + " / " + this.field_2797.getMaxEnergy());
        }
        if ("dl:filter".equals(valueKey)) {
            // The filter text reads machine stack 0 and shows the registry id of its item, or
            // "empty".
            class_1799 filterStack = this.field_2797.getMachineStack(0);
            return class_2561.method_43470("Filter: " + (filterStack.method_7960() ? "empty" : class_7923.field_41178.method_10221(filterStack.method_7909()).toString()));
        }
        // "dl:button:<side>" gives a short side name for buttons and "dl:face:<side>" the full
        // name; both append the face mode for that side.
        if (valueKey.startsWith("dl:button:")) {
            class_2350 direction = directionFromLogisticsKey(valueKey.substring("dl:button:".length()));
            if (direction != null) {
                return class_2561.method_43470(shortDirectionName(direction) + ": " + this.logisticsFaceMode(direction).displayName());
            }
        }
        if (valueKey.startsWith("dl:face:")) {
            class_2350 direction = directionFromLogisticsKey(valueKey.substring("dl:face:".length()));
            if (direction != null) {
                return class_2561.method_43470(directionDisplayName(direction) + ": " + this.logisticsFaceMode(direction).displayName());
            }
        }
        return class_2561.method_43470(fallbackLiteral);
    }

    /**
     * Ordinal 0 is named "F" and every other ordinal shows as "unknown".
     */
    private static String logisticsTierName(int ordinal) {
        return switch (ordinal) {
            case 0 -> "F";
            default -> "unknown";
        };
    }

    private DynamicLogisticsFaceMode logisticsFaceMode(class_2350 direction) {
        return DynamicLogisticsFaceMode.byOrdinal(this.field_2797.getLogisticsFaceModeOrdinal(direction));
    }

    /**
     * Accepts the six side names ignoring case, plus "top" and "bottom" as aliases for up and
     * down; anything else yields null.
     */
    @Nullable
    private static class_2350 directionFromLogisticsKey(String key) {
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "north" -> class_2350.field_11043;
            case "south" -> class_2350.field_11035;
            case "west" -> class_2350.field_11039;
            case "east" -> class_2350.field_11034;
            case "up", "top" -> class_2350.field_11036;
            case "down", "bottom" -> class_2350.field_11033;
            default -> null;
        };
    }

    /**
     * The switch covers all six direction constants, so no default branch is needed.
     */
    private static String shortDirectionName(class_2350 direction) {
        return switch (direction) {
            case field_11043 -> "N";
            case field_11035 -> "S";
            case field_11039 -> "W";
            case field_11034 -> "E";
            case field_11036 -> "Top";
            case field_11033 -> "Bot";
        };
    }

    private static String directionDisplayName(class_2350 direction) {
        return switch (direction) {
            case field_11043 -> "North";
            case field_11035 -> "South";
            case field_11039 -> "West";
            case field_11034 -> "East";
            case field_11036 -> "Top";
            case field_11033 -> "Bottom";
        };
    }

    /**
     * Shows at most one tooltip, checked in order: cut button labels, progress widgets, the energy
     * bar, fluid tanks, then recorded text areas. Widget checks use panel-relative mouse
     * coordinates; text areas use screen coordinates.
     */
    private void drawWidgetTooltips(class_332 context, int mouseX, int mouseY) {
        int relativeMouseX = mouseX - this.field_2776;
        int relativeMouseY = mouseY - this.field_2800;
        for (ButtonDefinition button : this.machineGuiLayout.buttons) {
            if (this.contains(button, relativeMouseX, relativeMouseY) && this.isButtonLabelTrimmed(button)) {
                context.method_51438(this.field_22793, this.resolveLabel(button), mouseX, mouseY);
                return;
            }
        }
        for (WidgetDefinition progressWidget : this.machineGuiLayout.progressWidgets) {
            if (this.contains(progressWidget, relativeMouseX, relativeMouseY)) {
                context.method_51438(
                        this.field_22793,
                        class_2561.method_43470("Progress: " + this.field_2797.getProgress() + " / " + this.field_2797.getMaxProgress()),
                        mouseX,
                        mouseY
                );
                return;
            }
        }
        // The energy tooltip always lists stored energy and drive; grade lines are added only when
        // telemetry is available.
        if (this.machineGuiLayout.energyBar != null && this.contains(this.machineGuiLayout.energyBar, relativeMouseX, relativeMouseY)) {
            List<class_2561> lines = new ArrayList<>();
            lines.add(class_2561.method_43470("Stored DE: " + this.field_2797.getEnergyStored() + " / " + this.field_2797.getMaxEnergy()));
            lines.add(class_2561.method_43470(String.format(Locale.ROOT, "Drive: %.2f", this.field_2797.getDrive())));
            GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
            GenericMachineBlockEntity.MachineDefinition definition = this.getMachineDefinition();
            if (telemetry != null) {
                // Material processors show only their safe input grade; other machines show native
                // and safe grades, output grade for emitter-like types, and a regulation note when
                // required.
                if (definition != null && "material_processor".equals(definition.processingTypeName())) {
                    lines.add(class_2561.method_43470("Safe up to ").method_10852(DynamicEnergyGradeText.styled(telemetry.maxInputGrade())));
                } else {
                    lines.add(class_2561.method_43470("Grade: ")
                            .method_10852(DynamicEnergyGradeText.styled(telemetry.nativeGrade()))
                            .method_10852(class_2561.method_43470(" | Safe: "))
                            .method_10852(DynamicEnergyGradeText.styled(telemetry.maxInputGrade())));
                    if (this.showsOutputGrade(definition)) {
                        lines.add(class_2561.method_43470("Output: ")
                                .method_10852(DynamicEnergyGradeText.styled(telemetry.outputGrade()))
                                .method_10852(class_2561.method_43470(" " + telemetry.outputMode())));
                    }
                    if (telemetry.requireRegulatedInputAboveNative()) {
                        lines.add(class_2561.method_43470("Regulate above ")
                                .method_10852(DynamicEnergyGradeText.styled(telemetry.nativeGrade())));
                    }
                }
                lines.add(class_2561.method_43470("Too much power: " + telemetry.consequenceSummary()));
                // The state line is hidden only when the state is "idle" and the detail is one of
                // the two no-power messages.
                if (!"idle".equals(telemetry.lastState()) || !this.isNoActivePowerDetail(telemetry.lastDetail())) {
                    lines.add(class_2561.method_43470("State: " + this.formatGradeState(telemetry.lastState())));
                }
                if (!telemetry.lastDetail().isBlank() && !this.isNoActivePowerDetail(telemetry.lastDetail())) {
                    lines.add(DynamicEnergyGradeText.inline(telemetry.lastDetail()));
                }
            }
            context.method_51434(this.field_22793, lines, mouseX, mouseY);
            return;
        }
        // A hovered tank always ends the search, even when empty, so text tooltips under a tank
        // never show.
        List<GenericMachineBlockEntity.MaterialTankSnapshot> tankSnapshots = this.getMaterialTankSnapshots();
        for (int index = 0; index < this.machineGuiLayout.fluidTanks.size(); index++) {
            WidgetDefinition fluidTank = this.machineGuiLayout.fluidTanks.get(index);
            if (!this.contains(fluidTank, relativeMouseX, relativeMouseY)) {
                continue;
            }
            GenericMachineBlockEntity.MaterialTankSnapshot snapshot = this.resolveTankSnapshot(fluidTank, tankSnapshots, index);
            GenericMachineBlockEntity.FuelRuntimeSnapshot fuelSnapshot = this.getFuelRuntimeSnapshot();
            // A tank counts as the fuel widget when its layout id equals the fuel snapshot's tank
            // id.
            boolean isFuelWidget = fuelSnapshot != null && fluidTank.id.equals(fuelSnapshot.tankId());
            // A tank with contents shows its material name and amounts; the fuel tank also lists
            // the burning amount and the combined total.
            if (snapshot != null && snapshot.amount() > 0 && snapshot.materialId() != null) {
                class_2561 materialName = snapshot.translationKey().isBlank()
                        ? class_2561.method_43470(snapshot.materialId().toString())
                        : class_2561.method_43471(snapshot.translationKey());
                if (isFuelWidget) {
                    context.method_51434(
                            this.field_22793,
                            List.of(
                                    materialName,
                                    class_2561.method_43470("Tank: " + snapshot.amount() + " / " + snapshot.capacity() + " mB"),
                                    class_2561.method_43470("Burn: " + fuelSnapshot.activeReservedAmount() + " mB"),
                                    class_2561.method_43470("Total: " + fuelSnapshot.combinedAmount() + " mB")
                            ),
                            mouseX,
                            mouseY
                    );
                    return;
                }
                context.method_51434(
                        this.field_22793,
                        List.of(
                                materialName,
                                class_2561.method_43469("screen.nltst.generic_machine.material.amount", snapshot.amount(), snapshot.capacity())
                        ),
                        mouseX,
                        mouseY
                );
                return;
            }
            // An empty fuel tank with fuel still burning shows the burning material, naming it by
            // translation key, else by id, else "unknown".
            if (isFuelWidget && fuelSnapshot.activeReservedAmount() > 0L) {
                class_2561 activeName = fuelSnapshot.materialTranslationKey() == null
                        ? class_2561.method_43470(fuelSnapshot.activeReservedMaterialId() == null ? "unknown" : fuelSnapshot.activeReservedMaterialId().toString())
                        : class_2561.method_43471(fuelSnapshot.materialTranslationKey());
                context.method_51434(
                        this.field_22793,
                        List.of(
                                activeName,
                                class_2561.method_43470("Tank: 0 / " + fuelSnapshot.tankCapacity() + " mB"),
                                class_2561.method_43470("Burn: " + fuelSnapshot.activeReservedAmount() + " mB"),
                                class_2561.method_43470("Total: " + fuelSnapshot.combinedAmount() + " mB")
                        ),
                        mouseX,
                        mouseY
                );
                return;
            }
            context.method_51438(this.field_22793, class_2561.method_43471("screen.nltst.generic_machine.material.empty"), mouseX, mouseY);
            return;
        }

        for (TooltipArea tooltipArea : this.textTooltips) {
            if (tooltipArea.contains(mouseX, mouseY)) {
                context.method_51438(this.field_22793, tooltipArea.text(), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Uses the same size rules as drawing: tank list membership gives the 18-pixel minimum, the
     * energy bar gets 5 by 25 defaults, anything else gets progress defaults. Ranges are
     * half-open, so the right and bottom edges are outside.
     */
    private boolean contains(WidgetDefinition widgetDefinition, int relativeMouseX, int relativeMouseY) {
        int width;
        int height;
        if (this.machineGuiLayout.fluidTanks.contains(widgetDefinition)) {
            width = Math.max(18, widgetDefinition.width);
            height = Math.max(18, widgetDefinition.height);
        } else if (widgetDefinition == this.machineGuiLayout.energyBar) {
            width = widgetDefinition.width > 0 ? widgetDefinition.width : 5;
            height = widgetDefinition.height > 0 ? widgetDefinition.height : 25;
        } else {
            width = widgetDefinition.width > 0 ? widgetDefinition.width : this.defaultProgressWidth(widgetDefinition);
            height = widgetDefinition.height > 0 ? widgetDefinition.height : this.defaultProgressHeight(widgetDefinition);
        }
        return relativeMouseX >= widgetDefinition.x
                && relativeMouseX < widgetDefinition.x + width
                && relativeMouseY >= widgetDefinition.y
                && relativeMouseY < widgetDefinition.y + height;
    }

    private boolean contains(ButtonDefinition buttonDefinition, int relativeMouseX, int relativeMouseY) {
        LayoutRect buttonRect = this.buttonRect(buttonDefinition);
        return relativeMouseX >= buttonRect.minX()
                && relativeMouseX < buttonRect.maxX()
                && relativeMouseY >= buttonRect.minY()
                && relativeMouseY < buttonRect.maxY();
    }

    /**
     * Clamps a button inside textBounds and above the inventory. With defaults (bounds 12,9 to
     * 217,123, inventory y 137) the limits are x 12..218 and y 9..124; an 80 by 20 button asked
     * for at x 200, y 0 lands at 138, 9.
     */
    private LayoutRect buttonRect(ButtonDefinition buttonDefinition) {
        TextBounds bounds = this.machineGuiLayout.textBounds;
        int minX = bounds.minX();
        int minY = bounds.minY();
        int maxX = bounds.maxX() + 1;
        int maxY = Math.min(bounds.maxY() + 1, this.machineGuiLayout.playerInventory.y() - MIN_ELEMENT_GAP);
        // Size is capped at the available area first, and kept at least 1, so the position clamp
        // below always has a valid range.
        int width = Math.min(Math.max(1, buttonDefinition.width), Math.max(1, maxX - minX));
        int height = Math.min(Math.max(1, buttonDefinition.height), Math.max(1, maxY - minY));
        int safeX = class_3532.method_15340(buttonDefinition.x, minX, Math.max(minX, maxX - width));
        int safeY = class_3532.method_15340(buttonDefinition.y, minY, Math.max(minY, maxY - height));
        return LayoutRect.fromXywh(safeX, safeY, width, height);
    }

    /**
     * Returns the block entity at the machine position in the client world, or null when the
     * handler has telemetry disabled, there is no world, or the block entity is of another type.
     * Every telemetry helper below goes through this.
     */
    @Nullable
    private GenericMachineBlockEntity getMachineBlockEntity() {
        if (!this.field_2797.isMachineTelemetryEnabled()) {
            return null;
        }
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return null;
        }
        return world.method_8321(this.field_2797.getMachinePos()) instanceof GenericMachineBlockEntity machine ? machine : null;
    }

    @Nullable
    private GenericMachineBlockEntity.MachineDefinition getMachineDefinition() {
        GenericMachineBlockEntity machine = this.getMachineBlockEntity();
        if (machine == null) {
            return null;
        }
        // The machine id is looked up from the block of the entity's state; an unregistered block
        // gives no definition.
        String machineId = GenericMachineRegistry.resolveMachineId(machine.method_11010().method_26204());
        return machineId == null ? null : GenericMachineRegistry.getMachineDefinition(machineId);
    }

    /**
     * Only emitter, regulator and scalar_port types show an output grade line; no definition means
     * none.
     */
    private boolean showsOutputGrade(@Nullable GenericMachineBlockEntity.MachineDefinition definition) {
        if (definition == null) {
            return false;
        }
        return switch (definition.processingTypeName()) {
            case "emitter", "regulator", "scalar_port" -> true;
            default -> false;
        };
    }

    /**
     * Gives an empty list without telemetry, so tanks draw unfilled and positional binding finds
     * nothing.
     */
    private List<GenericMachineBlockEntity.MaterialTankSnapshot> getMaterialTankSnapshots() {
        GenericMachineBlockEntity machine = this.getMachineBlockEntity();
        return machine == null ? List.of() : machine.getMaterialTankSnapshots();
    }

    @Nullable
    private GenericMachineBlockEntity.FuelRuntimeSnapshot getFuelRuntimeSnapshot() {
        GenericMachineBlockEntity machine = this.getMachineBlockEntity();
        return machine == null ? null : machine.getFuelRuntimeSnapshot();
    }

    @Nullable
    private GenericMachineBlockEntity.GradeTelemetrySnapshot getGradeTelemetry() {
        GenericMachineBlockEntity machine = this.getMachineBlockEntity();
        return machine == null ? null : machine.getGradeTelemetrySnapshot();
    }

    /**
     * Both fuel texts give fixed zero-style text when no fuel snapshot is available.
     */
    private String resolveFuelSummaryText() {
        GenericMachineBlockEntity.FuelRuntimeSnapshot snapshot = this.getFuelRuntimeSnapshot();
        if (snapshot == null) {
            return "Fuel: none";
        }
        return "Fuel: " + snapshot.combinedAmount() + " mB total";
    }

    private String resolveFuelDetailText() {
        GenericMachineBlockEntity.FuelRuntimeSnapshot snapshot = this.getFuelRuntimeSnapshot();
        if (snapshot == null) {
            return "Tank 0 mB | Active 0 mB";
        }
        return "Tank " + snapshot.storedAmount() + " mB | Active " + snapshot.activeReservedAmount() + " mB";
    }

    /**
     * Without telemetry only the flow in DE/t is shown; with it, input adds the maximum safe grade
     * and output adds the output grade and mode.
     */
    private class_2561 resolveGradeAwareFlowText(boolean input) {
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        if (telemetry == null) {
            return class_2561.method_43470((input ? "In: " + this.field_2797.getIncomingFlow() : "Out: " + this.field_2797.getOutgoingFlow()) + " DE/t");
        }

        if (input) {
            return class_2561.method_43470("In: " + this.field_2797.getIncomingFlow() + " DE/t | max ")
                    .method_10852(DynamicEnergyGradeText.styled(telemetry.maxInputGrade()));
        }
        return class_2561.method_43470("Out: " + this.field_2797.getOutgoingFlow() + " DE/t | ")
                .method_10852(DynamicEnergyGradeText.styled(telemetry.outputGrade()))
                .method_10852(class_2561.method_43470(" " + telemetry.outputMode()));
    }

    private class_2561 resolveGradeAwareActivityText() {
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        if (telemetry == null) {
            return class_2561.method_43470("Load: " + this.field_2797.getActivityPerTick() + " DE/t");
        }

        return class_2561.method_43470("Load: " + this.field_2797.getActivityPerTick() + " DE/t | " + this.formatGradeState(telemetry.lastState()));
    }

    private class_2561 resolveGradeAwareLimitsText() {
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        if (telemetry == null) {
            return class_2561.method_43470("Limits: " + this.field_2797.getMaxInputFlow() + " in / " + this.field_2797.getMaxOutputFlow() + " out");
        }

        return class_2561.method_43470("Limits: " + this.field_2797.getMaxInputFlow() + " in / " + this.field_2797.getMaxOutputFlow() + " out | Grade ")
                .method_10852(DynamicEnergyGradeText.styled(telemetry.nativeGrade()));
    }

    /**
     * Returns empty text without telemetry, so the foreground loop skips the label entirely.
     */
    private class_2561 resolveMachineGradeText() {
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        if (telemetry == null) {
            return class_2561.method_43473();
        }
        return class_2561.method_43470("Grade ")
                .method_10852(DynamicEnergyGradeText.styled(telemetry.nativeGrade()))
                .method_10852(class_2561.method_43470(" | Out "))
                .method_10852(DynamicEnergyGradeText.styled(telemetry.outputGrade()))
                .method_10852(class_2561.method_43470(" " + telemetry.outputMode()));
    }

    private class_2561 resolveGradeStatusText() {
        GenericMachineBlockEntity.GradeTelemetrySnapshot telemetry = this.getGradeTelemetry();
        if (telemetry == null) {
            return class_2561.method_43473();
        }
        class_5250 text = class_2561.method_43470("Status: " + this.formatGradeState(telemetry.lastState()));
        if (!telemetry.lastTransferGrade().isBlank()) {
            text.method_10852(class_2561.method_43470(" | ")).method_10852(DynamicEnergyGradeText.styled(telemetry.lastTransferGrade()));
        }
        return text;
    }

    /**
     * Maps heat percent to bands: below 50 too cold, 50 to 64 underheated, exactly 65 perfect, 66
     * to 80 overheated, above 80 destroying.
     */
    private String resolveHeatBandTranslationKey() {
        int heat = this.field_2797.getHeatPercent();
        if (heat < 50) {
            return "screen.nltst.heat_proof_iron_box.band.too_cold";
        }
        if (heat <= 64) {
            return "screen.nltst.heat_proof_iron_box.band.underheated";
        }
        if (heat == 65) {
            return "screen.nltst.heat_proof_iron_box.band.perfect";
        }
        if (heat <= 80) {
            return "screen.nltst.heat_proof_iron_box.band.overheated";
        }
        return "screen.nltst.heat_proof_iron_box.band.destroying";
    }

    /**
     * Any state id not listed, including "idle", shows as "Idle".
     */
    private String formatGradeState(String stateId) {
        return switch (stateId) {
            case "legal" -> "Safe";
            case "legal_constrained" -> "Limited";
            case "incompatible_active" -> "Unsafe";
            case "incompatible_inactive" -> "Idle mismatch";
            case "tripped" -> "Tripped";
            case "jammed" -> "Jammed";
            case "throttled" -> "Throttled";
            case "burned" -> "Burned";
            default -> "Idle";
        };
    }

    private boolean isNoActivePowerDetail(String detail) {
        return "No active power moving.".equals(detail) || "No active transfer on this line".equals(detail);
    }

    /**
     * Expects keys like "tank:<tankId>:<field>" where the field is "summary" or "material"; fewer
     * than three parts or an unknown field gives "", and a missing tank gives zero placeholders.
     */
    private String resolveTankText(String valueKey) {
        String[] parts = valueKey.split(":");
        if (parts.length < 3) {
            return "";
        }

        GenericMachineBlockEntity.MaterialTankSnapshot snapshot = this.findTankSnapshot(parts[1]);
        String fieldName = parts[2];
        if (snapshot == null) {
            return switch (fieldName) {
                case "summary" -> "Fuel: 0 / 0 mB";
                case "material" -> "Material: unknown";
                default -> "";
            };
        }

        // The material name prefers the translation key, then the raw material id, then the
        // empty-material translation.
        class_2561 materialName = snapshot.translationKey().isBlank()
                ? (snapshot.materialId() == null
                ? class_2561.method_43471("screen.nltst.generic_machine.material.empty")
                : class_2561.method_43470(snapshot.materialId().toString()))
                : class_2561.method_43471(snapshot.translationKey());

        return switch (fieldName) {
            case "summary" -> "Fuel: " + class_2561.method_43469("screen.nltst.generic_machine.material.amount", snapshot.amount(), snapshot.capacity()).getString();
            case "material" -> "Material: " + materialName.getString();
            default -> "";
        };
    }

    @Nullable
    private GenericMachineBlockEntity.MaterialTankSnapshot findTankSnapshot(String tankId) {
        for (GenericMachineBlockEntity.MaterialTankSnapshot snapshot : this.getMaterialTankSnapshots()) {
            if (tankId.equals(snapshot.tankId())) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Binds a tank widget first by matching its id to a snapshot's tank id and otherwise by list
     * position; a widget whose id matches nothing still falls back to the snapshot at its index.
     */
    @Nullable
    private GenericMachineBlockEntity.MaterialTankSnapshot resolveTankSnapshot(
            WidgetDefinition widgetDefinition,
            List<GenericMachineBlockEntity.MaterialTankSnapshot> snapshots,
            int fallbackIndex
    ) {
        if (!widgetDefinition.id.isBlank()) {
            for (GenericMachineBlockEntity.MaterialTankSnapshot snapshot : snapshots) {
                if (widgetDefinition.id.equals(snapshot.tankId())) {
                    return snapshot;
                }
            }
        }
        return fallbackIndex >= 0 && fallbackIndex < snapshots.size() ? snapshots.get(fallbackIndex) : null;
    }

    /**
     * Diagnostic logging is limited to the layout named "oil_generator".
     */
    private boolean shouldLogOilGeneratorUi() {
        return "oil_generator".equals(this.field_2797.getLayoutName());
    }

    private void logTankBindingsIfNeeded(List<GenericMachineBlockEntity.MaterialTankSnapshot> snapshots) {
        if (!this.shouldLogOilGeneratorUi()) {
            return;
        }

        StringBuilder signature = new StringBuilder();
        for (int index = 0; index < this.machineGuiLayout.fluidTanks.size(); index++) {
            WidgetDefinition widget = this.machineGuiLayout.fluidTanks.get(index);
            GenericMachineBlockEntity.MaterialTankSnapshot snapshot = this.resolveTankSnapshot(widget, snapshots, index);
            if (!signature.isEmpty()) {
                signature.append('|');
            }
            signature.append(widget.id.isBlank() ? "<fallback>" : widget.id)
                    .append("->")
                    .append(snapshot == null ? "<none>" : snapshot.tankId() + "@" + snapshot.amount() + "/" + snapshot.capacity());
        }

        String newSignature = signature.toString();
        if (newSignature.equals(this.lastLoggedTankBindingSignature)) {
            return;
        }
        this.lastLoggedTankBindingSignature = newSignature;
        Nltst.LOGGER.info("[machine-ui-sync] client gui tank bindings layout={} pos={} bindings={}",
                this.field_2797.getLayoutName(),
                this.field_2797.getMachinePos(),
                newSignature);
    }

    /**
     * Logs the label values with the fuel source amounts and material only when the signature is
     * non-blank and has changed; the active material is preferred over the stored one.
     */
    private void logStatSourcesIfNeeded(String statSignature) {
        if (!this.shouldLogOilGeneratorUi() || statSignature.isBlank() || statSignature.equals(this.lastLoggedStatSignature)) {
            return;
        }
        this.lastLoggedStatSignature = statSignature;
        GenericMachineBlockEntity.FuelRuntimeSnapshot fuelSnapshot = this.getFuelRuntimeSnapshot();
        Nltst.LOGGER.info("[machine-ui-sync] client gui stat text layout={} pos={} values={}",
                this.field_2797.getLayoutName(),
                this.field_2797.getMachinePos(),
                statSignature
                        + "|fuelSource="
                        + (fuelSnapshot == null
                        ? "<none>"
                        : "stored=" + fuelSnapshot.storedAmount()
                        + ",active=" + fuelSnapshot.activeReservedAmount()
                        + ",combined=" + fuelSnapshot.combinedAmount()
                        + ",material=" + (fuelSnapshot.activeReservedMaterialId() != null
                        ? fuelSnapshot.activeReservedMaterialId()
                        : fuelSnapshot.storedMaterialId())));
    }

    /**
     * Immutable layout description; the parser hands it unmodifiable copies of every list, and
     * energyBar and backgroundTexture may be null.
     */
    @Environment(EnvType.CLIENT)
    private static class MachineGuiLayout {
        private final int width;
        private final int height;
        private final int textureWidth;
        private final int textureHeight;
        private final class_2960 backgroundTexture;
        private final List<SlotDefinition> slots;
        private final List<WidgetDefinition> progressWidgets;
        private final WidgetDefinition energyBar;
        private final List<TextDefinition> texts;
        private final List<ButtonDefinition> buttons;
        private final List<WidgetDefinition> fluidTanks;
        private final List<InputFieldDefinition> inputFields;
        private final PlayerInventoryAnchor playerInventory;
        private final TextBounds textBounds;

        private MachineGuiLayout(int width, int height, int textureWidth, int textureHeight, @Nullable class_2960 backgroundTexture,
                                 List<SlotDefinition> slots, List<WidgetDefinition> progressWidgets,
                                 @Nullable WidgetDefinition energyBar, List<TextDefinition> texts,
                                 List<ButtonDefinition> buttons, List<WidgetDefinition> fluidTanks,
                                 List<InputFieldDefinition> inputFields, PlayerInventoryAnchor playerInventory,
                                 TextBounds textBounds) {
            this.width = width;
            this.height = height;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.backgroundTexture = backgroundTexture;
            this.slots = slots;
            this.progressWidgets = progressWidgets;
            this.energyBar = energyBar;
            this.texts = texts;
            this.buttons = buttons;
            this.fluidTanks = fluidTanks;
            this.inputFields = inputFields;
            this.playerInventory = playerInventory;
            this.textBounds = textBounds;
        }

        @Nullable
        private SlotDefinition findSlot(int slotIndex) {
            for (SlotDefinition slot : this.slots) {
                if (slot.index == slotIndex) {
                    return slot;
                }
            }
            return null;
        }

        @Nullable
        private InputFieldDefinition firstInputField() {
            // Returns null for a layout without input fields, which leaves the screen without a
            // setting widget.
            return this.inputFields.isEmpty() ? null : this.inputFields.get(0);
        }
    }

    /**
     * Shared by progress widgets, the energy bar and fluid tanks. A width or height of 0 means the
     * kind's default size, type picks progress or fire frames, and id binds a tank to a snapshot.
     */
    @Environment(EnvType.CLIENT)
    private static class WidgetDefinition {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final String type;
        private final String id;
        private final class_2960 texture;

        private WidgetDefinition(int x, int y, int width, int height, String type, String id, @Nullable class_2960 texture) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.type = type;
            this.id = id;
            this.texture = texture;
        }
    }

    /**
     * Common source for button and text labels, resolved by resolveLabel as value key, then
     * translation key, then literal.
     */
    @Environment(EnvType.CLIENT)
    private interface LabelDefinition {
        String literal();

        String valueKey();

        String translationKey();
    }

    /**
     * The id is the action sent to the server when pressed; position and size are clamped by
     * buttonRect before use.
     */
    @Environment(EnvType.CLIENT)
    private static class ButtonDefinition implements LabelDefinition {
        private final String id;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final String literal;
        private final String valueKey;
        private final String translationKey;

        private ButtonDefinition(String id, int x, int y, int width, int height, String literal, String valueKey, String translationKey) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.literal = literal;
            this.valueKey = valueKey;
            this.translationKey = translationKey;
        }

        @Override
        public String literal() {
            return this.literal;
        }

        @Override
        public String valueKey() {
            return this.valueKey;
        }

        @Override
        public String translationKey() {
            return this.translationKey;
        }
    }

    /**
     * The meaning of x depends on align: the left edge for LEFT, an offset from the panel centre
     * for CENTER, and the gap to the right edge for RIGHT.
     */
    @Environment(EnvType.CLIENT)
    private static class TextDefinition implements LabelDefinition {
        private final int x;
        private final int y;
        private final String literal;
        private final String valueKey;
        private final String translationKey;
        private final int color;
        private final TextAlign align;

        private TextDefinition(int x, int y, String literal, String valueKey, String translationKey, int color, TextAlign align) {
            this.x = x;
            this.y = y;
            this.literal = literal;
            this.valueKey = valueKey;
            this.translationKey = translationKey;
            this.color = color;
            this.align = align;
        }

        @Override
        public String literal() {
            return this.literal;
        }

        @Override
        public String valueKey() {
            return this.valueKey;
        }

        @Override
        public String translationKey() {
            return this.translationKey;
        }
    }

    /**
     * maxLength caps the typed characters; maxValue 0 leaves the limit to the handler's maximum.
     */
    @Environment(EnvType.CLIENT)
    private static class InputFieldDefinition {
        private final String id;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int maxLength;
        private final int maxValue;

        private InputFieldDefinition(String id, int x, int y, int width, int height, int maxLength, int maxValue) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maxLength = maxLength;
            this.maxValue = maxValue;
        }
    }

    /**
     * Layout slot positions are used only to reserve text-free areas; slot frames are drawn at the
     * handler's slot positions.
     */
    @Environment(EnvType.CLIENT)
    private static class SlotDefinition {
        private final int index;
        private final int x;
        private final int y;

        private SlotDefinition(int index, int x, int y) {
            this.index = index;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Its y sets the lowest point a button may reach, less MIN_ELEMENT_GAP.
     */
    @Environment(EnvType.CLIENT)
    private record PlayerInventoryAnchor(int x, int y) {
    }

    /**
     * Both edges are inclusive, so width() adds one: the default 12 to 217 gives 206 pixels.
     */
    @Environment(EnvType.CLIENT)
    private record TextBounds(int minX, int minY, int maxX, int maxY) {
        private int width() {
            return this.maxX - this.minX + 1;
        }
    }

    /**
     * Caches one layout per name for the life of the client, including fallback layouts stored for
     * missing or broken resources, so a failed name is not read again.
     */
    @Environment(EnvType.CLIENT)
    private static class MachineGuiLayoutLoader {
        private static final Gson GSON = new Gson();
        private static final Map<String, MachineGuiLayout> CACHE = new HashMap<>();

        private static MachineGuiLayout getLayoutOrFallback(@Nullable String layoutName) {
            // A null or blank name is cached under "__fallback", which is also looked up as a
            // resource of that name before falling back.
            String effectiveLayoutName = layoutName == null || layoutName.isBlank() ? "__fallback" : layoutName;
            if (CACHE.containsKey(effectiveLayoutName)) {
                return CACHE.get(effectiveLayoutName);
            }

            class_2960 layoutIdentifier = new class_2960("nltst", "machine_gui_layouts/" + effectiveLayoutName + ".json");
            class_3298 resource = class_310.method_1551().method_1478().method_14486(layoutIdentifier).orElse(null);
            if (resource == null) {
                MachineGuiLayout fallbackLayout = fallbackLayout();
                CACHE.put(effectiveLayoutName, fallbackLayout);
                return fallbackLayout;
            }

            // The reader is closed either way; any failure while parsing, such as malformed JSON
            // or a field of the wrong type, is logged and the fallback is cached under this name.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8))) {
                MachineGuiLayout parsedLayout = parseLayout(reader);
                CACHE.put(effectiveLayoutName, parsedLayout);
                return parsedLayout;
            } catch (Exception exception) {
                Nltst.LOGGER.error("Failed to parse machine GUI layout {}", effectiveLayoutName, exception);
                MachineGuiLayout fallbackLayout = fallbackLayout();
                CACHE.put(effectiveLayoutName, fallbackLayout);
                return fallbackLayout;
            }
        }

        /**
         * Every key is optional and gets a default: a 230 by 226 panel on a 256 by 256 texture, no
         * background and empty lists.
         */
        private static MachineGuiLayout parseLayout(BufferedReader reader) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            int width = readInt(root, "width", 230);
            int height = readInt(root, "height", 226);
            int textureWidth = readInt(root, "textureWidth", 256);
            int textureHeight = readInt(root, "textureHeight", 256);
            class_2960 backgroundTexture = identifierOrNull(root, "backgroundTexture");

            List<SlotDefinition> slots = new ArrayList<>();
            JsonArray slotArray = root.has("slots") ? root.getAsJsonArray("slots") : new JsonArray();
            for (JsonElement slotElement : slotArray) {
                JsonObject slotObject = slotElement.getAsJsonObject();
                // A slot with no index takes its position in the array as its index.
                slots.add(new SlotDefinition(
                        readInt(slotObject, "index", slots.size()),
                        readInt(slotObject, "x", 83),
                        readInt(slotObject, "y", 60)
                ));
            }

            List<WidgetDefinition> progressWidgets = new ArrayList<>();
            JsonArray progressArray = root.has("progressWidgets") ? root.getAsJsonArray("progressWidgets") : new JsonArray();
            for (JsonElement progressElement : progressArray) {
                progressWidgets.add(parseWidget(progressElement.getAsJsonObject(), "arrow"));
            }
            // The single "progressArrow" object is read only when the "progressWidgets" array gave
            // none.
            if (progressWidgets.isEmpty() && root.has("progressArrow")) {
                progressWidgets.add(parseWidget(root.getAsJsonObject("progressArrow"), "arrow"));
            }

            WidgetDefinition energyBar = root.has("energyBar") ? parseWidget(root.getAsJsonObject("energyBar"), "bar") : null;

            List<TextDefinition> texts = new ArrayList<>();
            JsonArray textArray = root.has("texts") ? root.getAsJsonArray("texts") : new JsonArray();
            for (JsonElement textElement : textArray) {
                JsonObject textObject = textElement.getAsJsonObject();
                // The text's value key is read from the JSON field "value"; colours default to
                // #D8D8D8 and alignment to left.
                texts.add(new TextDefinition(
                        readInt(textObject, "x", 0),
                        readInt(textObject, "y", 0),
                        readString(textObject, "literal", ""),
                        readString(textObject, "value", ""),
                        readString(textObject, "translationKey", ""),
                        parseColor(readString(textObject, "color", "#D8D8D8")),
                        TextAlign.parse(readString(textObject, "align", "left"))
                ));
            }

            List<ButtonDefinition> buttons = new ArrayList<>();
            JsonArray buttonArray = root.has("buttons") ? root.getAsJsonArray("buttons") : new JsonArray();
            for (JsonElement buttonElement : buttonArray) {
                JsonObject buttonObject = buttonElement.getAsJsonObject();
                buttons.add(new ButtonDefinition(
                        readString(buttonObject, "id", ""),
                        readInt(buttonObject, "x", 0),
                        readInt(buttonObject, "y", 0),
                        readInt(buttonObject, "width", 80),
                        readInt(buttonObject, "height", 20),
                        readString(buttonObject, "literal", ""),
                        readString(buttonObject, "value", ""),
                        readString(buttonObject, "translationKey", "")
                ));
            }

            List<WidgetDefinition> fluidTanks = new ArrayList<>();
            JsonArray fluidArray = root.has("fluidTanks") ? root.getAsJsonArray("fluidTanks") : new JsonArray();
            for (JsonElement fluidElement : fluidArray) {
                fluidTanks.add(parseWidget(fluidElement.getAsJsonObject(), "fluid"));
            }

            List<InputFieldDefinition> inputFields = new ArrayList<>();
            JsonArray inputArray = root.has("inputFields") ? root.getAsJsonArray("inputFields") : new JsonArray();
            for (JsonElement inputElement : inputArray) {
                JsonObject inputObject = inputElement.getAsJsonObject();
                inputFields.add(new InputFieldDefinition(
                        readString(inputObject, "id", ""),
                        readInt(inputObject, "x", 0),
                        readInt(inputObject, "y", 0),
                        readInt(inputObject, "width", 48),
                        readInt(inputObject, "height", 14),
                        readInt(inputObject, "maxLength", 6),
                        readInt(inputObject, "maxValue", 0)
                ));
            }

            // The inventory anchor and text bounds default to the same values as the fallback
            // layout.
            PlayerInventoryAnchor playerInventory = root.has("playerInventory")
                    ? parsePlayerInventory(root.getAsJsonObject("playerInventory"))
                    : new PlayerInventoryAnchor(36, 137);
            TextBounds textBounds = root.has("textBounds")
                    ? parseTextBounds(root.getAsJsonObject("textBounds"))
                    : new TextBounds(12, 9, 217, 123);

            return new MachineGuiLayout(
                    width,
                    height,
                    textureWidth,
                    textureHeight,
                    backgroundTexture,
                    List.copyOf(slots),
                    List.copyOf(progressWidgets),
                    energyBar,
                    List.copyOf(texts),
                    List.copyOf(buttons),
                    List.copyOf(fluidTanks),
                    List.copyOf(inputFields),
                    playerInventory,
                    textBounds
            );
        }

        /**
         * Sizes default to 0, which means the kind's default at draw time; type defaults to the
         * value passed in.
         */
        private static WidgetDefinition parseWidget(JsonObject widgetObject, String defaultType) {
            return new WidgetDefinition(
                    readInt(widgetObject, "x", 0),
                    readInt(widgetObject, "y", 0),
                    readInt(widgetObject, "width", 0),
                    readInt(widgetObject, "height", 0),
                    readString(widgetObject, "type", defaultType),
                    readString(widgetObject, "id", ""),
                    identifierOrNull(widgetObject, "texture")
            );
        }

        private static PlayerInventoryAnchor parsePlayerInventory(JsonObject jsonObject) {
            return new PlayerInventoryAnchor(
                    readInt(jsonObject, "x", 36),
                    readInt(jsonObject, "y", 137)
            );
        }

        private static TextBounds parseTextBounds(JsonObject jsonObject) {
            return new TextBounds(
                    readInt(jsonObject, "minX", 12),
                    readInt(jsonObject, "minY", 9),
                    readInt(jsonObject, "maxX", 217),
                    readInt(jsonObject, "maxY", 123)
            );
        }

        /**
         * Returns null for a missing key or a string that is not a valid identifier.
         */
        @Nullable
        private static class_2960 identifierOrNull(JsonObject jsonObject, String key) {
            if (!jsonObject.has(key)) {
                return null;
            }
            return class_2960.method_12829(jsonObject.get(key).getAsString());
        }

        /**
         * A present value of the wrong kind throws, which the loader catches and turns into the
         * fallback layout.
         */
        private static int readInt(JsonObject jsonObject, String key, int fallback) {
            return jsonObject.has(key) ? jsonObject.get(key).getAsInt() : fallback;
        }

        private static String readString(JsonObject jsonObject, String key, String fallback) {
            return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
        }

        /**
         * Strips a leading '#' and parses hex as a long before narrowing, so eight-digit ARGB
         * values fit; "#D8D8D8" gives 0xD8D8D8, and unparsable text gives that same grey.
         */
        private static int parseColor(String colorHex) {
            try {
                String normalizedHex = colorHex.startsWith("#") ? colorHex.substring(1) : colorHex;
                return (int) Long.parseLong(normalizedHex, 16);
            } catch (NumberFormatException ignored) {
                return 0xD8D8D8;
            }
        }

        /**
         * Two machine slots with a progress arrow between them, an energy bar, energy and progress
         * texts, and no buttons, tanks or input fields.
         */
        private static MachineGuiLayout fallbackLayout() {
            return new MachineGuiLayout(
                    230,
                    226,
                    256,
                    256,
                    DEFAULT_BACKGROUND_TEXTURE,
                    List.of(
                            new SlotDefinition(0, 83, 60),
                            new SlotDefinition(1, 131, 60)
                    ),
                    List.of(new WidgetDefinition(106, 59, 18, 18, "arrow", "", null)),
                    new WidgetDefinition(18, 56, 5, 25, "bar", "", null),
                    List.of(
                            new TextDefinition(15, 24, "", "energy", "", 0xD8D8D8, TextAlign.LEFT),
                            new TextDefinition(15, 36, "", "progress", "", 0xC9C9C9, TextAlign.LEFT)
                    ),
                    List.of(),
                    List.of(),
                    List.of(),
                    new PlayerInventoryAnchor(36, 137),
                    new TextBounds(12, 9, 217, 123)
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private enum TextAlign {
        LEFT,
        CENTER,
        RIGHT;

        /**
         * Case-insensitive; any unknown name gives LEFT.
         */
        private static TextAlign parse(String value) {
            try {
                return TextAlign.valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return LEFT;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private enum SlotRole {
        INPUT,
        OUTPUT,
        BATTERY,
        UPGRADE,
        FUEL,
        FILTER,
        GENERIC;

        /**
         * Case-insensitive; any unknown role name gives GENERIC.
         */
        private static SlotRole parse(String value) {
            try {
                return SlotRole.valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return GENERIC;
            }
        }
    }

    /**
     * Probes for each expected frame texture once and keeps only those that exist, so a set with
     * gaps still works by falling back to the nearest lower frame.
     */
    @Environment(EnvType.CLIENT)
    private static class DiscreteTextureFrames {
        private final String resourcePathPrefix;
        private final int expectedFrameCount;
        private final NavigableMap<Integer, class_2960> cachedFrames = new TreeMap<>();
        private boolean loaded;

        private DiscreteTextureFrames(String resourcePathPrefix, int expectedFrameCount) {
            this.resourcePathPrefix = resourcePathPrefix;
            this.expectedFrameCount = expectedFrameCount;
        }

        /**
         * Maps 0..1 onto frame indices: for 22 frames, 0.5 gives round(10.5) = 11, and with only
         * frames 0, 5, 10, 15 and 20 present frame 10 is used. A value below the lowest present
         * frame uses the first frame; with none present the default background is returned.
         */
        private class_2960 select(float normalizedValue) {
            this.ensureLoaded();
            if (this.cachedFrames.isEmpty()) {
                return DEFAULT_BACKGROUND_TEXTURE;
            }

            int targetFrame = Math.round(class_3532.method_15363(normalizedValue, 0.0f, 1.0f) * (this.expectedFrameCount - 1));
            Map.Entry<Integer, class_2960> entry = this.cachedFrames.floorEntry(targetFrame);
            return entry != null ? entry.getValue() : this.cachedFrames.firstEntry().getValue();
        }

        /**
         * The loaded flag is set even when no frame is found, so missing textures are not probed
         * again on every draw.
         */
        private void ensureLoaded() {
            if (this.loaded) {
                return;
            }

            class_310 client = class_310.method_1551();
            for (int frameIndex = 0; frameIndex < this.expectedFrameCount; frameIndex++) {
                class_2960 textureId = new class_2960("nltst", this.resourcePathPrefix + frameIndex + ".png");
                if (client.method_1478().method_14486(textureId).isPresent()) {
                    this.cachedFrames.put(frameIndex, textureId);
                }
            }
            this.loaded = true;
        }
    }

    /**
     * Rectangles are half-open: maxX and maxY lie just outside the area.
     */
    @Environment(EnvType.CLIENT)
    private record LayoutRect(int minX, int minY, int maxX, int maxY) {
        private static LayoutRect fromXywh(int x, int y, int width, int height) {
            // Negative sizes become empty rectangles rather than inverted ones.
            return new LayoutRect(x, y, x + Math.max(0, width), y + Math.max(0, height));
        }

        private boolean verticallyOverlaps(int otherMinY, int otherMaxY) {
            // Strict comparisons mean rectangles that only touch at an edge do not overlap.
            return this.minY < otherMaxY && this.maxY > otherMinY;
        }

        private LayoutRect expanded(int gap) {
            return new LayoutRect(this.minX - gap, this.minY - gap, this.maxX + gap, this.maxY + gap);
        }

        /**
         * Clips only horizontally; rows are already filtered by vertical overlap before clipping.
         */
        private LayoutRect clamped(int clampMinX, int clampMaxX) {
            return new LayoutRect(Math.max(clampMinX, this.minX), this.minY, Math.min(clampMaxX, this.maxX), this.maxY);
        }

        private int width() {
            return this.maxX - this.minX;
        }

        private int height() {
            return this.maxY - this.minY;
        }
    }

    @Environment(EnvType.CLIENT)
    private record HorizontalSegment(int x, int width) {
    }

    /**
     * shifted is true when the text was moved or narrowed, which makes drawBoundedText add a
     * tooltip.
     */
    @Environment(EnvType.CLIENT)
    private record TextFit(int x, int y, int availableWidth, boolean shifted) {
    }

    /**
     * Stored in screen coordinates so it can be tested against raw mouse positions; edges are
     * half-open like LayoutRect.
     */
    @Environment(EnvType.CLIENT)
    private record TooltipArea(int minX, int minY, int maxX, int maxY, class_2561 text) {
        private boolean contains(int x, int y) {
            return x >= this.minX && x < this.maxX && y >= this.minY && y < this.maxY;
        }
    }
}
