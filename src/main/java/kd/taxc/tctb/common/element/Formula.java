/*
 * Plain mutable holder for one item of a formula, combining its code, name and value with two text
 * flags and a Date period. The type is given at construction, but its setter can change it later.
 */
package kd.taxc.tctb.common.element;

import java.util.Date;

/**
 * 公式项, type 为 "1" 时是元素
 */
public class Formula {

    private String type;
    private String code;
    private String name;
    private String value;
    /**
     * Both flags are strings rather than booleans, so callers compare their text; this class sets
     * no value for them.
     */
    private String isEmptyField;
    private String isDenominatorZero;
    /**
     * The period bounds are Date objects, unlike Element, which keeps its dates as strings.
     */
    private Date startDate;
    private Date endDate;

    public Formula(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    public String getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(String isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
