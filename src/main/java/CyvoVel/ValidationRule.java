/*
 * Checks one co-occurrence rule over a list of element names against a container, and reports any
 * violation to a handler with a rule-specific error number. The rule type picks the check, and the
 * subjects fix which names take part. For types 5, 6 and 7, the first subject is the primary whose
 * presence triggers the check. toRelValue writes the type and the comma-joined subjects as a
 * relVal element.
 */
package CyvoVel;

import java.util.Vector;

public class ValidationRule extends XmlDocumentBase
{
  private int ruleType;
  private Vector subjects;
  
  public ValidationRule()
  {
    subjects = new Vector();
    // A new rule starts as type 2, the paired check.
    ruleType = 2;
  }
  
  public int getRuleType()
  {
    return ruleType;
  }
  
  public void setRuleType(int type)
  {
    ruleType = type;
  }
  
  public String getPrimarySubject()
  {
    // Throws if no subject has been added, which the primary-driven checks reach on their first
    // step.
    return (String)subjects.get(0);
  }
  
  public void addSubject(String subject)
  {
    // Null and empty names are skipped, so they never shift which subject is primary.
    if (!StringUtil.isNullOrEmpty(subject)) {
      subjects.add(subject);
    }
  }
  
  public void validate(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    // Without a handler nothing is checked. A type outside 1 to 7 matches no case and reports
    // nothing.
    if (handler == null) {
      return;
    }
    switch (ruleType)
    {
    case 1: 
      validateExclusion(container, position, elementName, line, column, offset, handler);
      break;
    case 2: 
      validatePaired(container, position, elementName, line, column, offset, handler);
      break;
    case 3: 
      validateRequired(container, position, elementName, line, column, offset, handler);
      break;
    case 4: 
      validateOneOrNone(container, position, elementName, line, column, offset, handler);
      break;
    case 5: 
      validateConditional(container, position, elementName, line, column, offset, handler);
      break;
    case 6: 
      validateListConditional(container, position, elementName, line, column, offset, handler);
      break;
    case 7: 
      validateFirstThenNone(container, position, elementName, line, column, offset, handler);
    }
  }
  
  public XmlElement toRelValue()
  {
    Vector values = new Vector();
    values.add(XmlElementFactory.createIntElement("valType", getRuleType()));
    // Names are joined with bare commas, so subjects a and b become "a,b".
    String joined = "";
    for (int i = 0; i < subjects.size(); i++)
    {
      joined = joined + subjects.get(i);
      if (i < subjects.size() - 1) {
        joined = joined + ",";
      }
    }
    values.add(XmlElementFactory.createTextElement("subjects", joined));
    return XmlElementFactory.createElement("relVal", values, "");
  }
  
  private void validateOneOrNone(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    Vector present = new Vector();
    for (int i = 0; i < subjects.size(); i++)
    {
      String subject = (String)subjects.get(i);
      if (isPresent(container, subject)) {
        present.add(subject);
      }
    }
    int presentCount = present.size();
    // Error 46 is reported when two or more subjects are present, listing only the present ones.
    // For subjects a, b, c with a and c present, the message ends "a, c".
    if (presentCount > 1)
    {
      String message = "One or None validation failed. Only one of the elements can be present or none should be present, but the following elements are present: ";
      for (int k = 0; k < present.size(); k++)
      {
        if (k > 0) {
          message = message + ", ";
        }
        message = message + (String)present.get(k);
      }
      handler.reportError(46, message, position, elementName, "000", "8", "I12", line, column, offset);
    }
  }
  
  private void validateFirstThenNone(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    // With the primary absent, nothing else is checked; otherwise every later subject found is
    // named in error 45.
    if (!isPresent(container, getPrimarySubject())) {
      return;
    }
    String found = "";
    // Scanning starts at index 1, so the primary is never counted against itself; the conditional
    // checks below do the same.
    for (int i = 1; i < subjects.size(); i++)
    {
      String subject = (String)subjects.get(i);
      if (isPresent(container, subject))
      {
        if (found.length() > 0) {
          found = found + ", ";
        }
        found = found + subject;
      }
    }
    if (found.length() > 0)
    {
      String message = "First, then None validation failed. Since element " + getPrimarySubject() + " is present, none of these elements can be present: " + found;
      
      handler.reportError(45, message, position, elementName, "000", "8", "I12", line, column, offset);
    }
  }
  
