// Stand-in for the host tool's lexer token: only the members this project calls.
package oracle.dbtools.parser;

public final class LexerToken {
    public final String content;
    /**
     * Offsets in the lexed text; end is exclusive.
     */
    public final int begin;
    public final int end;

    LexerToken(String content, int begin, int end) {
        this.content = content;
        this.begin = begin;
        this.end = end;
    }
}
