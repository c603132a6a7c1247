/*
 * Draws a scrollable, client-side EMI panel that describes one compiled material. The panel has a
 * header with up to two anchor item icons, a colour swatch, the title and flag chips, then two
 * columns of cards: identity, an optional handling card and usage on the left, and thermal
 * followed by optional fuel, deposit and chemistry cards on the right. Each render rebuilds a
 * LayoutModel holding bounds, wrapped text and hover zones, caches it in lastLayout, clamps
 * scrollOffset, then draws the content shifted by the offset inside a scissor. Tooltip lookup and
 * external scroll handling reuse that cached layout, and add scrollOffset to the mouse y so it
 * lines up with content coordinates.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.ProgressionGrade;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5684;

import org.jetbrains.annotations.Nullable;

/**
 * Only scrollOffset and lastLayout change after construction; every other field is fixed, so the
 * layout can be rebuilt from scratch each frame and come out the same.
 */
@Environment(EnvType.CLIENT)
public class MaterialInspectorWidget extends Widget {
    /**
     * Pixel sizes for the layout. OUTER_GAP separates the panel edge, the header, the columns and
     * the cards. The *_HEIGHT values are minimum card heights, and buildStandardCard grows a card
     * past them when wrapped rows need more room.
     */
    private static final int OUTER_GAP = 4;
    private static final int CARD_GAP = 4;
    private static final int HEADER_HEIGHT = 40;
    private static final int IDENTITY_HEIGHT = 65;
    private static final int STANDARD_CARD_HEIGHT = 46;
    private static final int CHEMISTRY_HEIGHT = 78;
    private static final int THERMAL_HEIGHT = 56;
    /**
     * Height of the tinted title strip at the top of each card; row text starts 15 px below the
     * card top, so it sits clear of this strip.
     */
    private static final int CARD_TITLE_HEIGHT = 10;
    /**
     * Horizontal padding on each side inside a card, so a card's inner width is its width minus
     * 12.
     */
    private static final int CARD_INNER_X = 6;

    /**
     * Height of one wrapped text line; a row takes its line count times this, plus a 1 px gap
     * before the next row.
     */
    private static final int ROW_HEIGHT = 9;
    /**
     * Label column widths; a row's value text starts this many pixels right of the row's left
     * edge. The left-column cards use 64 and the right-column cards use 54.
     */
    private static final int LEFT_LABEL_WIDTH = 64;
    private static final int RIGHT_LABEL_WIDTH = 54;
    private static final int USAGE_LABEL_WIDTH = 64;
    private static final int CHIP_HEIGHT = 9;

    private final Bounds bounds;
    private final NltstMaterialRegistry.CompiledMaterial material;
    /**
     * Element 0 is drawn as the 18 px primary icon and element 1 as the 12 px secondary icon; the
     * header draws no icon for later entries.
     */
    private final List<EmiStack> anchors;
    private final List<MaterialEmiRecipe.UseGroup> machineUses;
    private final List<MaterialEmiRecipe.UseGroup> multiblockUses;
    private final int accentColor;
    /**
     * Set to at least the widget height, so the laid-out content is never shorter than the visible
     * area.
     */
    private final int baseContentHeight;

    /**
     * Pixel offset of the content, from 0 up to the layout's maxScroll; render clamps it to the
     * current maximum.
     */
    private int scrollOffset;
    @Nullable
    private LayoutModel lastLayout;

    /**
     * Stores the material and immutable copies of the three lists; no layout work happens here.
     */
    public MaterialInspectorWidget(int x, int y, int width, int height, int contentHeight,
            NltstMaterialRegistry.CompiledMaterial material, List<EmiStack> anchors,
            List<MaterialEmiRecipe.UseGroup> machineUses, List<MaterialEmiRecipe.UseGroup> multiblockUses) {
        this.bounds = new Bounds(x, y, width, height);
        this.material = material;
        this.anchors = List.copyOf(anchors);
        this.machineUses = List.copyOf(machineUses);
        this.multiblockUses = List.copyOf(multiblockUses);
        // OR-ing with 0xFF000000 makes the accent fully opaque whatever alpha the material colour
        // carries; for example, 0x0033AA55 becomes 0xFF33AA55.
        this.accentColor = material.render().colorArgb() | 0xFF000000;
        // contentHeight is the caller's estimate; a value below the widget height is raised to it.
        this.baseContentHeight = Math.max(height, contentHeight);
        this.scrollOffset = 0;
    }

    @Override
    public Bounds getBounds() {
        return bounds;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        LayoutModel layout = buildLayout();
        this.lastLayout = layout;
        scrollOffset = Math.min(scrollOffset, layout.maxScroll());
        // Hands the viewport height, content height and computed maxScroll to the formatter's
        // coverage check under a key made from the material id.
        MaterialInspectorFormatter.checkScrollCoverage(
                "material-inspector:" + material.id(),
                bounds.height(),
                0,
                layout.contentHeight(),
                layout.maxScroll()
        );

        // The panel background and border are drawn before the scissor and without translation, so
        // they stay fixed while the content scrolls.
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFF0F1419);
        context.method_49601(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xFF33404C);

        // Inside the scissor, the matrix is pushed and shifted up by scrollOffset, so cards laid
        // out in content coordinates appear scrolled. The pop keeps that shift from leaking into
        // the scrollbar and into later drawing.
        MaterialInspectorFormatter.withScissor(context, bounds, () -> {
            context.method_51448().method_22903();
            context.method_51448().method_46416(0, -scrollOffset, 0);
            renderContents(context, layout, delta);
            context.method_51448().method_22909();
        });

