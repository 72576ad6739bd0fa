package CyvoVel;

/**
 * Holds two result arrays.
 * 保存两个结果数组。
 */
public class ResultBundle {

    /**
     * First result array.
     * 第一个结果数组。
     */
    private final PrimaryEntry[] first;

    /**
     * Second result array.
     * 第二个结果数组。
     */
    private final SecondaryEntry[] second;

    /**
     * Constructs a new instance.
     * 构造函数，初始化结果数组。
     *
     * @param first The first result array.
     *              第一个结果数组。
     * @param second The second result array.
     *               第二个结果数组。
     */
    public ResultBundle(PrimaryEntry[] first, SecondaryEntry[] second) {
        // The arrays are stored as given, without a copy. Later changes to their elements by the
        // caller show through the getters.
        this.first = first;
        this.second = second;
    }

    /**
     * Gets the first result array.
     * 获取第一个结果数组。
     *
     * @return The first result array.
     * @throws Exception Declared for callers.
     */
    public PrimaryEntry[] getFirstArray() throws Exception {
        // This returns the stored array itself, not a copy. The declared Exception is never thrown
        // by the shown body.
        return first;
    }

    /**
     * Gets the second result array.
     * 获取第二个结果数组。
     *
     * @return The second result array.
     * @throws Exception Declared for callers.
     */
    public SecondaryEntry[] getSecondArray() throws Exception {
        return second;
    }

}
