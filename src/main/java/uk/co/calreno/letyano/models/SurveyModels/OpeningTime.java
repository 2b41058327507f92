/*
 * Holds one weekday's start and end times and formats them for display. The times are "HH:MM:SS"
 * strings, and two fixed pairs are read as closed all day or open all day. weekday indexes a table
 * of day names that starts with Sunday, and sortTimes orders a list in place with
 * OpeningTimeComparator.
 */
package uk.co.calreno.letyano.models.SurveyModels;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.calreno.letyano.lib.OpeningTimeComparator;
import uk.co.calreno.letyano.models.BaseModel;

public class OpeningTime extends BaseModel {
    public Integer id;
    public Integer venueId;
    public Integer weekday;
    public String start_time;
    public String end_time;

    public OpeningTime(JSONObject someJSON) throws JSONException, IllegalAccessException {
        hydrate(someJSON);
    }

    public String getTimeRange() {
        // 00:00:00 to 00:00:00 means closed, and 00:00:00 to 23:59:59 means open all day. Any
        // other pair is shown as given, for example "09:00:00 - 17:30:00".
        if(start_time.equals("00:00:00") && end_time.equals("00:00:00")) {
            return "Closed All Day";
        } else if(start_time.equals("00:00:00") && end_time.equals("23:59:59")) {
            return "All Day";
        }
        return start_time + " - " + end_time;
    }

    public String getTimeRangeShort() {
        if(start_time.equals("00:00:00") && end_time.equals("00:00:00")) {
            return "Closed All Day";
        } else if(start_time.equals("00:00:00") && end_time.equals("23:59:59")) {
            return "All Day";
        }
        return removeSeconds(start_time) + " - " + removeSeconds(end_time);
    }

    private static String removeSeconds(String time) {
        // Cuts at the last colon, so "17:30:00" becomes "17:30"; a string with no colon makes
        // substring throw.
        return time.substring(0,time.lastIndexOf(':'));
    }

    public String getWeekday() {
        final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // 0 is Sunday through to 6 for Saturday; any other value throws
        // ArrayIndexOutOfBoundsException.
        return dayNames[weekday.intValue()];
    }

    public String getWeekdayShort() {
        final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        return dayNames[weekday.intValue()];
    }

    public static void sortTimes(ArrayList<OpeningTime> normalTimesList) {
        Collections.sort(normalTimesList, new OpeningTimeComparator());
    }
}
