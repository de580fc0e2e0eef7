/*
 * Drives ApexCompilerCodeScan.report end to end and checks the findings it returns per file path,
 * as sorted "rule line:col" strings with zero-based positions. The cases cover reading a page
 * file's application from disk, keeping two applications' items apart, excluding rules through the
 * scan's ruleExclusions set, and stopping on an interrupted ScriptExecutor. They also check the
 * component and property that a finding reports in its JSON and scope text.
 */
package apex.codescan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.app.Issue;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

class ApexCompilerCodeScanTest {
    private static final String PAGE = String.join("\n",
            "page 1 (",
            "    region EMPLOYEES (",
            "        sqlQuery: \"\"\"",
            "            select ename, 'A' from emp",
            "             where deptno = :P1_DEPTNO and job = :JOB and grade = 'A'",
            "            \"\"\"",
            "        sqlCondition: \"\"\"",
            "            :P1_DEPTNO = 1 or 1 = 0",
            "            \"\"\"",
            "    )",
            "    pageItem P1_DEPTNO (",
            "    )",
            ")",
            "");

    private static Set<String> findings(Map<String, Collection<Issue>> report, String file) {
        return report.get(file).stream().map(issue -> issue.ruleNo + " " + issue.line + ":" + issue.col)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void pageFileIsScannedWithItsApplicationFoundOnDisk(@TempDir Path root) throws IOException {
        // The application on disk declares JOB, which clears the unknown-bind finding for :JOB.
        Files.writeString(root.resolve("application.apx"), "app HR (\n    applicationItem JOB (\n    )\n)\n");
        Path page = Files.createDirectories(root.resolve("pages")).resolve("p1.apx");
        // The page on disk is only a stub; report scans the PAGE text it is given, while the
        // application still comes from the file one directory up.
        Files.writeString(page, "page 1 (\n)\n");
        Map<String, Collection<Issue>> report = new ApexCompilerCodeScan().report(Map.of(page.toString(), PAGE), null);
        // Only the requested file gets an entry, although the application file was read too.
        assertEquals(Set.of(page.toString()), report.keySet());
        // :JOB is the application's item, read from disk, so only the repeated literals and the page
        // rule remain; the page rule is tied to the page although the app starts at the same place.
        assertEquals(Set.of("APEX-002 0:0", "G-1050 4:66", "G-1050 7:25", "G-1050 7:30"),
                findings(report, page.toString()));
        // Selected by a relative path, the page is still compiled with its application.
        String relativePage = Path.of("").toAbsolutePath().relativize(page).toString();
        assertEquals(findings(report, page.toString()),
                findings(new ApexCompilerCodeScan().report(Map.of(relativePage, PAGE), null), relativePage));

        // An executor that is already interrupted makes report return an empty result for every
        // requested file, /other/p2.apx included.
        ScriptExecutor interrupted = new ScriptExecutor();
        interrupted.setInterrupted(true);
        report = new ApexCompilerCodeScan().report(Map.of(page.toString(), PAGE, "/other/p2.apx", PAGE), interrupted);
        assertEquals(Map.of(page.toString(), Set.of(), "/other/p2.apx", Set.of()), report);
    }

    @Test
    void twoApplicationsAreScannedAsTwoPartitions() {
        String firstPage = "page 1 (\n    region R (\n        sqlQuery: \"\"\"\n            select :B from dual\n"
                + "            \"\"\"\n    )\n)\n";
        Map<String, String> files = Map.of(
                "/a/application.apx", "app A (\n    applicationItem A (\n    )\n)\n",
                "/a/p1.apx", firstPage,
                "/b/application.apx", "app B (\n    applicationItem B (\n    )\n)\n",
                "/b/p1.apx", firstPage.replace(":B", ":A"));
        // System.out is swapped to capture the progress lines printed while an executor is given,
        // and the finally block restores it even if report throws.
        PrintStream console = System.out;
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        Map<String, Collection<Issue>> report;
        try {
            System.setOut(new PrintStream(progress, true));
            report = new ApexCompilerCodeScan().report(files, new ScriptExecutor());
        } finally {
            System.setOut(console);
        }
        // Each page binds the other application's item, which is unknown in its own partition.
        assertEquals(Set.of("APEX-002 0:0", "APEX-FR-1753 3:19"), findings(report, "/a/p1.apx"));
        assertEquals(Set.of("APEX-002 0:0", "APEX-FR-1753 3:19"), findings(report, "/b/p1.apx"));
        // The lines are sorted before comparing, so the test does not depend on which application
        // is processed first.
        assertEquals(List.of("Processing A application...", "Processing B application..."),
                progress.toString().lines().sorted().collect(Collectors.toList()));
    }

    @Test
    void embeddedSqlFindingsMapToTheirSourceAndHonourExclusions() {
        ApexCompilerCodeScan scan = new ApexCompilerCodeScan();
        Map<String, Collection<Issue>> report = scan.report(Map.of("p1.apx", PAGE), null);
        // :JOB is unknown here, :P1_DEPTNO is the page's item; the repeated 'A' and the user's 1s
        // repeat literals, while the wrapper's "select 1" line is never reported.
        assertEquals(Set.of("APEX-002 0:0", "APEX-FR-1753 4:49", "G-1050 4:66", "G-1050 7:25", "G-1050 7:30"),
                findings(report, "p1.apx"));

        // ruleExclusions is a live set on the scan, so adding to it changes the next report of the
        // same instance.
        scan.ruleExclusions.addAll(Set.of("APEX-FR-1753", "G-1050"));
        assertEquals(Set.of("APEX-002 0:0"), findings(scan.report(Map.of("p1.apx", PAGE), null), "p1.apx"));
    }

    @Test
    void findingCarriesItsComponentAndPropertyScope() throws IOException {
        Issue issue = new ApexCompilerCodeScan().report(Map.of("p1.apx", PAGE), null).get("p1.apx").stream()
                .filter(finding -> finding.ruleNo.equals("APEX-FR-1753")).findFirst().orElseThrow();
        // toJson gives JSON text that jackson-jr reads back into nested maps, so the component,
        // its parent and the property can be compared as plain values.
        Map<String, Object> json = JSON.std.mapFrom(issue.toJson());
        assertEquals(Map.of("type", "region", "id", "EMPLOYEES", "parent", Map.of("type", "page", "id", "1")),
                json.get("component"));
        assertEquals("sqlQuery", json.get("property"));
        assertEquals("APEX-FR-1753", json.get("ruleNo"));
        assertTrue(issue instanceof ApexIssue);
        assertEquals("component: region EMPLOYEES; parent: page 1; property: sqlQuery", ((ApexIssue) issue).scopeText());
    }
}
