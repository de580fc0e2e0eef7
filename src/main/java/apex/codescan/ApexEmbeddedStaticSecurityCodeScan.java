package apex.codescan;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.dbtools.app.Issue;

final class ApexEmbeddedStaticSecurityCodeScan {
    private ApexEmbeddedStaticSecurityCodeScan() {
    }

    static Collection<Issue> analyze(String code, String propertyName, String propertyType, String componentType,
            Set<String> ruleExclusions) {
        return List.of();
    }
}
