package com.dortavik.zoom.util.lock.exception;

/**
 * Stand-in for the zoom-util lock library's failure: a lock not had in time, or not held on unlock.
 */
public class ZoomLockException extends RuntimeException {
  public ZoomLockException(String message) {
    super(message);
  }
}
