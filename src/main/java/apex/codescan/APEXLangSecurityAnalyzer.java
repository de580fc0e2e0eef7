package apex.codescan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.dbtools.app.Issue;

/**
 * analyze judges each component alone; the corpus session holds the rules that need the whole
 * application.
 */
final class APEXLangSecurityAnalyzer {
    private static final String AUTHZ = "authorizationScheme";
    // At most nine digits a part, so parsing cannot overflow; anything else is not a version.
    private static final Pattern VERSION = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})");

    private APEXLangSecurityAnalyzer() {
    }

    static Collection<Issue> analyze(Collection<Component> components) {
        List<Issue> issues = new ArrayList<>();
        for (Component c : components) {
            boolean noAuthz = absent(c, AUTHZ);
            switch (type(c)) {
                case "app" -> {
                    add(issues, c, noAuthz, "APEX-001", "Application has no authorization scheme");
                    add(issues, c, is(c, "sessionStateProtection", "N"), "APEX-009",
                            "Session state protection is disabled");
                    add(issues, c, is(c, "browserCache", "Y"), "APEX-013", "Browser cache is enabled");
                    add(issues, c, is(c, "embedInFrames", "allow"), "APEX-014",
                            "Application can be embedded in frames from any site");
                    add(issues, c, is(c, "referrerPolicy", "unsafe-url")
                            || is(c, "referrerPolicy", "no-referrer-when-downgrade"), "APEX-015",
                            "Referrer policy sends full URLs to other sites");
                    add(issues, c, is(c, "htmlEscapingMode", "basic"), "APEX-016", "HTML escaping mode is basic");
                    add(issues, c, versionBelow(value(c, "compatibilityMode"), 24, 2), "APEX-021",
                            "Compatibility mode is older than 24.2");
                    add(issues, c, is(c, "logging", "N"), "APEX-023", "Logging is disabled");
                    add(issues, c, absent(c, "maxSessionLength") && absent(c, "maxSessionIdleTime"), "APEX-024",
                            "Application has no maximum session length or idle time");
                    add(issues, c, !absent(c, "rejoinSessions") && !is(c, "rejoinSessions", "disabled"), "APEX-025",
                            "Rejoin sessions is enabled");
                    add(issues, c, is(c, "includeLegacyJavascript", "Y"), "APEX-030", "Legacy JavaScript is included");
                }
                case "applicationProcess" -> add(issues, c, is(c, "point", "ajaxCallback") && noAuthz,
                        "APEX-003", "Ajax callback process has no authorization scheme");
                case "aiTool" -> {
                    add(issues, c, noAuthz, "APEX-004", "AI tool has no authorization scheme");
                    add(issues, c, !absent(c, "plsqlCode") && !is(c, "requireConfirmation", "Y"), "APEX-020",
                            "AI tool runs PL/SQL without asking for confirmation");
                }
                case "dynamicAction" -> add(issues, c, is(c, "action", "executeServerSideCode") && noAuthz,
                        "APEX-005", "Server-side dynamic action has no authorization scheme");
                case "process" -> add(issues, c, is(page(c), "authentication", "public") && !absent(c, "plsqlCode")
                        && noAuthz, "APEX-008", "Process on a public page has no authorization scheme");
                case "page" -> {
                    add(issues, c, is(c, "formAutoComplete", "Y"), "APEX-018", "Form autocomplete is enabled");
                    add(issues, c, is(c, "allowDuplicateSubmissions", "Y"), "APEX-026",
                            "Page allows duplicate submissions");
                }
                case "pageItem" -> add(issues, c, is(c, "type", "hidden") && is(c, "valueProtected", "N"),
                        "APEX-012", "Hidden item value is not protected");
                default -> {
                }
            }
            add(issues, c, isItem(c) && is(c, "type", "password") && !is(c, "encryptSessionState", "Y"), "APEX-032",
                    "Password item session state is not encrypted");
            // Substitution strings are matched ignoring case, like the other values.
            add(issues, c, value(c, "errorMessage").toUpperCase(Locale.ROOT).contains("#SQLERRM#"), "APEX-029",
                    "Error message shows the database error text");
        }
        return issues;
    }

    static CorpusSession beginCorpus() {
        return new CorpusSession();
    }

    static final class CorpusSession {
        private final List<Component> components = new ArrayList<>();

        void accept(Collection<Component> batch) {
            components.addAll(batch);
        }

        Collection<Issue> finish() {
            List<Issue> issues = new ArrayList<>();
            boolean appAuthz = components.stream().anyMatch(c -> type(c).equals("app") && !absent(c, AUTHZ));
            Set<String> items = new HashSet<>();
            for (Component c : components) {
                boolean noAuthz = absent(c, AUTHZ);
                switch (type(c)) {
                    case "page" -> add(issues, c, !is(c, "authentication", "public") && noAuthz && !appAuthz,
                            "APEX-002", "Page requires authentication but has no authorization");
                    case "listEntry" -> add(issues, c, noAuthz && components.stream()
                            .anyMatch(p -> type(p).equals("page") && !absent(p, AUTHZ)
                                    && sameId(p.getExternalIdentifier(), value(c, "targetPage"))),
                            "APEX-006", "List entry to a protected page has no authorization scheme");
                    case "process" -> add(issues, c, noAuthz && page(c) != null && components.stream()
                            .anyMatch(b -> type(b).equals("button") && page(b) == page(c) && !absent(b, AUTHZ)
                                    && sameId(b.getExternalIdentifier(), value(c, "whenButtonPressed"))),
                            "APEX-007", "Process of a protected button has no authorization scheme");
                    default -> {
                    }
                }
                // Only later items are reported: the first one with an identifier is not at fault.
                String id = c.getExternalIdentifier() == null ? "" : c.getExternalIdentifier().strip();
                add(issues, c, isItem(c) && !id.isEmpty() && !items.add(id.toLowerCase(Locale.ROOT)), "APEX-031",
                        "Item identifier " + id + " is used by another item");
            }
            return issues;
        }
    }

    // addFindings looks for the finding at the component's start.
    private static void add(List<Issue> issues, Component c, boolean found, String rule, String message) {
        if (found) {
            issues.add(new Issue(c.getLine() - 1, c.getColumn(), rule, message));
        }
    }

    private static String type(Component c) {
        return c.getComponentType().getName().getSingular();
    }

    private static boolean isItem(Component c) {
        return type(c).equals("pageItem") || type(c).equals("applicationItem");
    }

    private static Component page(Component c) {
        Component parent = c.getParent();
        while (parent != null && !type(parent).equals("page")) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * The stripped value, or "" when the component or parameter is missing, so that a blank value
     * counts as absent.
     */
    private static String value(Component c, String property) {
        ComponentParameter parameter = c == null ? null : c.getParameters().get(property);
        return parameter == null || parameter.getValue() == null ? "" : parameter.getValue().strip();
    }

    private static boolean absent(Component c, String property) {
        return value(c, property).isEmpty();
    }

    private static boolean is(Component c, String property, String expected) {
        return value(c, property).equalsIgnoreCase(expected);
    }

    private static boolean sameId(String id, String reference) {
        return id != null && !reference.isEmpty() && id.strip().equalsIgnoreCase(reference);
    }

    private static boolean versionBelow(String version, int major, int minor) {
        Matcher matcher = VERSION.matcher(version);
        if (!matcher.matches()) {
            return false;
        }
        int actualMajor = Integer.parseInt(matcher.group(1));
        return actualMajor < major || actualMajor == major && Integer.parseInt(matcher.group(2)) < minor;
    }
}
