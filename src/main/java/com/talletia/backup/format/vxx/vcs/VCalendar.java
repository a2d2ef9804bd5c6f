/*
 * Converts calendar events between the string fields of a CalendarInterface and vCalendar 1.0 or
 * iCalendar 2.0 text. Each export method first loads one event into the interface by list index,
 * then writes its fields as CRLF-terminated lines. Each import method fills a new interface from a
 * list of lines and stores it with addNewEventItem. Between the two sides, times are kept as
 * strings of epoch milliseconds. Text times have the form yyyyMMddTHHmmss, with a trailing Z when
 * they are UTC.
 */
package com.talletia.backup.format.vxx.vcs;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.talletia.backup.format.vxx.Vxx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**for calendar format :vcs*/
public class VCalendar extends Vxx {

    /**
     * Builds one vCalendar 1.0 entry for the event at curNum. DTSTART and DTEND are written as UTC
     * date-times.
     */
    public static String export1VcsStr(CalendarInterface calender , int curNum)
    {
        // Stays null, and is returned as null, when the event cannot be loaded.
        String ret=null;

        // Integer.valueOf throws NumberFormatException if the id string at this index is not
        // numeric.
        int id = Integer.valueOf(calender.GetEventsIDArrayByIndex(curNum));
        // The event fields below are read only after this call returns true.
        if (!calender.getEventDataByID(id))
            return ret;

        String CAL_ITEM_BEGIN   = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n";
        StringBuffer  oneCalender = new StringBuffer(""); 
        oneCalender.append(CAL_ITEM_BEGIN);

        // Parsed here because each alarm is stored as minutes before the start. A null or
        // non-numeric start throws before any text is built.
        long nStart = Long.parseLong(calender.eventStart);

        appendItem(oneCalender, "SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:", calender.eventContent);
        // With a zone given, makeTimeISO8601 writes the UTC time of the instant. For example,
        // 1195329600000 becomes 20071117T200000Z.
        appendItem(oneCalender, "DTSTART:", makeTimeISO8601(calender.eventStart, "UTC"));
        // The end is converted only when checkString accepts it; otherwise the raw value is passed
        // to appendItem unchanged.
        appendItem(oneCalender, "DTEND:", checkString(calender.eventEnd) ? makeTimeISO8601(calender.eventEnd, "UTC") : calender.eventEnd);
        appendItem(oneCalender, "LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:", calender.eventLocation);
        appendItem(oneCalender, "DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:", calender.eventDescription);

        if (calender.eventAlarmCounts > 0) {
            for (String str : calender.eventAlarm) {
                // Turns minutes before start into an absolute time, written as a UTC date-time.
                // Example: start 1,000,000,000 and "10" give 999,400,000 ms.
                String strTime = makeTimeISO8601(String.valueOf(nStart-Long.parseLong(str)*60*1000), "UTC");
                // The trailing ';' marks where getAlarmByStr stops reading the time on import.
                oneCalender.append("AALARM:" + strTime +";" + "\r\n");
            }
        }

        // Any nonzero flag is written as 1.
        if (calender.eventIsAllDay != 0) 
        {
            oneCalender.append("X-BORQS-ALL-DAY:1" + "\r\n");
        }

        appendItem(oneCalender, "DURATION:", calender.eventDuration);
        // The repeat rule and the zone are written only when checkString accepts the stored
        // values.
        if( checkString(calender.eventRepeat) )
            appendItem(oneCalender, "RRULE:", calender.GetRepeatRuleStr(calender.eventRepeat));
        // TZ carries only the numeric raw offset, such as +08:00, not the zone id. On import,
        // ParseTimeZone maps it back to some zone with that offset.
        if( checkString(calender.eventTimeZone) )
            appendItem(oneCalender, "TZ:", GetTimeZone(calender.eventTimeZone));

        oneCalender.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        ret = oneCalender.toString(); 

        return ret;
    }

