/*
 * Buffers bytes either in memory or, when a temp directory is given, in a temporary file created
 * on first use, keeping a running byte count and CRC32 of everything written. The cached streams
 * from openInputStream and openOutputStream are built around this buffer. One readPosition drives
 * reading; in file mode a read at position zero seeks to the start, after which reads continue
 * from the file pointer that writes also move. rewind restarts reading and keeps the data, while
 * reset closes and deletes the file and clears memory.
 */
package CyvoVel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * <p>一時ファイルの書き込み、読み取りを扱います。</p>
 */
class TempFileBuffer implements DataBuffer, StreamProvider {
	/**
	 * ダイジェストクラス。
	 */
	private java.util.zip.CRC32 digest = new java.util.zip.CRC32();

	/**
	 * サイズ。
	 */
	private long size = 0;

	/**
	 * 読み取り時のポジション。
	 */
	private long readPosition = 0;

	/**
	 * メモリバッファー。
	 */
	private ByteBuffer memoryBuffer = null;

	private RandomAccessFile tempStream = null;

	private File tempFile = null;

	/**
	 * Zero means unset, and getSize then reports the written byte count instead.
	 */
	private long fixedSize;

	private File tempDir = null;

	private boolean useTempFile = false;

	private DelegatingInputStream inputStream = null;

	private DelegatingOutputStream outputStream = null;

	/**
	 * コンストラクター。
	 * @param tempDir テンポラリーとして使用するディレクトリ
	 */
	public TempFileBuffer(final String tempDir) {
		// A null or empty directory selects memory mode; otherwise the file is not created until
		// the first read or write.
		if (tempDir == null || tempDir.length() <= 0) {
			memoryBuffer = new ByteBuffer();
			useTempFile = false;
		} else {
			this.tempDir = new File(tempDir);
			useTempFile = true;
		}
	}

	/**
	 * テンポラリーファイル用のストリームを必要に応じて作成して返す。
	 * @return tempStream tempStream
	 */
	public RandomAccessFile getTempStream() {
		// In memory mode this returns null.
		if (useTempFile && tempStream == null) {
			tempStream = createTempStream(tempDir);
		}
		return tempStream;
	}

	/**
	 * <p>テンポラリーファイル用のストリーム。</p>
	 * @param tempDir テンポラリーディレクトリ
	 * @return RandomAccessFile
	 * @throws As4Exception As4Exception
	 */
	private RandomAccessFile createTempStream(final File tempDir) throws As4Exception {
		try {
			// The file stays in tempDir until reset deletes it.
			tempFile = File.createTempFile("sevenzTemp", "tmpfile", tempDir);
			return new RandomAccessFile(tempFile, "rw");
		} catch (IOException e) {
			throw new As4Exception(e);
		}
	}


	@Override
	public int read(final byte[] b, final int off, final int len) throws As4Exception {
		long rest = -1;
		if (useTempFile) {
			try {
				// After writing 10 bytes the file pointer sits at 10, so the first read seeks back
				// to 0 to start at the data.
				if (readPosition <= 0) {
					getTempStream().seek(0);
				}
				rest = getTempStream().read(b, off, len);
			} catch (IOException e) {
				throw new As4Exception(e);
			}
		} else {
			// E.g. 10 bytes held, readPosition 8, len 5: rest is 2, bytes 8 and 9 are copied and
			// readPosition becomes 10; the next call finds nothing available and returns -1.
			long available = memoryBuffer.length() - readPosition;
			if (available > 0) {
				rest = Math.min(available, len);
				if (rest > 0) {
					byte[] tmp = memoryBuffer.slice((int) readPosition, (int) (readPosition + rest));
					for (int i = 0; i < rest; ++i) {
						b[off + i] = tmp[i];
					}
				}
			}
		}
		if (rest > 0) {
			readPosition += rest;
		}
		return (int) rest;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) {
		if (useTempFile) {
			try {
				getTempStream().write(b, off, len);
			} catch (IOException e) {
				throw new As4Exception(e);
			}
		} else {
			try {
				// The third argument is an end index, off + len, not a length; any failure is
				// reported as error 153 asking for TempPath.
				memoryBuffer.append(b, off, off + len);
			} catch (Exception e) {
				throw new As4Exception(153, "Out of memory, please set TempPath config.");
			}
		}
		// Size and checksum are updated only after the write succeeded.
		size += len;
		digest.update(b, off, len);
	}

