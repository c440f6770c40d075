/*
 * Fetches a fresh SSO token and checks whether a held token is valid.
 */
package com.dortavik.distributed.cache;

public interface SSOTokenHelperService {
      String doGetToken();

      boolean isValidTokenCached(String token);
}
