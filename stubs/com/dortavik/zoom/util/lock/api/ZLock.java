package com.dortavik.zoom.util.lock.api;

/**
 * Stand-in for the zoom-util lock library's lock. Times are milliseconds.
 */
public interface ZLock {
  String getName();

  /**
   * Throws ZoomLockException when the lock is not had within waitTime.
   */
  void tryLock(long waitTime, long leaseTime);

  /**
   * Throws ZoomLockException when this thread does not hold the lock.
   */
  void unlock();
}
