/*
 * Places a date against today as past, today, tomorrow or later.
 */
package unnamed;

/**
 * Where the trial end falls against today in the system zone. MainScreen picks its text by
 * ordinal: 1 is today and 2 is tomorrow.
 */
public enum DayRelation {
    PAST,
    TODAY,
    TOMORROW,
    LATER
}
