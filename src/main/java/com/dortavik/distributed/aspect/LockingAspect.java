/*
 * Wraps every method annotated with Locks so that it runs only while holding distributed locks
 * built from its Lock entries. Each entry's key expression is evaluated against the call's
 * arguments and source name. A scalar key gives one lock, a collection gives one combined lock,
 * and a missing key is either skipped or rejected by its namespace. All locks are then tried in
 * annotation order with a single wait and lease time. The method runs, and a finally block
 * releases only the locks that were actually obtained.
 */
package com.dortavik.distributed.aspect;

import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.util.LockConstants;
import com.dortavik.distributed.util.LockExpression;
import com.dortavik.zoom.util.lock.api.ZLock;
import com.dortavik.zoom.util.lock.api.ZRedissonFairLock;
import com.dortavik.zoom.util.lock.enums.LockEntityName;
import com.dortavik.zoom.util.lock.exception.ZoomLockException;
import com.dortavik.zoom.util.lock.service.LockExecutorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.redisson.api.RLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Aspect
public class LockingAspect implements Ordered {

  private static final Logger log = LoggerFactory.getLogger(LockingAspect.class);
  private final LockExecutorHelper lockExecutorHelper;

  /**
   * Passed with every namespace and key list to the helper that builds the underlying Redisson
   * lock.
   */
  @Value(value = "${service.name}")
  private String serviceName;

  @Autowired
  public LockingAspect(
      @Qualifier(value = "zoomUtilsLockExecutorHelper") LockExecutorHelper lockExecutorHelper) {
    this.lockExecutorHelper = lockExecutorHelper;
  }

  @Around(value = "execution(* *(..)) && @annotation(locksAnnotation)")
  public Object executeAfterLock(ProceedingJoinPoint pjp, Locks locksAnnotation) throws Throwable {
    // Key expressions can read only these two entries: the raw argument array and a "Type/method"
    // source string.
    Map<String, Object> contextParams = new HashMap<>(1);
    contextParams.put("args", pjp.getArgs());
    contextParams
        .put("source", pjp.getSignature().getDeclaringTypeName() + "/" + pjp.getSignature().getName());
    List<ZLock> zLocks = new ArrayList<>();
    List<ZLock> acquiredLocks = new ArrayList<>();

    // -1 means no annotation set a value; only non-negative annotation values are counted.
    long maxDefinedLeaseTime = -1L;
    long maxDefinedWaitTime = -1L;
    try {
      for (Lock lockAnnotation : locksAnnotation.value()) {
        Object lockKeyObj = LockExpression.compile(lockAnnotation.key())
            .evaluate(contextParams);

        // Seconds become milliseconds and the largest wins, so timeouts of 2 and 5 give a wait of
        // 5000 for every lock. Lease time is taken unconverted.
        if (lockAnnotation.timeoutInSeconds() >= 0L) {
          maxDefinedWaitTime =
              Long.max(lockAnnotation.timeoutInSeconds() * 1000L, maxDefinedWaitTime);
        }
        if (lockAnnotation.leaseTime() >= 0L) {
          maxDefinedLeaseTime = Long.max(lockAnnotation.leaseTime(), maxDefinedLeaseTime);
        }
        // Elements are turned into strings with String.valueOf. An empty collection adds no lock
        // and raises no error.
        if (lockKeyObj instanceof Collection) {
          Collection<String> keys = ((Collection<?>) lockKeyObj).stream()
              .map(String::valueOf)
              .collect(Collectors.toList());
          if (!CollectionUtils.isEmpty(keys)) {
            zLocks.add(createLock(lockAnnotation.ns(), keys));
          }
        } else if (lockKeyObj != null) {
          // A key such as "order-42" becomes "order_42" here and is logged, because the change
          // alters which lock is taken.
          String originalLockKey = lockKeyObj.toString();
          String sanitizedKey = sanitizeKey(originalLockKey);
          if (!sanitizedKey.equals(originalLockKey)) {
            log.info("Modified lockKey to: {} from: {}", sanitizedKey, originalLockKey);
          }
          zLocks.add(createLock(lockAnnotation.ns(), sanitizedKey));
        } else if (!lockAnnotation.ns().isNullKeysAllowed()) {
          throw new ZoomLockException("Failed to evaluate lock expression");
        }
      }

      try {
        // Fall back to default wait and lease times when no annotation defines them
        long waitTime =
            maxDefinedWaitTime >= 0L ? maxDefinedWaitTime : LockConstants.WAIT_TIME_MILLIS;
        long leaseTime =
            maxDefinedLeaseTime >= 0L ? maxDefinedLeaseTime : LockConstants.LEASE_TIME_MILLIS;
        for (ZLock zLock : zLocks) {
          log.info("Acquiring lock on {} with wait {}, lease {}", zLock.getName(), waitTime,
              leaseTime);
          // A lock is recorded as acquired only after this returns. If it throws, the remaining
          // locks are never tried.
          zLock.tryLock(waitTime, leaseTime);
          acquiredLocks.add(zLock);
          log.info("Acquired lock on {}", zLock.getName());
        }
      } catch (ZoomLockException e) {
        log.info("Failed to obtain all locks needed {}", e.getMessage());
        // The finally block releases the locks acquired here, and only those: unlocking any other
        // lock this thread holds would drop a hold taken by an enclosing locked call.
        throw new ZoomLockException(String.format("Error in acquiring lock: %s", e.getMessage()));
      }
      // Proceeding inside the outer try makes the finally block release the locks whether the
      // method returns or throws.
      return pjp.proceed();
    }
    finally {
      // Release follows acquisition order and covers only recorded locks, so a lock whose tryLock
      // failed is never unlocked here.
      for (ZLock lock : acquiredLocks) {
        log.info("Releasing lock on path {}", lock.getName());
        tryUnlock(lock);
      }
    }
  }

