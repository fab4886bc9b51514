/*
 * PlayThread variant that takes items with decrease(0) instead of checking the queue count first,
 * and interrupts the thread on suspend.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * 对外效率版本播放线程处理类。
 */
public class PlayThreadEfficient extends PlayThread {

	public PlayThreadEfficient(CSetting setting) {
		super(setting);
	}
	
	@Override
	protected PlayData getPlayData() {		
		return playQueue.decrease(0); // 从队列中阻塞式取数据
	}
	
	/**
	 * @brief 挂起声音播放线程
	 * 由于播放线程阻塞在队列上等待取数据，所以挂起操作需要中断播放线程
	 * @return 挂起声音播放线程成功与否标志
	 */
	@Override
	public boolean SuspendPlay() {
		//挂起播放线程
		synchronized (lockObject) {
			//设置播放线程挂起
			if(!bSuspend){
				bSuspend = true;
				// The thread holds its monitor while waiting in the queue, so without this
				// interrupt the empty block below would wait for data to arrive.
				interrupt();
			}
			//等待播放线程释放同步锁
			synchronized (this) {
			}
		}	
		return true;
	}	
	
	@Override
	public boolean ResumePlay() {
		return super.ResumePlay();
	}
}
