// Stand-in for the host tool's scoped finding: only the members this project calls.
package oracle.dbtools.app;

import java.util.Map;

public interface ScopedIssue {
    Map<String, Object> scope();

    String scopeText();
}
