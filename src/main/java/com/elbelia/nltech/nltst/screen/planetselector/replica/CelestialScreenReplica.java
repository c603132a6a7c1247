/*
 * Draws a top-down orbit map of five fixed bodies and lets the user pick one by clicking, pan by
 * dragging, zoom by scrolling and fold the sidebar with Tab. Input handlers only move the target
 * pan and zoom values. The update method eases the live values toward those targets. Each render
 * refreshes the caches, recomputes body screen positions from the update counter, and draws the
 * backdrop, zone bands, orbits, sun and bodies in that order before the base class draws its own
 * children. Stars are cached per screen size and orbit polylines per rounded zoom, both as offsets
 * from the current map centre, so panning alone never forces a rebuild.
 */
package com.elbelia.nltech.nltst.screen.planetselector.replica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Shared celestial screen foundation: a pannable, zoomable orbit map with a
 * collapsible sidebar and selectable bodies.
 */
@Environment(EnvType.CLIENT)
public class CelestialScreenReplica extends class_437 {
    /**
     * Fraction of the remaining gap closed per update; zoom easing from 1.0 toward 1.8 becomes 1.0
     * + 0.18 * 0.8 = 1.144 after one step.
     */
    private static final float VIEW_LERP = 0.18f;
    /**
     * Scroll bounds applied to targetZoom only; the targets set by zoomToBody (1.80) and
     * clearSelection (1.0) already fall inside this range.
     */
    private static final float MIN_ZOOM = 0.65f;
    private static final float MAX_ZOOM = 2.20f;

    /**
     * Wanted on-screen length in pixels of one orbit segment; buildOrbitPolyline divides the
     * circumference by it to choose a step count.
     */
    private static final int ORBIT_CACHE_STEP = 18;
    /**
     * Zoom is quantised to 1/32 steps for the orbit cache key, so changes smaller than that reuse
     * the cached polylines.
     */
    private static final int ORBIT_CACHE_GRANULARITY = 32;
    private static final int STAR_COUNT = 72;

    /**
     * UNSELECTED until selectBody succeeds; zoomToBody moves a selection to ZOOMED and
     * clearSelection returns to UNSELECTED.
     */
    @Environment(EnvType.CLIENT)
    protected enum SelectionState {
        UNSELECTED,
        SELECTED,
        ZOOMED
    }

    /**
     * Here it only chooses the catalog colour in catalogColorFor; nothing in this class blocks
     * selecting a LOCKED body.
     */
    @Environment(EnvType.CLIENT)
    protected enum AccessState {
        ACCESSIBLE,
        LOCKED,
        NEUTRAL
    }

    /**
     * orbitRadius is the unzoomed horizontal semi-axis in pixels, speed scales how fast the angle
     * advances, phase is the starting angle in radians, and color is ARGB whose RGB is reused for
     * the orbit line.
     */
    @Environment(EnvType.CLIENT)
    protected static final class CelestialBodyVisual {
        private final String name;
        private final float orbitRadius;
        private final int color;
        private final float speed;
        private final float phase;
        private final AccessState accessState;

        private CelestialBodyVisual(
                String name,
                float orbitRadius,
                int color,
                float speed,
                float phase,
            AccessState accessState
        ) {
            this.name = name;
            this.orbitRadius = orbitRadius;
            this.color = color;
            this.speed = speed;
            this.phase = phase;
            this.accessState = accessState;
        }

        public String name() {
            return this.name;
        }

        public AccessState accessState() {
            return this.accessState;
        }
    }

    /**
     * Filled once by buildBodies; a list index is the body id used by selectedBody, hoveredBody,
     * the screen-position arrays and orbitCache.
     */
    private final List<CelestialBodyVisual> bodies = new ArrayList<>();

