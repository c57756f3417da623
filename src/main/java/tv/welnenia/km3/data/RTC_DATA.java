/*
 * Declares an empty data class with no fields or methods.
 */
package tv.welnenia.km3.data;

public class RTC_DATA {
}
