/*
 * Supplies a Bearer authorization value and lets callers discard the cached token.
 */
package com.dortavik.distributed.cache;

public interface SSOTokenService {
  String getAuthToken();

  void clearToken();
}
