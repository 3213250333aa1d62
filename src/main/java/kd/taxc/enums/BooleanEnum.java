/*
 * Enum whose only constant, YES, carries the stored code "1".
 */
package kd.taxc.enums;

public enum BooleanEnum {

    YES("1");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
