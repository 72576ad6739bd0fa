/*
 * Holds an element name with an optional namespace prefix and a parent path. qualifiedName is
 * derived from prefix and name by setPrefix, which the three-argument constructor and setName also
 * call, so both setters keep it in step.
 */
package CyvoVel;

class QualifiedName
{
   public QualifiedName()
   {
      name = "";
      prefix = "";
      path = "";
      qualifiedName = "";
   }

   public QualifiedName(String s)
   {
      name = s;
      prefix = "";
      path = "";
      qualifiedName = s;
   }

   public QualifiedName(String fPrefix, String fName, String fPath)
   {
      name = fName;
      path = fPath;
      setPrefix(fPrefix);
   }

   /**
    * Takes qualifiedName as given, without deriving it from the prefix and name.
    */
   public QualifiedName(String fPrefix, String fName, String fPath, String fQualifiedName)
   {
      name = fName;
      prefix = fPrefix;
      path = fPath;
      qualifiedName = fQualifiedName;
   }

   public QualifiedName(QualifiedName copyFrom)
   {
      name = copyFrom.name;
      prefix = copyFrom.prefix;
      path = copyFrom.path;
      qualifiedName = copyFrom.qualifiedName;
   }

   public String getPath()
   {
      // Joins path and name with one slash: path "a/b" and name "c" give "a/b/c", path "a/" gives
      // "a/c", and an empty path gives "c".
      String s = name;
      if ((path.length() > 0) && !path.endsWith("/"))
         s = "/" + s;
      return (path + s);
   }

   public void setPrefix(String newPrefix)
   {
      prefix = newPrefix;
      if (prefix.length() > 0)
         qualifiedName = prefix + ":" + name;
      else
         qualifiedName = name;
   }

   public void setName(String newName)
   {
      name = newName;
      setPrefix(prefix);
   }

   public boolean matchesName(String s)
   {
      // Compares against the qualified name, the bare name and the full path, ignoring case; s
      // must not be null, since the last test calls a method on it.
      return (qualifiedName.equalsIgnoreCase(s) || name.equalsIgnoreCase(s) || s.equalsIgnoreCase(getPath()));
   }

   public String name; // unqualified name
   public String prefix; // aka namespacePrefix
   public String path; // path from root, prefix omitted
   public String qualifiedName; // prefix + ':' + name
}
