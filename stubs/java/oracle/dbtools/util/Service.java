// Stand-in for the host tool's file service: only the member this project calls.
package oracle.dbtools.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Service {
    private Service() {
    }

    public static String readFile(String path) throws IOException {
        return Files.readString(Path.of(path));
    }
}
