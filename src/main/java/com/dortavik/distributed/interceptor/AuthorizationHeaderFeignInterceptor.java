/*
 * Adds an Authorization header to each outgoing Feign request, using the token service's current
 * token.
 */
package com.dortavik.distributed.interceptor;

import com.dortavik.distributed.cache.SSOTokenService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class AuthorizationHeaderFeignInterceptor implements RequestInterceptor {
  private static final String AUTHORIZATION_HEADER = "Authorization";
  private final SSOTokenService ssoTokenService;

  public AuthorizationHeaderFeignInterceptor(SSOTokenService ssoTokenService) {
    this.ssoTokenService = ssoTokenService;
  }

  @Override
  public void apply(RequestTemplate requestTemplate) {
    // The token is fetched again on every request, so a renewed token is used from the next call
    // on.
    requestTemplate.header(AUTHORIZATION_HEADER, ssoTokenService.getAuthToken());
  }
}
