// Replacement for the master-data product's product type of a production order row.
package kd.bd.mpdm.common.mftorder.enums;

public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
