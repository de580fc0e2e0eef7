// Stand-in for the APEXlang compiler: parses the plain stand-in source format, nothing more.
package oracle.apexlang.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.metametadata.Metametadata;

/**
 * A component opens on "TYPE IDENTIFIER (" and closes on a line holding only ")"; in between,
 * "PROPERTY: VALUE", "PROPERTY: @path" or a multi-line value between lines of three quotes.
 */
public final class APEXLangCompiler {
    private static final APEXLangCompiler INSTANCE = new APEXLangCompiler();
    private static final Pattern COMPONENT_START = Pattern.compile("(\\s*)([A-Za-z]\\w*)\\s+([^\\s(]+)\\s*\\(\\s*");
    private static final Pattern PARAMETER = Pattern.compile("(\\s*)([A-Za-z]\\w*)\\s*:\\s*(.*?)\\s*");
    private static final String MULTI_LINE_QUOTES = "\"\"\"";

    private final Metametadata metametadata = new Metametadata();

    private APEXLangCompiler() {
    }

    public static APEXLangCompiler getInstance() {
        return INSTANCE;
    }

    public Metametadata getMetametadata() {
        return metametadata;
    }

    public APEXLangCompilationResult compile(Map<String, APEXAppFile> files) {
        List<Component> components = new ArrayList<>();
        for (Map.Entry<String, APEXAppFile> file : files.entrySet()) {
            parse(file.getKey(), file.getValue().getContent(), components);
        }
        // References across files resolve within one compile call: a lone app is the parent of
        // the other files' top-level components.
        List<Component> apps = components.stream()
                .filter(component -> "app".equals(component.getComponentType().getName().getSingular())).toList();
        if (apps.size() == 1) {
            Component app = apps.get(0);
            for (Component component : components) {
                if (component.getParent() == null && !component.getFilename().equals(app.getFilename())) {
                    component.setParent(app);
                }
            }
        }
        return new APEXLangCompilationResult(components);
    }

    private void parse(String filename, String source, List<Component> components) {
        Deque<Component> open = new ArrayDeque<>();
        String[] lines = source.split("\n", -1);
        int lineStart = 0;
        // The parameter whose multi-line value is being read, and the offsets of its lines.
        Matcher multiLine = null;
        int multiLineNumber = 0;
        int multiLineStart = 0;
        List<int[]> valueLines = new ArrayList<>();
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].endsWith("\r") ? lines[index].substring(0, lines[index].length() - 1) : lines[index];
            String trimmed = line.trim();
            Matcher matcher;
            if (multiLine != null) {
                if (trimmed.equals(MULTI_LINE_QUOTES)) {
                    addMultiLineValue(open.peek(), multiLine, multiLineNumber, multiLineStart, source, valueLines);
                    multiLine = null;
                } else {
                    valueLines.add(new int[] { lineStart, line.length() });
                }
            } else if (trimmed.equals(")")) {
                open.poll();
            } else if (trimmed.startsWith("--")) {
                // A comment line.
            } else if ((matcher = COMPONENT_START.matcher(line)).matches()) {
                Component component = new Component(filename, matcher.group(2), matcher.group(3), index + 1,
                        matcher.end(1), open.peek());
                components.add(component);
                open.push(component);
            } else if (!open.isEmpty() && (matcher = PARAMETER.matcher(line)).matches()) {
                if (matcher.group(3).equals(MULTI_LINE_QUOTES)) {
                    multiLine = matcher;
                    multiLineNumber = index + 1;
                    multiLineStart = lineStart;
                    valueLines.clear();
                } else {
                    boolean file = matcher.group(3).startsWith("@");
                    int valueStart = lineStart + matcher.start(3) + (file ? 1 : 0);
                    String value = file ? matcher.group(3).substring(1) : matcher.group(3);
                    addParameter(open.peek(), matcher, index + 1, value, file,
                            new Range(valueStart, valueStart + value.length() - 1));
                }
            }
            lineStart += lines[index].length() + 1;
        }
    }

    /**
     * The value is the lines between the quotes, less their common indentation; its range runs
     * from the first line's text to the end of the last line.
     */
    private void addMultiLineValue(Component component, Matcher parameter, int lineNumber, int parameterLineStart,
            String source, List<int[]> valueLines) {
        int indent = Integer.MAX_VALUE;
        for (int[] valueLine : valueLines) {
            String text = source.substring(valueLine[0], valueLine[0] + valueLine[1]);
            if (!text.isBlank()) {
                indent = Math.min(indent, text.length() - text.stripLeading().length());
            }
        }
        List<String> value = new ArrayList<>();
        for (int[] valueLine : valueLines) {
            value.add(valueLine[1] <= indent ? "" : source.substring(valueLine[0] + indent, valueLine[0] + valueLine[1]));
        }
        Range range = valueLines.isEmpty() ? new Range(parameterLineStart, parameterLineStart - 1)
                : new Range(valueLines.get(0)[0] + Math.min(indent, valueLines.get(0)[1]),
                        valueLines.get(valueLines.size() - 1)[0] + valueLines.get(valueLines.size() - 1)[1] - 1);
        addParameter(component, parameter, lineNumber, String.join("\n", value), false, range);
    }

    private void addParameter(Component component, Matcher parameter, int lineNumber, String value, boolean file,
            Range range) {
        String name = parameter.group(2);
        component.getParameters().put(name, new ComponentParameter(component, metametadata.getProperty(name), value,
                file, lineNumber, parameter.end(1), range));
    }
}
