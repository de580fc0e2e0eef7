// Stand-in for the host tool that loads this plug-in: a short example that does the host's part,
// its codescan and dir commands, and no more.
package host;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import apex.codescan.ApexCompilerCodeScan;
import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.ScopedIssue;
import oracle.dbtools.extension.apex.command.transformers.CompletionSafeDirectoryExists;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.util.Directory;
import oracle.dbtools.util.Service;

public final class Host {
    private static final String USAGE = "usage: codescan [-exclude RULE[,RULE...]] [-json] PATH... | codescan -rules"
            + " | dir [-complete] [-create] PATH";

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        List<String> words = new ArrayList<>(Arrays.asList(args));
        String command = words.isEmpty() ? "" : words.remove(0);
        if (command.equals("codescan")) {
            codescan(words);
        } else if (command.equals("dir")) {
            directory(words);
        } else {
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    private static void codescan(List<String> words) throws IOException {
        CodeScan scan = new ApexCompilerCodeScan();
        if (words.remove("-rules")) {
            System.out.println("Rules with prefix " + scan.rulePrefix() + ":");
            new TreeMap<>(scan.ruleDescriptions()).values().forEach(System.out::println);
            return;
        }
        int exclude = words.indexOf("-exclude");
        if (exclude >= 0 && exclude + 1 < words.size()) {
            scan.ruleExclusions.addAll(Arrays.asList(words.remove(exclude + 1).split(",")));
            words.remove(exclude);
        }
        boolean json = words.remove("-json");
        Map<String, String> file2content = new LinkedHashMap<>();
        for (String word : words) {
            Path path = Path.of(word).toAbsolutePath().normalize();
            List<String> files = Files.isDirectory(path) ? Directory.visitor4Directory(path.toString(),
                    scan.fileExtensions().toArray(new String[0]), null) : List.of(path.toString());
            for (String file : files) {
                file2content.put(file, Service.readFile(file));
            }
        }
        Map<String, Collection<Issue>> findings = scan.report(file2content, new ScriptExecutor());
        int count = 0;
        StringBuilder jsonFindings = new StringBuilder("{");
        for (Map.Entry<String, Collection<Issue>> file : findings.entrySet()) {
            jsonFindings.append(jsonFindings.length() == 1 ? "\n" : ",\n")
                    .append(JSON.std.asString(file.getKey())).append(": [");
            String separator = "";
            for (Issue issue : file.getValue()) {
                count++;
                if (json) {
                    jsonFindings.append(separator).append(issue.toJson());
                    separator = ", ";
                } else {
                    String scope = issue instanceof ScopedIssue ? ((ScopedIssue) issue).scopeText() : "";
                    System.out.println(file.getKey() + ":" + (issue.line + 1) + ":" + (issue.col + 1) + " "
                            + issue.ruleNo + " " + issue.msg + (scope.isEmpty() ? "" : " [" + scope + "]"));
                }
            }
            jsonFindings.append("]");
        }
        if (json) {
            System.out.println(jsonFindings.append("\n}"));
        }
        System.out.println(count + " findings in " + findings.size() + " files");
    }

    private static void directory(List<String> words) {
        boolean complete = words.remove("-complete");
        boolean create = words.remove("-create");
        if (words.size() != 1) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try {
            System.out.println(new CompletionSafeDirectoryExists(create).transform(words.get(0),
                    new TransformContext(complete), new Environment()));
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
