/*
 * Converts with plain day arithmetic. format reads the Gregorian fields from a default Calendar,
 * and toJalali maps them to Jalali fields. String.format then lays these out with the locale's
 * digits, next to the Calendar's hour and minute.
 */
package date.format.persian;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a date in the Persian (Solar Hijri, Jalali) calendar as "yyyy/MM/dd HH:mm" in the
 * device's time zone, with the digits of the given locale (Persian digits for fa-IR).
 */
public class PersianDateFormatter {

    /**
     * Days in the months before each Gregorian month of a common year, indexed by month - 1;
     * February 29 is counted through gy2 instead.
     */
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private final Locale locale;

    public PersianDateFormatter(Locale locale) {
        this.locale = locale;
    }

    public String format(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] jalali = toJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        return String.format(locale, "%04d/%02d/%02d %02d:%02d", jalali[0], jalali[1], jalali[2],
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Gregorian year, month (1-12) and day to {year, month (1-12), day} of the Jalali calendar,
     * by counting days from a fixed epoch through the 33-year leap cycle: months 1-6 have 31
     * days, 7-11 have 30, and month 12 has 29 (30 in a leap year).
     */
    public static int[] toJalali(int gy, int gm, int gd) {
        // Using the next year for months after February makes the leap terms below include this
        // year's February 29 only once it has passed.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        // Each whole span of 12053 days adds 33 years, then each span of 1461 adds 4; what remains
        // is the day offset within a four-year block.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // Offsets 0 to 365 are the block's first year, which therefore has 366 days; later offsets
        // are split into 365-day years, so 366 gives one more year and day 0.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // Offsets below 186 fall in the six 31-day months and the rest in 30-day months: 185 gives
        // month 6 day 31, 186 gives month 7 day 1, and 365 gives month 12 day 30.
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = days < 186 ? 1 + (int) (days % 31) : 1 + (int) ((days - 186) % 30);
        return new int[]{(int) jy, jm, jd};
    }
}
