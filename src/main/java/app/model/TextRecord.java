/*
 * Plain mutable holder for five string values, with no behaviour.
 */
package app.model;

public class TextRecord {
    public String value1;
    public String value2;
    public String value3;
    public String value4;
    public String value5;
}
