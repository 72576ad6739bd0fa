/*
 * Reads a records file written as Python-style source. openRecordsFile tokenizes it, and
 * parseRecordsFile records the type and parts taken from the file name. It then follows the first
 * "from" import whose name begins with "records" to a sibling .py file, whose recorddefs table
 * parseRecordDefs turns into a name-to-RecordDef Hashtable, and it parses the one segment in the
 * "structure" list. Record definitions hold FieldDef lists that can nest through bracketed
 * children, and segments nest through LEVEL lists. Every parse method reads from one shared
 * TokenReader, so callers must invoke them in token order.
 */
package CyvoVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RecordsFileParser extends XmlDocumentBase
{
   /**
    * Matches three digits, five digits, one more digit and ".py": "123456789.py" gives "123" and
    * "45678".
    */
   static Pattern shortNamePattern = Pattern.compile("(\\d{3,3})(\\d{5,5})\\d\\.py");
   /**
    * Matches six word characters, four letters or digits, two more word characters and ".py":
    * "abcdef1234xy.py" gives "abcdef" and "1234", which applyFileNameInfo uppercases.
    */
   static Pattern longNamePattern = Pattern.compile("(\\w{6,6})([a-zA-Z0-9]{4,4})\\w\\w\\.py");

   /**
    * The port argument is treated as a file path. An IOException is rethrown as ComponentException, and
    * the reader is closed either way.
    */
   public static RecordsFile openRecordsFile(String port) 
   {
      File file = new File(port);
      TokenReader tr = null;
      try {
	      tr = new TokenReader(new FileInputStream(file));
        return parseRecordsFile(tr, file);
      }
      catch (IOException e) {
         throw new ComponentException(e); 
      } finally {
     	 if (tr != null) {
    		 tr.close();
    	 }
      }
   }
   
   /**
    * Parses one element made of a name and a usage, then a bare max length, a "(min, max)" pair or
    * a bracketed child list; the first two forms also end with a data type. "[ID, M, (1, 10), AN]"
    * gives min 1, max 10 and type AN. It returns null at end of input or on "]", and that bracket
    * is consumed.
    */
   protected static FieldDef parseElement(TokenReader tr)
   {
      if (tr.atEnd())
         return null;
      else {
         String s = tr.nextToken();
         if (tr.matchesToken(s, "["))
            s = tr.nextToken();
         else if (tr.matchesToken(s, "]"))
            return null;  
         tr.require(s, "element name");
         FieldDef fd = new FieldDef();
         fd.setName(s);
         tr.expect(tr.nextToken(), ",");
         // Only the first character of the usage token is kept.
         fd.setUsage(tr.readToken("element usage").charAt(0));
         tr.expect(tr.nextToken(), ",");
         String ls = tr.readToken("element max length, '(' or '['");
         if (tr.matchesToken(ls, "[")) {
            parseElementChildren(fd, tr);
            // Closes the element itself, because the child list's own "]" was already consumed by
            // parseElementChildren or by parseElement returning null.
            tr.expect(tr.nextToken(), "]");
         } 
         else {
            if (tr.matchesToken(ls, "(")) {
               ls = tr.readToken("element min length");
               fd.setMinLength(StringCompare.toInt(ls));
               tr.expect(tr.nextToken(), ",");
               ls = tr.readToken("element max length");
               fd.setMaxLength(StringCompare.toInt(ls));
               tr.expect(tr.nextToken(), ")");
            } 
            else {
               fd.setMaxLength(StringCompare.toInt(ls));
            }
            tr.expect(tr.nextToken(), ",");
            s = tr.nextToken();
            tr.require(s, "element data type");
            fd.setType(s);
            tr.expect(tr.nextToken(), "]");
         }
         return fd;
      }
   }

   /**
    * Adds elements until a "]" follows one, or until parseElement meets "]" at the start, so an
    * empty list "[]" yields no children.
    */
   private static void parseElementChildren(FieldDef parent, TokenReader tr)
   {
      while (true) {
         FieldDef fd = parseElement(tr);
         if (fd == null)
            break;
         parent.addChild(fd);
         String s = tr.nextToken();
         if (tr.matchesToken(s, "]"))
            break;
         else {
            tr.expect(s, ",");
         }
      }
   }
   
   public static Hashtable readRecordDefs(File sourceFile) throws IOException
   {
      TokenReader tr = new TokenReader(new FileInputStream(sourceFile));
      try {
         return (parseRecordDefs(tr));  
      }
      finally {
         tr.close();
      }
   }
   
   /**
    * Skips tokens up to "recorddefs". Each record definition is stored under its name, so a later
    * duplicate replaces an earlier one.
    */
   public static Hashtable parseRecordDefs(TokenReader tr)
   {
      Hashtable result = new Hashtable();
      String s;
      do {
         s = tr.nextToken();
         tr.require(s, "recorddefs");
      }
      while (!tr.matchesToken(s, "recorddefs"));
      // After the keyword, the table must open with "=" and "{".
      tr.expect(tr.nextToken(), "=");
      tr.expect(tr.nextToken(), "{");
      while (true) {
         RecordDef rd = parseRecordDef(tr);
         if (rd == null)
            break;  
         result.put(rd.getName(), rd);
         s = tr.readToken(", or }");
         if (tr.matchesToken(s, "}"))
            break;
         else {
            tr.expect(s, ",");
         }
      }
      return result;
   }

   /**
    * Reads "Name : token [ fields ]", and the token after the colon is read and discarded. It
    * returns null at end of input, on a keyword token, or on the "}" closing the table, and
    * parseRecordDefs stops on that null.
    */
   public static RecordDef parseRecordDef(TokenReader tr)
   {
      if (tr.atEnd())
         return null;
      String s = tr.nextToken();
      if (StringCompare.isKeyword(s)) {
         return null;
      }        
      if (tr.matchesToken(s, "}"))
         return null;
      else {
         String recordName = s;
         tr.expect(tr.nextToken(), ":");
         RecordDef rd = new RecordDef(recordName);
         s = tr.nextToken();
         tr.expect(tr.nextToken(), "[");
         while (true) {
            FieldDef fd = parseElement(tr);
            if (fd == null)
               break;
            rd.addField(fd);
            s = tr.readToken(", or ]");
            if (tr.matchesToken(s, "]"))
               break;
            else {
               tr.expect(s, ",");
            }
         }
         return rd;
      }
   }
   
   /**
    * Reads "{KEY: value, ...}" into a Segment, matching the keys ID, MIN, MAX and LEVEL while
    * ignoring case; LEVEL holds a bracketed list of nested segments. It returns null at end of
    * input or on "]", which ends the enclosing list.
    */
   public static Segment parseSegment(TokenReader tr)
   {
      if (tr.atEnd())
         return null;
      String partName = tr.nextToken();
      if (tr.matchesToken(partName, "{"))
         partName = tr.nextToken();
      else if (tr.matchesToken(partName, "]"))
         return null;
      Segment segment = new Segment();
      while (true) {
    	 tr.expect(tr.nextToken(), ":");
         if (partName.equalsIgnoreCase("ID"))
            segment.setTag(tr.readToken("segment tag"));
         else if (partName.equalsIgnoreCase("MIN"))
            segment.setMinOccurs(StringCompare.toInt(tr.readToken("min occurs")));
         else if (partName.equalsIgnoreCase("MAX"))
            segment.setMaxOccurs(StringCompare.toInt(tr.readToken("max occurs"))); 
         else if (partName.equalsIgnoreCase("LEVEL"))
            parseSegmentLevels(tr, segment);
         partName = tr.nextToken();
         if (tr.matchesToken(partName, "}"))
            return segment;
         else
            tr.expect(partName, ",");
         partName = tr.readToken("field name");
      }
   }

   /**
    * Any token other than "]" after a child is taken as the separator, and an empty "[]" ends
    * through parseSegment returning null.
    */
   private static void parseSegmentLevels(TokenReader tr, Segment parent)
   {
      String s;
      tr.expect(tr.nextToken(), "[");
      while (true) {
         Segment segment = parseSegment(tr);
         if (segment == null)
            break;
         parent.addChild(segment);
         s = tr.readToken(", or ]");
         if (tr.matchesToken(s, "]"))
            break;
      }
   }

   /**
    * Skips tokens until "from" is followed by a name beginning with "records", then loads that
    * name plus ".py" from the directory of this file. Tokens between the import and "structure"
    * are passed over.
    */
   private static RecordsFile parseRecordsFile(TokenReader tr, File fd) throws IOException
   {
      String s; 
      RecordsFile result = new RecordsFile();
      applyFileNameInfo(result, fd.getName());
      while (true) {
        if (!tr.matchesToken("from", tr.readToken("records file name")))
            continue;
        s = tr.readToken("import file name");
        if (s.startsWith("records")) {
            Hashtable recordDefs = readRecordDefs(new File(fd.getParent(), s + ".py"));
            result.setRecordDefs(recordDefs);
            break;
        }
      } 
      
      if (true) {
	      while (true) {
	           s = tr.nextToken();
	           tr.require(s, "structure");
	           if (tr.matchesToken(s, "structure"))
	              break;
	      }
	      tr.expect(tr.nextToken(), "=");
	      tr.expect(tr.nextToken(), "[");
	      result.setSegment(parseSegment(tr));
	      s = tr.nextToken();
	      // A trailing comma after the top segment is allowed before the closing "]".
	      if (s.equals(","))
	         s = tr.nextToken();
	      tr.expect(s, "]");
      } else {
    	  throw StringCompare.newError("Could not locate import statement for records file.");
      }
      return result;
   }

   /**
    * The short pattern is tried first; when neither pattern matches, the file type and parts stay
    * unset.
    */
   private static void applyFileNameInfo(RecordsFile result, String filename)
   {
	  synchronized(shortNamePattern) {
		  Matcher match = shortNamePattern.matcher(filename);
		  if (match.matches()) {
			  result.setFileType(0);
			  result.setFirstPart(match.group(1).toUpperCase());
			  result.setSecondPart(match.group(2).toUpperCase());
			  return;
		  }
	  }
	  synchronized(longNamePattern) {
		  Matcher match = longNamePattern.matcher(filename);
		  if (match.matches()) {
			  result.setFileType(1);
			  result.setFirstPart(match.group(1).toUpperCase());
			  result.setSecondPart(match.group(2).toUpperCase());
			  return;
		  }
	  }
   }

}
