/*
 * Client for the video stream that opens a TCP socket to the server on port 29731, sends a 14-byte
 * request naming a DVR and channel, then reads one length-prefixed frame per getVideoImage call
 * and decodes it into a Bitmap. Callers must call connect, then setChannel, then getVideoImage
 * repeatedly, and finally close. All state is the socket and its two data streams.
 */
package com.landario.mobile.cctv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landario.smartone.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CctvVideo {

    private static final int SOCKET_PORT = 29731;
    private Socket _socket;
    private DataInputStream _inStream;
    private DataOutputStream _outStream;

    public boolean connect(String serverIp) {
        Log.d("ls=" + serverIp);
        // An already connected socket is reused instead of opening another.
        if (_socket != null && _socket.isConnected()) return true;
        return openSocket(serverIp);
    }

    private boolean openSocket(String serverIp) {
        Log.d("ls=" + serverIp);
        try {
            InetAddress server = InetAddress.getByName(serverIp);
            _socket = new Socket(server, SOCKET_PORT);
            // Reads block for at most 5 seconds; a timeout surfaces as an IOException in
            // getVideoImage, which then returns null.
            _socket.setSoTimeout(5 * 1000);
            _inStream = new DataInputStream(_socket.getInputStream());
            _outStream = new DataOutputStream(_socket.getOutputStream());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes the streams before the socket and nulls each field, so a second call only logs.
     */
    public void close() {
        Log.d();
        if (_outStream != null) {
            try {
                _outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _outStream = null;
        }
        if (_inStream != null) {
            try {
                _inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _inStream = null;
        }
        if (_socket != null) {
            try {
                if (_socket.isConnected()) _socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _socket = null;
        }
    }

    public boolean setChannel(int dvrNumber, int chNumber) {
        Log.d("dvrNumber=" + dvrNumber + ", chNumber=" + chNumber);
        if (_socket == null) return false;
        if (!_socket.isConnected()) return false;

        boolean bResult = false;
        byte[] byteArray = new byte[14];
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
        byteBuffer.clear();

        byteBuffer.putShort((short) (0xfefe));
        // A null order is taken as little-endian, so the 0xfefe short is written big-endian and
        // the three ints after it little-endian; DVR 1, channel 2 gives FE FE 08 00 00 00 01 00 00
        // 00 02 00 00 00.
        byteBuffer.order(null);
        byteBuffer.putInt(8);
        byteBuffer.putInt(dvrNumber);
        byteBuffer.putInt(chNumber);

        try {
            _outStream.write(byteArray);
            _outStream.flush();
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }

    public Bitmap getVideoImage() {
        // return bitmap image or null image
        Log.d();
        int len = 0;
        int remaining = 0;
        int offs = 0;
        int count;

        Bitmap bmp = null;

        byte[] temp = new byte[10];
        byte[] textBlock = new byte[10];
        ByteBuffer textBuffer = ByteBuffer.wrap(textBlock);
        try {
            remaining = 10;
            offs = 0;
            // Reads exactly 10 header bytes, looping because one read may return fewer; end of
            // stream gives null.
            while (remaining > 0) {
                if ((count = _inStream.read(temp, offs, remaining)) < 0) return null;
                textBuffer.put(temp, offs, count);
                offs += count;
                remaining -= count;
            }
            len = 0;
            // Header bytes 2 to 5 form an unsigned little-endian length, with negative bytes
            // lifted by 256; e.g. 10 27 00 00 gives 0x2710 = 10000, and subtracting 4 leaves 9996
            // bytes to read.
            for (int i = 0; i <= 3; i++) {
                if (textBlock[i + 2] < 0) {
                    len += (Integer.valueOf(textBlock[i + 2]) + 256) * Math.pow(256, i);
                } else if (textBlock[i + 2] > 0) {
                    len += (Integer.valueOf(textBlock[i + 2])) * Math.pow(256, i);
                }
            }
            len -= 4;
            // A length under 4 after the subtraction yields no image.
            if (len < 4) return null;
        } catch (IOException e) {
            return null;
        }


        try {
            // Collects the body in chunks of at most 8192 bytes until exactly len bytes have
            // arrived; end of stream midway gives null.
            temp = new byte[Math.min(len, 8192)];
            ByteArrayOutputStream frame = new ByteArrayOutputStream(temp.length);
            remaining = len;
            offs = 0;
            while (remaining > 0) {

                if ((count = _inStream.read(temp, 0, Math.min(remaining, temp.length))) < 0)            {
                    return null;
                }
                frame.write(temp, 0, count);
                offs += count;
                remaining -= count;
            }

            textBlock = frame.toByteArray();
            // decodeByteArray returns null when the bytes are not a decodable image, so null is
            // also a normal result here.
            bmp = BitmapFactory.decodeByteArray(textBlock, 0, len);
        } catch (IOException e) {
            return null;
        }if(bmp!=null) Log.d("h="+bmp.getHeight());
        return bmp;
    }
}
