/*
 * Reacts to exceptions thrown by methods marked with AlertOnFailure by logging the failure,
 * sending an HTML alert email off the calling thread, and rethrowing the original exception. The
 * pointcut selects the annotated methods, and the advice passes the join point and exception to
 * sendAlertEmail through CompletableFuture.runAsync. sendAlertEmail builds the request from the
 * method signature, a truncated stack trace and the addresses in AlertEmailConstants, then hands
 * it to the injected EmailService.
 */
package com.dortavik.distributed.aspect;

import com.dortavik.distributed.util.AlertEmailConstants;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.notification.common.request.SendEmailRequest;

import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Aspect
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AlertOnFailureAspect {

  /**
   * Set through the Lombok-generated constructor and used only by the asynchronous send.
   */
  private final EmailService emailService;

  @Pointcut("@annotation(com.dortavik.distributed.annotation.AlertOnFailure)")
  public void annotationPointcut() {}

  @AfterThrowing(pointcut = "annotationPointcut()", throwing = "exception")
  public void alertOnFailureAdvice(final JoinPoint joinPoint, Throwable exception)
      throws Throwable {
    log.error(
        "Exception occurred in method: {} with error message: {}",
        joinPoint.getSignature().toShortString(),
        exception.getMessage());

    // Without an executor argument, runAsync uses the default async pool, so the failing caller
    // does not wait for the mail. The returned future is not kept, so an exception from sending
    // stays inside it and is not logged here.
    CompletableFuture.runAsync(
        () ->
            sendAlertEmail(joinPoint, exception));
    // The original exception still reaches the caller after the alert is queued.
    throw exception;
  }

  private void sendAlertEmail(final JoinPoint joinPoint, final Throwable exception) {
    String methodName = joinPoint.getSignature().getName();
    String className = joinPoint.getSignature().getDeclaringTypeName();

    // Prepare the email content
    StringBuilder body = new StringBuilder("Exception caught in method:");
    body.append("<br>");
    body.append(methodName);
    body.append("<br>");
    body.append("Class: ");
    body.append("<br>");
    body.append(className);
    body.append("<br><br>");
    body.append(exception.getMessage());
    body.append("<br><br>");

    // If stack trace is available, add the first few elements
    StackTraceElement[] stackTrace = exception.getStackTrace();
    // At most ten frames are listed, each followed by a line break. A 25-frame trace gives frames
    // 0 to 9 and then "...", while a 4-frame trace gives all four frames and no ellipsis.
    int maxStackTraceElements = 10;
    for (int i = 0; i < Math.min(maxStackTraceElements, stackTrace.length); i++) {
      body.append(stackTrace[i].toString());
      body.append("<br>");
    }
    if (stackTrace.length > maxStackTraceElements) {
      body.append("...");
    }

    // Falls back to UNKNOWN when the signature gives no method name.
    String subject = "Exception in scheduler : " + (methodName == null ? "UNKNOWN" : methodName);

    SendEmailRequest sendEmailRequest = new SendEmailRequest();
    // Takes the builder's current contents as the body, with <br> tags as line breaks.
    sendEmailRequest.setBody(String.valueOf(body));
    sendEmailRequest.setSubject(subject);
    // Sender and recipients come from AlertEmailConstants, and the remaining optional fields are
    // explicitly left null.
    sendEmailRequest.setFrom(AlertEmailConstants.SCHEDULER_HEALTH_DL);
    sendEmailRequest.setTo(AlertEmailConstants.ALERT_EMAIL_RECIPIENTS);
    sendEmailRequest.setAttachmentList(null);
    sendEmailRequest.setBcc(null);
    sendEmailRequest.setRequestId(null);
    sendEmailRequest.setClientCode(null);
    sendEmailRequest.setReplyTo(null);

    log.info("Sending alert email with subject: {}", subject);
    // Send the email
    emailService.send(sendEmailRequest);
  }
}
