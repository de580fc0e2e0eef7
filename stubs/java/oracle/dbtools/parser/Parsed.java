// Stand-in for the host tool's parse result: only the members this project calls.
package oracle.dbtools.parser;

import java.util.List;

public final class Parsed {
    private final String text;
    private final List<LexerToken> tokens;
    private final ParseNode root;

    /**
     * The stand-in grammar has one root, so the requested root symbols are not consulted.
     */
    public Parsed(String text, List<LexerToken> tokens, Earley earley, String[] roots) {
        this.text = text;
        this.tokens = tokens;
        this.root = earley.parse(tokens);
    }

    public String getText() {
        return text;
    }

    public List<LexerToken> getSrc() {
        return tokens;
    }

    public ParseNode getRoot() {
        return root;
    }
}
