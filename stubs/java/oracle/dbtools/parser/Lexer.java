// Stand-in for the host tool's SQL lexer: only the members this project calls.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public final class Lexer {
    private static final List<String> PAIRS = List.of(":=", "||", "=>", "<=", ">=", "<>", "!=");

    private Lexer() {
    }

    /**
     * Tokens with their offsets; whitespace and comments are skipped.
     */
    public static List<LexerToken> parse(String text) {
        List<LexerToken> tokens = new ArrayList<>();
        int position = 0;
        while (position < text.length()) {
            char character = text.charAt(position);
            int end;
            if (Character.isWhitespace(character)) {
                position++;
                continue;
            } else if (text.startsWith("--", position)) {
                end = text.indexOf('\n', position);
                position = end < 0 ? text.length() : end;
                continue;
            } else if (text.startsWith("/*", position)) {
                end = text.indexOf("*/", position + 2);
                position = end < 0 ? text.length() : end + 2;
                continue;
            } else if (character == '\'' || character == '"') {
                end = quotedEnd(text, position);
            } else if (isWordPart(character)) {
                end = position + 1;
                while (end < text.length() && (isWordPart(text.charAt(end))
                        || Character.isDigit(character) && text.charAt(end) == '.')) {
                    end++;
                }
            } else {
                end = position + (PAIRS.contains(text.substring(position, Math.min(text.length(), position + 2))) ? 2 : 1);
            }
            tokens.add(new LexerToken(text.substring(position, end), position, end));
            position = end;
        }
        return tokens;
    }

    private static boolean isWordPart(char character) {
        return Character.isLetterOrDigit(character) || character == '_' || character == '$' || character == '#';
    }

    /**
     * The end of a quoted string or identifier; a doubled quote inside is part of it.
     */
    private static int quotedEnd(String text, int start) {
        char quote = text.charAt(start);
        int end = start + 1;
        while (end < text.length()) {
            if (text.charAt(end) == quote) {
                if (end + 1 < text.length() && text.charAt(end + 1) == quote) {
                    end += 2;
                    continue;
                }
                return end + 1;
            }
            end++;
        }
        return text.length();
    }
}
