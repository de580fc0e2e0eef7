// Stand-in for the host tool's code-scan finding: only the members this project calls.
package oracle.dbtools.app;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Comparator;

/**
 * A finding at a 0-based line and column. Findings sort by line, column, rule and message.
 */
public class Issue implements Comparable<Issue> {
    private static final Comparator<Issue> ORDER = Comparator.<Issue>comparingInt(issue -> issue.line)
            .thenComparingInt(issue -> issue.col).thenComparing(issue -> issue.ruleNo)
            .thenComparing(issue -> issue.msg);

    public final int line;
    public final int col;
    public final String ruleNo;
    public final String msg;

    public Issue(int line, int col, String ruleNo, String msg) {
        this.line = line;
        this.col = col;
        this.ruleNo = ruleNo;
        this.msg = msg;
    }

    @Override
    public int compareTo(Issue other) {
        return ORDER.compare(this, other);
    }

    /**
     * One field a line; the closing brace follows the last value directly, so a subclass can drop
     * it and append fields of its own.
     */
    public String toJson() {
        try {
            return "{\n  \"line\": " + line + ",\n  \"col\": " + col + ",\n  \"ruleNo\": " + JSON.std.asString(ruleNo)
                    + ",\n  \"msg\": " + JSON.std.asString(msg) + "}";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
