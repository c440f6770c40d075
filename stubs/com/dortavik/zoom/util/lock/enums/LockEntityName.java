package com.dortavik.zoom.util.lock.enums;

/**
 * Stand-in for the zoom-util lock library's entity name: the kind of entity a lock guards.
 */
public interface LockEntityName {
  String name();
}
