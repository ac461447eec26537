/*
 * Holds one row of the settings table as read. Only day and value can be read back: the tests find
 * day null on the uploadAllowed row until the first upload stamps it.
 */
package com.fenlalin.somerset.fiveways;

// One row of the settings table.
public class Setting {
    private int id;
    private String name;
    private String day;
    private String time;
    private String frequency;
    private String value;

    public Setting(int id, String name, String day, String time, String frequency, String value) {
        this.id = id;
        this.name = name;
        this.day = day;
        this.time = time;
        this.frequency = frequency;
        this.value = value;
    }

    public String getDay() {
        return day;
    }

    public String getValue() {
        return value;
    }
}
