/*
 * Issue subtype that carries an optional component reference and property name so ApexLang
 * findings can be scoped to where they occur. That scope is exposed as a map, as readable text, as
 * extra JSON fields appended to the base issue JSON, and inside ignore entries. ComponentRef forms
 * a chain through its parents, which each rendering walks recursively.
 */
package apex.codescan;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.app.Issue;
import oracle.dbtools.app.ScopedIssue;

/**
 * ApexLang issue plus optional component+property scope fields.
 */
final class ApexIssue extends Issue implements ScopedIssue {
    /**
     * Either scope field may be null, and every output below then omits it.
     */
    final ComponentRef component;
    final String property;

    ApexIssue(int line, int col, String ruleNo, String msg, ComponentRef component, String property) {
        super(line, col, ruleNo, msg);
        this.component = component;
        this.property = property;
    }

    /**
     * Key order is ruleNo, file, then the scope keys, e.g. ruleNo, file, component, property.
     */
    Map<String, Object> ignoreEntry(String file) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ruleNo", ruleNo);
        result.put("file", file);
        result.putAll(scope());
        return result;
    }

    @Override
    public Map<String, Object> scope() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (component != null) {
            result.put("component", component.toMap());
        }
        if (property != null) {
            result.put("property", property);
        }
        return result;
    }

    @Override
    public String scopeText() {
        if (component == null) {
            return property == null ? "" : "property: " + property;
        }
        return property == null
                ? "component: " + component
                : "component: " + component + "; property: " + property;
    }

    @Override
    public String toJson() {
        StringBuilder result = new StringBuilder(super.toJson());
        result.setLength(result.length() - 1);
        try {
            if (component != null) {
                result.append(",\n  \"component\": ");
                component.appendJson(result, 2);
            }
            if (property != null) {
                result.append(",\n  \"property\": ").append(JSON.std.asString(property));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return result.append('}').toString();
    }

    /// Lightweight component identity: an optional parent and this component's type and id.
    static final class ComponentRef {
        final String type;
        final String id;
        final ComponentRef parent;

        ComponentRef(String type, String id, ComponentRef parent) {
            this.type = type;
            this.id = id;
            this.parent = parent;
        }

        /**
         * Nested map form used by scope; the parent chain becomes nested "parent" maps.
         */
        private Map<String, Object> toMap() {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("type", type);
            if (id != null) {
                result.put("id", id);
            }
            if (parent != null) {
                result.put("parent", parent.toMap());
            }
            return result;
        }

        /**
         * indent is the column of the key that holds this object: fields go two spaces deeper and
         * the closing brace aligns with indent. Each parent level is indented two more.
         */
        private void appendJson(StringBuilder result, int indent) throws IOException {
            result.append("{\n").append(" ".repeat(indent + 2))
                    .append("\"type\": ").append(JSON.std.asString(type));
            if (id != null) {
                result.append(",\n").append(" ".repeat(indent + 2))
                        .append("\"id\": ").append(JSON.std.asString(id));
            }
            if (parent != null) {
                result.append(",\n").append(" ".repeat(indent + 2)).append("\"parent\": ");
                parent.appendJson(result, indent + 2);
            }
            result.append('\n').append(" ".repeat(indent)).append('}');
        }

        @Override
        public String toString() {
            String result = id == null ? type : type + " " + id;
            return parent == null ? result : result + "; parent: " + parent;
        }
    }
}
