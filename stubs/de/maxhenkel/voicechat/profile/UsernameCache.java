// Stand-in for Simple Voice Chat's UsernameCache, which no registry here serves.
package de.maxhenkel.voicechat.profile;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * The name of every player seen, by UUID, kept in a properties file across starts.
 */
public final class UsernameCache {
    private final Path file;
    private final Properties names = new Properties();

    public UsernameCache(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                names.load(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
    }

    public String getUsername(UUID uuid) {
        return names.getProperty(uuid.toString());
    }

    public void updateUsername(UUID uuid, String name) {
        names.setProperty(uuid.toString(), name);
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                names.store(writer, "Simple Voice Chat username cache");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
