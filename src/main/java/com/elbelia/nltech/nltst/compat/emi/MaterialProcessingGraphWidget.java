/*
 * Draws a client-side EMI widget that lays out a material's processing graph as alternating rows
 * of material states and machine steps, joined by elbow connectors, followed by a grid of final
 * outputs. The constructor builds one immutable `Layout` in content coordinates (origin at the
 * viewport's top-left). Rendering and tooltips then shift those coordinates by `scrollOffset`.
 * `orderGraph` fixes the left-to-right order of each row, using depth and inbound edges, before
 * any positions are assigned. The static `recommendedWidth` and `heightFor` repeat the same
 * arithmetic without building nodes, so a caller can size the widget before constructing it.
 * Scrolling only happens through `handleExternalMouseScrolled`, which keeps the offset within the
 * range computed at layout time.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

@Environment(EnvType.CLIENT)
public class MaterialProcessingGraphWidget extends Widget {
	private static final int OUTER_GAP = 4;
	private static final int HEADER_HEIGHT = 10;
	private static final int HEADER_GAP = 4;
	private static final int VIEWPORT_GAP = 4;
	private static final int VIEWPORT_MIN_HEIGHT = 92;
	private static final int VIEWPORT_MAX_HEIGHT = 170;
	private static final int CONTENT_SIDE_PAD = 4;
	private static final int CONTENT_BOTTOM_PAD = 4;
	private static final int SCROLLBAR_WIDTH = 4;
	private static final int SCROLLBAR_GAP = 4;
	private static final int NODE_BOX_SIZE = 20;
	private static final int ICON_SIZE = 16;
	private static final int NODE_COLUMN_GAP = 8;
	private static final int ROW_GAP = 8;
	private static final int SECTION_GAP = 10;
	private static final int SECTION_LABEL_HEIGHT = 9;
	private static final int NOTE_HEIGHT = 10;
	private static final int FINAL_ICON_GAP = 6;
	/**
	 * Caps the final-output grid at 6 columns, both in `recommendedWidth` and in
	 * `finalColumnsFor`.
	 */
	private static final int FINAL_COLUMNS_CAP = 6;
	/**
	 * Pixels scrolled per unit of wheel amount, so an amount of 1.0 moves the content by 16
	 * pixels.
	 */
	private static final int SCROLL_STEP = 16;
	/**
	 * Used for primary connectors, the outline of state nodes and the scrollbar thumb. The grey
	 * variant below marks side-stream connectors and outlines.
	 */
	private static final int ARROW_COLOR = 0xFF202020;
	private static final int SECONDARY_ARROW_COLOR = 0xFF777777;

	private final Bounds bounds;
	private final MaterialProcessingGraphResolver.ProcessingGraph graph;
	private final Layout layout;
	/**
	 * Built from the material id and passed to the scroll coverage check on every frame.
	 */
	private final String diagnosticKey;
	/**
	 * Vertical scroll in content pixels, kept between 0 and `layout.maxScroll()` by
	 * `setScrollOffset`.
	 */
	private int scrollOffset;

	public MaterialProcessingGraphWidget(
			int x,
			int y,
			int width,
			int height,
			NltstMaterialRegistry.CompiledMaterial material,
			MaterialProcessingGraphResolver.ProcessingGraph graph
	) {
		this.bounds = new Bounds(x, y, width, height);
		this.graph = graph;
		this.diagnosticKey = "ore-processing:" + material.id();
		// `buildLayout` reads `bounds` and `graph`, so it must run after both are assigned.
		this.layout = buildLayout();
		this.scrollOffset = 0;
	}

	/**
	 * Takes the wider of the widest graph row and the final-output grid, then adds gaps, padding
	 * and scrollbar space. For example, a widest row of 4 nodes gives 4*20+3*8=104, and 3 terminal
	 * states give 3*26-6=72. The content width is then 104, plus 24 of chrome, which is 128,
	 * raised to the 220 minimum.
	 */
	public static int recommendedWidth(MaterialProcessingGraphResolver.ProcessingGraph graph) {
		OrderedGraph orderedGraph = orderGraph(graph);
		int graphWidth = estimateGraphWidth(orderedGraph);
		// Even with zero terminal states, one column is reserved, so the final grid never
		// contributes less than one node's width.
		int finalWidth = Math.min(FINAL_COLUMNS_CAP, Math.max(1, graph.terminalStates().size())) * (NODE_BOX_SIZE + FINAL_ICON_GAP)
				- FINAL_ICON_GAP;
		int contentWidth = Math.max(graphWidth, finalWidth);
		return Math.max(220, OUTER_GAP * 2 + CONTENT_SIDE_PAD * 2 + contentWidth + SCROLLBAR_WIDTH + SCROLLBAR_GAP);
	}

	/**
	 * The fixed chrome (4+4 outer gaps, 10 header, 4+4 gaps) adds up to 26. Because `buildLayout`
	 * derives the viewport as height minus 26, a widget built with this height gets exactly the
	 * clamped viewport height, e.g. 26+92=118.
	 */
	public static int heightFor(MaterialProcessingGraphResolver.ProcessingGraph graph, int width) {
		int viewportHeight = viewportHeightFor(graph, width);
		return OUTER_GAP * 2 + HEADER_HEIGHT + HEADER_GAP + VIEWPORT_GAP + viewportHeight;
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Everything the widget draws is clipped to its own bounds.
		MaterialInspectorFormatter.withScissor(context, bounds, () -> renderContents(context, mouseX, mouseY, delta));
	}

	private void renderContents(class_332 context, int mouseX, int mouseY, float delta) {
		class_327 textRenderer = class_310.method_1551().field_1772;
		// Reports the viewport height, zero, the content height and the max scroll under this
		// widget's key on every render, before anything is drawn.
		MaterialInspectorFormatter.checkScrollCoverage(
				diagnosticKey,
				layout.viewportBounds().height(),
				0,
				layout.contentHeight(),
				layout.maxScroll()
		);
		renderHeader(context, textRenderer);
		renderViewport(context, textRenderer, mouseX, mouseY, delta);
	}

	/**
	 * Hover zones are stored in content coordinates, so each is shifted by the current scroll
	 * before testing. The first zone that matches wins, in the order state rows, machine rows,
	 * then final outputs.
	 */
	@Override
	public List<class_5684> getTooltip(int mouseX, int mouseY) {
		// Positions outside the viewport never produce a tooltip, even where a scrolled-out zone
		// would sit.
		if (!layout.viewportBounds().contains(mouseX, mouseY)) {
			return List.of();
		}
		for (HoverZone hoverZone : layout.hoverZones()) {
			Bounds translated = translateContentBounds(hoverZone.contentBounds());
			if (!intersects(translated, layout.viewportBounds()) || !translated.contains(mouseX, mouseY)) {
				continue;
			}
			return tooltipFromTexts(hoverZone.tooltip());
		}
		return List.of();
	}

	/**
	 * Returns false when the cursor is outside the viewport, when there is nothing to scroll, or
	 * when the amount is zero. That lets the caller pass the event on. A positive amount moves
	 * toward the top: 1.0 lowers the offset by 16 before clamping.
	 */
	public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount, double unusedY) {
		if (!layout.viewportBounds().contains((int) mouseX, (int) mouseY) || layout.maxScroll() <= 0 || amount == 0.0) {
			return false;
		}
		setScrollOffset(scrollOffset - (int) Math.round(amount * SCROLL_STEP));
		return true;
	}

	private void setScrollOffset(int offset) {
		// Clamps to the range [0, maxScroll] fixed when the layout was built.
		scrollOffset = class_3532.method_15340(offset, 0, layout.maxScroll());
	}

	private Layout buildLayout() {
		OrderedGraph orderedGraph = orderGraph(graph);
		// The header sits 4 pixels inside the widget, and the viewport begins 8 pixels below the
		// header's bottom. The viewport gets whatever height remains above the bottom 4-pixel gap,
		// never negative.
		Bounds headerBounds = new Bounds(bounds.x() + OUTER_GAP, bounds.y() + OUTER_GAP, bounds.width() - OUTER_GAP * 2, HEADER_HEIGHT);
		int viewportY = headerBounds.bottom() + HEADER_GAP + VIEWPORT_GAP;
		Bounds viewportBounds = new Bounds(
				bounds.x() + OUTER_GAP,
				viewportY,
				Math.max(0, bounds.width() - OUTER_GAP * 2),
				Math.max(0, bounds.bottom() - OUTER_GAP - viewportY)
		);
		// The horizontal room for centring rows, after side padding and the scrollbar strip.
		int usableWidth = viewportContentWidth(viewportBounds.width());

		// Content coordinates start at 0 at the top of the viewport; this offset is added to every
		// row position.
		int y = 0;
		Map<MaterialProcessingGraphResolver.ProcessingState, NodeLayout> stateLayouts = new LinkedHashMap<>();
		// Keyed by identity, so two machine steps that compare equal still get separate nodes.
		// This matches the identity-keyed ordering map in `orderGraph`.
		Map<MaterialProcessingGraphResolver.MachineStep, NodeLayout> machineLayouts = new IdentityHashMap<>();
		List<NodeLayout> graphNodes = new ArrayList<>();
		List<ConnectorLayout> connectors = new ArrayList<>();
		List<HoverZone> hoverZones = new ArrayList<>();

		// State rows take the even row slots, machine rows the odd slots between them.
		for (Map.Entry<Integer, List<MaterialProcessingGraphResolver.ProcessingState>> entry : orderedGraph.stateRows().entrySet()) {
			// Each state depth advances by two row pitches of 28 pixels: depth 0 sits at y 0,
			// depth 1 at y 56, depth 2 at y 112.
			int rowY = y + entry.getKey() * (NODE_BOX_SIZE + ROW_GAP) * 2;
			graphNodes.addAll(placeStateRow(rowY, usableWidth, entry.getValue(), orderedGraph.inboundByState(), stateLayouts, hoverZones));
		}

		for (Map.Entry<Integer, List<MaterialProcessingGraphResolver.MachineStep>> entry : orderedGraph.machineRows().entrySet()) {
			// A machine row for source depth d sits at (2d+1)*28, e.g. y 28 for depth 0. That
			// places it between its source states and their outputs.
			int rowY = y + (entry.getKey() * 2 + 1) * (NODE_BOX_SIZE + ROW_GAP);
			graphNodes.addAll(placeMachineRow(rowY, usableWidth, entry.getValue(), machineLayouts, hoverZones));
		}

		// Each step gets one solid connector from its source state down to the machine. It then
		// gets one connector to each output state, dashed when that output is secondary.
		for (MaterialProcessingGraphResolver.MachineStep machineStep : graph.machineSteps()) {
			NodeLayout source = stateLayouts.get(machineStep.sourceState());
			NodeLayout machine = machineLayouts.get(machineStep);
			// Steps whose source state or machine has no placed node, such as rows beyond the
			// ordered depths, are left without connectors.
			if (source == null || machine == null) {
				continue;
			}
			connectors.add(buildConnector(source.contentBounds(), machine.contentBounds(), false));
			for (MaterialProcessingGraphResolver.StateOutput output : machineStep.outputs()) {
				NodeLayout target = stateLayouts.get(output.state());
				if (target == null) {
					continue;
				}
				connectors.add(buildConnector(machine.contentBounds(), target.contentBounds(), output.secondary()));
			}
		}

		// The graph spans 2D+1 row slots with 2D gaps between them, for max depth D. For example,
		// D=2 gives 5*20+4*8=132, the bottom of the depth-2 state row at y 112. D=0 gives 20.
		int graphHeight = Math.max(
				NODE_BOX_SIZE,
				((graph.maxStateDepth() * 2) + 1) * NODE_BOX_SIZE + Math.max(0, (graph.maxStateDepth() * 2)) * ROW_GAP
		);
		int noteY = graphHeight + VIEWPORT_GAP;
		// With no truncated states and D=2, the note position is 136 and the label sits at
		// 136+10=146. A truncation note would push the label down a further 14 pixels.
		int finalLabelY = noteY + (graph.truncatedStates().isEmpty() ? 0 : NOTE_HEIGHT + VIEWPORT_GAP) + SECTION_GAP;
		List<NodeLayout> finalOutputs = buildFinalOutputs(
				finalLabelY + SECTION_LABEL_HEIGHT + VIEWPORT_GAP,
				usableWidth,
				orderedGraph.inboundByState(),
				hoverZones
		);
		// With no terminal states, the content ends at the bottom of the section label.
		int finalOutputsBottom = finalOutputs.isEmpty()
				? finalLabelY + SECTION_LABEL_HEIGHT
				: finalOutputs.stream().mapToInt(node -> node.contentBounds().bottom()).max().orElse(finalLabelY + SECTION_LABEL_HEIGHT);
		int contentHeight = finalOutputsBottom + CONTENT_BOTTOM_PAD;
		// The content can scroll until its bottom reaches the viewport's bottom; content shorter
		// than the viewport cannot scroll.
		int maxScroll = Math.max(0, contentHeight - viewportBounds.height());
		return new Layout(
				headerBounds,
				viewportBounds,
				contentHeight,
				graphHeight,
				graph.truncatedStates().isEmpty() ? -1 : noteY,
				finalLabelY,
				List.copyOf(graphNodes),
				List.copyOf(finalOutputs),
				List.copyOf(connectors),
				List.copyOf(hoverZones),
				maxScroll
		);
	}

	/**
	 * Places one depth's states left to right in the order given, centred within the usable width.
	 * Each is registered in `stateLayouts` for connector building and given a hover zone.
	 */
	private List<NodeLayout> placeStateRow(
			int rowY,
			int usableWidth,
			List<MaterialProcessingGraphResolver.ProcessingState> states,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState,
			Map<MaterialProcessingGraphResolver.ProcessingState, NodeLayout> stateLayouts,
			List<HoverZone> hoverZones
	) {
		List<NodeLayout> nodes = new ArrayList<>(states.size());
		int rowWidth = states.size() * NODE_BOX_SIZE + Math.max(0, states.size() - 1) * (NODE_COLUMN_GAP);
		// Centring example: usable width 196 and 3 states give a row width of 76, so x starts at
		// 4+60=64. A row wider than the usable width starts at 4 and extends past the right edge.
		int x = OUTER_GAP + Math.max(0, (usableWidth - rowWidth) / 2);
		for (MaterialProcessingGraphResolver.ProcessingState state : states) {
			// A terminal state keeps its terminal flag here, and it is drawn again in the
			// final-output grid.
			boolean terminal = graph.terminalStates().contains(state);
			boolean secondary = isSecondaryState(state, inboundByState);
			EmiIngredient ingredient = resolveStateIngredient(state);
			Bounds contentBounds = new Bounds(x, rowY, NODE_BOX_SIZE, NODE_BOX_SIZE);
			NodeLayout layout = new NodeLayout(
					contentBounds,
					ingredient,
					false,
					secondary,
					terminal,
					false,
					chanceLabelForState(state, inboundByState),
					List.copyOf(buildStateTooltip(state, terminal, secondary))
			);
			nodes.add(layout);
			stateLayouts.put(state, layout);
			hoverZones.add(new HoverZone(contentBounds, layout.tooltip()));
			x += NODE_BOX_SIZE + NODE_COLUMN_GAP;
		}
		return List.copyOf(nodes);
	}

	/**
	 * Places one depth's machine steps like `placeStateRow` does. Each node's icon is the
	 * registered machine item.
	 */
	private List<NodeLayout> placeMachineRow(
			int rowY,
			int usableWidth,
			List<MaterialProcessingGraphResolver.MachineStep> machineSteps,
			Map<MaterialProcessingGraphResolver.MachineStep, NodeLayout> machineLayouts,
			List<HoverZone> hoverZones
	) {
		List<NodeLayout> nodes = new ArrayList<>(machineSteps.size());
		int rowWidth = machineSteps.size() * NODE_BOX_SIZE + Math.max(0, machineSteps.size() - 1) * (NODE_COLUMN_GAP);
		int x = OUTER_GAP + Math.max(0, (usableWidth - rowWidth) / 2);
		for (MaterialProcessingGraphResolver.MachineStep machineStep : machineSteps) {
			GenericMachineRegistry.BuiltinMachineRegistration registration = GenericMachineRegistry.getRegistration(machineStep.machineId());
			// An unregistered machine id yields an empty ingredient, which `renderNode` shows as a
			// "?" badge.
			EmiIngredient ingredient = registration == null ? EmiStack.EMPTY : EmiStack.of(registration.item());
			String fullName = machineName(machineStep.machineId());
			Bounds contentBounds = new Bounds(x, rowY, NODE_BOX_SIZE, NODE_BOX_SIZE);
			NodeLayout layout = new NodeLayout(
					contentBounds,
					ingredient,
					true,
					false,
					false,
					machineStep.requiresExtraInputs(),
					null,
					List.copyOf(buildMachineTooltip(machineStep, fullName))
			);
			nodes.add(layout);
			machineLayouts.put(machineStep, layout);
			hoverZones.add(new HoverZone(contentBounds, layout.tooltip()));
			x += NODE_BOX_SIZE + NODE_COLUMN_GAP;
		}
		return List.copyOf(nodes);
	}

	/**
	 * Lays out every terminal state, sorted by "materialId|form", in a centred grid of at most 6
	 * columns. Each cell steps by 26 pixels, both across and down.
	 */
	private List<NodeLayout> buildFinalOutputs(
			int startY,
			int usableWidth,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState,
			List<HoverZone> hoverZones
	) {
		List<MaterialProcessingGraphResolver.ProcessingState> terminalStates = new ArrayList<>(graph.terminalStates());
		terminalStates.sort(java.util.Comparator.comparing(this::stateSortKey));
		int columns = finalColumnsFor(usableWidth);
		// Centring uses the full column count, not the number of icons, so a short row starts at
		// the grid's left edge.
		int rowWidth = columns * NODE_BOX_SIZE + Math.max(0, columns - 1) * FINAL_ICON_GAP;
		int startX = OUTER_GAP + Math.max(0, (usableWidth - rowWidth) / 2);
		List<NodeLayout> nodes = new ArrayList<>(terminalStates.size());
		for (int index = 0; index < terminalStates.size(); index++) {
			MaterialProcessingGraphResolver.ProcessingState state = terminalStates.get(index);
			// With 6 columns, the item at index 7 goes to row 1, column 1.
			int row = index / columns;
			int column = index % columns;
			boolean secondary = isSecondaryState(state, inboundByState);
			Bounds contentBounds = new Bounds(startX + column * (NODE_BOX_SIZE + FINAL_ICON_GAP), startY + row * (NODE_BOX_SIZE + FINAL_ICON_GAP), NODE_BOX_SIZE, NODE_BOX_SIZE);
			NodeLayout layout = new NodeLayout(
					contentBounds,
					resolveStateIngredient(state),
					false,
					secondary,
					true,
					false,
					chanceLabelForState(state, inboundByState),
					List.copyOf(buildStateTooltip(state, true, secondary))
			);
			nodes.add(layout);
			hoverZones.add(new HoverZone(contentBounds, layout.tooltip()));
		}
		return List.copyOf(nodes);
	}

	private void renderHeader(class_332 context, class_327 textRenderer) {
		Bounds header = layout.headerBounds();
		MaterialInspectorFormatter.withScissor(context, header, () -> context.method_51439(
				textRenderer,
				class_2561.method_43471("emi.nltst.material.processing.flow"),
				header.x() + 1,
				header.y() + 1,
				0xFF404040,
				false
		));
	}

	/**
	 * Draws inside a 1-pixel inset of the viewport and skips everything when the viewport has no
	 * area. Connectors go first so nodes paint over their ends. The scrollbar is drawn after the
	 * inner clip ends, so it is only limited by the widget's own clip.
	 */
	private void renderViewport(class_332 context, class_327 textRenderer, int mouseX, int mouseY, float delta) {
		Bounds viewport = layout.viewportBounds();
		if (viewport.width() <= 0 || viewport.height() <= 0) {
			return;
		}
		MaterialInspectorFormatter.withScissor(context, new Bounds(
				viewport.x() + 1,
				viewport.y() + 1,
				Math.max(0, viewport.width() - 2),
				Math.max(0, viewport.height() - 2)
		), () -> {
			renderConnectors(context);
			renderGraphNodes(context, delta);
			renderFinalSection(context, textRenderer, delta);
			renderTruncatedNote(context, textRenderer);
		});
		renderScrollbar(context);
	}

	private void renderConnectors(class_332 context) {
		for (ConnectorLayout connector : layout.connectors()) {
			int startX = contentToScreenX(connector.startX());
			int startY = contentToScreenY(connector.startY());
			int endX = contentToScreenX(connector.endX());
			int endY = contentToScreenY(connector.endY());
			int midY = contentToScreenY(connector.midY());
			// Skips connectors lying wholly above or below the viewport, with 2 pixels of slack.
			// Partly visible ones are drawn and clipped.
			if (Math.max(startY, Math.max(midY, endY)) < layout.viewportBounds().y() - 2
					|| Math.min(startY, Math.min(midY, endY)) > layout.viewportBounds().bottom() + 2) {
				continue;
			}
			int color = connector.secondary() ? SECONDARY_ARROW_COLOR : ARROW_COLOR;
			// Each connector is an elbow: down from the source's bottom centre to `midY`, across
			// to the target's centre column, then down to the target's top.
			drawSegment(context, startX, startY, startX, midY, color, connector.secondary());
			drawSegment(context, startX, midY, endX, midY, color, connector.secondary());
			drawSegment(context, endX, midY, endX, endY, color, connector.secondary());
		}
	}

	private void renderGraphNodes(class_332 context, float delta) {
		for (NodeLayout node : layout.graphNodes()) {
			renderNode(context, node, delta);
		}
	}

	private void renderFinalSection(class_332 context, class_327 textRenderer, float delta) {
		// A 1-pixel rule sits 4 content pixels above the final-outputs label. It stops short of
		// the scrollbar strip on the right.
		int separatorY = contentToScreenY(layout.finalLabelY() - VIEWPORT_GAP);
		context.method_25294(
				layout.viewportBounds().x() + CONTENT_SIDE_PAD,
				separatorY,
				layout.viewportBounds().right() - CONTENT_SIDE_PAD - SCROLLBAR_WIDTH - SCROLLBAR_GAP,
				separatorY + 1,
				0x55333333
		);
		context.method_51439(
				textRenderer,
				class_2561.method_43471("emi.nltst.material.processing.final_outputs"),
				layout.viewportBounds().x() + CONTENT_SIDE_PAD,
				contentToScreenY(layout.finalLabelY()),
				0xFF555555,
				false
		);
		for (NodeLayout node : layout.finalOutputs()) {
			renderNode(context, node, delta);
		}
	}

	private void renderTruncatedNote(class_332 context, class_327 textRenderer) {
		// A negative `noteY` means the graph had no truncated states.
		if (layout.noteY() < 0) {
			return;
		}
		// The note wraps to the viewport width minus three paddings. It is cut off 2 pixels above
		// the viewport's bottom.
		MaterialInspectorFormatter.drawWrappedText(
				context,
				textRenderer,
				List.of(class_2561.method_43469("emi.nltst.material.processing.truncated", 4).getString()),
				layout.viewportBounds().x() + CONTENT_SIDE_PAD,
				contentToScreenY(layout.noteY()),
				layout.viewportBounds().width() - CONTENT_SIDE_PAD * 3,
				layout.viewportBounds().bottom() - 2,
				NOTE_HEIGHT,
				0xFF666666
		);
	}

	private void renderScrollbar(class_332 context) {
		// No scrollbar is drawn when the content fits, or when the viewport is 8 pixels or less
		// tall.
		if (layout.maxScroll() <= 0) {
			return;
		}
		Bounds viewport = layout.viewportBounds();
		if (viewport.width() <= 0 || viewport.height() <= 8) {
			return;
		}
		int trackX = viewport.right() - SCROLLBAR_WIDTH - 1;
		int trackY = viewport.y() + 2;
		int trackHeight = viewport.height() - 4;
		context.method_25294(trackX, trackY, trackX + SCROLLBAR_WIDTH, trackY + trackHeight, 0x55323D47);
		// Thumb length follows the visible fraction of the content, with a floor of 18 pixels. For
		// example, a 170-pixel viewport over 340 pixels of content with a 166-pixel track gives
		// 83.
		int thumbHeight = Math.max(18, Math.round(viewport.height() / (float) layout.contentHeight() * trackHeight));
		int thumbTravel = Math.max(0, trackHeight - thumbHeight);
		// The thumb moves along the track in proportion to the scroll. At maxScroll it sits
		// exactly at the track's bottom: trackY plus track height minus thumb height.
		int thumbY = trackY + Math.round((scrollOffset / (float) layout.maxScroll()) * thumbTravel);
		context.method_25294(trackX, thumbY, trackX + SCROLLBAR_WIDTH, thumbY + thumbHeight, ARROW_COLOR);
	}

	private void renderNode(class_332 context, NodeLayout node, float delta) {
		Bounds screenBounds = translateContentBounds(node.contentBounds());
		// Nodes whose translated box misses the viewport are not drawn at all.
		if (!intersects(screenBounds, layout.viewportBounds())) {
			return;
		}
		class_327 textRenderer = class_310.method_1551().field_1772;
		// State nodes are outlined, in grey for side streams; machine nodes show only their icon.
		if (!node.machine()) {
			context.method_49601(
					screenBounds.x(),
					screenBounds.y(),
					screenBounds.width(),
					screenBounds.height(),
					node.secondary() ? SECONDARY_ARROW_COLOR : ARROW_COLOR
			);
		}
		// The 16-pixel icon is inset 2 pixels inside the 20-pixel box.
		renderIngredient(context, node.ingredient(), screenBounds.x() + 2, screenBounds.y() + 2, ICON_SIZE, delta);
		if (node.chanceLabel() != null) {
			drawChanceOverlay(context, textRenderer, node.chanceLabel(), screenBounds);
		}
		// An empty ingredient, from an unknown material, form or machine, gets a "?" badge in
		// place of an icon.
		if (node.ingredient().isEmpty()) {
			renderFallbackBadge(context, screenBounds);
		}
		// A "+" near the top-right corner, starting 2 pixels above the box, marks steps that need
		// extra inputs.
		if (node.extraInputs()) {
			context.method_51433(
					textRenderer,
					"+",
					screenBounds.right() - 5,
					screenBounds.y() - 2,
					0x99000000,
					false
			);
		}
	}

	/**
	 * Scales the icon to `size` and centres it in a `size`-pixel square. Every caller passes 16,
	 * so the scale is 1 and the offset 0. The matrix is pushed and popped so the transform does
	 * not leak into later drawing.
	 */
	private void renderIngredient(class_332 context, EmiIngredient ingredient, int x, int y, int size, float delta) {
		if (ingredient == null || ingredient.isEmpty()) {
			return;
		}
		float scale = size / (float) ICON_SIZE;
		class_4587 matrices = context.method_51448();
		matrices.method_22903();
		matrices.method_46416(x + (size - ICON_SIZE * scale) / 2f, y + (size - ICON_SIZE * scale) / 2f, 0f);
		matrices.method_22905(scale, scale, 1f);
		ingredient.render(context, 0, 0, delta, 1);
		matrices.method_22909();
	}

	private void renderFallbackBadge(class_332 context, Bounds bounds) {
		String label = "?";
		class_327 textRenderer = class_310.method_1551().field_1772;
		// Centres the "?" horizontally by its measured width and vertically by assuming an 8-pixel
		// line.
		int textX = bounds.x() + (bounds.width() - textRenderer.method_1727(label)) / 2;
		int textY = bounds.y() + (bounds.height() - 8) / 2;
		context.method_51433(textRenderer, label, textX, textY, 0xFF555555, false);
	}

	/**
	 * Draws the label at half scale anchored to the box's bottom-right corner, with width and
	 * height rounded up. For example, text 18 pixels wide becomes 9, giving an x offset of 11 in a
	 * 20-pixel box; the 8-pixel height becomes 4, giving a y offset of 16.
	 */
	private void drawChanceOverlay(class_332 context, class_327 textRenderer, String label, Bounds bounds) {
		float scale = 0.5f;
		int scaledWidth = class_3532.method_15386(textRenderer.method_1727(label) * scale);
		int scaledHeight = class_3532.method_15386(8.0f * scale);
		int x = bounds.x() + Math.max(0, bounds.width() - scaledWidth);
		int y = bounds.y() + Math.max(0, bounds.height() - scaledHeight);
		class_4587 matrices = context.method_51448();
		matrices.method_22903();
		// The z offset of 200 lifts the text above the item icon drawn earlier.
		matrices.method_46416(x, y, 200f);
		matrices.method_22905(scale, scale, 1f);
		context.method_51433(textRenderer, label, 0, 0, 0x4DFFFFFF, false);
		matrices.method_22909();
	}

	/**
	 * Connector segments are axis-aligned, so equal x values mean vertical; otherwise the segment
	 * runs horizontally at `startY`.
	 */
	private void drawSegment(class_332 context, int startX, int startY, int endX, int endY, int color, boolean dashed) {
		if (startX == endX) {
			drawVertical(context, startX, startY, endY, color, dashed);
		} else {
			drawHorizontal(context, startX, endX, startY, color, dashed);
		}
	}

	/**
	 * Runs from the source's bottom centre to the target's top centre. The horizontal run sits
	 * halfway down, but at least 3 pixels below the source. For example, a state bottom at 20 and
	 * a machine top at 28 give a `midY` of 24.
	 */
	private ConnectorLayout buildConnector(Bounds source, Bounds target, boolean secondary) {
		int startX = source.x() + source.width() / 2;
		int startY = source.bottom();
		int endX = target.x() + target.width() / 2;
		int endY = target.y();
		int midY = startY + Math.max(3, (endY - startY) / 2);
		return new ConnectorLayout(startX, startY, midY, endX, endY, secondary);
	}

	/**
	 * Both end pixels are included, hence the +1 on the far edge. Dashed lines are 2 pixels on and
	 * 3 off, and the last dash is clipped at the end point.
	 */
	private void drawHorizontal(class_332 context, int startX, int endX, int y, int color, boolean dashed) {
		int minX = Math.min(startX, endX);
		int maxX = Math.max(startX, endX);
		if (!dashed) {
			context.method_25294(minX, y, maxX + 1, y + 1, color);
			return;
		}
		for (int x = minX; x <= maxX; x += 5) {
			context.method_25294(x, y, Math.min(x + 2, maxX + 1), y + 1, color);
		}
	}

	private void drawVertical(class_332 context, int x, int startY, int endY, int color, boolean dashed) {
		int minY = Math.min(startY, endY);
		int maxY = Math.max(startY, endY);
		if (!dashed) {
			context.method_25294(x, minY, x + 1, maxY + 1, color);
			return;
		}
		for (int y = minY; y <= maxY; y += 5) {
			context.method_25294(x, y, x + 1, Math.min(y + 2, maxY + 1), color);
		}
	}

	private int contentToScreenX(int contentX) {
		return layout.viewportBounds().x() + contentX;
	}

	/**
	 * Content y maps to the screen by adding the viewport's top and subtracting the current
	 * scroll; x is never scrolled.
	 */
	private int contentToScreenY(int contentY) {
		return layout.viewportBounds().y() + contentY - scrollOffset;
	}

	private Bounds translateContentBounds(Bounds contentBounds) {
		return new Bounds(
				contentToScreenX(contentBounds.x()),
				contentToScreenY(contentBounds.y()),
				contentBounds.width(),
				contentBounds.height()
		);
	}

	/**
	 * Uses strict comparisons, so boxes that only share an edge do not intersect.
	 */
	private boolean intersects(Bounds a, Bounds b) {
		return a.x() < b.right() && a.right() > b.x() && a.y() < b.bottom() && a.bottom() > b.y();
	}

	private int viewportContentWidth(int viewportWidth) {
		// Floored at 1 so column counts and centring always see a positive width.
		return Math.max(1, viewportWidth - CONTENT_SIDE_PAD * 2 - SCROLLBAR_GAP - SCROLLBAR_WIDTH);
	}

	private static int viewportHeightFor(MaterialProcessingGraphResolver.ProcessingGraph graph, int width) {
		int totalContentHeight = estimateContentHeight(graph, width);
		return class_3532.method_15340(totalContentHeight, VIEWPORT_MIN_HEIGHT, VIEWPORT_MAX_HEIGHT);
	}

	/**
	 * Repeats `buildLayout`'s vertical arithmetic from a widget width alone. It reserves one final
	 * row even with no terminal states. For example, 7 terminals in 6 columns give 2 rows, or
	 * 2*20+6=46 pixels.
	 */
	private static int estimateContentHeight(MaterialProcessingGraphResolver.ProcessingGraph graph, int width) {
		int graphHeight = Math.max(
				NODE_BOX_SIZE,
				((graph.maxStateDepth() * 2) + 1) * NODE_BOX_SIZE + Math.max(0, graph.maxStateDepth() * 2) * ROW_GAP
		);
		int usableWidth = Math.max(1, width - OUTER_GAP * 2 - CONTENT_SIDE_PAD * 2 - SCROLLBAR_GAP - SCROLLBAR_WIDTH);
		int columns = finalColumnsFor(usableWidth);
		int finalRows = (int) Math.ceil(Math.max(1, graph.terminalStates().size()) / (double) columns);
		int finalHeight = finalRows * NODE_BOX_SIZE + Math.max(0, finalRows - 1) * FINAL_ICON_GAP;
		return graphHeight + VIEWPORT_GAP + (graph.truncatedStates().isEmpty() ? 0 : NOTE_HEIGHT + VIEWPORT_GAP)
				+ SECTION_GAP
				+ SECTION_LABEL_HEIGHT
				+ VIEWPORT_GAP
				+ finalHeight
				+ CONTENT_BOTTOM_PAD;
	}

	private static int estimateGraphWidth(OrderedGraph orderedGraph) {
		int maxNodes = 1;
		for (List<MaterialProcessingGraphResolver.ProcessingState> states : orderedGraph.stateRows().values()) {
			maxNodes = Math.max(maxNodes, states.size());
		}
		for (List<MaterialProcessingGraphResolver.MachineStep> machineSteps : orderedGraph.machineRows().values()) {
			maxNodes = Math.max(maxNodes, machineSteps.size());
		}
		return maxNodes * NODE_BOX_SIZE + Math.max(0, maxNodes - 1) * NODE_COLUMN_GAP;
	}

	private static int finalColumnsFor(int usableWidth) {
		// n icons need n*26-6 pixels, so adding one gap before dividing by 26 counts the icons
		// that fit. For example, usable width 100 gives 106/26=4 columns; the result is clamped to
		// 1..6.
		int columns = (usableWidth + FINAL_ICON_GAP) / (NODE_BOX_SIZE + FINAL_ICON_GAP);
		return Math.max(1, Math.min(FINAL_COLUMNS_CAP, columns));
	}

	/**
	 * The first line is the material and form name. Lines marking a final output or a side stream
	 * follow when those flags are set.
	 */
	private List<class_2561> buildStateTooltip(MaterialProcessingGraphResolver.ProcessingState state, boolean terminal, boolean secondary) {
		List<class_2561> tooltip = new ArrayList<>();
		tooltip.add(class_2561.method_43470(combinedStateName(state)));
		if (terminal) {
			tooltip.add(class_2561.method_43471("emi.nltst.material.processing.final_output"));
		}
		if (secondary) {
			tooltip.add(class_2561.method_43471("emi.nltst.material.processing.side_stream"));
		}
		return List.copyOf(tooltip);
	}

	/**
	 * Lists the machine's name, then "outputs: " with a summary of its output forms, then a note
	 * when extra inputs are required.
	 */
	private List<class_2561> buildMachineTooltip(MaterialProcessingGraphResolver.MachineStep machineStep, String fullName) {
		List<class_2561> tooltip = new ArrayList<>();
		tooltip.add(class_2561.method_43470(fullName));
		tooltip.add(class_2561.method_43470(class_2561.method_43471("emi.nltst.material.processing_outputs").getString() + ": " + summarizeOutputs(machineStep.outputs())));
		if (machineStep.requiresExtraInputs()) {
			tooltip.add(class_2561.method_43471("emi.nltst.material.processing.extra_inputs"));
		}
		return List.copyOf(tooltip);
	}

	/**
	 * Collects form names only, deduplicated in output order, so two outputs of the same form
	 * under different materials appear once.
	 */
	private String summarizeOutputs(List<MaterialProcessingGraphResolver.StateOutput> outputs) {
		Set<String> labels = new LinkedHashSet<>();
		for (MaterialProcessingGraphResolver.StateOutput output : outputs) {
			labels.add(formDisplayName(output.state().form()));
		}
		return String.join(", ", labels);
	}

	/**
	 * The start state is never secondary. Any other state is secondary only when it has inbound
	 * edges and every one of them is a secondary output; a state with no inbound edges is not.
	 */
	private boolean isSecondaryState(
			MaterialProcessingGraphResolver.ProcessingState state,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState
	) {
		if (graph.startState().equals(state)) {
			return false;
		}
		List<IncomingStateEdge> inbound = inboundByState.getOrDefault(state, List.of());
		return !inbound.isEmpty() && inbound.stream().allMatch(edge -> edge.output().secondary());
	}

	@Nullable
	private String chanceLabelForState(
			MaterialProcessingGraphResolver.ProcessingState state,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState
	) {
		// The start state never shows a chance label.
		if (graph.startState().equals(state)) {
			return null;
		}
		for (IncomingStateEdge edge : inboundByState.getOrDefault(state, List.of())) {
			// Chances of 0.999 and above count as certain. The first inbound edge below that
			// threshold supplies the label, and later edges are ignored.
			if (edge.output().chance() < 0.999) {
				return MaterialInspectorFormatter.percentage(edge.output().chance());
			}
		}
		return null;
	}

	/**
	 * An unregistered material gives an empty ingredient. The ORE form merges every ore
	 * manifestation type into one cycling ingredient; other forms resolve a single manifestation
	 * type, which may be absent.
	 */
	private EmiIngredient resolveStateIngredient(MaterialProcessingGraphResolver.ProcessingState state) {
		NltstMaterialRegistry.CompiledMaterial targetMaterial = NltstMaterialRegistry.get(state.materialId());
		if (targetMaterial == null) {
			return EmiStack.EMPTY;
		}
		List<EmiStack> stacks = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		if (state.form() == NltstMaterialRegistry.ProcessingForm.ORE) {
			for (NltstMaterialRegistry.ManifestationType type : NltstMaterialRegistry.oreManifestationTypes()) {
				addManifestationStack(stacks, seen, targetMaterial.manifestation(type));
			}
		} else {
			NltstMaterialRegistry.ManifestationType manifestationType = state.form().resolveManifestationType(targetMaterial);
			if (manifestationType != null) {
				addManifestationStack(stacks, seen, targetMaterial.manifestation(manifestationType));
			}
		}
		return stacks.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(stacks);
	}

	private void addManifestationStack(
			List<EmiStack> stacks,
			Set<String> seen,
			@Nullable NltstMaterialRegistry.CompiledManifestation manifestation
	) {
		// Manifestations missing their content or item are skipped silently.
		if (manifestation == null || manifestation.content() == null || manifestation.content().item() == null) {
			return;
		}
		String itemId = manifestation.content().registryId().toString();
		// Deduplicates by registry id, so several ore types backed by the same item add it once.
		if (!seen.add(itemId)) {
			return;
		}
		stacks.add(EmiStack.of(manifestation.content().item()));
	}

	private String combinedStateName(MaterialProcessingGraphResolver.ProcessingState state) {
		return materialDisplayName(state.materialId()) + " " + formDisplayName(state.form());
	}

	private String materialDisplayName(class_2960 materialId) {
		NltstMaterialRegistry.CompiledMaterial targetMaterial = NltstMaterialRegistry.get(materialId);
		// Falls back to a humanized id path when the material is not registered; `machineName`
		// below does the same for unknown machines.
		return targetMaterial == null
				? MaterialInspectorFormatter.humanizeToken(materialId.method_12832())
				: class_2561.method_43471(targetMaterial.translationKey()).getString();
	}

	private String formDisplayName(NltstMaterialRegistry.ProcessingForm form) {
		return MaterialInspectorFormatter.humanizeToken(form.serializedName());
	}

	private String machineName(String machineId) {
		GenericMachineBlockEntity.MachineDefinition definition = GenericMachineRegistry.getMachineDefinition(machineId);
		return definition == null
				? MaterialInspectorFormatter.humanizeToken(machineId)
				: class_2561.method_43471(definition.titleTranslationKey()).getString();
	}

	/**
	 * The same key breaks ties among next-row states in `orderGraph`, so final outputs and graph
	 * rows sort by the same string.
	 */
	private String stateSortKey(MaterialProcessingGraphResolver.ProcessingState state) {
		return state.materialId() + "|" + state.form().serializedName();
	}

	/**
	 * Groups states by depth and machine steps by source depth. It also records, for each output
	 * state, the steps feeding it in step order. Row 0 holds only the start state. Each later row
	 * is ordered from the row before it, so states deeper than `maxStateDepth` get no row.
	 */
	private static OrderedGraph orderGraph(MaterialProcessingGraphResolver.ProcessingGraph graph) {
		Map<Integer, List<MaterialProcessingGraphResolver.ProcessingState>> statesByDepth = new LinkedHashMap<>();
		for (Map.Entry<MaterialProcessingGraphResolver.ProcessingState, Integer> entry : graph.stateDepths().entrySet()) {
			statesByDepth.computeIfAbsent(entry.getValue(), ignored -> new ArrayList<>()).add(entry.getKey());
		}

		Map<Integer, List<MaterialProcessingGraphResolver.MachineStep>> machineByDepth = new LinkedHashMap<>();
		Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState = new LinkedHashMap<>();
		for (MaterialProcessingGraphResolver.MachineStep machineStep : graph.machineSteps()) {
			machineByDepth.computeIfAbsent(machineStep.sourceDepth(), ignored -> new ArrayList<>()).add(machineStep);
			for (MaterialProcessingGraphResolver.StateOutput output : machineStep.outputs()) {
				inboundByState.computeIfAbsent(output.state(), ignored -> new ArrayList<>())
						.add(new IncomingStateEdge(machineStep, output));
			}
		}

		Map<Integer, List<MaterialProcessingGraphResolver.ProcessingState>> orderedStates = new LinkedHashMap<>();
		Map<Integer, List<MaterialProcessingGraphResolver.MachineStep>> orderedMachines = new LinkedHashMap<>();
		// Depth-0 entries from `stateDepths` other than the start state are not placed in any row.
		orderedStates.put(0, List.of(graph.startState()));
		Map<MaterialProcessingGraphResolver.ProcessingState, Integer> stateOrder = new LinkedHashMap<>();
		stateOrder.put(graph.startState(), 0);

		for (int depth = 0; depth < graph.maxStateDepth(); depth++) {
			List<MaterialProcessingGraphResolver.MachineStep> machineRow = new ArrayList<>(machineByDepth.getOrDefault(depth, List.of()));
			// Copied into a variable that is never reassigned so the comparator lambda can capture
			// it, since `stateOrder` is replaced at the end of each pass.
			Map<MaterialProcessingGraphResolver.ProcessingState, Integer> sourceOrder = stateOrder;
			// Machines follow the position of their source state in the previous row; sources not
			// found go last. Ties break on machine id, then process id.
			machineRow.sort(java.util.Comparator.<MaterialProcessingGraphResolver.MachineStep>comparingInt(
					step -> sourceOrder.getOrDefault(step.sourceState(), Integer.MAX_VALUE)
			).thenComparing(MaterialProcessingGraphWidget::machineSortKey).thenComparing(MaterialProcessingGraphResolver.MachineStep::processId));
			orderedMachines.put(depth, List.copyOf(machineRow));

			Map<MaterialProcessingGraphResolver.MachineStep, Integer> machineOrder = new IdentityHashMap<>();
			for (int index = 0; index < machineRow.size(); index++) {
				machineOrder.put(machineRow.get(index), index);
			}

			List<MaterialProcessingGraphResolver.ProcessingState> nextStates = new ArrayList<>(statesByDepth.getOrDefault(depth + 1, List.of()));
			// Next-row states sit under the average position of the machines that feed them.
			// States with equal scores fall back to "materialId|form" order.
			nextStates.sort(java.util.Comparator
					.<MaterialProcessingGraphResolver.ProcessingState>comparingDouble(state -> inboundScore(state, inboundByState, machineOrder))
					.thenComparing(state -> state.materialId() + "|" + state.form().serializedName()));
			orderedStates.put(depth + 1, List.copyOf(nextStates));

			stateOrder = new LinkedHashMap<>();
			for (int index = 0; index < nextStates.size(); index++) {
				stateOrder.put(nextStates.get(index), index);
			}
		}

		return new OrderedGraph(
				java.util.Collections.unmodifiableMap(orderedStates),
				java.util.Collections.unmodifiableMap(orderedMachines),
				java.util.Collections.unmodifiableMap(inboundByState)
		);
	}

	/**
	 * Averages machineIndex*10 + outputOrder, plus 0.35 for secondary outputs, over a state's
	 * inbound edges. For example, an edge from machine 1 as secondary output 2 scores
	 * 10+2+0.35=12.35. Machines outside this row count as a very large index, and states with no
	 * inbound edges score `Double.MAX_VALUE`, pushing both to the end.
	 */
	private static double inboundScore(
			MaterialProcessingGraphResolver.ProcessingState state,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState,
			Map<MaterialProcessingGraphResolver.MachineStep, Integer> machineOrder
	) {
		List<IncomingStateEdge> inbound = inboundByState.getOrDefault(state, List.of());
		if (inbound.isEmpty()) {
			return Double.MAX_VALUE;
		}
		double total = 0.0;
		for (IncomingStateEdge edge : inbound) {
			int machineIndex = machineOrder.getOrDefault(edge.machineStep(), Integer.MAX_VALUE / 4);
			total += machineIndex * 10.0 + edge.output().outputOrder() + (edge.output().secondary() ? 0.35 : 0.0);
		}
		return total / inbound.size();
	}

	private static String machineSortKey(MaterialProcessingGraphResolver.MachineStep machineStep) {
		return machineStep.machineId();
	}

	/**
	 * Wraps each text line as its own tooltip component, keeping line order.
	 */
	private List<class_5684> tooltipFromTexts(List<class_2561> lines) {
		List<class_5684> tooltip = new ArrayList<>(lines.size());
		for (class_2561 line : lines) {
			tooltip.add(class_5684.method_32662(line.method_30937()));
		}
		return tooltip;
	}

	/**
	 * Header and viewport bounds are screen coordinates. All node, connector, hover-zone and y
	 * values are content coordinates that shift with scrolling.
	 */
	@Environment(EnvType.CLIENT)
	private record Layout(
			Bounds headerBounds,
			Bounds viewportBounds,
			int contentHeight,
			int graphHeight,
			int noteY,
			int finalLabelY,
			List<NodeLayout> graphNodes,
			List<NodeLayout> finalOutputs,
			List<ConnectorLayout> connectors,
			List<HoverZone> hoverZones,
			int maxScroll
	) {
	}

	/**
	 * Rows are keyed by depth. The inbound map gives, for each state, every machine output that
	 * produces it.
	 */
	@Environment(EnvType.CLIENT)
	private record OrderedGraph(
			Map<Integer, List<MaterialProcessingGraphResolver.ProcessingState>> stateRows,
			Map<Integer, List<MaterialProcessingGraphResolver.MachineStep>> machineRows,
			Map<MaterialProcessingGraphResolver.ProcessingState, List<IncomingStateEdge>> inboundByState
	) {
	}

	/**
	 * One machine step paired with one of its outputs, as seen from the receiving state.
	 */
	@Environment(EnvType.CLIENT)
	private record IncomingStateEdge(
			MaterialProcessingGraphResolver.MachineStep machineStep,
			MaterialProcessingGraphResolver.StateOutput output
	) {
	}

	/**
	 * The flags drive drawing: `machine` suppresses the outline, `secondary` greys it, and
	 * `extraInputs` adds the "+". A null `chanceLabel` means no overlay.
	 */
	@Environment(EnvType.CLIENT)
	private record NodeLayout(
			Bounds contentBounds,
			EmiIngredient ingredient,
			boolean machine,
			boolean secondary,
			boolean terminal,
			boolean extraInputs,
			@Nullable String chanceLabel,
			List<class_2561> tooltip
	) {
	}

	@Environment(EnvType.CLIENT)
	private record ConnectorLayout(
			int startX,
			int startY,
			int midY,
			int endX,
			int endY,
			boolean secondary
	) {
	}

	@Environment(EnvType.CLIENT)
	private record HoverZone(
			Bounds contentBounds,
			List<class_2561> tooltip
	) {
	}
}
