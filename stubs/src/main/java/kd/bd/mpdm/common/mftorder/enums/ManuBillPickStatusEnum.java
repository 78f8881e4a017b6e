// Replacement for the master-data product's pick status of a production order row: values with their names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillPickStatusEnum {
    NONE("A", "未领料"), PART("B", "部分领料"), ALL("C", "全部领料"), OVER("D", "超额领料");

    private final String value;
    private final String name;

    ManuBillPickStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The name of the status with that value, or null when there is none. */
    public static String getName(String value) {
        for (ManuBillPickStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
