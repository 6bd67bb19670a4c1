/*
 * Holds one postal address as plain fields, set one at a time by setters, with no parsing or
 * checks of its own. Every part except id and addressType is a String, so a number such as "12B"
 * keeps its letter.
 */
package app.model;

/**
 * Postal address of a person (PersonasDirecciones). streetType is the street-type code.
 */
public class Address2 {
    /**
     * id and addressType have setters but no getters in this class.
     */
    private int id;
    private int addressType;
    private String streetType;
    private String streetName;
    private String number;
    private String floor;
    private String door;
    private String block;
    private String stairs;

    public void setId(int id) {
        this.id = id;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public String getStreetType() {
        return streetType;
    }

    public void setStreetType(String streetType) {
        this.streetType = streetType;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoor() {
        return door;
    }

    public void setDoor(String door) {
        this.door = door;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getStairs() {
        return stairs;
    }

    public void setStairs(String stairs) {
        this.stairs = stairs;
    }
}
