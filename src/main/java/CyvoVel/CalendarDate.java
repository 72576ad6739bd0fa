package CyvoVel;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;

/**
 * A date and time of the calendar, in the local time of the driver, that can be moved by months
 * and years. Months count from 1; days of the week from 0 for Sunday. It can be formatted by a
 * java.time DateTimeFormatter.
 */
public class CalendarDate implements TemporalAccessor {
  /** Where "now" is read from. */
  static Clock clock = Clock.systemDefaultZone();

  private LocalDateTime value;

  /** Now. */
  public CalendarDate() {
    // Reads the shared clock field, so replacing it changes "now" for every instance made
    // afterwards.
    value = LocalDateTime.now(clock);
  }

  public CalendarDate(int year, int month, int day, int hour, int minute, int second) {
    value = LocalDateTime.of(year, month, day, hour, minute, second);
  }

  public int getYear() {
    return value.getYear();
  }

  public int getMonth() {
    return value.getMonthValue();
  }

  /** 0 for Sunday to 6 for Saturday. */
  public int getDayOfWeek() {
    // java.time numbers Monday 1 to Sunday 7; % 7 turns Sunday into 0 and leaves Monday to
    // Saturday as 1 to 6.
    return value.getDayOfWeek().getValue() % 7;
  }

  public int getDayOfYear() {
    return value.getDayOfYear();
  }

  /** Moves by whole months; a day past the end of the new month becomes its last day. */
  public void addMonths(int months) {
    // For example, 31 January plus one month gives 28 or 29 February.
    value = value.plusMonths(months);
  }

  public void addYears(int years) {
    // 29 February plus one year gives 28 February.
    value = value.plusYears(years);
  }

  void set(LocalDateTime value) {
    this.value = value;
  }

  public LocalDateTime toLocalDateTime() {
    return value;
  }

  @Override
  public boolean isSupported(TemporalField field) {
    return value.isSupported(field);
  }

  @Override
  public long getLong(TemporalField field) {
    return value.getLong(field);
  }
}
