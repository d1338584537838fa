package org.lanvotro.mock.servlet;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>This class parses/formats dates in the formats of RFC 2616.
 * Dates are always formatted in the first format, in GMT, e.g.
 * <br/><code>
 *     Sat, 10 Jun 2006 16:56:55 GMT
 * </code></br>
 * Parsing tries each known format in turn.</p>
 */
class HttpDateFormat extends DateFormat
{
    /**
     * All patterns have their zone forced to GMT before each use because the shared
     * SimpleDateFormat instances are not per-call.
     */
    private static final TimeZone DEFAULT_FORMATTING_TZ = TimeZone.getTimeZone("GMT");

    // these are all english
    private static final SimpleDateFormat[] FORMATS = new SimpleDateFormat[] {
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEEEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
        new SimpleDateFormat("EEE MMMM d HH:mm:ss yyyy", Locale.US)
    };

    /**
     * Lazily created singleton without synchronization; the shared SimpleDateFormat instances are
     * also not thread-safe.
     */
    private static HttpDateFormat instance;

    public static HttpDateFormat get()
    {
        if (instance == null)
            instance = new HttpDateFormat();
        return instance;
    }
    
    /**
     * Parses a given date string according the RFC 2616 formats.
     * @param source the date string to be parsed.
     * @param pos the parsing position
     * @return the parsed date, or null if unparsable.
     */
    @Override
    public Date parse(String source, ParsePosition pos)
    {
        // Each format parses from the same ParsePosition; a failed attempt leaves its index
        // unchanged, so the next format starts at the same place.
        for (int i = 0; i < FORMATS.length; i++) {
            SimpleDateFormat format = FORMATS[i];
            format.setTimeZone(DEFAULT_FORMATTING_TZ);
            Date date = format.parse(source, pos);
            if (date != null)
                return date;
        }
        return null;
    }

    /**
     * Formats a <code>Date</code>. The Date will
     * be formatted in GMT. 
     */
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
    {
        SimpleDateFormat format = FORMATS[0];
        format.setTimeZone(DEFAULT_FORMATTING_TZ);
        return format.format(date, toAppendTo, fieldPosition);
    }
}
