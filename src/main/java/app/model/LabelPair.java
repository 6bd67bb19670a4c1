/*
 * Plain mutable holder for a string key and its value, with no behaviour.
 */
package app.model;

public class LabelPair {
    public String key;
    public String value;
}
