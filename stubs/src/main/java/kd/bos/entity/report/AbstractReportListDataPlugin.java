// Stand-in for the host platform's base of report list data plug-ins: the query gives the list's rows.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private List<AbstractReportColumn> listColumns = new ArrayList<>();

    /** The host hands the plug-in the query and the columns of the list it serves before it runs. */
    public void init(ReportQueryParam queryParam, List<AbstractReportColumn> listColumns) {
        this.queryParam = queryParam;
        this.listColumns = listColumns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The columns of the list this plug-in serves. */
    public List<AbstractReportColumn> getListColumns() {
        return listColumns;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The list's columns as they show: a plug-in may hide some. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
