package com.dortavik.oauth2.resource.service;

import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.controller.Response.RequestStatus;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Plain stand-in for the SSO sign-in service's client, which is not rebuilt here: any non-empty
 * username and password get a new random token, and only tokens issued by this instance are valid.
 */
@Service
public class SsoService {
  private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

  public Response<String> getUserAccessToken(String username, String password) {
    if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
      return new Response<>(RequestStatus.FAILURE, null);
    }
    String token = UUID.randomUUID().toString();
    issuedTokens.add(token);
    return new Response<>(RequestStatus.SUCCESS, token);
  }

  public Response<String> checkUserAccessToken(String token) {
    return new Response<>(
        issuedTokens.contains(token) ? RequestStatus.SUCCESS : RequestStatus.FAILURE, null);
  }
}