        // The scrollbar is drawn after the pop, in widget coordinates, from the content height and
        // the current offset.
        MaterialInspectorFormatter.drawScrollbar(context, bounds, layout.contentHeight(), scrollOffset);
    }

    /**
     * Draws the header first, then each card in build order. Only buildThermalCard sets a
     * thermalBand, so that is the card that goes to renderThermalCard.
     */
    private void renderContents(class_332 context, LayoutModel layout, float delta) {
        renderHeader(context, layout.header(), delta);
        for (CardLayout card : layout.cards()) {
            if (card.thermalBand() != null) {
                renderThermalCard(context, card);
            } else {
                renderStandardCard(context, card);
            }
        }
    }

    /**
     * Hover zones are stored in content coordinates, so the mouse y is moved into that space by
     * adding scrollOffset; for example, with the content scrolled 30 px, a mouse at y 100 tests
     * zones at y 130. The first zone that matches wins. The anchor zones are added before the
     * header's full-width zone, so an icon shows its item name rather than the header summary.
     */
    @Override
    public java.util.List<class_5684> getTooltip(int mouseX, int mouseY) {
        LayoutModel layout = lastLayout != null ? lastLayout : buildLayout();
        int contentMouseY = mouseY + scrollOffset;
        for (HoverZone zone : layout.hoverZones()) {
            if (zone.bounds().contains(mouseX, contentMouseY)) {
                return tooltipFromTexts(zone.tooltip());
            }
        }
        return java.util.List.of();
    }

    /**
     * Returns false so the event is left unconsumed when the pointer is outside the widget, the
     * amount is zero or there is nothing to scroll. Otherwise it moves the offset by 18 px per
     * scroll step through the formatter. The button and second amount parameters are ignored, and
     * the coordinates are truncated to int.
     */
    public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount, double unusedY) {
        LayoutModel layout = lastLayout != null ? lastLayout : buildLayout();
        if (!bounds.contains((int) mouseX, (int) mouseY) || amount == 0 || layout.maxScroll() <= 0) {
            return false;
        }

        scrollOffset = MaterialInspectorFormatter.applyScroll(scrollOffset, layout.maxScroll(), amount, 18);
        return true;
    }

    /**
     * Lays out the header and then two columns of cards, filling hoverZones as a side effect of
     * each card builder. It then measures the real content height from the lowest card bottom,
     * because cards can grow beyond their requested height.
     */
    private LayoutModel buildLayout() {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // The text renderer is needed here because row wrapping and chip widths depend on measured
        // text width.
        int layoutHeight = Math.max(bounds.height(), baseContentHeight);
        List<HoverZone> hoverZones = new ArrayList<>();

        HeaderLayout header = buildHeaderLayout(textRenderer, hoverZones);
        List<CardLayout> cards = new ArrayList<>();

        // For a 300 px wide widget, columnWidth is (300-8-4)/2 = 144, so the left column starts at
        // x+4, the right column at x+152, and the right column ends at x+296, leaving the same 4
        // px margin on both sides.
        int leftX = bounds.x() + OUTER_GAP;
        int rightX = leftX + columnWidth() + OUTER_GAP;
        // The header sits at y+4 and is 40 px tall, so cards start at y+48.
        int contentTop = header.bounds().bottom() + OUTER_GAP;
        // contentBottom is the bottom of the laid-out area; the last card in each column is
        // stretched down to it.
        int contentBottom = bounds.y() + layoutHeight - OUTER_GAP;

        CardLayout identity = buildIdentityCard(textRenderer, leftX, contentTop, hoverZones);
        cards.add(identity);
        int leftY = identity.bounds().bottom() + OUTER_GAP;
        // Only materials that have storage data, a bucket or a placeable form get a handling card.
        // Without one, the usage card moves up directly under identity.
        if (hasHandlingCard()) {
            CardLayout handling = buildHandlingCard(textRenderer, leftX, leftY, hoverZones);
            cards.add(handling);
            leftY = handling.bounds().bottom() + OUTER_GAP;
        }
        // The usage card takes whatever room is left in the left column, but never less than
        // STANDARD_CARD_HEIGHT.
        cards.add(buildUsageCard(textRenderer, leftX, leftY, Math.max(STANDARD_CARD_HEIGHT, contentBottom - leftY), hoverZones));

        int rightY = contentTop;
        List<CardSection> sections = new ArrayList<>();
        // Thermal is always the first right-hand card; the other sections are added only when the
        // material enables them, always in the order fuel, deposit, chemistry.
        sections.add(new CardSection("thermal", THERMAL_HEIGHT));
        if (material.fuelEnabled()) {
            sections.add(new CardSection("fuel", STANDARD_CARD_HEIGHT));
        }
        if (material.depositEnabled()) {
            sections.add(new CardSection("deposit", STANDARD_CARD_HEIGHT));
        }
        if (material.chemistry() != null) {
            sections.add(new CardSection("chemistry", CHEMISTRY_HEIGHT));
        }
        for (int i = 0; i < sections.size(); i++) {
            CardSection section = sections.get(i);
            // Only the last section is stretched to contentBottom. For example, with contentBottom
            // at y+300 and chemistry last at y+166, its height is max(78, 134) = 134.
            int height = i == sections.size() - 1 ? Math.max(section.baseHeight(), contentBottom - rightY) : section.baseHeight();
            CardLayout card = switch (section.id()) {
                case "thermal" -> buildThermalCard(textRenderer, rightX, rightY, height, hoverZones);
                case "fuel" -> buildFuelCard(textRenderer, rightX, rightY, height, hoverZones);
                case "deposit" -> buildDepositCard(textRenderer, rightX, rightY, height, hoverZones);
                case "chemistry" -> buildChemistryCard(textRenderer, rightX, rightY, height, hoverZones);
                // Each id added above has a case here, so a new section id must be added in both
                // places.
                default -> throw new IllegalStateException("Unknown material inspector card " + section.id());
            };
            cards.add(card);
            // The next card is placed below the built card's actual bottom rather than the
            // requested height, because buildStandardCard may have grown it to fit wrapped rows.
            rightY = card.bounds().bottom() + OUTER_GAP;
        }

        int actualBottom = header.bounds().bottom();
        for (CardLayout card : cards) {
            actualBottom = Math.max(actualBottom, card.bounds().bottom());
        }
        // The content height is measured from the widget top to the lowest card bottom plus a
        // trailing 4 px gap, and never falls below layoutHeight. For example, with layoutHeight
        // 200 and the lowest card ending at y+260, the content height is 264.
        int actualContentHeight = Math.max(layoutHeight, actualBottom - bounds.y() + OUTER_GAP);
        int maxScroll = MaterialInspectorFormatter.maxScroll(actualContentHeight, bounds.height());
        return new LayoutModel(header, List.copyOf(cards), List.copyOf(hoverZones), actualContentHeight, maxScroll);
    }

    /**
     * Places the icons, the swatch, the title text and the chips inside the header strip. When not
     * every chip fits, it swaps in a right-aligned "+N" overflow chip. Hover zones for the icons
     * are added before the zone for the whole header, so the icons take priority in the tooltip
     * search.
     */
    private HeaderLayout buildHeaderLayout(class_327 textRenderer, List<HoverZone> hoverZones) {
        Bounds header = new Bounds(bounds.x() + OUTER_GAP, bounds.y() + OUTER_GAP, bounds.width() - OUTER_GAP * 2, HEADER_HEIGHT);
        // The primary icon box is 18x18 at offset (8, 10) inside the header.
        Bounds primaryAnchor = new Bounds(header.x() + 8, header.y() + 10, 18, 18);
        // A smaller 12x12 secondary box is laid out only when there are at least two anchors.
        @Nullable Bounds secondaryAnchor = anchors.size() > 1 ? new Bounds(header.x() + 30, header.y() + 13, 12, 12) : null;
        // With the header at x+4, the primary box ends at x+30, so the swatch sits at x+38. When a
        // secondary box is present it ends at x+46, so the swatch sits at x+53.
        int swatchX = secondaryAnchor != null ? secondaryAnchor.right() + 7 : primaryAnchor.right() + 8;
        // The text column starts 10 px right of the swatch; renderHeader repeats the same offset.
        int textX = swatchX + 10;
        String title = class_2561.method_43471(material.translationKey()).getString();
        String titleVisible = title;
        String subtitleVisible = class_2561.method_43471("emi.nltst.material.profile").getString();
        List<FlagChip> chips = buildHeaderChips();
        List<ChipLayout> chipLayouts = layoutChips(textRenderer, chips, textX, header.y() + 28, header.right() - 6);
        // Counts how many chips did not fit, since layoutChips stops at the first chip that does
        // not fit.
        int hiddenChipCount = Math.max(0, chips.size() - chipLayouts.size());
        // The overflow chip is right-aligned at the same inset. If it would start within 3 px of
        // the last visible chip, that chip is dropped and the count and width are recomputed. For
        // example, with six chips and four fitting, it reads "+2"; after a collision, three remain
        // and it reads "+3".
        if (hiddenChipCount > 0) {
            FlagChip overflowChip = new FlagChip("+" + hiddenChipCount, 0x66444F5A, 0xFFD7E0E8);
            int chipWidth = textRenderer.method_1727(overflowChip.label()) + 8;
            int chipX = header.right() - 6 - chipWidth;
            if (!chipLayouts.isEmpty() && chipX <= chipLayouts.get(chipLayouts.size() - 1).bounds().right() + 3) {
                // This only works because layoutChips returns a mutable list.
                chipLayouts.remove(chipLayouts.size() - 1);
                hiddenChipCount = Math.max(0, chips.size() - chipLayouts.size());
                overflowChip = new FlagChip("+" + hiddenChipCount, 0x66444F5A, 0xFFD7E0E8);
                chipWidth = textRenderer.method_1727(overflowChip.label()) + 8;
                chipX = header.right() - 6 - chipWidth;
            }
            chipLayouts.add(new ChipLayout(new Bounds(chipX, header.y() + 28, chipWidth, CHIP_HEIGHT), overflowChip));
        }
        // Anchor zones are added before the header zone so that getTooltip, which takes the first
        // match, shows the item name over an icon.
        if (!anchors.isEmpty()) {
            hoverZones.add(new HoverZone(primaryAnchor, List.of(anchors.get(0).getName())));
        }
        if (secondaryAnchor != null) {
            hoverZones.add(new HoverZone(secondaryAnchor, List.of(anchors.get(1).getName())));
        }
        // The header tooltip lists every flag, including the ones hidden behind the overflow chip.
        hoverZones.add(new HoverZone(header, buildHeaderTooltip(chips)));
        return new HeaderLayout(header, primaryAnchor, secondaryAnchor, swatchX, titleVisible, subtitleVisible, List.copyOf(chipLayouts));
    }

    /**
     * Builds five fixed rows: state and access, manifestations, categories, tags and families.
     * Each token list is summarised with a limit of 2. The card starts at IDENTITY_HEIGHT, but
     * buildStandardCard grows it, so five one-line rows make it 68 px tall.
     */
    private CardLayout buildIdentityCard(class_327 textRenderer, int x, int y, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(5);
        // The state row joins the humanised state name with the same placeable, tank-only and
        // bucket summary that the handling card falls back to.
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.state"),
                MaterialInspectorFormatter.summaryLine(
                        MaterialInspectorFormatter.humanizeToken(material.state().serializedName()),
                        accessSummary()
                ),
                0xD7E0E8
        ));
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.manifestations"),
                MaterialInspectorFormatter.summarizeTokens(
                        class_2561.method_43471("emi.nltst.material.manifestations"),
                        material.manifestationTokens(),
                        2
                ),
                0xB5D5F2
        ));
            rows.add(row(
                class_2561.method_43471("emi.nltst.material.categories"),
                MaterialInspectorFormatter.summarizeTokens(
                        class_2561.method_43471("emi.nltst.material.categories"),
                    material.categories(),
                        2
                ),
                0xC8D4DE
            ));
            rows.add(row(
                class_2561.method_43471("emi.nltst.material.tags"),
                MaterialInspectorFormatter.summarizeTokens(
                        class_2561.method_43471("emi.nltst.material.tags"),
                    material.tags(),
                        2
                ),
                0xC8D4DE
            ));
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.families"),
                MaterialInspectorFormatter.summarizeTokens(
                        class_2561.method_43471("emi.nltst.material.families"),
                        material.families(),
                        2
                ),
                0xC8D4DE
        ));
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), IDENTITY_HEIGHT), class_2561.method_43471("emi.nltst.material.section.identity"), LEFT_LABEL_WIDTH, rows, hoverZones);
    }

    /**
     * Always holds requirements, hazards and hardware rows. Element access and processing rows are
     * added only when that data exists, so the card has three to five rows.
     */
    private CardLayout buildHandlingCard(class_327 textRenderer, int x, int y, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(5);
        // Without storage data, the requirements row shows the access summary and a tooltip that
        // adds the state name.
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.requirements"),
                material.storage() == null ? accessDisplayValue() : MaterialInspectorFormatter.summarizeTokens(
                class_2561.method_43471("emi.nltst.material.requirements"),
                        material.storage().requirements(),
                        2
                ),
                0xD7E0E8
        ));
        // Without storage data, hazards read as the translated "none".
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.hazards"),
                material.storage() == null
                        ? simpleDisplayValue(class_2561.method_43471("emi.nltst.material.hazards"), class_2561.method_43471("emi.nltst.material.none").getString())
                        : MaterialInspectorFormatter.summarizeTokens(
                            class_2561.method_43471("emi.nltst.material.hazards"),
                                material.storage().hazards(),
                                2
                        ),
                0xFFB48A
        ));
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.hardware"),
                hardwareDisplayValue(),
                0xB5D5F2
        ));
        // The element access row appears only when chemistry lists at least one element.
        if (hasElementAccessInfo()) {
            rows.add(row(
                    class_2561.method_43471("emi.nltst.material.element_access"),
                    elementAccessDisplayValue(),
                    0xD7E0E8
            ));
        }
        if (material.processing() != null) {
            rows.add(row(
                    class_2561.method_43471("emi.nltst.material.processing"),
                    processingSummaryDisplayValue(),
                    0xB5E2A7
            ));
        }
        // The height is 18 px of title and padding plus 10 px per row, with STANDARD_CARD_HEIGHT
        // as the minimum. For example, three rows give 48 and five rows give 68.
        int cardHeight = Math.max(STANDARD_CARD_HEIGHT, 18 + rows.size() * 10);
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), cardHeight), class_2561.method_43471("emi.nltst.material.section.handling"), LEFT_LABEL_WIDTH, rows, hoverZones);
    }

    /**
     * Has three rows: a count line, and the machine and multiblock groups, each summarised with a
     * limit of 1. The height comes from buildLayout, which stretches this card to the bottom of
     * the left column.
     */
    private CardLayout buildUsageCard(class_327 textRenderer, int x, int y, int height, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(3);
        rows.add(row(
            class_2561.method_43471("emi.nltst.material.used_by"),
            usageReachDisplayValue(),
            0x9DB4C8
        ));
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.machines"),
                MaterialInspectorFormatter.summarizeUsage(class_2561.method_43471("emi.nltst.material.machines"), machineUses, 1),
                0xB7E196
        ));
        rows.add(row(
                class_2561.method_43471("emi.nltst.material.multiblocks"),
                MaterialInspectorFormatter.summarizeUsage(class_2561.method_43471("emi.nltst.material.multiblocks"), multiblockUses, 1),
                0xFFD89A
        ));
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), Math.max(STANDARD_CARD_HEIGHT, height)), class_2561.method_43471("emi.nltst.material.section.runtime"), USAGE_LABEL_WIDTH, rows, hoverZones);
    }

    /**
     * Builds the thermal card from the freezing point, nominal temperature and boiling point. It
     * works out their marker positions on a colour bar and two text lines, and adds one hover zone
     * for the whole card. The local bounds variable shadows the widget field inside this method.
     */
    private CardLayout buildThermalCard(class_327 textRenderer, int x, int y, int height, List<HoverZone> hoverZones) {
        Bounds bounds = new Bounds(x, y, columnWidth(), Math.max(THERMAL_HEIGHT, height));
        int freeze = material.thermal().freezingPoint();
        int temp = material.thermal().temperature();
        int boil = material.thermal().boilingPoint();
        // The scale is padded 30 units below the lowest value and above the highest, so markers do
        // not sit on the bar ends. For example, values 273, 293 and 373 give a range of 243 to
        // 403.
        int min = Math.min(freeze, Math.min(temp, boil)) - 30;
        int max = Math.max(boil, Math.max(temp, freeze)) + 30;
        // The bar starts 15 px below the card top and spans the inner width; the marker lines
        // drawn on it extend 2 px above and below its 8 px height.
        int barX = bounds.x() + CARD_INNER_X;
        int barY = bounds.y() + 15;
        int barWidth = bounds.width() - CARD_INNER_X * 2;
        int barHeight = 8;
        // With the range 243 to 403 and a 132 px bar, freeze at 273 maps to 30/160 of 132, which
        // is 24 px; 293 maps to 41 px; and 373 maps to 107 px.
        ThermalBand thermalBand = new ThermalBand(
                new Bounds(barX, barY, barWidth, barHeight),
                marker(barX, barWidth, freeze, min, max),
                marker(barX, barWidth, temp, min, max),
                marker(barX, barWidth, boil, min, max)
        );

        // Each MetricLine holds three labelled values that drawMetricLine joins with " | " into
        // one line.
        List<MetricLine> thermalRows = List.of(
                new MetricLine(
                        class_2561.method_43471("emi.nltst.material.thermal.freeze_short").getString() + " " + MaterialInspectorFormatter.kelvin(freeze),
                        class_2561.method_43471("emi.nltst.material.thermal.nominal_short").getString() + " " + MaterialInspectorFormatter.kelvin(temp),
                        class_2561.method_43471("emi.nltst.material.thermal.boil_short").getString() + " " + MaterialInspectorFormatter.kelvin(boil),
                        0xD7E0E8
                ),
                new MetricLine(
                        class_2561.method_43471("emi.nltst.material.thermal.pressure_short").getString() + " " + MaterialInspectorFormatter.decimal(material.thermal().pressure(), 2),
                        class_2561.method_43471("emi.nltst.material.thermal.viscosity_short").getString() + " " + MaterialInspectorFormatter.humanizeToken(material.thermal().viscosityClass()),
                        class_2561.method_43471("emi.nltst.material.thermal.density_short").getString() + " " + MaterialInspectorFormatter.humanizeToken(material.thermal().densityClass()),
                        0xB6C5D1
                )
        );

        List<class_2561> tooltip = List.of(
                class_2561.method_43469("emi.nltst.material.thermal.scale", freeze, temp, boil),
            class_2561.method_43471("emi.nltst.material.pressure").method_27693(": " + MaterialInspectorFormatter.decimal(material.thermal().pressure(), 2)),
            class_2561.method_43471("emi.nltst.material.viscosity").method_27693(": " + MaterialInspectorFormatter.humanizeToken(material.thermal().viscosityClass())),
            class_2561.method_43471("emi.nltst.material.density").method_27693(": " + MaterialInspectorFormatter.humanizeToken(material.thermal().densityClass()))
        );
        // A single zone covers the whole thermal card, since it has no per-row zones.
        hoverZones.add(new HoverZone(bounds, tooltip));
        // An empty row list and a non-null thermalBand are what send this card to
        // renderThermalCard.
        return new CardLayout(bounds, class_2561.method_43471("emi.nltst.material.section.thermal"), List.of(), RIGHT_LABEL_WIDTH, thermalBand, thermalRows);
    }

    private CardLayout buildFuelCard(class_327 textRenderer, int x, int y, int height, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(3);
        rows.add(row(class_2561.method_43471("emi.nltst.material.family"), humanizedDisplayValue(class_2561.method_43471("emi.nltst.material.family"), material.fuel().family()), 0xD7E0E8));
        rows.add(row(class_2561.method_43471("emi.nltst.material.ignition"), simpleDisplayValue(class_2561.method_43471("emi.nltst.material.ignition"), MaterialInspectorFormatter.kelvin(material.fuel().ignitionTemperature())), 0xFFD37A));
        // The release row shows DE per bucket and burn ticks.
        MaterialInspectorFormatter.DisplayValue releaseValue = simpleDisplayValue(class_2561.method_43471("emi.nltst.material.release"), material.fuel().dePerBucket() + " DE/b | " + material.fuel().burnTicks() + " t");
        // The byproduct appears only in the release row's tooltip, appended after the default
        // line; the visible text stays unchanged.
        if (material.fuel().byproductMaterial() != null) {
            List<class_2561> tooltip = new ArrayList<>(releaseValue.tooltip());
            tooltip.add(class_2561.method_43471("emi.nltst.material.byproduct").method_27693(": " + material.fuel().byproductMaterial()));
            releaseValue = new MaterialInspectorFormatter.DisplayValue(releaseValue.visible(), List.copyOf(tooltip));
        }
        rows.add(row(class_2561.method_43471("emi.nltst.material.release"), releaseValue, 0xB5E2A7));
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), Math.max(STANDARD_CARD_HEIGHT, height)), class_2561.method_43471("emi.nltst.material.section.fuel"), RIGHT_LABEL_WIDTH, rows, hoverZones);
    }

    private CardLayout buildDepositCard(class_327 textRenderer, int x, int y, int height, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(3);
        rows.add(row(class_2561.method_43471("emi.nltst.material.extraction"), humanizedDisplayValue(class_2561.method_43471("emi.nltst.material.extraction"), material.deposit().extractionFamily()), 0xD7E0E8));
        // The yield row shows rarity to three decimals, followed by the per-block yield plus its
        // random bonus.
        rows.add(row(class_2561.method_43471("emi.nltst.material.yield"), simpleDisplayValue(class_2561.method_43471("emi.nltst.material.yield"), MaterialInspectorFormatter.decimal(material.deposit().rarity(), 3) + " rare | " + material.deposit().yieldPerBlock() + "+" + material.deposit().yieldRandomBonus()), 0xA6D69A));
        // Dimensions are summarised with a limit of 1. The visible summary is appended after the
        // depth range, and its tooltip lines follow the depth line.
        MaterialInspectorFormatter.DisplayValue dimensionSummary = MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.dimensions"), material.deposit().dimensions(), 1);
        List<class_2561> depthTooltip = new ArrayList<>();
        depthTooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.depth").getString() + ": " + material.deposit().minDepth() + " to " + material.deposit().maxDepth()));
        depthTooltip.addAll(dimensionSummary.tooltip());
        rows.add(row(class_2561.method_43471("emi.nltst.material.depth"), new MaterialInspectorFormatter.DisplayValue(material.deposit().minDepth() + " to " + material.deposit().maxDepth() + " | " + dimensionSummary.visible(), List.copyOf(depthTooltip)), 0xC9D6E2));
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), Math.max(STANDARD_CARD_HEIGHT, height)), class_2561.method_43471("emi.nltst.material.section.deposit"), RIGHT_LABEL_WIDTH, rows, hoverZones);
    }

    /**
     * Each chemistry row is optional. Null or blank strings and empty lists are skipped, so the
     * card can end up with no rows, yet it still keeps at least CHEMISTRY_HEIGHT.
     */
    private CardLayout buildChemistryCard(class_327 textRenderer, int x, int y, int height, List<HoverZone> hoverZones) {
        List<RowSpec> rows = new ArrayList<>(6);
        if (material.chemistry().formula() != null && !material.chemistry().formula().isBlank()) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.formula"), simpleDisplayValue(class_2561.method_43471("emi.nltst.material.formula"), material.chemistry().formula()), 0xD7E0E8));
        }
        if (!material.chemistry().elements().isEmpty()) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.elements"), MaterialInspectorFormatter.summarizeLiteral(class_2561.method_43471("emi.nltst.material.elements"), material.chemistry().elements(), 3), 0xC9D6E2));
        }
        if (material.chemistry().family() != null && !material.chemistry().family().isBlank()) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.family"), humanizedDisplayValue(class_2561.method_43471("emi.nltst.material.family"), material.chemistry().family()), 0xC9D6E2));
        }
        // Purity is passed to the formatter as a double to be shown as a percentage.
        if (material.chemistry().purity() != null) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.purity"), simpleDisplayValue(class_2561.method_43471("emi.nltst.material.purity"), MaterialInspectorFormatter.percentage(material.chemistry().purity().doubleValue())), 0xB5E2A7));
        }
        if (material.chemistry().phaseNote() != null && !material.chemistry().phaseNote().isBlank()) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.phase"), simpleDisplayValue(class_2561.method_43471("emi.nltst.material.phase"), material.chemistry().phaseNote()), 0xFFD89A));
        }
        // Both summaries are computed up front but used only for the lists that are not empty.
        MaterialInspectorFormatter.DisplayValue componentSummary = MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.components"), material.chemistry().componentTags(), 2);
        MaterialInspectorFormatter.DisplayValue contaminantSummary = MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.contaminants"), material.chemistry().contaminants(), 2);
        // Component tags and contaminants share one profile row. With both present the row reads
        // "components | contaminants"; with only one present it shows that list alone. The tooltip
        // holds the lines of whichever lists are present.
        if (!material.chemistry().componentTags().isEmpty() || !material.chemistry().contaminants().isEmpty()) {
            List<class_2561> tooltip = new ArrayList<>();
            if (!material.chemistry().componentTags().isEmpty()) {
                tooltip.addAll(componentSummary.tooltip());
            }
            if (!material.chemistry().contaminants().isEmpty()) {
                tooltip.addAll(contaminantSummary.tooltip());
            }
            String combined = !material.chemistry().componentTags().isEmpty() && !material.chemistry().contaminants().isEmpty()
                ? componentSummary.visible() + " | " + contaminantSummary.visible()
                : !material.chemistry().componentTags().isEmpty() ? componentSummary.visible() : contaminantSummary.visible();
            rows.add(row(
                class_2561.method_43471("emi.nltst.material.profile"),
                new MaterialInspectorFormatter.DisplayValue(combined, List.copyOf(tooltip)),
                0xC8D4DE
            ));
        }
        if (!material.chemistry().facts().isEmpty()) {
                rows.add(row(class_2561.method_43471("emi.nltst.material.facts"), MaterialInspectorFormatter.summarizeLines(class_2561.method_43471("emi.nltst.material.facts"), material.chemistry().facts(), 1), 0xB5D5F2));
        }
        return buildStandardCard(textRenderer, new Bounds(x, y, columnWidth(), Math.max(CHEMISTRY_HEIGHT, height)), class_2561.method_43471("emi.nltst.material.section.chemistry"), RIGHT_LABEL_WIDTH, rows, hoverZones);
    }

    /**
     * Turns row specs into positioned rows. It wraps the label and value text separately, sizes
     * each row by its longer side, registers a hover zone per row, and grows the card when the
     * rows run past its requested height; the card never shrinks.
     */
    private CardLayout buildStandardCard(class_327 textRenderer, Bounds bounds, class_2561 title, int labelWidth, List<RowSpec> rowSpecs, List<HoverZone> hoverZones) {
        List<RowLayout> rows = new ArrayList<>(rowSpecs.size());
        int y = bounds.y() + 15;
        int innerWidth = bounds.width() - CARD_INNER_X * 2;
        for (RowSpec spec : rowSpecs) {
            // In a 144 px card the inner width is 132, so the value column gets 78 px with a 54 px
            // label and 68 px with a 64 px label. It never gets less than 20.
            int valueWidth = Math.max(20, innerWidth - labelWidth);
            String labelText = spec.label().getString() + ":";
            // Labels wrap 2 px narrower than their column so they do not touch the value text,
            // with a floor of 1 px.
            List<String> labelLines = MaterialInspectorFormatter.wrapLine(textRenderer, labelText, Math.max(1, labelWidth - 2));
            List<String> valueLines = MaterialInspectorFormatter.wrapLine(textRenderer, spec.value().visible(), valueWidth);
            int lineCount = Math.max(labelLines.size(), valueLines.size());
            // A one-line label next to a three-line value gives a 27 px row.
            int rowHeight = Math.max(ROW_HEIGHT, lineCount * ROW_HEIGHT);
            Bounds rowBounds = new Bounds(bounds.x() + CARD_INNER_X, y, innerWidth, rowHeight);
            // A value with an empty tooltip gets a single "Label: value" line, so every row has
            // something to show on hover.
            List<class_2561> tooltip = spec.value().tooltip().isEmpty()
                    ? List.of(class_2561.method_43470(spec.label().getString() + ": " + spec.value().visible()))
                    : spec.value().tooltip();
            RowLayout row = new RowLayout(rowBounds, labelLines, valueLines, spec.color(), tooltip);
            rows.add(row);
            hoverZones.add(new HoverZone(rowBounds, tooltip));
            // The extra pixel leaves a 1 px gap between rows.
            y += rowHeight + 1;
        }
        // The card grows to hold its rows plus 3 px of bottom padding. For example, five one-line
        // rows end at top+65, giving max(65, 68) = 68.
        int finalHeight = Math.max(bounds.height(), y - bounds.y() + 3);
        Bounds finalBounds = finalHeight == bounds.height() ? bounds : new Bounds(bounds.x(), bounds.y(), bounds.width(), finalHeight);
        // A null thermalBand marks the card for renderStandardCard.
        return new CardLayout(finalBounds, title, List.copyOf(rows), labelWidth, null, List.of());
    }

    /**
     * Draws the header strip with its 3 px accent bar and lightened border, then the icons or a
     * letter badge, the swatch, the clipped title and subtitle, and finally the chips at their
     * precomputed bounds.
     */
    private void renderHeader(class_332 context, HeaderLayout header, float delta) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        Bounds bounds = header.bounds();
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), 0xFF151C23);
        context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.y() + 3, accentColor);
        context.method_49601(bounds.x(), bounds.y(), bounds.width(), bounds.height(), lighten(accentColor, 0.18f));

        // Without any anchor stack, the primary box shows the first letter of the state name in
        // upper case on a tinted badge.
        if (!anchors.isEmpty()) {
            renderStackIcon(context, anchors.get(0), header.primaryAnchor().x(), header.primaryAnchor().y(), header.primaryAnchor().width(), delta);
        } else {
            renderFallbackBadge(context, header.primaryAnchor(), material.state().serializedName().substring(0, 1).toUpperCase(Locale.ROOT));
        }
        context.method_49601(header.primaryAnchor().x(), header.primaryAnchor().y(), header.primaryAnchor().width(), header.primaryAnchor().height(), 0xFF51606F);

        // The anchor count is checked along with the bounds, so anchors.get(1) is only read when a
        // second anchor exists.
        if (header.secondaryAnchor() != null && anchors.size() > 1) {
            renderStackIcon(context, anchors.get(1), header.secondaryAnchor().x(), header.secondaryAnchor().y(), header.secondaryAnchor().width(), delta);
            context.method_49601(header.secondaryAnchor().x(), header.secondaryAnchor().y(), header.secondaryAnchor().width(), header.secondaryAnchor().height(), 0xFF51606F);
        }

        // The swatch is a 5 px wide bar inset 8 px from the header's top and bottom, with a 1 px
        // frame around it.
        context.method_25294(header.swatchX(), bounds.y() + 8, header.swatchX() + 5, bounds.bottom() - 8, accentColor);
        context.method_49601(header.swatchX() - 1, bounds.y() + 7, 7, bounds.height() - 14, 0xFF2B333C);

        int textX = header.swatchX() + 10;
        // The title and subtitle are clipped to a 22 px strip ending 6 px before the header edge,
        // so a long name is cut off instead of running over the chips or the border.
        Bounds textClip = new Bounds(textX, bounds.y() + 5, Math.max(1, bounds.right() - textX - 6), 22);
        MaterialInspectorFormatter.withScissor(context, textClip, () -> {
            context.method_51433(textRenderer, header.title(), textX, bounds.y() + 6, 0xFFFFFF, false);
            context.method_51433(textRenderer, header.subtitle(), textX, bounds.y() + 17, 0x8FA3B6, false);
        });

        // drawChip measures each label again with the same width-plus-8 formula as layoutChips, so
        // the drawn chips match their laid-out bounds.
        for (ChipLayout chipLayout : header.chips()) {
            drawChip(context, chipLayout.bounds().x(), chipLayout.bounds().y(), chipLayout.chip().label(), chipLayout.chip().background(), chipLayout.chip().foreground());
        }
    }

    /**
     * Draws the card frame and then each row's label and value lines, one ROW_HEIGHT apart. Each
     * row has its own scissor, so text that still overflows is clipped to its row.
     */
    private void renderStandardCard(class_332 context, CardLayout card) {
        drawCard(context, card.bounds(), card.title());
        class_327 textRenderer = class_310.method_1551().field_1772;
        for (RowLayout row : card.rows()) {
            int labelX = row.bounds().x();
            int valueX = labelX + card.labelWidth();
            MaterialInspectorFormatter.withScissor(context, row.bounds(), () -> {
                for (int index = 0; index < row.labelLines().size(); index++) {
                    context.method_51433(textRenderer, row.labelLines().get(index), labelX, row.bounds().y() + index * ROW_HEIGHT, 0x8FA3B6, false);
                }
                for (int index = 0; index < row.valueLines().size(); index++) {
                    context.method_51433(textRenderer, row.valueLines().get(index), valueX, row.bounds().y() + index * ROW_HEIGHT, row.valueColor(), false);
                }
            });
        }
    }

    /**
     * Draws the track and then three coloured segments: track start to freeze, freeze to boil, and
     * boil to the end. Next come the 1 px frame, the three marker lines, and the metric lines
     * starting 5 px under the bar and spaced 10 px apart.
     */
    private void renderThermalCard(class_332 context, CardLayout card) {
        drawCard(context, card.bounds(), card.title());
        ThermalBand band = card.thermalBand();
        // Cards without a band get only their frame.
        if (band == null) {
            return;
        }
        Bounds bar = band.bounds();
        context.method_25294(bar.x(), bar.y(), bar.right(), bar.bottom(), 0xFF1D252D);
        context.method_25294(bar.x(), bar.y(), band.freezeX(), bar.bottom(), 0xFF4A79B8);
        context.method_25294(band.freezeX(), bar.y(), band.boilX(), bar.bottom(), 0xFF9C7B2C);
        context.method_25294(band.boilX(), bar.y(), bar.right(), bar.bottom(), 0xFF8A3D31);
        context.method_49601(bar.x() - 1, bar.y() - 1, bar.width() + 2, bar.height() + 2, 0xFF394550);
        drawThermalMarker(context, band.freezeX(), bar.y(), 0xFF9CC9FF);
        drawThermalMarker(context, band.tempX(), bar.y(), 0xFFFFD36B);
        drawThermalMarker(context, band.boilX(), bar.y(), 0xFFFF8F79);

        int y = bar.bottom() + 5;
        for (MetricLine row : card.thermalRows()) {
            drawMetricLine(context, card.bounds(), y, row);
            y += 10;
        }
    }

    /**
     * Joins the three parts with " | " and lets the formatter wrap the line within the card's
     * inner width, passing the card bottom minus 4 and a 9 px line step.
     */
    private void drawMetricLine(class_332 context, Bounds bounds, int y, MetricLine row) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        int innerX = bounds.x() + CARD_INNER_X;
        int innerWidth = bounds.width() - CARD_INNER_X * 2;
        String line = row.left() + " | " + row.center() + " | " + row.right();
        MaterialInspectorFormatter.drawWrappedText(context, textRenderer, List.of(line), innerX, y, innerWidth, bounds.bottom() - 4, 9, row.color());
    }

    /**
     * Draws the card fill, the border, and a title strip tinted with the accent at alpha 48. The
     * title is clipped to the strip, 5 px in from each side.
     */
    private void drawCard(class_332 context, Bounds card, class_2561 title) {
        context.method_25294(card.x(), card.y(), card.right(), card.bottom(), 0xFF171E25);
        context.method_49601(card.x(), card.y(), card.width(), card.height(), 0xFF35414D);
        context.method_25294(card.x(), card.y(), card.right(), card.y() + CARD_TITLE_HEIGHT, withAlpha(accentColor, 48));
        class_327 textRenderer = class_310.method_1551().field_1772;
        MaterialInspectorFormatter.withScissor(context, new Bounds(card.x() + 5, card.y(), Math.max(1, card.width() - 10), CARD_TITLE_HEIGHT), () -> {
            context.method_51439(textRenderer, title, card.x() + 5, card.y() + 1, 0xFFFFFF, false);
        });
    }

    /**
     * The chip is the label width plus 8, which gives 4 px of padding on each side. The border
     * uses the foreground colour at alpha 100.
     */
    private void drawChip(class_332 context, int x, int y, String label, int background, int foreground) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        int width = textRenderer.method_1727(label) + 8;
        context.method_25294(x, y, x + width, y + CHIP_HEIGHT, background);
        context.method_49601(x, y, width, CHIP_HEIGHT, withAlpha(foreground, 100));
        context.method_51433(textRenderer, label, x + 4, y + 1, foreground, false);
    }

    /**
     * Draws a 1 px wide, 12 px tall line that stands 2 px above and 2 px below the 8 px bar.
     */
    private void drawThermalMarker(class_332 context, int x, int barY, int color) {
        context.method_25294(x, barY - 2, x + 1, barY + 10, color);
    }

    /**
     * Centres the label in the box, using 8 px as the text height. In an 18 px box the text starts
     * 5 px down.
     */
    private void renderFallbackBadge(class_332 context, Bounds iconBounds, String label) {
        context.method_25294(iconBounds.x(), iconBounds.y(), iconBounds.right(), iconBounds.bottom(), withAlpha(accentColor, 90));
        context.method_49601(iconBounds.x(), iconBounds.y(), iconBounds.width(), iconBounds.height(), 0xFF51606F);
        class_327 textRenderer = class_310.method_1551().field_1772;
        int textX = iconBounds.x() + (iconBounds.width() - textRenderer.method_1727(label)) / 2;
        int textY = iconBounds.y() + (iconBounds.height() - 8) / 2;
        context.method_51433(textRenderer, label, textX, textY, 0xFFFFFFFF, false);
    }

    /**
     * Scales a 16 px item render to the requested size, so a 12 px box uses a 0.75 scale. Push and
     * pop keep the translation and scale from affecting later drawing.
     */
    private void renderStackIcon(class_332 context, EmiStack stack, int x, int y, int size, float delta) {
        float scale = size / 16.0f;
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        matrices.method_46416(x + (size - 16.0f * scale) / 2.0f, y + (size - 16.0f * scale) / 2.0f, 0.0f);
        matrices.method_22905(scale, scale, 1.0f);
        stack.render(context, 0, 0, delta, 1);
        matrices.method_22909();
    }

    /**
     * Wraps each text line as an ordered-text tooltip component, in order.
     */
    private List<class_5684> tooltipFromTexts(List<class_2561> lines) {
        List<class_5684> tooltip = new ArrayList<>(lines.size());
        for (class_2561 line : lines) {
            tooltip.add(class_5684.method_32662(line.method_30937()));
        }
        return tooltip;
    }

    /**
     * Always emits the state chip and the placeable or tank-only chip, then the bucket, fuel,
     * deposit, processing and debug flags in that fixed order, for seven at most. Header overflow
     * therefore hides the later flags first.
     */
    private List<FlagChip> buildHeaderChips() {
        List<FlagChip> chips = new ArrayList<>();
        chips.add(new FlagChip(material.state().serializedName().toUpperCase(Locale.ROOT), withAlpha(accentColor, 70), 0xFFFFFFFF));
        chips.add(new FlagChip(
            material.placeable() ? class_2561.method_43471("emi.nltst.material.flag.placeable").getString() : class_2561.method_43471("emi.nltst.material.flag.tank_only").getString(),
            0x663C5F86,
            0xFFE3F0FF
        ));
        if (material.bucketEnabled()) {
            chips.add(new FlagChip(class_2561.method_43471("emi.nltst.material.flag.bucket").getString(), 0x66527C3A, 0xFFE7F6DB));
        }
        if (material.fuelEnabled()) {
            chips.add(new FlagChip(class_2561.method_43471("emi.nltst.material.flag.fuel").getString(), 0x667D5532, 0xFFFFE3C2));
        }
        if (material.depositEnabled()) {
            chips.add(new FlagChip(class_2561.method_43471("emi.nltst.material.flag.deposit").getString(), 0x664B4B6A, 0xFFE2E0FF));
        }
        if (material.processingEnabled()) {
            chips.add(new FlagChip(class_2561.method_43471("emi.nltst.material.flag.processing").getString(), 0x66567136, 0xFFF0F5D8));
        }
        if (material.ui().emiVisibility() == NltstMaterialRegistry.EmiVisibility.DEBUG) {
            chips.add(new FlagChip(class_2561.method_43471("emi.nltst.material.flag.debug").getString(), 0x66724A72, 0xFFF5D8FF));
        }
        return chips;
    }

    /**
     * Places chips left to right with 4 px gaps and stops at the first chip that would pass
     * rightLimit, so a narrower chip after it is not tried. The returned list is mutable because
     * buildHeaderLayout removes from it and adds to it.
     */
    private List<ChipLayout> layoutChips(class_327 textRenderer, List<FlagChip> chips, int startX, int y, int rightLimit) {
        List<ChipLayout> layouts = new ArrayList<>();
        int x = startX;
        for (FlagChip chip : chips) {
            int width = textRenderer.method_1727(chip.label()) + 8;
            if (x + width > rightLimit) {
                break;
            }
            layouts.add(new ChipLayout(new Bounds(x, y, width, CHIP_HEIGHT), chip));
            x += width + 4;
        }
        return layouts;
    }

    /**
     * The tooltip has two lines: the translated material name and a comma-separated list of every
     * chip label.
     */
    private List<class_2561> buildHeaderTooltip(List<FlagChip> chips) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43471(material.translationKey()));
        lines.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.flags").getString() + ": " + String.join(", ", chips.stream().map(FlagChip::label).toList())));
        return List.copyOf(lines);
    }

    /**
     * The string overload wraps the value in a one-line "Label: value" tooltip; the DisplayValue
     * overload keeps the tooltip it is given.
     */
    private RowSpec row(class_2561 label, String value, int color) {
        return new RowSpec(label, simpleDisplayValue(label, value), color);
    }

    private RowSpec row(class_2561 label, MaterialInspectorFormatter.DisplayValue value, int color) {
        return new RowSpec(label, value, color);
    }

    private MaterialInspectorFormatter.DisplayValue simpleDisplayValue(class_2561 label, String value) {
        return new MaterialInspectorFormatter.DisplayValue(value, List.of(class_2561.method_43470(label.getString() + ": " + value)));
    }

    private MaterialInspectorFormatter.DisplayValue humanizedDisplayValue(class_2561 label, String token) {
        return simpleDisplayValue(label, MaterialInspectorFormatter.humanizeToken(token));
    }

    /**
     * Shows the access summary, with a tooltip that also gives the humanised state.
     */
    private MaterialInspectorFormatter.DisplayValue accessDisplayValue() {
        String value = accessSummary();
        return new MaterialInspectorFormatter.DisplayValue(value, List.of(
                class_2561.method_43470(class_2561.method_43471("emi.nltst.material.access").getString() + ": " + value),
                class_2561.method_43470(class_2561.method_43471("emi.nltst.material.state").getString() + ": " + MaterialInspectorFormatter.humanizeToken(material.state().serializedName()))
        ));
    }

    /**
     * The visible text shows the humanised pipe and pump tiers. Compatibility tags are added to
     * the tooltip only when there are any.
     */
    private MaterialInspectorFormatter.DisplayValue hardwareDisplayValue() {
        if (material.storage() == null) {
            return simpleDisplayValue(class_2561.method_43471("emi.nltst.material.hardware"), class_2561.method_43471("emi.nltst.material.none").getString());
        }
        String value = "Pipe " + MaterialInspectorFormatter.humanizeToken(material.storage().pipeTier()) + " | Pump " + MaterialInspectorFormatter.humanizeToken(material.storage().pumpTier());
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.hardware").getString() + ": " + value));
        if (!material.storage().compatibilityTags().isEmpty()) {
            tooltip.addAll(MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.tags"), material.storage().compatibilityTags(), 2).tooltip());
        }
        return new MaterialInspectorFormatter.DisplayValue(value, List.copyOf(tooltip));
    }

    /**
     * The visible text counts use groups per kind, while the tooltip also sums each group's
     * matches, so three machine groups with 2, 5 and 1 matches show "3 ... | ..." on the card and
     * 8 in the tooltip.
     */
    private MaterialInspectorFormatter.DisplayValue usageReachDisplayValue() {
        int machineCount = machineUses.size();
        int multiblockCount = multiblockUses.size();
        String value = countLabel(machineCount, class_2561.method_43471("emi.nltst.material.consumer.machine").getString())
                + " | "
                + countLabel(multiblockCount, class_2561.method_43471("emi.nltst.material.consumer.multiblock").getString());
        return new MaterialInspectorFormatter.DisplayValue(value,
                List.of(
                        class_2561.method_43469("emi.nltst.material.usage.summary", machineCount, multiblockCount),
                        class_2561.method_43471("emi.nltst.material.usage.machine_matches").method_27693(": " + totalMatches(machineUses)),
                        class_2561.method_43471("emi.nltst.material.usage.multiblock_matches").method_27693(": " + totalMatches(multiblockUses))
                ));
    }

    /**
     * Always includes the placeable or tank-only label, plus bucket when enabled, joined with " |
     * ".
     */
    private String accessSummary() {
        List<String> parts = new ArrayList<>(2);
        parts.add(material.placeable() ? class_2561.method_43471("emi.nltst.material.flag.placeable").getString() : class_2561.method_43471("emi.nltst.material.flag.tank_only").getString());
        if (material.bucketEnabled()) {
            parts.add(class_2561.method_43471("emi.nltst.material.flag.bucket").getString());
        }
        return String.join(" | ", parts);
    }

    /**
     * Lists "symbol extract/refine" for each element that has a registered access definition and
     * skips the rest. When none resolve, the row reads "none", as it also does without chemistry
     * data.
     */
    private MaterialInspectorFormatter.DisplayValue elementAccessDisplayValue() {
        if (!hasElementAccessInfo()) {
            return simpleDisplayValue(class_2561.method_43471("emi.nltst.material.element_access"), class_2561.method_43471("emi.nltst.material.none").getString());
        }
        List<String> values = new ArrayList<>();
        for (String symbol : material.chemistry().elements()) {
            NltstMaterialRegistry.ElementAccessDefinition access = NltstMaterialRegistry.getElementAccess(symbol);
            if (access != null) {
                values.add(access.symbol() + " " + access.extractGrade().displayString() + "/" + access.refineGrade().displayString());
            }
        }
        return values.isEmpty()
                ? simpleDisplayValue(class_2561.method_43471("emi.nltst.material.element_access"), class_2561.method_43471("emi.nltst.material.none").getString())
                : MaterialInspectorFormatter.summarizeLiteral(class_2561.method_43471("emi.nltst.material.element_access"), values, 3);
    }

    /**
     * Reached only through processingSummaryDisplayValue, whose tooltip absorbs these lines.
     */
    private MaterialInspectorFormatter.DisplayValue processingOutputsDisplayValue() {
        if (material.processing() == null) {
            return simpleDisplayValue(class_2561.method_43471("emi.nltst.material.processing_outputs"), class_2561.method_43471("emi.nltst.material.none").getString());
        }
        // Output materials are turned into display names first; see translatedOutputMaterials.
        MaterialInspectorFormatter.DisplayValue materialSummary = MaterialInspectorFormatter.summarizeLiteral(class_2561.method_43471("emi.nltst.material.processing_outputs"), translatedOutputMaterials(), 2);
        MaterialInspectorFormatter.DisplayValue formSummary = MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.output_forms"), material.processing().outputForms(), 2);
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.processing_outputs").getString() + ": " + materialSummary.visible()));
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.output_forms").getString() + ": " + formSummary.visible()));
        if (!material.processing().outputElements().isEmpty()) {
            tooltip.addAll(MaterialInspectorFormatter.summarizeLiteral(class_2561.method_43471("emi.nltst.material.elements"), material.processing().outputElements(), 3).tooltip());
        }
        return new MaterialInspectorFormatter.DisplayValue(
                MaterialInspectorFormatter.summaryLine(materialSummary.visible(), formSummary.visible()),
                List.copyOf(tooltip)
        );
    }

    /**
     * The visible text is the humanised feed class plus the "extract / refine" grade window. The
     * tooltip lists each of these, the process tags and all the output lines.
     */
    private MaterialInspectorFormatter.DisplayValue processingSummaryDisplayValue() {
        if (material.processing() == null) {
            return simpleDisplayValue(class_2561.method_43471("emi.nltst.material.processing"), class_2561.method_43471("emi.nltst.material.none").getString());
        }
        String visible = MaterialInspectorFormatter.summaryLine(
                MaterialInspectorFormatter.humanizeToken(material.processing().feedClass()),
                gradeWindow(material.processing().firstExtractGrade(), material.processing().firstRefineGrade())
        );
        List<class_2561> tooltip = new ArrayList<>();
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.feed_class").getString() + ": " + MaterialInspectorFormatter.humanizeToken(material.processing().feedClass())));
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.first_extract_grade").getString() + ": " + gradeLabel(material.processing().firstExtractGrade())));
        tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.first_refine_grade").getString() + ": " + gradeLabel(material.processing().firstRefineGrade())));
        tooltip.addAll(MaterialInspectorFormatter.summarizeTokens(class_2561.method_43471("emi.nltst.material.process_tags"), material.processing().processTags(), 2).tooltip());
        tooltip.addAll(processingOutputsDisplayValue().tooltip());
        return new MaterialInspectorFormatter.DisplayValue(visible, List.copyOf(tooltip));
    }

    /**
     * Converts each output id to its registered material's translated name. A string that is not a
     * valid identifier, or that has no registered material, is humanised as it stands instead.
     */
    private List<String> translatedOutputMaterials() {
        List<String> values = new ArrayList<>();
        if (material.processing() == null) {
            return values;
        }
        for (String rawMaterialId : material.processing().outputMaterials()) {
            class_2960 materialId = class_2960.method_12829(rawMaterialId);
            NltstMaterialRegistry.CompiledMaterial target = materialId == null ? null : NltstMaterialRegistry.get(materialId);
            values.add(target == null ? MaterialInspectorFormatter.humanizeToken(rawMaterialId) : class_2561.method_43471(target.translationKey()).getString());
        }
        return values;
    }

    private MaterialInspectorFormatter.DisplayValue gradeDisplayValue(class_2561 label, @Nullable ProgressionGrade grade) {
        return simpleDisplayValue(label, grade == null ? class_2561.method_43471("emi.nltst.material.none").getString() : grade.displayString());
    }

    /**
     * Each missing grade shows as the translated "none", so a material with no refine grade reads
     * "X / none".
     */
    private String gradeWindow(@Nullable ProgressionGrade extractGrade, @Nullable ProgressionGrade refineGrade) {
        return gradeLabel(extractGrade) + " / " + gradeLabel(refineGrade);
    }

    private String gradeLabel(@Nullable ProgressionGrade grade) {
        return grade == null ? class_2561.method_43471("emi.nltst.material.none").getString() : grade.displayString();
    }

    private int totalMatches(List<MaterialEmiRecipe.UseGroup> groups) {
        int count = 0;
        for (MaterialEmiRecipe.UseGroup group : groups) {
            count += group.matches();
        }
        return count;
    }

    /**
     * Appends "s" unless the count is exactly 1. For example, 0 with base "Machine" gives "0
     * Machines" and 1 gives "1 Machine".
     */
    private String countLabel(int count, String singularBase) {
        return count + " " + singularBase + (count == 1 ? "" : "s");
    }

    /**
     * Maps a value linearly onto [x, x + width] and clamps it to the bar. A zero-width range
     * returns the left edge instead of dividing by zero.
     */
    private int marker(int x, int width, int value, int min, int max) {
        if (max <= min) {
            return x;
        }
        float ratio = (float) (value - min) / (float) (max - min);
        return x + class_3532.method_15340((int) (ratio * width), 0, width);
    }

    /**
     * Replaces the alpha byte after clamping alpha to 0..255, so withAlpha(0xFF33AA55, 48) gives
     * 0x3033AA55.
     */
    private int withAlpha(int color, int alpha) {
        return (class_3532.method_15340(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Moves each channel a fraction of the way towards 255 and always returns an opaque colour.
     * For example, red 64 with amount 0.18 gains (int)(191 × 0.18) = 34 and becomes 98.
     */
    private int lighten(int color, float amount) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        red += (int) ((255 - red) * amount);
        green += (int) ((255 - green) * amount);
        blue += (int) ((255 - blue) * amount);
        return 0xFF000000 | (class_3532.method_15340(red, 0, 255) << 16)
                | (class_3532.method_15340(green, 0, 255) << 8)
                | class_3532.method_15340(blue, 0, 255);
    }

    /**
     * These are the same conditions buildLayout uses to decide whether the left column gets a
     * handling card between identity and usage.
     */
    private boolean hasHandlingCard() {
        return material.storage() != null || material.bucketEnabled() || material.placeable();
    }

    private boolean hasElementAccessInfo() {
        return material.chemistry() != null && !material.chemistry().elements().isEmpty();
    }

    /**
     * Subtracts both outer margins and the gap between the columns, then halves the rest; with an
     * odd remainder, integer division drops the extra pixel.
     */
    private int columnWidth() {
        return (bounds.width() - OUTER_GAP * 2 - OUTER_GAP) / 2;
    }

    /**
     * A snapshot of one layout pass. All bounds are in unscrolled content coordinates, and
     * contentHeight and maxScroll come from the measured card bottoms.
     */
    @Environment(EnvType.CLIENT)
    private record LayoutModel(HeaderLayout header, List<CardLayout> cards, List<HoverZone> hoverZones, int contentHeight, int maxScroll) {
    }

    /**
     * secondaryAnchor is null when there is only one anchor; swatchX also anchors the title text
     * 10 px to its right.
     */
    @Environment(EnvType.CLIENT)
    private record HeaderLayout(Bounds bounds, Bounds primaryAnchor, @Nullable Bounds secondaryAnchor, int swatchX, String title, String subtitle, List<ChipLayout> chips) {
    }

    /**
     * A standard card has rows and a null band. The thermal card has no rows but a band and metric
     * lines.
     */
    @Environment(EnvType.CLIENT)
    private record CardLayout(Bounds bounds, class_2561 title, List<RowLayout> rows, int labelWidth, @Nullable ThermalBand thermalBand, List<MetricLine> thermalRows) {
    }

    /**
     * Label and value lines are already wrapped to their column widths; bounds covers the whole
     * row and doubles as its hover zone.
     */
    @Environment(EnvType.CLIENT)
    private record RowLayout(Bounds bounds, List<String> labelLines, List<String> valueLines, int valueColor, List<class_2561> tooltip) {
    }

    /**
     * Unwrapped row input: the label, the visible value with its tooltip, and the RGB value
     * colour.
     */
    @Environment(EnvType.CLIENT)
    private record RowSpec(class_2561 label, MaterialInspectorFormatter.DisplayValue value, int color) {
    }

    /**
     * The marker positions are absolute x coordinates already clamped to the bar.
     */
    @Environment(EnvType.CLIENT)
    private record ThermalBand(Bounds bounds, int freezeX, int tempX, int boilX) {
    }

    @Environment(EnvType.CLIENT)
    private record MetricLine(String left, String center, String right, int color) {
    }

    /**
     * Bounds are in content coordinates; getTooltip adds scrollOffset to the mouse y before
     * testing them.
     */
    @Environment(EnvType.CLIENT)
    private record HoverZone(Bounds bounds, List<class_2561> tooltip) {
    }

    /**
     * Both colours are ARGB; the background uses low alpha so the header shows through.
     */
    @Environment(EnvType.CLIENT)
    private record FlagChip(String label, int background, int foreground) {
    }

    @Environment(EnvType.CLIENT)
    private record ChipLayout(Bounds bounds, FlagChip chip) {
    }

    /**
     * id must match a case in buildLayout's switch; baseHeight is the card's minimum height unless
     * it is the last card in its column.
     */
    @Environment(EnvType.CLIENT)
    private record CardSection(String id, int baseHeight) {
    }
}
