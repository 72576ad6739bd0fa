package CyvoVel;

/**
 * Implemented by classes that can evaluate expressions.
 * 表达式求值接口。
 */
public interface ExpressionEvaluator {

    /**
     * 对表达式进行求值。
     *
     * @param value 属性值。
     * @param params 格式化参数数组。
     * @return 求值结果字符串。
     * @throws CatalogException 求值失败时抛出。
     */
    public String evaluate(String value, String[] params) throws CatalogException;

    /**
     * 获取表达式文本。
     *
     * @return 表达式字符串。
     */
    public String getExpression();

}
