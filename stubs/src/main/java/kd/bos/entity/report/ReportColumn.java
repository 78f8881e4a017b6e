// Stand-in for the host platform's report list column: its field key, type (basedata with its entity) and whether it is hidden.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private final String fieldType;
    private final String entity;
    private boolean hide;

    public ReportColumn(String fieldKey, String fieldType, String entity) {
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.entity = entity;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getEntity() {
        return entity;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
