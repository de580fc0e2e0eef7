// Stand-in for the host tool's Earley parser: only what Parsed needs of it.
package oracle.dbtools.parser;

import java.util.List;

public abstract class Earley {
    public abstract ParseNode parse(List<LexerToken> tokens);
}
