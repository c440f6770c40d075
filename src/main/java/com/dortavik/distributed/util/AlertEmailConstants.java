/*
 * Holds the fixed sender address and the immutable recipient list used for scheduler failure alert
 * emails.
 */
package com.dortavik.distributed.util;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class AlertEmailConstants {
  public static final List<String> ALERT_EMAIL_RECIPIENTS =
      ImmutableList.of("alert.recipient@company.example");

  public static final String SCHEDULER_HEALTH_DL = "devops@company.example";
}
