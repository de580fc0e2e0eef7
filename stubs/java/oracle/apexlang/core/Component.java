// Stand-in for the APEXlang compiler's component: only the members this project calls.
package oracle.apexlang.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Component {
    private final String filename;
    private final ComponentType componentType;
    private final String externalIdentifier;
    private final int line;
    private final int column;
    private final Map<String, ComponentParameter> parameters = new LinkedHashMap<>();
    private Component parent;

    /**
     * line is 1-based and column 0-based, both at the type word.
     */
    Component(String filename, String type, String externalIdentifier, int line, int column, Component parent) {
        this.filename = filename;
        this.componentType = new ComponentType(type);
        this.externalIdentifier = externalIdentifier;
        this.line = line;
        this.column = column;
        this.parent = parent;
    }

    public String getFilename() {
        return filename;
    }

    public ComponentType getComponentType() {
        return componentType;
    }

    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    public String getName() {
        ComponentParameter name = parameters.get("name");
        return name == null ? null : name.getValue();
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public Component getParent() {
        return parent;
    }

    void setParent(Component parent) {
        this.parent = parent;
    }

    /**
     * Parameters by property name, in source order.
     */
    public Map<String, ComponentParameter> getParameters() {
        return parameters;
    }
}
