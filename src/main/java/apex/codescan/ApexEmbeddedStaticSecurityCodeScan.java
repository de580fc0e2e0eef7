/*
 * Runs regular-expression rules over one snippet of embedded PL/SQL or SQL and returns findings at
 * zero-based lines and columns inside that snippet. analyze chooses which rules apply from the
 * property name, property type and component type. It then hands each pattern, the text to search
 * and a per-match test to Scan.find. Scan keeps three texts of equal length: the code as given,
 * the code with comments blanked, and the code with comments and literals blanked. Because the
 * lengths match, an offset found in any of them points at the same character of the original.
 */
package apex.codescan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.app.Issue;

/**
 * Pattern checks on prepared embedded code. A finding sits at the start of its match: the htp or
 * sys word, the return/execute/open/dbms_sql keyword, the '&', or the ':' or v of a joined value.
 */
final class ApexEmbeddedStaticSecurityCodeScan {
    private static final Pattern LITERAL_OR_COMMENT = Pattern.compile("'[^']*'|--[^\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    /**
     * A colon, a letter, then word characters, $ or #; like every pattern built by pattern, it
     * ignores case.
     */
    private static final Pattern BIND = pattern(":[a-z][\\w$#]*");
    /**
     * Also matches v(...) and nv(...) calls that contain no nested parentheses.
     */
    private static final Pattern SESSION_VALUE = pattern(":[a-z][\\w$#]*|\\bn?v\\s*\\([^()]*\\)");
    private static final Pattern ESCAPE = pattern("\\bapex_escape\\s*\\.");
    // Group 1 is the rest of the statement, read in a lookahead so that a keyword inside an earlier
    // match (such as the wrapper's "return varchar2 is") does not hide the next one.
    private static final Pattern HTP = pattern("\\b(?:sys\\s*\\.\\s*)?htp\\s*\\.\\s*(?:p|prn|print)\\s*\\((?=([^;]*))");
    private static final Pattern RETURN = pattern("\\breturn\\b(?=([^;]*))");
    /**
     * A literal that contains '<'; it is only run on text, where literals survive.
     */
    private static final Pattern HTML_LITERAL = pattern("'[^']*<[^']*'");
    /**
     * The closing period is required, so "&P1_X." matches while "&amp;" does not.
     */
    private static final Pattern SUBSTITUTION = pattern("&[a-z][\\w$#]*\\.");
    private static final Pattern DYNAMIC_SQL = pattern(
            "\\b(?:execute\\s+immediate|open\\s+[\\w.]+\\s+for|dbms_sql\\s*\\.\\s*parse)\\b(?=([^;]*))");
    /**
     * Only the start of a dynamic SQL call; how the statement is built is not looked at.
     */
    private static final Pattern SQL_EXECUTION = pattern("\\b(?:execute\\s+immediate|dbms_sql\\s*\\.)");

    private ApexEmbeddedStaticSecurityCodeScan() {
    }

    static Collection<Issue> analyze(String code, String propertyName, String propertyType, String componentType,
            Set<String> ruleExclusions) {
        // A null property type becomes "", which matches none of the type-gated rules below.
        String type = propertyType == null ? "" : propertyType.toUpperCase(Locale.ROOT);
        boolean region = "region".equalsIgnoreCase(componentType);
        Scan scan = new Scan(code, ruleExclusions);
        // Runs on bare, so a concatenation or bind inside quotes does not count; a single
        // apex_escape anywhere in the rest of the statement clears the match.
        scan.find(HTP, scan.bare, "APEX-035", "htp output of joined or bound values without apex_escape",
                match -> (match.group(1).contains("||") || BIND.matcher(match.group(1)).find())
                        && !ESCAPE.matcher(match.group(1)).find());
        // startsWith also admits longer types that begin with the same words, such as the one
        // returning an SQL query.
        if (region && type.startsWith("PLSQL FUNCTION BODY")) {
            scan.find(BIND, scan.bare, "APEX-046", "Bind variable joined into region HTML without escaping",
                    scan::joined);
        }
        // Regions are left to APEX-046 above, so this rule covers other components whose type is
        // exactly this one.
        if (!region && type.equals("PLSQL FUNCTION BODY")) {
            // The HTML literal test reads text over the span of group 1 because bare has blanked
            // the literals; the equal lengths keep the offsets valid in both.
            scan.find(RETURN, scan.bare, "APEX-047", "Returned HTML is joined without apex_escape",
                    match -> match.group(1).contains("||") && !ESCAPE.matcher(match.group(1)).find()
                            && HTML_LITERAL.matcher(scan.text.substring(match.start(1), match.end(1))).find());
        }
        // Searches text rather than bare, so a substitution inside a literal is reported while one
        // inside a comment is not.
        scan.find(SUBSTITUTION, scan.text, "APEX-049", "Substitution string in code; use a bind variable",
                match -> true);
        // The || must lie outside literals, so a statement that is fully quoted, or that passes
        // values through using, is not reported.
        scan.find(DYNAMIC_SQL, scan.bare, "APEX-050", "Dynamic SQL built with ||; use bind variables",
                match -> match.group(1).contains("||"));
        if (type.equals("PLSQL FUNCTION BODY RETURNING SQL QUERY")) {
            scan.find(SESSION_VALUE, scan.bare, "APEX-051", "Session state joined into the returned SQL; use binds",
                    scan::joined);
        }
        if ("aiTool".equalsIgnoreCase(componentType)) {
            scan.find(SQL_EXECUTION, scan.bare, "APEX-053", "Dynamic SQL in an AI tool", match -> true);
        }
        if ("initializationPlsqlCode".equalsIgnoreCase(propertyName)) {
            scan.find(SQL_EXECUTION, scan.bare, "APEX-054", "Dynamic SQL in initialization code", match -> true);
        }
        // A new Scan is made on every call, so findings never carry over between snippets.
        return scan.findings;
    }

    private static Pattern pattern(String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    /// One snippet: the code, the same text without comments, and without literals too (bare).
    private static final class Scan {
        /**
         * The original code is kept only for working out line and column; matching runs on text or
         * bare.
         */
        private final String code;
        private final String text;
        private final String bare;
        /**
         * Must not be null: find consults it before every rule.
         */
        private final Set<String> ruleExclusions;
        private final List<Issue> findings = new ArrayList<>();

        private Scan(String code, Set<String> ruleExclusions) {
            this.code = code;
            this.text = blank(code, false);
            // Literals are blanked so that a quoted "||", ":x" or keyword is not taken for code.
            this.bare = blank(code, true);
            this.ruleExclusions = ruleExclusions;
        }

        /**
         * Replaces comments, and literals too when asked, with spaces. Line breaks stay, so the
         * offsets of all three texts agree.
         */
        private static String blank(String code, boolean literals) {
            StringBuilder result = new StringBuilder(code);
            Matcher matcher = LITERAL_OR_COMMENT.matcher(code);
            while (matcher.find()) {
                // Literal matches are still consumed when only comments are blanked, which stops a
                // -- inside a literal from being blanked as a comment.
                if (literals || code.charAt(matcher.start()) != '\'') {
                    for (int index = matcher.start(); index < matcher.end(); index++) {
                        // Every other character becomes a space, so the length never changes and
                        // line numbers stay put.
                        if (result.charAt(index) != '\n') {
                            result.setCharAt(index, ' ');
                        }
                    }
                }
            }
            return result.toString();
        }

        /** True when "||" comes right before or after the match in bare. */
        private boolean joined(Matcher match) {
            // Whitespace and line breaks between the match and the || are ignored, so "'<b>' ||"
            // followed by ":P1_X" on the next line counts as joined; looking in bare means a ||
            // inside a literal does not.
            return bare.substring(0, match.start()).stripTrailing().endsWith("||")
                    || bare.substring(match.end()).stripLeading().startsWith("||");
        }

        /** One finding per match in target that passes the test, at its line and column in code. */
        private void find(Pattern pattern, String target, String rule, String message, Predicate<Matcher> test) {
            // An excluded rule skips the matching altogether.
            if (ruleExclusions.contains(rule)) {
                return;
            }
            Matcher match = pattern.matcher(target);
            while (match.find()) {
                if (test.test(match)) {
                    int lineStart = code.lastIndexOf('\n', match.start() - 1) + 1;
                    int line = (int) code.substring(0, lineStart).chars().filter(character -> character == '\n').count();
                    findings.add(new Issue(line, match.start() - lineStart, rule, message));
                }
            }
        }
    }
}
