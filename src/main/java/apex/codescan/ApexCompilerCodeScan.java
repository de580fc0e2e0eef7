/*
 * Scans APEX application sources (.apx files) for rule findings. It compiles them with the APEX
 * language compiler and passes the resulting components to an embedded SQL scan and to a security
 * analyzer. report first widens the caller's selection to the whole application on disk when no
 * application root source was selected. It then splits the sources into one partition per
 * application root and compiles and analyzes each partition on its own. Analyzer findings are
 * mapped back to the file that declared the matching component, filtered by the inherited
 * ruleExclusions, and collected per file in key order.
 */
package apex.codescan;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.apexlang.core.APEXAppFile;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompiler;
import oracle.apexlang.core.Component;
import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.Issue;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.util.Directory;
import oracle.dbtools.util.Service;

public final class ApexCompilerCodeScan extends CodeScan {
    private static final Set<String> FILE_EXTENSIONS = Set.of("apx");
    /**
     * Built once at class load; Map.copyOf makes it unmodifiable and does not keep the insertion
     * order used below.
     */
    private static final Map<String, String> RULE_DESCRIPTIONS = ruleDescriptionsByCode();

    public ApexCompilerCodeScan() {
        super(new String[0]);
    }

    public Set<String> fileExtensions() {
        return FILE_EXTENSIONS;
    }

    public String rulePrefix() {
        return "APEX-";
    }

    public Map<String, String> ruleDescriptions() {
        return RULE_DESCRIPTIONS;
    }

    @Override
    public Map<String, Collection<Issue>> report(Map<String, String> file2content, ScriptExecutor scriptExecutor) {
        // A TreeMap, so results come back in sorted file-key order.
        Map<String, Collection<Issue>> findings = new TreeMap<>();
        if (file2content == null || file2content.isEmpty()) {
            return findings;
        }
        // Every selected file gets an entry, even one with no findings. Files later pulled in from
        // disk get none, and addFindings drops findings for files without an entry.
        for (String file : file2content.keySet()) {
            findings.put(file, new TreeSet<>());
        }
        // Checked before any disk reading or compiling, so an interrupted run returns the empty
        // per-file sets.
        if (scriptExecutor != null && scriptExecutor.getInterrupted()) {
            return findings;
        }
        Map<String, String> corpusSources = applicationCorpus(file2content, scriptExecutor);
        Map<String, Map<String, String>> partitions = partitionSources(corpusSources);
        // With a console, each progress line overwrites the last one in place using a carriage
        // return and an ANSI erase-line sequence; otherwise one line is printed per partition.
        boolean interactiveOutput = scriptExecutor != null && System.console() != null;
        for (Map.Entry<String, Map<String, String>> partition : partitions.entrySet()) {
            if (scriptExecutor != null) {
                String progress = "Processing " + progressLabel(partition.getKey(), partition.getValue());
                if (interactiveOutput) {
                    System.out.print("\r\033[K" + progress);
                } else {
                    System.out.println(progress);
                }
            }
            addCorpusFindings(findings, partition.getValue(), scriptExecutor);
        }
        // Ends the in-place progress line so later output starts on a fresh line.
        if (interactiveOutput && !partitions.isEmpty()) {
            System.out.println();
        }
        return findings;
    }

    private static Map<String, String> applicationCorpus(Map<String, String> selectedSources,
            ScriptExecutor scriptExecutor) {
        // If any selected source already is an application root (named application.apx or opening
        // with an app declaration), the selection is used as given and nothing is read from disk.
        if (!applicationRoots(selectedSources).isEmpty()) {
            return selectedSources;
        }
        Map<String, String> corpusSources = new TreeMap<>(selectedSources);
        Set<Path> roots = new TreeSet<>();
        Set<Path> selectedFiles = new TreeSet<>();
        for (String sourceFile : selectedSources.keySet()) {
            Path root = applicationRoot(sourceFile);
            if (root != null) {
                roots.add(root);
                // Kept absolute and normalized so they can be matched against the absolute paths
                // found on disk.
                selectedFiles.add(Path.of(sourceFile).toAbsolutePath().normalize());
            }
        }
        for (Path root : roots) {
            try {
                for (String sourceFile : Directory.visitor4Directory(root.toString(), new String[] { "apx" }, scriptExecutor)) {
                    // Disk paths are absolute, so a selected file, whatever form its key has, is
                    // skipped here: the caller's key and in-memory content win over what is on disk.
                    if (!selectedFiles.contains(Path.of(sourceFile).normalize())) {
                        // putIfAbsent keeps any content already stored under the same key, so a
                        // file is read only once even when roots overlap.
                        corpusSources.putIfAbsent(sourceFile, Service.readFile(sourceFile));
                    }
                }
            } catch (IOException e) {
                // Wrapped as unchecked because report cannot throw IOException; one unreadable
                // file aborts the whole report.
                throw new UncheckedIOException("Cannot read APEX application " + root, e);
            }
        }
        return corpusSources;
    }

