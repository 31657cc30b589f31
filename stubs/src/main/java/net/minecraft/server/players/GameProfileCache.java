// Stand-in for the host's net.minecraft.server.players.GameProfileCache: names and ids of every player seen, kept in <world>/usercache.json.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    /** Loads the cache from the file when it exists. */
    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.exists(file)) {
            try {
                JsonArray list = new Gson().fromJson(Files.readString(file), JsonArray.class);
                for (JsonElement e : list) {
                    JsonObject o = e.getAsJsonObject();
                    add(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Entries never expire here; the real cache stores an expiry date for each entry and drops old
     * ones.
     */
    public void add(GameProfile profile) {
        GameProfile old = byId.put(profile.getId(), profile);
        if (old != null) byName.remove(old.getName().toLowerCase(Locale.ROOT));
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** Names are matched ignoring case. */
    public Optional<GameProfile> get(String name) {
        // Only cached names are found; the real cache can also look a name up online.
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public void save() {
        JsonArray list = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            list.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, list.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
