/*
 * Packs and unpacks camera messages made of an 8-byte header and a payload. The header holds two
 * little-endian ints, the command and the payload length. One constructor parses received bytes.
 * The other builds a message from parts and checks that the length matches. getTransferData
 * serializes the message again, using the static int/byte helpers for the header.
 */
package com.zalterel.wiiwatch.common.ble.assist;

public class RemoteCameraData {
	
	private static boolean DATA_DEBUG = false;
	
	/**
	 * The header holds two 4-byte ints: the command, then the payload length.
	 */
	private static final int HEADER_LENGTH = 8;
	
	public static final int COMMAND_START_PREVIEW = 0; // 启动相机界面
	public static final int COMMAND_ON_START_PREVIEW = 1; // 进入预览
	public static final int COMMAND_SIZE_CHANGE = 2; // 更改分辨率
	public static final int COMMAND_ON_PREVIEW_FRAME = 3; // 预览数据
	public static final int COMMAND_CAPTURE = 4; // 拍照
	public static final int COMMAND_ON_CAPTURED = 5; // 拍照数据
	public static final int COMMAND_EXIT = 6; // 退出相机界面
	
	private int mCommand = -999;
	private int mDataLength = -999;
	private byte[] mData;
	
	/**
	 * The input needs at least 8 plus the payload length bytes, or arraycopy throws. A length of
	 * zero or less leaves mData null.
	 */
	public RemoteCameraData(byte[] transferData) {
		if(transferData == null) throw new IllegalArgumentException("transfer data is null");
		byte[] header = new byte[HEADER_LENGTH];
		System.arraycopy(transferData, 0, header, 0, HEADER_LENGTH);
		// For example, bytes 03 00 00 00 10 00 00 00 decode to command 3 and length 16.
		int[] intData = byte2int(header);
		mCommand = intData[0];
		mDataLength = intData[1];
		if(mDataLength > 0) {
			mData = new byte[mDataLength];
			System.arraycopy(transferData, HEADER_LENGTH, mData, 0, mDataLength);
		}
		printBytes(mData);
	}
	
	/**
	 * A null payload requires length 0. A non-null payload requires a length equal to its array
	 * size. Otherwise this throws.
	 */
	public RemoteCameraData(int command, int dataLength, byte[] data) {
		printBytes(data);
		mCommand = command;
		mDataLength = dataLength;
		mData = data;
		if(mData == null) {
			if(mDataLength != 0)
				throw new IllegalArgumentException("Data length is wrong");
		} else {
			if(mDataLength != mData.length)
				throw new IllegalArgumentException("Data length is wrong");
		}
	}
	
	public byte[] getTransferData() {
		// The total size is the header plus the payload, so a 16-byte payload gives 24 bytes.
		byte[] transferData = new byte[HEADER_LENGTH + mDataLength];
		int[] header = new int[] {mCommand, mDataLength};
		byte[] byteHeader = int2byte(header);
		System.arraycopy(byteHeader, 0, transferData, 0, HEADER_LENGTH);
		if(mDataLength > 0) {
			System.arraycopy(mData, 0, transferData, HEADER_LENGTH, mDataLength);
		}
		return transferData;
	}
	
	public int getDataLength() {
		return mDataLength;
	}
	
	public int getCommand() {
		return mCommand;
	}
	
	public byte[] getData() {
		return mData;
	}
	
	/**
	 * Decodes the whole array and picks one int, so index 1 reads bytes 4 to 7.
	 */
	public static int getInt(byte[] data, int index) {
		int[] dim = byte2int(data);
		return dim[index];
	}

	
	/**
	 * Writes each int low byte first: 258 (0x102) becomes 02 01 00 00. The >>> 24 step and the
	 * byte cast take the top 8 bits.
	 */
	public static byte[] int2byte(int[] res) { 
		if(res == null) return null;
	    byte[] targets = new byte[res.length * 4];  
	    for (int i = 0; i < res.length; i++) { 
	        int temp = res[i];
	        targets[i * 4 + 0] = (byte) (temp & 0xff);  
	        targets[i * 4 + 1] = (byte) ((temp >> 8) & 0xff);  
	        targets[i * 4 + 2] = (byte) ((temp >> 16) & 0xff);  
	        targets[i * 4 + 3] = (byte) (temp >>> 24);  
	    } 
	    return targets;  
	} 
	
	/**
	 * Bytes past the last full group of 4 are ignored. The masks and the <<24 >>>8 step stop a
	 * negative byte from spreading sign bits, so byte 0xFF at position 2 yields 0x00FF0000. For
	 * example, 02 01 00 00 gives 258.
	 */
	public static int[] byte2int(byte[] res) {
		if(res == null) return null;
	    int[] targets = new int[res.length / 4];  
	    for (int i = 0; i < targets.length; i++) { 
	        targets[i] = ((res[i * 4 +0] & 0xff) |   
	        		((res[i * 4 +1] << 8) & 0xff00) | // | 表示按位或  
	        		((res[i * 4 +2] << 24) >>> 8) |  
	        		(res[i * 4 +3] << 24));  
	    }  
		return targets;  
	}  
	
	
	private void printBytes(byte[] data) {
		// Does nothing unless DATA_DEBUG is true. Null arrays and arrays longer than 8 bytes are
		// skipped.
		if(!DATA_DEBUG) {
			return;
		}
		if(data == null || data.length > 8) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("[RemoteCameraData]data={");
		for(int i=0; i<data.length; i++) {
			sb.append(" " + data[i]);
		}
		sb.append("}");
	}

}
