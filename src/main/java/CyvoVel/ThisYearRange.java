package CyvoVel;

/**
 * Represents the date-time range of the current year.
 * 扩展{@link DateRangeFunction}，用于生成当年时间范围。
 */
class ThisYearRange extends DateRangeFunction {

    /**
     * 构造方法，调用父类初始化上下文。
     */
    public ThisYearRange(EvaluationContext context) {
        super(context);
    }

    /**
     * Returns the name of this range.
     * 返回该范围的名称。
     * 
     * @return The name of this range.
     */
    @Override
    public String getName() {
        return "THIS_YEAR";
    }

    /**
     * Gets the range start value: January 1st of the current year.
     * 获取范围起始值。
     * 
     * @return The range start value.
     */
    @Override
    public LiteralValue getStart() {
        // The start is midnight on January 1st of the current year. Together with getEnd this
        // forms a half-open range: for year Y it runs from Y-01-01 00:00:00 up to, but not
        // including, (Y+1)-01-01 00:00:00.
        final CalendarDate now = new CalendarDate();
        final CalendarDate firstdate = new CalendarDate(now.getYear(), 1, 1, 0, 0, 0);
        return new LiteralValue(ValueType.DATETIME, context.getDateFormat().format(firstdate));
    }

    /**
     * Returns the range end value: January 1st of the next year.
     * 返回范围结束值。
     * 
     * @return The range end value.
     */
    @Override
    public LiteralValue getEnd() {
        final CalendarDate now = new CalendarDate();
        // Adding one year before taking the year gives the next year's January 1st. The end value
        // is the first instant that lies outside the range.
        now.addYears(1);
        final CalendarDate firstdate = new CalendarDate(now.getYear(), 1, 1, 0, 0, 0);
        return new LiteralValue(ValueType.DATETIME, context.getDateFormat().format(firstdate));
    }

}
