// Stand-in for the host tool's PSR rule set: one rule, PSR-01, over WHEN OTHERS THEN NULL.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;

public class PsrChecks extends SqlCodeScan {
    private static final List<String> SWALLOWED_ERROR = List.of("when", "others", "then", "null");

    @Override
    public String rulePrefix() {
        return "PSR-";
    }

    @Override
    public Map<String, String> ruleDescriptions() {
        return Map.of("PSR-01", "PSR-01: Do not swallow errors");
    }

    @Override
    protected List<Issue> check(Parsed parsed) {
        List<LexerToken> tokens = parsed.getSrc();
        List<Issue> findings = new ArrayList<>();
        for (int start = 0; start + SWALLOWED_ERROR.size() <= tokens.size(); start++) {
            int matched = 0;
            while (matched < SWALLOWED_ERROR.size()
                    && SWALLOWED_ERROR.get(matched).equalsIgnoreCase(tokens.get(start + matched).content)) {
                matched++;
            }
            if (matched == SWALLOWED_ERROR.size()) {
                findings.add(issueAt(parsed, start, "PSR-01", "WHEN OTHERS THEN NULL hides every error"));
            }
        }
        return findings;
    }
}
