/*
 * Compiles APEX-lang fixture files through ApexCompilerCodeScan.report and compares the set of
 * "rule file:line" strings for the component and whole-application rules with an expected set.
 * Each fixture pairs a component that should fire with an _OK twin that differs only in the
 * setting under test. GOOD_APP sets values the rules accept, so an extra or missing finding shows
 * up as a set mismatch. Lines are zero-based within each file.
 */
package apex.codescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

// Page files start at the same position as application.apx, so each finding must find its own component.
class APEXLangSecurityAnalyzerTest {
    private static final String BAD_APP = """
        app BAD (
          sessionStateProtection: N
          browserCache: Y
          embedInFrames: allow
          referrerPolicy: unsafe-url
          htmlEscapingMode: basic
          compatibilityMode: 5.1
          logging: N
          rejoinSessions: enabled
          includeLegacyJavascript: Y
          errorMessage: Failed: #sqlerrm#
          applicationProcess AJAX (
            point: ajaxCallback
          )
          applicationProcess AJAX_OK (
            point: ajaxCallback
            authorizationScheme: ADMIN
          )
          aiTool TOOL (
            plsqlCode: null;
          )
          aiTool TOOL_OK (
            plsqlCode: null;
            authorizationScheme: ADMIN
            requireConfirmation: Y
          )
          applicationItem PW (
            type: password
          )
        )
        """;
    private static final String BAD_PAGE = """
        page 1 (
          authentication: public
          formAutoComplete: Y
          allowDuplicateSubmissions: Y
          pageItem P1_H (
            type: hidden
            valueProtected: N
          )
          pageItem P1_H_OK (
            type: hidden
            valueProtected: Y
          )
          pageItem P1_PW (
            type: password
            encryptSessionState: Y
          )
          dynamicAction DA (
            action: executeServerSideCode
          )
          dynamicAction DA_OK (
            action: executeServerSideCode
            authorizationScheme: ADMIN
          )
          process P (
            plsqlCode: null;
          )
          process P_OK (
            plsqlCode: null;
            authorizationScheme: ADMIN
          )
        )
        """;
    /**
     * Nothing fires here: maxSessionIdleTime alone passes APEX-024, and 24.2 is not below 24.2.
     * Page 2 lacks a scheme but the app has one, so there is no APEX-002, and with no
     * authentication value the page is not public, so process Q gets no APEX-008.
     */
    private static final String GOOD_APP = """
        app GOOD (
          authorizationScheme: ADMIN
          sessionStateProtection: Y
          browserCache: N
          embedInFrames: deny
          referrerPolicy: strict-origin
          htmlEscapingMode: extended
          compatibilityMode: 24.2
          logging: Y
          maxSessionIdleTime: 3600
          rejoinSessions: disabled
          includeLegacyJavascript: N
          errorMessage: Failed
          page 2 (
            formAutoComplete: N
            allowDuplicateSubmissions: N
            process Q (
              plsqlCode: null;
            )
          )
        )
        """;
    private static final String APP = """
        app HR (
          maxSessionLength: 3600
          applicationItem DUP (
          )
          list NAV (
            listEntry TO_ADMIN (
              targetPage: 2
            )
            listEntry TO_ADMIN_OK (
              targetPage: 2
              authorizationScheme: ADMIN
            )
            listEntry TO_OPEN (
              targetPage: 1
            )
          )
        )
        """;
    private static final String PAGES = """
        page 1 (
          name: H
          pageItem dup (
          )
          button SAVE (
            authorizationScheme: ADMIN
          )
          button OPEN (
          )
          process ON_SAVE (
            whenButtonPressed: save
          )
          process ON_SAVE_OK (
            whenButtonPressed: SAVE
            authorizationScheme: ADMIN
          )
          process ON_OPEN (
            whenButtonPressed: OPEN
          )
        )
        page 2 (
          authorizationScheme: ADMIN
          process ON_SAVE_ELSEWHERE (
            whenButtonPressed: SAVE
          )
        )
        page 3 (
          authentication: public
        )
        """;

    @Test
    void componentRules() {
        // Every finding of the bad fixtures is listed and none of /good, so any rule firing on
        // GOOD_APP fails the test.
        assertEquals(Set.of("APEX-001 /bad/application.apx:0", "APEX-009 /bad/application.apx:0",
                "APEX-013 /bad/application.apx:0", "APEX-014 /bad/application.apx:0",
                "APEX-015 /bad/application.apx:0", "APEX-016 /bad/application.apx:0",
                "APEX-021 /bad/application.apx:0", "APEX-023 /bad/application.apx:0",
                "APEX-024 /bad/application.apx:0", "APEX-025 /bad/application.apx:0",
                "APEX-029 /bad/application.apx:0", "APEX-030 /bad/application.apx:0",
                "APEX-003 /bad/application.apx:11", "APEX-004 /bad/application.apx:18",
                "APEX-020 /bad/application.apx:18", "APEX-032 /bad/application.apx:26",
                "APEX-018 /bad/pages/p1.apx:0", "APEX-026 /bad/pages/p1.apx:0", "APEX-012 /bad/pages/p1.apx:4",
                "APEX-005 /bad/pages/p1.apx:16", "APEX-008 /bad/pages/p1.apx:23"),
                findings(Map.of("/bad/application.apx", BAD_APP, "/bad/pages/p1.apx", BAD_PAGE,
                        "/good/application.apx", GOOD_APP)));
    }

    @Test
    void applicationRules() {
        assertEquals(Set.of("APEX-001 /app/application.apx:0", "APEX-006 /app/application.apx:5",
                "APEX-002 /app/pages/p1.apx:0", "APEX-031 /app/pages/p1.apx:2", "APEX-007 /app/pages/p1.apx:9"),
                findings(Map.of("/app/application.apx", APP, "/app/pages/p1.apx", PAGES)));
    }

    // Leaves out the embedded code scans' rules (APEX-035 and up).
    private static Set<String> findings(Map<String, String> files) {
        // The filter uses matches, which needs the whole rule number to be APEX-0 followed by a
        // digit from 0 to 3 and one more digit, so names such as G-1050 or APEX-FR-1753 are
        // dropped.
        Set<String> result = new TreeSet<>();
        // Sorted, so application.apx is compiled first and holds the earlier item.
        new ApexCompilerCodeScan().report(new TreeMap<>(files), null).forEach((file, issues) -> issues.stream()
                .filter(issue -> issue.ruleNo.matches("APEX-0[0-3]\\d"))
                .forEach(issue -> result.add(issue.ruleNo + " " + file + ":" + issue.line)));
        return result;
    }
}
