// Stand-in: the SQL hooks that the host tool's two rule-set stand-ins share.
package oracle.dbtools.app;

import java.util.List;
import java.util.Set;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.plsql.SqlEarley;

abstract class SqlCodeScan extends CodeScan {
    SqlCodeScan() {
        super(new String[0]);
    }

    @Override
    public Set<String> fileExtensions() {
        return Set.of("sql");
    }

    @Override
    protected Earley parser() {
        return SqlEarley.getInstance();
    }

    @Override
    protected List<LexerToken> lex(String input) {
        return Lexer.parse(input);
    }

    @Override
    protected String rootSymbol() {
        return "sql_statements";
    }
}
