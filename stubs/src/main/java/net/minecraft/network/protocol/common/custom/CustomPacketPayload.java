// Stand-in for the host's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a mod payload with its type id.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(net.minecraft.resources.ResourceLocation id) {}
}
