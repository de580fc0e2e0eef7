/*
 * Flags security settings in parsed APEX-lang components and turns each hit into a
 * ComponentFinding that carries the component's position and rule number. analyze walks a batch
 * once and picks its checks by the singular name of each component's type. A CorpusSession instead
 * collects batches through accept and, in finish, runs the checks that compare components with
 * each other, such as page and button authorization and repeated item identifiers. Every check
 * reads parameters through value, so a missing, null or blank parameter is treated the same as
 * absent, and text comparisons ignore case.
 */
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
    /**
     * Parameter name shared by all authorization checks; a component counts as unprotected when
     * this parameter is blank or missing.
     */
    private static final String AUTHZ = "authorizationScheme";
    // At most nine digits a part, so parsing cannot overflow; anything else is not a version.
    private static final Pattern VERSION = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})");

    private APEXLangSecurityAnalyzer() {
    }

    /**
     * Returns findings in component order, and for one component in the order the checks below
     * run; an empty collection gives an empty list. noAuthz is computed once per component and
     * reused by every rule that needs a missing authorizationScheme.
     */
    static Collection<Issue> analyze(Collection<Component> components) {
        List<Issue> issues = new ArrayList<>();
        for (Component component : components) {
            boolean noAuthz = absent(component, AUTHZ);
            // Types with no case here still get the item and error message checks that follow the
            // switch.
            switch (type(component)) {
                case "app" -> {
                    add(issues, component, noAuthz, "APEX-001", "Application has no authorization scheme");
                    add(issues, component, is(component, "sessionStateProtection", "N"), "APEX-009",
                            "Session state protection is disabled");
                    add(issues, component, is(component, "browserCache", "Y"), "APEX-013",
                            "Browser cache is enabled");
                    add(issues, component, is(component, "embedInFrames", "allow"), "APEX-014",
                            "Application can be embedded in frames from any site");
                    add(issues, component, is(component, "referrerPolicy", "unsafe-url")
                            || is(component, "referrerPolicy", "no-referrer-when-downgrade"), "APEX-015",
                            "Referrer policy sends full URLs to other sites");
                    add(issues, component, is(component, "htmlEscapingMode", "basic"), "APEX-016",
                            "HTML escaping mode is basic");
                    // versionBelow needs exactly "major.minor": "5.1" gives major 5 < 24 and is
                    // reported, "24.2" gives 24 == 24 with 2 < 2 false, and a missing or
                    // other-shaped value is never reported.
                    add(issues, component, versionBelow(value(component, "compatibilityMode"), 24, 2), "APEX-021",
                            "Compatibility mode is older than 24.2");
                    add(issues, component, is(component, "logging", "N"), "APEX-023", "Logging is disabled");
                    // Either limit alone is enough to pass; only both missing is reported.
                    add(issues, component, absent(component, "maxSessionLength")
                            && absent(component, "maxSessionIdleTime"), "APEX-024",
                            "Application has no maximum session length or idle time");
                    // A missing rejoinSessions is not reported; any other value except "disabled",
                    // such as "enabled", is.
                    add(issues, component, !absent(component, "rejoinSessions")
                            && !is(component, "rejoinSessions", "disabled"), "APEX-025", "Rejoin sessions is enabled");
                    add(issues, component, is(component, "includeLegacyJavascript", "Y"), "APEX-030",
                            "Legacy JavaScript is included");
                }
                // Only processes at the ajaxCallback point are checked; a process at any other
                // point is never reported here.
                case "applicationProcess" -> add(issues, component,
                        is(component, "point", "ajaxCallback") && noAuthz, "APEX-003",
                        "Ajax callback process has no authorization scheme");
                case "aiTool" -> {
                    add(issues, component, noAuthz, "APEX-004", "AI tool has no authorization scheme");
                    // Reported only when the tool has PL/SQL to run; requireConfirmation must be
                    // exactly Y, ignoring case, so a missing value also counts as not asking.
                    add(issues, component, !absent(component, "plsqlCode")
                            && !is(component, "requireConfirmation", "Y"), "APEX-020",
                            "AI tool runs PL/SQL without asking for confirmation");
                }
                case "dynamicAction" -> add(issues, component,
                        is(component, "action", "executeServerSideCode") && noAuthz, "APEX-005",
                        "Server-side dynamic action has no authorization scheme");
                // page returns the nearest page ancestor or null, and is on null reads "", so a
                // process outside any page, or on a page with no authentication value, is never
                // reported.
                case "process" -> add(issues, component, is(page(component), "authentication", "public")
                        && !absent(component, "plsqlCode") && noAuthz, "APEX-008",
                        "Process on a public page has no authorization scheme");
                case "page" -> {
                    add(issues, component, is(component, "formAutoComplete", "Y"), "APEX-018",
                            "Form autocomplete is enabled");
                    add(issues, component, is(component, "allowDuplicateSubmissions", "Y"), "APEX-026",
                            "Page allows duplicate submissions");
                }
                // valueProtected must actually be N; a hidden item with no valueProtected value is
                // not reported.
                case "pageItem" -> add(issues, component, is(component, "type", "hidden")
                        && is(component, "valueProtected", "N"), "APEX-012", "Hidden item value is not protected");
                default -> {
                }
            }
            // Runs for every type, but isItem limits it to page and application items; a missing
            // encryptSessionState counts the same as any value other than Y.
            add(issues, component, isItem(component) && is(component, "type", "password")
                    && !is(component, "encryptSessionState", "Y"), "APEX-032",
                    "Password item session state is not encrypted");
            // Substitution strings are matched ignoring case, like the other values.
            add(issues, component, value(component, "errorMessage").toUpperCase(Locale.ROOT).contains("#SQLERRM#"),
                    "APEX-029", "Error message shows the database error text");
        }
        return issues;
    }

    /**
     * Each call gives a new, empty session; sessions hold no shared state.
     */
    static CorpusSession beginCorpus() {
        return new CorpusSession();
    }

    /**
     * Holds every component passed to accept, in arrival order, until finish is called; accept may
     * be called any number of times first. finish rebuilds all of its results from this list, so
     * the order of the batches decides which repeated item gets reported.
     */
    static final class CorpusSession {
        private final List<Component> components = new ArrayList<>();

        void accept(Collection<Component> batch) {
            components.addAll(batch);
        }

        Collection<Issue> finish() {
            List<Issue> issues = new ArrayList<>();
            // One app with a scheme anywhere in the session is enough to clear every page of
            // APEX-002.
            boolean appAuthz = components.stream()
                    .anyMatch(component -> type(component).equals("app") && !absent(component, AUTHZ));
            Set<String> items = new HashSet<>();
            for (Component component : components) {
                boolean noAuthz = absent(component, AUTHZ);
                switch (type(component)) {
                    // A page with no authentication value counts as not public and is checked.
                    case "page" -> add(issues, component,
                            !is(component, "authentication", "public") && noAuthz && !appAuthz, "APEX-002",
                            "Page requires authentication but has no authorization");
                    // targetPage is compared with each protected page's external identifier
                    // through sameId, so "2" matches page 2 and a blank target matches nothing; an
                    // entry that points at an unprotected page is not reported.
                    case "listEntry" -> add(issues, component, noAuthz && components.stream()
                            .anyMatch(target -> type(target).equals("page") && !absent(target, AUTHZ)
                                    && sameId(target.getExternalIdentifier(), value(component, "targetPage"))),
                            "APEX-006", "List entry to a protected page has no authorization scheme");
                    // The button must sit under the very same page object as the process, compared
                    // by reference. Its identifier must match whenButtonPressed ignoring case, so
                    // "save" finds button SAVE. A process outside any page is skipped before the
                    // stream runs.
                    case "process" -> add(issues, component, noAuthz && page(component) != null && components.stream()
                            .anyMatch(button -> type(button).equals("button") && page(button) == page(component)
                                    && !absent(button, AUTHZ)
                                    && sameId(button.getExternalIdentifier(), value(component, "whenButtonPressed"))),
                            "APEX-007", "Process of a protected button has no authorization scheme");
                    default -> {
                    }
                }
                // Only later items are reported: the first one with an identifier is not at fault.
                String id = component.getExternalIdentifier() == null ? "" : component.getExternalIdentifier().strip();
                // Set.add returns false only for an identifier already seen, which marks this item
                // as the repeat.
                add(issues, component, isItem(component) && !id.isEmpty() && !items.add(id.toLowerCase(Locale.ROOT)),
                        "APEX-031", "Item identifier " + id + " is used by another item");
            }
            return issues;
        }
    }

    // addFindings ties each finding to the component that it names.
    private static void add(List<Issue> issues, Component component, boolean found, String rule, String message) {
        // A false condition adds nothing, so each call site can pass its whole rule condition as
        // found.
        if (found) {
            issues.add(new ComponentFinding(component, rule, message));
        }
    }

    /**
     * A finding at its component's start that also names the component, since components of
     * different files can start at the same position.
     */
    static final class ComponentFinding extends Issue {
        /**
         * The component this finding names, kept alongside the inherited position.
         */
        final Component component;

        private ComponentFinding(Component component, String ruleNo, String msg) {
            super(component.getLine() - 1, component.getColumn(), ruleNo, msg);
            this.component = component;
        }
    }

    /**
     * The singular type name, such as "app" or "pageItem", is the key that every switch and type
     * test here compares against.
     */
    private static String type(Component component) {
        return component.getComponentType().getName().getSingular();
    }

    private static boolean isItem(Component component) {
        return type(component).equals("pageItem") || type(component).equals("applicationItem");
    }

    /**
     * Starts at the parent, so for a page the result is an enclosing page, not the page itself;
     * returns null when no ancestor is a page.
     */
    private static Component page(Component component) {
        Component parent = component.getParent();
        while (parent != null && !type(parent).equals("page")) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * The stripped value, or "" when the component or parameter is missing, so that a blank value
     * counts as absent.
     */
    private static String value(Component component, String property) {
        // A null component gives "" instead of failing, which lets callers pass the result of page
        // straight in.
        ComponentParameter parameter = component == null ? null : component.getParameters().get(property);
        return parameter == null || parameter.getValue() == null ? "" : parameter.getValue().strip();
    }

    private static boolean absent(Component component, String property) {
        return value(component, property).isEmpty();
    }

    private static boolean is(Component component, String property, String expected) {
        // Stripped and case-insensitive, so " n " equals "N"; an absent value never equals a
        // non-empty expected value.
        return value(component, property).equalsIgnoreCase(expected);
    }

    private static boolean sameId(String id, String reference) {
        // The reference comes from value and is already stripped; the identifier is stripped here,
        // and a null identifier or an empty reference never matches.
        return id != null && !reference.isEmpty() && id.strip().equalsIgnoreCase(reference);
    }

    /**
     * The minor part decides only when the majors are equal, and both parts compare as integers.
     * Against 24 and 2, "23.9" and "24.1" are below, while "24.10" is not.
     */
    private static boolean versionBelow(String version, int major, int minor) {
        Matcher matcher = VERSION.matcher(version);
        if (!matcher.matches()) {
            return false;
        }
        int actualMajor = Integer.parseInt(matcher.group(1));
        return actualMajor < major || actualMajor == major && Integer.parseInt(matcher.group(2)) < minor;
    }
}
