package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.List;

/**
 * Decoding thread: takes the record thread's buffers, decodes them and queues one byte[] per
 * received frame.
 */
public class DecodeThread extends Thread {
	/**
	 * Longest wait in start() for the record thread to park.
	 */
	protected static final long RECORD_PARK_TIMEOUT = 3000;

	protected RecordThread recordThread = null;
	protected Decode decode = null;
	protected SyncQueue<byte[]> decodeQueue = new SyncQueue<byte[]>();
	protected volatile boolean bExit = false;

	public DecodeThread(CSetting setting) {
		recordThread = new RecordThread(setting);
		recordThread.setDaemon(true);
		decode = setting.getDecode();
		decode.SetParam(setting.getRecordSampleRate(), setting.getRecordBaudRate());
	}

	/**
	 * Starts the record thread as well and returns once it waits suspended, so that a following
	 * ResumeDecode() finds its recorder built.
	 */
	@Override
	public synchronized void start() {
		bExit = false;
		recordThread.start();
		// The wait has a deadline so start() still returns if the record thread never parks; it
		// also ends early if that thread has already died.
		long deadline = System.currentTimeMillis() + RECORD_PARK_TIMEOUT;
		while (recordThread.getState() != State.WAITING && recordThread.isAlive()
				&& System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				// An interrupt only cuts the wait short; this thread is started all the same.
				break;
			}
		}
		super.start();
	}

	public boolean ResumeDecode() {
		return recordThread.ResumeRecord();
	}

	public void Reset() {
		decodeQueue.clear();
		recordThread.reset();
		// Locked on decode so the decoder is not reset while run() is inside DecodeData.
		synchronized (decode) {
			decode.Reset();
		}
	}

	/**
	 * Takes the next received frame; timeout 0 waits without limit. Null on timeout or interrupt.
	 */
	public byte[] GetDataFromDecodeQueue(long timeout) {
		return decodeQueue.decrease(timeout);
	}

	public void Stop() {
		bExit = true;
		recordThread.Stop();
		interrupt();
	}

	@Override
	public void run() {
		while (!bExit) {
			short[] pcm = recordThread.GetDataFromRecordQueue();
			// A null buffer loops back so bExit is checked again before the next wait.
			if (pcm == null) {
				continue;
			}
			List<byte[]> frames;
			// Held only for the decode, so Reset waits at most one buffer's decoding.
			synchronized (decode) {
				frames = decode.DecodeData(pcm, 0, pcm.length);
			}
			for (byte[] frame : frames) {
				decodeQueue.increase(frame);
			}
		}
	}
}
