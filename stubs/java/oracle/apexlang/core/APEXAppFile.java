// Stand-in for the APEXlang compiler's source file: only the members this project calls.
package oracle.apexlang.core;

public final class APEXAppFile {
    private final String content;

    public APEXAppFile(String content) {
        this.content = content;
    }

    String getContent() {
        return content;
    }
}
