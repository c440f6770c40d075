package com.dortavik.finance.service.abstracts;

import com.dortavik.notification.common.request.SendEmailRequest;

/**
 * Stand-in for the using service's email sender: that service hands in the implementation.
 */
public interface EmailService {
  void send(SendEmailRequest sendEmailRequest);
}
