/*
 * Renders arbitrary object graphs as indented text and compares object graphs structurally, both
 * by reflection, and adds small helpers for reading bytes, turning BMP attachments into JPEG and
 * converting between Date and XMLGregorianCalendar. The public toString overloads only fill in
 * defaults and funnel through private bridges into one recursive renderer. That renderer handles
 * arrays, collections, JAX-WS message contexts, maps and enums specially, and walks the fields of
 * classes whose package starts with the given prefix. Rendering carries a set of objects met on
 * the current path to stop cycles, and an optional depth limit where -1 means unlimited. The
 * equals family groups container elements by class and matches them regardless of order, recording
 * compared pairs so that repeated or cyclic pairs end early.
 */
package se.brarafen.utils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;

/**
 * Global no application specific static utility methods.
 */
@SuppressWarnings("unchecked")
public class Utils
{
  /**
   * Minimal holder with no equals or toString of its own, used only by main; because its package
   * starts with DEFAULT_PACKAGE, the renderer and equals both treat it field by field.
   */
  private static class Person
  {
    public Person(String name, String tel)
    {
      this.name = name;
      this.tel = tel;
    }
    
    public String getName()
    {
      return name;
    }
    
    public String getTel()
    {
      return tel;
    }
    
    private String name;
    private String tel;
  }
  
  /**
   * Adds one field to Person so main can show that inherited fields are collected too: a Student
   * is rendered and compared on course, name and tel.
   */
  private static class Student extends Person
  {
    public Student(String course, String name, String tel)
    {
      super(name, tel);
      
      this.course = course;
    }
    
    public String getCourse()
    {
      return course;
    }
    
    private String course;
  }
  
    /**
     * Demonstration run that prints renderings and comparison results. The two maps hold the same
     * two Person objects, but under keys "1","2" and "1","3", so equals(map1, map2) is false
     * because a key of map1 is missing from map2. The lists hold the same objects in the same
     * order and compare true. The two students are different instances whose string fields are all
     * equal, so they compare true field by field.
     */
    public static void main(String[] args)
    {
      List<Person> listPerson1 = new Vector<Person>();
      List<Person> listPerson2 = new Vector<Person>();
      
      Map<String,Person> map1 = new HashMap<String,Person>();
      Map<String,Person> map2 = new HashMap<String,Person>();
      
      Person person = null;
      person = new Person("name", "tel");
      map1.put("1", person);
      map2.put("1", person);
      listPerson1.add(person);
      listPerson2.add(person);
  
      // Reusing the variable means the array filled below holds this second person twice.
      person = new Person("name", "tele");
      map1.put("2", person);
      // The different key alone makes the two maps unequal, even though their values are the same
      // objects.
      map2.put("3", person);
      listPerson1.add(person);
      listPerson2.add(person);
  
      System.out.println("map1 = '" + Utils.toString(map1) + "'.");
      System.out.println("map2 = '" + Utils.toString(map2) + "'.");
      System.out.println("equals(map1, map2) = '" + Utils.equals(map1, map2) + "'.");
  
      System.out.println("\n************************************************\n");
      
      System.out.println("listPerson1 = '" + Utils.toString(listPerson1) + "'.");
      System.out.println("listPerson2 = '" + Utils.toString(listPerson2) + "'.");
      System.out.println("equals(listPerson1, listPerson2) = '" + Utils.equals(listPerson1, listPerson2) + "'.");
  
      Student student1 = new Student("course1", "name", "tel");
      Student student2 = new Student("course1", "name", "tel");
      System.out.println("equals(student1, student2) = '" + Utils.equals(student1, student2) + "'.");
      
      Person[] personer  = new Person[2];
      personer[0] = person;
      personer[1] = person;

      // lineBreaks is false here, so fields and the closing bracket are separated by ", ". Each
      // array element still starts on a fresh line because arrayToString always passes true for
      // the new-row flag. Both elements are expanded in full: each gets its own copy of the still
      // empty traversed set, so the repeated object is not reported as a circular reference.
      System.out.println("\n\npersoner = '" + Utils.toStringWithOutNewLine(personer, DEFAULT_PACKAGE, "", true) + "'.");

      System.out.println("\n\npersoner = '" + Utils.toString(personer, DEFAULT_PACKAGE, "", true) + "'.");
      
      System.out.println("\n\npersoner = '" + Utils.toString(personer, DEFAULT_PACKAGE, "", true) + "'.");
    }
  
  /**
   * Same defaults as toString(Object) except that showCollectionDetails is false. The renderer
   * passes that flag on to field values, so every array, collection and map, at the top or reached
   * through fields, shows only its element count line and not its elements.
   */
  public static String toStringNoArrays(Object object)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    boolean sort = false;
    int depth = 1;
    // -1 switches the depth limit off; depth counts from 1 at the object passed in.
    int maxDepth = -1;
    
    return toString(false, sort, false, object, DEFAULT_PACKAGE, "", true, false,
      DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }
  
   /**
    * Default rendering: prefix DEFAULT_PACKAGE, no starting indentation, a leading newline, line
    * breaks between items, container elements listed, leaf text cut at 500 characters and no depth
    * limit. It reaches the renderer through four private overloads, each adding one default.
    */
   public static String toString(Object object)
   {
     Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
     int depth = 1;
     int maxDepth = -1;

     return toString(object, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
   }
   
   /**
    * As toString(Object), but with a caller-chosen cut length for the text of objects printed by
    * their own toString.
    */
   public static String toString(Object object, int maxLengthForFieldAsText)
   {
     Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
     int depth = 1;
     int maxDepth = -1;

     return toString(object, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
   }

   private static String toString(Object object, int maxLengthForFieldAsText, Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
     int depth, int maxDepth)
   {
     return toString(object, true, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
   }

  /**
   * newRow false drops the leading newline and indentation before the top-level value only;
   * container elements below still start on new rows.
   */
  public static String toString(Object object, boolean newRow)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;

    return toString(object, newRow, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);    
  }

  private static String toString(Object object, boolean newRow, Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth,
    int maxDepth)
  {
    return toString(object, newRow, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);    
  }

  /**
   * showCollectionDetails false limits every container to its element count line, as
   * toStringNoArrays does.
   */
  public static String toString(Object object, boolean newRow, boolean showCollectionDetails)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, newRow, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, showCollectionDetails,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);    
  }

