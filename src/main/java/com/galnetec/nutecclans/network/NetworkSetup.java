/*
 * Binds the clans payload types to their codecs and handlers when NeoForge fires the payload
 * registration event. Server-to-client data payloads are handed to static client-side handlers.
 * Client-to-server requests go to ClanGuiServer, ClaimMapServer or BoardServer, with two handlers
 * written inline. All registrations share one registrar created with a single protocol version
 * string, so both sides must register the same payload set under the same version.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.client.ClientBorders;
import com.galnetec.nutecclans.client.ClientClaimMap;
import com.galnetec.nutecclans.client.ClientContainerPanel;
import com.galnetec.nutecclans.client.ClientGui;
import com.galnetec.nutecclans.client.ClientRankLabels;
import com.galnetec.nutecclans.client.gui.BoardTab;
import com.galnetec.nutecclans.client.gui.LogsTab;
import com.galnetec.nutecclans.containers.ContainerLock;
import com.galnetec.nutecclans.containers.Locks;
import com.galnetec.nutecclans.extras.HomeTeleport;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the clans payloads and routes both directions: data payloads to
 * the client-side handlers, and player requests to the server handlers.
 */
public final class NetworkSetup {

    /**
     * Version given to the registrar; change it whenever a payload's wire layout or the registered
     * set changes, so a client and server with different layouts are told apart when they
     * negotiate.
     */
    private static final String PROTOCOL_VERSION = "24";

    /**
     * Static-only holder, never instantiated.
     */
    private NetworkSetup() {}

