// Stand-in for the host tool's directory option check: it checks, and creates when asked, for real.
package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

public class DirectoryExists {
    private final boolean createIfNeeded;

    public DirectoryExists(boolean createIfNeeded) {
        this.createIfNeeded = createIfNeeded;
    }

    /**
     * The path, with a leading ~ expanded, once it is a directory; a missing one is created only
     * when asked for.
     */
    public String transform(String rawValue, TransformContext context, Environment environment) {
        if (rawValue == null || rawValue.isBlank()) {
            throw new IllegalArgumentException("A directory is required");
        }
        String value = rawValue.startsWith("~") ? System.getProperty("user.home") + rawValue.substring(1) : rawValue;
        Path directory = Path.of(value);
        if (Files.isDirectory(directory)) {
            return value;
        }
        if (createIfNeeded && !Files.exists(directory)) {
            try {
                Files.createDirectories(directory);
                return value;
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot create directory " + value + ": " + e.getMessage(), e);
            }
        }
        throw new IllegalArgumentException("Not a directory: " + value);
    }
}
