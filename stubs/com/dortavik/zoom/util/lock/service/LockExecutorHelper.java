package com.dortavik.zoom.util.lock.service;

import com.dortavik.zoom.util.lock.enums.LockEntityName;

import java.util.List;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the zoom-util lock library's helper: Redisson fair locks named service/entity/id.
 */
@Component("zoomUtilsLockExecutorHelper")
public class LockExecutorHelper {
  private final RedissonClient redissonClient;

  public LockExecutorHelper(RedissonClient redissonClient) {
    this.redissonClient = redissonClient;
  }

  /**
   * One fair lock for a single id; for several ids, one multi-lock over a fair lock for each.
   */
  public RLock getRedissonLockFromEntityIdList(String serviceName, LockEntityName entity,
      List<String> ids) {
    RLock[] locks = ids.stream()
        .map(id -> redissonClient.getFairLock(serviceName + "/" + entity.name() + "/" + id))
        .toArray(RLock[]::new);
    return locks.length == 1 ? locks[0] : redissonClient.getMultiLock(locks);
  }
}
