package com.dortavik.oauth2.resource.controller;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Stand-in for the SSO client's response: a status and, on success, the answer.
 */
@Getter
@AllArgsConstructor
public class Response<T> {
  private final RequestStatus status;
  private final T response;

  public enum RequestStatus {
    SUCCESS,
    FAILURE
  }
}