	int readByte() throws As4Exception {
		int rc = -1;
		if (useTempFile) {
			try {
				if (readPosition <= 0) {
					getTempStream().seek(0);
				}
				rc = getTempStream().read();
			} catch (IOException e) {
				throw new As4Exception(e);
			}
		} else {
			if (readPosition >= 0 && readPosition < memoryBuffer.length()) {
				// Masking with 0xFF gives 0 to 255, so a stored byte of -1 is not mistaken for end
				// of data.
				rc = memoryBuffer.byteAt((int) readPosition) & 0xFF;
			} else {
				rc = -1;
			}
		}
		if (rc > -1) {
			readPosition += 1;
		}

		return rc;
	}

	void writeByte(final int b) throws As4Exception {
		if (useTempFile) {
			try {
				getTempStream().write(b);
			} catch (IOException e) {
				throw new As4Exception(e);
			}
		} else {
			memoryBuffer.appendByte((byte) b);
		}
		size++;
		digest.update(b);
	}

	@Override
	public long getWrittenSize() {
		return size;
	}

	@Override
	public int getChecksum() {
		// CRC32 yields an unsigned 32-bit value in a long; the cast keeps its bits, so the result
		// can be negative.
		return (int) digest.getValue();
	}

	/**
	 * <p>バッファーをリセットする。
	 * テンポラリーファイルを使用する場合はファイルをClose、削除する。</p>
	 */
	public void reset() throws As4Exception {
		// Size and checksum are not cleared, so getWrittenSize and getChecksum keep counting
		// across a reset; the next file-mode write creates a new temp file.
		if (tempStream != null) {
			try {
				tempStream.close();
				tempStream = null;
				tempFile.delete();
				tempFile = null;
			} catch (IOException e) {
				throw new As4Exception(e);
			}
		}
		if (memoryBuffer != null) {
			memoryBuffer.clear();
		}
		readPosition = 0;
	}


	/**
	 * <p>設定されたサイズを返す。未設定の場合は書き込まれたサイズを返す。</p>
	 * @return ファイルサイズ
	 */
	@Override
	public long getSize() {
		if (fixedSize > 0) {
			return fixedSize;
		}
		return size;
	}

	@Override
	public void setSize(long size) {
		this.fixedSize = size;
	}

	/**
	 * <p>バッファーの内容を取得する。
	 * 現状テンポラリーを使用している場合の内容の取得には対応していない。</p>
	 * @return memoryBuffer メモリーバッファー
	 * @throws As4Exception テンポラリーを使用している場合に発生
	 */
	public byte[] getBuffer() throws As4Exception {
		if (useTempFile) {
			throw new As4Exception("Not to support get buffer when it uses temp file.");
		}
		return memoryBuffer.toByteArray();
	}
	/**
	 * <p>メモリーバッファーを取得する。</p>
	 * @return memoryBuffer
	 */
	public byte[] getMemoryBuffer() {
		if (memoryBuffer != null) {
			return memoryBuffer.getArray();
		}
		return null;
	}

	/**
	 * <p>バッファーからInputStreamを開く。</p>
	 * @return InputStream InputStream
	 */
	@Override
	public InputStream openInputStream() {
		// The same stream instance is returned on every call.
		if (inputStream == null) {
			inputStream = new DelegatingInputStream(this);
		}
		return inputStream;
	}

	/**
	 * <p>バッファーへ書き込むOutputStreamを開く。</p>
	 * @return OutputStream OutputStream
	 */
	@Override
	public OutputStream openOutputStream() {
		if (outputStream == null) {
			outputStream = new DelegatingOutputStream(this);
		}

		return outputStream;
	}

	@Override
	public void flush() {
	}

	// ---- AS4 payloads ----

	/** The next read starts again at the beginning of the data. */
	void rewind() {
		// In file mode the next read seeks back to the start because readPosition is zero.
		readPosition = 0;
	}
}
