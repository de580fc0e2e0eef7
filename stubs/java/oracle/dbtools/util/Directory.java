// Stand-in for the host tool's directory walker: only the member this project calls.
package oracle.dbtools.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

public final class Directory {
    private Directory() {
    }

    /**
     * The regular files below dir with one of the extensions, sorted; the walk stops once the
     * executor is interrupted.
     */
    public static List<String> visitor4Directory(String dir, String[] extensions, ScriptExecutor executor)
            throws IOException {
        List<String> files = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(Path.of(dir))) {
            Iterator<Path> iterator = paths.sorted().iterator();
            while (iterator.hasNext() && (executor == null || !executor.getInterrupted())) {
                Path path = iterator.next();
                String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                for (String extension : extensions) {
                    if (name.endsWith("." + extension.toLowerCase(Locale.ROOT)) && Files.isRegularFile(path)) {
                        files.add(path.toString());
                    }
                }
            }
        }
        return files;
    }
}
