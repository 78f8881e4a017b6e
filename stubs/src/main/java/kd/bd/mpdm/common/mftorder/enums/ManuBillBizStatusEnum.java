// Replacement for the master-data product's business status of a production order row: values with their names.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillBizStatusEnum {
    NORMAL("A", "正常"), HANGUP("B", "挂起"), CANCEL("C", "取消");

    private final String value;
    private final String name;

    ManuBillBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The name of the status with that value, or null when there is none. */
    public static String getName(String value) {
        for (ManuBillBizStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
