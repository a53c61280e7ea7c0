/*
 * Turns a string whose first ten characters follow a yyyy?MM?dd layout into a Date with hour,
 * minute and second set to zero, or returns the current moment when the text is null, too short,
 * not numeric, or names a day that doesn't exist.
 */
package pl.fenrator.myfundpl20;

import java.util.Calendar;
import java.util.Date;

/**
 * Although it extends Date, the parsed value is kept in the date field and read through
 * getDateValue; the inherited Date value is whatever the implicit no-arg Date constructor sets.
 */
public class ParseDate extends Date{

// #################################################
// ATTRIBUTES

   Date date = null;

// #################################################
// PUBLIC CONSTRUCTORS

   public ParseDate(String value) {
      // parse the value for a date, falling back to the current date
      date = getTimestamp(value);
   }
// #################################################
// PUBLIC METHODS

   public Date getDateValue() {
      return date;
   }

   public static Date getTimestamp( String dString )
   {
      Calendar cal = Calendar.getInstance();

      try
      {
         int year, month, date;
         year = Integer.parseInt(dString.substring(0,4));
         // Calendar months are zero-based, so "03" becomes 2; the characters at positions 4 and 7
         // are never checked and may be any separator.
         month = Integer.parseInt(dString.substring(5,7)) - 1;
         date = Integer.parseInt(dString.substring(8,10));
         cal.set(Calendar.YEAR, year);
         cal.set(Calendar.MONTH, month);
         cal.set(Calendar.DATE, date);
         cal.set(Calendar.HOUR_OF_DAY, 0);
         cal.set(Calendar.MINUTE, 0);
         cal.set(Calendar.SECOND, 0);
         // The calendar is lenient, so an invalid day rolls over: 2023-02-30 becomes March 2, the
         // month no longer matches, and the current date is returned instead.
         if (cal.get(Calendar.YEAR) != year) return (new Date());
         if (cal.get(Calendar.MONTH) != month) return (new Date());
         if (cal.get(Calendar.DATE) != date) return (new Date());
      }
      catch (Exception e)
      {
         // Catches the exceptions from a null or short string and from non-digit text, so callers
         // never see a parse error.
         return (new Date());
      }


      return (cal.getTime());
   }

}
