package com.calvodex.eum.framework.DeclarativeDC.parser.model;

/**
 * One {@code <param name value type default/>} of a monitor template. A null value means the
 * attribute is absent; an empty value is present.
 */
public class Param {

    private String name;
    private String value;
    /** int|integer|long|double|float|boolean|string; null is a string. */
    private String type;
    private String defaultValue;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
