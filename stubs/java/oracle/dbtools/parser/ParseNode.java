// Stand-in for the host tool's parse tree node: only the members this project calls.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public final class ParseNode {
    /**
     * Token indexes; to is exclusive.
     */
    public final int from;
    public final int to;
    private final String symbol;
    private final List<ParseNode> children = new ArrayList<>();

    public ParseNode(int from, int to, String symbol) {
        this.from = from;
        this.to = to;
        this.symbol = symbol;
    }

    public void addChild(ParseNode child) {
        children.add(child);
    }

    /**
     * This node and every node below it.
     */
    public List<ParseNode> descendants() {
        List<ParseNode> result = new ArrayList<>(List.of(this));
        for (ParseNode child : children) {
            result.addAll(child.descendants());
        }
        return result;
    }

    public String[] contentAsStrings() {
        return new String[] { symbol };
    }
}
