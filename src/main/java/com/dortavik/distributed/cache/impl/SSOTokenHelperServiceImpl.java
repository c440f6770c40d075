/*
 * Uses the SSO service with credentials from the sso.username and sso.password properties. It logs
 * in to get a token and asks the same service whether a token is still accepted.
 */
package com.dortavik.distributed.cache.impl;

import com.dortavik.distributed.cache.SSOTokenHelperService;
import com.dortavik.distributed.exceptions.FinanceException;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SSOTokenHelperServiceImpl implements SSOTokenHelperService {

    private final SsoService ssoService;

    @Value("${sso.username}")
    private String ssoUsername;

    @Value("${sso.password}")
    private String ssoPassword;

    public SSOTokenHelperServiceImpl(final SsoService ssoService) {
        this.ssoService = ssoService;
    }

    public String doGetToken() {
        final Response<String> tokenResponse = ssoService.getUserAccessToken(ssoUsername, ssoPassword);

        // Any status other than SUCCESS throws, so callers never receive or cache a failed token.
        if (!Response.RequestStatus.SUCCESS.equals(tokenResponse.getStatus())) {
            throw new FinanceException("Failed to fetch token");
        }
        return tokenResponse.getResponse();
    }

    public boolean isValidTokenCached(final String token) {
        final Response<String> response = ssoService.checkUserAccessToken(token);
        // Only a SUCCESS status counts as valid; any other status makes the caching services fetch
        // a new token.
        return Response.RequestStatus.SUCCESS.equals(response.getStatus());
    }
}
