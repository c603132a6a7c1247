/*
 * Sets up the client side of the mod at startup: screen factories, fluid and item tint rendering,
 * item tooltips, a timed sieve minigame, and receivers for server packets. Each packet receiver
 * reads its payload on the networking thread and then passes the decoded values to client.execute,
 * so screens, hologram previews and minigame state are only touched on the client thread. The
 * sieve minigame keeps its state in three static fields. They are shared by the session-start
 * receiver, an end-of-tick callback that samples the space key, and a HUD callback that draws the
 * bar. All tooltip text comes from one callback that appends resource, material, container and
 * energy lines in that order.
 */
package com.elbelia.nltech.nltst.client;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeText;
import com.elbelia.nltech.nltst.material.CrushingShardItem;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.oil.DeepSoilAnalyzerResult;
import com.elbelia.nltech.nltst.oil.OilSurveyMapSnapshot;
import com.elbelia.nltech.nltst.screen.DeepSoilAnalyzerScreen;
import com.elbelia.nltech.nltst.screen.DynamicEnergyAnalyzerScreen;
import com.elbelia.nltech.nltst.screen.DynamicEnergyGradeReferenceScreen;
import com.elbelia.nltech.nltst.screen.GenericMachineScreen;
import com.elbelia.nltech.nltst.screen.OilSurveyMapScreen;
import com.elbelia.nltech.nltst.screen.PrimitiveOilPumpScreen;
import com.elbelia.nltech.nltst.screen.ResourceProvinceDebugScannerScreen;
import com.elbelia.nltech.nltst.screen.RocketFuelControllerScreen;
import com.elbelia.nltech.nltst.screen.RocketLaunchingStationControllerScreen;
import com.elbelia.nltech.nltst.screen.planetselector.PlanetSelectorScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.fabricmc.fabric.api.client.render.fluid.v1.SimpleFluidRenderHandler;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2477;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3929;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class NltstClient implements ClientModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("nltst-client");
	/**
	 * Registry keys built from the ids nltst:moon and nltst:test; only these two dimensions get
	 * the empty cloud renderers registered below.
	 */
	private static final class_5321<class_1937> MOON_WORLD_KEY = class_5321.method_29179(class_7924.field_41223, new class_2960("nltst", "moon"));
	private static final class_5321<class_1937> TEST_WORLD_KEY = class_5321.method_29179(class_7924.field_41223, new class_2960("nltst", "test"));

	/**
	 * Id of the running sieve session, or -1 when none is running; the tick and HUD callbacks both
	 * treat any negative value as inactive.
	 */
	private static long activeSieveSessionId = -1L;
	/**
	 * Wall-clock time at which the current session began; the step that is shown and sent is
	 * derived from the time elapsed since then.
	 */
	private static long sieveStartTimeMs = 0L;
	/**
	 * Space key state from the previous tick, so a result is sent only on the tick the key goes
	 * from up to down, not on every tick it is held.
	 */
	private static boolean lastSpacePressed;

	@Override
	public void onInitializeClient() {
		LOGGER.info("NLTST client initialized");
		// Binds the generic machine screen handler type to its screen constructor before the other
		// client hooks are registered.
		class_3929.method_17542(Nltst.GENERIC_MACHINE_SCREEN_HANDLER, GenericMachineScreen::new);
		registerMaterialRendering();
		registerContainerTooltips();
		registerSieveMinigame();
		MultiblockHologramRenderer.init();

		// Empty cloud renderers: no clouds in these dimensions.
		DimensionRenderingRegistry.registerCloudRenderer(MOON_WORLD_KEY, (WorldRenderContext context) -> {
		});
		DimensionRenderingRegistry.registerCloudRenderer(TEST_WORLD_KEY, (WorldRenderContext context) -> {
		});

		// Open the Test Terminal planet selector screen when the server signals.
		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_TEST_TERMINAL,
				(client, handler, buf, responseSender) -> {
					// client.execute moves screen creation onto the client thread, because packet
					// receivers run on the networking thread.
					client.execute(() -> class_310.method_1551().method_1507(new PlanetSelectorScreen()));
				});

		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_ROCKET_FUEL_CONTROLLER,
				(client, handler, buf, responseSender) -> {
					// The position is read before client.execute because the packet buffer is only
					// valid while the handler runs; the deferred lambda captures the decoded value
					// instead.
					class_2338 pos = buf.method_10811();
					client.execute(() -> class_310.method_1551().method_1507(new RocketFuelControllerScreen(pos)));
				});

		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_ROCKET_LAUNCH_CONTROLLER,
				(client, handler, buf, responseSender) -> {
					class_2338 pos = buf.method_10811();
					client.execute(() -> class_310.method_1551().method_1507(new RocketLaunchingStationControllerScreen(pos)));
				});

		// No payload is read: the screen opens in its scanning state and waits for the result
		// packet handled next.
		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_DEEP_SOIL_ANALYZER,
				(client, handler, buf, responseSender) -> client.execute(DeepSoilAnalyzerScreen::openScanning));

		ClientPlayNetworking.registerGlobalReceiver(Nltst.DEEP_SOIL_ANALYZER_RESULT,
				(client, handler, buf, responseSender) -> {
					// Decoded here on the networking thread; deliverResult then runs on the client
					// thread with the finished object.
					DeepSoilAnalyzerResult result = DeepSoilAnalyzerResult.fromPacket(buf);
					client.execute(() -> DeepSoilAnalyzerScreen.deliverResult(result));
				});
		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_OIL_SURVEY_MAP,
				(client, handler, buf, responseSender) -> {
					OilSurveyMapSnapshot snapshot = OilSurveyMapSnapshot.fromPacket(buf);
					client.execute(() -> class_310.method_1551().method_1507(new OilSurveyMapScreen(snapshot)));
				});
		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_RESOURCE_PROVINCE_DEBUG_SCANNER,
				(client, handler, buf, responseSender) -> {
					// The three reads must follow the order the sender wrote them: seed, dimension
					// id, then player position.
					long worldSeed = buf.readLong();
					class_2960 dimensionId = buf.method_10810();
					class_2338 playerPos = buf.method_10811();
					client.execute(() -> class_310.method_1551().method_1507(new ResourceProvinceDebugScannerScreen(worldSeed, dimensionId, playerPos)));
				});

		// ── Dynamic Energy Analyzer Scanner packets ─────────────────────────────────

		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_DYNAMIC_ENERGY_ANALYZER,
		(client, handler, buf, responseSender) -> client.execute(DynamicEnergyAnalyzerScreen::openScanning));

		// Pairs with the open packet above: the screen opens in a scanning state, and this
		// snapshot is pushed into it once decoded.
		ClientPlayNetworking.registerGlobalReceiver(Nltst.DYNAMIC_ENERGY_ANALYZER_RESULT,
		(client, handler, buf, responseSender) -> {
			com.elbelia.nltech.nltst.energy.DynamicEnergyAnalyzerSnapshot snapshot =
				com.elbelia.nltech.nltst.energy.DynamicEnergyAnalyzerSnapshot.fromPacket(buf);
			client.execute(() -> DynamicEnergyAnalyzerScreen.deliverResult(snapshot));
		});

		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_DYNAMIC_ENERGY_GRADE_REFERENCE,
		(client, handler, buf, responseSender) -> client.execute(DynamicEnergyGradeReferenceScreen::open));

		// Opening and later updates decode the same snapshot type, so the screen starts with full
		// data and is then refreshed in place by the update packet below.
		ClientPlayNetworking.registerGlobalReceiver(Nltst.OPEN_PRIMITIVE_OIL_PUMP,
			(client, handler, buf, responseSender) -> {
				var snap = com.elbelia.nltech.nltst.oil.PrimitiveOilPumpSnapshot.fromPacket(buf);
				client.execute(() -> class_310.method_1551().method_1507(new PrimitiveOilPumpScreen(snap)));
			});

		ClientPlayNetworking.registerGlobalReceiver(Nltst.PRIMITIVE_OIL_PUMP_UPDATE,
			(client, handler, buf, responseSender) -> {
				var snap = com.elbelia.nltech.nltst.oil.PrimitiveOilPumpSnapshot.fromPacket(buf);
				client.execute(() -> {
					// The snapshot is dropped if, by the time this runs, the player has closed the
					// pump screen or switched to another screen.
					class_437 current = class_310.method_1551().field_1755;
					if (current instanceof PrimitiveOilPumpScreen s) {
						s.updateSnapshot(snap);
					}
				});
			});

		// ── Sieve minigame ───────────────────────────────────────────────────────────
		ClientPlayNetworking.registerGlobalReceiver(Nltst.SIEVE_MINIGAME_STARTED,
				(client, handler, buf, responseSender) -> {
					// Only the session id arrives; the client starts its own timer when it begins
					// the minigame, so the reported step counts from when this packet is handled.
					long sessionId = buf.readLong();
					client.execute(() -> beginSieveMinigame(sessionId));
				});

		ClientPlayNetworking.registerGlobalReceiver(Nltst.PREVIEW_ROCKET_FUEL_STRUCTURE,
				(client, handler, buf, responseSender) -> {
					// Payload layout: a count, then that many pairs of position and raw block
					// state id, then a duration in ticks. The whole list is decoded here, so the
					// renderer only receives plain values.
					int count = buf.method_10816();
					List<MultiblockHologramRenderer.PreviewEntry> entries = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						class_2338 pos = buf.method_10811();
						class_2680 block = class_2248.method_9531(buf.method_10816());
						entries.add(new MultiblockHologramRenderer.PreviewEntry(pos, block));
					}
					int durationTicks = buf.method_10816();
					client.execute(() -> MultiblockHologramRenderer.showPreview(entries, durationTicks));
				});

		// Same layout and handling as the fuel structure preview above; only the packet id
		// differs.
		ClientPlayNetworking.registerGlobalReceiver(Nltst.PREVIEW_ROCKET_LAUNCH_STRUCTURE,
				(client, handler, buf, responseSender) -> {
					int count = buf.method_10816();
					List<MultiblockHologramRenderer.PreviewEntry> entries = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						class_2338 pos = buf.method_10811();
						class_2680 block = class_2248.method_9531(buf.method_10816());
						entries.add(new MultiblockHologramRenderer.PreviewEntry(pos, block));
					}
					int durationTicks = buf.method_10816();
					client.execute(() -> MultiblockHologramRenderer.showPreview(entries, durationTicks));
				});
	}

    private void registerMaterialRendering() {
        // Bootstrapping first fills the registry, so that all() below yields every built-in
        // material.
        NltstMaterialRegistry.bootstrapBuiltinRegistration();

        List<class_1792> tintableContainerItems = new ArrayList<>();
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            NltstMaterialRegistry.RegisteredContent registeredContent = material.registeredContent();
            // Eleven item forms whose items take a per-material tint; a form the material lacks,
            // or one without content or an item, is skipped.
            for (NltstMaterialRegistry.ManifestationType manifestationType : List.of(
                    NltstMaterialRegistry.ManifestationType.BUCKET,
                    NltstMaterialRegistry.ManifestationType.SMALL_CELL,
                    NltstMaterialRegistry.ManifestationType.MEDIUM_CELL,
                    NltstMaterialRegistry.ManifestationType.LARGE_CELL,
					NltstMaterialRegistry.ManifestationType.IMPURE_DUST,
                    NltstMaterialRegistry.ManifestationType.HAMMER,
                    NltstMaterialRegistry.ManifestationType.FILE,
                    NltstMaterialRegistry.ManifestationType.DIE,
                    NltstMaterialRegistry.ManifestationType.DRAWPLATE,
                    NltstMaterialRegistry.ManifestationType.WRENCH,
                    NltstMaterialRegistry.ManifestationType.KNIFE)) {
                NltstMaterialRegistry.CompiledManifestation compiledManifestation = material.manifestation(manifestationType);
                if (compiledManifestation == null || compiledManifestation.content() == null || compiledManifestation.content().item() == null) {
                    continue;
                }
                tintableContainerItems.add(compiledManifestation.content().item());
            }

            // Item collection happens before this check, so materials without fluids still get
            // tinted items; only the fluid rendering below is skipped for them.
            if (registeredContent == null
                    || registeredContent.stillFluid() == null
                    || registeredContent.flowingFluid() == null) {
                continue;
            }
            // Still and flowing variants share one handler built from the material's still
            // texture, flowing texture and ARGB color.
            FluidRenderHandlerRegistry.INSTANCE.register(
                    registeredContent.stillFluid(),
                    registeredContent.flowingFluid(),
                    new SimpleFluidRenderHandler(
                            material.render().stillTexture(),
                            material.render().flowingTexture(),
                            material.render().colorArgb()
                    )
            );
            // The fluid block and both fluid variants go into the same render layer, so the placed
            // block and the flowing fluid draw the same way.
            if (registeredContent.fluidBlock() != null) {
                BlockRenderLayerMap.INSTANCE.putBlock(registeredContent.fluidBlock(), class_1921.method_23583());
            }
            BlockRenderLayerMap.INSTANCE.putFluids(
                    class_1921.method_23583(),
                    registeredContent.stillFluid(),
                    registeredContent.flowingFluid()
            );
        }

		// A color provider is registered only when at least one item was collected; it asks the
		// registry for the tint of the stack's item and tint index.
		if (!tintableContainerItems.isEmpty()) {
			ColorProviderRegistry.ITEM.register(
					(stack, tintIndex) -> {
                        int color = NltstMaterialRegistry.resolveItemTint(stack.method_7909(), tintIndex);
                        return color == -1 ? -1 : color;
                    },
					tintableContainerItems.toArray(class_1792[]::new)
			);
		}

		// Crushing shards are tinted separately, per stack, by their own item logic.
		ColorProviderRegistry.ITEM.register(
				(stack, tintIndex) -> CrushingShardItem.resolveTint(stack, tintIndex),
				Nltst.CRUSHING_SHARD
		);
	}

	private void registerSieveMinigame() {
		// Runs at the end of every client tick; while a session is active it samples the space key
		// and enforces the timeout.
		ClientTickEvents.END_CLIENT_TICK.register((class_310 client) -> {
			// With no session, the edge state is reset on every tick, so a stale pressed state
			// never carries into a later session.
			if (activeSieveSessionId < 0L) {
				lastSpacePressed = false;
				return;
			}
			// If either checked client reference is null, the session is dropped without sending a
			// result.
			if (client.field_1724 == null || client.method_1562() == null) {
				clearSieveMinigame();
				return;
			}

			// Uses elapsed wall-clock time, not ticks, so the cursor speed does not depend on the
			// tick rate.
			long elapsedMs = System.currentTimeMillis() - sieveStartTimeMs;
			boolean spacePressed = class_3675.method_15987(client.method_22683().method_4490(), 32); // GLFW_KEY_SPACE

			// Fires only on the press edge, and the session is cleared right after sending, so one
			// session yields at most one result packet.
			if (spacePressed && !lastSpacePressed) {
				// Player pressed space — send result packet to server
				class_2540 buf = PacketByteBufs.create();
				buf.writeLong(activeSieveSessionId);
				// The step sent is the same value the HUD cursor shows, from 0 to 69, written as a
				// varint after the session id.
				buf.method_10804(currentSieveStep(elapsedMs));
				ClientPlayNetworking.send(Nltst.SIEVE_MINIGAME_FINISHED, buf);
				clearSieveMinigame();
				return;
			}
			lastSpacePressed = spacePressed;

			// Drop the minigame if no press within 7 seconds
			if (elapsedMs > 7000L) {
				// Timing out only clears local state; no packet is sent. The cursor reaches step
				// 69 at 6900 ms and stays there until this 7000 ms cutoff.
				clearSieveMinigame();
			}
		});

		// Draws the bar only while a session is active, reading the same static fields that the
		// tick callback updates.
		HudRenderCallback.EVENT.register((class_332 drawContext, float tickDelta) -> {
			if (activeSieveSessionId < 0L) {
				return;
			}
			class_310 client = class_310.method_1551();
			// Nothing is drawn when either check holds, but the session keeps running in the tick
			// callback.
			if (client.field_1724 == null || client.field_1690.field_1842) {
				return;
			}

			int screenW = client.method_22683().method_4486();
			int screenH = client.method_22683().method_4502();
			int barWidth = 140;
			int barHeight = 8;
			// The bar is 140 pixels wide, centered horizontally, with its top 68 pixels above the
			// bottom of the window size read above. For a width of 480, it starts at x = 170.
			int barLeft = (screenW - barWidth) / 2;
			// Zone rectangles add 2 to their end x so a zone covers the 2-pixel cursor at its last
			// step. Steps 30 to 39 span barLeft + 60 to barLeft + 80, meeting the center zone
			// exactly.
			int barTop = screenH - 68;

			// Background of the bar
			drawContext.method_25294(barLeft - 1, barTop - 1, barLeft + barWidth + 1, barTop + barHeight + 1, 0xCC101010);

			// Outer zone: steps 30-39.
			drawContext.method_25294(zoneX(barLeft, barWidth, 30), barTop, zoneX(barLeft, barWidth, 39) + 2, barTop + barHeight, 0xCCA9852D);

			// Center zone: steps 40-50.
			drawContext.method_25294(zoneX(barLeft, barWidth, 40), barTop, zoneX(barLeft, barWidth, 50) + 2, barTop + barHeight, 0xCC4E8D3A);

			// Outer zone: steps 51-60.
			drawContext.method_25294(zoneX(barLeft, barWidth, 51), barTop, zoneX(barLeft, barWidth, 60) + 2, barTop + barHeight, 0xCCA9852D);

			// Cursor at the current step
			int cursorStep = currentSieveStep(System.currentTimeMillis() - sieveStartTimeMs);
			// Each step is exactly 2 pixels, because the 138-pixel track divides evenly by the 69
			// gaps between steps. Step 42, for example, lands at barLeft + 84, inside the center
			// zone for steps 40 to 50.
			int cursorX = zoneX(barLeft, barWidth, cursorStep);
			drawContext.method_25294(cursorX, barTop - 2, cursorX + 2, barTop + barHeight + 2, 0xFFF5F5F5);

			// Instruction text
			drawContext.method_27534(client.field_1772, class_2561.method_43471("screen.nltst.sieve.minigame.actionbar"),
					screenW / 2, barTop - 12, 0xF0F0F0);
		});
	}

	/**
	 * Called on the client thread from the start packet; any session already running is replaced
	 * and its timer restarted.
	 */
	private static void beginSieveMinigame(long sessionId) {
		activeSieveSessionId = sessionId;
		sieveStartTimeMs = System.currentTimeMillis();
		lastSpacePressed = false;
	}

	/**
	 * Resets all three fields to the idle state that both callbacks check first.
	 */
	private static void clearSieveMinigame() {
		activeSieveSessionId = -1L;
		sieveStartTimeMs = 0L;
		lastSpacePressed = false;
	}

	/**
	 * Maps elapsed time to one of 70 steps of 100 ms each, clamped to 0..69. For example, 4250 ms
	 * gives step 42, 9000 ms gives 69, and a negative elapsed time gives 0.
	 */
	private static int currentSieveStep(long elapsedMs) {
		int stepCount = 70;
		return Math.max(0, Math.min(stepCount - 1, (int) (elapsedMs / 100L)));
	}

	/**
	 * Converts a step to an x position, scaling 0..69 onto 0..138 and clamping. The 2-pixel cursor
	 * at step 69 therefore ends exactly on the bar's right edge at left + 140.
	 */
	private static int zoneX(int left, int barWidth, int step) {
		int segmentWidth = barWidth - 2;
		return left + Math.min(barWidth - 2, Math.max(0, (int) Math.round((step / (double) (70 - 1)) * segmentWidth)));
	}

    private void registerContainerTooltips() {
        // Each helper returns early when the stack does not apply, so a stack may get any mix of
        // these sections, always in this order.
        ItemTooltipCallback.EVENT.register((class_1799 stack, net.minecraft.class_1836 context, List<class_2561> lines) -> {
			appendResourceContactTooltip(stack, lines);
            appendMaterialStatsTooltip(stack, lines);
            NltstMaterialRegistry.ContainerStackInfo info = NltstMaterialRegistry.inspectContainer(stack);
            if (info != null) {
                // Containers are shown as either full or empty, never partly filled: a full one
                // shows its capacity twice, an empty one shows 0 of its capacity. A negative
                // capacity is shown as 0.
                long capacity = Math.max(0L, NltstMaterialRegistry.containerCapacityLiters(info.containerType()));
                long amount = info.full() ? capacity : 0L;
                // The empty label is also used for a full container whose material is null.
                class_2561 materialName = info.full() && info.material() != null
                        ? class_2561.method_43471(info.material().translationKey())
                        : class_2561.method_43471("tooltip.nltst.container.empty");
                lines.add(class_2561.method_43469("tooltip.nltst.container.material", materialName));
                lines.add(class_2561.method_43469("tooltip.nltst.container.amount", Long.toString(amount), Long.toString(capacity)));
            }
			appendDynamicEnergyTooltip(stack, lines);
        });
    }

    /**
     * Adds thermal and pressure lines for any stack that resolves to a registered material, then
     * one durability line if the material has tooling data.
     */
    private void appendMaterialStatsTooltip(class_1799 stack, List<class_2561> lines) {
        NltstMaterialRegistry.ManifestationReference reference = NltstMaterialRegistry.resolveStackManifestation(stack);
        if (reference == null) {
            return;
        }
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(reference.materialId());
        if (material == null) {
            return;
        }

        NltstMaterialRegistry.ThermalProfile thermal = material.thermal();
        lines.add(class_2561.method_43470("Thermal: " + thermal.freezingPoint() + "K freeze | " + thermal.temperature() + "K stable | " + thermal.boilingPoint() + "K boil")
            .method_27692(class_124.field_1080));
        // Locale.ROOT keeps a dot as the decimal separator in any player locale; for example, a
        // pressure of 1.5 prints as 1.50.
        lines.add(class_2561.method_43470("Pressure " + String.format(java.util.Locale.ROOT, "%.2f", thermal.pressure())
            + " | " + thermal.viscosityClass() + " | " + thermal.densityClass())
            .method_27692(class_124.field_1063));

        if (material.tooling() == null) {
            return;
        }
        int materialDurability = material.tooling().durability();
        // Durability-bearing tools that pass the stack check show their remaining uses: for a
        // maxDamage of 250 and a current value of 40, that is 210 / 250. maxDamage is floored at 1
        // and uses at 0. Other forms show the material's base durability instead.
        if (reference.type().isDurabilityBearingTool() && stack.method_7963()) {
            int maxDamage = Math.max(1, stack.method_7936());
            int uses = Math.max(0, maxDamage - stack.method_7919());
            lines.add(class_2561.method_43470("Durability: " + uses + " / " + maxDamage)
                .method_27692(class_124.field_1080));
        } else {
            lines.add(class_2561.method_43470("Material durability: " + materialDurability)
                .method_27692(class_124.field_1063));
        }
    }

	/**
	 * Only applies to natural resource manifestations of a registered material. It adds origin and
	 * stockpile notes, optional EMI and missing-path notes, then ore host and grade details when
	 * present.
	 */
	private void appendResourceContactTooltip(class_1799 stack, List<class_2561> lines) {
		NltstMaterialRegistry.ManifestationReference reference = NltstMaterialRegistry.resolveStackManifestation(stack);
		if (reference == null || !NltstMaterialRegistry.isNaturalResourceManifestation(reference)) {
			return;
		}
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(reference.materialId());
		if (material == null) {
			return;
		}

		lines.add(class_2561.method_43471("tooltip.nltst.resource_contact.natural")
				.method_27692(class_124.field_1080));
		lines.add(class_2561.method_43471("tooltip.nltst.resource_contact.stockpile")
				.method_27692(class_124.field_1063));
		if (material.showsInEmi()) {
			lines.add(class_2561.method_43471("tooltip.nltst.resource_contact.emi")
					.method_27692(class_124.field_1063));
		}
		// The no-early-path note appears when no processing graph with machine steps exists for
		// this form.
		if (!hasKnownEarlyProcessingPath(material, reference.type())) {
			lines.add(class_2561.method_43471("tooltip.nltst.resource_contact.no_early_path")
					.method_27692(class_124.field_1063));
		}
		if (reference.oreHost() != null) {
			lines.add(class_2561.method_43469("tooltip.nltst.resource_contact.host", reference.oreHost().displayName())
					.method_27692(class_124.field_1080));
		}
		// The grade and output ratio lines appear together, and only for stacks that carry a
		// grade; the ratio prints with two decimals.
		if (reference.oreGrade() != null) {
			lines.add(class_2561.method_43469(
					"tooltip.nltst.resource_contact.grade",
					shortOreGradeName(reference.oreGrade()),
					oreGradeMeaning(reference.oreGrade())
			).method_27692(oreGradeFormatting(reference.oreGrade())));
			lines.add(class_2561.method_43469(
					"tooltip.nltst.resource_contact.output_ratio",
					String.format(java.util.Locale.ROOT, "%.2f", reference.outputRatio())
			).method_27692(class_124.field_1063));
		}
	}

	/**
	 * A path counts as known only when the form maps to a processing form and the built graph has
	 * at least one machine step. An unmappable form or a null graph both count as no path.
	 */
	private boolean hasKnownEarlyProcessingPath(NltstMaterialRegistry.CompiledMaterial material,
			NltstMaterialRegistry.ManifestationType manifestationType) {
		NltstMaterialRegistry.ProcessingForm form = NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestationType);
		if (form == null) {
			return false;
		}
		MaterialProcessingGraphResolver.ProcessingGraph graph = MaterialProcessingGraphResolver.buildGraph(material, form);
		return graph != null && !graph.machineSteps().isEmpty();
	}

	/**
	 * Drops the " Grade" suffix from the display name, so a name such as "High Grade" becomes
	 * "High"; a name without the suffix passes through unchanged.
	 */
	private String shortOreGradeName(NltstMaterialRegistry.OreGrade grade) {
		return grade.displayName().replace(" Grade", "");
	}

	/**
	 * A switch expression without a default must cover every constant, so adding a grade to the
	 * enum stops this from compiling until a phrase is added here.
	 */
	private String oreGradeMeaning(NltstMaterialRegistry.OreGrade grade) {
		return switch (grade) {
			case VERY_LOW -> "trace feed";
			case LOW -> "lean feed";
			case HIGH -> "high-grade feed";
			case ULTRA -> "core-quality feed";
		};
	}

	/**
	 * HIGH and ULTRA each get their own formatting; every other grade uses the same formatting as
	 * the plain info lines.
	 */
	private class_124 oreGradeFormatting(NltstMaterialRegistry.OreGrade grade) {
		return switch (grade) {
			case HIGH -> class_124.field_1065;
			case ULTRA -> class_124.field_1076;
			default -> class_124.field_1080;
		};
	}

	/**
	 * The checks run in order: the grade reference item and the analyzer return early, then block
	 * items are tried as registered machines first and only otherwise as cables.
	 */
	private void appendDynamicEnergyTooltip(class_1799 stack, List<class_2561> lines) {
		if (stack.method_31574(Nltst.DE_GRADE_REFERENCE)) {
			appendGradeReferenceTooltip(lines);
			return;
		}
		if (stack.method_31574(Nltst.DYNAMIC_ENERGY_ANALYZER)) {
			lines.add(class_2561.method_43471("tooltip.nltst.dynamic_energy_analyzer.use").method_27692(class_124.field_1080));
			lines.add(class_2561.method_43471("tooltip.nltst.dynamic_energy_analyzer.behavior").method_27692(class_124.field_1063));
			return;
		}
		if (!(stack.method_7909() instanceof class_1747 blockItem)) {
			return;
		}
		String machineId = GenericMachineRegistry.resolveMachineId(blockItem.method_7711());
		if (machineId != null) {
			GenericMachineBlockEntity.MachineDefinition definition = GenericMachineRegistry.getMachineDefinition(machineId);
			if (definition != null) {
				appendMachineTooltip(lines, definition);
			}
			// Returns even when the machine has no definition, so a machine block is never
			// described as a cable.
			return;
		}
		if (blockItem.method_7711() instanceof DynamicEnergyCableBlock cable) {
			appendCableTooltip(lines, cable);
		}
	}

	/**
	 * An optional summary line comes first, then lines chosen by the processing type; consumer,
	 * buffer and any unknown type share the consumer layout.
	 */
	private void appendMachineTooltip(List<class_2561> lines, GenericMachineBlockEntity.MachineDefinition definition) {
		DynamicEnergyGrade.MachineContract contract = definition.gradeContract();
		class_2561 summary = machineSummary(definition);
		// A summary whose text is blank is skipped, as is a missing one.
		if (summary != null && !summary.getString().isBlank()) {
			lines.add(summary.method_27661().method_27692(class_124.field_1080));
		}
		switch (definition.processingTypeName()) {
			case "material_processor" -> appendMaterialProcessorTooltip(lines, definition, contract);
			case "scalar_port" -> appendScalarPortTooltip(lines, contract);
			case "emitter" -> appendEmitterTooltip(lines, definition, contract);
			case "regulator" -> appendRegulatorTooltip(lines, contract);
			case "consumer", "buffer" -> appendConsumerTooltip(lines, contract);
			default -> appendConsumerTooltip(lines, contract);
		}
	}

	/**
	 * Three lines from the cable's own values: its grade, its throughput and loss, then its
	 * overload margin and whether overload burns the cable out or blocks the flow.
	 */
	private void appendCableTooltip(List<class_2561> lines, DynamicEnergyCableBlock cable) {
		lines.add(class_2561.method_43470("Grade: ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(cable.getGrade())));
		lines.add(class_2561.method_43470(String.format(java.util.Locale.ROOT, "Max: %d DE/t | Loss: %.2f", cable.getCapacity(), cable.getDrag()))
			.method_27692(class_124.field_1080));
		lines.add(class_2561.method_43470(String.format(java.util.Locale.ROOT, "Overload: %.2fx, %s", cable.getOverloadMargin(), cable.getOverloadBehavior() == DynamicEnergyCableBlock.OverloadBehavior.BURN ? "burns out" : "blocks"))
			.method_27692(class_124.field_1079));
	}

	/**
	 * Header lines, then the eleven grades from F up to A+++++, each under a separator, with a
	 * closing separator before the note.
	 */
	private void appendGradeReferenceTooltip(List<class_2561> lines) {
		lines.add(class_2561.method_43471("tooltip.nltst.de_grade_reference.title")
			.method_27692(class_124.field_1065));
		lines.add(class_2561.method_43471("tooltip.nltst.de_grade_reference.subtitle")
			.method_27692(class_124.field_1080));
		lines.add(class_2561.method_43471("tooltip.nltst.de_grade_reference.use")
			.method_27692(class_124.field_1075));
		for (String grade : List.of("F", "E", "D", "C", "B", "A", "A+", "A++", "A+++", "A++++", "A+++++")) {
			lines.add(class_2561.method_43470("--------------------")
				.method_27692(class_124.field_1063));
			lines.add(class_2561.method_43470("Tier ").method_27692(class_124.field_1080)
				.method_10852(DynamicEnergyGradeText.styled(grade)));
		}
		lines.add(class_2561.method_43470("--------------------")
			.method_27692(class_124.field_1063));
		lines.add(class_2561.method_43471("tooltip.nltst.de_grade_reference.note")
			.method_27692(class_124.field_1063));
	}

	/**
	 * Shows the safe input grade, an optional regulation line, up to two example recipes and the
	 * overload consequence.
	 */
	private void appendMaterialProcessorTooltip(List<class_2561> lines,
			GenericMachineBlockEntity.MachineDefinition definition,
			DynamicEnergyGrade.MachineContract contract) {
		lines.add(class_2561.method_43470("Safe up to ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
		// The regulation line appears only when the contract requires regulated input above its
		// native grade.
		if (contract.requireRegulatedInputAboveNative()) {
			lines.add(class_2561.method_43470("Regulate above ").method_27692(class_124.field_1063)
				.method_10852(DynamicEnergyGradeText.styled(contract.nativeGrade())));
		}
		String examples = processorExamples(definition);
		if (!examples.isBlank()) {
			lines.add(class_2561.method_43470(examples).method_27692(class_124.field_1063));
		}
		lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary())
			.method_27692(class_124.field_1079));
	}

	private void appendScalarPortTooltip(List<class_2561> lines, DynamicEnergyGrade.MachineContract contract) {
		lines.add(class_2561.method_43470("Other power: FE / RF / EU").method_27692(class_124.field_1080));
		lines.add(class_2561.method_43470("Safe input: ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
		lines.add(class_2561.method_43470("Output: ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.outputGrade())));
		lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary())
			.method_27692(class_124.field_1079));
	}

	private void appendEmitterTooltip(List<class_2561> lines,
			GenericMachineBlockEntity.MachineDefinition definition,
			DynamicEnergyGrade.MachineContract contract) {
		// The output grade is followed by the output mode's enum name in lower case.
		lines.add(class_2561.method_43470("Output: ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.outputGrade()))
			.method_10852(class_2561.method_43470(" " + contract.outputMode().name().toLowerCase(java.util.Locale.ROOT))
				.method_27692(class_124.field_1080)));
		// Only the three fuel-based emitter modes get the fuel line; other modes show only the
		// output and overload lines.
		if ("item_fuel".equals(definition.emitterMode())
				|| "material_fuel".equals(definition.emitterMode())
				|| "container_material_fuel".equals(definition.emitterMode())) {
			lines.add(class_2561.method_43470("Builds DE from fuel.")
				.method_27692(class_124.field_1063));
		}
		lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary())
			.method_27692(class_124.field_1079));
	}

	private void appendRegulatorTooltip(List<class_2561> lines, DynamicEnergyGrade.MachineContract contract) {
		lines.add(class_2561.method_43470("Safe up to ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
		lines.add(class_2561.method_43470("Output: ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.outputGrade())));
		lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary())
			.method_27692(class_124.field_1079));
	}

	private void appendConsumerTooltip(List<class_2561> lines, DynamicEnergyGrade.MachineContract contract) {
		lines.add(class_2561.method_43470("Safe up to ").method_27692(class_124.field_1080)
			.method_10852(DynamicEnergyGradeText.styled(contract.maxInputGrade())));
		if (contract.requireRegulatedInputAboveNative()) {
			lines.add(class_2561.method_43470("Regulate above ").method_27692(class_124.field_1063)
				.method_10852(DynamicEnergyGradeText.styled(contract.nativeGrade())));
		}
		lines.add(class_2561.method_43470("Too much power: " + contract.overloadProfile().consequenceSummary())
			.method_27692(class_124.field_1079));
	}

	/**
	 * Builds a language key from the path of the machine id; for example, the id nltst:press gives
	 * emi.nltst.machine.press.summary. Returns null when parsing yields null or the check on the
	 * key fails, and appendMachineTooltip then adds no summary.
	 */
	private class_2561 machineSummary(GenericMachineBlockEntity.MachineDefinition definition) {
		class_2960 id = class_2960.method_12829(definition.machineId());
		if (id == null) {
			return null;
		}
		String key = "emi.nltst.machine." + id.method_12832() + ".summary";
		return class_2477.method_10517().method_4678(key) ? class_2561.method_43471(key) : null;
	}

	/**
	 * Collects at most two "input -> output" pairs in process order, skipping processes where
	 * either side has no description. Returns an empty string when none qualify, which the caller
	 * skips.
	 */
	private String processorExamples(GenericMachineBlockEntity.MachineDefinition definition) {
		List<String> examples = new ArrayList<>();
		for (GenericMachineMaterialProfile.ProcessDefinition process : definition.materialProfile().processes()) {
			if (examples.size() >= 2) {
				break;
			}
			String input = describeProcessInput(process);
			String output = describeProcessOutput(process);
			if (input.isBlank() || output.isBlank()) {
				continue;
			}
			examples.add(input + " -> " + output);
		}
		return examples.isEmpty() ? "" : "Examples: " + String.join(" | ", examples);
	}

	/**
	 * Looks only at the first item input, preferring its processing form, then its item id's path,
	 * then its tag marked with "#". If that input has none of these, or there are no item inputs,
	 * the first fluid input's tank id is used; otherwise the result is empty.
	 */
	private String describeProcessInput(GenericMachineMaterialProfile.ProcessDefinition process) {
		if (!process.itemInputs().isEmpty()) {
			GenericMachineMaterialProfile.ItemInputDefinition item = process.itemInputs().get(0);
			if (!item.processingForm().isBlank()) {
				return humanizeToken(item.processingForm());
			}
			if (!item.itemId().isBlank()) {
				// An id that does not parse is humanized whole instead of by its path.
				return humanizeToken(class_2960.method_12829(item.itemId()) == null ? item.itemId() : class_2960.method_12829(item.itemId()).method_12832());
			}
			if (!item.itemTag().isBlank()) {
				return "#" + item.itemTag();
			}
		}
		if (!process.inputs().isEmpty()) {
			return humanizeToken(process.inputs().get(0).tankId());
		}
		return "";
	}

	/**
	 * Resolved item outputs win over plain item outputs, which win over the first material
	 * output's id path; a null material id gives an empty string.
	 */
	private String describeProcessOutput(GenericMachineMaterialProfile.ProcessDefinition process) {
		if (!process.resolvedItemOutputs().isEmpty()) {
			return describeResolvedProcessOutput(process.resolvedItemOutputs().get(0));
		}
		if (!process.itemOutputs().isEmpty()) {
			GenericMachineMaterialProfile.ItemOutputDefinition item = process.itemOutputs().get(0);
			if (!item.itemId().isBlank()) {
				return humanizeToken(class_2960.method_12829(item.itemId()) == null ? item.itemId() : class_2960.method_12829(item.itemId()).method_12832());
			}
			if (!item.itemTag().isBlank()) {
				return "#" + item.itemTag();
			}
		}
		if (!process.outputs().isEmpty()) {
			class_2960 materialId = process.outputs().get(0).materialId();
			return materialId == null ? "" : humanizeToken(materialId.method_12832());
		}
		return "";
	}

	/**
	 * Names the requested form when one is set; otherwise it uses a 1-based index, so index 2
	 * shows "Output 3", and a negative index means any output.
	 */
	private String describeResolvedProcessOutput(GenericMachineMaterialProfile.ResolvedItemOutputDefinition output) {
		if (output.requestedForm() != null) {
			return humanizeToken(output.requestedForm().serializedName());
		}
		if (output.outputIndex() >= 0) {
			return "Output " + (output.outputIndex() + 1);
		}
		return "Any output";
	}

	/**
	 * Turns an id-like token into spaced title case: ':', '_' and '-' become spaces, and each word
	 * gets one capital letter, so "raw_iron-ORE" gives "Raw Iron Ore". Null or blank input gives
	 * an empty string.
	 */
	private String humanizeToken(String rawValue) {
		if (rawValue == null || rawValue.isBlank()) {
			return "";
		}
		String[] parts = rawValue.replace(':', ' ').replace('_', ' ').replace('-', ' ').trim().split("\\s+");
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			// A token made only of separators, such as ":", trims to empty and splits into one
			// empty part, which is skipped here, so the result is empty.
			if (part.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(part.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
			if (part.length() > 1) {
				builder.append(part.substring(1).toLowerCase(java.util.Locale.ROOT));
			}
		}
		return builder.toString();
	}
}
