package CyvoVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The functions and virtual columns a query can name, found by name ignoring case; each is known
 * under the name it gives itself. Scalar functions are evaluated per row, date ranges are compared
 * with dates, window functions group rows, and mappings rewrite a call of another dialect first.
 */
public final class FunctionRegistry {
  private static final Map<String, Supplier<ScalarFunction>> SCALARS = new HashMap<String, Supplier<ScalarFunction>>();
  private static final Map<String, Function<EvaluationContext, DateRangeFunction>> RANGES =
    new HashMap<String, Function<EvaluationContext, DateRangeFunction>>();
  private static final Map<String, WindowFactory> WINDOWS = new HashMap<String, WindowFactory>();
  private static final Map<String, BiFunction<TableReference, RowProvider, VirtualColumn>> VIRTUAL_COLUMNS =
    new HashMap<String, BiFunction<TableReference, RowProvider, VirtualColumn>>();
  private static final List<FunctionMapping> MAPPINGS = new ArrayList<FunctionMapping>();

  private interface WindowFactory {
    WindowFunctionBase create(FunctionCall call, EvaluationContext context) throws Exception;
  }

  static {
    // Each function is made once here just to read its name. A later entry with the same
    // upper-case name replaces the earlier one.
    scalar(Atan2Function::new);
    scalar(CharIndexFunction::new);
    scalar(DayOfWeekFunction::new);
    scalar(DayOfYearFunction::new);
    scalar(NcharFunction::new);
    scalar(ReplicateFunction::new);
    range(ThisYearRange::new);
    range(NextQuartersFunction::new);
    // Registered under a literal name, not the name the function gives itself.
    WINDOWS.put("HOPPINGWINDOW", HoppingWindowFunction::new);
    // The column is built with nulls only to read its name.
    VIRTUAL_COLUMNS.put(new RowNumberColumn(null, null).getName().toUpperCase(), RowNumberColumn::new);
    MAPPINGS.add(new RepeatFunction());
  }

  private FunctionRegistry() {
  }

  private static void scalar(Supplier<ScalarFunction> function) {
    SCALARS.put(function.get().getName().toUpperCase(), function);
  }

  private static void range(Function<EvaluationContext, DateRangeFunction> range) {
    // The range is made with a null context just to read its name, so its constructor must accept
    // null.
    RANGES.put(range.apply(null).getName().toUpperCase(), range);
  }

  private static String key(String name) {
    // A null name becomes "", so lookups do not throw NullPointerException here.
    return name == null ? "" : name.toUpperCase();
  }

  private static CatalogException unknown(String name) {
    return new CatalogException("FunctionNotSupported", "The function '" + name + "' is not supported.");
  }

  /** The scalar function of that name; an unknown name fails. */
  public static ScalarFunction lookup(String name) throws CatalogException {
    Supplier<ScalarFunction> function = SCALARS.get(key(name));
    if (function == null) {
      throw unknown(name);
    }
    // The supplier makes a new instance on each lookup, so callers never share one.
    return function.get();
  }

  /** The date range of that name, or null when it is none. */
  public static DateRangeFunction findRange(String name, EvaluationContext context) {
    Function<EvaluationContext, DateRangeFunction> range = RANGES.get(key(name));
    return range == null ? null : range.apply(context);
  }

  /** The window function the call names, set up with its arguments; an unknown name fails. */
  public static WindowFunctionBase createWindow(FunctionCall call, EvaluationContext context) throws CatalogException {
    WindowFactory window = WINDOWS.get(key(call.getName()));
    if (window == null) {
      throw unknown(call.getName());
    }
    try {
      return window.create(call, context);
    } catch (CatalogException e) {
      throw e;
    } catch (Exception e) {
      throw new CatalogException("FunctionArguments", e.getMessage(), e);
    }
  }

  /** The virtual column of that name for the table, or null when it is none. */
  public static VirtualColumn findVirtualColumn(String name, TableReference table) {
    BiFunction<TableReference, RowProvider, VirtualColumn> column = VIRTUAL_COLUMNS.get(key(name));
    // The column is made with no row provider.
    return column == null ? null : column.apply(table, null);
  }

  /** The call as the first mapping that takes it rewrites it, or the call itself. */
  public static SqlNode translate(FunctionCall call) throws CatalogException {
    // List order decides which mapping wins; only the first that accepts is used.
    for (FunctionMapping mapping : MAPPINGS) {
      if (mapping.canTranslate(call)) {
        try {
          return mapping.translate(call);
        } catch (CatalogException e) {
          throw e;
        } catch (Exception e) {
          throw new CatalogException("FunctionMapping", e.getMessage(), e);
        }
      }
    }
    // With no mapping accepting it, the same call object is returned unrewritten.
    return call;
  }
}