    protected SelectionState selectionState = SelectionState.UNSELECTED;
    /**
     * zoom and panX/panY are the eased values used for drawing, while the target fields are what
     * input changes.
     */
    protected float zoom = 1.0f;
    protected float targetZoom = 1.0f;
    /**
     * Counts updates since the last successful selectBody and only advances while something is
     * selected or zoomed.
     */
    protected float ticksSinceSelection = 0.0f;
    /**
     * Drives orbital motion and star drift; selection never resets it.
     */
    protected float ticksSinceMenuOpen = 0.0f;

    protected float panX = 0.0f;
    protected float panY = 0.0f;
    protected float targetPanX = 0.0f;
    protected float targetPanY = 0.0f;
    protected boolean mouseDragging = false;
    protected boolean sidebarCollapsed = false;

    /**
     * -1 means none; any other value indexes bodies.
     */
    protected int selectedBody = -1;
    protected int hoveredBody = -1;

    /**
     * Screen positions from the last updateBodyPositions; they start empty and are grown by
     * ensureBodyCapacity before any read.
     */
    private float[] bodyScreenX = new float[0];
    private float[] bodyScreenY = new float[0];

    private final int[] starX = new int[STAR_COUNT];
    private final int[] starY = new int[STAR_COUNT];
    private final int[] starAlpha = new int[STAR_COUNT];

    /**
     * Screen size the star arrays were built for; -1 guarantees a build on the first render.
     */
    private int cachedW = -1;
    private int cachedH = -1;
    /**
     * Quantised zoom the cached loops were built at; MIN_VALUE never equals a real key, so the
     * first render builds them.
     */
    private int orbitCacheZoomKey = Integer.MIN_VALUE;
    private final List<OrbitPolyline> orbitCache = new ArrayList<>();
    private final List<RingBandCache> ringBandCache = new ArrayList<>();

    /**
     * Closed loop of integer offsets from the map centre; the last point repeats the first.
     */
    @Environment(EnvType.CLIENT)
    private static final class OrbitPolyline {
        private final int[] x;
        private final int[] y;

