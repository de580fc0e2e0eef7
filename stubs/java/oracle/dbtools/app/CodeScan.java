// Stand-in for the host tool's code-scan base class: only the members this project calls.
package oracle.dbtools.app;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

/**
 * Parses each file through the lex, parser and rootSymbol hooks and applies the scan's rules.
 */
public abstract class CodeScan {
    public final Set<String> ruleExclusions = new HashSet<>();

    /**
     * The stand-in keeps its rules in code, so the rule program names are not read.
     */
    protected CodeScan(String[] rulePrograms) {
    }

    public abstract Set<String> fileExtensions();

    public abstract String rulePrefix();

    public abstract Map<String, String> ruleDescriptions();

    protected abstract Earley parser() throws IOException;

    protected abstract List<LexerToken> lex(String input);

    protected abstract String rootSymbol();

    protected boolean reportsFileProgress() {
        return true;
    }

    protected void resetOnFileBoundary() {
    }

    /**
     * The scan's own rules over one parsed file.
     */
    protected List<Issue> check(Parsed parsed) {
        return List.of();
    }

    public Map<String, Collection<Issue>> report(Map<String, String> file2content, ScriptExecutor scriptExecutor) {
        Map<String, Collection<Issue>> findings = new TreeMap<>();
        for (Map.Entry<String, String> file : file2content.entrySet()) {
            Collection<Issue> fileFindings = new TreeSet<>();
            findings.put(file.getKey(), fileFindings);
            if (scriptExecutor != null && scriptExecutor.getInterrupted()) {
                continue;
            }
            resetOnFileBoundary();
            if (scriptExecutor != null && reportsFileProgress()) {
                System.out.println("Processing " + file.getKey());
            }
            Parsed parsed;
            try {
                parsed = new Parsed(file.getValue(), lex(file.getValue()), parser(), new String[] { rootSymbol() });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Issue issue : check(parsed)) {
                if (!ruleExclusions.contains(issue.ruleNo)) {
                    fileFindings.add(issue);
                }
            }
        }
        return findings;
    }

    /**
     * A finding at the 0-based line and column where the token starts.
     */
    static Issue issueAt(Parsed parsed, int token, String ruleNo, String msg) {
        String text = parsed.getText();
        int offset = parsed.getSrc().get(token).begin;
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        int line = (int) text.substring(0, lineStart).chars().filter(character -> character == '\n').count();
        return new Issue(line, offset - lineStart, ruleNo, msg);
    }
}
