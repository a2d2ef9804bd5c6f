/*
 * Holds a recurrence as plain public fields and renders it as RRULE text. A caller sets freq, wkst
 * and the parallel byday/bydayNum and bymonthday arrays with their counts, then calls toString.
 * timeDay2Day turns a Time week-day index into one of the single-bit day flags that byday and wkst
 * expect.
 */
package com.talletia.backup.format.vxx.vcs;

/**
 * A recurrence rule of a calendar event, written out as RRULE text by toString, e.g.
 * "FREQ=WEEKLY;WKST=SU;BYDAY=MO,TU,WE,TH,FR".
 */
public class OkbEventRecurrence {

	/**
	 * Frequency codes. toString leaves FREQ out for any value outside 4..7.
	 */
	public static final int DAILY = 4;
	public static final int WEEKLY = 5;
	public static final int MONTHLY = 6;
	public static final int YEARLY = 7;

	/**
	 * Each day is one bit, so a value names exactly one day; day2String rejects combinations such
	 * as MO|TU.
	 */
	public static final int SU = 0x010000;
	public static final int MO = 0x020000;
	public static final int TU = 0x040000;
	public static final int WE = 0x080000;
	public static final int TH = 0x100000;
	public static final int FR = 0x200000;
	public static final int SA = 0x400000;

	public int freq;
	public int wkst;
	// day bits (SU..SA) and, at the same index, the week of the month (0 = every week, -1 = last)
	public int[] byday;
	public int[] bydayNum;
	public int bydayCount;
	public int[] bymonthday;
	public int bymonthdayCount;

	/**
	 * @param timeWeekDay a Time.weekDay value, 0 = Sunday .. 6 = Saturday
	 * @return the day bit, SU .. SA
	 */
	public static int timeDay2Day(int timeWeekDay) {
		switch (timeWeekDay) {
		case 0:
			return SU;
		case 1:
			return MO;
		case 2:
			return TU;
		case 3:
			return WE;
		case 4:
			return TH;
		case 5:
			return FR;
		case 6:
			return SA;
		default:
			throw new IllegalArgumentException("bad week day: " + timeWeekDay);
		}
	}

	private static String day2String(int day) {
		switch (day) {
		case SU:
			return "SU";
		case MO:
			return "MO";
		case TU:
			return "TU";
		case WE:
			return "WE";
		case TH:
			return "TH";
		case FR:
			return "FR";
		case SA:
			return "SA";
		default:
			throw new IllegalArgumentException("bad day: " + day);
		}
	}

	/**
	 * Null, not an exception, for an unknown frequency, so toString simply omits the FREQ part.
	 */
	private static String freq2String(int freq) {
		switch (freq) {
		case DAILY:
			return "DAILY";
		case WEEKLY:
			return "WEEKLY";
		case MONTHLY:
			return "MONTHLY";
		case YEARLY:
			return "YEARLY";
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		String strFreq = freq2String(freq);
		if (strFreq != null) {
			s.append("FREQ=").append(strFreq).append(';');
		}
		// WKST is always written, and day2String throws for a value that is not a single day bit.
		// The field starts at 0, so wkst must be set before toString.
		s.append("WKST=").append(day2String(wkst));
		// Only the first bydayCount entries are read, and both byday and bydayNum must be at least
		// that long.
		if (bydayCount > 0) {
			s.append(";BYDAY=");
			for (int i = 0; i < bydayCount; i++) {
				if (i > 0) {
					s.append(',');
				}
				// A zero week is left out, so MONTHLY with wkst SU, byday {FR} and bydayNum {-1}
				// gives "FREQ=MONTHLY;WKST=SU;BYDAY=-1FR".
				if (bydayNum[i] != 0) {
					s.append(bydayNum[i]);
				}
				s.append(day2String(byday[i]));
			}
		}
		if (bymonthdayCount > 0) {
			s.append(";BYMONTHDAY=");
			for (int i = 0; i < bymonthdayCount; i++) {
				if (i > 0) {
					s.append(',');
				}
				s.append(bymonthday[i]);
			}
		}
		return s.toString();
	}
}
