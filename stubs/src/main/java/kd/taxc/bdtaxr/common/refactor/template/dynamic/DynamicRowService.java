// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.Map;

/** Identifies the rows of dynamic-row tables. */
public class DynamicRowService {

    /**
     * The report item followed by the row's values of the identity columns (comma-separated column
     * keys), each after a "#"; just the report item when the table has no identity columns.
     */
    public static String getDynamicUniqueValue(String reportItem, Map<String, String> rowData, String identityColumns) {
        StringBuilder value = new StringBuilder(reportItem);
        if (identityColumns != null) {
            for (String column : identityColumns.split(",")) {
                if (!column.trim().isEmpty()) {
                    value.append('#').append(rowData.get(column.trim()));
                }
            }
        }
        return value.toString();
    }
}
