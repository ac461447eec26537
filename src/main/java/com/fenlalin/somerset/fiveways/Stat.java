package com.fenlalin.somerset.fiveways;

// One row of the stats table: an event title, its value and its date text.
public class Stat {
    private String title;
    private int value;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
