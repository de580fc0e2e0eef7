/*
 * Finds SQL and PL/SQL held in ApexLang component properties and reports issues against the
 * ApexLang source file that holds them. A property counts when its metadata type is multiline and
 * its language is sql or plsql. Each snippet becomes an EmbeddedSource: its text is wrapped by
 * prepare into a statement the parser accepts, and a table maps each wrapped line back to a source
 * line and column. The wrapped texts go, under generated keys, to a BestPractice scanner, a
 * PsrChecks scanner, a static security analysis and a bind-variable check. remap translates every
 * issue position through the table and drops issues that fall on wrapper lines; issues are added
 * only for files already present as keys in the findings map.
 */
package apex.codescan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Range;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import oracle.dbtools.app.BestPractice;
import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.PsrChecks;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

/**
 * Scan SQL and PL/SQL code embedded in ApexLang component properties.
 */
final class ApexEmbeddedSqlCodeScan {
    /**
     * Rule id of the unknown-bind-variable check; putting it in the exclusions turns that whole
     * check off.
     */
    private static final String SESSION_STATE_BIND_EXISTS = "APEX-FR-1753";
    /**
     * Matched against the property type's language after lowercasing, so "SQL" and "PLSQL" also
     * qualify.
     */
    private static final Set<String> SQL_LANGUAGES = Set.of("sql", "plsql");
    /**
     * Bind names that always count as existing. Parsed bind names are uppercased before lookup, so
     * entries here must be uppercase to match.
     */
    private static final Set<String> BUILT_IN_BIND_VARIABLES = Set.of(
            "APEX$ROW_STATUS",
            "APEX_VERSION",
            "APP_ALIAS",
            "APP_FILES",
            "APP_ID",
            "APP_IMAGES",
            "APP_LANGUAGE",
            "APP_NLS_DATE_FORMAT",
            "APP_NLS_NUMERIC_CHARACTERS",
            "APP_NLS_TIMESTAMP_FORMAT",
            "APP_NLS_TIMESTAMP_TZ_FORMAT",
            "APP_PAGE_ALIAS",
            "APP_PAGE_ID",
            "APP_SESSION",
            "APP_STATIC_FILES",
            "APP_TEXT_DIRECTION",
            "APP_USER",
            "APP_VERSION",
            "DEBUG",
            "IMAGE_PREFIX",
            "PRINTER_FRIENDLY",
            "REQUEST",
            "WORKSPACE",
            "WORKSPACE_ID");

    /**
     * Holds only static methods, so no instances are made.
     */
    private ApexEmbeddedSqlCodeScan() {
    }

    /**
     * Findings go only into lists already in findings under each snippet's source file; this
     * method never adds new file keys. The two scanner passes, the static security pass and the
     * bind pass each append to the same lists, in that order.
     */
    static void addFindings(
            Map<String, Collection<Issue>> findings,
            Map<String, String> sourceFiles,
            Collection<Component> components,
            Set<String> ruleExclusions,
            ScriptExecutor scriptExecutor,
            Metametadata metametadata) {
        Map<String, EmbeddedSource> embeddedSources = embeddedSources(sourceFiles, components, metametadata);
        if (embeddedSources.isEmpty()) {
            return;
        }
        // Values are the wrapped text, not the raw property value, so scanner line numbers index
        // EmbeddedSource.codeLineLocations directly.
        Map<String, String> scannerInputs = new LinkedHashMap<>();
        for (Map.Entry<String, EmbeddedSource> entry : embeddedSources.entrySet()) {
            scannerInputs.put(entry.getKey(), entry.getValue().code);
        }
        // Each pass gets a fresh scanner instance, so state such as recorded literals does not
        // carry over from one kind of check to the other.
        addScannerFindings(findings, embeddedSources, scannerInputs,
                scanner(new EmbeddedBestPractice(), ruleExclusions), scriptExecutor);
        addScannerFindings(findings, embeddedSources, scannerInputs,
                scanner(new EmbeddedPsrChecks(), ruleExclusions), scriptExecutor);
        addStaticSecurityFindings(findings, embeddedSources, ruleExclusions);
        addSessionStateBindFindings(findings, embeddedSources, components, ruleExclusions);
    }

    /**
     * Adds the exclusions into the scanner's own set and returns the same instance, so that set is
     * mutated.
     */
    private static CodeScan scanner(CodeScan scanner, Set<String> ruleExclusions) {
        scanner.ruleExclusions.addAll(ruleExclusions);
        return scanner;
    }

