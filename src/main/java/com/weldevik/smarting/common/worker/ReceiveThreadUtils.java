package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.command.DeviceChannel;

import java.util.Arrays;

/**
 * Holds shared static buffers, so only one receive thread can use them at a time.
 */
public class ReceiveThreadUtils {
	
	private static final float[] fftBuffer = new float[256]; 
	
	// block
	static final double[] channelImpedances = new double[DeviceChannel.values().length];
	/**
	 * 83 is the block length and fixes the byte offsets that ReceiveThread reads.
	 */
	static final byte[] lastBlock = new byte[83];
	static final byte[] currentBlock = new byte[83];
	static int blockPos;
	
	static {

		Arrays.fill(lastBlock, (byte)0);
	}
		
	/**
	 * Returns a clean float (zeroed) buffer used for FFT calculation
	 */
	static float[] getFftBuffer() {
		Arrays.fill(fftBuffer, 0f);
		return fftBuffer;
	}
	
	/**
	 * Resets current block
	 */
	static byte[] resetBlock() {
		Arrays.fill(currentBlock, (byte)0);
		blockPos = 0;
		return currentBlock;
	}
	
	/**
	 * Add byte to current block
	 * @return remaining length
	 */
	static int addByte(final byte b) {
		// Throws ArrayIndexOutOfBoundsException if called again after the block is full without a
		// reset.
		currentBlock[blockPos++] = b;
		return currentBlock.length - blockPos;
	}
	
	/**
	 * Save current block to last position
	 */
	static void saveBlock() {
		System.arraycopy(currentBlock, 0, lastBlock, 0, currentBlock.length);
	}
}
