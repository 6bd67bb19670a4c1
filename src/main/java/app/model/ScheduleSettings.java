/*
 * Stores scheduling and paging options as private fields written through setters. Only the client
 * type id and the enabled flag can be read back.
 */
package app.model;

public class ScheduleSettings {

    private int minSpots;
    private int clientTypeId;
    private int price;
    private int rows;
    private int columns;
    private int duration;
    /**
     * Boxed Boolean, so it stays null until setEnabled is called.
     */
    private Boolean enabled;

    public int getClientTypeId() {
        return clientTypeId;
    }

    /**
     * Precondition: setEnabled must have been called first. While enabled is still null, unboxing
     * it here throws NullPointerException.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    private int limit;
    private int offset;
    private int priority;
    private int capacity;
    private int level;
    private int weight;
    private int pageSize;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setClientTypeId(int clientTypeId) {
        this.clientTypeId = clientTypeId;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setMinSpots(int minSpots) {
        this.minSpots = minSpots;
    }

    public void setPrice(int price) {
        this.price = price;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }
    public void setLevel(int level) {
        this.level = level;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
