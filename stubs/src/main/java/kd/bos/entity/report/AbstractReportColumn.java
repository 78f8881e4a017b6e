// Stand-in for the host platform's base of report list columns.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
