/*
 * Keeps the SSO token in a distributed bucket under a fixed key, so every process using the same
 * cache shares one token. An empty or rejected token is replaced through the helper and written
 * back, and callers get it with a Bearer prefix.
 */
package com.dortavik.distributed.cache.impl;

import com.dortavik.distributed.cache.SSOTokenHelperService;
import com.dortavik.distributed.cache.SSOTokenService;
import com.dortavik.zoom.util.cache.service.CacheProvider;

import org.apache.commons.lang.StringUtils;
import org.redisson.api.RBucket;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RedisSSOTokenServiceImpl implements SSOTokenService {

  private static final String BEARER_PREFIX = "Bearer ";
  /**
   * Bucket name shared by reads, writes and deletes; changing it orphans any token already stored.
   */
  private static final String BEARER_TOKEN_KEY = "BEARER_TOKEN";
  private final CacheProvider cacheProvider;
  private final SSOTokenHelperService ssoTokenHelperService;

  public RedisSSOTokenServiceImpl(@Qualifier("zoomUtilsCacheProvider")
      final CacheProvider cacheProvider, final SSOTokenHelperService ssoTokenHelperService) {
    this.cacheProvider = cacheProvider;
    this.ssoTokenHelperService = ssoTokenHelperService;
  }

  public String getAuthToken() {
    return BEARER_PREFIX + getSsoToken();
  }

  public void clearToken() {
    // Deleting the bucket makes the next getAuthToken fetch and store a new token.
    RBucket<String> ssoToken = cacheProvider.getDistributedReference(BEARER_TOKEN_KEY);
    ssoToken.delete();
  }

  private String getSsoToken() {
    RBucket<String> ssoToken = cacheProvider.getDistributedReference(BEARER_TOKEN_KEY);
    String token = ssoToken.get();
    // A missing bucket value reads as null, which isEmpty treats like an empty token.
    if (StringUtils.isEmpty(token)
        || !ssoTokenHelperService.isValidTokenCached(token)) {
      token = ssoTokenHelperService.doGetToken();
      // Stored only after doGetToken returns, so a failed fetch leaves the old bucket value in
      // place.
      ssoToken.set(token);
    }
    return token;
  }


}
