package com.landicorp.robert.comm.link;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 同步队列
 *
 * @param <T>
 */
public class SyncQueue<T> {
	private Queue<T> queue;
	private int maxCount;
	
	/**
	 * Default capacity; increase() effectively never blocks on size.
	 */
	private final int unlimitedCount = Integer.MAX_VALUE;
	
	/**
	 * 无大小限制队列
	 */
	public SyncQueue(){
		queue = new LinkedList<T>();
		maxCount = unlimitedCount;
	}
	/**
	 * 构造
	 * @param MaxSize： 最大容量
	 */
	public SyncQueue(int MaxSize){
		queue = new LinkedList<T>();
		maxCount = MaxSize;
	}

	/**
	 * 入队
	 * 
	 * @param t：入队的对象
	 * @param timeout：队列已满时最多等待timeout毫秒，timeout=0[无限期等待]
	 * @return：true：插入成功；false：插入失败。
	 */
	public synchronized boolean increase(T t, long timeout) {
		// Full queue: wait in a loop, since wait can wake early; timeout 0 waits forever.
		while (queue.size() >= maxCount) {// 队列已满，受阻
			try {
				long beginWaitTime = System.currentTimeMillis();// 记录等待开始时间
				this.wait(timeout);// 受阻；等待
				// 判断等待是否超时，
				if (timeout != 0
						&& ((System.currentTimeMillis() - beginWaitTime) >= timeout))// 是否超时
				{// 是
					return false;// 返回
				} else {// 否
					continue;// 继续反复等待
				}
			} catch (InterruptedException e) {
				// 被异常中断后受阻停止等待
				if (queue.size() >= maxCount) {
					// An interrupt gives up only if there is still no room.
					return false;
				}
				break;
			}
		}

		if (queue.offer(t) == false) {
			return false;
		}
		// Producers and consumers share the monitor, so every waiter is woken to look again.
		this.notifyAll();
		return true;
	}

	/**
	 * 入队
	 * @param t：入队的对象
	 * @return：true：插入成功；false：插入失败。
	 */
	public boolean increase(T t){
		// Long.MAX_VALUE means practically unbounded waiting.
		return increase(t,Long.MAX_VALUE);
	}
	
	/**
	 * 出队
	 * @param timeout：队列为空时最多等待timeout毫秒，timeout=0[无限期等待]
	 * @return
	 */
	public synchronized T decrease(long timeout){
        // Empty queue: wait until an item arrives; timeout 0 waits forever.
        while (queue.size() <= 0)//队列为空，pop受阻
        {
            try
            {
            	long beginWaitTime = System.currentTimeMillis();	//记录等待开始时间
                this.wait(timeout);//受阻；等待
                //判断等待是否超时，
                if (timeout != 0 && ((System.currentTimeMillis()-beginWaitTime) >= timeout))//是否超时
                {//是
                    return null;//返回
                }
                else
                {//否
                    continue;//继续反复等待
                }
            }
            catch (InterruptedException e)
            {
                //被异常中断后受阻停止等待
                if (queue.size() > 0)
                {
                    // On interrupt, return an item if one is present, else null.
                    break;
                }
                else
                {
                    return null;
                }
            }
        }

        //弹出并删除队列中最前端的对象
        T res = queue.poll();
        // Wakes every waiter, so a producer blocked on a full queue is among them.
        this.notifyAll();
        return res;
	}
	
    /**
     * 弹出队列最前端的元素
     * @return 一个泛型类型对象，队列为空时等待
     */
	public T decrease()
	{
        return decrease(Long.MAX_VALUE);
	}

	/**
	 * 获取当前元素数量
	 * @return
	 */
	public synchronized int getCurrentCount(){
		return queue.size();
	}
	
	/**
	 * 获取最大元素数量
	 * 
	 * @return
	 */
	public synchronized int getMaxCount() {
		return maxCount;
	}
	/**
	 * 移除所有元素
	 */
	public synchronized void clear(){
		queue.clear();
		// Wakes every waiter; a waiting consumer finds the queue empty and waits again.
		this.notifyAll();
	}
}
