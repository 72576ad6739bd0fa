package CyvoVel;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents a single network connection for MLLP, including file reception/sending.
 * 表示一个 MLLP 网络连接，包含文件接收/发送处理。
 */
public class MllpConnection extends TcpConnection {

    /**
     * Defines the path of the output file, or {@code ""}.
     * 输出文件路径，为空表示未设置。
     */
    private String outputFilePath = "";

    /**
     * Defines the stream for output, or {@code null}.
     * 输出流，为 null 表示未设置。
     */
    private OutputStream outputStream = null;

    /**
     * Defines the data found in the output.
     * 输出数据缓冲区，用于暂存接收到的数据。
     */
    private ByteBuffer outputData = new ByteBuffer();
    private MllpComponent component = null;

    /**
     * Defines the output stream for writing files.
     * 用于写入文件的输出流。
     */
    private OutputStream fileOutputStream = null;

    /**
     * The time by which the current reception stream must complete.
     * 当前接收流必须完成的时间（毫秒时间戳）。
     */
    private long deadline = -1;

    /**
     * Defines the number of bytes received so far for the current message.
     * 当前消息已接收的字节数。
     */
    private long bytesReceived = -1;

    /**
     * Current state of the inbound parser.
     * 入站解析器的当前状态。
     */
    private int state = 0;

    /**
     * Defines the name of the input file, or {@code ""}.
     * 输入文件名称，为空表示未设置。
     */
    private String inputFilePath = "";

    /**
     * Defines the stream for input, or {@code null}.
     * 输入流，为 null 表示未设置。
     */
    private InputStream inputStream = null;

    /**
     * Defines the data to send to remote host.
     * 要发送到远程主机的数据。
     */
    private byte[] inputData = MllpConnection.DEFAULT_BYTES;

    /**
     * Indicates whether a commit acknowledgement was received.
     * 是否收到了提交确认。
     */
    private boolean ackReceived = false;

    /**
     * Indicates whether a negative commit acknowledgement was received.
     * 是否收到了提交否定确认。
     */
    private boolean nakReceived = false;

    private ByteBuffer pendingBuffer = new ByteBuffer();

    /**
     * Creates a new object associated with the specified socket.
     * 使用指定的套接字创建一个新的对象。
     *
     * @param component The component managing the socket.
     * @param socket The socket to associate the new object with.
     * @param syncObject Object passed on to the base connection.
     * @param connectionId String passed on to the base connection.
     */
    MllpConnection(MllpComponent component, Socket socket, Object syncObject, String connectionId) {
        super(component, socket, syncObject, connectionId);
        this.component = component;
    }

    /**
     * Sends the data in the input stream or file.
     * 发送输入流或文件中的数据。
     *
     * @throws ComponentException If any error is encountered.
     */
    public void send() {
        if (!isConnected()) {
            throw new ComponentException(1117, "Action impossible while not connected.");
        }
        // The flags are cleared before sending so that an ACK or NAK from an earlier exchange
        // cannot end the version 2 wait loop below.
        nakReceived = false;
        ackReceived = false;
        synchronized (syncLock) {
            // Any partial acknowledgement bytes left from an earlier exchange are discarded, so
            // the parser starts its 4-byte check fresh.
            pendingBuffer.clear();
            component.logInfo(getConnectionId(), "Beginning outgoing data transfer.");
            // The frame is the start block, then the payload, then the end block followed by EOL.
            // The payload source is chosen in priority order: the input stream, then the input
            // file if its path is non-empty, then inputData.
            write(new byte[] { component.getStartBlock() });
            if (getInputStream() != null) {
                component.logVerbose(getConnectionId(), "Sending data from the input stream.");
                writeStream(getInputStream());
            } else if (getInputFilePath().length() > 0) {
                component.logVerbose(getConnectionId(), "Sending data from the input file \"" + getInputFilePath() + "\".");
                writeFile(getInputFilePath());
            } else {
                component.logVerbose(getConnectionId(), "Sending data from InputData (" + inputData.length + " bytes).");
                write(getInputData());
            }
            write(new byte[] { component.getEndBlock(), component.getEndOfLine() });
            if (component.isVersion2()) {
                component.logInfo(getConnectionId(), "MLLP version 2 protocol in use; must wait for a commit acknowledgement.");
                // The loop keeps processing events until the parser sets ackReceived or
                // nakReceived. It exits early only by throwing when the connection drops.
                while (!ackReceived && !nakReceived) {
                    if (!isConnected()) {
                        throw new ComponentException(1120, "Connection dropped by remote host.");
                    }
                    doEvents();
                }
                component.logInfo(getConnectionId(), ackReceived ? "Received a positive commit acknowledgement (ACK)."
                        : "Received a negative commit acknowledgement (NAK).");
                // A NAK is reported to the caller as an exception, so "Sent data successfully" is
                // logged only after an ACK or when version 2 is not in use.
                if (nakReceived) {
                    throw new ComponentException(670,
                            "Negative commit acknowledgement (NAK) received from client.");
                }
            }
            component.logInfo(getConnectionId(), "Sent data successfully.");
        }
    }