  public static String toString(Object object, boolean newRow, int maxLengthForFieldAsText)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, newRow, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);  
  }

  private static String toString(Object object, boolean newRow, int maxLengthForFieldAsText,
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth, int maxDepth)
  {
    return toString(object, "", newRow, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth,
      maxDepth);
  }
  
  public static String toString(Object object, boolean newRow, int maxLengthForFieldAsText, boolean showCollectionDetails)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;

    return toString(object, newRow, maxLengthForFieldAsText, showCollectionDetails, setTraversedObjectsWithCurrentPackagePrefix,
      depth, maxDepth);
  }

  private static String toString(Object object, boolean newRow, int maxLengthForFieldAsText, boolean showCollectionDetails,
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth, int maxDepth)
  {
    return toString(object, "", newRow, maxLengthForFieldAsText, showCollectionDetails,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  /**
   * The indent is written after the leading newline and before the closing bracket of the top
   * value. Field lines get it plus one INDENT, and field values are laid out two INDENTs deeper.
   */
  public static String toString(Object object, String indent, boolean newRow)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, indent, newRow, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  public static String toString(Object object, String indent, boolean newRow, int maxLengthForFieldAsText)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, indent, newRow, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix,
      depth, maxDepth);
  }
  
  private static String toString(Object object, String indent, boolean newRow, int maxLengthForFieldAsText,
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth, int maxDepth)
  {
    return toString(object, DEFAULT_PACKAGE, indent, newRow, maxLengthForFieldAsText,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  public static String toString(Object object, String indent, boolean newRow, int maxLengthForFieldAsText,
    boolean showCollectionDetails)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, indent, newRow, maxLengthForFieldAsText, showCollectionDetails,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  private static String toString(Object object, String indent, boolean newRow, int maxLengthForFieldAsText,
    boolean showCollectionDetails, Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth, int maxDepth)
  {
    return toString(object, DEFAULT_PACKAGE, indent, newRow, maxLengthForFieldAsText, showCollectionDetails,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  /**
   * A null packagePrefix makes the renderer walk the fields of every object that is not a
   * container or enum, whatever its package, up through all its superclasses.
   */
  public static String toString(Object object, String packagePrefix, String indent, boolean newRow)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;

    return toString(object, packagePrefix , indent, newRow, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
 }
  
  public static String toString(Object object, String packagePrefix, String indent, boolean newRow,
    int maxLengthForFieldAsText)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;

    return toString(object, packagePrefix, indent, newRow, maxLengthForFieldAsText,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  /**
   * This bridge fixes ignoreIdAndVersion, sort and ignoreExtraObjectOutput to false and lineBreaks
   * and showCollectionDetails to true.
   */
  private static String toString(Object object, String packagePrefix, String indent, boolean newRow,
    int maxLengthForFieldAsText, Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth, int maxDepth)
  {
    boolean sort = false;
    return toString(false, sort, false, object, packagePrefix, indent, newRow, true, true, maxLengthForFieldAsText,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  public static String toString(Object object, String packagePrefix, String indent, boolean newRow,
    int maxLengthForFieldAsText, boolean showCollectionDetails)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
    
    return toString(object, packagePrefix, indent, newRow, maxLengthForFieldAsText, showCollectionDetails,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  private static String toString(Object object, String packagePrefix, String indent, boolean newRow,
    int maxLengthForFieldAsText, boolean showCollectionDetails, Set<Object> setTraversedObjectsWithCurrentPackagePrefix, int depth,
    int maxDepth)
  {
    boolean sort = false;
    return toString(false, sort, false, object, packagePrefix, indent, newRow, true, showCollectionDetails,
      maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  /**
   * Renders with DEFAULT_PACKAGE and a starting indentation of one INDENT, so the output begins
   * with a newline and two spaces and the top closing bracket sits two spaces in.
   */
  public static String toString(boolean showCollectionDetails, Object object)
  {

     return toString(object, DEFAULT_PACKAGE, INDENT, true, showCollectionDetails);
  }

  /**
   * Goes through the ten-argument bridge below, which creates the traversed set itself and applies
   * the 500-character cut.
   */
  public static String toString(Object object, String packagePrefix, String indent,
    boolean newRow, boolean showCollectionDetails)
  {
    boolean sort = false;
    int depth = 1;
    int maxDepth = -1;
    
    return toString(false, sort, false, object, packagePrefix, indent, newRow, showCollectionDetails, depth, maxDepth);
  }
  
  private static String toString(boolean ignoreIdAndVersion,
                                boolean sort,
                                boolean ignoreExtraObjectOutput,
                                Object object,
                                String packagePrefix,
                                String indent,
                                boolean newRow,
                                boolean showCollectionDetails,
                                int depth,
                                int maxDepth)
  {
    // Each call through this bridge starts with an empty traversed set, so separate renderings
    // never affect each other.
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    
    return toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, object, packagePrefix, indent, newRow,
      showCollectionDetails, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, setTraversedObjectsWithCurrentPackagePrefix, depth,
      maxDepth);
  }

  public static String toString(Object object, String packagePrefix, String indent, boolean newRow,
    boolean showCollectionDetails, int maxLengthForFieldAsText)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    boolean sort = false;
    int depth = 1;
    int maxDepth = -1;
  
    return toString(false, sort, false, object, packagePrefix, indent, newRow, showCollectionDetails,
      maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

  private static String toString(boolean ignoreIdAndVersion,
                                 boolean sort,
                                 boolean ignoreExtraObjectOutput,
                                 Object object,
                                 String packagePrefix,
                                 String indent,
                                 boolean newRow,
                                 boolean showCollectionDetails,
                                 int maxLengthForFieldAsText,
                                 Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                 int depth,
                                 int maxDepth)
  {
    // Line breaks are fixed on here; only toStringWithOutNewLine and the public overloads taking
    // lineBreaks can turn them off.
    return toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, object, packagePrefix, indent, newRow, true,
      showCollectionDetails, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

    /**
     * Takes an object (that can be a java Collection) and converts it
     * into a human readable representation as a String.
     */
    public static String toStringWithOutNewLine(Object object, String packagePrefix, String indent, boolean newRow)
    {
      Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
      int depth = 1;
      int maxDepth = -1;
      
      return toStringWithOutNewLine(object, packagePrefix, indent, newRow, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT,
        setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
    }
  
  public static String toStringWithOutNewLine(Object object, String packagePrefix, String indent, boolean newRow,
    int maxLengthForFieldAsText)
  {
    Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
    int depth = 1;
    int maxDepth = -1;
  
    return toStringWithOutNewLine(object, packagePrefix, indent, newRow, maxLengthForFieldAsText,
      setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
  }

    private static String toStringWithOutNewLine(Object object,
                                                 String packagePrefix,
                                                 String indent,
                                                 boolean newRow,
                                                 int maxLengthForFieldAsText,
                                                 Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                                 int depth,
                                                 int maxDepth)
    {                                               
      boolean sort = false;
      // lineBreaks false is the only difference from the other bridges: items are then joined with
      // DEFAULT_DELIMITER instead of newlines.
      return toString(false, sort, false, object, packagePrefix, indent, newRow, false, true, maxLengthForFieldAsText,
        setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
    }

    public static String toString(Object object, String packagePrefix, String indent, boolean newRow,
                                  boolean lineBreaks, boolean showCollectionDetails)
    {
      Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
      boolean sort = false;
      int depth = 1;
      int maxDepth = -1;

      return toString(false, sort, false, object, packagePrefix, indent, newRow, lineBreaks,
                      showCollectionDetails, DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT, setTraversedObjectsWithCurrentPackagePrefix,
                      depth, maxDepth);
    }

    /**
     * Taking an Integer lets a caller pass null, which turns the text cut off for the whole
     * rendering, because the renderer only truncates when the limit is non-null.
     */
    public static String toString(Object object, String packagePrefix, String indent, boolean newRow,
                                  boolean lineBreaks, boolean showCollectionDetails, Integer maxLengthForFieldAsText)
    {
      Set<Object> setTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>();
      boolean sort = false;
      int depth = 1;
      int maxDepth = -1;

      return toString(false, sort, false, object, packagePrefix, indent, newRow, lineBreaks, showCollectionDetails,
        maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
    }

  /**
     * Converts objects into a human readable representation.
     * The currentIndentation is the current indentation.
     * The useNewRowAsCurrentIndentation parameter tells if the method
     * should use a newline (= true) character before the currentIndentation or not (= false).
     * If lineBreaks is true, use new line to separate items
     * else use the defaultDelimiter for that.
     */
     private static String toString(boolean ignoreIdAndVersion,
                                    boolean sort,
                                    boolean ignoreExtraObjectOutput,
                                    Object object,
                                    String packagePrefix,
                                    String currentIndentation,
                                    boolean useNewRowAsCurrentIndentation,
                                    boolean lineBreaks,
                                    boolean showCollectionDetails,
                                    Integer maxLengthForFieldAsText,
                                    Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                    int depth,
                                    int maxDepth)
    {
      // With a limit set, anything deeper than it is replaced by a fixed marker, returned before
      // the new-row prefix is built. With maxDepth 2, an object at depth 1 still lists its fields
      // at depth 2, but every value inside those fields comes back as the marker. The public
      // overloads all pass -1.
      if(maxDepth != -1)
      {
        if(depth > maxDepth) return "Will NOT go deeper!";
      }
      // The separator goes between listed items and before each closing bracket: a newline when
      // lineBreaks is true, otherwise ", ".
      String separator = "";
      if(lineBreaks) separator = "\n";
      else separator = DEFAULT_DELIMITER;
      
      StringBuffer buffer = new StringBuffer();
      // The prefix is added before the null check, so a null value on a new row prints as a
      // newline, the indentation and "null".
      if(useNewRowAsCurrentIndentation) buffer.append("\n" + currentIndentation);
      if(object == null) return buffer + "null";

      // Container elements and field lines are written one INDENT deeper than the current value,
      // while its closing bracket returns to currentIndentation.
      StringBuffer nextIndentation = new StringBuffer(currentIndentation);
      nextIndentation.append(INDENT);

      final String indentation = nextIndentation.toString();
      // Arrays, primitive ones included, are read through java.lang.reflect.Array, which boxes
      // each element. With default settings new int[]{1, 2} renders as a newline, then "[ 2
      // elements in this array", then "  1" and "  2" on their own lines and "]" last; Integer
      // lies outside the prefix, so each element prints by its own toString.
      if((object != null) && (object.getClass() != null) && object.getClass().isArray())
      {
        buffer.append("[");
        int arrLength = Array.getLength(object);
        buffer.append(" " + arrLength + " elements in this array");
        if(showCollectionDetails)
        {
          StringBuffer arrToString = arrayToString(object, ignoreIdAndVersion, sort, ignoreExtraObjectOutput, packagePrefix, indentation, lineBreaks,
            maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);
          buffer.append(arrToString);
        }
        buffer.append(separator + currentIndentation + "]");
      }
      else if(object instanceof List)
      {
        // Lists are tested before the wider Collection case so they are labelled as a list; both
        // cases list elements through collectionToString.
        List<? extends Object> list = (List<? extends Object>)object;
        buffer.append("<");
        buffer.append(" " + list.size() + " elements in this list");
        if(showCollectionDetails)
        {
          int nrOfElems = list.size();
          Iterator<? extends Object> iterator = list.iterator();
          StringBuffer collToString = collectionToString(iterator, nrOfElems, ignoreIdAndVersion, sort, ignoreExtraObjectOutput, packagePrefix, indentation,
            lineBreaks, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);

          buffer.append(collToString);
        }
        buffer.append(separator + currentIndentation + ">");
      }
      else if(object instanceof Collection)
      {
        Collection<? extends Object> collection = (Collection<? extends Object>)object;
        buffer.append("<");
        buffer.append(" " + collection.size() + " elements in this collection");
        if(showCollectionDetails)
        {
          int nrOfElems = collection.size();
          Iterator<? extends Object> iterator = collection.iterator();
          StringBuffer collToString = collectionToString(iterator, nrOfElems, ignoreIdAndVersion, sort, ignoreExtraObjectOutput, packagePrefix, indentation,
            lineBreaks, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);

          buffer.append(collToString);
        }
        buffer.append(separator + currentIndentation + ">");
      }
      else if(object instanceof Set)
      {
        Set<? extends Object> set = (Set<? extends Object>)object;
        buffer.append("<");
        buffer.append(" " + set.size() + " elements in this set");
        if(showCollectionDetails)
        {
          int nrOfElems = set.size();
          Iterator<? extends Object> iterator = set.iterator();
          StringBuffer collToString = collectionToString(iterator, nrOfElems, ignoreIdAndVersion, sort, ignoreExtraObjectOutput, packagePrefix, indentation,
            lineBreaks, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth);

          buffer.append(collToString);
        }
        buffer.append(separator + currentIndentation + ">");
      }
      else if(object instanceof MessageContext)
      {
         buffer.append("< Header info:");
         MessageContext mCtx = (MessageContext)object;
         // JAX-WS MessageContext extends Map, so this branch must come before the Map case or a
         // context would be listed as a plain map. The request headers are read under the standard
         // property key; when absent they render as null.
         Map<String,List<String>> requestHeaders = (Map<String,List<String>>)mCtx.get(MessageContext.HTTP_REQUEST_HEADERS);

         // The request headers are printed as the public overloads print them, always with line
         // breaks and the default package prefix, independent of the flags given to this call, and
         // with this call's limit, so a null limit disables the cut here too; the same traversed
         // set is shared so already printed objects are still detected.
         String requestHeadersStr = Utils.toString(false, false, false, requestHeaders, DEFAULT_PACKAGE, "", true, true,
           true, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth + 1, maxDepth);
         buffer.append("\nrequestHeaders = '" + requestHeadersStr + "'.");

        if(! (mCtx instanceof SOAPMessageContext))
        {
          buffer.append("The message context is NOT a SOAPMessageContext.");
        }
        else
        {
          SOAPMessageContext sOAPMessageContext = (SOAPMessageContext)mCtx;

          try
          {
            // Any failure from here on is caught below and turned into text, so the rest of the
            // rendering still completes.
            SOAPHeader sOAPHeader = sOAPMessageContext.getMessage().getSOAPHeader();

            // Print SOAP Header.
            String sOAPHeaderStr = Utils.toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, sOAPHeader,
              DEFAULT_PACKAGE, indentation, true, true, true, maxLengthForFieldAsText,
              setTraversedObjectsWithCurrentPackagePrefix, depth + 1, maxDepth);

            buffer.append("\nsOAPHeader = '" + sOAPHeaderStr + "'.");

            if(sOAPHeader != null)
            {

              // Look at all of the SOAP Headers.
              Iterator<SOAPHeaderElement> iterator = sOAPHeader.examineAllHeaderElements();
              // examineAllHeaderElements leaves the elements in the header, unlike
              // extractAllHeaderElements, so printing them does not change the message.
              while(iterator.hasNext())
              {
                SOAPHeaderElement sOAPHeaderElement = iterator.next();

                String headerName = sOAPHeaderElement.getElementName().getQualifiedName();
                String headerValue = sOAPHeaderElement.getValue();
                buffer.append("\nSOAP Header: name = '" + headerName + "', value = '" + headerValue + "'.");
              }
            }
          }
          catch(Throwable thr)
          {
            // Catching Throwable keeps errors from SAAJ, including runtime ones, inside the
            // rendered text.
            buffer.append("Error getting SOAP headers. " + thr.getMessage());
          }
        }

        buffer.append(separator + currentIndentation + ">");
      }
      else if(object instanceof Map)
      {
        // Entries are listed by mapToString, each as its key followed by "value:" and the value.
        Map<? extends Object,? extends Object> map = (Map<? extends Object,? extends Object>)object;
        buffer.append("<");
        buffer.append(" " + map.size() + " elements in this map");
        if(showCollectionDetails)
        {
          buffer.append(mapToString(map, separator, ignoreIdAndVersion, sort, ignoreExtraObjectOutput, packagePrefix, indentation,
            lineBreaks, maxLengthForFieldAsText, setTraversedObjectsWithCurrentPackagePrefix, depth, maxDepth));
        }
        buffer.append(separator + currentIndentation + ">");
      }
      else if(object instanceof Enum)
      {
        // Enum constants print through their own toString; their fields are never walked.
        buffer.append(object.toString());
      }
      else if((packagePrefix != null) && (! object.getClass().getPackage().getName().startsWith(packagePrefix)))
      {
        // Objects whose package does not start with the prefix are leaves printed by their own
        // toString. When ignoreExtraObjectOutput is set, Dates print as epoch milliseconds
        // instead, so the text does not depend on the default time zone.
        String str = null;
        if(ignoreExtraObjectOutput && object instanceof java.util.Date)
        {
          str = Long.toString(((java.util.Date)object).getTime());
        }
        else str = object.toString();
        // Truncation applies to each leaf text separately, not to the whole rendering: with limit
        // 500, a 600-character text keeps its first 500 characters followed by "...". A null limit
        // keeps the full text.
        if(maxLengthForFieldAsText != null && str.length() > maxLengthForFieldAsText)
          str = str.substring(0, maxLengthForFieldAsText) + "...";
        buffer.append(str);
      }

      else
      {
        // Reached when the prefix is null or the class lies within it. The output is the class
        // name, optionally the object's own toString in parentheses, then one line per field.
        Class<?> oClass = object.getClass();
        buffer.append(oClass.getName());

        if(! ignoreExtraObjectOutput)
          buffer.append(" (" + object + ")");

        buffer.append(":");
        
        boolean cont = true;
        
        /*
         * When this toString (only when an object with a package name according the package prefix sent as an argument)
         * is used encapsules the object:
         */
        if(packagePrefix != null && setTraversedObjectsWithCurrentPackagePrefix != null)
        {
          // Field values and container elements each get their own copy of the set, so it holds
          // only the walked objects on the path from the top value down to this one. Finding the
          // same object stops the walk, and so does finding any object of exactly the same class:
          // an object whose field holds another instance of its own class prints the inner one as
          // already traversed.
          if(setTraversedObjectsWithCurrentPackagePrefix.contains(new EncapsulatedObject(object)))
          {
            buffer.append(" This object is already traversed (circular reference).");
            cont = false;
          }
          else if(classOfCurrentObjectExistsInSet(object, setTraversedObjectsWithCurrentPackagePrefix))
          {
            buffer.append(" This kind of object is already traversed (circular reference).");
            cont = false;
          }
          else setTraversedObjectsWithCurrentPackagePrefix.add((new EncapsulatedObject(object)));
        }
        
        if(cont)
        {
          // Fields come from the class and its superclasses within the prefix, in HashSet order
          // rather than declaration order; the sort flag does not reorder them.
          final Set<Field> fields = getAllFields(object, packagePrefix);
          
          for(Field field : fields)
          {
            // Needed so that private fields, such as those of Person, can be read.
            field.setAccessible(true);

            // Static final constants are always skipped, while static fields that are not final
            // are still printed. With ignoreIdAndVersion set, fields carrying JPA @Id or @Version
            // are skipped too.
            if((ignoreIdAndVersion &&
                (field.getAnnotation(javax.persistence.Id.class) != null ||
                 field.getAnnotation(javax.persistence.Version.class) != null)) ||
               (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())))
              continue;

            buffer.append(separator  + nextIndentation);
            buffer.append(field.getName());
            buffer.append(" = ");
            try
            {
              // On IllegalAccessException the catch below appends nothing, so the line stays as
              // the field name and " = ".
              final Object fieldValue = field.get(object);
              // Field values are indented two steps deeper than the owning object and start on the
              // same line as the field name, because the new-row flag is false here. Each gets its
              // own copy of the traversed set, as container elements do.
              buffer.append(toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, fieldValue, packagePrefix,
                nextIndentation + INDENT, false, lineBreaks, showCollectionDetails, maxLengthForFieldAsText,
                new HashSet<Object>(setTraversedObjectsWithCurrentPackagePrefix), depth + 1, maxDepth));
            }
            catch (IllegalAccessException iaExc)
            {
            }
          }
        }
      }

      return buffer.toString();
    }

    /**
     * Is the object class exists in set.
     */
    private static boolean classOfCurrentObjectExistsInSet(Object object, Set<? extends Object> setObjects)
    {
      // Matching is on exact class, so a Student does not match a Person already on the path.
      // Entries wrapped in EncapsulatedObject are unwrapped with getObject before their class is
      // taken.
      final Class<?> objectClass = object.getClass();

      for(Object obj : setObjects)
      {
        final Object o;
        if(obj instanceof EncapsulatedObject) o = ((EncapsulatedObject)obj).getObject();
        else o = obj;  
        
        final Class<?> cla = o.getClass();
        if(objectClass.equals(cla)) return true;
      }

      return false;
    }

    /**
     * Converts arrays into a human readable representation.
     */
    private static StringBuffer arrayToString(Object array,
                                              boolean ignoreIdAndVersion,
                                              boolean sort,
                                              boolean ignoreExtraObjectOutput,
                                              String packagePrefix,
                                              String ind,
                                              boolean lineBreaks,
                                              Integer maxLengthForFieldAsText,
                                              Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                              int depth,
                                              int maxDepth)
    {
      // Each element is rendered to its own string first so that, when sort is set, whole element
      // blocks are reordered by their text. Each element gets a fresh copy of the traversed set,
      // so sibling elements never see each other and a repeated element prints in full each time.
      // Elements always start on a new row and always list their own contents.
      StringBuffer stringBuf = new StringBuffer();
      final int nrOfElems = Array.getLength(array);
      String[] elems = new String[nrOfElems];

      for(int j = 0; j < nrOfElems; j++)
      {
        Object value = Array.get(array, j);
        Set<Object> cloneSetTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>(setTraversedObjectsWithCurrentPackagePrefix);
        elems[j] = toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, value, packagePrefix, ind, true,
                            lineBreaks, true, maxLengthForFieldAsText, cloneSetTraversedObjectsWithCurrentPackagePrefix,
                            depth + 1, maxDepth);
      }
      if(sort) Arrays.sort(elems);
      for(String elem: elems) stringBuf.append(elem);

      return stringBuf;
    }

    /**
     * Converts map into a human readable representation.
     */
    private static StringBuffer mapToString(Map<? extends Object,? extends Object> map,
                                            String separator,
                                            boolean ignoreIdAndVersion,
                                            boolean sort,
                                            boolean ignoreExtraObjectOutput,
                                            String packagePrefix,
                                            String ind,
                                            boolean lineBreaks,
                                            Integer maxLengthForFieldAsText,
                                            Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                            int depth,
                                            int maxDepth)
    {
      // Key and value of each entry are rendered into one string, so sorting orders entries by
      // their key text while keeping each value with its key. With ind "  " and line breaks, the
      // entry "a" to 1 becomes the lines "  Key:", "  a", "  value:" and "  1".
      StringBuffer stringBuf = new StringBuffer();
      Set<? extends Object> setKeys = map.keySet();
      final int nrOfElems = map.size();
      String[] keys = new String[nrOfElems];
      int index = 0;
      for(Object key : setKeys)
      {
        Object value = map.get(key);

        // Key and value each get their own copy of the path set, so objects walked while rendering
        // the key are not reported as already traversed in the value.
        Set<Object> cloneSetTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>(setTraversedObjectsWithCurrentPackagePrefix);

        keys[index] = toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, key, packagePrefix, ind, true,
                                lineBreaks, true, maxLengthForFieldAsText, cloneSetTraversedObjectsWithCurrentPackagePrefix, depth + 1,
                                maxDepth);

        cloneSetTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>(setTraversedObjectsWithCurrentPackagePrefix);

        keys[index] = keys[index] + separator + ind + "value:" + toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, value,
          packagePrefix, ind, true, lineBreaks, true, maxLengthForFieldAsText, cloneSetTraversedObjectsWithCurrentPackagePrefix,
          depth + 1, maxDepth);

        index++;
      }

      if(sort) Arrays.sort(keys);

      for(String key : keys)
      {
        stringBuf.append(separator + ind + "Key:" + key);
      }

      return stringBuf;
    }

    /**
     * Converts collection into a human readable representation.
     */
    private static StringBuffer collectionToString(Iterator<? extends Object> iterator,
                                                   int nrOfElems,
                                                   boolean ignoreIdAndVersion,
                                                   boolean sort,
                                                   boolean ignoreExtraObjectOutput,
                                                   String packagePrefix,
                                                   String ind,
                                                   boolean lineBreaks,
                                                   Integer maxLengthForFieldAsText,
                                                   Set<Object> setTraversedObjectsWithCurrentPackagePrefix,
                                                   int depth,
                                                   int maxDepth)
    {
      // The array is sized from the count the caller read before iterating. Elements are rendered
      // and optionally sorted exactly as in arrayToString.
      StringBuffer stringBuf = new StringBuffer();
      String[] elems = new String[nrOfElems];

      int index = 0;
      while(iterator.hasNext())
      {
        Object value = iterator.next();
        Set<Object> cloneSetTraversedObjectsWithCurrentPackagePrefix = new HashSet<Object>(setTraversedObjectsWithCurrentPackagePrefix);
        elems[index] = toString(ignoreIdAndVersion, sort, ignoreExtraObjectOutput, value, packagePrefix, ind, true,
                            lineBreaks, true, maxLengthForFieldAsText, cloneSetTraversedObjectsWithCurrentPackagePrefix,
                            depth + 1, maxDepth);
        index++;
      }

      if(sort) Arrays.sort(elems);
      for(String elem: elems) stringBuf.append(elem);

      return stringBuf;
    }
  
  /**
   * Is the objects equals?
   */
  public static boolean equals(Object object1, Object object2)
  {
    // Comparison starts with an empty pair store at depth 1. Containers met deeper than
    // MAX_DEPTH_FOR_TO_STRING_WHEN_EQUALS, that is at depth 6 or more, count as equal without
    // being inspected; plain objects below that depth are still compared.
    Pairs<Boolean> pairs = new Pairs<Boolean>();
    int depth = 1;
    
    return equals(object1, object2, DEFAULT_PACKAGE, false, pairs, depth, MAX_DEPTH_FOR_TO_STRING_WHEN_EQUALS);
  }

  /**
   * A null packagePrefix makes every non-container value compare with its own equals instead of
   * field by field.
   */
  public static boolean equals(Object object1, Object object2, String packagePrefix)
  {
    Pairs<Boolean> pairs = new Pairs<Boolean>();
    int depth = 1;

    return equals(object1, object2, packagePrefix, false, pairs, depth, MAX_DEPTH_FOR_TO_STRING_WHEN_EQUALS);
  }

  /**
   * Is the objects equals (ignore id and versions)?
   */
  public static boolean equalsIgnoreIdAndVersion(Object object1, Object object2)
  {
    Pairs<Boolean> pairs = new Pairs<Boolean>();
    int depth = 1;
    
    final boolean eq = equals(object1, object2, DEFAULT_PACKAGE, true, pairs, depth, MAX_DEPTH_FOR_TO_STRING_WHEN_EQUALS);
    // The concatenation calls toString on both objects, so it runs only when debug logging is on.
    if(log.isDebugEnabled()) log.debug("Equals = " + eq + " for the objects:\n'" + object1 + "'\n'" + object2 + "'");

    return eq;
  }

  /*
   * Collections, maps and arrays are compared element by element regardless of order;
   * objects whose classes are within the package prefix are compared field by field.
   * Already compared object pairs are remembered in pairs.
   */
  private static boolean equals(Object object1,
                                Object object2,
                                String packagePrefix,
                                boolean ignoreIdAndVersion,
                                Pairs<Boolean> pairs,
                                int depth,
                                int maxDepthForToString)
  {
    // Two nulls are equal; a null and a non-null are not.
    if(object1 == null) return (object2 == null);
    else if(object2 == null) return false;

    // A pair already decided earlier in this comparison returns the stored result. A pair stored
    // without a result marks a comparison still in progress; it counts as equal on this deeper
    // path, so a cycle ends here.
    ExistsOutput<Boolean> existsOutput = pairs.exists(object1, object2);
    if(existsOutput.getExists())
    {
      Boolean equal = existsOutput.getT();
      return (equal == null) || equal;
    }

    // Each container case first requires the other object to be the same kind. Set is tested
    // before List and Collection, so a set only ever matches another set. Beyond the depth limit,
    // two containers of the same kind return true unchecked.
    if(object1 instanceof Set)
    {
      if(! (object2 instanceof Set)) return false;
      else if(maxDepthForToString != -1 && depth > maxDepthForToString) return true;

      Set<? extends Object> set1 = (Set<? extends Object>)object1;
      Set<? extends Object> set2 = (Set<? extends Object>)object2;

      // Sets, lists, collections and arrays are all compared without regard to order: elements are
      // grouped by class name and then matched one to one between the groups.
      if(set1.size() != set2.size()) return false;
      
      Map<String,Collection<Object>> mapToStringToObjects1 =
        createMapToStringToObjects(set1.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);
      Map<String,Collection<Object>> mapToStringToObjects2 =
        createMapToStringToObjects(set2.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);

      final boolean eq = compare(mapToStringToObjects1, mapToStringToObjects2, packagePrefix, ignoreIdAndVersion, pairs,
        depth, maxDepthForToString);

      // Storing the result lets the same pair, met again elsewhere in this comparison, return at
      // once.
      final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, eq);
      pairs.addPair(pair);
      return eq;
    }
    else if(object1 instanceof List)
    {
      if(! (object2 instanceof List)) return false;
      else if(maxDepthForToString != -1 && depth > maxDepthForToString) return true;

      List<? extends Object> list1 = (List<? extends Object>)object1;
      List<? extends Object> list2 = (List<? extends Object>)object2;

      if(list1.size() != list2.size()) return false;
      
      Map<String,Collection<Object>> mapToStringToObjects1 =
        createMapToStringToObjects(list1.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);
      Map<String,Collection<Object>> mapToStringToObjects2 =
        createMapToStringToObjects(list2.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);

      final boolean eq = compare(mapToStringToObjects1, mapToStringToObjects2, packagePrefix, ignoreIdAndVersion, pairs,
        depth, maxDepthForToString);

      final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, eq);
      pairs.addPair(pair);
      return eq;
    }
    else if(object1 instanceof Collection)
    {
      if(! (object2 instanceof Collection)) return false;
      else if(maxDepthForToString != -1 && depth > maxDepthForToString) return true;

      Collection<? extends Object> collection1 = (Collection<? extends Object>)object1;
      Collection<? extends Object> collection2 = (Collection<? extends Object>)object2;

      if(collection1.size() != collection2.size()) return false;
      
      Map<String,Collection<Object>> mapToStringToObjects1 =
        createMapToStringToObjects(collection1.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);
      Map<String,Collection<Object>> mapToStringToObjects2 =
        createMapToStringToObjects(collection2.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);

      final boolean eq = compare(mapToStringToObjects1, mapToStringToObjects2, packagePrefix, ignoreIdAndVersion, pairs,
        depth, maxDepthForToString);

      final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, eq);
      pairs.addPair(pair);
      return eq;
    }
    else if(object1 instanceof Map)
    {
      // Keys are matched with map2's containsKey and get, so they are compared by their own equals
      // and hashCode, not by this method. Only the values are compared structurally, one level
      // deeper. In main, map1 has key "2" and map2 does not, so the result is false although both
      // maps hold the same two objects.
      if(! (object2 instanceof Map)) return false;
      else if(maxDepthForToString != -1 && depth > maxDepthForToString) return true;

      Map<? extends Object,? extends Object> map1 = (Map<? extends Object,? extends Object>)object1;
      Map<? extends Object,? extends Object> map2 = (Map<? extends Object,? extends Object>)object2;

      if(map1.size() != map2.size()) return false;      

      Set<? extends Object> keySet1 = map1.keySet();
      for(Object key1 : keySet1)
      {
        if(! map2.containsKey(key1))
        {
          final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, false);
          pairs.addPair(pair);
          return false;
        }

        Object value1 = map1.get(key1);
        Object value2 = map2.get(key1);
        
        if(! equals(value1, value2, packagePrefix, ignoreIdAndVersion, pairs, depth + 1, maxDepthForToString))
        {
          final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, false);
          pairs.addPair(pair);
          return false;
        }
      }

      return true;
    }
    else if((object1 != null) &&
            (object1.getClass() != null) && object1.getClass().isArray())
    {
      /*
       * Elements in the arrays may be located on different places. Then we have to look at the elements
       * in their whole picture:
       */
      if((object2.getClass() != null) && object2.getClass().isArray())
      {
        int length1 = Array.getLength(object1);
        int length2 = Array.getLength(object2);

        if(length1 != length2) return false;

        // Elements are copied into lists, boxed by Array.get, and then matched like a collection.
        // So new int[]{1, 2} equals new Integer[]{2, 1}: the lengths agree, both sides form one
        // java.lang.Integer group, and each element finds an equal partner.
        List<Object> list1 = new ArrayList<Object>();
        List<Object> list2 = new ArrayList<Object>();
        
        for(int i = 0; i < length1; i++)
        {
          list1.add(Array.get(object1, i));
          list2.add(Array.get(object2, i));
        }

        Map<String,Collection<Object>> mapToStringToObjects1 =
          createMapToStringToObjects(list1.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);
        Map<String,Collection<Object>> mapToStringToObjects2 =
          createMapToStringToObjects(list2.iterator(), ignoreIdAndVersion, depth, maxDepthForToString);

        final boolean eq = compare(mapToStringToObjects1, mapToStringToObjects2, packagePrefix, ignoreIdAndVersion, pairs,
          depth, maxDepthForToString);

        final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, eq);
        pairs.addPair(pair);
        return eq;
      }
      else return false;
    }
    else if((object2 != null) && (object2.getClass() != null) &&
            object2.getClass().isArray())
    {
      // An array never equals a non-array.
      return false;
    }
  
    if(packagePrefix == null) return object1.equals(object2);

    if(pairs != null)
    {
      existsOutput = pairs.exists(object1, object2);
      if(existsOutput.getExists())
      {
        Boolean equal = existsOutput.getT();
        return (equal == null) || equal;
      }
    }

    final Class<?> oClass1 = object1.getClass();
    final Class<?> oClass2 = object2.getClass();    

    // Only when both classes lie within the prefix are they compared field by field; otherwise the
    // objects' own equals decides, with Dates compared by epoch milliseconds. Enum constants are
    // equal only when they are the same constant.
    if(! (object1 instanceof Enum) && oClass1.getPackage().getName().startsWith(packagePrefix) &&
       oClass2.getPackage().getName().startsWith(packagePrefix))
    {
      // For a Student against a Person, the field sets differ by course, so the result is false
      // before any value is read. Two Students share the same Field objects and go on to compare
      // values.
      final Set<Field> fields1 = getAllFields(object1, packagePrefix);
      final Set<Field> fields2 = getAllFields(object2, packagePrefix);

      // Fields are read from object2 through object1's fields, so both must have the same fields.
      if(! fields1.equals(fields2)) return false;
      
      for(Field field : fields1)
      {
        field.setAccessible(true);

        // The same skip rules as in the renderer apply: static final constants always, and @Id or
        // @Version fields only when asked.
        if((ignoreIdAndVersion &&
            (field.getAnnotation(javax.persistence.Id.class) != null ||
             field.getAnnotation(javax.persistence.Version.class) != null)) ||
           (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())))
          continue;

        final Object fieldValue1;
        final Object fieldValue2;
        
        try
        {
          fieldValue1 = field.get(object1);
          fieldValue2 = field.get(object2);
        }
        catch (IllegalAccessException iaExc)
        {
          // A field that cannot be read makes the objects unequal.
          return false;
        }

        // Each field comparison receives the store returned by addObjectPairToPairs, which holds
        // this pair with no result. A field path that leads back to the same two objects finds
        // that pair and counts as equal, instead of recursing without end.
        if(! equals(fieldValue1, fieldValue2, packagePrefix, ignoreIdAndVersion,
          addObjectPairToPairs(object1, object2, pairs), depth + 1, maxDepthForToString))
        {
          final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, false);
          pairs.addPair(pair);
          return false;
        }
      }

      final Pair<Boolean> pair = new Pair<Boolean>(object1, object2, true);
      pairs.addPair(pair);
      return true;
    }
    else
    {
      if (object1 instanceof java.util.Date &&
          object2 instanceof java.util.Date)
      {
        // Dates, subclasses included, are compared only by their epoch milliseconds.
        return ((java.util.Date) object1).getTime() ==
        ((java.util.Date) object2).getTime();
      }
    }

    return object1.equals(object2);
  }

    private static Set<Field> getAllFields(Object object, String packagePrefix)
    {
      // Walks from the object's class up the superclass chain and stops at the first class outside
      // the prefix; for a Student it collects the Student and Person fields and stops at Object.
      // An object whose own class lies outside the prefix yields an empty set, while a null prefix
      // collects every class up to and including Object. Static fields are included and filtered
      // by the callers.
      Class<?> clas = object.getClass();
      Set<Field> setFields = new HashSet<Field>();

      while(clas != null &&
             (packagePrefix == null || clas.getPackage().getName().startsWith(packagePrefix)))
      {
        Field[] fields = clas.getDeclaredFields();
        setFields.addAll(Arrays.asList(fields));
        
        clas = clas.getSuperclass();
      }
        
      return setFields;
    }

    /**
     * Groups objects by class name, with null as its own key, so that only objects of the same
     * class are later compared with each other.
     */
    private static Map<String,Collection<Object>> createMapToStringToObjects(Iterator<? extends Object> iteratorObjects,
                                                                              boolean ignoreIdAndVersion,
                                                                              int depth,
                                                                              int maxDepth)
    {
      final Map<String,Collection<Object>> mapToStringToObjects = new HashMap<String,Collection<Object>>();

      while(iteratorObjects.hasNext())
      {
        final Object obj = iteratorObjects.next();

        // Example: the elements p, "x" and null form three one-element groups, keyed by
        // "se.brarafen.utils.Utils$Person", "java.lang.String" and null. Grouping by class means
        // two containers never match when their element classes differ, even if the elements' own
        // equals would accept each other.
        final String className = (obj == null) ? null : obj.getClass().getName();
        Collection<Object> collectionObjects = mapToStringToObjects.get(className);
        if(collectionObjects == null)
        {
          collectionObjects = new ArrayList<Object>();
          mapToStringToObjects.put(className, collectionObjects);
        }
        collectionObjects.add(obj);
      }
      
      return mapToStringToObjects;
    }
    
    private static boolean compare(Map<String,Collection<Object>> mapToStringToObjects1,
                                   Map<String,Collection<Object>> mapToStringToObjects2,
                                   String packagePrefix,
                                   boolean ignoreIdAndVersion,
                                   Pairs<Boolean> pairs,
                                   int depth,
                                   int maxDepthForToString)
    {
      // Both sides must have the same set of class groups. Each group of the first side is then
      // matched one to one against the same group of the second.
      Set<String> keySet1 = mapToStringToObjects1.keySet();
      Set<String> keySet2 = mapToStringToObjects2.keySet();
      
      int size1 = keySet1.size();
      int size2 = keySet2.size();

      if(size1 != size2) return false;
    
      for(String key1 : keySet1)
      {
        Collection<Object> collectionObjects2 = mapToStringToObjects2.get(key1);
        if(collectionObjects2 == null)
        {
          if(log.isDebugEnabled())
          {
            log.debug("key1: " + key1 + "\ndoes NOT exist.");
            log.debug("key2's:");
            for(String key2 : keySet2) log.debug("key2: " + key2);
          }
          return false;
        }
        else
        {
          Collection<Object> collectionObjects1 = mapToStringToObjects1.get(key1);

          // Differing counts within a group already rule out a one-to-one match.
          if(collectionObjects1.size() != collectionObjects2.size())
          {
            log.debug("collections with objects does NOT have equal size.");
            return false;
          }
          
          // Each element of the first group takes the first still unmatched equal element of the
          // second group, and both are removed, so multiplicities count. For groups [a, a, b] and
          // [a, b, b], the first a pairs with a, but the second a finds only b's left, so the
          // comparison fails. Removing is harmless because createMapToStringToObjects built these
          // groups for this call.
          Iterator<Object> iteratorObjects1 = collectionObjects1.iterator();

          while(iteratorObjects1.hasNext())
          {
            Object obj1 = iteratorObjects1.next();
            
            boolean foundEq = false;
            Iterator<Object> iteratorObjects2 = collectionObjects2.iterator();

            while((! foundEq) && iteratorObjects2.hasNext())
            {
              Object obj2 = iteratorObjects2.next();

              if(equals(obj1, obj2, packagePrefix, ignoreIdAndVersion, pairs, depth + 1, maxDepthForToString))
              {
                foundEq = true;
                iteratorObjects1.remove();
                iteratorObjects2.remove();
              }
            }

            // One element without an equal partner makes the containers unequal.
            if(! foundEq) return false;
          }
        }
      }
      
      return true;
    }

  public static byte[] getBytesFromFile(File file) throws java.io.IOException
  {
    InputStream inputStream = null;
    
    try
    {
      // The stream opened here is the one closed in the finally block.
      inputStream = new FileInputStream(file);
      return getBytesFromInputStream(inputStream);
    }
    finally
    {
      // Failures while closing are swallowed, so bytes already read are still returned, and an
      // exception thrown while reading is not replaced by one from close.
      try
      {
        if(inputStream != null) inputStream.close();
      }
      catch(Throwable thr){}
    }
  }

  public static byte[] getBytesFromInputStream(InputStream inputStream) throws java.io.IOException
  {
    // Reads in 1000-byte chunks until end of stream, so it blocks until the source is exhausted;
    // an empty stream gives an empty array. The stream is not closed here; the caller keeps that
    // duty.
    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    int nrOfBytes;
    byte[] inBytes = new byte[1000];
    while((nrOfBytes = bufferedInputStream.read(inBytes)) != -1)
    {
      byteArrayOutputStream.write(inBytes, 0, nrOfBytes);
    }

    byte[] bytes = byteArrayOutputStream.toByteArray();

    return bytes;
  }
  
  public static DataHandler convertBmpDataHandlerToJpg(DataHandler dataHandler) throws java.io.IOException
  {
    // Only a content type equal to "image/x-ms-bmp", ignoring case, is converted. Any other type,
    // including one with parameters appended, returns the given handler unchanged.
    String contentType = dataHandler.getContentType();
    
    if(contentType.equalsIgnoreCase("image/x-ms-bmp"))
    {
      InputStream inputStream = dataHandler.getInputStream();

      ByteArrayOutputStream byteArrayOutputStream;
      try
      {
        byteArrayOutputStream = convertImageFileToJpg(inputStream);
      }
      finally
      {
        // The source stream is closed even when decoding fails.
        inputStream.close();
      }
      
      byte[] attachBytes = byteArrayOutputStream.toByteArray();

      contentType = "image/jpeg";

      // The new handler keeps the original name but carries the JPEG bytes and the image/jpeg
      // type.
      ByteDataSource byteDataSource = new ByteDataSource(attachBytes);
      byteDataSource.setContentType(contentType);
      byteDataSource.setName(dataHandler.getName());
      dataHandler = new DataHandler(byteDataSource);
    }

    return dataHandler;
  }

  private static ByteArrayOutputStream convertImageFileToJpg(InputStream imageInputStream) throws java.io.IOException
  {
    // ImageIO.read returns null when no installed reader understands the data, and ImageIO.write
    // then throws IllegalArgumentException, which reaches the caller.
    BufferedImage bufferedImage = ImageIO.read(imageInputStream);
    
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "jpg", byteArrayOutputStream);

    return byteArrayOutputStream;
  }

  public static Date convertXMLGregorianCalendarToDate(XMLGregorianCalendar xMLGregorianCalendar)
  {
    // A null calendar gives a null date.
    if(xMLGregorianCalendar == null) return null;

    // The calendar takes its time zone from the XML value, or the default zone when that is
    // undefined, and getTime then gives the absolute instant.
    GregorianCalendar gregorianCalendar = xMLGregorianCalendar.toGregorianCalendar();
    if(gregorianCalendar == null) return null;
      
    return gregorianCalendar.getTime();
  }

  public static XMLGregorianCalendar convertDateToXMLGregorianCalendar(Date date)
    throws DatatypeConfigurationException
  {
    if(date == null) return null;

    // The new calendar uses the JVM's default time zone, so the XML value carries that offset for
    // the same instant. DatatypeFactory.newInstance throws DatatypeConfigurationException when no
    // implementation can be created.
    GregorianCalendar gregorianCalendar = new GregorianCalendar();
    gregorianCalendar.setTime(date);

    XMLGregorianCalendar xMLGregorianCalendar =
      DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);

    return xMLGregorianCalendar;
  }
  
  private static Pairs<Boolean> addObjectPairToPairs(Object object1, Object object2, Pairs<Boolean> pairs)
  {
    // Adds the pair, with no result, to what pairs.clone() returns rather than to pairs itself,
    // and hands that store on to the field comparisons.
    final Pairs<Boolean> copy = pairs.clone();
    copy.addPair(new Pair<Boolean>(object1, object2));

    return copy;
  }
  
	/**
	 * Prefix matching is a plain startsWith on the package name, so any package beginning with
	 * these characters counts as inside. Classes inside it are walked field by field by both the
	 * renderer and equals.
	 */
	public static final String DEFAULT_PACKAGE = "se.brarafen";
  /**
   * Added once per nesting level when rendering.
   */
  public static final String INDENT = "  ";

  /**
   * Joins items when line breaks are off.
   */
  private static final String DEFAULT_DELIMITER = ", ";
  /**
   * Depth beyond which equals stops inspecting containers and treats them as equal.
   */
  private static final int MAX_DEPTH_FOR_TO_STRING_WHEN_EQUALS = 5;
  /**
   * Cut length, in characters, for the text of objects printed by their own toString.
   */
  private static final int DEFAULT_MAX_LENGTH_FOR_FIELDS_AS_TEXT = 500;

  /**
   * Used only for debug output from equalsIgnoreIdAndVersion and compare.
   */
  private static final Logger log = Logger.getLogger(Utils.class);
}
