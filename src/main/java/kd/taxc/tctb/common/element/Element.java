/*
 * Plain holder for one calculated element result. Every property, including the period dates and
 * the value, is kept as a string and reached only through getters and setters.
 */
package kd.taxc.tctb.common.element;

/**
 * 元素结果值, queryElementValue 按字段名反射赋值
 */
public class Element {

    private String id;
    private String name;
    /**
     * The period is stored as text here, while Formula holds its period as Date objects.
     */
    private String startdata;
    private String enddata;
    private String value;
    private String isemptyfield;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartdata() {
        return startdata;
    }

    public void setStartdata(String startdata) {
        this.startdata = startdata;
    }

    public String getEnddata() {
        return enddata;
    }

    public void setEnddata(String enddata) {
        this.enddata = enddata;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsemptyfield() {
        return isemptyfield;
    }

    public void setIsemptyfield(String isemptyfield) {
        this.isemptyfield = isemptyfield;
    }
}