    /**
     * Called from the underlying socket when a reception has occurred.
     * 底层套接字接收到数据时调用。
     *
     * @param buffer The buffer with the received data.
     * @param endReached Flag passed on from the underlying socket.
     */
    @Override
    public void onDataIn(byte[] buffer, boolean endReached) {
        synchronized (syncLock) { // 确保数据接收与解析的原子性
            super.onDataIn(buffer, endReached);
            try {
                // The deadline is refreshed on every received chunk, measured in seconds from now.
                // For example, a timeout of 30 sets the deadline 30000 ms ahead.
                if (component.getTimeout() > 0) {
                    setTimeout((long) component.getTimeout());
                }
                parseBlocks(buffer);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Parses blocks within the buffer as received from the client.
     * 解析缓冲区中的 MLLP 块。
     *
     * @param buffer The data received from the client.
     * @throws Exception If an error occurs while receiving the data.
     */
    private void parseBlocks(byte[] buffer) throws Exception {
        int tmp, received;
        byte[] data;
        boolean[] commit;
        component.logVerbose(getConnectionId(), "Receiving " + buffer.length + " bytes of data.");
        int i = 0;
        while (i < buffer.length) {
            // Parser states: 0 waits for the start block, 1 tells a 4-byte ACK/NAK apart from a
            // message, 2 copies content up to the end block, and 3 expects EOL. The state persists
            // between calls, so a frame may span several chunks.
            switch (state) {
                case 0:
                    // waiting for a start block character
                    tmp = indexOfByte(buffer, component.getStartBlock(), i);
                    // This branch covers both leading junk before a start block and a chunk with
                    // no start block at all (tmp < 0). In the latter case the whole rest of the
                    // chunk is reported and dropped.
                    if (tmp != i) {
                        data = tmp < 0 ? StringUtil.subArray(buffer, i, buffer.length - i)
                                : StringUtil.subArray(buffer, i, tmp - i);
                        component.fireError(getConnectionId(), 671,
                                "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: "
                                        + StringUtil.toHex(data) + ").");
                        component.logInfo(getConnectionId(),
                                "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: "
                                        + StringUtil.toHex(data) + ").");
                        if (tmp < 0) {
                            return;
                        }
                    }
                    component.logVerbose(getConnectionId(), "Received a start block character.");
                    bytesReceived = 0;
                    outputData.clear();
                    // i is set to the start block's own position, not past it. State 1 compares 4
                    // bytes beginning with that start block character.
                    i = tmp;
                    state = 1;
                    break;
                case 1:
                    // checks whether the block is an ACK/NAK or the start of a message
                    if (pendingBuffer.length() + buffer.length - i < 4) {
                        pendingBuffer.append(StringUtil.subArray(buffer, i, buffer.length - i));
                        i = buffer.length;
                        break;
                    }
                    if (pendingBuffer.length() > 0) {
                        pendingBuffer.append(StringUtil.subArray(buffer, i, buffer.length - i));
                        // The held bytes and the rest of this chunk are joined into a new buffer,
                        // and i restarts at 0 so the 4-byte compare sees them contiguously.
                        buffer = pendingBuffer.toByteArray();
                        pendingBuffer.clear();
                        i = 0;
                    }
                    data = StringUtil.subArray(buffer, i, 4);
                    if (StringUtil.bytesEqual(data, ackMessage())) {
                        ackReceived = true;
                        state = 0;
                        component.fireAcknowledgement(getConnectionId(), true);
                        i += 4;
                        break;
                    }
                    if (StringUtil.bytesEqual(data, nakMessage())) {
                        nakReceived = true;
                        state = 0;
                        component.fireAcknowledgement(getConnectionId(), false);
                        i += 4;
                        break;
                    }
                    component.fireStartOfData(getConnectionId());
                    if (getOutputStream() == null && getOutputFilePath().length() > 0) {
                        fileOutputStream = new FileOutputStream(getOutputFilePath());
                    }
                    // Only the start block is skipped. The byte after it is the first content byte
                    // and is read in state 2.
                    i++;
                    state = 2;
                    break;
                case 2:
                    // reading message content up to the end block character
                    tmp = indexOfByte(buffer, component.getEndBlock(), i);
                    // If no end block is in this chunk, the rest of the chunk is content.
                    // bytesReceived accumulates across chunks for the whole message.
                    received = tmp < 0 ? buffer.length - i : tmp - i;
                    data = StringUtil.subArray(buffer, i, received);
                    bytesReceived += received;
                    component.logVerbose(getConnectionId(), "Received " + received + " bytes of data.");
                    component.fireDataIn(getConnectionId(), bytesReceived, data);
                    // The second argument is true only when the end block was seen, which lets
                    // writeReceived close the output file.
                    writeReceived(data, tmp >= 0);
                    if (tmp >= 0) {
                        component.logVerbose(getConnectionId(), "Received an end block character.");
                        state = 3;
                    }
                    i = tmp >= 0 ? tmp + 1 : buffer.length;
                    break;
                case 3:
                    // expecting the EOL character after the end block character
                    commit = new boolean[] { true };
                    // When the byte is not EOL, i is not advanced. That byte is then examined
                    // again in state 0 as possible junk or a new start block, and commit starts as
                    // false.
                    if (buffer[i] != component.getEndOfLine()) {
                        component.fireError(getConnectionId(), 671,
                                "An EOL character was not received immediately after the end block character.");
                        component.logInfo(getConnectionId(),
                                "An EOL character was not received immediately after the end block character.");
                        commit[0] = false;
                    } else {
                        component.logVerbose(getConnectionId(), "Received an EOL character.");
                        i++;
                    }
                    component.fireEndOfData(getConnectionId());
                    if (component.isVersion2()) {
                        // The listener may change commit[0] before the ACK or NAK is chosen.
                        component.fireReadyToCommit(getConnectionId(), commit);
                        if (commit[0]) {
                            component.logInfo(getConnectionId(),
                                    "MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
                            sendBytes(ackMessage());
                        } else {
                            component.logInfo(getConnectionId(),
                                    "MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
                            sendBytes(nakMessage());
                        }
                    }
                    component.logInfo(getConnectionId(), "Received data successfully.");
                    state = 0;
                    break;

            }
        }
        // The deadline is cleared only when the chunk ends between messages. A partly received
        // frame keeps its deadline.
        if(state == 0)
            deadline = -1;
    }

    /**
     * Write data received to the appropriate output.
     * 将接收到的数据写入相应的输出。
     *
     * @param data The data to write to the output.
     * @param completed {@code true} if no more data is expected for this output, otherwise {@code false}.
     * @throws Exception If an error is encountered.
     */
    private void writeReceived(byte[] data, boolean completed) throws Exception {
        // When an output stream is set, it takes precedence, and no file is opened in state 1
        // even if a path was also set.
        if (getOutputStream() != null) {
            component.logInfo(getConnectionId(), "Writing received data to the output stream.");
            getOutputStream().write(data);
        } else if (fileOutputStream != null) {
            try {
                try {
                    component.logInfo(getConnectionId(), "Writing received data to the output file \"" + getOutputFilePath() + "\").");
                    fileOutputStream.write(data);
                } catch (Exception ex) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception eo) {
                        // ignored
                    } finally {
                        fileOutputStream = null;
                    }
                    throw ex;
                }
            } finally {
                // The file is closed only after the chunk that holds the end block. Until then it
                // stays open across chunks.
                if (completed && fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception eo) {
                        // ignored
                    } finally {
                        fileOutputStream = null;
                    }
                }
            }
        } else {
            component.logInfo(getConnectionId(), "Writing received data to OutputData.");
            outputData.append(data);
        }
    }

    /**
     * Resets the state of the connection for inbound MLLP processing.
     * 重置用于入站 MLLP 处理的连接状态。
     */
    public void reset() {
        deadline = -1;
        bytesReceived = -1;
        state = 0;
    }

    /**
     * Callback invoked when the underlying connection is closed.
     * 当底层连接关闭时的回调。
     *
     * @param type Code passed on from the underlying connection.
     * @param status Text passed on from the underlying connection.
     */
    @Override
    public void onDisconnected(int type, String status) {
        super.onDisconnected(type, status);
        // Only a disconnect in the middle of a message (state not 0) counts as an interruption of
        // the file output.
        if (state != 0) {
            if (fileOutputStream != null) {
                component.fireError(getConnectionId(), 672,
                        "A network interruption forced the closure of the file stream.");
                try {
                    fileOutputStream.close();
                } catch (Exception eo) {
                    // ignored
                } finally {
                    fileOutputStream = null;
                }
            }
        }
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public byte[] getOutputData() {
        return outputData.toByteArray();
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public byte[] getInputData() {
        return inputData;
    }

    public void setInputData(byte[] inputData) {
        this.inputData = inputData;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setTimeout(long timeout) {
        // timeout is in seconds, and the deadline is an absolute millisecond time.
        this.deadline = System.currentTimeMillis() + timeout * 1000;
    }

    private int indexOfByte(byte[] source, byte toFind, int pos) {
        // This returns -1 for a null or empty source or a start position at or past the end, which
        // callers treat as "not found".
        if (source == null || source.length == 0 || pos >= source.length) {
            return -1;
        }
        for (int i = pos; i < source.length; i++) {
            if (source[i] == toFind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the positive commit acknowledgement block according to the MLLP version 2 specification.
     * 获取根据 MLLP 版本 2 规范的提交确认块。
     *
     * @return The positive commit acknowledgement block.
     */
    private byte[] ackMessage() {
        // This is 4 bytes long, matching the fixed 4-byte comparison in parser state 1.
        return new byte[] { component.getStartBlock(), component.getAckChar(), component.getEndBlock(), component.getEndOfLine() };
    }

    /**
     * Gets the negative commit acknowledgement block according to the MLLP version 2 specification.
     * 获取根据 MLLP 版本 2 规范的否定提交确认块。
     *
     * @return The negative commit acknowledgement block.
     */
    private byte[] nakMessage() {
        return new byte[] { component.getStartBlock(), component.getNakChar(), component.getEndBlock(), component.getEndOfLine() };
    }

}
