/*
 * Draws a pannable, zoomable chunk map of clan territory and turns mouse input into claim, unclaim
 * and per-chunk land-flag requests sent to the server. init lays out the mode buttons, view
 * controls, home actions and, in land mode, flag checkboxes, using the cached ClientClaimMap data
 * and the viewer's rank permissions. Each render frame re-centres the view, asks the server for
 * the visible window and player positions (both throttled), then draws terrain, territory, spawn
 * zone, names, markers and the side panel. The mouse handlers share the view centre, panning and
 * painting state with render; a paint stroke collects chunks and sends them on release. The brush
 * mode and zoom index are static, so every instance of the tab shares them.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.client.ClientBorders;
import com.galnetec.nutecclans.client.ClientClaimMap;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;
import com.galnetec.nutecclans.network.ClaimMapData;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.MapPlayersData;
import com.galnetec.nutecclans.network.SpawnZone;
import com.galnetec.nutecclans.term.Terms;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pick-up-the-brush map editing: paint territory, set the home, see per-chunk state. */
public final class ClaimsTab implements ClanTab {
	@Override
	public Component title() {
		return Component.translatable("nutecclans.gui.tab.claims");
	}

	@Override
	public boolean isVisible(ClanGuiData.ClanView view) {
		// Even Outsiders get a (read-only) map.
		return true;
	}

	/** The brush; static so the choice survives reopening the screen. */
	private enum Mode {
		MOVE, CLAIM, UNCLAIM, LAND
	}

	/** Discrete zoom levels (chunk radii). */
	private static final int[] ZOOMS = {4, 6, 8, 12, 16, 24, 32};

	private static Mode mode = Mode.MOVE;
	/**
	 * Index into ZOOMS; -1 means not yet chosen, and radius() fills it in from the config on first
	 * use.
	 */
	private static int zoom = -1;

	/**
	 * While true, updateView recentres the map on the player every frame; a real pan drag or the
	 * home button clears it, and the "me" button or a dimension change sets it again.
	 */
	private boolean follow = true;
	/**
	 * Map centre in chunk units, fractional, so a block position converts as block / 16.
	 */
	private double viewX;
	private double viewZ;
	/**
	 * Dimension id last seen by updateView; starting empty makes the first frame count as a
	 * dimension change and turn follow on.
	 */
	private String viewDimension = "";
	private boolean panning;
	private double lastMouseX;
	private double lastMouseY;
	private boolean painting;
	private boolean paintClaim;
	/**
	 * Chunks painted in the current stroke, in painting order and without duplicates; paintAt
	 * stops adding at 512 entries.
	 */
	private final Set<Long> selection = new LinkedHashSet<>();
	/**
	 * Claim-map version and time captured when a stroke was sent; render keeps the selection
	 * visible until the version moves on or 3 seconds pass.
	 */
	private int sentVersion = -1;
	private long sentAt;
	/**
	 * Integer.MIN_VALUE makes the first requestWindow call see a changed centre and send a
	 * request.
	 */
	private int requestedX = Integer.MIN_VALUE;
	private int requestedZ;
	private int requestedRadius;
	/**
	 * Millisecond timestamps used to throttle the map request to one per 250 ms and the players
	 * request to one per second.
	 */
	private long lastRequest;
	private long lastPlayersRequest;

	/**
	 * Resolves the zoom lazily by choosing the ZOOMS entry nearest the configured radius (default
	 * 8); the strict comparison keeps the smaller radius on a tie, so 10 gives 8 and 20 gives 16.
	 */
	private static int radius() {
		if (zoom < 0) {
			int wanted = ClanConfig.getOr(ClanConfig.MAP_RADIUS::get, 8);
			zoom = 0;
			for (int i = 0; i < ZOOMS.length; i++) {
				if (Math.abs(ZOOMS[i] - wanted) < Math.abs(ZOOMS[zoom] - wanted)) zoom = i;
			}
		}
		return ZOOMS[zoom];
	}

	/**
	 * Pixels per chunk: the map shows 2 * radius + 1 chunks across, so a 300 px map at radius 8
	 * gives 300 / 17 ≈ 17.6 px per cell.
	 */
	private float cellSize() {
		return (float) size / (radius() * 2 + 1);
	}

	private ClanScreen screen;
	private int mapX;
	private int mapY;
	private int size;
	private int sideX;
	private int contentY;
	private int contentH;