    private static Set<String> applicationRoots(Map<String, String> sources) {
        Set<String> roots = new TreeSet<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            if (isApplicationSource(source.getKey(), source.getValue())) {
                // The key is the parent directory with forward slashes. A file whose key has no
                // slash yields the empty root, which isDescendant treats as matching every file.
                roots.add(parentDirectory(source.getKey()));
            }
        }
        return roots;
    }

    private static Path applicationRoot(String sourceFile) {
        try {
            // Walks upward to the nearest ancestor holding a regular application.apx. For example,
            // /w/hr/pages/p1.apx with /w/hr/application.apx present gives /w/hr. A key that is not
            // a valid path gives null, and that file is left out of the widening.
            Path directory = Path.of(sourceFile).toAbsolutePath().getParent();
            while (directory != null) {
                if (Files.isRegularFile(directory.resolve("application.apx"))) {
                    return directory;
                }
                directory = directory.getParent();
            }
        } catch (InvalidPathException e) {
            return null;
        }
        return null;
    }

    private void addCorpusFindings(Map<String, Collection<Issue>> findings, Map<String, String> file2content,
            ScriptExecutor scriptExecutor) {
        // Insertion-ordered, so the compiler sees the files in the partition's order.
        Map<String, APEXAppFile> sources = new LinkedHashMap<>();
        for (Map.Entry<String, String> source : file2content.entrySet()) {
            sources.put(source.getKey(), new APEXAppFile(source.getValue()));
        }
        // One compilation per partition, so components of different applications are never mixed
        // in one result.
        APEXLangCompilationResult compilation = APEXLangCompiler.getInstance().compile(sources);
        Collection<Component> components = compilation.getComponentsParameters();
        ApexEmbeddedSqlCodeScan.addFindings(findings, file2content, components, ruleExclusions, scriptExecutor,
                APEXLangCompiler.getInstance().getMetametadata());
        // Per-component analysis comes first. The corpus session is then given the same components
        // and yields its findings only on finish, so the order begin, accept, finish is required.
        addFindings(findings, file2content, components, APEXLangSecurityAnalyzer.analyze(components));
        APEXLangSecurityAnalyzer.CorpusSession corpus = APEXLangSecurityAnalyzer.beginCorpus();
        corpus.accept(components);
        addFindings(findings, file2content, components, corpus.finish());
    }

    private static Map<String, Map<String, String>> partitionSources(Map<String, String> file2content) {
        Set<String> roots = applicationRoots(file2content);
        if (roots.isEmpty()) {
            // No application root: everything forms one partition under the empty key, and
            // progressLabel then shows the generic label.
            return Map.of("", file2content);
        }
        List<String> orderedRoots = new ArrayList<>(roots);
        // Longest roots are tried first, so a file in a nested application joins the inner one.
        // With roots "a" and "a/b", the file "a/b/p.apx" goes to "a/b". The empty root sorts last.
        orderedRoots.sort(Comparator.comparingInt(String::length).reversed());
        Map<String, Map<String, String>> partitions = new LinkedHashMap<>();
        for (String root : orderedRoots) {
            partitions.put(root, new LinkedHashMap<>());
        }
        Map<String, String> unassigned = new LinkedHashMap<>();
        for (Map.Entry<String, String> source : file2content.entrySet()) {
            String root = orderedRoots.stream().filter(candidate -> isDescendant(source.getKey(), candidate))
                    .findFirst().orElse(null);
            if (root == null) {
                unassigned.put(source.getKey(), source.getValue());
            } else {
                partitions.get(root).put(source.getKey(), source.getValue());
            }
        }
        // Files under no root share the empty key. That key cannot clash with a real empty root,
        // because an empty root would already have claimed every file.
        if (!unassigned.isEmpty()) {
            partitions.put("", unassigned);
        }
        return partitions;
    }

    private static boolean isApplicationSource(String file, String content) {
        String normalizedFile = normalizePath(file);
        String source = content == null ? "" : content.stripLeading();
        // The name test needs a leading slash, so a bare "application.apx" key with no directory
        // counts only if its content opens with an app declaration.
        return normalizedFile.endsWith("/application.apx") || startsWithAppDeclaration(source);
    }

    private static boolean startsWithAppDeclaration(String source) {
        // Whitespace must follow "app", so "application x", "app(" and a lone "app" are not
        // declarations.
        return source.startsWith("app") && source.length() > "app".length()
                && Character.isWhitespace(source.charAt("app".length()));
    }

    /**
     * Uses the first source in partition order whose app declaration has a name. The name runs
     * from the first non-space after "app" up to whitespace or '(', so "app  HR_APP (" gives
     * "HR_APP application...". A declaration like "app (" has an empty name and the loop moves on.
     */
    private static String progressLabel(String root, Map<String, String> file2content) {
        for (String content : file2content.values()) {
            String source = content == null ? "" : content.stripLeading();
            if (!startsWithAppDeclaration(source)) {
                continue;
            }
            int start = "app".length();
            while (start < source.length() && Character.isWhitespace(source.charAt(start))) {
                start++;
            }
            int end = start;
            while (end < source.length() && !Character.isWhitespace(source.charAt(end))
                    && source.charAt(end) != '(') {
                end++;
            }
            if (start < end) {
                return source.substring(start, end) + " application...";
            }
        }
        return (root.isEmpty() ? "selected APEX files" : root) + "...";
    }

    private static String parentDirectory(String file) {
        String normalizedFile = normalizePath(file);
        int separator = normalizedFile.lastIndexOf('/');
        // "C:\x\a.apx" becomes "C:/x"; a key with no separator gives the empty string.
        return separator < 0 ? "" : normalizedFile.substring(0, separator);
    }

    private static boolean isDescendant(String file, String root) {
        // Compared as absolute paths, so a relative selected file falls under the absolute root
        // found on disk, and whole names keep root "app" from claiming "app2/x.apx". An empty root,
        // from a file with no directory, matches every file.
        return root.isEmpty() || Path.of(normalizePath(file)).toAbsolutePath().normalize()
                .startsWith(Path.of(root).toAbsolutePath().normalize());
    }

    private static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    /**
     * These parsing hooks of the base class are never reached, because report is overridden and
     * does its own compilation.
     */
    protected Earley parser() throws IOException {
        throw new UnsupportedOperationException("APEXLangCodeScan does not use Arbori parsing");
    }

    protected List<LexerToken> lex(String input) {
        throw new UnsupportedOperationException("APEXLangCodeScan does not use Arbori parsing");
    }

    protected String rootSymbol() {
        throw new UnsupportedOperationException("APEXLangCodeScan does not use Arbori parsing");
    }

    private void addFindings(Map<String, Collection<Issue>> findings, Map<String, String> sources,
            Collection<Component> components, Collection<Issue> reportedFindings) {
        for (Issue finding : reportedFindings) {
            // ruleExclusions is inherited from CodeScan and holds rule numbers to suppress.
            if (ruleExclusions.contains(finding.ruleNo)) {
                continue;
            }
            Component component = componentFor(components, finding);
            if (component == null) {
                continue;
            }
            String source = sourceFile(component, sources);
            if (source == null) {
                continue;
            }
            // Null for files outside the caller's selection, such as application files read from
            // disk only for context, so their findings are dropped.
            Collection<Issue> sourceFindings = findings.get(source);
            if (sourceFindings != null) {
                sourceFindings.add(new ApexIssue(finding.line, finding.col, finding.ruleNo, finding.msg,
                        componentRef(component), null));
            }
        }
    }

    /**
     * Findings are tied to a component by its exact start position. Component lines are one higher
     * than finding lines, so line 5 of a component matches finding line 4. Findings at any other
     * position are dropped. Components of different files can start at the same position, so a
     * finding that names its component is tied to it.
     */
    private static Component componentFor(Collection<Component> components, Issue finding) {
        // These findings carry their component directly, so the position lookup below is skipped
        // for them.
        if (finding instanceof APEXLangSecurityAnalyzer.ComponentFinding) {
            return ((APEXLangSecurityAnalyzer.ComponentFinding) finding).component;
        }
        for (Component component : components) {
            if (component.getLine() - 1 == finding.line && component.getColumn() == finding.col) {
                return component;
            }
        }
        return null;
    }

    static String sourceFile(Component component, Map<String, String> sourceFiles) {
        String filename = component.getFilename();
        if (filename == null) {
            // Without a filename a component can only be placed when the partition holds exactly
            // one file.
            return sourceFiles.size() == 1 ? sourceFiles.keySet().iterator().next() : null;
        }
        if (sourceFiles.containsKey(filename)) {
            return filename;
        }
        String normalizedFilename = filename.replace('\\', '/');
        for (String sourceFile : sourceFiles.keySet()) {
            String normalizedSource = sourceFile.replace('\\', '/');
            // The "/" prefix makes "p1.apx" match "dir/p1.apx" but not "dirp1.apx". When several
            // keys end the same way, the first in map order wins.
            if (normalizedSource.equals(normalizedFilename) || normalizedSource.endsWith("/" + normalizedFilename)) {
                return sourceFile;
            }
        }
        return null;
    }

    static ApexIssue.ComponentRef componentRef(Component component) {
        // Recurses through getParent until it returns null, building a chain of references from
        // this component up to its outermost ancestor. Each link uses the component type's
        // singular name.
        return component == null ? null : new ApexIssue.ComponentRef(component.getComponentType().getName().getSingular(),
                componentIdentifier(component), componentRef(component.getParent()));
    }

    private static String componentIdentifier(Component component) {
        // Prefers the external identifier, then the name; a blank value counts as absent, and null
        // is returned when both are missing or blank.
        String externalIdentifier = component.getExternalIdentifier();
        if (externalIdentifier != null && !externalIdentifier.isBlank()) {
            return externalIdentifier;
        }
        String name = component.getName();
        return name != null && !name.isBlank() ? name : null;
    }

    /**
     * Keys match the leading code of each description; the numbers are not contiguous.
     */
    private static Map<String, String> ruleDescriptionsByCode() {
        Map<String, String> descriptions = new LinkedHashMap<>();
        descriptions.put("APEX-001", "APEX-001: Application authorization boundary");
        descriptions.put("APEX-002", "APEX-002: Non-public page access");
        descriptions.put("APEX-003", "APEX-003: Direct-call authorization");
        descriptions.put("APEX-004", "APEX-004: AI tool authorization");
        descriptions.put("APEX-005", "APEX-005: Component dynamic action authorization");
        descriptions.put("APEX-006", "APEX-006: Navigation authorization");
        descriptions.put("APEX-007", "APEX-007: Button-process authorization");
        descriptions.put("APEX-008", "APEX-008: Public-context authorization");
        descriptions.put("APEX-009", "APEX-009: Application session state protection");
        descriptions.put("APEX-012", "APEX-012: Hidden item protection");
        descriptions.put("APEX-013", "APEX-013: Browser cache control");
        descriptions.put("APEX-014", "APEX-014: Frame embedding control");
        descriptions.put("APEX-015", "APEX-015: Referrer leak control");
        descriptions.put("APEX-016", "APEX-016: Extended HTML escaping");
        descriptions.put("APEX-018", "APEX-018: Form autocomplete control");
        descriptions.put("APEX-020", "APEX-020: AI tool confirmation");
        descriptions.put("APEX-021", "APEX-021: Current security defaults");
        descriptions.put("APEX-023", "APEX-023: Audit logging");
        descriptions.put("APEX-024", "APEX-024: Session lifetime limits");
        descriptions.put("APEX-025", "APEX-025: Session rejoin control");
        descriptions.put("APEX-026", "APEX-026: Duplicate submission control");
        descriptions.put("APEX-029", "APEX-029: Safe error handling");
        descriptions.put("APEX-030", "APEX-030: Legacy JavaScript control");
        descriptions.put("APEX-031", "APEX-031: Substitution ambiguity");
        descriptions.put("APEX-032", "APEX-032: Item session state encryption");
        descriptions.put("APEX-035", "APEX-035: Direct output escaping");
        descriptions.put("APEX-046", "APEX-046: Dynamic Content bind escaping");
        descriptions.put("APEX-047", "APEX-047: HTML-returning function safety");
        descriptions.put("APEX-049", "APEX-049: Bind-safe component SQL");
        descriptions.put("APEX-050", "APEX-050: Dynamic SQL construction");
        descriptions.put("APEX-051", "APEX-051: Bind-safe SQL functions");
        descriptions.put("APEX-053", "APEX-053: AI tool SQL safety");
        descriptions.put("APEX-054", "APEX-054: Initialization PL/SQL safety");
        descriptions.put("APEX-FR-1753", "APEX-FR-1753: APEX session-state bind variable exists");
        return Map.copyOf(descriptions);
    }
}
