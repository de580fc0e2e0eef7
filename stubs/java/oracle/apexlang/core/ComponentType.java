// Stand-in for the APEXlang compiler's component type: only the members this project calls.
package oracle.apexlang.core;

public final class ComponentType {
    private final Name name;

    ComponentType(String singular) {
        this.name = new Name(singular);
    }

    public Name getName() {
        return name;
    }

    public static final class Name {
        private final String singular;

        private Name(String singular) {
            this.singular = singular;
        }

        public String getSingular() {
            return singular;
        }
    }
}
