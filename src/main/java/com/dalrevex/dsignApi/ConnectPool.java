/*
 * Limits how many SocketIO objects are handed out. Callers borrow one with getConnectWithTime and
 * must give each back with putConnect, which wakes any waiting borrowers. All state is guarded by
 * the pool's own monitor.
 */
package com.dalrevex.dsignApi;

import java.util.LinkedList;

/**
 * 一个ip:port的连接池: 至多size个SocketIO长连接, 按需创建(未连接, 由使用者连接)。
 */
public class ConnectPool {
	private LinkedList<SocketIO> idle = new LinkedList<SocketIO>(); // 空闲连接
	private int size; // 最大连接数
	/**
	 * The shown code only ever increments this, because returned connections go back to idle
	 * rather than being discarded.
	 */
	private int count = 0; // 已创建连接数

	private ConnectPool(int size) {
		this.size = size;
	}

	/**
	 * CommWithEsscSvr keeps the first pool made for each ip:port in its connMap.
	 */
	public static ConnectPool getInstance(String ip, int port, int size) {
		return new ConnectPool(size);
	}

	/**
	 * 取一个空闲连接; 无空闲且未满则新建; 否则至多等待seconds秒, 超时返回null。
	 */
	public synchronized SocketIO getConnectWithTime(int seconds) throws InterruptedException {
		// A seconds value of 0 or less gives a deadline that has already passed, so a full pool
		// with nothing idle returns null at once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (idle.isEmpty() && count >= size) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			// wait releases the monitor so that putConnect can run. Because notifyAll wakes every
			// waiter and another may take the returned connection first, the loop recomputes the
			// time left and checks again on each wake-up.
			wait(left);
		}
		if (!idle.isEmpty())
			return idle.removeFirst();
		count++;
		// The new SocketIO receives the running count, 1 for the first connection made.
		return new SocketIO(count);
	}

	/**
	 * 归还连接。
	 */
	public synchronized void putConnect(SocketIO conn) {
		idle.addLast(conn);
		notifyAll();
	}
}
