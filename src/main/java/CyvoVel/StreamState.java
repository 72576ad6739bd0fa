/*
 * Mutable stream state kept in public fields with defaults, plus a field-by-field clone. It also
 * converts millisecond times to and from a count 10000 times finer, shifted by a cached epoch
 * offset.
 */
package CyvoVel;

import java.io.InputStream;
import java.util.Date;

public class StreamState {
   private static long epochOffset = 0L;
   public String title = "";
   public boolean hidden = false;
   public int level = 0;
   public boolean closed = false;
   public long expiry = 0L;
   public int position = 0;
   public boolean dirty = false;
   public boolean readOnly = false;
   public InputStream stream = null;
   public long length = 0L;
   public int mode = 0;
   public long created;
   public long modified;
   public long accessed;
   public long size;

   /**
    * Needs both an open state and a positive expiry; the default expiry of zero makes a fresh
    * instance invalid.
    */
   public boolean isValid() {
      return !this.closed && this.expiry > 0L;
   }

   /**
    * With offset D, a time of 0 ms becomes D * 10000, so each unit of the result is 100
    * nanoseconds.
    */
   public static long toFileTime(long ft) {
      return (ft + getEpochOffset()) * 10000L;
   }

   /**
    * Inverse of toFileTime; integer division drops any remainder below one millisecond.
    */
   public static long fromFileTime(long ft) {
      return ft / 10000L - getEpochOffset();
   }

   @Override
   public Object clone() {
      try {
         // newInstance builds the runtime class, which therefore needs an accessible no-argument
         // constructor; any failure is wrapped in As4Exception.
         StreamState ss = (StreamState)this.getClass().newInstance();
         ss.closed = this.closed;
         ss.title = this.title;
         ss.mode = this.mode;
         ss.level = this.level;
         ss.hidden = this.hidden;
         ss.position = this.position;
         ss.dirty = this.dirty;
         ss.expiry = this.expiry;
         // The stream reference is shared with the copy, not duplicated.
         ss.stream = this.stream;
         ss.size = this.size;
         ss.created = this.created;
         ss.modified = this.modified;
         ss.accessed = this.accessed;
         ss.readOnly = this.readOnly;
         ss.length = this.length;
         return ss;
      } catch (Exception e) {
         throw new As4Exception(e);
      }
   }

   // Milliseconds between the 1601 and 1970 epochs, computed once.
   private static long getEpochOffset() {
      // Zero means not yet computed; once set, the cached value is returned directly.
      if (epochOffset == 0L) {
         Date ee = new Date(1970, 0, 1);
         Date nt = new Date(1601, 0, 1);
         // One day is taken off the difference of the two dates' times.
         epochOffset = ee.getTime() - nt.getTime() - 86400000L;
      }

      return epochOffset;
   }
}
