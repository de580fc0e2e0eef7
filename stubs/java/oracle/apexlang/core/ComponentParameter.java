// Stand-in for the APEXlang compiler's component parameter: only the members this project calls.
package oracle.apexlang.core;

import oracle.apexlang.metametadata.Property;

public final class ComponentParameter {
    private final Component component;
    private final Property property;
    private final String value;
    private final boolean multilineFile;
    private final int line;
    private final int column;
    private final Range valueRange;

    ComponentParameter(Component component, Property property, String value, boolean multilineFile, int line,
            int column, Range valueRange) {
        this.component = component;
        this.property = property;
        this.value = value;
        this.multilineFile = multilineFile;
        this.line = line;
        this.column = column;
        this.valueRange = valueRange;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Null for a property that the metametadata does not know.
     */
    public Property getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }

    /**
     * Every parameter of the stand-in is read from a source file.
     */
    public boolean isInSource() {
        return true;
    }

    public boolean isMultilineFile() {
        return multilineFile;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public Range getValueRange() {
        return valueRange;
    }
}
