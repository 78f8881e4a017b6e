// Stand-in for the host platform's report task: the data plug-in, data source and query a list's next run uses.
package kd.bos.entity.report;

public class ReportTaskParam {
    private String reportName;
    private String pluginClassName;
    private String dataSource;
    private String queryDataSource;
    private ReportQueryParam otherParam;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getQueryDataSource() {
        return queryDataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

    public ReportQueryParam getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(ReportQueryParam otherParam) {
        this.otherParam = otherParam;
    }
}
