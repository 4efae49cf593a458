/*
 * Builds the DROP and CREATE statements that the table classes hand to ImageDatabaseHelper.
 */
package com.veldelin.image.database;

import java.util.HashMap;
import java.util.Map;

public class SqlBuilder {

    public static String dropTableSql(String table) {
        return "DROP TABLE IF EXISTS " + table;
    }

    public static String createTableSql(String table, HashMap<String, String> sqlMap) {
        StringBuffer sql = new StringBuffer("CREATE TABLE IF NOT EXISTS "
                + table + " (");
        for (Map.Entry<String, String> entry : sqlMap.entrySet()) {
            sql.append(" ");
            sql.append(entry.getKey());
            sql.append(" ");
            sql.append(entry.getValue());
            sql.append(",");
        }
        // Removes the comma after the last column, so {_id: "integer PRIMARY KEY"} gives "CREATE
        // TABLE IF NOT EXISTS t ( _id integer PRIMARY KEY);". An empty map has no comma, and
        // deleteCharAt(-1) throws.
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(");");
        return sql.toString();
    }

}
