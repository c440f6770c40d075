package com.dortavik.zoom.util.cache.service;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the zoom-util cache library's provider of values shared through Redis.
 */
@Component("zoomUtilsCacheProvider")
public class CacheProvider {
  private final RedissonClient redissonClient;

  public CacheProvider(RedissonClient redissonClient) {
    this.redissonClient = redissonClient;
  }

  public <T> RBucket<T> getDistributedReference(String key) {
    return redissonClient.getBucket(key);
  }
}
