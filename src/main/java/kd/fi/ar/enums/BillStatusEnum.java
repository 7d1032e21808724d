/*
 * Maps the three bill states to the one-letter codes stored on bills, read through getValue.
 */
package kd.fi.ar.enums;

/**
 * 单据状态：暂存、已提交、已审核
 */
public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
