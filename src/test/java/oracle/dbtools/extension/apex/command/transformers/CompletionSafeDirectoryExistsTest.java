/*
 * Runs CompletionSafeDirectoryExists through three cases. Under a true TransformContext, a tilde
 * path is expanded against user.home and not created, even with creation on. With creation off, a
 * missing directory is rejected. With creation on, the same path is created and returned
 * unchanged.
 */
package oracle.dbtools.extension.apex.command.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;

class CompletionSafeDirectoryExistsTest {
    @Test
    void completionOnlyExpandsTildeAndOtherwiseChecksOrCreates(@TempDir Path directory) {
        // The nanoTime suffix keeps the name from matching an existing entry under the home
        // directory, so the later assertFalse proves transform created nothing.
        String partial = "~/completion-" + System.nanoTime();
        // substring(1) drops only the tilde: "~/completion-7" with home "/home/u" gives
        // "/home/u/completion-7".
        String expanded = System.getProperty("user.home") + partial.substring(1);
        assertEquals(expanded, new CompletionSafeDirectoryExists(true).transform(partial, new TransformContext(true),
                new Environment()));
        assertFalse(Files.exists(Path.of(expanded)));

        Path missing = directory.resolve("logs");
        assertThrows(IllegalArgumentException.class, () -> new CompletionSafeDirectoryExists(false)
                .transform(missing.toString(), new TransformContext(false), new Environment()));
        // A rejected path must not leave a directory behind.
        assertFalse(Files.exists(missing));
        assertEquals(missing.toString(), new CompletionSafeDirectoryExists(true).transform(missing.toString(),
                new TransformContext(false), new Environment()));
        assertTrue(Files.isDirectory(missing));
    }
}
