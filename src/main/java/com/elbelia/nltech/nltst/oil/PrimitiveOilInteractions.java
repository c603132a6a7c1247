/*
 * Lets players fill empty containers from crude-oil liquid blocks backed by world reservoirs, and
 * run a timed batch on a retort block that turns one container of crude into a fixed sequence of
 * output containers. register hooks block use, item use and the end of each server tick. Block use
 * tries the retort path first and falls back to the seep path only when the retort path returns
 * the pass result field_5811. Retort batches live per world in PrimitiveOilRetortState, keyed by
 * the retort block's position; each tick heats them, and each use with a matching empty container
 * drains one output. Batches persist as a list of compound tags written by RetortBatch.toNbt and
 * read back by PrimitiveOilRetortState.fromNbt.
 */
package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ContainerStackInfo;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationReference;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3922;
import net.minecraft.class_3965;

import org.jetbrains.annotations.Nullable;

/**
 * Never instantiated; all mutable state lives in the per-world PrimitiveOilRetortState and
 * MaterialReservoirWorldState.
 */
public final class PrimitiveOilInteractions {
	/**
	 * Only these three ids count as crude in isCrudeMaterial, and only they have retort output
	 * lists.
	 */
	private static final class_2960 LIGHT_CRUDE_OIL = id("light_crude_oil");
	private static final class_2960 MEDIUM_CRUDE_OIL = id("medium_crude_oil");
	private static final class_2960 HEAVY_CRUDE_OIL = id("heavy_crude_oil");

	/**
	 * Output ids that retortOutputsFor places in each batch, in the order they are handed out.
	 */
	private static final class_2960 UNSTABLE_NAPHTHA = id("unstable_naphtha");
	private static final class_2960 REFINED_NAPHTHA = id("refined_naphtha");
	private static final class_2960 KEROSENE_CUT = id("kerosene_cut");
	private static final class_2960 LIGHT_GAS_OIL = id("light_gas_oil");
	private static final class_2960 HEAVY_FUEL_OIL = id("heavy_fuel_oil");
	private static final class_2960 OIL_RESIDUE = id("oil_residue");

	/**
	 * A batch is ready once heatedTicks reaches this value. heat adds one per tick, but only on
	 * ticks when isHeatedRetort holds. An unheated tick pauses progress without resetting it, so
	 * 600 heated ticks are needed in total, not in a row.
	 */
	private static final int RETORT_HEATED_TICKS = 600;

	private PrimitiveOilInteractions() {
	}

