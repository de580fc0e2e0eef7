package oracle.dbtools.extension.apex.command.transformers;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.file.DirectoryExists;

/**
 * A DirectoryExists transform that, while completions are being requested,
 * skips the directory check and only expands a leading tilde to the user's
 * home directory.
 */
public final class CompletionSafeDirectoryExists extends DirectoryExists {

    public CompletionSafeDirectoryExists(boolean createIfNeeded) {
        super(createIfNeeded);
    }

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        // While completing, a partly typed path is only tilde-expanded and is never checked or
        // created by the parent transform.
        if (context.requiresCompletions()) {
            return expandTilde(rawValue);
        }
        else {
            return super.transform(rawValue, context, environment);
        }
    }

    private String expandTilde(String path) {

        if (path != null && path.startsWith("~")) {
            final String homeDir = System.getProperty("user.home");
            // Only the first character is replaced: with user.home "/home/u", "~/logs" becomes
            // "/home/u/logs". Null passes through unchanged.
            return homeDir + path.substring(1);
        }
        return path;
    }
}
