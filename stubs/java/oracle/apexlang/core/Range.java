// Stand-in for the APEXlang compiler's source range: only the members this project calls.
package oracle.apexlang.core;

public final class Range {
    private final int start;
    private final int end;

    /**
     * File offsets; end is inclusive.
     */
    Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
