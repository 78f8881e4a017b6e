// Replacement for the master-data product's task status of a production order row: values with their names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillTaskStatusEnum {
    PLAN("A", "计划"), RELEASE("B", "下达"), START("C", "开工"), FINISH("D", "完工"), CLOSE("E", "关闭");

    private final String value;
    private final String name;

    ManuBillTaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The name of the status with that value, or null when there is none. */
    public static String getName(String value) {
        for (ManuBillTaskStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
