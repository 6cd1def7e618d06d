package m.client.android.library.core.common;

import java.io.Serializable;

import m.client.android.library.core.utils.ByteUtils;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONObject;

/**
 * 데이터(문자열, 숫자)을 쉽게 처리하기 위한 클래스입니다.
 * 
 */
public class DataHandler implements Cloneable, Serializable {
	private static final long serialVersionUID = -940833727168119141L;

	/** 링 버퍼 왼쪽 */
	public static final short DIRECTION_LEFT = 0;
	/** 링 버퍼 오른쪽 */
	public static final short DIRECTION_RIGHT = 1;

	/** 어떤 상태도 아닌 기본 */
	public static final short STATE_HEAD = 0;
	/** HEAD-BODY-TAIL 형태로 사용 중 Body */
	public static final short STATE_BODY = 1;
	/** HEAD-BODY-TAIL 형태로 사용 중 Tail */
	public static final short STATE_TAIL = 2;
	/** 전체 버퍼 */
	public static final short STATE_ALL = 3;

	/** 바이너리 */
	public static final short DATA_TYPE_BIN = 0;
	/** JSON */
	public static final short DATA_TYPE_JSON = 1;

	/**
	 * This is the default fill byte for fixed-width strings. 0x20 is the ASCII space.
	 */
	public static final byte PADDIDING = (byte) 0x20;

	/**
	 * Every string method that takes no encoding uses this value. The constructors that take an
	 * encoding replace it.
	 */
	private String DEFAULT_ENCODING = "UTF-8";

	private IoBuffer data = null;
	/**
	 * This class only stores and returns state; it never reads the value itself.
	 */
	private int state = STATE_HEAD;

	private byte padding = PADDIDING;

	/**
	 * 버퍼를 초기화 합니다.
	 * 
	 * @param size
	 */
	public DataHandler(int size) {
		// When size is 0 or less no buffer is allocated and data stays null, so later puts and
		// gets fail until setBytes is given a non-empty array.
		if (size > 0)
			data = IoBuffer.allocate(size);
	}

	/**
	 * 버퍼를 초기화 합니다.
	 * 
	 * @param size
	 *            버퍼 크기
	 * @param encoding
	 *            인코딩방식
	 */
    public DataHandler(int size, String encoding) {
        if (size > 0)
            data = IoBuffer.allocate(size);
        this.DEFAULT_ENCODING = encoding;
    }
    
	/**
	 * 문자열로 바로 버퍼 생성
	 * @param str
	 */
	public DataHandler(String str) {
		// 인코딩을 처리해야 합니다.
		int size = str.getBytes().length;
		if (size > 0)
			data = IoBuffer.allocate(size);

		// The size comes from the platform default charset, which setString(str) also uses, so the
		// bytes fill the buffer exactly. After the put, position equals the length, so call
		// rewind() before reading.
		setString(str);
	}

