// Stand-in for Simple Voice Chat's PlayerVolumeConfig, which no registry here serves.
package de.maxhenkel.voicechat.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each player's volume as a multiplier, 1.0 being 100%. The file holds uuid=multiplier lines, each
 * under a comment line of its own, and is read back at the next start.
 */
public final class PlayerVolumeConfig {
    private final Path file;
    private final Map<UUID, Double> volumes = new LinkedHashMap<>();
    private final Map<UUID, String> comments = new HashMap<>();

    public PlayerVolumeConfig(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            String comment = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                if (line.startsWith("# ")) {
                    comment = line.substring(2);
                } else if (equals > 0) {
                    UUID uuid = UUID.fromString(line.substring(0, equals));
                    volumes.put(uuid, Double.parseDouble(line.substring(equals + 1)));
                    comments.put(uuid, comment);
                    comment = null;
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public double getVolume(UUID uuid) {
        return volumes.getOrDefault(uuid, 1.0D);
    }

    public void setVolume(UUID uuid, double volume, String comment) {
        volumes.put(uuid, volume);
        comments.put(uuid, comment);
    }

    public Map<UUID, Double> getVolumes() {
        return Collections.unmodifiableMap(volumes);
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        volumes.forEach((uuid, volume) -> {
            if (comments.get(uuid) != null) {
                lines.add("# " + comments.get(uuid));
            }
            lines.add(uuid + "=" + volume);
        });
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
