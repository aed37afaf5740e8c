/*
 * Pairs a start and an end Date; the constructor stores both references as given, with no copying,
 * null check or order check.
 */
package nl.obleza.nosvideo.timerange;

import java.util.Date;

public class DateRange {
    private Date start;
    private Date end;

    public DateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

}