	@Override
	public void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int width, int height) {
		this.screen = screen;
		contentY = y;
		contentH = height;
		int sideWidth = 150;
		// The square map takes whatever height is left below the 22 px button row and whatever
		// width is left beside the 150 px side panel, but never less than 60 px.
		size = Math.max(60, Math.min(height - 22, width - sideWidth - 12));
		mapX = x;
		mapY = y + 22;
		sideX = x + size + 12;
		ClaimMapData data = ClientClaimMap.data();

		int bx = x;
		// One segmented button per brush; a brush the data or rank doesn't permit is shown but
		// disabled, with a "_locked" tooltip.
		for (Mode m : Mode.values()) {
			boolean allowed = switch (m) {
				case MOVE -> true;
				case CLAIM -> data != null && data.canClaim();
				case UNCLAIM -> data != null && data.canUnclaim();
				case LAND -> view != null && view.viewerHas(RankPermission.MANAGE_LAND);
			};
			// The static mode may still hold a brush chosen under earlier permissions, so it falls
			// back to MOVE once that brush is no longer allowed.
			if (!allowed && mode == m) mode = Mode.MOVE;
			Component label = Component.translatable("nutecclans.gui.claims.mode." + m.name().toLowerCase(Locale.ROOT));
			int w = screen.font().width(label) + 16;
			ThemedButton button = screen.add(new ThemedButton(bx, y, w, 16, label, ThemedButton.Style.SEGMENT,
					() -> {
						mode = m;
						screen.refresh();
					}).selected(mode == m));
			button.active = allowed;
			button.setTooltip(tip("nutecclans.gui.claims.tip.mode." + m.name().toLowerCase(Locale.ROOT) + (allowed ? "" : "_locked")));
			bx += w + 2;
		}

		// Client-only overlay options.
		Component bordersLabel = Component.translatable("nutecclans.gui.claims.borders");
		screen.add(new ThemedCheckbox(sideX + sideWidth - ThemedCheckbox.width(bordersLabel), y + 22 - 2, bordersLabel,
				ClientBorders.enabled(), ClientBorders::setEnabled));

		// View controls, right-aligned so they never collide with the mode buttons.
		int rx = sideX + sideWidth;
		// View controls are laid out from the right edge of the side panel leftwards, each step
		// subtracting the next button's width plus a gap.
		rx -= 40;
		// Centring on the home is only offered when the home lies in the dimension the player is
		// currently in.
		boolean homeHere = data != null && data.hasHome() && Minecraft.getInstance().player != null
				&& data.homeDimension().equals(Minecraft.getInstance().player.level().dimension().location().toString());
		ThemedButton home = screen.add(new ThemedButton(rx, y, 40, 16,
				Component.translatable("nutecclans.gui.claims.center_home"), ThemedButton.Style.SECONDARY, () -> {
					ClaimMapData d = ClientClaimMap.data();
					if (d == null || !d.hasHome()) return;
					BlockPos h = BlockPos.of(d.home());
					follow = false;
					// Adding 0.5 before dividing by 16 centres the view on the middle of the home
					// block rather than its corner.
					viewX = (h.getX() + 0.5) / 16.0;
					viewZ = (h.getZ() + 0.5) / 16.0;
				}));
		home.active = homeHere;
		home.setTooltip(tip(homeHere ? "nutecclans.gui.claims.tip.home"
				: data != null && data.hasHome() ? "nutecclans.gui.claims.tip.home_elsewhere" : "nutecclans.gui.claims.tip.home_none"));
		rx -= 34;
		screen.add(new ThemedButton(rx, y, 32, 16, Component.translatable("nutecclans.gui.claims.center_me"),
				ThemedButton.Style.SECONDARY, () -> follow = true)).setTooltip(tip("nutecclans.gui.claims.tip.me"));
		rx -= 22;
		screen.add(new ThemedButton(rx, y, 18, 16, Component.literal("+"), ThemedButton.Style.SECONDARY,
				() -> setZoom(zoom - 1))).setTooltip(tip("nutecclans.gui.claims.tip.zoom_in"));
		rx -= 20;
		screen.add(new ThemedButton(rx, y, 18, 16, Component.literal("−"), ThemedButton.Style.SECONDARY,
				() -> setZoom(zoom + 1))).setTooltip(tip("nutecclans.gui.claims.tip.zoom_out"));

		// Land mode: flag overrides for the selected chunk, which must be your own.
		if (mode == Mode.LAND && selected != Long.MIN_VALUE && view != null) {
			ClaimMapData.Owner owner = ClientClaimMap.owner(selected);
			if (owner != null && owner.own()) {
				final long chunk = selected;
				int override = ClientClaimMap.flags(chunk);
				// Remembered so render() can rebuild the tab when the server's flags for this
				// chunk change.
				shownFlags = override;
				// USE_DEFAULT means the chunk has no override, so the checkboxes show the clan
				// defaults instead.
				int bits = override == ClaimSavedData.USE_DEFAULT ? view.landDefaults() : override;
				int ly = homeButtonsY();
				screen.add(new ThemedCheckbox(sideX, ly, Component.translatable("nutecclans.gui.land.use_default"),
						override == ClaimSavedData.USE_DEFAULT, v -> {
							if (v) PacketDistributor.sendToServer(new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.CHUNK_RESET, 0, false, chunk));
							else {
								// First toggle switches the chunk to "its own setup", starting from the clan default.
								LandFlag first = LandFlag.values()[0];
								// The first flag is sent with the value it already has in the
								// defaults, so switching to an override changes no flag's
								// effective value.
								PacketDistributor.sendToServer(new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.CHUNK_FLAG, first.ordinal(),
										first.in(view.landDefaults()), chunk));
							}
						}));
				ly += 18;
				for (LandFlag flag : LandTab.allowedFlags()) {
					ThemedCheckbox box = screen.add(new ThemedCheckbox(sideX, ly, Component.translatable(flag.translationKey()),
							flag.in(bits), v -> PacketDistributor.sendToServer(new ClanGuiRequests.LandEdit(ClanGuiRequests.LandEdit.CHUNK_FLAG,
									flag.ordinal(), v, chunk))));
					// Per-flag boxes stay greyed out until the chunk has its own override.
					box.active = override != ClaimSavedData.USE_DEFAULT;
					ly += 14;
				}
			} else selected = Long.MIN_VALUE;
		}

		// Home actions.
		if (mode != Mode.LAND && data != null && data.member()) {
			if (data.canSetHome() || data.hasHome()) {
				int hy = homeButtonsY();
				int hx = sideX;
				if (data.hasHome()) {
					screen.add(new ThemedButton(hx, hy, 50, 16, Component.translatable("nutecclans.gui.claims.go_home"),
							ThemedButton.Style.PRIMARY, () -> PacketDistributor.sendToServer(new ClanGuiRequests.GoHome())));
					hx += 52;
				}
				if (data.canSetHome()) {
					// Set-home is wide when it stands alone and narrow when it shares the row with
					// Go; the remove button then fills the rest of the 150 px panel.
					int sw = data.hasHome() ? 52 : 92;
					screen.add(new ThemedButton(hx, hy, sw, 16, Component.translatable(data.hasHome()
									? "nutecclans.gui.claims.set_home_short" : "nutecclans.gui.claims.set_home"),
							ThemedButton.Style.SECONDARY, () -> PacketDistributor.sendToServer(new ClanGuiRequests.SetHome(false))));
					hx += sw + 2;
					if (data.hasHome()) {
						screen.add(new ThemedButton(hx, hy, sideX + sideWidth - hx, 16,
								Component.translatable("nutecclans.gui.claims.remove_home"), ThemedButton.Style.SECONDARY,
								() -> PacketDistributor.sendToServer(new ClanGuiRequests.SetHome(true))));
					}
				}
			}
		}
	}

	/**
	 * Chunk picked in land mode; Long.MIN_VALUE is the "nothing selected" sentinel here and for
	 * the hovered chunk in render.
	 */
	private long selected = Long.MIN_VALUE;
	/**
	 * Override bits that were current when the flag checkboxes were built; render compares against
	 * it to spot server-side changes.
	 */
	private int shownFlags;

	/**
	 * Every tooltip key receives the clan term as its first argument, so translations can name the
	 * group.
	 */
	private static Tooltip tip(String key) {
		return Tooltip.create(Component.translatable(key, Terms.singular()));
	}

	private int homeButtonsY() {
		return contentY + 74;
	}

	/**
	 * Clamps to the valid range of ZOOMS; a lower index is a smaller radius, so "+" and scrolling
	 * up subtract one.
	 */
	private void setZoom(int index) {
		zoom = Math.max(0, Math.min(ZOOMS.length - 1, index));
	}

	private void updateView(LocalPlayer player) {
		String dim = player.level().dimension().location().toString();
		// On entering another dimension the old pan position is meaningless, so the view snaps
		// back to following the player.
		if (!dim.equals(viewDimension)) {
			viewDimension = dim;
			follow = true;
		}
		if (follow) {
			viewX = player.getX() / 16.0;
			viewZ = player.getZ() / 16.0;
		}
	}

	/**
	 * Asks the server for the chunks around the view centre, with one extra chunk of radius as
	 * padding.
	 */
	private void requestWindow() {
		int cx = (int) Math.floor(viewX);
		int cz = (int) Math.floor(viewZ);
		int r = radius() + 1; // padding so panning a pixel or two doesn't immediately fall off the data
		long now = System.currentTimeMillis();
		ClaimMapData data = ClientClaimMap.data();
		// A missing cache or one for another dimension also counts as changed, so a dimension
		// switch refetches even when the centre coordinates match.
		boolean changed = cx != requestedX || cz != requestedZ || r != requestedRadius
				|| data == null || !data.dimension().equals(viewDimension);
		// If the throttle blocks a changed request, the requested fields stay as they were, so the
		// next frame detects the change again and retries.
		if (changed && now - lastRequest > 250) {
			lastRequest = now;
			requestedX = cx;
			requestedZ = cz;
			requestedRadius = r;
			PacketDistributor.sendToServer(new ClanGuiRequests.ClaimMapRequest(cx, cz, r));
		}
		// Player positions are polled about once a second regardless of whether the view moved.
		if (now - lastPlayersRequest > 1000) {
			lastPlayersRequest = now;
			PacketDistributor.sendToServer(new ClanGuiRequests.MapPlayersRequest());
		}
	}

	private boolean onMap(double mx, double my) {
		// Half-open bounds, so a point on the right or bottom edge is off the map.
		return mx >= mapX && mx < mapX + size && my >= mapY && my < mapY + size;
	}

	private float screenX(double chunkX) {
		// The view centre maps to the middle of the map; e.g. a 300 px map at x 10 with viewX 4.5
		// and 17.6 px cells puts chunk edge 6 at 10 + 150 + 1.5 * 17.6 ≈ 186.
		return (float) (mapX + size / 2.0 + (chunkX - viewX) * cellSize());
	}

	private float screenY(double chunkZ) {
		return (float) (mapY + size / 2.0 + (chunkZ - viewZ) * cellSize());
	}

	/**
	 * Inverse of screenX/screenY; floor rather than a cast, so a position 0.3 chunks left of chunk
	 * 0 resolves to -1 instead of 0.
	 */
	private long chunkAt(double mx, double my) {
		int cx = (int) Math.floor(viewX + (mx - mapX - size / 2.0) / cellSize());
		int cz = (int) Math.floor(viewZ + (my - mapY - size / 2.0) / cellSize());
		return ChunkPos.asLong(cx, cz);
	}

	private void paintAt(double mx, double my) {
		// Strokes are capped at 512 chunks; further cells under the cursor are ignored.
		if (!painting || !onMap(mx, my) || selection.size() >= 512) return;
		long chunk = chunkAt(mx, my);
		ClaimMapData.Owner owner = ClientClaimMap.owner(chunk);
		ClaimMapData d = ClientClaimMap.data();
		// Spawn-zone chunks are skipped only when claiming; unclaiming is left to the ownership
		// rule below.
		if (paintClaim && d != null && d.spawnZone().covers(viewDimension, ChunkPos.getX(chunk), ChunkPos.getZ(chunk)))
			return;
		// Paint only among the allowed — drags don't wander into foreign territory.
		if (paintClaim ? owner == null : (owner != null && owner.own())) selection.add(chunk);
	}

	/**
	 * Right button always pans and left pans in MOVE mode; any press on the map is reported as
	 * handled, even when no action follows.
	 */
	@Override
	public boolean mousePressed(ClanGuiData.ClanView view, double mouseX, double mouseY, int button) {
		if (!onMap(mouseX, mouseY)) return false;
		if (Minecraft.getInstance().player == null) return false;
		boolean left = button == 0;
		boolean right = button == 1;
		if (right || (left && mode == Mode.MOVE)) {
			panning = true;
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			return true;
		}
		ClaimMapData data = ClientClaimMap.data();
		// In land mode a click selects only an own chunk; clicking anything else clears the
		// selection, and the screen refresh rebuilds the flag editor.
		if (left && mode == Mode.LAND) {
			long chunk = chunkAt(mouseX, mouseY);
			ClaimMapData.Owner owner = ClientClaimMap.owner(chunk);
			selected = owner != null && owner.own() ? chunk : Long.MIN_VALUE;
			screen.refresh();
			return true;
		}
		if (left && data != null) {
			// Each stroke starts from an empty selection, so chunks from the previous stroke that
			// are still shown are dropped.
			selection.clear();
			painting = true;
			paintClaim = mode == Mode.CLAIM;
			paintAt(mouseX, mouseY);
		}
		return true;
	}

	@Override
	public boolean mouseDragged(ClanGuiData.ClanView view, double mouseX, double mouseY) {
		if (panning) {
			float cell = cellSize();
			// The drag delta is divided by the cell size and subtracted, so the map moves with the
			// cursor; dragging right by one cell moves the view one chunk left.
			viewX -= (mouseX - lastMouseX) / cell;
			viewZ -= (mouseY - lastMouseY) / cell;
			// A press without real movement leaves follow on, so a plain click in MOVE mode
			// doesn't detach the view from the player.
			if (mouseX != lastMouseX || mouseY != lastMouseY) follow = false;
			lastMouseX = mouseX;
			lastMouseY = mouseY;
			return true;
		}
		if (painting) {
			paintAt(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public void mouseReleased(ClanGuiData.ClanView view) {
		panning = false;
		if (!painting) return;
		painting = false;
		if (selection.isEmpty()) return;
		List<Long> all = new ArrayList<>(selection);
		// Splits the stroke into packets of at most MAX_BATCH chunks; with a batch size of B, 2B +
		// 1 chunks go out as three packets, the last holding one chunk.
		for (int i = 0; i < all.size(); i += ClaimService.MAX_BATCH) {
			PacketDistributor.sendToServer(new ClanGuiRequests.ClaimChunks(paintClaim,
					List.copyOf(all.subList(i, Math.min(all.size(), i + ClaimService.MAX_BATCH)))));
		}
		// Until the fresh data lands, keep the selection on screen — it's about to become real claims.
		sentVersion = ClientClaimMap.version();
		// Paired with sentVersion, this lets render decide when the painted overlay can disappear.
		sentAt = System.currentTimeMillis();
	}

	@Override
	public boolean mouseScrolled(ClanGuiData.ClanView view, double mouseX, double mouseY, double scrollY) {
		if (!onMap(mouseX, mouseY) || scrollY == 0) return false;
		// Positive scroll (wheel up) zooms in by one step, negative zooms out.
		setZoom(zoom + (scrollY > 0 ? -1 : 1));
		return true;
	}

	@Override
	public void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view, int x, int y, int width, int height, int mouseX, int mouseY) {
		Minecraft mc = screen.getMinecraft();
		LocalPlayer player = mc.player;
		ClientLevel level = mc.level;
		Font font = screen.font();
		// Without a player or level there is nothing to centre on or draw terrain from, so the
		// whole tab, side panel included, is skipped.
		if (player == null || level == null) return;

		// The view is updated before the request, so the request covers the centre that is about
		// to be drawn.
		updateView(player);
		requestWindow();
		ClaimMapData data = ClientClaimMap.data();
		// Outside a stroke, the selection lives until the cache version moves past the one
		// captured on send, or 3 seconds pass without new data.
		if (!painting && !selection.isEmpty()
				&& (ClientClaimMap.version() != sentVersion || System.currentTimeMillis() - sentAt > 3000))
			selection.clear();

		int r = radius();
		float cell = cellSize();
		int ccx = (int) Math.floor(viewX);
		int ccz = (int) Math.floor(viewZ);
		// Drawing reaches one chunk beyond the visible radius, matching the padding requested from
		// the server, so partly visible edge cells are filled.
		int reach = r + 1;

		// The map itself.
		Theme.roundRect(g, mapX - 2, mapY - 2, size + 4, size + 4, 4, Theme.MENU_EDGE);
		g.fill(mapX, mapY, mapX + size, mapY + size, Theme.backgroundOpaque());
		g.fill(mapX, mapY, mapX + size, mapY + size, Theme.SURFACE);
		// Everything drawn until disableScissor is clipped to the map square.
		g.enableScissor(mapX, mapY, mapX + size, mapY + size);

		// Terrain.
		ClaimTerrain.update(level, ccx, ccz, reach);
		// The terrain image spans 2 * reach + 1 chunks from the top-left corner of the padded
		// window, and its width in pixels comes from the rounded screen edges.
		int tx = Math.round(screenX(ccx - reach));
		int ty = Math.round(screenY(ccz - reach));
		int tw = Math.round(screenX(ccx + reach + 1)) - tx;
		ClaimTerrain.draw(g, tx, ty, tw);

		// Chunk grid, hidden when zoomed far out.
		if (cell >= 6f) {
			// The loop runs to reach + 1 to draw the closing line on the far side of the last
			// cell.
			for (int i = -reach; i <= reach + 1; i++) {
				int gx = Math.round(screenX(ccx + i));
				int gy = Math.round(screenY(ccz + i));
				g.fill(gx, mapY, gx + 1, mapY + size, 0x14000000);
				g.fill(mapX, gy, mapX + size, gy + 1, 0x14000000);
			}
		}

		// Territory: a tint per chunk, a solid outline on your own chunks and a dashed one on others'.
		for (int dz = -reach; dz <= reach; dz++) {
			for (int dx = -reach; dx <= reach; dx++) {
				int cx = ccx + dx;
				int cz = ccz + dz;
				ClaimMapData.Owner owner = ClientClaimMap.owner(ChunkPos.asLong(cx, cz));
				if (owner == null) continue;
				int x0 = Math.round(screenX(cx));
				int y0 = Math.round(screenY(cz));
				int x1 = Math.round(screenX(cx + 1));
				int y1 = Math.round(screenY(cz + 1));
				int rgb = owner.color() & 0xFFFFFF;
				// Own chunks get a stronger tint (alpha 0x66) than other owners' (0x40), over the
				// owner's colour with its alpha bits stripped.
				g.fill(x0, y0, x1, y1, (owner.own() ? 0x66000000 : 0x40000000) | rgb);
				// An edge is drawn wherever the neighbour has a different Owner object, wilderness
				// (null) included; the comparison is by reference.
				boolean n = ClientClaimMap.owner(ChunkPos.asLong(cx, cz - 1)) != owner;
				boolean s = ClientClaimMap.owner(ChunkPos.asLong(cx, cz + 1)) != owner;
				boolean w = ClientClaimMap.owner(ChunkPos.asLong(cx - 1, cz)) != owner;
				boolean e = ClientClaimMap.owner(ChunkPos.asLong(cx + 1, cz)) != owner;
				if (owner.own()) {
					int edge = 0xFF000000 | rgb;
					// Outlines thicken to 2 px once cells reach 8 px.
					int t = cell >= 8 ? 2 : 1;
					if (n) g.fill(x0, y0, x1, y0 + t, edge);
					if (s) g.fill(x0, y1 - t, x1, y1, edge);
					if (w) g.fill(x0, y0, x0 + t, y1, edge);
					if (e) g.fill(x1 - t, y0, x1, y1, edge);
				} else {
					int red = 0xFFDC4B4B;
					// The far edges are drawn one pixel inside the cell so they land within its
					// bounds.
					if (n) dashH(g, x0, x1, y0, red);
					if (s) dashH(g, x0, x1, y1 - 1, red);
					if (w) dashV(g, x0, y0, y1, red);
					if (e) dashV(g, x1 - 1, y0, y1, red);
				}
			}
		}

		// The spawn zone: tinted, outlined, labelled — and never paintable.
		drawSpawnZone(g, font, data, ccx, ccz, reach);

		// Names of other owners' territories.
		drawOtherNames(g, font, ccx, ccz, reach);

		// The paint-in-progress overlay — white claims, red unclaims, so the brush never lies.
		int selColor = paintClaim ? 0x70FFFFFF : 0x70DC4B4B;
		for (long chunk : selection) {
			int cx = ChunkPos.getX(chunk);
			int cz = ChunkPos.getZ(chunk);
			g.fill(Math.round(screenX(cx)), Math.round(screenY(cz)),
					Math.round(screenX(cx + 1)), Math.round(screenY(cz + 1)), selColor);
		}

		// Land-flag dots, and the chunk being inspected.
		if (mode == Mode.LAND) {
			for (int dz = -reach; dz <= reach; dz++) {
				for (int dx = -reach; dx <= reach; dx++) {
					long chunk = ChunkPos.asLong(ccx + dx, ccz + dz);
					// A white dot marks every visible chunk that has its own flag override,
					// whoever owns it.
					if (ClientClaimMap.flags(chunk) != ClaimSavedData.USE_DEFAULT)
						Theme.circle(g, screenX(ccx + dx + 0.5), screenY(ccz + dz + 0.5),
								Math.max(1.5f, cell / 8f), 0xFFFFFFFF);
				}
			}
			if (selected != Long.MIN_VALUE) {
				int x0 = Math.round(screenX(ChunkPos.getX(selected)));
				int y0 = Math.round(screenY(ChunkPos.getZ(selected)));
				int x1 = Math.round(screenX(ChunkPos.getX(selected) + 1));
				int y1 = Math.round(screenY(ChunkPos.getZ(selected) + 1));
				int highlight = 0xFFFFFF00;
				g.fill(x0, y0, x1, y0 + 2, highlight);
				g.fill(x0, y1 - 2, x1, y1, highlight);
				g.fill(x0, y0, x0 + 2, y1, highlight);
				g.fill(x1 - 2, y0, x1, y1, highlight);
			}
			// When the server's flags for the selected chunk differ from those the checkboxes were
			// built from, the screen is refreshed so they show the new state.
			if (selected != Long.MIN_VALUE && ClientClaimMap.flags(selected) != shownFlags) screen.refresh();
		}

		// The chunk under the cursor.
		long hovered = Long.MIN_VALUE;
		// Hover is suppressed while panning so the outline doesn't flicker across cells during a
		// drag.
		if (onMap(mouseX, mouseY) && !panning) {
			hovered = chunkAt(mouseX, mouseY);
			int x0 = Math.round(screenX(ChunkPos.getX(hovered)));
			int y0 = Math.round(screenY(ChunkPos.getZ(hovered)));
			int x1 = Math.round(screenX(ChunkPos.getX(hovered) + 1));
			int y1 = Math.round(screenY(ChunkPos.getZ(hovered) + 1));
			g.fill(x0, y0, x1, y0 + 1, 0xFFFFFFFF);
			g.fill(x0, y1 - 1, x1, y1, 0xFFFFFFFF);
			g.fill(x0, y0, x0 + 1, y1, 0xFFFFFFFF);
			g.fill(x1 - 1, y0, x1, y1, 0xFFFFFFFF);
		}

		// The clan home as a drawn icon, with a label on hover.
		String hoverLabel = null;
		// The home icon appears only when its dimension matches the map's dimension.
		if (data != null && data.hasHome() && data.homeDimension().equals(viewDimension)) {
			BlockPos h = BlockPos.of(data.home());
			float hx = screenX(h.getX() / 16.0);
			float hy = screenY(h.getZ() / 16.0);
			drawHome(g, hx, hy);
			// Hover labels are checked in drawing order, so a later marker's label wins: players
			// over the home, the viewer's own dot over everything.
			if (Math.abs(mouseX - hx) < 6 && Math.abs(mouseY - hy) < 6)
				hoverLabel = Component.translatable("nutecclans.gui.claims.home_label", Terms.singularCap()).getString();
		}

		// Players sent by the server: a coloured dot each, named on hover; non-own players are labelled as allies.
		for (MapPlayersData.Entry p : ClientClaimMap.players()) {
			float px = screenX(p.x() / 16.0);
			float pz = screenY(p.z() / 16.0);
			Theme.circle(g, px, pz, 3.5f, 0xFF000000);
			Theme.circle(g, px, pz, 2.5f, 0xFF000000 | p.color());
			if (Math.abs(mouseX - px) < 5 && Math.abs(mouseY - pz) < 5)
				hoverLabel = p.own() ? p.name()
						: Component.translatable("nutecclans.gui.claims.ally_player", p.name()).getString();
		}

		// You.
		float meX = screenX(player.getX() / 16.0);
		float meY = screenY(player.getZ() / 16.0);
		Theme.circle(g, meX, meY, 4f, 0xFF000000);
		Theme.circle(g, meX, meY, 3f, 0xFFFFFFFF);
		if (Math.abs(mouseX - meX) < 5 && Math.abs(mouseY - meY) < 5)
			hoverLabel = Component.translatable("nutecclans.map.you").getString();

		// Balloon: after every marker above, so it lands on top.
		g.disableScissor();
		if (hoverLabel != null) {
			// Pending batched draws are flushed so the markers are committed before the balloon is
			// drawn over them.
			g.flush();
			int lw = font.width(hoverLabel) + 8;
			// The balloon sits right of the cursor but is pulled left so it doesn't run past the
			// map's right edge.
			int lx = Math.min(mouseX + 8, mapX + size - lw);
			int ly = mouseY - 14;
			Theme.roundRect(g, lx, ly, lw, 12, 3, 0xE0101010);
			Theme.text(g, font, hoverLabel, lx + 4, ly + 2, 0xFFFFFFFF);
		}

		// The side panel is drawn every frame with the chunk under the cursor, or the sentinel
		// when none.
		renderSide(g, font, data, hovered, contentY, contentH);
	}

	/** The spawn zone: tinted, outlined and labelled at its centre. */
	private void drawSpawnZone(GuiGraphics g, Font font, ClaimMapData data, int ccx, int ccz, int reach) {
		// Nothing is drawn without data, for a zero or negative radius, or when the zone is in
		// another dimension.
		if (data == null || data.spawnZone().radius() <= 0 || !data.spawnZone().dimension().equals(viewDimension))
			return;
		SpawnZone zone = data.spawnZone();
		int red = 0xFFE03030;
		int t = cellSize() >= 8 ? 2 : 1;
		for (int dz = -reach; dz <= reach; dz++) {
			for (int dx = -reach; dx <= reach; dx++) {
				int cx = ccx + dx;
				int cz = ccz + dz;
				if (!zone.covers(viewDimension, cx, cz)) continue;
				int x0 = Math.round(screenX(cx));
				int y0 = Math.round(screenY(cz));
				int x1 = Math.round(screenX(cx + 1));
				int y1 = Math.round(screenY(cz + 1));
				g.fill(x0, y0, x1, y1, 0x30E03030);
				// Each covered cell gets an outline only on sides whose neighbour is outside the
				// zone, which traces the zone's border.
				if (!zone.covers(viewDimension, cx, cz - 1)) g.fill(x0, y0, x1, y0 + t, red);
				if (!zone.covers(viewDimension, cx, cz + 1)) g.fill(x0, y1 - t, x1, y1, red);
				if (!zone.covers(viewDimension, cx - 1, cz)) g.fill(x0, y0, x0 + t, y1, red);
				if (!zone.covers(viewDimension, cx + 1, cz)) g.fill(x1 - t, y0, x1, y1, red);
			}
		}
		// The label is centred horizontally on the zone's position, converted to chunks, and hangs
		// 8 px below it.
		float lx = screenX(zone.x() / 16.0);
		float ly = screenY(zone.z() / 16.0);
		String label = Component.translatable("nutecclans.gui.claims.spawn_zone").getString();
		int w = font.width(label) + 6;
		Theme.roundRect(g, lx - w / 2f, ly + 8, w, 12, 3, 0xB0000000);
		Theme.text(g, font, label, Math.round(lx - w / 2f) + 3, Math.round(ly) + 10, 0xFFFF8080);
	}

	private static void dashH(GuiGraphics g, int x0, int x1, int y, int color) {
		// Draws 3 px dashes every 5 px, trimmed at the end; from 0 to 12 that gives 0–3, 5–8 and
		// 10–12.
		for (int x = x0; x < x1; x += 5) g.fill(x, y, Math.min(x + 3, x1), y + 1, color);
	}

	private static void dashV(GuiGraphics g, int x, int y0, int y1, int color) {
		for (int y = y0; y < y1; y += 5) g.fill(x, y, x + 1, Math.min(y + 3, y1), color);
	}

	/** The clan home as an icon: a little house in the accent colour with a dark outline and door, centred on the
	 * home position. */
	private static void drawHome(GuiGraphics g, float cx, float cy) {
		int x = Math.round(cx);
		int y = Math.round(cy);
		int fill = Theme.accent();
		// The black shapes are one pixel larger on each side than the accent fill drawn over them,
		// which leaves the dark outline.
		g.fill(x - 5, y - 1, x + 6, y + 6, 0xFF000000); // walls
		for (int i = 0; i <= 5; i++) { // roof slopes
			// Each roof row is two pixels wider than the one above, from 2 px at the peak to 12 px
			// at the eaves.
			g.fill(x - i - 1, y - 6 + i, x + i + 2, y - 5 + i, 0xFF000000);
		}
		g.fill(x - 4, y, x + 5, y + 5, fill);
		for (int i = 0; i < 5; i++) {
			g.fill(x - i, y - 5 + i, x + i + 1, y - 4 + i, fill);
		}
		g.fill(x - 1, y + 2, x + 2, y + 5, 0xFF000000); // door
	}

	/** One name plate per connected area of another owner's chunks, fitted to the area's screen width and centred
	 * on it. */
	private void drawOtherNames(GuiGraphics g, Font font, int ccx, int ccz, int reach) {
		// Flood-fills each other owner's connected area within the window; done keeps a chunk from
		// being labelled or queued twice.
		LongOpenHashSet done = new LongOpenHashSet();
		ArrayDeque<Long> queue = new ArrayDeque<>();
		for (int dz = -reach; dz <= reach; dz++) {
			for (int dx = -reach; dx <= reach; dx++) {
				long start = ChunkPos.asLong(ccx + dx, ccz + dz);
				ClaimMapData.Owner owner = ClientClaimMap.owner(start);
				// Own territory gets no name plate, and chunks already swept into an earlier area
				// are skipped.
				if (owner == null || owner.own() || done.contains(start)) continue;
				double sumX = 0;
				double sumZ = 0;
				int count = 0;
				int minX = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				done.add(start);
				queue.add(start);
				while (!queue.isEmpty()) {
					long c = queue.poll();
					int x = ChunkPos.getX(c);
					int z = ChunkPos.getZ(c);
					// Summing cell centres gives the area's centroid, where the plate is placed.
					sumX += x + 0.5;
					sumZ += z + 0.5;
					count++;
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					for (long n : new long[]{ChunkPos.asLong(x + 1, z), ChunkPos.asLong(x - 1, z),
							ChunkPos.asLong(x, z + 1), ChunkPos.asLong(x, z - 1)}) {
						int nx = ChunkPos.getX(n) - ccx;
						int nz = ChunkPos.getZ(n) - ccz;
						// Joining an area requires the very same Owner object, matching the
						// outline rule in render().
						if (Math.abs(nx) <= reach && Math.abs(nz) <= reach && !done.contains(n)
								&& ClientClaimMap.owner(n) == owner) {
							done.add(n);
							queue.add(n);
						}
					}
				}
				float lx = screenX(sumX / count);
				float ly = screenY(sumZ / count);
				// The name may be as wide as the area's column span in pixels, but never narrower
				// than 50 px; an area three chunks wide at 10 px cells gets 50 px.
				int room = Math.max(50, Math.round((maxX - minX + 1) * cellSize()));
				String name = Theme.fit(font, nameOf(owner).getString(), room);
				int w = font.width(name) + 6;
				Theme.roundRect(g, lx - w / 2f, ly - 6, w, 12, 3, 0xB0000000);
				Theme.text(g, font, name, Math.round(lx - w / 2f) + 3, Math.round(ly) - 4, 0xFFFFFFFF);
			}
		}
	}

	private void renderSide(GuiGraphics g, Font font, ClaimMapData data, long hovered, int y, int height) {
		int sx = sideX;
		int sw = 150;
		Theme.label(g, font, Component.translatable("nutecclans.gui.claims.header"), sx, y + 22);
		// Until the first map data arrives, only a loading line is shown.
		if (data == null) {
			Theme.text(g, font, Component.translatable("nutecclans.gui.claims.loading"), sx, y + 22 + 14, Theme.FAINT);
			return;
		}
		// A non-member gets the map without the controls: dimension and the hovered chunk only.
		int ly = y + 22 + 12;
		if (!data.member()) {
			ly = Theme.wrapped(g, font, Component.translatable("nutecclans.gui.claims.view_only", Terms.singular()),
					sx, ly + 2, sw, Theme.FAINT) + 4;
			Theme.text(g, font, Theme.fit(font, dimensionName(data.dimension()).getString(), sw), sx, ly, Theme.MUTED);
			ly += 16;
			Theme.label(g, font, Component.translatable("nutecclans.gui.claims.chunk"), sx, ly);
			ly += 12;
			if (hovered != Long.MIN_VALUE) {
				int cx = ChunkPos.getX(hovered);
				int cz = ChunkPos.getZ(hovered);
				Theme.text(g, font, Component.translatable("nutecclans.gui.claims.coords", cx, cz, cx << 4, cz << 4), sx, ly, Theme.MUTED);
				ClaimMapData.Owner owner = ClientClaimMap.owner(hovered);
				Theme.text(g, font, owner == null ? Component.translatable("nutecclans.gui.claims.wilderness") : nameOf(owner),
						sx, ly + 11, owner == null ? Theme.FAINT : Theme.TEXT);
			} else Theme.text(g, font, Component.translatable("nutecclans.gui.claims.hover"), sx, ly, Theme.FAINT);
			return;
		}
		// Chunk budget.
		Theme.text(g, font, Component.translatable("nutecclans.gui.claims.count", data.count(), data.limit()), sx, ly, Theme.TEXT);
		// Fraction of the claim budget used, capped at 1; a limit of zero or less draws a full
		// bar, and the bar is never narrower than 4 px.
		float t = data.limit() <= 0 ? 1f : Math.min(1f, (float) data.count() / data.limit());
		Theme.roundRect(g, sx, ly + 11, sw, 4, 2, Theme.TRACK);
		Theme.roundRect(g, sx, ly + 11, Math.max(4, sw * t), 4, 2,
				data.count() >= data.limit() ? Theme.BAD : Theme.accent());

		// In land mode the panel shows only the budget and the selected chunk, and leaves the rows
		// below to the flag checkboxes built in init.
		if (mode == Mode.LAND) {
			int ty = homeButtonsY() - 12;
			if (selected == Long.MIN_VALUE) Theme.wrapped(g, font,
					Component.translatable("nutecclans.gui.land.pick_chunk"), sx, ty, sw, Theme.FAINT);
			else Theme.text(g, font, Component.translatable("nutecclans.gui.land.chunk",
					ChunkPos.getX(selected), ChunkPos.getZ(selected)), sx, ty, Theme.MUTED);
			return;
		}

		ly = homeButtonsY() - 12;
		Component homeText = data.hasHome()
				? Component.translatable("nutecclans.gui.claims.home_at",
						BlockPos.of(data.home()).getX(), BlockPos.of(data.home()).getY(), BlockPos.of(data.home()).getZ())
				: Component.translatable("nutecclans.gui.claims.no_home");
		Theme.text(g, font, Theme.fit(font, homeText.getString(), sw), sx, ly, data.hasHome() ? Theme.MUTED : Theme.FAINT);

		// Text continues below the home-button row if init placed one, otherwise just under the
		// home line.
		ly = homeButtonsY() + ((data.canSetHome() || data.hasHome()) ? 22 : 4);
		// Dimension & allowed-ness.
		Theme.text(g, font, Theme.fit(font, dimensionName(data.dimension()).getString(), sw), sx, ly, Theme.MUTED);
		ly += 12;
		if (!data.dimensionAllowed())
			ly = Theme.wrapped(g, font, Component.translatable("nutecclans.gui.claims.dimension_off"), sx, ly, sw, Theme.BAD) + 2;

		// Hovered chunk.
		ly += 4;
		Theme.label(g, font, Component.translatable("nutecclans.gui.claims.chunk"), sx, ly);
		ly += 12;
		if (hovered != Long.MIN_VALUE) {
			int cx = ChunkPos.getX(hovered);
			int cz = ChunkPos.getZ(hovered);
			Theme.text(g, font, Component.translatable("nutecclans.gui.claims.coords", cx, cz, cx << 4, cz << 4), sx, ly, Theme.MUTED);
			ly += 11;
			ClaimMapData.Owner owner = ClientClaimMap.owner(hovered);
			if (owner == null)
				Theme.text(g, font, Component.translatable("nutecclans.gui.claims.wilderness"), sx, ly, Theme.FAINT);
			else {
				Theme.dot(g, sx + 3, ly + 3.5f, 2.5f, 0xFF000000 | owner.color());
				Theme.text(g, font, Theme.fit(font, nameOf(owner).getString(), sw - 10), sx + 10, ly, Theme.TEXT);
			}
		} else Theme.text(g, font, Component.translatable("nutecclans.gui.claims.hover"), sx, ly, Theme.FAINT);

		// Owners on the map.
		ly += 16;
		if (!data.owners().isEmpty()) {
			Theme.label(g, font, Component.translatable("nutecclans.gui.claims.on_map", Terms.pluralCap()), sx, ly);
			ly += 12;
			int shown = 0;
			for (ClaimMapData.Owner o : data.owners()) {
				// At most MAX_OWNER_ROWS owners are listed, in the order the data gives them.
				if (shown++ >= MAX_OWNER_ROWS) break;
				Theme.dot(g, sx + 3, ly + 3.5f, 2.5f, 0xFF000000 | o.color());
				Theme.text(g, font, Theme.fit(font, nameOf(o).getString(), sw - 60), sx + 10, ly, Theme.TEXT);
				Component tag = o.own() ? Component.translatable("nutecclans.gui.claims.yours")
						: o.relation() > 0 && o.relation() < RelationType.values().length
						? Component.translatable(RelationType.values()[o.relation()].translationKey())
						: Component.empty();
				Theme.rightAligned(g, font, tag, sx + sw, ly, o.relation() == RelationType.ALLY.ordinal() ? Theme.GOOD : Theme.FAINT);
				ly += 11;
			}
		}

		// Help and warnings.
		Component help = switch (mode) {
			case MOVE -> Component.translatable("nutecclans.gui.claims.help_move");
			case CLAIM -> Component.translatable("nutecclans.gui.claims.help_claim");
			case UNCLAIM -> Component.translatable("nutecclans.gui.claims.help_unclaim");
			case LAND -> Component.translatable("nutecclans.gui.land.pick_chunk");
		};
		Component pan = Component.translatable("nutecclans.gui.claims.help_pan");
		Component warning = overLimitWarning(data);
		int lineH = font.lineHeight + 2;
		// Counts the wrapped lines of help, pan hint and any warning so the block can be anchored
		// to the bottom of the content area.
		int lines = font.split(help, sw).size() + font.split(pan, sw).size()
				+ (warning == null ? 0 : font.split(warning, sw).size());
		int by = y + height - lines * lineH + 2;
		if (warning != null) by = Theme.wrapped(g, font, warning, sx, by, sw, Theme.BAD);
		by = Theme.wrapped(g, font, help, sx, by, sw, Theme.FAINT);
		Theme.wrapped(g, font, pan, sx, by, sw, Theme.FAINT);
	}

	/**
	 * Cap on the owner rows in the side panel, so the list doesn't run into the help text anchored
	 * below it.
	 */
	private static final int MAX_OWNER_ROWS = 5;

	private static Component overLimitWarning(ClaimMapData data) {
		// No warning while the count is within the limit.
		int over = data.count() - data.limit();
		if (over <= 0) return null;
		// A non-negative grace counts down locally: ticks since the data arrived are elapsed ms /
		// 50, so 90000 ticks received 30 s ago leave 89400 ticks, which is 74 minutes, shown as 1
		// h 14 min.
		if (data.graceTicks() >= 0) {
			long ticks = Math.max(0, data.graceTicks()
					- (System.currentTimeMillis() - ClientClaimMap.receivedAt()) / 50);
			long minutes = ticks / 1200;
			return Component.translatable("nutecclans.gui.claims.over_grace", over, minutes / 60, minutes % 60);
		}
		// A negative grace selects the alternative over-limit message that carries only the excess
		// count.
		return Component.translatable("nutecclans.gui.claims.over_keep", over);
	}

	/** Owner names starting with `@` are translation keys; others are shown literally. */
	private static Component nameOf(ClaimMapData.Owner owner) {
		// The leading "@" is stripped before the rest is used as the key.
		return owner.name().startsWith("@")
				? Component.translatable(owner.name().substring(1))
				: Component.literal(owner.name());
	}

	/** Dimension ids arrive raw — translate, and fall back to the prettified path for modded dimensions. */
	private static Component dimensionName(String id) {
		// "minecraft:the_nether" yields the key "nutecclans.dimension.minecraft.the_nether" with
		// fallback "The nether"; an id with an empty path, such as "foo:", falls back to the raw
		// id.
		int colon = id.indexOf(':');
		String path = colon >= 0 ? id.substring(colon + 1) : id;
		String pretty = path.isEmpty() ? id
				: Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
		return Component.translatableWithFallback("nutecclans.dimension." + id.replace(':', '.'), pretty);
	}
}
