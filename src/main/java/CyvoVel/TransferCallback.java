package CyvoVel;

/**
 * Callback interface for received data and errors.
 * 数据与错误回调接口。
 */
public interface TransferCallback {

    /**
     * Callback used to pass a block of data.
     * @param data The data.
     * @param text Text accompanying the data.
     * @param code Code accompanying the data.
     */
    public void received(byte[] data, String text, int code);

    /**
     * Callback used to submit an error.
     * @param code Error code.
     * @param message Error message.
     */
    public void error(int code, String message);

}
