// Stand-in for the host tool's SQL and PL/SQL grammar: a flat tree of bind variables and literals.
package oracle.dbtools.parser.plsql;

import java.util.List;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

public final class SqlEarley extends Earley {
    private static final SqlEarley INSTANCE = new SqlEarley();

    private SqlEarley() {
    }

    public static SqlEarley getInstance() {
        return INSTANCE;
    }

    /**
     * A root over all tokens, with a bind_var child over each ':' followed by a word and a literal
     * child over each string or number.
     */
    @Override
    public ParseNode parse(List<LexerToken> tokens) {
        ParseNode root = new ParseNode(0, tokens.size(), "sql_statements");
        for (int index = 0; index < tokens.size(); index++) {
            String content = tokens.get(index).content;
            if (":".equals(content) && index + 1 < tokens.size() && isWord(tokens.get(index + 1).content)) {
                root.addChild(new ParseNode(index, index + 2, "bind_var"));
            } else if (content.startsWith("'") || Character.isDigit(content.charAt(0))) {
                root.addChild(new ParseNode(index, index + 1, "literal"));
            }
        }
        return root;
    }

    private static boolean isWord(String content) {
        return Character.isLetter(content.charAt(0));
    }
}