        private OrbitPolyline(int[] x, int[] y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A zone band drawn as one thick loop along the middle of its inner and outer radii.
     */
    @Environment(EnvType.CLIENT)
    private static final class RingBandCache {
        private final OrbitPolyline orbit;
        private final int color;
        private final int thickness;

        private RingBandCache(OrbitPolyline orbit, int color, int thickness) {
            this.orbit = orbit;
            this.color = color;
            this.thickness = thickness;
        }
    }

    protected CelestialScreenReplica(class_2561 title) {
        super(title);
    }

    /**
     * Builds the body list and sizes the position arrays so a click arriving before the first
     * render can still be hit-tested.
     */
    @Override
    protected void method_25426() {
        this.buildBodies();
        this.ensureBodyCapacity();
    }

    /**
     * Besides counting updates, eases zoom and pan toward their targets; renders between updates
     * reuse these values unchanged.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        this.ticksSinceMenuOpen += 1.0f;
        this.zoom = class_3532.method_16439(VIEW_LERP, this.zoom, this.targetZoom);
        this.panX = class_3532.method_16439(VIEW_LERP, this.panX, this.targetPanX);
        this.panY = class_3532.method_16439(VIEW_LERP, this.panY, this.targetPanY);
        if (this.selectionState != SelectionState.UNSELECTED) {
            this.ticksSinceSelection += 1.0f;
        }
    }

    /**
     * Guarded so calling init again does not append duplicate bodies.
     */
    private void buildBodies() {
        if (!this.bodies.isEmpty()) {
            return;
        }

        this.bodies.add(new CelestialBodyVisual("Mercury", 84.0f, 0xFFE6E6E6, 2.0f, 0.1f, AccessState.ACCESSIBLE));
        this.bodies.add(new CelestialBodyVisual("Venus", 118.0f, 0xFFFFE47A, 1.6f, 1.6f, AccessState.ACCESSIBLE));
        this.bodies.add(new CelestialBodyVisual("Earth", 156.0f, 0xFF6CC8FF, 1.2f, 0.6f, AccessState.ACCESSIBLE));
        this.bodies.add(new CelestialBodyVisual("Mars", 196.0f, 0xFFFF7171, 0.95f, 2.2f, AccessState.NEUTRAL));
        this.bodies.add(new CelestialBodyVisual("Jupiter", 248.0f, 0xFFFF4A4A, 0.70f, 1.15f, AccessState.LOCKED));
    }

    /**
     * Returns the live list itself, so callers index it with the same ids as selectedBody.
     */
    protected List<CelestialBodyVisual> getBodies() {
        return this.bodies;
    }

    /**
     * Out-of-range indices are ignored and keep the previous selection; a valid one restarts
     * ticksSinceSelection.
     */
    protected void selectBody(int bodyIndex) {
        if (bodyIndex < 0 || bodyIndex >= this.bodies.size()) {
            return;
        }
        this.selectedBody = bodyIndex;
        this.selectionState = SelectionState.SELECTED;
        this.ticksSinceSelection = 0.0f;
    }

    /**
     * Needs a selection; only the zoom target moves, so the view eases in over later updates and
     * pan stays where it is.
     */
    protected void zoomToBody() {
        if (this.selectedBody < 0) {
            return;
        }
        this.selectionState = SelectionState.ZOOMED;
        this.targetZoom = 1.80f;
    }

    /**
     * Resets the zoom target to 1.0 but leaves pan and ticksSinceSelection as they are.
     */
    protected void clearSelection() {
        this.selectedBody = -1;
        this.selectionState = SelectionState.UNSELECTED;
        this.targetZoom = 1.0f;
    }

    protected String selectedBodyName() {
        if (this.selectedBody < 0 || this.selectedBody >= this.bodies.size()) {
            return "None";
        }
        return this.bodies.get(this.selectedBody).name;
    }

    protected int catalogColorFor(CelestialBodyVisual body) {
        return switch (body.accessState()) {
            case ACCESSIBLE -> 0xFF48FF7E;
            case LOCKED     -> 0xFFFF4E4E;
            case NEUTRAL    -> 0xFF43A8FF;
        };
    }

    /**
     * Collapsed it is a fixed 28 px strip; expanded it is a quarter of the width capped at 156,
     * e.g. 100 at width 400 and 156 at width 800.
     */
    protected int sidebarWidth() {
        return this.sidebarCollapsed ? 28 : Math.min(156, this.field_22789 / 4);
    }

    /**
     * Centre of the area right of the sidebar plus an 8 px gap, then shifted by live pan: width
     * 400 expanded gives mapLeft 108, mapWidth 292 and centre 254 before pan.
     */
    protected int mapCenterX() {
        int mapLeft = this.sidebarWidth() + 8;
        int mapWidth = this.field_22789 - mapLeft;
        return mapLeft + (mapWidth / 2) + Math.round(this.panX);
    }

    protected int mapCenterY() {
        return (this.field_22790 / 2) + Math.round(this.panY);
    }

    /**
     * Vertical squash shared by body positions and cached loops so circles read as tilted
     * ellipses.
     */
    protected float orbitYScale() {
        return 0.62f;
    }

    /**
     * Extra vertical offset peaking at 10 px times zoom, added in both updateBodyPositions and
     * buildOrbitPolyline so bodies stay on their drawn loops.
     */
    protected float orbitPerspectiveShift(float angle) {
        return class_3532.method_15374(angle) * 10.0f * this.zoom;
    }

    /**
     * Only x is tested, so the top and bottom bars still count as map area.
     */
    protected boolean inMapArea(double mouseX) {
        return mouseX >= this.sidebarWidth();
    }

    /**
     * Positions are recomputed first because bodies may have moved since the last render. A hit
     * body is selected and the click is consumed; otherwise a left click in the map starts a drag
     * and still reaches the base class.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && this.inMapArea(mouseX)) {
            this.updateBodyPositions();
            int clicked = this.getBodyAt(mouseX, mouseY);
            if (clicked >= 0) {
                this.selectBody(clicked);
                return true;
            }
            this.mouseDragging = true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Ends a drag on any left release, wherever the pointer is.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            this.mouseDragging = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Drag deltas move only the target pan, kept within ±120 horizontally and ±80 vertically; the
     * live pan catches up through the update easing.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.mouseDragging && button == 0) {
            this.targetPanX = class_3532.method_15363(this.targetPanX + (float) deltaX, -120.0f, 120.0f);
            this.targetPanY = class_3532.method_15363(this.targetPanY + (float) deltaY, -80.0f, 80.0f);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Each scroll unit changes the zoom target by 0.08 within MIN_ZOOM..MAX_ZOOM regardless of
     * pointer position, and the event is always consumed.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        this.targetZoom = class_3532.method_15363(this.targetZoom + ((float) amount * 0.08f), MIN_ZOOM, MAX_ZOOM);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Toggle the sidebar while keeping the map centre where it was on screen.
            int oldCenter = this.mapCenterX();
            this.sidebarCollapsed = !this.sidebarCollapsed;
            int newCenter = this.mapCenterX();
            // At width 400 the expanded centre is 254 and the collapsed one is 36 + 364 / 2 = 218,
            // so 36 is added to pan; shifting both live and target pan keeps the easing from
            // sliding the map back.
            float compensation = oldCenter - newCenter;
            this.panX += compensation;
            this.targetPanX += compensation;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Grows the position arrays to the body count and never shrinks them; once sized this returns
     * at once.
     */
    private void ensureBodyCapacity() {
        int size = this.bodies.size();
        if (this.bodyScreenX.length >= size) {
            return;
        }
        this.bodyScreenX = Arrays.copyOf(this.bodyScreenX, size);
        this.bodyScreenY = Arrays.copyOf(this.bodyScreenY, size);
    }

    /**
     * Hit radius is 6 px around the last computed positions; where bodies overlap, the lower index
     * wins because the first match returns.
     */
    private int getBodyAt(double mouseX, double mouseY) {
        for (int i = 0; i < this.bodies.size(); ++i) {
            float radius = 6.0f;
            double dx = mouseX - this.bodyScreenX[i];
            double dy = mouseY - this.bodyScreenY[i];
            if ((dx * dx) + (dy * dy) <= radius * radius) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Angle t = ticksSinceMenuOpen * 0.010 * speed + phase, e.g. Mercury after 100 updates is 100
     * * 0.01 * 2 + 0.1 = 2.1 rad; x uses cos with the zoomed radius, y uses sin with the squashed
     * radius plus the perspective shift.
     */
    private void updateBodyPositions() {
        int cx = this.mapCenterX();
        int cy = this.mapCenterY();
        for (int i = 0; i < this.bodies.size(); ++i) {
            CelestialBodyVisual body = this.bodies.get(i);
            float t = this.ticksSinceMenuOpen * 0.010f * body.speed + body.phase;
            float rx = body.orbitRadius * this.zoom;
            float ry = rx * this.orbitYScale();
            this.bodyScreenX[i] = cx + class_3532.method_15362(t) * rx;
            this.bodyScreenY[i] = cy + class_3532.method_15374(t) * ry + this.orbitPerspectiveShift(t);
        }
    }

    /**
     * Stars depend on their index and the screen size alone, so the same size always yields the
     * same sky; rebuilt only when width or height changes.
     */
    private void ensureBackdropCache() {
        if (this.cachedW == this.field_22789 && this.cachedH == this.field_22790) {
            return;
        }

        this.cachedW = this.field_22789;
        this.cachedH = this.field_22790;
        for (int i = 0; i < STAR_COUNT; ++i) {
            int seed = i * 31 + 17;
            this.starX[i] = Math.floorMod((seed * 97) + (i * 11), Math.max(1, this.field_22789));
            this.starY[i] = Math.floorMod((seed * 53) + (i * 23), Math.max(1, this.field_22790));
            // Alpha base runs from 40 to 99; index 0 has seed 17 and gets 40 + 323 mod 60 = 63,
            // which drawBackdrop later divides by 3.
            this.starAlpha[i] = 40 + Math.floorMod(seed * 19, 60);
        }
    }

    /**
     * Rebuilds when the quantised zoom changes or the cached counts stop matching the bodies or
     * the three bands; zoom 1.144 gives key round(36.608) = 37. The zoom-dependent perspective
     * shift is baked into the points at build time.
     */
    private void ensureOrbitCache() {
        int zoomKey = Math.round(this.zoom * ORBIT_CACHE_GRANULARITY);
        if (zoomKey == this.orbitCacheZoomKey && this.orbitCache.size() == this.bodies.size() && this.ringBandCache.size() == 3) {
            return;
        }

        this.orbitCacheZoomKey = zoomKey;
        this.orbitCache.clear();
        for (CelestialBodyVisual body : this.bodies) {
            int rx = Math.round(body.orbitRadius * this.zoom);
            int ry = Math.round(rx * this.orbitYScale());
            this.orbitCache.add(this.buildOrbitPolyline(rx, ry, 30));
        }

        this.ringBandCache.clear();
        int ringColor = 0x1A3D86C8;
        this.cacheRingBand(176, 202, ringColor);
        this.cacheRingBand(136, 165, ringColor);
        this.cacheRingBand(220, 262, ringColor);
    }

    /**
     * At zoom 1.0 the 176..202 band gives middle 189, thickness max(1, 26 / 10) = 2 and a vertical
     * radius of round(189 * 0.62) = 117.
     */
    private void cacheRingBand(int innerRadiusBase, int outerRadiusBase, int color) {
        int innerRadius = Math.round(innerRadiusBase * this.zoom);
        int outerRadius = Math.round(outerRadiusBase * this.zoom);
        int middle = (innerRadius + outerRadius) / 2;
        int thickness = Math.max(1, (outerRadius - innerRadius) / 10);
        OrbitPolyline orbit = this.buildOrbitPolyline(middle, Math.round(middle * this.orbitYScale()), 36);
        this.ringBandCache.add(new RingBandCache(orbit, color, thickness));
    }

    /**
     * Steps aim for ORBIT_CACHE_STEP px per segment, clamped to minSteps..120. Earth at zoom 1
     * (radii 156 and 97) has a circumference of about 795, so it gets 44 steps and 45 points, the
     * last equal to the first.
     */
    private OrbitPolyline buildOrbitPolyline(int radiusX, int radiusY, int minSteps) {
        float avgRadius = (radiusX + radiusY) * 0.5f;
        float circumference = (float) (Math.PI * 2.0 * avgRadius);
        int steps = class_3532.method_15340(Math.round(circumference / ORBIT_CACHE_STEP), minSteps, 120);

        int[] px = new int[steps + 1];
        int[] py = new int[steps + 1];
        for (int i = 0; i <= steps; ++i) {
            float angle = (float) (Math.PI * 2.0 * i / steps);
            px[i] = Math.round(class_3532.method_15362(angle) * radiusX);
            py[i] = Math.round(class_3532.method_15374(angle) * radiusY + this.orbitPerspectiveShift(angle));
        }
        return new OrbitPolyline(px, py);
    }

    /**
     * Offsets are added to the given centre here, so one cached loop serves any pan.
     */
    private void drawCachedOrbit(class_332 context, int cx, int cy, OrbitPolyline orbit, int color, int thickness) {
        for (int i = 1; i < orbit.x.length; ++i) {
            this.drawLineSegment(context, cx + orbit.x[i - 1], cy + orbit.y[i - 1], cx + orbit.x[i], cy + orbit.y[i], color, thickness);
        }
    }

    /**
     * Stamps one square per pixel along the longer axis. half is at least 1, so thickness below 4
     * gives 3 by 3 stamps, and a zero-length segment becomes a single stamp.
     */
    private void drawLineSegment(class_332 context, int x0, int y0, int x1, int y1, int color, int thickness) {
        float dx = (float) (x1 - x0);
        float dy = (float) (y1 - y0);
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        int half = Math.max(1, thickness / 2);
        if (steps == 0) {
            context.method_25294(x0 - half, y0 - half, x0 + half + 1, y0 + half + 1, color);
            return;
        }

        for (int i = 0; i <= steps; ++i) {
            float t = (float) i / (float) steps;
            int x = Math.round((float) x0 + dx * t);
            int y = Math.round((float) y0 + dy * t);
            context.method_25294(x - half, y - half, x + half + 1, y + half + 1, color);
        }
    }

    /**
     * Cache and position updates must precede drawing because hover, orbits and bodies read them,
     * and hover is cleared over the sidebar. Later draw calls paint over earlier ones, which sets
     * the layering.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.ensureBodyCapacity();
        this.ensureBackdropCache();
        this.ensureOrbitCache();
        this.updateBodyPositions();
        this.hoveredBody = this.inMapArea(mouseX) ? this.getBodyAt(mouseX, mouseY) : -1;

        this.drawBackdrop(context);
        this.drawZoneBands(context);
        this.drawOrbits(context);
        this.drawSun(context);
        this.drawBodies(context);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * The chrome panels come last so grid lines and stars never show over the sidebar or the bars.
     */
    private void drawBackdrop(class_332 context) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000102);

        int mapLeft = this.sidebarWidth() + 2;
        int mapWidth = this.field_22789 - mapLeft;
        int majorStep = 28;
        // The grid moves at 35% of pan, wrapped into one 28 px cell; lines start one cell early so
        // an offset never leaves a bare edge.
        int xOffset = Math.floorMod(Math.round(this.panX * 0.35f), majorStep);
        int yOffset = Math.floorMod(Math.round(this.panY * 0.35f), majorStep);

        int gridColor = 0x152483C8;
        for (int x = mapLeft - majorStep + xOffset; x < this.field_22789 + majorStep; x += majorStep) {
            context.method_25294(x, 0, x + 1, this.field_22790, gridColor);
        }
        for (int y = -majorStep + yOffset; y < this.field_22790 + majorStep; y += majorStep) {
            context.method_25294(mapLeft, y, this.field_22789, y + 1, gridColor);
        }

        int diagColor = 0x101B6AA6;
        int diagStep = majorStep * 2;
        int diagShift = Math.floorMod(Math.round((this.panX + this.panY) * 0.20f), diagStep);
        // Starting one screen height to the left also draws the 45-degree lines that enter through
        // the left edge.
        for (int start = -this.field_22790 + diagShift; start < this.field_22789; start += diagStep) {
            this.drawLineSegment(context, mapLeft + start, 0, mapLeft + start + this.field_22790, this.field_22790, diagColor, 1);
        }

        for (int i = 0; i < STAR_COUNT; ++i) {
            // Downward drift grows 0.04 to 0.07 px per update, depending on index mod 4, and wraps
            // at the screen height.
            int drift = Math.floorMod(Math.round(this.ticksSinceMenuOpen * (0.04f + (i % 4) * 0.01f)), Math.max(1, this.field_22790));
            // x is folded into the map width so no star lands on the sidebar.
            int x = mapLeft + Math.floorMod(this.starX[i], Math.max(1, mapWidth));
            int y = (this.starY[i] + drift) % Math.max(1, this.field_22790);
            int color = ((this.starAlpha[i] / 3) << 24) | 0x88B8E8;
            context.method_25294(x, y, x + 1, y + 1, color);
        }

        // Translucent sidebar panel, 22 px top bar and 30 px bottom bar cover the layers beneath,
        // followed by a 1 px divider at mapLeft.
        context.method_25294(0, 0, this.sidebarWidth(), this.field_22790, 0xF010141C);
        context.method_25294(0, 0, this.field_22789, 22, 0xF0141B2A);
        context.method_25294(0, this.field_22790 - 30, this.field_22789, this.field_22790, 0xE0111823);
        context.method_25294(mapLeft, 0, mapLeft + 1, this.field_22790, 0xCC2EA2FF);
    }

    private void drawZoneBands(class_332 context) {
        int cx = this.mapCenterX();
        int cy = this.mapCenterY();
        for (RingBandCache band : this.ringBandCache) {
            this.drawCachedOrbit(context, cx, cy, band.orbit, band.color, band.thickness);
        }
    }

    /**
     * A 7 by 7 core inside a 13 by 13 outline built from four 1 px edges.
     */
    private void drawSun(class_332 context) {
        int cx = this.mapCenterX();
        int cy = this.mapCenterY();
        int core = 3;
        int frame = 6;

        context.method_25294(cx - core, cy - core, cx + core + 1, cy + core + 1, 0xFFFFE26A);
        context.method_25294(cx - frame, cy - frame, cx + frame + 1, cy - frame + 1, 0xFFA5D7FF);
        context.method_25294(cx - frame, cy + frame, cx + frame + 1, cy + frame + 1, 0xFFA5D7FF);
        context.method_25294(cx - frame, cy - frame, cx - frame + 1, cy + frame + 1, 0xFFA5D7FF);
        context.method_25294(cx + frame, cy - frame, cx + frame + 1, cy + frame + 1, 0xFFA5D7FF);
    }

    /**
     * Selected orbits use alpha 0xD0 and thickness 2, hovered ones 0xB5, the rest 0x8A, all
     * keeping the body's RGB; orbitCache has one entry per body because render calls
     * ensureOrbitCache first.
     */
    private void drawOrbits(class_332 context) {
        int cx = this.mapCenterX();
        int cy = this.mapCenterY();
        for (int i = 0; i < this.bodies.size(); ++i) {
            int bodyColor = this.bodies.get(i).color;
            int alpha = i == this.selectedBody ? 0xD0 : i == this.hoveredBody ? 0xB5 : 0x8A;
            int color = (alpha << 24) | (bodyColor & 0x00FFFFFF);
            int thickness = i == this.selectedBody ? 2 : 1;
            this.drawCachedOrbit(context, cx, cy, this.orbitCache.get(i), color, thickness);
        }
    }

    /**
     * The hovered name is centred on the map centre at y 8, inside the top bar.
     */
    private void drawBodies(class_332 context) {
        for (int i = 0; i < this.bodies.size(); ++i) {
            CelestialBodyVisual body = this.bodies.get(i);
            this.drawBody(context, Math.round(this.bodyScreenX[i]), Math.round(this.bodyScreenY[i]), body.color, i == this.hoveredBody, i == this.selectedBody);
        }

        if (this.hoveredBody >= 0) {
            String name = this.bodies.get(this.hoveredBody).name;
            context.method_27534(this.field_22793, class_2561.method_43470("Target: " + name), this.mapCenterX(), 8, 0xFFFFFFFF);
        }
    }

    /**
     * Selected bodies get a 7 by 7 core in an 11 by 11 frame, while hover only enlarges the frame;
     * the core is filled last so the frame never covers it.
     */
    private void drawBody(class_332 context, int x, int y, int color, boolean hovered, boolean selected) {
        int core = selected ? 3 : 2;
        int outline = hovered || selected ? 5 : 4;
        int frameColor = selected ? 0xFFFFFF66 : hovered ? 0xFF75D6FF : 0xFF2DA0FF;

        context.method_25294(x - outline, y - outline, x + outline + 1, y - outline + 1, frameColor);
        context.method_25294(x - outline, y + outline, x + outline + 1, y + outline + 1, frameColor);
        context.method_25294(x - outline, y - outline, x - outline + 1, y + outline + 1, frameColor);
        context.method_25294(x + outline, y - outline, x + outline + 1, y + outline + 1, frameColor);
        context.method_25294(x - core, y - core, x + core + 1, y + core + 1, color);
    }
}
