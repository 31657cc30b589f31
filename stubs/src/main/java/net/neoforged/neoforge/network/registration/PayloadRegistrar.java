// Stand-in for the host's net.neoforged.neoforge.network.registration.PayloadRegistrar: keeps each payload type's codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * NeoForge's registrar also has playBidirectional and the configuration-phase methods, which are
 * absent here.
 */
public class PayloadRegistrar {
    /** Which way a payload travels. */
    public enum Direction { TO_CLIENT, TO_SERVER }

    /** One registered payload type. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {}

    /**
     * The registry is static, so registrations from every registrar share it for the life of the
     * JVM, and nothing clears it.
     */
    private static final Map<ResourceLocation, Entry<?>> REGISTERED = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, version, codec, handler, Direction.TO_CLIENT));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Entry<>(type, version, codec, handler, Direction.TO_SERVER));
    }

    private PayloadRegistrar add(Entry<?> entry) {
        ResourceLocation id = entry.type().id();
        if (REGISTERED.containsKey(id)) throw new IllegalStateException("Payload " + id + " registered twice");
        REGISTERED.put(id, entry);
        return this;
    }

    /** The registration for a payload type, or null when none was made. */
    public static Entry<?> registered(CustomPacketPayload.Type<?> type) {
        return REGISTERED.get(type.id());
    }
}
