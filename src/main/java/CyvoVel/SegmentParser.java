package CyvoVel;

/**
 * Reads the text of one EDI segment into a SegmentRecord: the tag up to the first element
 * separator, then elements split at the element separator, repeats at the repetition separator
 * and components at the component separator. A release character takes the next character as
 * data; the segment terminator (or, when there is none, a line break) ends the segment. Elements
 * and components are named from the segment's definition, or from the tag and their positions
 * ("N101"; components of "DTM01": "DTM0101").
 */
public class SegmentParser {

  private final EdiDelimiters delimiters = new EdiDelimiters();
  private CompositeNode schema;
  private SegmentRecord segment;
  private CompositeRecord composite;
  private StringBuilder item;
  private StringBuilder text;
  private boolean inComponents;
  private boolean released;
  private boolean ended;

  public SegmentParser() {
    reset();
  }

  /** Forgets the delimiters and the definition as well as the segment. */
  public void clear() {
    // Copying fresh delimiters keeps this parser's own delimiter object, and with it the link to
    // its fields.
    delimiters.copyFrom(new EdiDelimiters());
    schema = null;
    reset();
  }

  /** Starts a new segment, keeping the delimiters and the definition. */
  public void reset() {
    segment = null;
    composite = null;
    item = new StringBuilder();
    text = new StringBuilder();
    inComponents = false;
    released = false;
    ended = false;
  }

  public void setDelimiters(EdiDelimiters delimiters) {
    this.delimiters.copyFrom(delimiters);
  }

  /** The definition of the segment to read, or null. */
  public void setSchema(CompositeNode schema) {
    this.schema = schema;
  }

  /**
   * Reads text of the segment; it may come in more than one call. Text after the terminator is
   * left alone. The source is where the text comes from; the parser takes nothing else from it.
   */
  public void parse(InputSource source, String input) {
    char element = delimiters.getElementSeparator();
    char component = delimiters.getComponentSeparator();
    char repetition = delimiters.getRepetitionSeparator();
    char terminator = delimiters.getSegmentTerminator();
    char release = delimiters.getReleaseChar();
    // Once the terminator has been seen, later calls read nothing until reset.
    for (int i = 0; i < input.length() && !ended; i++) {
      char c = input.charAt(i);
      if (released) {
        item.append(c);
        released = false;
      } else if (c == release && release != 0) {
        released = true;
      } else if (terminator == 0 ? c == '\r' || c == '\n' : c == terminator) {
        endItem();
        ended = true;
        break;
      } else if (c == element) {
        endItem();
        composite = new CompositeRecord();
        segment.addComposite(composite);
      } else if (c == repetition && repetition != 0 && composite != null) {
        endItem();
        composite.addRepeat();
      } else if (c == component && component != 0 && composite != null) {
        // The text read so far becomes a component; inComponents makes endItem add the last piece
        // as a component too, so "DTM*A:B" gives components A and B.
        composite.addComponent(newComponent());
        inComponents = true;
      } else {
        item.append(c);
      }
      text.append(c);
    }
  }

  /** Ends the segment, naming its elements. */
  public void finish() {
    // The check keeps an item that a terminator already ended from being added a second time.
    if (!ended) {
      endItem();
      ended = true;
    }
    segment.setSegmentText(text.toString());
    // This must come before the loop, because the loop reads each element's definition from
    // getSchema.
    segment.setSchema(schema);
    for (int i = 0; i < segment.getAllCompositeCount(); i++) {
      CompositeRecord element = segment.getComposite(i);
      SchemaType field = element.getSchema();
      element.setName(field != null ? field.getName() : segment.elementName(i));
      for (int r = 0; r < element.getAllRepeatCount(); r++) {
        // Components are named separately for each repeat; after the loop the element is set back
        // to its first repeat.
        element.setRepeat(r);
        // A composite by definition holds its only component as a value when no separator came.
        if (field != null && field.isComposite() && element.getAllComponentCount() == 0
            && element.getValue().length() > 0) {
          ElementRecord only = new ElementRecord();
          only.setValue(element.getValue());
          element.addComponent(only);
          element.setValue("");
        }
        for (int k = 0; k < element.getAllComponentCount(); k++) {
          SchemaType sub = field instanceof ComplexSchemaType ? ((ComplexSchemaType) field).getField(k) : null;
          ElementRecord part = element.getComponent(k);
          part.setSchema(sub);
          // For example, DTM01 gives DTM0101 up to DTM0109, then DTM0110.
          part.setName(sub != null ? sub.getName() : element.getName() + (k < 9 ? "0" : "") + (k + 1));
        }
      }
      element.setRepeat(0);
    }
  }

  /** The segment read. */
  public SegmentRecord getInterchange() {
    return segment;
  }

  private ElementRecord newComponent() {
    ElementRecord part = new ElementRecord();
    part.setValue(item.toString());
    item.setLength(0);
    return part;
  }

  private void endItem() {
    if (segment == null) {
      segment = new SegmentRecord();
      segment.setTag(item.toString());
    } else if (inComponents) {
      composite.addComponent(newComponent());
    } else if (composite != null) {
      composite.setValue(item.toString());
    }
    item.setLength(0);
    inComponents = false;
  }
}
