// Stand-in for the APEXlang metametadata property type: only the members this project calls.
package oracle.apexlang.metametadata;

public final class PropertyType {
    private final boolean multiLine;
    private final String language;

    PropertyType(boolean multiLine, String language) {
        this.multiLine = multiLine;
        this.language = language;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public String getLanguage() {
        return language;
    }
}
