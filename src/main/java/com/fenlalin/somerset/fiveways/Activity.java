package com.fenlalin.somerset.fiveways;

// One row of the activities table: a suggested activity and its kind (connect, active, notice,
// learning or give).
public class Activity {
    public int id;
    public String type;
    public String title;

    public Activity(int id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }
}
