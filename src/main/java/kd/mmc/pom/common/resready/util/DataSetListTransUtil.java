package kd.mmc.pom.common.resready.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;

/**
 * Turns rows built in code into the data set a report list shows.
 */
public class DataSetListTransUtil {
    public static DataSet parseToReportDataSet(AbstractReportListDataPlugin plugin, List<Map<String, Object>> rows) {
        return parseToReportDataSet(plugin, rows, false);
    }

    /**
     * A data set with the columns of the plug-in's list, one row per given row (no rows: an empty data set).
     * {@code sum} marks summary rows; the columns come from the list either way.
     */
    public static DataSet parseToReportDataSet(AbstractReportListDataPlugin plugin, List<Map<String, Object>> rows,
            boolean sum) {
        List<Map<String, Object>> data = new ArrayList<>();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                Map<String, Object> values = new LinkedHashMap<>();
                // Only the list's columns are kept: keys missing from a row become null, and extra
                // keys are dropped. Every column must be a ReportColumn, or the cast fails.
                for (AbstractReportColumn column : plugin.getListColumns()) {
                    String key = ((ReportColumn) column).getFieldKey();
                    values.put(key, row.get(key));
                }
                data.add(values);
            }
        }
        return new ListDataSet(data);
    }
}
