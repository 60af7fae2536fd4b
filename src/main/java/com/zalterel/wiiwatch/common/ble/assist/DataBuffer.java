/*
 * Fixed-size circular byte queue: init allocates the array and must run before any write, setData
 * appends a whole chunk or nothing, and getData removes bytes oldest first. mFront marks the next
 * byte to read and mRear the next slot to write; because the two are equal both when empty and
 * when full, mIsFull tells those cases apart. setData and getData are synchronized on the
 * instance, so a writer and a reader on different threads take turns.
 */
package com.zalterel.wiiwatch.common.ble.assist;

import android.content.Context;
import android.util.Log;

public class DataBuffer {
    private static final String TAG = "DataBuffer";
    private int mMaxSize = 0;
    private byte[] mBuffer = null;
    private int mFront = 0;
    private int mRear = 0;
    private boolean mIsFull = false;

    /**
     * The context is not kept; the buffer has no storage until init runs.
     */
    public DataBuffer(Context mContext) {
        Log.i(TAG, "construct DataBuffer");
    }

    /**
     * Also resets the positions, so any earlier contents are dropped along with the old array.
     */
    public void init(int maxSize) {
        mMaxSize = maxSize;
        mBuffer = new byte[mMaxSize];
        mFront = 0;
        mRear = 0;
        mIsFull = false;
    }

    /**
     * Keeps the array and resets only the positions, so the next read sees an empty buffer.
     */
    public void clear() {
        Log.d(TAG, "[clear]");
        mFront = 0;
        mRear = 0;
        mIsFull = false;
    }

    public synchronized boolean setData(byte[] data) {
        int success = 0;

        if (null == data) {
            Log.d(TAG, "[setData] data == null");
            return false;
        }

        // Rejects a chunk that would overflow rather than writing part of it: with size 8 holding
        // 5 bytes, a 4-byte chunk gives 9 and returns false.
        int length = getDataLength() + data.length;
        if (length > mMaxSize) {
            Log.d(TAG, "[setData] too many data, " + mMaxSize + " < "
                    + (length));
            return false;
        }

        if (mFront == mRear && true == mIsFull) {
            Log.d(TAG, "[setData] buffer is full");

            return false;
        }

        // Splits the copy at the end of the array: with size 8, mRear 6 and 4 bytes, 2 go into
        // slots 6–7 and 2 into slots 0–1, then mRear becomes (6+4)%8 = 2.
        if (mRear + data.length > mMaxSize) {
            success = mMaxSize - mRear;
            System.arraycopy(data, 0, mBuffer, mRear, success);

            System.arraycopy(data, success, mBuffer, 0, data.length - success);
        } else {
            System.arraycopy(data, 0, mBuffer, mRear, data.length);
        }

        mRear = (mRear + data.length) % mMaxSize;
        Log.d(TAG, "[setData] success data.length = " + data.length + " f="
                + mFront + " r=" + mRear);

        // After a write, equal positions can only mean the buffer has filled.
        if (mFront == mRear) {
            mIsFull = true;
            Log.d(TAG, "[setData] mIsFull = true;");
        }
        return true;
    }

    /**
     * Counts the bytes from front to rear, adding mMaxSize when the data wraps: size 8, front 6,
     * rear 2 gives 2+8-6 = 4. It takes no lock itself; both synchronized methods call it while
     * holding theirs.
     */
    public int getDataLength() {
        int length = 0;

        if (mRear > mFront) {
            length = mRear - mFront;
        } else if (mRear < mFront) {
            length = mRear + mMaxSize - mFront;
        } else if (true == mIsFull) {
            length = mMaxSize;
        } else {
            length = 0;
        }

        Log.d(TAG, "[getDataLength] " + length + " f=" + mFront + " r=" + mRear
                + " mIsFull=" + mIsFull);

        return length;
    }

    /**
     * Returns the number of bytes copied into data, or 0 when data is null or the buffer is empty;
     * data must hold at least the smaller of length and the stored count.
     */
    public synchronized int getData(byte[] data, int length) {
        int resulteLenth = 0;
        int success = 0;

        if (null == data) {
            Log.d(TAG, "[getData] data == null");
            return 0;
        }

        if (mFront == mRear && false == mIsFull) {
            Log.d(TAG, "[getData] buffer is empty");
            return 0;
        }

        resulteLenth = getDataLength();
        // Asking for more than is stored drains everything and returns the stored count; with 4
        // bytes stored and 10 asked it returns 4 and moves front to rear.
        if (length > resulteLenth) {
            Log.d(TAG, "[getData] length > dataLen = " + resulteLenth);
            if (mRear > mFront) {
                System.arraycopy(mBuffer, mFront, data, 0, resulteLenth);
            }

            else if (mRear < mFront) {
                success = mMaxSize - mFront;

                System.arraycopy(mBuffer, mFront, data, 0, success);
                System.arraycopy(mBuffer, 0, data, success, mRear);
            }

            else {
                // full buffer: read from the front, wrapping around
                success = mMaxSize - mFront;
                System.arraycopy(mBuffer, mFront, data, 0, success);
                System.arraycopy(mBuffer, 0, data, success, mFront);
            }

            mFront = mRear;
        } else {
            // Partial read with wrap: size 8, front 6, length 3 copies 2 bytes from slots 6–7 and
            // 1 from slot 0, then front becomes 1.
            if (mFront + length > mMaxSize) {
                success = mMaxSize - mFront;
                System.arraycopy(mBuffer, mFront, data, 0, success);

                System.arraycopy(mBuffer, 0, data, success, length - success);
            } else {
                System.arraycopy(mBuffer, mFront, data, 0, length);
            }

            mFront = (mFront + length) % mMaxSize;
            resulteLenth = length;
        }

        // Once front catches up with rear the buffer is empty, so the full flag is cleared.
        if (mFront == mRear) {
            mIsFull = false;
            Log.d(TAG, "[getData] mIsFull = false;");
        }

        Log.d(TAG, "[getData] success resulteLenth = " + resulteLenth);
        return resulteLenth;
    }
}