    /**
     * Must be subscribed to RegisterPayloadHandlersEvent; a payload type not registered here
     * cannot be sent or received.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // Each playToClient lambda hands the decoded payload and its context, unchanged, to the
        // named client handler.
        registrar.playToClient(RankLabelsPayload.TYPE, RankLabelsPayload.STREAM_CODEC,
                (payload, context) -> ClientRankLabels.handle(payload, context));
        registrar.playToClient(ClanGuiData.TYPE, ClanGuiData.STREAM_CODEC,
                (payload, context) -> ClientGui.handleData(payload, context));
        registrar.playToClient(ClaimMapData.TYPE, ClaimMapData.STREAM_CODEC,
                (payload, context) -> ClientClaimMap.handle(payload, context));
        // Map tiles and player markers are separate payloads, but both go to ClientClaimMap
        // through different methods.
        registrar.playToClient(MapPlayersData.TYPE, MapPlayersData.STREAM_CODEC,
                (payload, context) -> ClientClaimMap.handlePlayers(payload, context));
        registrar.playToClient(BorderData.TYPE, BorderData.STREAM_CODEC,
                (payload, context) -> ClientBorders.handle(payload, context));
        registrar.playToClient(ContainerInfoData.TYPE, ContainerInfoData.STREAM_CODEC,
                (payload, context) -> ClientContainerPanel.handle(payload, context));
        registrar.playToClient(LogsData.TYPE, LogsData.STREAM_CODEC,
                (payload, context) -> LogsTab.handle(payload, context));
        registrar.playToClient(BoardViewData.TYPE, BoardViewData.STREAM_CODEC,
                (payload, context) -> BoardTab.handle(payload, context));

        // Method references here must accept (payload, context), the shape of the registrar's
        // handler.
        registrar.playToServer(ClanGuiRequests.Open.TYPE, ClanGuiRequests.Open.STREAM_CODEC,
                ClanGuiServer::handleOpen);
        registrar.playToServer(ClanGuiRequests.Create.TYPE, ClanGuiRequests.Create.STREAM_CODEC,
                ClanGuiServer::handleCreate);
        registrar.playToServer(ClanGuiRequests.Disband.TYPE, ClanGuiRequests.Disband.STREAM_CODEC,
                ClanGuiServer::handleDisband);
        registrar.playToServer(ClanGuiRequests.Invite.TYPE, ClanGuiRequests.Invite.STREAM_CODEC,
                ClanGuiServer::handleInvite);
        registrar.playToServer(ClanGuiRequests.RespondInvite.TYPE, ClanGuiRequests.RespondInvite.STREAM_CODEC,
                ClanGuiServer::handleRespondInvite);
        registrar.playToServer(ClanGuiRequests.Leave.TYPE, ClanGuiRequests.Leave.STREAM_CODEC,
                ClanGuiServer::handleLeave);
        registrar.playToServer(ClanGuiRequests.Member.TYPE, ClanGuiRequests.Member.STREAM_CODEC,
                ClanGuiServer::handleMember);
        registrar.playToServer(ClanGuiRequests.SetRank.TYPE, ClanGuiRequests.SetRank.STREAM_CODEC,
                ClanGuiServer::handleSetRank);
        registrar.playToServer(ClanGuiRequests.RankEdit.TYPE, ClanGuiRequests.RankEdit.STREAM_CODEC,
                ClanGuiServer::handleRankEdit);
        registrar.playToServer(ClanGuiRequests.ViewGroup.TYPE, ClanGuiRequests.ViewGroup.STREAM_CODEC,
                ClanGuiServer::handleViewGroup);
        registrar.playToServer(ClanGuiRequests.EditText.TYPE, ClanGuiRequests.EditText.STREAM_CODEC,
                ClanGuiServer::handleEditText);
        registrar.playToServer(ClanGuiRequests.SetColor.TYPE, ClanGuiRequests.SetColor.STREAM_CODEC,
                ClanGuiServer::handleSetColor);
        registrar.playToServer(ClanGuiRequests.SetBackground.TYPE, ClanGuiRequests.SetBackground.STREAM_CODEC,
                ClanGuiServer::handleSetBackground);
        registrar.playToServer(ClanGuiRequests.RelationRequest.TYPE, ClanGuiRequests.RelationRequest.STREAM_CODEC,
                ClanGuiServer::handleRelation);
        registrar.playToServer(ClanGuiRequests.JoinGroup.TYPE, ClanGuiRequests.JoinGroup.STREAM_CODEC,
                ClanGuiServer::handleJoinGroup);
        registrar.playToServer(ClanGuiRequests.RespondJoin.TYPE, ClanGuiRequests.RespondJoin.STREAM_CODEC,
                ClanGuiServer::handleRespondJoin);
        registrar.playToServer(ClanGuiRequests.SetJoinPolicy.TYPE, ClanGuiRequests.SetJoinPolicy.STREAM_CODEC,
                ClanGuiServer::handleSetJoinPolicy);
        // Map-related requests (map view, claiming, markers, home, land, borders) are routed to
        // ClaimMapServer.
        registrar.playToServer(ClanGuiRequests.ClaimMapRequest.TYPE, ClanGuiRequests.ClaimMapRequest.STREAM_CODEC,
                ClaimMapServer::handleRequest);
        registrar.playToServer(ClanGuiRequests.ClaimChunks.TYPE, ClanGuiRequests.ClaimChunks.STREAM_CODEC,
                ClaimMapServer::handleClaim);
        registrar.playToServer(ClanGuiRequests.MapPlayersRequest.TYPE, ClanGuiRequests.MapPlayersRequest.STREAM_CODEC,
                ClaimMapServer::handlePlayers);
        registrar.playToServer(ClanGuiRequests.SetHome.TYPE, ClanGuiRequests.SetHome.STREAM_CODEC,
                ClaimMapServer::handleSetHome);
        registrar.playToServer(ClanGuiRequests.LandEdit.TYPE, ClanGuiRequests.LandEdit.STREAM_CODEC,
                ClaimMapServer::handleLand);
        registrar.playToServer(ClanGuiRequests.BlockPlayer.TYPE, ClanGuiRequests.BlockPlayer.STREAM_CODEC,
                ClanGuiServer::handleBlock);
        registrar.playToServer(ClanGuiRequests.LogsRequest.TYPE, ClanGuiRequests.LogsRequest.STREAM_CODEC,
                ClanGuiServer::handleLogs);
        // Board requests, posts and actions are handled by BoardServer.
        registrar.playToServer(ClanGuiRequests.BoardRequest.TYPE, ClanGuiRequests.BoardRequest.STREAM_CODEC,
                BoardServer::handleRequest);
        registrar.playToServer(ClanGuiRequests.BoardPost.TYPE, ClanGuiRequests.BoardPost.STREAM_CODEC,
                BoardServer::handlePost);
        registrar.playToServer(ClanGuiRequests.BoardAction.TYPE, ClanGuiRequests.BoardAction.STREAM_CODEC,
                BoardServer::handleAction);
        registrar.playToServer(ClanGuiRequests.GoHome.TYPE, ClanGuiRequests.GoHome.STREAM_CODEC,
                (req, ctx) -> {
                    // ctx.player() is a general Player; the pattern match narrows it to
                    // ServerPlayer and ignores any other kind.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        Component err = HomeTeleport.start(sp);
                        if (err != null) ClanGuiServer.send(sp, false, err, true);
                    }
                });
        registrar.playToServer(ClanGuiRequests.ContainerLockEdit.TYPE,
                ClanGuiRequests.ContainerLockEdit.STREAM_CODEC, (req, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The client sends the mode as an ordinal; when byOrdinal returns null,
                        // the request is dropped with no reply.
                        var mode = ContainerLock.Mode.byOrdinal(req.mode());
                        if (mode != null)
                            Locks.changeMode(sp, req.containerId(), mode);
                    }
                });
        // Border requests also go to ClaimMapServer.
        registrar.playToServer(ClanGuiRequests.BorderRequest.TYPE, ClanGuiRequests.BorderRequest.STREAM_CODEC,
                ClaimMapServer::handleBorder);
    }
}
