package com.dortavik.notification.common.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the notification service's email request.
 */
@Getter
@Setter
public class SendEmailRequest {
  private String body;
  private String subject;
  private String from;
  private List<String> to;
  private List<String> attachmentList;
  private List<String> bcc;
  private String requestId;
  private String clientCode;
  private String replyTo;
}
