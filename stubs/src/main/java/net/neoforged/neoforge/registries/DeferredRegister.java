// Stand-in for the host's net.neoforged.neoforge.registries.DeferredRegister: collects entries; registering it on a mod bus makes and registers them.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    /**
     * NeoForge rejects a duplicate name here. This stub keys entries by holder, so two holders
     * with the same name are both kept.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot add entries after the register was registered: " + name);
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        entries.put(holder, factory);
        return holder;
    }

    /** Makes every entry now and adds it to the matching registry (the host's registration phase). */
    @SuppressWarnings("unchecked")
    public void register(IEventBus modBus) {
        if (registered) throw new IllegalStateException("Register already registered: " + registryKey);
        registered = true;
        Registry<T> registry = NeoForgeRegistries.byKey(registryKey);
        for (var e : entries.entrySet()) {
            T value = e.getValue().get();
            ((DeferredHolder<T, T>) e.getKey()).bind(value);
            // For any key other than attachment types, the value is still made and bound but goes
            // into no registry.
            if (registry != null) registry.registerValue(e.getKey().getId(), value);
        }
    }
}
