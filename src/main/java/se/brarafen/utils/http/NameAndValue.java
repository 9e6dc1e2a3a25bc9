package se.brarafen.utils.http;

/**
 * A name and a value, such as a form field or an HTTP header.
 */
public class NameAndValue {
    /**
     * There are no setters, so both stay as constructed. Null is not checked.
     */
    private String name;
    private String value;

    public NameAndValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
