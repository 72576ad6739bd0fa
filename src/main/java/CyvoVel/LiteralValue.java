package CyvoVel;

/**
 * A value written in a statement: a string, a number, TRUE/FALSE, a date or time, or NULL.
 */
public class LiteralValue extends QueryNode implements Criteria {
  private final Value2 value;

  public LiteralValue(ValueType type, Object value) {
    this.value = new Value2(type, value);
  }

  public Value2 getValue() {
    return value;
  }

  @Override
  public String toSql() {
    Value2 v = getValue();
    switch (v.getType()) {
      case NULL:
        return "NULL";
      case STRING:
        // Each quote is doubled, so it's becomes 'it''s'.
        return "'" + v.asString("").replace("'", "''") + "'";
      case DATETIME:
        String text = v.asString("");
        // No dash gives a time {t}, a dash without a colon gives a date {d}, and both give a
        // timestamp {ts}.
        String kind = text.indexOf('-') < 0 ? "t" : text.indexOf(':') < 0 ? "d" : "ts";
        return "{" + kind + " '" + text + "'}";
      case BOOLEAN:
        // Upper-cased, so true is written as TRUE.
        return v.asString("").toUpperCase();
      default:
        return v.asString("");
    }
  }
}