	/**
	 * 문자열로 바로 버퍼 생성
	 * @param str
	 * @param encoding
	 */
	public DataHandler(String str, String encoding) {
		try {
			// The size is computed with the same encoding setString uses below, so the buffer fits
			// exactly. An unsupported encoding is only logged and leaves data null.
			int size = str.getBytes(encoding).length;
			if (size > 0)
				data = IoBuffer.allocate(size);

			setString(str, encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
	
	/**
	 * JSONObject 바로 버퍼 생성
	 * @param json
	 */
	public DataHandler(JSONObject json) {
		int size = json.toString().getBytes().length;
		if (size > 0)
			data = IoBuffer.allocate(size);

		setString(json.toString());
	}

	/**
	 * JSONObject로 바로 버퍼생성
	 * @param json
	 * @param encoding
	 */
	public DataHandler(JSONObject json, String encoding) {
		try {
			int size = json.toString().getBytes(encoding).length;
			if (size > 0)
				data = IoBuffer.allocate(size);

			setString(json.toString(), encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
	
	/**
	 * 바이트 배열로 바로 버퍼 생성
	 * @param b
	 */
	public DataHandler(byte[] b) {
		int size = b.length;
		if (size > 0)
			data = IoBuffer.allocate(size);

		setBytes(b);
	}

	
	/**
	 * 처리할 바이트 배열을 설정합니다.
	 * @param b
	 */
	public void setBytes(byte[] b) {
		// This replaces the buffer with a new one of exactly b.length bytes. An empty array leaves
		// the current buffer untouched. Afterwards position is at the end, so rewind before
		// reading.
		int size = b.length;
		if (size > 0) {
			if (data != null)
				data = null;
			data = IoBuffer.allocate(size);
			data.put(b);
		}
	}
	
	/**
	 * 버퍼에 1바이트를 넣습니다.
	 * @param b
	 */
	public void putByte(byte b) {
		// The buffer keeps the capacity it was given at allocation. This class never grows it, so
		// every write must fit in the remaining space.
		data.put(b);
	}

	/**
	 * 버퍼에 바이트렬을 넣습니다.
	 * 
	 * @param b
	 */
	public void putBytes(byte[] b) {
		data.put(b);
	}

	/**
	 * 버퍼에 지정한 크기 만큼의 바이트렬을 넣습니다.
	 * 
	 * @param bss
	 *            넣을 바이트렬
	 * @param off
	 *            넣을 offset시작값
	 * @param len
	 *            넣을 길이
	 */
	public void putBytes(byte[] bss, int off, int len) {
		data.put(bss, off, len);
	}

	/**
	 * 바이트렬을 추출합니다. 처리 후 버퍼의 포지션 값은 +1 증가됩니다
	 * 
	 * @return
	 */
	public byte getByte() {
		// Returns 0 at the end of the data, which looks the same as a stored zero byte. Check
		// hasRemaining() when the difference matters.
		if (data.hasRemaining()) {
			return data.get();
		} else {
			return 0;
		}
	}

	/**
	 * 지정된 크기만큼 추출합니다. 처리 후 버퍼의 포지션 값은 len 만큼 증가됩니다.
	 * 
	 * @param len
	 * @return
	 */
	public byte[] getBytes(int len) {
		byte[] b = new byte[Math.min(len, data.remaining())];
		if (data.hasRemaining()) {
			data.get(b);
			return b;
		} else {
			return null;
		}
	}

	/**
	 * 버퍼에 있는 바이트를 모두 추출합니다.
	 * 
	 * @return
	 */
	public byte[] array() {
		// Returns the whole backing array, ignoring the current position and limit.
		return data.array();
	}

	/**
	 * 버퍼에 있는 바이트에서 지정된 크기만큼 추출합니다.
	 * 
	 * @param off
	 *            추출할 offset시작값
	 * @param len
	 *            추출할 길이
	 * @return
	 */
	public byte[] getSubBytes(int off, int len) {
		byte[] b = new byte[len];
		// off indexes the backing array directly, independent of the current position.
		System.arraycopy(data.array(), off, b, 0, len);
		return b;
	}

	/**
	 * 버퍼에 넣는다
	 * @param n
	 */
	public void putShort(short n) {
		data.putShort(n);
	}

	/**
	 * 버퍼에서 뺌
	 * @return
	 */
	public short getShort() {
		return data.getShort();
	}

	/**
	 * 버퍼에 넣는다
	 * @param n
	 */
	public void putInt(int n) {
		data.putInt(n);
	}

	/**
	 * 버퍼에서 뺌
	 * @return
	 */
	public int getInt() {
		return data.getInt();
	}

	/**
	 * 버퍼에 int 값을 상위 바이트부터 넣습니다.
	 * @param n
	 */
	public void putIntB(int n) {
		// This writes big-endian byte by byte, whatever order the buffer is set to. For example,
		// 0x01020304 is written as 01 02 03 04.
		data.put((byte) ((n & 0xff000000) >> 24));
		data.put((byte) ((n & 0x00ff0000) >> 16));
		data.put((byte) ((n & 0x0000ff00) >> 8));
		data.put((byte) (n & 0x000000ff));
	}

	/**
	 * 버퍼에서 상위 바이트부터 읽어 int 값을 뺍니다.
	 * @return
	 */
	public int getIntB() {
		// Java evaluates left to right, so the first byte read becomes the high byte. The 0xFF
		// masks stop sign extension: bytes FF 00 00 01 give 0xFF000001, which is -16777215.
		return ((data.get() & 0xFF) << 24) + ((data.get() & 0xFF) << 16) + ((data.get() & 0xFF) << 8) + (data.get() & 0xFF);
	}

	/**
	 * 버퍼에 8바이트 long 값을 하위 바이트부터 넣습니다.
	 * @param value
	 */
	public void addLong(long value) {
				
        // This writes little-endian whatever order the buffer is set to. For example, 0x0102 is
        // written as 02 01 00 00 00 00 00 00. The long masks are needed to keep the upper four
        // bytes.
        data.put((byte)(0xFFL & (value)));
        data.put((byte)((0xFF00L & (value)) >> 8));
        data.put((byte)((0xFF0000L & (value)) >> 16));
        data.put((byte)((0xFF000000L & (value)) >> 24));
        data.put((byte)((0xFF00000000L & (value)) >> 32));
        data.put((byte)((0xFF0000000000L & (value)) >> 40));
        data.put((byte)((0xFF000000000000L & (value)) >> 48));
        data.put((byte)((0xFF00000000000000L & (value)) >> 56));
		
	}
	
	// 버퍼에서 하위 바이트부터 읽어 64비트 값을 뺍니다.
	public long getLong(){
		// Masking with 0xFFL widens each byte to long before the shift. With an int mask, shifts
		// of 32 or more would wrap. This reads back exactly what addLong writes.
		long value = (data.get() & 0xFFL);
		value += ((data.get() & 0xFFL)  << 8);
		value += ((data.get() & 0xFFL)  << 16);
		value += ((data.get() & 0xFFL)  << 24);
		value += ((data.get() & 0xFFL)  << 32);
		value += ((data.get() & 0xFFL)  << 40);
		value += ((data.get() & 0xFFL)  << 48);
		value += ((data.get() & 0xFFL)  << 56);

		return (value);
	}

	/**
	 * 스트링을 버퍼에 넣기전에 사용되는 Padding값을 설정한다.<br/>
	 * 이후에 생성되는 문자열에 대해서 적용된다.
	 * @param b
	 */
	public void setPadding(byte b) {
		// Affects only putString calls made after this; bytes already in the buffer keep their old
		// padding.
		padding = b;
	}
	
	/**
	 * 현재 설정된 Padding값 가져옴
	 * @return
	 */
	public byte getPadding() {
		return padding;
	}


	/**
	 * 문자열을 입력할때 기본 인코딩 방식으로 지정된 길이만큼 넣습니다.<br/> 나머지 부분은 기본 값인 space 채워진다<br
	 * /> 그러나 Padding이 설정된 경우 해당 Byte로 채워진다.
	 * @param str
	 *            넣을 문자열
	 * @param max
	 *            넣을 길이
	 */
	public void putString(String str, int max) {
		putString(str, max, DEFAULT_ENCODING, padding);
	}

	/**
	 * 문자열을 입력할때 기본 인코딩 방식과 Byte 로 지정된 길이만큼 넣습니다.<br/> 나머지 부분은 설정된 b값으로 채워진다.
	 *
	 * @param str
     * @param max
     * @param b
     */
	public void putString(String str, int max, byte b) {
		putString(str, max, DEFAULT_ENCODING, b);
	}

	/**
	 * 기본 스페이스로 채워진 상태 그리고 인코딩방식을 지정해서 버퍼에 넣습니다.
	 * @param str
	 * @param max
	 * @param encoding
	 */
	public void putString(String str, int max, String encoding) {
		putString(str, max, encoding, padding);
	}


    /**
     * 지정된 인코딩 방식과 Padding 적용으로  버퍼에 기입한다.<br/>
     * 나머지 부분은 설정된 Padding 값으로 채워진다.
     * @param str
     * @param max
     * @param encoding
     * @param b
     */
	public void putString(String str, int max, String encoding, byte b) {
		try {
			byte[] bytes = str.getBytes(encoding);

			// Exactly max bytes are always written. Longer text is cut at max bytes, which can
			// split a multi-byte character. Shorter text is padded: "AB" with max 4 and padding
			// 0x20 writes 41 42 20 20. An unsupported encoding writes nothing, so later fields
			// shift.
			for (int i = 0; i < max; i++) {
				if (i < bytes.length) {
					data.put(bytes[i]);
				} else {
					data.put(b);
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * 문자열을 버퍼링에 추가합니다.<br/> 이전 버퍼는 삭제되며, 오직 해당 문자열만 가지게 됩니다.
	 *
	 * @param str
     */
	public void setString(String str) {
		// This uses the platform default charset, not DEFAULT_ENCODING. clear() resets the
		// position without erasing anything, so bytes beyond a shorter new string remain and
		// length() still counts them. An empty string changes nothing.
		byte[] bytes = str.getBytes();
		if (bytes.length > 0) {
			if (data != null && data.capacity() >= bytes.length) {
				data.clear();
			} else {
				data = IoBuffer.allocate(bytes.length);
			}

			data.put(bytes);
		}
	}

	/**
	 * 문자열을 버퍼링에 추가합니다.<br/> 이전 버퍼는 삭제되며, 오직 해당 문자열만 가지게 됩니다. 해당 문자열을 Byte[]
	 * 로 변환할때, 지정 된 인코딩 방식으로 처리합니다.
	 *
	 * @param str
     * @param encoding
     */
	public void setString(String str, String encoding) {
		try {
			byte[] bytes = str.getBytes(encoding);
			if (bytes.length > 0) {
				if (data != null && data.capacity() >= bytes.length) {
					data.clear();
				} else {
					data = IoBuffer.allocate(bytes.length);
				}

				data.put(bytes);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}



	/**
	 * 지정된 문자열 만큼 추출합니다. 추출 후에 포지션 값은 len만큼 증가 됩니다. 추출된 바이트 값은 기본 인코딩 방식을
	 * 이용해서 문자열로 변형됩니다.
	 * @param len
	 * @return
	 */
	public String getString(int len) {
		return getString(len, DEFAULT_ENCODING);
	}

	/**
	 * 지정된 문자열 만큼 추출합니다. 추출 후에 포지션 값은 len만큼 증가 됩니다. 추출된 바이트 값은 지정된 인코딩 방식을
	 * 이용해서 문자열로 변형됩니다.
	 *
	 * @param len
     * @param encoding
     * @return
     */
	public String getString(int len, String encoding) {
		byte[] bytes = null;
		// Reads at most the remaining bytes, so a short tail gives a shorter string.
		if (data.remaining() > len) {
			bytes = new byte[len];
		} else if(len > 0) {
			bytes = new byte[data.remaining()];
		} else {
			bytes = new byte[0];
		}
		data.get(bytes);

        String strRst = "";

		try {
			strRst = new String(bytes, encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return strRst;
	}

	/**
	 * 버퍼에 있는 모든 값을 기본 인코딩방식을 이용하여 추출합니다.
	 * @return
	 */
	public String getAllString() {
		return getAllString(DEFAULT_ENCODING);
	}

	/**
	 * 버퍼에 있는 모든 값을 지정 된 인코딩방식을 이용하여 추출합니다.
	 *
	 * @param encoding
     * @return
     */
	public String getAllString(String encoding) {
		byte[] bytes = null;
		// Reads from index 0 up to the limit, ignoring the current position, and leaves the
		// position at the limit. Without a flip the limit is the capacity, so unwritten bytes are
		// included.
		bytes = new byte[data.limit()];

		data.rewind();
		data.get(bytes);

        String strRst = "";

		try {
			strRst = new String(bytes, encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return strRst;
	}

	/**
	 * 버퍼관리의 포인터 위치 이후에 문자열을 추출합니다. 추출 후의 포인터 위치는 추출한 크기만큼 증가합니다. 모든 문자열을
	 * 기본 인코딩 방식을 이용해서 str로 변환합니다.
	 * 
	 * @return
	 */
	public String getStringAfterAll() {
		return getStringAfterAll(DEFAULT_ENCODING);
	}

	/**
	 * 버퍼관리의 포인터 위치 이후에 문자열을 추출합니다. 추출 후의 포인터 위치는 추출한 크기만큼 증가합니다. 모든 문자열을 지정한
	 * 인코딩 방식을 이용해서 str로 변환합니다.
	 * 
	 * @param encoding
	 * @return
	 */
	public String getStringAfterAll(String encoding) {
		byte[] bytes = null;

		// Returns "" when nothing remains, for example right after a write without a rewind.
		if (!data.hasRemaining()) {
			return "";
		}

		bytes = new byte[data.remaining()];
		data.get(bytes);

        String strRst = "";

		try {
			strRst = new String(bytes, encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		return strRst;
	}

	/**
	 * 버퍼 객체를 얻습니다.
	 * @return
	 */
	public IoBuffer getBuffer() {
		return data;
	}

	/**
	 * 버퍼의 길이를 얻습니다.
	 * @return
	 */
	public int length() {
		return data.limit();
	}

	/**
	 * 현재부터 남은 버퍼의 길이를 얻습니다.
	 * @return
	 */
	public int remainLength() {
		return data.remaining();
	}

	/**
	 * 현재 버퍼 위치를 설정합니다.
	 * @param newPosition
	 */
	public void setPosition(int newPosition) {
		data.position(newPosition);
	}

	/**	
	 * 현재 버퍼위치를 얻습니다.
	 * @return
	 */
	public int getPosition() {
		return data.position();
	}

	/**
	 * 버퍼의 위치를 처음 위치로 변경합니다
	 */
	public void rewind() {
		data.rewind();
	}

	/**
	 * 버퍼를 리셋합니다.
	 */
	public void clear() {
		data.clear();
	}

	/**
	 * 버퍼의 위치를 지정된 길이 만큼 옮깁니다.
	 * @param len
	 */
	public void skip(int len) {
		// A skip past the limit is ignored and leaves the position unchanged.
		if (data.position() + len > data.limit()) {
			return;
		} else {
			data.skip(len);
		}
	}

	
	/**
	 * 남아있은 버퍼가 있는지 체크합니다.
	 * @return
	 */
	public boolean hasRemaining() {
		return data.hasRemaining();
	}

	
	/**
	 * String으로 변환되었을 때 전부다 변환합니다.
	 */
	@Override
	public String toString() {
		return getAllString();
	}

	/**
	 * 버퍼를 문자열로 변환합니다.
	 * @param encoding
	 * @return
	 */
	public String toString(String encoding) {
		return getAllString(encoding);
	}

	/**
	 * 버퍼를 Hexa 스트링으로 변환합니다.
	 * @return
	 */
	public String toHexString() {
		return ByteUtils.toHexString(data.array());
	}

	
	/**
	 * 버퍼의 일부영역을 Hexa 스트링으로 변환합니다.
	 * @param bytes
	 * @param off
	 * @param len
	 * @return
	 */
	public String toHexString(byte[] bytes, int off, int len) {
		return ByteUtils.toHexString(bytes, off, len);
	}

	
	/**
	 * 링버퍼의 STATE 값을 지정한다.<br>
	 *  - HEAD 
	 *  - BODY 
	 *  - TAIL
	 * @param newState
	 */
	public void setState(int newState) {
		state = newState;
	}

	
	/**
	 * 현재 링버퍼 State값을 얻는다.
	 * @return
	 */
	public int getState() {
		return state;
	}
}
