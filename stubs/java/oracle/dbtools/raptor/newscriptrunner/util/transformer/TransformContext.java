// Stand-in for the host tool's option transform context: only the members this project calls.
package oracle.dbtools.raptor.newscriptrunner.util.transformer;

public class TransformContext {
    private final boolean requiresCompletions;

    public TransformContext(boolean requiresCompletions) {
        this.requiresCompletions = requiresCompletions;
    }

    public boolean requiresCompletions() {
        return requiresCompletions;
    }
}