    /**
     * The steps run in this order because DTSTART, DTEND and AALARM conversion all read
     * eventTimeZone. In turn, the alarm minutes and the repeat rule read eventStart.
     */
    public static int import1Calendar(List<String> oneVcs, Context cx)
    {
        CalendarInterface calender = new CalendarInterface(cx);

        // May be null when no TZ line exists. ParseTimeZone then hits an exception on null and
        // returns its fallback zone.
        calender.eventTimeZone = getItemDataByBeginStr(oneVcs, "TZ:");
        calender.eventTimeZone = ParseTimeZone(calender.eventTimeZone);

        // Both parameter orders of the QP/UTF-8 property are tried.
        calender.eventContent = getItemDataByBeginStr(oneVcs, "SUMMARY;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
        if (calender.eventContent == null) {
            calender.eventContent = getItemDataByBeginStr(oneVcs, "SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        }
        calender.eventContent = decodeQuotedPrintable(calender.eventContent);
        
        calender.eventStart = getItemDataByBeginStr(oneVcs, "DTSTART:");
        // Gives a millisecond string, or null when DTSTART is absent. A value ending in Z is read
        // as UTC; any other value is read as wall time in eventTimeZone.
        calender.eventStart = getTimeISO8601 (calender.eventTimeZone, calender.eventStart);

        calender.eventEnd = getItemDataByBeginStr(oneVcs, "DTEND:");
        calender.eventEnd = getTimeISO8601 (calender.eventTimeZone, calender.eventEnd);
        
        calender.eventLocation = getItemDataByBeginStr(oneVcs, "LOCATION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
        if (calender.eventLocation == null) {
            calender.eventLocation = getItemDataByBeginStr(oneVcs, "LOCATION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        }
        calender.eventLocation = decodeQuotedPrintable(calender.eventLocation);
        
        calender.eventDescription= getItemDataByBeginStr(oneVcs, "DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
        if (calender.eventDescription == null) {
            calender.eventDescription= getItemDataByBeginStr(oneVcs, "DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
        }
        calender.eventDescription = decodeQuotedPrintable(calender.eventDescription);

        // Also removes the AALARM lines from the caller's list. It needs a numeric eventStart, or
        // Long.parseLong throws.
        getAlarmByStr(oneVcs,calender);


        // A missing flag means not all-day. A non-numeric value makes Integer.valueOf below throw,
        // unlike the 2.0 path.
        String strAllDay = getItemDataByBeginStr(oneVcs, "X-BORQS-ALL-DAY:");
        if (strAllDay == null)
        {
            strAllDay = "0";
        }

        calender.eventIsAllDay = Integer.valueOf(strAllDay);


        calender.eventDuration = getItemDataByBeginStr(oneVcs, "DURATION:");
        calender.eventRepeat = getItemDataByBeginStr(oneVcs, "RRULE:"); 
        // Only a present RRULE is converted, using the start instant as its reference time. That
        // requires eventStart to be numeric here.
        if (calender.eventRepeat != null)
        {
            Time tmpTime = new Time(); 
            tmpTime.set(Long.parseLong(calender.eventStart));
            calender.eventRepeat  =  calender.ParseRepeatRuleStr(calender.eventRepeat, tmpTime,OkbEventRecurrence.SU);
        }

        // Returns whatever addNewEventItem reports for the stored event.
        return calender.addNewEventItem();
    }

    /**
     * Produces a VTIMEZONE block followed by a VEVENT block, both built from the same loaded
     * fields.
     */
    public static String export1VcsStr2Dot0(CalendarInterface calender , int curNum)
    {
        String ret=null;

        int id = Integer.valueOf(calender.GetEventsIDArrayByIndex(curNum));
        if (!calender.getEventDataByID(id))
            return ret;

        StringBuffer  oneCalender = new StringBuffer("");

        makeTimeZone2Dot0(calender,oneCalender);
        makeEvent20(calender,oneCalender);

        ret = oneCalender.toString(); 

        return ret;
    }

    /**
     * RRULE is stored as raw text here, while the 1.0 import runs it through ParseRepeatRuleStr.
     */
    public static int import1Calendar2Dot0(List<String> oneVcs, Context cx)
    {
        CalendarInterface calender = new CalendarInterface(cx);

        // getEvent20 fills the text, all-day, duration, zone and time fields before the alarms are
        // read.
        getEvent20(calender,oneVcs);
        getAlarmByStr2Dot0(oneVcs,calender);

        calender.eventRepeat = getItemDataByBeginStr(oneVcs, "RRULE:"); 

        return calender.addNewEventItem();
    }

    /**
     * Formats the zone's raw offset, without daylight saving, as ±HH:MM. For example, 19,800,000
     * ms gives hours 5, minutes (19,800,000 − 18,000,000)/60,000 = 30, so +05:30. An unknown id
     * resolves to GMT and gives +00:00.
     */
    private static String GetTimeZone(String librarytimezone){
        String strtimezone="";
        java.util.TimeZone timezone = java.util.TimeZone.getTimeZone(librarytimezone);
        long lHOffset = 0;
        long lMOffset = 0;
        long lOffset = timezone.getRawOffset();
        String strOffset; 
        lHOffset = lOffset / 3600L /1000L;
        // Minutes are the remainder after whole hours, with the same sign. For −12,600,000 ms,
        // hours are −3, minutes are −30, and the result is −03:30 once signs are dropped.
        lMOffset = (lOffset - lHOffset * 3600L *1000L) / 1000L / 60L ;
        strOffset = (lOffset>=0)?"+":"-";
        lHOffset = Math.abs(lHOffset);
        lMOffset = Math.abs(lMOffset);
        strtimezone = String.format("%s%02d:%02d", strOffset, lHOffset, lMOffset);

        return strtimezone; 
    }

    /**
     * Turns a ±HH:MM or ±HHMM offset into a zone id, and an empty string into "". Any failure
     * falls back to the catch branch.
     */
    private static String ParseTimeZone(String timezone_offset) {

        String strTimeZoneID;
        try
        {
            if(timezone_offset.equals(""))
            {
                strTimeZoneID = "";
            }
            else
            {
                int OffsetTimeZoneInMS;
                String strTz = timezone_offset;
                String[] arrTzString = strTz.split(":");
                String strHour = arrTzString[0];
                String strSymbol = strHour.substring(0, 1);
                String strHourNum = "";
                String strMin = "";
                // For +08:00, the split gives "+08" and "00", so hour 8 and minute 0. Input with
                // more than one ':' leaves the hour empty and parseInt throws.
                if(2 == arrTzString.length)
                {
                    // TypeFormat is [+/-]00:00
                    strHourNum = strHour.substring(1,3);
                    strMin = arrTzString[1];
                }
                else if(1 == arrTzString.length)
                {
                    // TypeFormat is [+/-]0000
                    strHourNum = strHour.substring(1, Math.min(3, strHour.length()));
                    strMin = strHour.substring(Math.min(3, strHour.length()));
                }
                // A value without a sign, such as "0800", loses its first digit as the sign
                // character, so the hour is read from the wrong digits.
                int nHour = Integer.parseInt(strHourNum);
                int nMin = 0;
                if(!strMin.equals(""))
                {
                    nMin = Integer.parseInt(strMin);
                }
                // For +0530, this gives 5·3,600,000 + 30·60,000 = 19,800,000 ms.
                OffsetTimeZoneInMS = (nHour*3600*1000) +(nMin*60*1000);
                if(strSymbol.equals("-"))
                {
                    OffsetTimeZoneInMS = -OffsetTimeZoneInMS;
                }
                // Takes the first id with this raw offset. When no zone has the offset, indexing
                // the empty array throws and the fallback is used.
                strTimeZoneID = TimeZone.getAvailableIDs(OffsetTimeZoneInMS)[0];
            }
        }
        catch(Exception E)
        {
            // missing or unparsable offset falls back to the default zone
            return "Asia/Shanghai";
        }
        return strTimeZoneID;
    }

    /**
     * convert a timezone id to TZOFFSETFROM format.
     * eg. a zone with offset +08:00 returns "+0800"
     */
    private static String makeTimeOffset( String timezone)
    {
        // Drops the colon from GetTimeZone's result. For example, −03:30 becomes −0330.
        String tzoffset = GetTimeZone(timezone);

        int index = tzoffset.indexOf(':');
        if(index>=0)
        {
            String before = tzoffset.substring(0, index);
            String after = tzoffset.substring(index+1);
            tzoffset = before+after;
        }

        return tzoffset;
    }

    private static String GetMilliSeconds(String sTimeZone, int year, int month, int day, int hour, int mins, int sec){
        // getInstance starts from the current time, so every field, including milliseconds on the
        // next step, must be overwritten.
        Calendar calendar = Calendar.getInstance();		
        java.util.TimeZone timezone = java.util.TimeZone.getTimeZone(sTimeZone);
        calendar.setTimeZone(timezone);
        // Calendar months are zero-based, while the month passed in is one-based. For UTC,
        // 2007-11-17 20:00:00 gives 1195329600000.
        calendar.set(year,month-1,day,hour,mins,sec);	
        calendar.set(Calendar.MILLISECOND,0);
        long time_long = calendar.getTimeInMillis();

        String sMilli = String.valueOf(time_long);

        return sMilli;
    }

    private static String formatTwo(int v) {

        String ret=null;

        // Values of 10 or more keep only their last two digits, so 2007 gives 07.
        if (v<10) 
            ret = "0"+v;
        else
        {
            ret = ""+v;

            ret = ret.substring(ret.length()-2);
        }

        return ret;
    }

    private static String transitionMillisToVCalendarTime(long millis, TimeZone timezone, boolean isAllDay) {

        // The isAllDay argument is not read here.
        GregorianCalendar calendar = new GregorianCalendar(timezone);
        calendar.setTimeInMillis(millis);
        // Moving the instant back by the zone's total offset makes the zone's wall fields show the
        // UTC time. For example, 20:00 in a UTC+8 zone becomes 12:00, written as …T120000Z.
        int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -offset);
        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(Calendar.YEAR))
        .append(formatTwo(calendar.get(Calendar.MONTH) + 1))  
        .append(formatTwo(calendar.get(Calendar.DAY_OF_MONTH))).append('T')
        .append(formatTwo(calendar.get(Calendar.HOUR_OF_DAY)))
        .append(formatTwo(calendar.get(Calendar.MINUTE)))
        .append(formatTwo(calendar.get(Calendar.SECOND))).append("Z");

        String strReturn = builder.toString();

        return strReturn;
    }

    private static long transitionVCalendarTimeToMillis(String VCalendarTime,TimeZone timezone) {
        long result=0;

        // TextUtils.isEmpty covers both null and "", and both give 0.
        if(TextUtils.isEmpty(VCalendarTime)){
            result=0;        	
        }else{
            StringBuilder stringBuilder = new StringBuilder(VCalendarTime);
            // Reads fixed positions: the date from 0–8, the time from 9–15, with index 8 assumed
            // to be the 'T'. Shorter input throws.
            GregorianCalendar dateTime = new GregorianCalendar(
                    Integer.parseInt(stringBuilder.substring(0, 4)),
                    Integer.parseInt(stringBuilder.substring(4, 6)) - 1,
                    Integer.parseInt(stringBuilder.substring(6, 8)),
                    Integer.parseInt(stringBuilder.substring(9, 11)),
                    Integer.parseInt(stringBuilder.substring(11, 13)),
                    Integer.parseInt(stringBuilder.substring(13, 15)));
            dateTime.setTimeZone(timezone);
            int offset = dateTime.get(Calendar.ZONE_OFFSET) + dateTime.get(Calendar.DST_OFFSET);
            // No field has been read yet, so the fields are taken in timezone, not the device
            // default zone; adding that zone's offset gives the instant of the UTC wall time.
            dateTime.add(Calendar.MILLISECOND, offset);

            result = dateTime.getTimeInMillis();
        }

        return result;
    }


    //vcs private method
    private static String makeTimeISO8601(String time,String timeZone) {
        // A null time returns null. A numeric string is required, or Long.valueOf throws.
        if (time == null)
            return null;

        long ldate = Long.valueOf(time);
        // The zone id only picks this branch; the output is the instant's UTC time with a trailing
        // Z.
        if (timeZone != null) {
            return transitionMillisToVCalendarTime(ldate, TimeZone.getTimeZone(timeZone), false);
        } else {
            Date mydate =new Date (ldate);
            StringBuffer timeStr = new StringBuffer();
            // 'T' cannot appear unquoted in a SimpleDateFormat pattern, so '-' holds its place and
            // is replaced afterwards. This branch uses the device's default zone.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyyMMdd-HHmmss");
            timeStr.append(formatter.format(mydate));
            return timeStr.toString().replace('-', 'T');
        }
    }

    private static String getTimeISO8601(String timeZone, String strTimeZoneTime) {
        if (timeZone == null || strTimeZoneTime == null)
            return null;

        // Returns null if either argument is null. An empty zone id is not null, and
        // TimeZone.getTimeZone resolves it to GMT.
        if (strTimeZoneTime.endsWith("Z")) {
            return "" + transitionVCalendarTimeToMillis(strTimeZoneTime,TimeZone.getTimeZone(timeZone));
        } else {
            // Only the first 'T' is removed. After that, 14 digits must remain, so a date-only
            // value throws StringIndexOutOfBoundsException.
            int index = strTimeZoneTime.indexOf('T');
            if(index>=0){
                String before = strTimeZoneTime.substring(0, index);
                String after = strTimeZoneTime.substring(index+1);
                strTimeZoneTime = before+after;
            }

            int year = Integer.valueOf(strTimeZoneTime.substring(0, 4));
            int month = Integer.valueOf(strTimeZoneTime.substring(4, 6));
            int day = Integer.valueOf(strTimeZoneTime.substring(6, 8));
            int hour = Integer.valueOf(strTimeZoneTime.substring(8, 10));
            int minute = Integer.valueOf(strTimeZoneTime.substring(10, 12));
            int second = Integer.valueOf(strTimeZoneTime.substring(12, 14));
            return GetMilliSeconds(timeZone, year, month, day, hour, minute, second);
        }
    }

    /* 
     * convert milliseconds to a local time stamp like 20071117T200000
     */
    private static String makeTimeStampISO8601(String time) {
        // Uses the device's default zone and adds no Z, for example 20071117T200000.
        return makeTimeISO8601( time, null /*timeZone*/);
    }


    /**
     * A null sync id gives null, which is then handed on to appendItem for the UID line.
     */
    private static String makeUID(CalendarInterface calender) {
        String UID = calender.sync_id ;		
        if (UID == null) {
            return null;
        }
        // When the id contains the fixed URL prefix, that many leading characters are cut.
        if (UID.indexOf("http://www.google.com/") > -1) {
            UID = UID.substring("http://www.google.com/".length());
        }
        return UID;
    }

    private static String makeAlarmStart(String strTime) {
        String  result = "-PT" + strTime + "M"; // 6 => -PT6M
        return result;
    }

    private static String getAlarmStart(String strTime) {
        // The inverse of makeAlarmStart, assuming the −PT…M shape. For example, −PT6M gives 6 and
        // −PT1H gives 1H. Input shorter than four characters throws.
        String  result = strTime.substring(3, strTime.length()-1) ;		
        return result;
    }

    /**
     * Groups the lines of each VALARM block, then stores one trigger value per block.
     */
    private static void getAlarmByStr2Dot0(List<String> oneVcs, CalendarInterface calender) {
        boolean find  = false;
        List<LinkedList<String>> alarmVector = new LinkedList<LinkedList<String>>();

        LinkedList<String> oneAlarm = null;
        for(String str :oneVcs)
        {
            // A start must match the whole line exactly; an end only needs to appear within the
            // line. Lines outside a block are ignored.
            if(str.equals("BEGIN:VALARM")){
                find=true;
                oneAlarm = new LinkedList<String>();
                continue;
            }

            if(str.contains("END:VALARM")){
                find = false;
                alarmVector.add(oneAlarm);
                continue;
            }

            if (find && oneAlarm!=null)
            {
                oneAlarm.add(str);
            }

        }  

        // With no blocks, the alarm fields are left untouched.
        if (alarmVector.size()<1)
            return;

        // The loop below is bounded by eventAlarmCounts as it stands after this call.
        calender.SetEventsAlarmCount(alarmVector.size());

        String tmp=null;
        for (int j=0; j<calender.eventAlarmCounts; j++)
        {
            // TRIGGER;RELATED="START" is tried first, then a plain TRIGGER. A block with neither
            // leaves its index unset.
            tmp=getItemDataByBeginStr(alarmVector.get(j),"TRIGGER;RELATED=\"START\":");
            if (tmp==null)
                tmp=getItemDataByBeginStr(alarmVector.get(j),"TRIGGER:");
            if (tmp==null)
                continue;

            calender.SetEventsAlarmByIndex(j, getAlarmStart(tmp));
        }

    }

    /**
     * Writes one VALARM per entry. For example, the entry 15 becomes
     * TRIGGER;RELATED="START":-PT15M, which getAlarmByStr2Dot0 reads back as 15.
     */
    private static void makeAlarms2Dot0(CalendarInterface calender,StringBuffer oneCalender)
    {
        if (calender.eventAlarmCounts > 0) {
            for (String str : calender.eventAlarm) {
                oneCalender.append("BEGIN:VALARM"+"\r\n"+
                        "ACTION:DISPLAY"+"\r\n"+
                        "DESCRIPTION:REMINDER"+"\r\n"+
                        "TRIGGER;RELATED=\"START\":" + makeAlarmStart(str)+ "\r\n"+
                        "END:VALARM"+"\r\n"
                        );
            }
        }
    }


    private static void getEvent20(CalendarInterface calender,List<String> event)
    {
        // The summary, location and description are read through getUtf8QPStr by property name.
        calender.eventContent = getUtf8QPStr(event,"SUMMARY");
        calender.eventLocation = getUtf8QPStr(event,"LOCATION");
        calender.eventDescription = getUtf8QPStr(event,"DESCRIPTION");

        getAllDay20(calender,event);

        calender.eventDuration = getItemDataByBeginStr(event,"DURATION:");

        String tmp=null;

        // DTSTART;TZID=Zone:20071117T200000 leaves Zone:20071117T200000 in tmp. A plain DTSTART
        // gets a UTC: prefix so both cases split the same way.
        tmp=getItemDataByBeginStr(event,"DTSTART;TZID=");
        if (tmp == null)
        {
            tmp=getItemDataByBeginStr(event,"DTSTART:");
            if (tmp!=null)
                tmp="UTC:"+tmp;
        }
        if(tmp!=null){
            // The last part is the time and the earlier parts are joined, without ':', as the
            // zone. A value with no ':' leaves the zone as "", which getTimeISO8601 reads as GMT.
            String[] times = tmp.split(":");
            if (times.length > 0) {
                calender.eventTimeZone = "";				
                for (int i=0; i<times.length-1; i++) {
                    calender.eventTimeZone += times[i];
                }
                calender.eventStart = getTimeISO8601 ( calender.eventTimeZone, times[times.length-1] );
            }
        }

        // The zone taken from DTEND replaces the one from DTSTART, so the stored eventTimeZone is
        // DTEND's when both exist.
        tmp=getItemDataByBeginStr(event,"DTEND;TZID=");
        if (tmp == null)
        {
            tmp=getItemDataByBeginStr(event,"DTEND:");
            if (tmp!=null)
                tmp="UTC:"+tmp;
        }
        if(tmp!=null){
            String[] times = tmp.split(":");
            if (times.length > 0) {
                calender.eventTimeZone = "";				
                for (int i=0; i<times.length-1; i++) {
                    calender.eventTimeZone += times[i];
                }
                calender.eventEnd = getTimeISO8601 ( calender.eventTimeZone, times[times.length-1] );
            }
        }
    }



    /**
     * Accepts several spellings of the all-day flag. Only X-ALLDAY: must start a line; the others
     * match anywhere, so ALL-DAY: also matches prefixed property names.
     */
    private static void getAllDay20(CalendarInterface calender,List<String> event)
    {
        String tmp=null;
        tmp=getItemDataByBeginStr(event,"X-ALLDAY:");
        if (tmp==null)
        {
            tmp = getItemDataByContainsStr(event,"ALLYDAY:");
        }

        if (tmp==null)
        {
            tmp = getItemDataByContainsStr(event,"ALLDAYEVENT:");
        }

        if (tmp==null)
        {
            tmp = getItemDataByContainsStr(event,"ALL-DAY:");
        }

        if (tmp==null)
            tmp="0";

        // A non-numeric flag is logged and treated as 0.
        try{	        
            calender.eventIsAllDay = Integer.valueOf(tmp);
        }catch (Exception e){
            e.printStackTrace();
            calender.eventIsAllDay = 0;
        }

    }

    /**
     * Lines are written in a fixed order, and the alarms come last inside the VEVENT.
     */
    private static void makeEvent20(CalendarInterface calender,StringBuffer oneCalender)
    {

        oneCalender.append("BEGIN:VEVENT"+"\r\n");

        // DTSTART and DTEND carry the zone id as TZID, but their times are UTC with a Z, from
        // makeTimeISO8601.
        if( checkString(calender.eventTimeZone) && checkString(calender.eventStart) )
            appendItem(oneCalender, "DTSTART;TZID=", calender.eventTimeZone+":"+makeTimeISO8601(calender.eventStart , calender.eventTimeZone));
        if( checkString(calender.eventTimeZone) && checkString(calender.eventEnd) )
            appendItem(oneCalender, "DTEND;TZID=", calender.eventTimeZone+":"+makeTimeISO8601(calender.eventEnd , calender.eventTimeZone));

        // DTSTAMP uses the device-local form without Z and is written only when a zone is also
        // set.
        if( checkString(calender.eventTimeZone) && checkString(calender.eventLastDate) )
            appendItem(oneCalender, "DTSTAMP:", makeTimeStampISO8601(calender.eventLastDate));

        appendItem(oneCalender, "UID:", makeUID(calender));

        appendItemWithQP(oneCalender, "LOCATION", calender.eventLocation);

        appendItemWithQP(oneCalender, "SUMMARY", calender.eventContent);

        appendItemWithQP(oneCalender, "DESCRIPTION", calender.eventDescription);

        // RRULE is written as stored, matching the raw read in import1Calendar2Dot0.
        appendItem(oneCalender, "RRULE:", calender.eventRepeat);

        // Written as X-ALLDAY:1, the first key that getAllDay20 looks for.
        if (calender.eventIsAllDay != 0)
        {
            oneCalender.append("X-ALLDAY:1" + "\r\n");
        }

        appendItem(oneCalender, "DURATION:", calender.eventDuration);

        makeAlarms2Dot0(calender,oneCalender);

        oneCalender.append("END:VEVENT"+"\r\n");
    }

    /**
     * Both the STANDARD and DAYLIGHT parts receive the zone's raw offset, so TZOFFSETFROM always
     * equals TZOFFSETTO.
     */
    private static void makeTimeZone2Dot0(CalendarInterface calender,StringBuffer oneCalender)
    {
        // The TZID line is written without any checkString test on the zone.
        oneCalender.append("BEGIN:VTIMEZONE"+"\r\n"+
                "TZID:"+calender.eventTimeZone+"\r\n"+
                "BEGIN:STANDARD"+"\r\n"
                );

        // Only the STANDARD DTSTART is guarded; the DAYLIGHT one is appended regardless, possibly
        // with a null value.
        if (checkString(calender.eventStart))
        {
            appendItem(oneCalender, "DTSTART:", makeTimeISO8601(calender.eventStart,calender.eventTimeZone));
        }

        if (checkString(calender.eventTimeZone))
        {
            appendItem(oneCalender, "TZOFFSETFROM:", makeTimeOffset(calender.eventTimeZone));
            appendItem(oneCalender, "TZOFFSETTO:", makeTimeOffset(calender.eventTimeZone));
        }

        oneCalender.append("END:STANDARD"+"\r\n"+
                "BEGIN:DAYLIGHT"+"\r\n"
                );

        appendItem(oneCalender, "DTSTART:", makeTimeISO8601(calender.eventStart,calender.eventTimeZone));
        if (checkString(calender.eventTimeZone))
        {
            appendItem(oneCalender, "TZOFFSETFROM:", makeTimeOffset(calender.eventTimeZone));
            appendItem(oneCalender, "TZOFFSETTO:", makeTimeOffset(calender.eventTimeZone));
        }

        oneCalender.append("END:DAYLIGHT"+"\r\n"+
                "END:VTIMEZONE"+"\r\n"
                );
    }



    /**
     * Converts each AALARM time into minutes before eventStart. It relies on eventTimeZone and
     * eventStart already being set.
     */
    private static void getAlarmByStr(List<String> oneVcs, CalendarInterface calender)
    {
        int i,j;
        List<String> alarmVector = new ArrayList<String>();

        String tmpStr=null;

        for (i = 0; i<oneVcs.size();i++)
        {   
            tmpStr=oneVcs.get(i);

            // The marker may appear anywhere in the line. The time runs from after the marker to
            // the first ';' or to the end of the line.
            int tmpNum=tmpStr.indexOf("AALARM:");	
            if (-1 != tmpNum)
            {
                tmpStr=tmpStr.substring(tmpNum+"AALARM:".length());

                tmpNum=tmpStr.indexOf(';');
                if (tmpNum<0)
                    tmpNum=tmpStr.length();
                // When ';' comes first, the value is empty and the remainder is kept unconverted.
                if (tmpNum>0)
                    tmpStr = getTimeISO8601 ( calender.eventTimeZone, tmpStr.substring(0,tmpNum));

                alarmVector.add(tmpStr);

                // The line is dropped from the caller's list, and i steps back so the line shifted
                // into this index is still checked.
                oneVcs.remove(i);
                i--;
            }
        }

        calender.eventAlarmCounts = alarmVector.size();

        if (calender.eventAlarmCounts<1)
            return;

        calender.eventAlarm = new String[calender.eventAlarmCounts];

        long tmpLong;
        for (j=0; j<calender.eventAlarmCounts ; j++)
        {
            // Minutes are truncated toward zero. For example, start 1,000,000,000 and alarm
            // 999,400,000 give 600,000/60,000 = 10.
            tmpLong = (Long.parseLong(calender.eventStart)-Long.parseLong(alarmVector.get(j)))/(60*1000);

            calender.eventAlarm[j] =  String.valueOf(tmpLong);
        }

    }
}