    /**
     * Collects every qualifying, non-blank embedded property of components whose source file can
     * be resolved. The counter is shared across all components and rises only for kept parameters,
     * so keys run apexlang-embedded-0.sql, apexlang-embedded-1.sql and so on without gaps or
     * repeats.
     */
    private static Map<String, EmbeddedSource> embeddedSources(
            Map<String, String> sourceFiles,
            Collection<Component> components,
            Metametadata metametadata) {
        Map<String, EmbeddedSource> embeddedSources = new LinkedHashMap<>();
        int index = 0;
        for (Component component : components) {
            String sourceFile = ApexCompilerCodeScan.sourceFile(component, sourceFiles);
            if (sourceFile == null) {
                continue;
            }
            for (ComponentParameter parameter : component.getParameters().values()) {
                if (!isEmbeddedSql(parameter, metametadata)) {
                    continue;
                }
                String code = parameter.getValue();
                if (code == null || code.isBlank()) {
                    continue;
                }
                String key = "apexlang-embedded-" + index++ + ".sql";
                embeddedSources.put(key, new EmbeddedSource(sourceFile, ApexCompilerCodeScan.componentRef(component),
                        code, sourceFiles.get(sourceFile), parameter));
            }
        }
        return embeddedSources;
    }

    /**
     * True only for parameters present in the source, not multiline files, with a property whose
     * type is multiline and whose language is sql or plsql. The non-null property check here is
     * what lets the EmbeddedSource constructor call getType without a guard.
     */
    private static boolean isEmbeddedSql(ComponentParameter parameter, Metametadata metametadata) {
        if (!parameter.isInSource() || parameter.isMultilineFile()) {
            return false;
        }
        Property property = parameter.getProperty();
        if (property == null) {
            return false;
        }
        PropertyType propertyType = propertyType(parameter, metametadata);
        return propertyType != null
                && propertyType.isMultiLine()
                && propertyType.getLanguage() != null
                && SQL_LANGUAGES.contains(propertyType.getLanguage().toLowerCase(Locale.ROOT));
    }

    /**
     * Looks up the property's type name in the metametadata type table; null when there is no
     * property or the name is not in the table.
     */
    private static PropertyType propertyType(ComponentParameter parameter, Metametadata metametadata) {
        Property property = parameter.getProperty();
        return property == null ? null : metametadata.getPropertyTypes().get(property.getType());
    }

    /**
     * report returns issues keyed by the input keys. Keys with no EmbeddedSource and files without
     * a findings entry are skipped, and issues that remap drops are left out.
     */
    private static void addScannerFindings(
            Map<String, Collection<Issue>> findings,
            Map<String, EmbeddedSource> embeddedSources,
            Map<String, String> scannerInputs,
            CodeScan scanner,
            ScriptExecutor scriptExecutor) {
        Map<String, Collection<Issue>> reported = scanner.report(scannerInputs, scriptExecutor);
        for (Map.Entry<String, Collection<Issue>> entry : reported.entrySet()) {
            EmbeddedSource embeddedSource = embeddedSources.get(entry.getKey());
            if (embeddedSource == null || !findings.containsKey(embeddedSource.sourceFile)) {
                continue;
            }
            for (Issue issue : entry.getValue()) {
                Issue remapped = embeddedSource.remap(issue);
                if (remapped != null) {
                    findings.get(embeddedSource.sourceFile).add(remapped);
                }
            }
        }
    }

    /**
     * Runs the static security analysis on each wrapped snippet and maps its positions the same
     * way as scanner issues.
     */
    private static void addStaticSecurityFindings(
            Map<String, Collection<Issue>> findings,
            Map<String, EmbeddedSource> embeddedSources,
            Set<String> ruleExclusions) {
        for (EmbeddedSource embeddedSource : embeddedSources.values()) {
            if (!findings.containsKey(embeddedSource.sourceFile)) {
                continue;
            }
            for (Issue issue : embeddedSource.staticSecurityFindings(ruleExclusions)) {
                Issue remapped = embeddedSource.remap(issue);
                if (remapped != null) {
                    findings.get(embeddedSource.sourceFile).add(remapped);
                }
            }
        }
    }

    /**
     * The known-name set is built once from all components and shared by every snippet.
     */
    private static void addSessionStateBindFindings(
            Map<String, Collection<Issue>> findings,
            Map<String, EmbeddedSource> embeddedSources,
            Collection<Component> components,
            Set<String> ruleExclusions) {
        if (ruleExclusions.contains(SESSION_STATE_BIND_EXISTS)) {
            return;
        }
        Set<String> knownBindVariables = knownBindVariables(components);
        for (EmbeddedSource embeddedSource : embeddedSources.values()) {
            if (!findings.containsKey(embeddedSource.sourceFile)) {
                continue;
            }
            for (Issue issue : embeddedSource.unresolvedBindFindings(knownBindVariables)) {
                Issue remapped = embeddedSource.remap(issue);
                if (remapped != null) {
                    findings.get(embeddedSource.sourceFile).add(remapped);
                }
            }
        }
    }