  /**
   * Catching the failure lets the loop in the finally block go on releasing the other locks. It
   * also keeps the method's own result or exception intact.
   */
  private void tryUnlock(ZLock zLock) {
    try {
      zLock.unlock();
      log.info("Released lock on path {}", zLock.getName());
    } catch (ZoomLockException e) {
      log.error("Failed to unlock lock {}", zLock.getName());
    }
  }

  private ZLock createLock(LockEntityName lockNamespace, String key) {
    // The lock's name is its sanitized-once key, so it reads as namespace, separator and key in
    // logs.
    return doCreateLock(lockNamespace, Collections.singletonList(key), key);
  }

  // Multi-key locks get a random name since no single key identifies them
  private ZLock createLock(LockEntityName lockNamespace, Collection<String> keys) {
    return doCreateLock(lockNamespace, keys, UUID.randomUUID().toString());
  }

  private ZLock doCreateLock(LockEntityName lockNamespace, Collection<String> keys,
      String lockName) {
    // Sanitizing again changes nothing for a scalar key, which is already clean, but it cleans
    // every element of a collection key.
    List<String> sanitizedKeys = keys.stream()
        .map(this::sanitizeKey)
        .collect(Collectors.toList());
    RLock rLock = lockExecutorHelper
        .getRedissonLockFromEntityIdList(serviceName, lockNamespace, sanitizedKeys);
    return new ZRedissonFairLock(rLock,
        lockNamespace.name() + LockConstants.NAMESPACE_KEY_SEPERATOR + lockName);
  }

  // Replaces every character other than letters, digits and underscore with an underscore
  private String sanitizeKey(String key) {
    return key.replaceAll("[^a-zA-Z0-9_]", "_");
  }

  @Override
  public int getOrder() {
    // Spring orders this advice by this value against other ordered advice; lower values wrap
    // outermost.
    return 0;
  }
}