  private void validatePaired(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    // anyPresent serves as a flag of 0 or 1. The rule fails only when some but not all subjects
    // are present, so all present and none present both pass. Error 40 lists the missing ones.
    int anyPresent = 0;
    boolean allPresent = true;
    String missing = "";
    for (int j = 0; j < subjects.size(); j++)
    {
      String subject = (String)subjects.get(j);
      if (isPresent(container, subject))
      {
        anyPresent = 1;
      }
      else
      {
        allPresent = false;
        missing = missing + subject;
        if (j < subjects.size() - 1) {
          missing = missing + ", ";
        }
      }
    }
    if ((anyPresent != 0) && (!allPresent)) {
      handler.reportError(40, "Paired rule validation failed. The following elements are missing from this container: " + missing, position, elementName, "000", "8", "1", line, column, offset);
    }
  }
  
  private void validateRequired(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    boolean found = false;
    String checked = "";
    for (int i = 0; i < subjects.size(); i++)
    {
      String subject = (String)subjects.get(i);
      checked = checked + subject;
      if (i < subjects.size() - 1) {
        checked = checked + ", ";
      }
      if (isPresent(container, subject))
      {
        found = true;
        // The loop stops at the first present subject, so checked holds every subject only in the
        // failing case, where error 41 lists them all.
        break;
      }
    }
    if (!found) {
      handler.reportError(41, "Required rule validation failed. At least one of the following elements must be present in this container: " + checked, position, elementName, "000", "8", "I9", line, column, offset);
    }
  }
  
  private void validateExclusion(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    boolean violated = false;
    boolean seenOne = false;
    String checked = "";
    for (int i = 0; i < subjects.size(); i++)
    {
      String subject = (String)subjects.get(i);
      checked = checked + subject;
      if (i < subjects.size() - 1) {
        checked = checked + ", ";
      }
      if (isPresent(container, subject))
      {
        // The second present subject ends the scan. Unlike the one-or-none check, error 42 lists
        // every subject scanned up to that point, present or not.
        if (seenOne)
        {
          violated = true;
          break;
        }
        seenOne = true;
      }
    }
    if (violated) {
      handler.reportError(42, "Exclusion rule validation failed. Only one of the of the following elements can be present in this container: " + checked, position, elementName, "000", "8", "I12", line, column, offset);
    }
  }
  
  private void validateConditional(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    // Once the primary is present, every later subject must be present too, and each absent one is
    // named in error 43.
    if (!isPresent(container, getPrimarySubject())) {
      return;
    }
    String missing = "";
    for (int i = 1; i < subjects.size(); i++)
    {
      String subject = (String)subjects.get(i);
      if (!isPresent(container, subject))
      {
        missing = missing + subject;
        if (i < subjects.size() - 1) {
          missing = missing + ", ";
        }
      }
    }
    if (missing.length() > 0)
    {
      String message = "Conditional rule validation failed. " + getPrimarySubject() + " is present, but the following elements are missing from this container: " + missing;
      
      handler.reportError(43, message, position, elementName, "000", "8", "I12", line, column, offset);
    }
  }
  
  private void validateListConditional(ElementContainer container, int position, String elementName, int line, int column, int offset, ValidationErrorHandler handler)
  {
    if (!isPresent(container, getPrimarySubject())) {
      return;
    }
    int presentCount = 0;
    String missing = "";
    for (int j = 1; j < subjects.size(); j++)
    {
      String subject = (String)subjects.get(j);
      if (isPresent(container, subject))
      {
        presentCount++;
      }
      else
      {
        missing = missing + subject;
        if (j < subjects.size() - 1) {
          missing = missing + ", ";
        }
      }
    }
    // Only one later subject has to be present. With the primary alone in the list the count stays
    // zero, so a present primary always reports error 44.
    if (presentCount < 1)
    {
      String message = "List Conditional rule validation failed. " + getPrimarySubject() + " is present, but none of the following elements could be found in this container: " + missing;
      
      handler.reportError(44, message, position, elementName, "000", "8", "I12", line, column, offset);
    }
  }
  
  private boolean isPresent(ElementContainer container, String subject)
  {
    // Presence is whatever the container's containsElement reports for the name.
    return container.containsElement(subject);
  }
}
