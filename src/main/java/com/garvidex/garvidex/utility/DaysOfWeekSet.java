package com.garvidex.garvidex.utility;

/**
 * A class that holds days of week options as a compact bit vector.
 * The seven days of the week are held as seven bits with Calendar.MONDAY as the least
 * significant bit to Calendar.SUNDAY as the most significant bit.
 */
public final class DaysOfWeekSet {
    private int bits;

    public DaysOfWeekSet(int bitSet) {
        this.bits = bitSet;
    }

    /** Translate a calendar day from the java.util.Calendar format to the bit field
     * by sliding the day over to make MONDAY the least significant bit.
     * @param calendarDay day to convert
     * @return converted day
     */
    private static int calendarDayToBitIndex(int calendarDay) {
        // Calendar numbers SUNDAY = 1 through SATURDAY = 7. Monday (2 + 5) % 7 = 0, Saturday (7 +
        // 5) % 7 = 5, Sunday (1 + 5) % 7 = 6.
        return (calendarDay + 5) % 7;
    }

    /**
     * @param day bit index (0 = Monday, 6 = Sunday)
     * */
    private boolean isDaySet(int day) {
        // Only bits 0 to 6 are used, so the sign bit is never set and "> 0" is a valid test.
        return (bits & (0x1 << day)) > 0;
    }

    private void setDayBit(int day, boolean set) {
        if (set) {
            bits |= (0x1 << day);
        } else {
            bits &= ~(0x1 << day);
        }
    }

    public void clear() {
        bits = 0;
    }

    public int getBits() {
        return bits;
    }

    // Converts a java.util.Calendar day to a zero-based day
    public static int toZeroBasedDay(int calendarDay) {
        // This uses a different order from the bit index: Sunday 1 gives 0 and Saturday 7 gives 6.
        return calendarDay - 1;
    }

    /**
     * Order of byte is [Monday , ..., Sunday]
     * */
    public byte[] toDayFlags() {
        byte[] d = new byte[7];
        for (int i = 0; i < 7; ++i) {
            d[i] = isDaySet(i) ? (byte) 0x1 : 0;
        }
        return d;
    }

    /**
     * The same value is applied to every listed day. Listing a day twice has no extra effect.
     */
    public void setDays(boolean value, int... calendarDays) {
        for (int calendarDay : calendarDays) {
            setDayBit(calendarDayToBitIndex(calendarDay), value);
        }
    }

    @Override
    public String toString() {
        return "DaysOfWeeks{" +
                "mBitSet=" + bits +
                '}';
    }
}