	/**
	 * The tick listener visits every server world and advances retort batches there before asking
	 * for reservoir generation around that world's players.
	 */
	public static void register() {
		UseBlockCallback.EVENT.register(PrimitiveOilInteractions::handleUseBlock);
		UseItemCallback.EVENT.register(PrimitiveOilInteractions::handleUseItem);
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (class_3218 world : server.method_3738()) {
				PrimitiveOilRetortState.get(world).tick(world);
				ensureSurfaceSeepsAroundPlayers(world);
			}
		});
	}

	/**
	 * Exposes the private output table so tests can check the lists per crude id.
	 */
	public static List<class_2960> retortOutputsForTest(class_2960 materialId) {
		return retortOutputsFor(materialId);
	}

	/**
	 * True only when both types are the same and that type is a container manifestation.
	 * withdrawRetortOutput also calls this at runtime to decide whether the held shell may collect
	 * output.
	 */
	public static boolean retortContainerMatchesForTest(ManifestationType expected, ManifestationType actual) {
		return expected == actual && NltstMaterialRegistry.isContainerManifestation(actual);
	}

	/**
	 * A world with no players returns before reservoir state is loaded. On other worlds the mask
	 * keeps only time values divisible by 16: time 32 continues, time 33 returns.
	 */
	private static void ensureSurfaceSeepsAroundPlayers(class_3218 world) {
		// Runs once every 16 ticks
		if ((world.method_8510() & 15L) != 0L || world.method_18456().isEmpty()) {
			return;
		}

		MaterialReservoirWorldState reservoirState = MaterialReservoirWorldState.get(world);
		// Generation is requested once per player, so players standing close together cause
		// repeated requests for the same area.
		for (class_3222 player : world.method_18456()) {
			reservoirState.ensureGeneratedAround(world, new class_1923(player.method_24515()));
		}
	}

	/**
	 * Acts only on the server side with a server player; the client side and other player types
	 * get the pass result, so no other handler is blocked.
	 */
	private static class_1269 handleUseBlock(class_1657 player, class_1937 world, class_1268 hand, class_3965 hit) {
		if (world.field_9236 || !(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)) {
			return class_1269.field_5811;
		}

		class_1269 retortResult = handleRetortUse(serverPlayer, serverWorld, hand, hit.method_17777());
		// Anything other than pass means the retort path consumed the use, so the seep path must
		// not run as well on the same click.
		if (retortResult != class_1269.field_5811) {
			return retortResult;
		}

		return handleSeepUse(serverPlayer, serverWorld, hand, hit.method_17777());
	}

	/**
	 * A client aims block use through liquids, so a seep is reached through item use: the player's
	 * own ray cast at survival reach, stopping at fluids, names the block.
	 */
	private static class_1271<class_1799> handleUseItem(class_1657 player, class_1937 world, class_1268 hand) {
		// The ray cast goes 4.5 blocks and stops at fluids. Any miss, or a hit that is not a block
		// hit of type field_1332, passes with the held stack unchanged.
		if (world.field_9236 || !(world instanceof class_3218 serverWorld) || !(player instanceof class_3222 serverPlayer)
			|| !(player.method_5745(4.5, 1.0F, true) instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) {
			return class_1271.method_22430(player.method_5998(hand));
		}
		// The stack is read again after handleSeepUse, so when the hand slot was replaced it
		// reports the filled container.
		return new class_1271<>(handleSeepUse(serverPlayer, serverWorld, hand, hit.method_17777()), player.method_5998(hand));
	}

	/**
	 * Needs an empty container in hand aimed at a LIQUID block manifestation of a crude id. A
	 * container fills to its full capacity or not at all.
	 */
	private static class_1269 handleSeepUse(class_3222 player, class_3218 world, class_1268 hand, class_2338 pos) {
		class_1799 heldStack = player.method_5998(hand);
		ContainerStackInfo shell = NltstMaterialRegistry.inspectContainer(heldStack);
		if (shell == null || !shell.empty()) {
			return class_1269.field_5811;
		}

		ManifestationReference blockReference = NltstMaterialRegistry.getBlockManifestation(world.method_8320(pos).method_26204());
		if (blockReference == null || blockReference.type() != ManifestationType.LIQUID || !isCrudeMaterial(blockReference.materialId())) {
			return class_1269.field_5811;
		}

		// The whole capacity is required. For example, a 1000 mB shell only proceeds when some
		// reservoir at pos can supply 1000.
		long amountMb = shell.capacityMb();
		class_2960 materialId = blockReference.materialId();
		// The filled stack is built before the reservoir is touched, so a missing container
		// variant costs the reservoir nothing.
		class_1799 filledContainer = NltstMaterialRegistry.createFilledContainer(materialId, shell.containerType());
		if (filledContainer == null || filledContainer.method_7960()) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.container_unavailable"), true);
			return class_1269.field_5814;
		}

		MaterialReservoirWorldState reservoirState = MaterialReservoirWorldState.get(world);
		// The predicate keeps only reservoirs at pos that can give the full amount of this crude.
		MaterialReservoirWorldState.MaterialReservoir reservoir = reservoirState.findReservoirAt(
			world,
			pos,
			candidate -> MaterialReservoirWorldState.canExtractFromReservoir(candidate, materialId, amountMb)
		);
		if (reservoir == null) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.seep_depleted"), true);
			return class_1269.field_5814;
		}

		// Extraction is limited by id to the reservoir that passed the check, so it is not drawn
		// from another overlapping reservoir.
		long extracted = reservoirState.extract(world, pos, amountMb, candidate -> candidate.id().equals(reservoir.id()));
		// A short extraction is reported like a depleted seep, and the held stack is left as it
		// was.
		if (extracted < amountMb) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.seep_depleted"), true);
			return class_1269.field_5814;
		}

		exchangeHeldStack(player, hand, heldStack, filledContainer);
		return class_1269.field_5812;
	}

	/**
	 * Handles only the field_10593 block. An empty container collects output. A full crude
	 * container starts a batch, and only when no batch is present and the block below is heated.
	 * Every other case passes.
	 */
	private static class_1269 handleRetortUse(class_3222 player, class_3218 world, class_1268 hand, class_2338 pos) {
		class_2680 cauldronState = world.method_8320(pos);
		if (!cauldronState.method_27852(class_2246.field_10593)) {
			return class_1269.field_5811;
		}

		class_1799 heldStack = player.method_5998(hand);
		ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(heldStack);
		if (container == null) {
			return class_1269.field_5811;
		}

		PrimitiveOilRetortState retorts = PrimitiveOilRetortState.get(world);
		RetortBatch batch = retorts.get(pos);
		// An empty container with no batch passes, which lets handleUseBlock try the seep path
		// next.
		if (container.empty()) {
			if (batch == null) {
				return class_1269.field_5811;
			}
			return withdrawRetortOutput(player, hand, heldStack, retorts, pos, batch, container);
		}

		if (container.materialId() == null || !isCrudeMaterial(container.materialId())) {
			return class_1269.field_5811;
		}

		// Each position holds at most one batch, so a second crude container is refused until all
		// outputs are withdrawn or the block is gone.
		if (batch != null) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.retort_occupied"), true);
			return class_1269.field_5814;
		}

		// Heat is checked here to start a batch. After that, tick checks heat again on each tick
		// it adds progress.
		if (!isHeatedRetort(world, pos)) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.retort_needs_heat"), true);
			return class_1269.field_5814;
		}

		List<class_2960> outputs = retortOutputsFor(container.materialId());
		if (outputs.isEmpty()) {
			return class_1269.field_5811;
		}

		// The copy is taken before exchangeHeldStack shrinks the held stack, which may be the same
		// stack the shell came from.
		class_1799 emptyShell = container.emptyShell().method_7972();
		// New batches start with zero heated ticks at output index 0.
		retorts.start(pos, new RetortBatch(container.containerType(), container.materialId(), outputs, 0, 0));
		exchangeHeldStack(player, hand, heldStack, emptyShell);
		player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.retort_started"), true);
		return class_1269.field_5812;
	}

	private static class_1269 withdrawRetortOutput(
		class_3222 player,
		class_1268 hand,
		class_1799 heldStack,
		PrimitiveOilRetortState retorts,
		class_2338 pos,
		RetortBatch batch,
		ContainerStackInfo requestedShell
	) {
		// Output comes back only in the same container type the crude went in with; a bucket batch
		// needs an empty bucket.
		if (!retortContainerMatchesForTest(batch.containerType(), requestedShell.containerType())) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.retort_wrong_container"), true);
			return class_1269.field_5814;
		}

		if (!batch.ready()) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.retort_not_ready"), true);
			return class_1269.field_5814;
		}

		// A null means every output was already handed out, so the stale batch is removed with
		// nothing given.
		class_2960 outputMaterial = batch.nextOutputMaterial();
		if (outputMaterial == null) {
			retorts.remove(pos);
			return class_1269.field_5812;
		}

		class_1799 outputStack = NltstMaterialRegistry.createFilledContainer(outputMaterial, batch.containerType());
		if (outputStack == null || outputStack.method_7960()) {
			player.method_7353(class_2561.method_43471("message.nltst.primitive_oil.container_unavailable"), true);
			return class_1269.field_5814;
		}

		exchangeHeldStack(player, hand, heldStack, outputStack);
		// The index moves on only after the stack is handed over. Light crude has four outputs, so
		// the fourth withdrawal sets outputIndex to 4, complete() turns true, and the batch is
		// removed.
		RetortBatch advanced = batch.advanceOutput();
		if (advanced.complete()) {
			retorts.remove(pos);
		} else {
			retorts.put(pos, advanced);
		}

		return class_1269.field_5812;
	}

	/**
	 * One item of the held stack is used up unless method_31549().field_7477 is set. An emptied
	 * hand takes the replacement directly. Otherwise the replacement goes into the inventory
	 * through method_7394, and method_7270 gets it if that fails. A stack of three empty shells
	 * becomes two, and the filled one goes to the inventory.
	 */
	private static void exchangeHeldStack(class_3222 player, class_1268 hand, class_1799 heldStack, class_1799 replacement) {
		if (!player.method_31549().field_7477) {
			heldStack.method_7934(1);
		}

		if (heldStack.method_7960()) {
			player.method_6122(hand, replacement);
		} else if (!player.method_31548().method_7394(replacement)) {
			player.method_7270(replacement);
		}
	}

	/**
	 * Heated means the block below is a class_3922 whose field_17352 property is true.
	 * method_28498 guards the read, so method_11654 only runs on states that have the property.
	 */
	private static boolean isHeatedRetort(class_3218 world, class_2338 cauldronPos) {
		class_2680 below = world.method_8320(cauldronPos.method_10074());
		return below.method_26204() instanceof class_3922
			&& below.method_28498(class_3922.field_17352)
			&& below.method_11654(class_3922.field_17352);
	}

	/**
	 * Equality is called on the constants, so a null id gives false and does not throw.
	 */
	private static boolean isCrudeMaterial(@Nullable class_2960 materialId) {
		return LIGHT_CRUDE_OIL.equals(materialId)
			|| MEDIUM_CRUDE_OIL.equals(materialId)
			|| HEAVY_CRUDE_OIL.equals(materialId);
	}

	/**
	 * Repeated entries mean several containers of that output. Light crude gives four containers
	 * from one, and heavy crude gives five. Any other id gives an empty list, which
	 * handleRetortUse treats as a pass.
	 */
	private static List<class_2960> retortOutputsFor(class_2960 materialId) {
		if (LIGHT_CRUDE_OIL.equals(materialId)) {
			return List.of(UNSTABLE_NAPHTHA, UNSTABLE_NAPHTHA, KEROSENE_CUT, LIGHT_GAS_OIL);
		}

		if (MEDIUM_CRUDE_OIL.equals(materialId)) {
			return List.of(UNSTABLE_NAPHTHA, KEROSENE_CUT, LIGHT_GAS_OIL, HEAVY_FUEL_OIL);
		}

		if (HEAVY_CRUDE_OIL.equals(materialId)) {
			return List.of(KEROSENE_CUT, LIGHT_GAS_OIL, HEAVY_FUEL_OIL, OIL_RESIDUE, OIL_RESIDUE);
		}

		return List.of();
	}

	/**
	 * All ids here share the nltst namespace.
	 */
	private static class_2960 id(String path) {
		return new class_2960("nltst", path);
	}

	/**
	 * Immutable: heat and advanceOutput return new instances, so callers must put the result back
	 * into PrimitiveOilRetortState for progress to persist.
	 */
	private record RetortBatch(
		ManifestationType containerType,
		class_2960 sourceMaterialId,
		List<class_2960> outputs,
		int heatedTicks,
		int outputIndex
	) {
		boolean ready() {
			return this.heatedTicks >= RETORT_HEATED_TICKS;
		}

		boolean complete() {
			return this.outputIndex >= this.outputs.size();
		}

		@Nullable
		class_2960 nextOutputMaterial() {
			return this.complete() ? null : this.outputs.get(this.outputIndex);
		}

		/**
		 * Once ready, the same instance is returned, so heatedTicks stops at RETORT_HEATED_TICKS
		 * and tick no longer changes the batch.
		 */
		RetortBatch heat() {
			return this.ready() ? this : new RetortBatch(this.containerType, this.sourceMaterialId, this.outputs, this.heatedTicks + 1, this.outputIndex);
		}

		RetortBatch advanceOutput() {
			return new RetortBatch(this.containerType, this.sourceMaterialId, this.outputs, this.heatedTicks, this.outputIndex + 1);
		}

		/**
		 * The position is packed into a long under Pos, and the outputs are stored as one
		 * comma-joined string.
		 */
		class_2487 toNbt(class_2338 pos) {
			class_2487 nbt = new class_2487();
			nbt.method_10544("Pos", pos.method_10063());
			nbt.method_10582("ContainerType", this.containerType.serializedName());
			nbt.method_10582("SourceMaterialId", this.sourceMaterialId.toString());
			nbt.method_10582("Outputs", joinIdentifiers(this.outputs));
			nbt.method_10569("HeatedTicks", this.heatedTicks);
			nbt.method_10569("OutputIndex", this.outputIndex);
			return nbt;
		}

		/**
		 * Damaged data gets defaults. An unknown container type becomes BUCKET, an unparsable
		 * source becomes medium crude, and negative counts become 0. Blank outputs are rebuilt
		 * from the source only if it parsed: blank outputs with light crude give the four-entry
		 * light list. With an unparsable source the list stays empty, so complete() is already
		 * true.
		 */
		static RetortBatch fromNbt(class_2487 nbt) {
			ManifestationType containerType = containerTypeFromSerializedName(nbt.method_10558("ContainerType"));
			class_2960 sourceMaterialId = class_2960.method_12829(nbt.method_10558("SourceMaterialId"));
			List<class_2960> outputs = parseIdentifierList(nbt.method_10558("Outputs"));
			return new RetortBatch(
				containerType == null ? ManifestationType.BUCKET : containerType,
				sourceMaterialId == null ? MEDIUM_CRUDE_OIL : sourceMaterialId,
				outputs.isEmpty() && sourceMaterialId != null ? retortOutputsFor(sourceMaterialId) : outputs,
				Math.max(0, nbt.method_10550("HeatedTicks")),
				Math.max(0, nbt.method_10550("OutputIndex"))
			);
		}
	}

	/**
	 * Two outputs join as nltst:kerosene_cut,nltst:light_gas_oil, the form parseIdentifierList
	 * splits again.
	 */
	private static String joinIdentifiers(List<class_2960> identifiers) {
		StringJoiner joiner = new StringJoiner(",");
		for (class_2960 identifier : identifiers) {
			joiner.add(identifier.toString());
		}

		return joiner.toString();
	}

	/**
	 * Null or blank input gives an empty list. Tokens are trimmed, tokens that do not parse are
	 * dropped, and the result cannot be modified.
	 */
	private static List<class_2960> parseIdentifierList(String rawValue) {
		if (rawValue == null || rawValue.isBlank()) {
			return List.of();
		}

		List<class_2960> identifiers = new ArrayList<>();
		for (String token : rawValue.split(",")) {
			class_2960 identifier = class_2960.method_12829(token.trim());
			if (identifier != null) {
				identifiers.add(identifier);
			}
		}

		return List.copyOf(identifiers);
	}

	/**
	 * Per-world saved data stored under DATA_NAME. The LinkedHashMap keeps insertion order, so
	 * ticking and saving visit batches in the order they were started.
	 */
	private static final class PrimitiveOilRetortState extends class_18 {
		private static final String DATA_NAME = "nltst_primitive_oil_retorts";

		private final Map<class_2338, RetortBatch> batches = new LinkedHashMap<>();

		static PrimitiveOilRetortState get(class_3218 world) {
			class_26 manager = world.method_17983();
			// method_17924 loads existing data through fromNbt, or creates a new instance when
			// there is none.
			return manager.method_17924(PrimitiveOilRetortState::fromNbt, PrimitiveOilRetortState::new, DATA_NAME);
		}

		@Nullable
		RetortBatch get(class_2338 pos) {
			return this.batches.get(pos);
		}

		void start(class_2338 pos, RetortBatch batch) {
			this.put(pos, batch);
		}

		void put(class_2338 pos, RetortBatch batch) {
			// The key stored is pos.method_10062(), not the caller's object, and method_80 follows
			// every change.
			this.batches.put(pos.method_10062(), batch);
			this.method_80();
		}

		void remove(class_2338 pos) {
			// method_80 is called only when an entry was actually removed.
			if (this.batches.remove(pos) != null) {
				this.method_80();
			}
		}

		void tick(class_3218 world) {
			boolean dirty = false;
			// Removals and heat updates are gathered here and applied after the loop, since
			// removing from the map during entrySet iteration would throw
			// ConcurrentModificationException.
			List<class_2338> remove = new ArrayList<>();
			Map<class_2338, RetortBatch> heated = new LinkedHashMap<>();
			for (Map.Entry<class_2338, RetortBatch> entry : this.batches.entrySet()) {
				class_2338 pos = entry.getKey();
				RetortBatch batch = entry.getValue();
				// If the retort block at pos is gone, its batch is dropped along with any outputs
				// not yet withdrawn.
				if (!world.method_8320(pos).method_27852(class_2246.field_10593)) {
					remove.add(pos);
					dirty = true;
					continue;
				}

				// Batches that are ready or unheated are skipped and leave the dirty flag
				// unchanged.
				if (!batch.ready() && isHeatedRetort(world, pos)) {
					heated.put(pos, batch.heat());
					dirty = true;
				}
			}

			for (class_2338 pos : remove) {
				this.batches.remove(pos);
			}

			// putAll replaces values under existing keys, so the order from the first start is
			// kept.
			this.batches.putAll(heated);

			if (dirty) {
				this.method_80();
			}
		}

		@Override
		public class_2487 method_75(class_2487 nbt) {
			class_2499 list = new class_2499();
			for (Map.Entry<class_2338, RetortBatch> entry : this.batches.entrySet()) {
				list.add(entry.getValue().toNbt(entry.getKey()));
			}

			nbt.method_10566("Batches", list);
			return nbt;
		}

		static PrimitiveOilRetortState fromNbt(class_2487 nbt) {
			PrimitiveOilRetortState state = new PrimitiveOilRetortState();
			// 10 = compound tag type
			class_2499 list = nbt.method_10554("Batches", 10);
			for (int i = 0; i < list.size(); i++) {
				class_2487 batchNbt = list.method_10602(i);
				// The map key is rebuilt from the packed Pos long written by toNbt.
				class_2338 pos = class_2338.method_10092(batchNbt.method_10537("Pos"));
				state.batches.put(pos, RetortBatch.fromNbt(batchNbt));
			}

			return state;
		}
	}

	/**
	 * Returns a type only if its serialized name matches and it is a container manifestation;
	 * otherwise null, which RetortBatch.fromNbt replaces with BUCKET.
	 */
	@Nullable
	private static ManifestationType containerTypeFromSerializedName(String rawValue) {
		for (ManifestationType type : ManifestationType.values()) {
			if (type.serializedName().equals(rawValue) && NltstMaterialRegistry.isContainerManifestation(type)) {
				return type;
			}
		}

		return null;
	}
}
