// Stand-in for the host tool's best-practice rule set: one rule, G-1050, over SQL literals.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class BestPractice extends SqlCodeScan {
    /**
     * The file being scanned, for the rule callbacks.
     */
    protected Parsed parsedFile;

    @Override
    public String rulePrefix() {
        return "G-";
    }

    @Override
    public Map<String, String> ruleDescriptions() {
        return Map.of("G-1050", "G-1050: Avoid repeated literals");
    }

    /**
     * Every literal goes through AllLiterals first; then each one that isDuplicateLiteral accepts
     * is reported.
     */
    @Override
    protected List<Issue> check(Parsed parsed) {
        parsedFile = parsed;
        ParseNode root = parsed.getRoot();
        List<ParseNode> literals = new ArrayList<>();
        for (ParseNode node : root.descendants()) {
            if (List.of(node.contentAsStrings()).contains("literal")) {
                literals.add(node);
                AllLiterals(parsed, Map.of("literal", node));
            }
        }
        List<Issue> findings = new ArrayList<>();
        for (ParseNode node : literals) {
            if (isDuplicateLiteral(Map.of(), new ParseNode[] { root, node }, List.of())) {
                findings.add(issueAt(parsed, node.from, "G-1050",
                        "Literal " + parsed.getSrc().get(node.from).content + " repeats; declare it once"));
            }
        }
        return findings;
    }

    public void AllLiterals(Parsed target, Map<String, ParseNode> tuple) {
    }

    public boolean isDuplicateLiteral(Map<String, Integer> attributePositions, ParseNode[] nodes, List<String> args) {
        return false;
    }
}
