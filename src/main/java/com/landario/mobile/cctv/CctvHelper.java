package com.landario.mobile.cctv;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks the complex's CCTV server for its DVRs and channels, in the protocol CctvVideo speaks on the same port: a
 * 14-byte request (0xFEFE, then the command and two arguments as little-endian ints; CctvVideo's command 8 streams a
 * channel) and an answer of a 10-byte header (0xFEFE, the length of what follows as a little-endian int, the
 * command) and its data.
 */
public class CctvHelper {
    private static final int SOCKET_PORT = 29731;
    private static final int CMD_DVR_COUNT = 1;
    private static final int CMD_CH_COUNT = 2;
    private static final int CMD_CH_INFO = 3;

    /** The number of DVRs; 0 when the server can't be reached, which the screen reports as no server. */
    public int getDvrCount(String serverIp) {
        try {
            return toInt(request(serverIp, CMD_DVR_COUNT, 0, 0));
        } catch (IOException e) {
            return 0;
        }
    }

    public int getChCount(String serverIp, int dvrNumber) throws IOException {
        return toInt(request(serverIp, CMD_CH_COUNT, dvrNumber, 0));
    }

    /** The channel's name, its bytes as ISO-8859-1 characters (the caller decodes them as KSC5601). */
    public String getCHInfo(String serverIp, int chNumber) throws IOException {
        return new String(request(serverIp, CMD_CH_INFO, 0, chNumber), "8859_1");
    }

    private static int toInt(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] request(String serverIp, int command, int dvrNumber, int chNumber) throws IOException {
        Socket socket = new Socket(InetAddress.getByName(serverIp), SOCKET_PORT);
        try {
            socket.setSoTimeout(5 * 1000);
            ByteBuffer request = ByteBuffer.allocate(14);
            request.putShort((short) 0xfefe);
            request.order(ByteOrder.LITTLE_ENDIAN);
            request.putInt(command).putInt(dvrNumber).putInt(chNumber);
            socket.getOutputStream().write(request.array());

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[10];
            in.readFully(header);
            int len = ByteBuffer.wrap(header, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4;
            if (len < 0) throw new IOException("bad answer length " + len);
            byte[] data = new byte[len];
            in.readFully(data);
            return data;
        } finally {
            socket.close();
        }
    }
}
