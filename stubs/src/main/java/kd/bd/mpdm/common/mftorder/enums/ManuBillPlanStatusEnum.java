// Replacement for the master-data product's plan status of a production order row: values with their names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPlanStatusEnum {
    PLAN("A", "计划"), CONFIRM("B", "确认"), RELEASE("C", "下达");

    private final String value;
    private final String name;

    ManuBillPlanStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The name of the status with that value, or null when there is none. */
    public static String getName(String value) {
        for (ManuBillPlanStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