    /**
     * Built-in names plus every page, application or app item. The external identifier is
     * preferred and the name used when it is null or blank; either is trimmed and uppercased, so "
     * p1_name " is stored as "P1_NAME".
     */
    private static Set<String> knownBindVariables(Collection<Component> components) {
        Set<String> names = new LinkedHashSet<>(BUILT_IN_BIND_VARIABLES);
        for (Component component : components) {
            if (!hasComponentType(component, "pageItem", "applicationItem", "appItem")) {
                continue;
            }
            String externalIdentifier = component.getExternalIdentifier();
            String identifier = externalIdentifier == null || externalIdentifier.isBlank()
                    ? component.getName() : externalIdentifier;
            if (identifier != null && !identifier.isBlank()) {
                names.add(identifier.trim().toUpperCase(Locale.ROOT));
            }
        }
        return names;
    }

    /**
     * Compares the singular type name ignoring case; a missing component, type or type name gives
     * false.
     */
    private static boolean hasComponentType(Component component, String... names) {
        if (component == null || component.getComponentType() == null || component.getComponentType().getName() == null) {
            return false;
        }
        String type = component.getComponentType().getName().getSingular();
        for (String name : names) {
            if (name.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /// Embedded source currently being checked and the metadata for the component to which it belongs.
    private static final class EmbeddedSource {
        private final String sourceFile;
        private final ApexIssue.ComponentRef component;
        private final String code;
        private final String propertyName;
        private final String propertyType;
        private final String componentType;
        /**
         * One entry per line of the wrapped code: WRAPPER for lines added by prepare, null for
         * code lines not located in the source, otherwise the zero-based source line and column.
         */
        private final List<SourceLocation> codeLineLocations;
        /**
         * Used when an issue's line has no mapped location. The parameter's line is turned
         * zero-based and both values are clamped at zero.
         */
        private final SourceLocation fallback;

        private EmbeddedSource(
                String sourceFile,
                ApexIssue.ComponentRef component,
                String code,
                String source,
                ComponentParameter parameter) {
            this.sourceFile = sourceFile;
            this.component = component;
            this.propertyName = parameter.getProperty() == null ? null : parameter.getProperty().getName();
            this.propertyType = parameter.getProperty() == null ? null : parameter.getProperty().getType();
            this.componentType = parameter.getComponent() == null || parameter.getComponent().getComponentType() == null
                    || parameter.getComponent().getComponentType().getName() == null ? null
                    : parameter.getComponent().getComponentType().getName().getSingular();
            // Positions are computed for the raw value's lines and then shifted by the wrapper's
            // prefix line count, so both steps must split lines the same way.
            PreparedCode prepared = ApexEmbeddedSqlCodeScan.prepare(code, parameter.getProperty().getType());
            this.code = prepared.code;
            this.codeLineLocations = ApexEmbeddedSqlCodeScan.scannerLineLocations(prepared,
                    ApexEmbeddedSqlCodeScan.codeLineLocations(source, code, parameter.getValueRange()));
            this.fallback = new SourceLocation(Math.max(0, parameter.getLine() - 1), Math.max(0, parameter.getColumn()));
        }

        private Issue remap(Issue issue) {
            SourceLocation location = issue.line >= 0 && issue.line < codeLineLocations.size()
                    ? codeLineLocations.get(issue.line) : null;
            if (SourceLocation.WRAPPER.equals(location)) {
                return null;
            }
            SourceLocation resolved = location == null ? fallback : location;
            int column = resolved.column + Math.max(0, issue.col);
            return new ApexIssue(resolved.line, column, issue.ruleNo, issue.msg, component, propertyName);
        }

        /**
         * The analysis sees the wrapped text, so its positions go through remap like the rest.
         */
        private Collection<Issue> staticSecurityFindings(Set<String> ruleExclusions) {
            return ApexEmbeddedStaticSecurityCodeScan.analyze(code, propertyName, propertyType, componentType, ruleExclusions);
        }

        /**
         * Parses the wrapped code, and for each parse node labeled bind_var whose name is not
         * known, reports an issue at the colon's line and column within the wrapped text. Any
         * runtime failure while parsing yields no findings for this snippet rather than an error.
         */
        private Collection<Issue> unresolvedBindFindings(Set<String> knownBindVariables) {
            Parsed parsed;
            try {
                parsed = new Parsed(code, Lexer.parse(code), SqlEarley.getInstance(), new String[] { "parse with errors" });
            } catch (RuntimeException ignored) {
                return List.of();
            }
            List<Issue> findings = new ArrayList<>();
            int[] codeLineStarts = lineStarts(code);
            for (ParseNode node : parsed.getRoot().descendants()) {
                if (!Arrays.asList(node.contentAsStrings()).contains("bind_var")) {
                    continue;
                }
                BindVariable bind = bindVariable(node, parsed);
                if (bind != null && !knownBindVariables.contains(bind.name)) {
                    SourceLocation location = locationAt(codeLineStarts, bind.offset);
                    findings.add(new Issue(location.line, location.column, SESSION_STATE_BIND_EXISTS,
                            "APEX session-state bind variable :" + bind.name + " does not exist"));
                }
            }
            return findings;
        }
    }

    /**
     * Finds the first ":" token inside the node that has a following token still inside it. The
     * name is that next token uppercased, and the offset is the colon's start; tokens ":" and
     * "p1_id" give P1_ID. Without a colon, null is returned.
     */
    private static BindVariable bindVariable(ParseNode node, Parsed parsed) {
        List<LexerToken> source = parsed.getSrc();
        for (int i = node.from; i + 1 < node.to; i++) {
            if (":".equals(source.get(i).content)) {
                return new BindVariable(source.get(i + 1).content.toUpperCase(Locale.ROOT), source.get(i).begin);
            }
        }
        return null;
    }

    /**
     * Uppercased bind name and the character offset of its colon in the wrapped code.
     */
    private static final class BindVariable {
        private final String name;
        private final int offset;

        private BindVariable(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }
    }

    private static PreparedCode prepare(String code, String propertyType) {
        if ("SQL EXPRESSION BOOLEAN".equals(propertyType)) {
            return new PreparedCode("select 1\nfrom dual\nwhere\n" + code + ";", 3);
        }
        if (propertyType.startsWith("SQL EXPRESSION")) {
            return new PreparedCode("select\n" + code + "\nfrom dual;", 1);
        }
        if ("WHERE CLAUSE".equals(propertyType)) {
            return new PreparedCode("select 1\nfrom dual\nwhere\n" + code + ";", 3);
        }
        if ("ORDER BY CLAUSE".equals(propertyType)) {
            return new PreparedCode("select 1\nfrom dual\norder by\n" + code + ";", 3);
        }
        if (propertyType.startsWith("PLSQL EXPRESSION")) {
            return new PreparedCode(
                    "declare\n    apexlang_value varchar2(32767);\nbegin\n    apexlang_value :=\n"
                    + code + ";\nend;\n/", 4);
        }
        // The function header and begin make two prefix lines; a missing final semicolon is added
        // on the value's last line.
        if (propertyType.startsWith("PLSQL FUNCTION BODY")) {
            return new PreparedCode("create function apexlang_value return varchar2 is\nbegin\n"
                    + code + statementTerminator(code) + "\nend;\n/", 2);
        }
        if ("PLSQL".equals(propertyType)) {
            return new PreparedCode("begin\n" + code + statementTerminator(code) + "\nend;\n/", 1);
        }
        return new PreparedCode(code, 0);
    }

    /**
     * Returns ";" only when the value, ignoring trailing whitespace, does not already end with
     * one, so "x := 1;  " gets nothing and "return 1" gets ";".
     */
    private static String statementTerminator(String code) {
        return code.stripTrailing().endsWith(";") ? "" : ";";
    }

    private static List<SourceLocation> scannerLineLocations(PreparedCode prepared, List<SourceLocation> sourceLocations) {
        int lineCount = prepared.code.split("\\R", -1).length;
        List<SourceLocation> locations = new ArrayList<>(lineCount);
        for (int line = 0; line < lineCount; line++) {
            locations.add(SourceLocation.WRAPPER);
        }
        for (int line = 0; line < sourceLocations.size() && prepared.prefixLines + line < locations.size(); line++) {
            locations.set(prepared.prefixLines + line, sourceLocations.get(line));
        }
        return locations;
    }

    /**
     * Locates each raw line in the source text by searching forward from the end of the previous
     * match, within the value range with its end treated as inclusive. Searching in order keeps
     * repeated identical lines mapped to successive occurrences. An empty line maps to the current
     * search point and moves the search past the next newline; a line not found, or found starting
     * at or after searchEnd, maps to null so remap uses the fallback.
     */
    private static List<SourceLocation> codeLineLocations(String source, String code, Range valueRange) {
        String[] codeLines = code.split("\\R", -1);
        List<SourceLocation> locations = new ArrayList<>(codeLines.length);
        int[] sourceLineStarts = lineStarts(source);
        int searchFrom = valueRange == null ? 0 : Math.max(0, valueRange.getStart());
        int searchEnd = valueRange == null ? source.length() : Math.min(source.length(), valueRange.getEnd() + 1);
        for (String codeLine : codeLines) {
            if (codeLine.isEmpty()) {
                locations.add(locationAt(sourceLineStarts, searchFrom));
                int newline = source.indexOf('\n', searchFrom);
                searchFrom = newline < 0 ? searchEnd : Math.min(searchEnd, newline + 1);
                continue;
            }
            int offset = source.indexOf(codeLine, searchFrom);
            if (offset < 0 || offset >= searchEnd) {
                locations.add(null);
                continue;
            }
            locations.add(locationAt(sourceLineStarts, offset));
            // The search goes on after this line's newline, so a blank line that follows maps to
            // its own line and not to the end of this one.
            int newline = source.indexOf('\n', offset + codeLine.length());
            searchFrom = newline < 0 ? searchEnd : Math.min(searchEnd, newline + 1);
        }
        return locations;
    }

    /**
     * Entry k is the offset of the first character of line k, and entry 0 stays 0, so "ab\ncd"
     * gives [0, 3]. Only '\n' ends a line here.
     */
    private static int[] lineStarts(String source) {
        int lineCount = (int) source.chars().filter(character -> character == '\n').count() + 1;
        int[] starts = new int[lineCount];
        int line = 1;
        for (int index = 0; index < source.length(); index++) {
            if (source.charAt(index) == '\n') {
                starts[line++] = index + 1;
            }
        }
        return starts;
    }

    private static SourceLocation locationAt(int[] lineStarts, int offset) {
        int low = 0;
        int high = lineStarts.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (lineStarts[middle] <= offset) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        int line = Math.max(0, high);
        return new SourceLocation(line, offset - lineStarts[line]);
    }

    /**
     * Zero-based line and column. Without an equals override, comparisons with WRAPPER match that
     * one sentinel instance only.
     */
    private static final class SourceLocation {
        private static final SourceLocation WRAPPER = new SourceLocation(-1, -1);
        private final int line;
        private final int column;

        private SourceLocation(int line, int column) {
            this.line = line;
            this.column = column;
        }
    }

    /**
     * Wrapped code and the number of wrapper lines placed before the original value.
     */
    private static final class PreparedCode {
        private final String code;
        private final int prefixLines;

        private PreparedCode(String code, int prefixLines) {
            this.code = code;
            this.prefixLines = prefixLines;
        }
    }

    /**
     * BestPractice without progress output, with its own duplicate-literal test. AllLiterals
     * records where each literal text first appears in the current input; isDuplicateLiteral flags
     * a literal whose token position differs from that first one.
     */
    private static final class EmbeddedBestPractice extends BestPractice {
        /**
         * Literal text mapped to the token index where it was first recorded in the current input.
         */
        private final Map<String, Integer> firstOccurrences = new HashMap<>();

        @Override
        protected boolean reportsFileProgress() {
            return false;
        }

        /**
         * Forgets recorded literals so positions from one input are not compared against the next
         * one.
         */
        @Override
        protected void resetOnFileBoundary() {
            firstOccurrences.clear();
        }

        /**
         * putIfAbsent keeps the earliest recorded position for each literal text.
         */
        public void AllLiterals(Parsed target, Map<String, ParseNode> tuple) {
            ParseNode node = tuple.get("literal");
            String literal = target.getSrc().get(node.from).content;
            firstOccurrences.putIfAbsent(literal, node.from);
        }

        /**
         * Only nodes[1] is read. If 'A' was recorded at token 5, a node at 5 gives false and one
         * at 12 gives true; a literal never recorded also gives true, since the lookup returns
         * null.
         */
        public boolean isDuplicateLiteral(Map<String, Integer> attributePositions, ParseNode[] nodes, List<String> args) {
            ParseNode node = nodes[1];
            String literal = parsedFile.getSrc().get(node.from).content;
            return !Integer.valueOf(node.from).equals(firstOccurrences.get(literal));
        }
    }

    /**
     * PsrChecks with progress output turned off; otherwise its checks are unchanged.
     */
    private static final class EmbeddedPsrChecks extends PsrChecks {
        @Override
        protected boolean reportsFileProgress() {
            return false;
        }
    }
}
