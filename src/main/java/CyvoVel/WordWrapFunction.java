package CyvoVel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordWrapFunction extends FormatterBase implements ExpressionEvaluator {
   @Override
   public String getExpression() {
      return "<rsb:info title='[rss:attr | wordwrap([integer_width][, break][, cut][, wrapexp])]' desc='Wraps a string to a given number of characters.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='width' desc='The optional number of characters at which the string will be wrapped.' default='75'/><input name='break' desc='The optional break parameter to be used to break the line.' default='\\n' /><input name='cut' desc='The optional boolean value that specifies whether to wrap the string at or before the specified width. Default is false.' default='false' values='true,false' /><input name='wrapexp' desc='The optional regex expression to be used as a breakable characters.  Default is space.' default=' '/><output desc='Wraps a string to a given number of characters using a string break character.'/></rsb:info>";
   }

   @Override
   public String evaluate(String str, String[] args) throws CatalogException {
      int width = 75;
      String breaker = PlatformUtils.NEW_LINE;
      boolean cut = false;
      String wrapexp = " ";
      if (args != null) {
         if (args.length > 0) {
            // A width that does not parse keeps the default of 75, through the fallback argument.
            width = PlatformUtils.parseInt(args[0], width);
         }

         if (args.length > 1) {
            breaker = args[1];
         }

         if (args.length > 2) {
            cut = PlatformUtils.parseBoolean(args[2], cut);
         }

         if (args.length > 3) {
            wrapexp = args[3];
         }
      }

      // Widths below one are raised to one, so every loop below keeps making progress.
      if (width < 1) {
         width = 1;
      }

      // A string no longer than the width, or an empty break, is returned unchanged.
      if (width >= str.length()) {
         return str;
      } else if (PlatformUtils.isNullOrEmpty(breaker)) {
         return str;
      } else {
         StringBuilder result = new StringBuilder();
         if (!PlatformUtils.isNullOrEmpty(wrapexp)) {
            // The pattern is compiled on every call, and an invalid expression throws
            // PatternSyntaxException.
            Pattern r = Pattern.compile(wrapexp);

            // Example: width 5, input "ab cd efgh": the space at index 5, just past "ab cd", is in
            // reach, so the output is "ab cd"+break+"efgh". Only one character is dropped after
            // the match, so the pattern is expected to match single characters.
            while(str.length() > width) {
               // position of the last break match within the first width + 1 characters
               int p = -1;
               Matcher m = r.matcher(str.substring(0, width + 1));

               while(m.find()) {
                  p = m.start();
               }

               // A match at index 0 would give an empty line, so that leading character is dropped
               // and the loop tries again.
               if (p == 0) {
                  str = str.substring(1);
               } else if (p > 0) {
                  if (result.length() > 0) {
                     result.append(breaker);
                  }

                  result.append(str.substring(0, p));
                  str = str.substring(p + 1);
               } else {
                  // No break is in reach, so with cut the line is forced to exactly width
                  // characters.
                  if (cut) {
                     if (result.length() > 0) {
                        result.append(breaker);
                     }

                     result.append(str.substring(0, width));
                     str = str.substring(width);
                     continue;
                  }

                  // Without cut the long word is kept whole; the first match in the rest of the
                  // string marks its end. Example: width 3 and abcdef gh give abcdef, then gh.
                  m = r.matcher(str);
                  int np = -1;
                  if (m.find()) {
                     np = m.start();
                  }

                  // With no later match, the loop stops and the rest is appended below as one
                  // final line.
                  if (np <= 0) {
                     break;
                  }

                  if (result.length() > 0) {
                     result.append(breaker);
                  }

                  result.append(str.substring(0, np));
                  str = str.substring(np + 1);
               }
            }
         } else {
            // Fixed chopping: with width 3, abcdefg becomes abc, def and g joined by the break.
            while(str.length() > width) {
               if (result.length() > 0) {
                  result.append(breaker);
               }

               result.append(str.substring(0, width));
               str = str.substring(width);
            }
         }

         // The remainder becomes the last line, preceded by the break only when earlier lines
         // exist.
         if (str.length() > 0) {
            if (result.length() > 0) {
               result.append(breaker);
            }

            result.append(str);
         }

         return result.toString();
      }
   }
}
