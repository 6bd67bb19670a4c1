package app.model;

import java.util.List;

/**
 * One day of the class schedule: its date ("dd-MM-yyyy") and its classes.
 */
public class DayGroup {
    public String date;
    public List<ClassSession> classes;
}
