// Stand-in for the APEXlang metametadata: the code properties that the scanner reads, and name.
package oracle.apexlang.metametadata;

import java.util.Map;

public final class Metametadata {
    private static final Map<String, PropertyType> PROPERTY_TYPES = Map.ofEntries(
            Map.entry("SQL", new PropertyType(true, "sql")),
            Map.entry("WHERE CLAUSE", new PropertyType(true, "sql")),
            Map.entry("ORDER BY CLAUSE", new PropertyType(true, "sql")),
            Map.entry("SQL EXPRESSION", new PropertyType(true, "sql")),
            Map.entry("SQL EXPRESSION BOOLEAN", new PropertyType(true, "sql")),
            Map.entry("PLSQL EXPRESSION", new PropertyType(true, "plsql")),
            Map.entry("PLSQL EXPRESSION BOOLEAN", new PropertyType(true, "plsql")),
            Map.entry("PLSQL FUNCTION BODY", new PropertyType(true, "plsql")),
            Map.entry("PLSQL FUNCTION BODY RETURNING SQL QUERY", new PropertyType(true, "plsql")),
            Map.entry("PLSQL", new PropertyType(true, "plsql")),
            Map.entry("TEXT", new PropertyType(false, null)));
    private static final Map<String, String> PROPERTY_TYPE_NAMES = Map.ofEntries(
            Map.entry("sqlQuery", "SQL"),
            Map.entry("whereClause", "WHERE CLAUSE"),
            Map.entry("orderByClause", "ORDER BY CLAUSE"),
            Map.entry("sqlExpression", "SQL EXPRESSION"),
            Map.entry("sqlCondition", "SQL EXPRESSION BOOLEAN"),
            Map.entry("plsqlExpression", "PLSQL EXPRESSION"),
            Map.entry("plsqlCondition", "PLSQL EXPRESSION BOOLEAN"),
            Map.entry("plsqlFunctionBody", "PLSQL FUNCTION BODY"),
            Map.entry("plsqlFunctionBodyReturningSql", "PLSQL FUNCTION BODY RETURNING SQL QUERY"),
            Map.entry("plsqlCode", "PLSQL"),
            Map.entry("initializationPlsqlCode", "PLSQL"),
            Map.entry("name", "TEXT"));

    public Map<String, PropertyType> getPropertyTypes() {
        return PROPERTY_TYPES;
    }

    /**
     * The property of that name, or null for one this metametadata does not know.
     */
    public Property getProperty(String name) {
        String type = PROPERTY_TYPE_NAMES.get(name);
        return type == null ? null : new Property(name, type);
    }
}
