/*
 * Filters a list of catalog entries. Entries whose product tag is not in a given tag set pass
 * straight through, while entries with one of those tags are kept only if their publish date falls
 * on the same calendar day as a reference date in a given time zone.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CatalogEntryUtils {

    /**
     * Keeps the input order. With tags {"daily"}, an entry tagged "weekly" is kept whatever its
     * date, while a "daily" entry published the day before the reference day is dropped.
     */
    public static List<CatalogEntry> filterIssuesByTagOrDate(List<CatalogEntry> issues, String[] tags, String timeZone, Date springboardLastPublicationDate) {

        List<String> tagsList = Arrays.asList(tags);
        List<CatalogEntry> filteredIssues = new ArrayList<>();

        Calendar simpleDateCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        simpleDateCalendar.setTime(springboardLastPublicationDate);
        // One calendar is reused for every entry, and it starts at the current time.
        Calendar dateCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

        for (CatalogEntry entry : issues) {
            if (!tagsList.contains(entry.getProductTag())) {
                filteredIssues.add(entry);
                continue;
            }

            Date entryDate = DateFormatProvider.INSTANCE.parseWithTimeZone(entry.getPublishDateString());

            // If the publish date cannot be parsed, the calendar keeps its earlier value: the
            // current time for the first such entry, otherwise the last parsed entry's date. Such
            // an entry can therefore still match.
            if (entryDate != null) dateCalendar.setTime(entryDate);
            // Compares only year, month and day-of-month, both read in the given time zone, so the
            // time of day is ignored.
            if ((simpleDateCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR))
                    &&
                    (simpleDateCalendar.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH))
                    &&
                    (simpleDateCalendar.get(Calendar.DAY_OF_MONTH) == dateCalendar.get(Calendar.DAY_OF_MONTH))
                    ) {
                filteredIssues.add(entry);
            }
        }

        return filteredIssues;
    }

}
