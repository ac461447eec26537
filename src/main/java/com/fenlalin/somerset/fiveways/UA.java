/*
 * Holds one row of the userActivities table. Its fields are public, so title, scheduled and
 * disabled are read directly because they have no getters.
 */
package com.fenlalin.somerset.fiveways;

// One row of the userActivities table: an activity the user scheduled and whether it was done.
public class UA {
    public String title;
    /**
     * Scheduled, completed and disabled are stored as ints; the tests write 0 or 1 to them.
     */
    public int scheduled;
    public int completed;
    public int disabled;
    /**
     * Both dates are text, for example "2026-03-04 09:00:00 +0000"; completedDate stays null until
     * the activity is done.
     */
    public String scheduledDate;
    public String completedDate;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScheduled(int scheduled) {
        this.scheduled = scheduled;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(String scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public String getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(String completedDate) {
        this.completedDate = completedDate;
    }
}
