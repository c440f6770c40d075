package com.dortavik.zoom.util.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the zoom-util libraries' Redis connection: one RedissonClient at the address that
 * the setting redis.address gives.
 */
@Configuration
public class RedissonClientConfig {

  @Bean(destroyMethod = "shutdown")
  public RedissonClient redissonClient(
      @Value("${redis.address:redis://127.0.0.1:6379}") String redisAddress) {
    Config config = new Config();
    config.useSingleServer().setAddress(redisAddress);
    return Redisson.create(config);
  }
}
