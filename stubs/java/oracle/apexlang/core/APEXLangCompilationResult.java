// Stand-in for the APEXlang compiler's result: only the members this project calls.
package oracle.apexlang.core;

import java.util.Collection;

public final class APEXLangCompilationResult {
    private final Collection<Component> components;

    APEXLangCompilationResult(Collection<Component> components) {
        this.components = components;
    }

    /**
     * Every component with its parameters, in file order then source order.
     */
    public Collection<Component> getComponentsParameters() {
        return components;
    }
}
