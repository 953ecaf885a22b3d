package unnamed;

import java.util.Calendar;

/**
 * Day ids run 0..6 from Sunday. orderedDays maps an id back to the Calendar constant, and toDayId
 * is its inverse.
 */
public abstract class CalendarUtils {

    /**
     * Zero based day indices.
     */
    public static final int[] orderedDayIds = new int[]{0, 1, 2, 3, 4, 5, 6};

    /**
     * Zero based hour indices.
     */
    public static final int[] orderedHourIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};

    /**
     * Array of day of week constants stored in java.util.Calendar.
     */
    public static final int[] orderedDays = new int[] {
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
    };

    /**
     * java.util.Calendar day of week id converted to our zero based value.
     * Returns -1 for an incorrect day.
     */
    public static int toDayId(int day) {
        // Any value other than Calendar.SUNDAY..SATURDAY yields -1.
        switch (day) {
            case Calendar.SUNDAY: return 0;
            case Calendar.MONDAY: return 1;
            case Calendar.TUESDAY: return 2;
            case Calendar.WEDNESDAY: return 3;
            case Calendar.THURSDAY: return 4;
            case Calendar.FRIDAY: return 5;
            case Calendar.SATURDAY: return 6;
        }
        // Return -1 for incorrect day index.
        return -1;
    }
}
