/*
 * Registers the Feign request interceptor and hands it the Redis-backed token service, so every
 * process shares one cached token.
 */
package com.dortavik.distributed.config;

import com.dortavik.distributed.cache.impl.RedisSSOTokenServiceImpl;
import com.dortavik.distributed.interceptor.AuthorizationHeaderFeignInterceptor;

import feign.RequestInterceptor;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AuthorizationFeignClientConfig {

  /**
   * Injected by concrete class, so the Redis implementation is chosen even though
   * LocalSSOTokenServiceImpl also implements SSOTokenService.
   */
  private final RedisSSOTokenServiceImpl ssoTokenService;

  @Bean
  RequestInterceptor feignRequestInterceptor() {
    return new AuthorizationHeaderFeignInterceptor(ssoTokenService);
  }
}
