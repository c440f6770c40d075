/*
 * Runs the library inside a small Spring context, as a using service would: this class scans the
 * library's beans and supplies an EmailService that prints each email and counts down EMAILED.
 * main books each key given on the command line under a lock, then calls a method that fails so
 * that an alert email is sent. It waits for that email, then prints the Authorization header the
 * Feign interceptor adds and whether the environment counts as non-production.
 */
package example;

import com.dortavik.distributed.annotation.AlertOnFailure;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.distributed.util.EnvUtils;
import com.dortavik.finance.service.abstracts.EmailService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * Example: a service that puts the library on its classpath. Needs Redis on 127.0.0.1:6379.
 * Run with: mvn test-compile exec:java -Dexec.args="CN_1 CN_2"
 */
@Configuration
@ComponentScan("com.dortavik")
@EnableAspectJAutoProxy
public class ExampleService {
  /**
   * One count, so main can wait until the alert email has been handled before going on.
   */
  private static final CountDownLatch EMAILED = new CountDownLatch(1);

  @Bean
  EmailService emailService() {
    return request -> {
      System.out.printf("Email: subject=%s, from=%s, to=%s%n  body=%s%n", request.getSubject(),
          request.getFrom(), request.getTo(), request.getBody());
      EMAILED.countDown();
    };
  }

  @Bean
  Consignments consignments() {
    return new Consignments();
  }

  public static class Consignments {
    @Locks(@Lock(ns = LockNamespace.CONSIGNMENT_BOOK, key = "#{#args[0]}"))
    public void book(String consignment) {
      System.out.println("Booked consignment with key " + consignment);
    }

    @AlertOnFailure
    public void runSchedule() {
      throw new IllegalStateException("schedule failed");
    }
  }

  public static void main(String[] args) throws InterruptedException {
    // putIfAbsent keeps values given with -D on the command line and fills in the service name and
    // SSO credentials otherwise.
    System.getProperties().putIfAbsent("service.name", "example-service");
    System.getProperties().putIfAbsent("sso.username", "example-user");
    System.getProperties().putIfAbsent("sso.password", "example-password");
    // Closing the context at the end of the block destroys its beans, including the Redis
    // connection.
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(ExampleService.class)) {
      Consignments consignments = context.getBean(Consignments.class);
      // With no arguments, only CN_1 is booked.
      for (String key : args.length > 0 ? args : new String[] {"CN_1"}) {
        consignments.book(key);
      }

      try {
        // The failure still reaches the caller after the alert advice runs, so it is caught here
        // to let the example go on.
        consignments.runSchedule();
      } catch (IllegalStateException e) {
        System.out.println("Came back: " + e);
      }
      // Waits at most 10 seconds for the alert email; the program goes on either way.
      EMAILED.await(10, TimeUnit.SECONDS);

      RequestTemplate request = new RequestTemplate();
      context.getBean(RequestInterceptor.class).apply(request);
      System.out.println("Authorization: " + request.headers().get("Authorization"));
      System.out.println("Non-production environment: " + EnvUtils.isNonProdEnvironment());
    }
  }
}
