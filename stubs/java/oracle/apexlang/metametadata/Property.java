// Stand-in for the APEXlang metametadata property: only the members this project calls.
package oracle.apexlang.metametadata;

public final class Property {
    private final String name;
    private final String type;

    Property(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * The name of its PropertyType.
     */
    public String getType() {
        return type;
    }
}
