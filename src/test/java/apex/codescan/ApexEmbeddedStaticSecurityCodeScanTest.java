/*
 * Checks that the embedded code rules, APEX-035 and up, report at positions in the source .apx
 * files, and that a rule named in ruleExclusions disappears. APP and PAGE are passed together
 * under /app, and each expected entry gives the zero-based line and column of the match in its own
 * file.
 */
package apex.codescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.app.Issue;
import org.junit.jupiter.api.Test;

class ApexEmbeddedStaticSecurityCodeScanTest {
    private static final String APP = """
            app HR (
                name: Human Resources
                initializationPlsqlCode: \"""
                    execute immediate 'alter session set x = 1';
                    \"""
            )
            """;
    // Each firing line sits beside code that must not fire the same rule.
    private static final String PAGE = """
            page 1 (
                pageItem P1_X (
                )
                region R1 (
                    plsqlFunctionBody: \"""
                        return '<b>' || :P1_X || '</b>';
                        \"""
                )
                region R2 (
                    plsqlFunctionBodyReturningSql: \"""
                        l := :P1_X;
                        return 'select 1 from t where a = ' || v('P1_X');
                        \"""
                )
                computation C1 (
                    plsqlFunctionBody: \"""
                        if :P1_X is null then return '<i>' || apex_escape.html(:P1_X); end if;
                        return '<i>' || :P1_X;
                        \"""
                )
                process P1 (
                    plsqlCode: \"""
                        htp.p('<b>' || :P1_X || '</b>');
                        htp.p(apex_escape.html(:P1_X));
                        execute immediate 'delete t where a = ' || :P1_X;
                        execute immediate 'select 1 from t where a = :x' using :P1_X;
                        x := '&P1_X. &amp;'; -- &P1_X.
                        \"""
                )
                aiTool T1 (
                    plsqlCode: \"""
                        execute immediate 'drop table t';
                        \"""
                )
            )
            """;

    /**
     * Expected hits in p1.apx: the bind at 5:28 in R1, v('P1_X') at 11:51 in R2, return at 17:12
     * in C1, then htp at 22:12, execute at 24:12 and the literal's &P1_X. at 26:18 in P1, and
     * execute at 31:12 in T1. Their neighbours escape, bind through using, stand alone or sit in a
     * comment.
     */
    @Test
    void reportsEachRuleAtItsSourcePosition() {
        Set<String> expected = new TreeSet<>(Set.of("APEX-054 application.apx 3:8", "APEX-046 p1.apx 5:28",
                "APEX-051 p1.apx 11:51", "APEX-047 p1.apx 17:12", "APEX-035 p1.apx 22:12", "APEX-050 p1.apx 24:12",
                "APEX-049 p1.apx 26:18", "APEX-053 p1.apx 31:12"));
        assertEquals(expected, findings());
        // Excluding APEX-049 removes only its own finding; the others stay as they were.
        expected.remove("APEX-049 p1.apx 26:18");
        assertEquals(expected, findings("APEX-049"));
    }

    /** "RULE file line:col" of this scan's rules; the other passes' rules are left out. */
    private static Set<String> findings(String... excludedRules) {
        // A new scan on every call, so exclusions from one call never reach the next.
        ApexCompilerCodeScan scan = new ApexCompilerCodeScan();
        for (String rule : excludedRules) {
            scan.ruleExclusions.add(rule);
        }
        Set<String> result = new TreeSet<>();
        Map<String, String> sources = Map.of("/app/application.apx", APP, "/app/pages/p1.apx", PAGE);
        for (Map.Entry<String, Collection<Issue>> file : scan.report(sources, null).entrySet()) {
            for (Issue issue : file.getValue()) {
                // matches needs the whole rule number to fall between APEX-035 and APEX-099, so
                // compiler rules and the component rules below 035 are dropped; only the file name
                // after the last '/' is kept.
                if (issue.ruleNo.matches("APEX-0(3[5-9]|[4-9]\\d)")) {
                    result.add(issue.ruleNo + " " + file.getKey().substring(file.getKey().lastIndexOf('/') + 1)
                            + " " + issue.line + ":" + issue.col);
                }
            }
        }
        return result;
    }
}
