package com.dortavik.zoom.util.lock.api;

import com.dortavik.zoom.util.lock.exception.ZoomLockException;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;

/**
 * Stand-in for the zoom-util lock library's ZLock over a Redisson lock.
 */
public class ZRedissonFairLock implements ZLock {
  private final RLock rLock;
  private final String name;

  public ZRedissonFairLock(RLock rLock, String name) {
    this.rLock = rLock;
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void tryLock(long waitTime, long leaseTime) {
    boolean acquired;
    try {
      acquired = rLock.tryLock(waitTime, leaseTime, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ZoomLockException("Interrupted while acquiring lock " + name);
    }
    if (!acquired) {
      throw new ZoomLockException("Lock " + name + " not acquired within " + waitTime + " ms");
    }
  }

  @Override
  public void unlock() {
    try {
      rLock.unlock();
    } catch (IllegalMonitorStateException e) {
      throw new ZoomLockException("Lock " + name + " is not held by this thread");
    }
  }
}
