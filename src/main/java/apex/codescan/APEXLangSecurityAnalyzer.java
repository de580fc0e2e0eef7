package apex.codescan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.apexlang.core.Component;
import oracle.dbtools.app.Issue;

final class APEXLangSecurityAnalyzer {
    private APEXLangSecurityAnalyzer() {
    }

    static Collection<Issue> analyze(Collection<Component> components) {
        return List.of();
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
            return List.of();
        }
    }
}
