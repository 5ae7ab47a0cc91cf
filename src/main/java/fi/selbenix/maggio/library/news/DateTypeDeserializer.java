/*
 * Turns a JSON string into a Date by trying a fixed series of patterns, and returns null when none
 * fits instead of throwing. RFC 822 style forms are tried first, with the branch chosen by whether
 * the text has a comma after a leading weekday. A plain year-month-day date is the last resort.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateTypeDeserializer implements JsonDeserializer<Date> {


    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String jsonDate = json.getAsString();

        // Try with RFC822 first
        Date date = parseRFC822Date(jsonDate);

        // Try with formatting with only date
        if (date == null) {
            date = parseISO8601DateOnlyDate(jsonDate);
        }

        return date;
    }

    /**
     * Returning null on ParseException lets each caller go on to its next pattern.
     */
    private Date parse(String pattern, String string) {
        DateFormat dateFormat = DateFormatProvider.INSTANCE.dateFormat(pattern);
        try {
            return dateFormat.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }

    private Date parseISO8601DateOnlyDate(String string) {
        return parse("yyyy-MM-dd", string);
    }

    /**
     * Within each branch the fullest pattern goes first. DateFormat.parse may stop before the end
     * of the text, so a shorter pattern tried first could accept a value that has seconds and a
     * zone and drop them.
     */
    private Date parseRFC822Date(String string) {
        Date date = null;

        if (string.contains(",")) {
            date = parse("EEE, d MMM y HH:mm:ss zzz", string);
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm zzz", string);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm:ss", string);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm", string);
            }
        } else {
            date =  parse("d MMM y HH:mm:ss zzz", string);
            if (date == null) {
                date = parse("d MMM y HH:mm zzz", string);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm:ss", string);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm", string);
            }
        }

        return date;
    }

}
