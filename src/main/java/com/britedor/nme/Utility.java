package com.britedor.nme;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utility {
	/**
	 * Convert YUV420 semi-planar frame to packed RGB ints.
	 * 
	 * @param yuv420sp
	 * @param width
	 * @param height
	 * @param rgb
	 */
	public static void yuv420BytetoRGB565Int(byte[] yuv420sp, int width, int height, int[] rgb) {
		// Pixels are handled in pairs, so width must be even. yuv420sp needs at least
		// width*height*3/2 bytes and rgb needs width*height ints. Output packs blue in bits 16-23,
		// green in 8-15 and red in the low byte, with the top byte left 0.
		final int frameSize = width * height;
		
		int j_next = width;
		int uvp = frameSize;
		int yp = 0;
		int out = 0;
		int u, v, y0, y1, r0, g0, b0, r1, g1, b1, rv, guv, bu;
		while (true) {
			if (yp == j_next) {
				if (yp == frameSize) {
					return;
				}
				// one chroma row is shared by two luma rows
				uvp = (yp >> 1) / width * width + frameSize;

				j_next += width;
			}

			y0 = yuv420sp[yp++] & 0xff;

			y1 = yuv420sp[yp++] & 0xff;

			u = (yuv420sp[uvp++] & 0xff) - 128;
			v = (yuv420sp[uvp++] & 0xff) - 128;

			// Fixed-point coefficients scaled by 256, e.g. v = 100 gives 45400 >> 8 = 177.
			rv = 454 * v >> 8;
			guv = (88 * v + 183 * u) >> 8;
			bu = 359 * u >> 8;

			r0 = y0 + rv;
			// Each channel is clamped to 0..255 so it fits its 8-bit field in the packed int.
			if (r0 < 0)	r0 = 0;
			else if (r0 > 255) r0 = 255;

			g0 = y0 - guv;
			if (g0 < 0)	g0 = 0;
			else if (g0 > 255) g0 = 255;

			b0 = y0 + bu;
			if (b0 < 0)	b0 = 0;
			else if (b0 > 255) b0 = 255;

			rgb[out++] = (b0 << 16) | (g0 << 8) | r0;

			r1 = y1 + rv;
			if (r1 < 0)	r1 = 0;
			else if (r1 > 255) r1 = 255;

			g1 = y1 - guv;
			if (g1 < 0)	g1 = 0;
			else if (g1 > 255) g1 = 255;

			b1 = y1 + bu;
			if (b1 < 0)	b1 = 0;
			else if (b1 > 255) b1 = 255;

			rgb[out++] = (b1 << 16) | (g1 << 8) | r1;
		}
	}
		

	/**
	 * Luma keeps only even columns. Chroma keeps every other UV pair of each chroma row, two bytes
	 * per fourth column on even rows, so dst needs width/2*height*3/2 bytes (12 for 8x2).
	 */
	public static void YUV420_HHalf(byte[] src, byte[] dst, int width, int height) {
		int newWidth=width/2;
		int index=0;
		int dsttarget = newWidth*height;
		int srctarget = width*height;
		for (int i=0; i<height; i++)
		{
			for (int j=0; j<width; j++) 
			{
				if( j%2 != 0 )
				{
					continue;
				}
				dst[index]=src[i*width+j] ;
				if( j%4 == 0 && i%2 == 0 )
				{
					dst[dsttarget] = src[srctarget + j];
					dsttarget++;
					dst[dsttarget] = src[srctarget + j + 1];
					dsttarget++;
				}
				index++;
			}
			// Each luma row advances width/2 into the chroma plane, so two luma rows consume one
			// chroma row.
			srctarget+=(width>>1);
		}
	}

	/**
	 * Convert the luma plane of a YUV420 frame to grayscale ARGB ints.
	 * 
     * @param rgba
     * @param yuv420sp
	 * @param width
	 * @param height
	 */
	public static void yuv420ByteToRGB24Int_Grayscale(int[] rgba, byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
    	for (int i=0; i<frameSize; i++) {
    		// Luma is lowered by 16 and floored at 0, e.g. 16 gives 0 and 235 gives 219. Alpha is
    		// fixed at 0xff.
    		int val = ((int)yuv420sp[i] &0xff) - 16;
    		if(val<0) val = 0;
    		if(val>255) val = 255;
    		rgba[i] = 0xff000000 | (val<<16) | (val<<8) | val;
    	}
	}

	/**
	 * Convert int ip address to string.
	 * @param ip
	 * @return ip address string
	 */
	public static String intIpToStringIp(int ip) {
		byte[] ba_ip = new byte[4];
		// Byte 0 gets the lowest byte of ip and becomes the first octet.
		getLittleEndian(ip, ba_ip);
		InetAddress Address = null;
    	try {
    	    Address = InetAddress.getByAddress(ba_ip);
    	} catch (UnknownHostException e) {
    	    e.printStackTrace();
    	}
		
		return Address.getHostAddress();
	}
	/**
	 * Convert int to byte arrary. Least significant byte first.
	 * @param value
	 * @param rc byte array to be assigned
	 */
	public static void getLittleEndian(int value, byte[] rc) {
	    rc[3] = (byte) ((value >>> 24) & 0xFF);
	    rc[2] = (byte) ((value >>> 16) & 0xFF);
	    rc[1] = (byte) ((value >>>  8) & 0xFF);
	    rc[0] = (byte) ((value >>>  0) & 0xFF);
	}
	
	/**
	 * Make valu from byte array
	 * @param ba byte arrary
	 * @return int
	 */
	public static int getBigEndian(byte[] ba) {
	    // ba[0] is the least significant byte, which makes this the inverse of getLittleEndian;
	    // {1,0,0,0} gives 1.
	    int byte3 = ((((int)ba[3]) &0xff) << 24);
	    int byte2 = ((((int)ba[2]) &0xff) << 16);
	    int byte1 = ((((int)ba[1]) &0xff) << 8);
	    int byte0 = ((((int)ba[0]) &0xff) << 0);
	    
	    return byte3+byte2+byte1+byte0; 
	}
	
	/**
	 * Forbidden instance creation
	 */
	private Utility() {
		
	}
	
	/**
	 * Save buffer to the given file path
	 * @param file_name file path
	 * @param buf - data to write
	 * @param size - number of bytes to write
	 */
	public static void saveToFile(String file_name, byte[] buf, int size) {
		String sdFile = file_name;
		File file = new File(sdFile);
	  
	    FileOutputStream fos = null;
	    BufferedOutputStream bos = null;
	    
	    try {
	 		fos = new FileOutputStream(file);
	 		bos = new BufferedOutputStream(fos);
	 		// size must not exceed buf.length. Any IOException is swallowed, so the caller gets no
	 		// signal of failure.
	 		bos.write(buf, 0, size);
			bos.flush();
		} catch (IOException e) {
		} finally{
		    try {
				if (fos != null) fos.close();
		    	if (bos != null) bos.close();
			} catch (IOException e) {
			}
		}
	}
	
    /**
     * escape string
     */
    public static String escape(String s)
    {
    	StringBuffer sbuf = new StringBuffer();      
    	int len = s.length();
    	// Reserves 6 chars per input char for the worst case "%uXXXX".
    	sbuf.ensureCapacity(len*6);  
    	for (int i = 0;i < len ;i++ )  
    	{   
    		char ch = s.charAt(i);
		    // Character's tests also pass non-ASCII letters through unescaped.
		    if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch) ) 
		    {  
		    	sbuf.append(ch);  
		    }
		    else if (ch < 256 ) 
		    {
		    	// Integer.toString gives lowercase hex, e.g. ' ' becomes %20 and '\n' becomes %0a.
		    	// Chars above 255 become %u plus hex, e.g. 0x20AC becomes %u20ac.
		    	sbuf.append( "%" );
		    	if (ch < 16 ) sbuf.append( "0" );         
		    	sbuf.append( Integer.toString(ch,16) );
		    } 
		    else 
		    {
		    	sbuf.append( "%u" );         
		    	if (ch < 0x1000 ) sbuf.append( "0" );
		    	sbuf.append( Integer.toString(ch,16) );
		    }   
    	}    
    	return sbuf.toString();
    }    

    /**
     * unescape string
     */
    public static String unescape(String s)
    {
    	StringBuffer sbuf = new StringBuffer();         
    	int i = 0;      
    	int len = s.length();      
    	sbuf.ensureCapacity(len);  
    	
    	while( i < s.length() ) 
    	{   
    		int pos = s.indexOf( "%", i );         
    		if( pos == i ) 
    		{ 
    			// "%u" must be followed by exactly 4 hex digits and plain "%" by 2. Otherwise this
    			// throws StringIndexOutOfBoundsException or NumberFormatException.
    			if( s.charAt( i + 1 ) == 'u' ) 
    			{  
    				sbuf.append( (char)Integer.parseInt( (s.substring( i + 2, i + 6 )).toString(),16 ) );  
    				i += 6;
    			}  
    			else     
    			{  
    				sbuf.append( (char)Integer.parseInt( (s.substring( i + 1, i + 3 )).toString(),16 ) );   
    				i += 3;
    			}        
    		}
    		else if( pos == -1 ) 
    		{    
    			sbuf.append( s.substring( i ) );                        
    			i = s.length();       
    		} else     
    		{    
    			// Text up to the next '%' is copied through as is.
    			sbuf.append( s.substring( i, pos ) );               
    			i = pos;        
    		}   
    	}          
    	return sbuf.toString();      
    }
    
}
