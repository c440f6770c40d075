/*
 * Caches one SSO token in memory and fetches a new one through the helper when it is empty or
 * rejected. The token is returned with a Bearer prefix.
 */
package com.dortavik.distributed.cache.impl;

import com.dortavik.distributed.cache.SSOTokenHelperService;
import com.dortavik.distributed.cache.SSOTokenService;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LocalSSOTokenServiceImpl implements SSOTokenService {

  private static final String BEARER_PREFIX = "Bearer ";
  /**
   * Static, so every instance in the JVM shares the same token; null means nothing is cached yet.
   */
  private static String BEARER_TOKEN = null;
  private final SSOTokenHelperService ssoTokenHelperService;

  public LocalSSOTokenServiceImpl(final SSOTokenHelperService ssoTokenHelperService) {
    this.ssoTokenHelperService = ssoTokenHelperService;
  }

  public String getAuthToken() {
    return BEARER_PREFIX + getSsoToken();
  }

  public synchronized void clearToken() {
    BEARER_TOKEN = null;
  }

  /**
   * Synchronized so concurrent callers do not each fetch a new token at the same time.
   */
  private synchronized String getSsoToken() {
    String ssoToken = BEARER_TOKEN;
    // Every call checks the cached token with the helper, so a cache hit still costs one
    // validation call.
    if (StringUtils.isEmpty(ssoToken)
        || !ssoTokenHelperService.isValidTokenCached(ssoToken)) {
      BEARER_TOKEN = ssoTokenHelperService.doGetToken();
    }
    return BEARER_TOKEN;
  }


}
