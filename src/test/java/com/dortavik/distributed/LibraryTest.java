/*
 * Integration tests that start the library's beans next to a small Service configuration and drive
 * everything through the Jobs bean. They cover three areas: @Locks methods that hold Redis locks
 * keyed by their first argument, @AlertOnFailure methods that rethrow a failure and email a
 * report, and SSO tokens cached in Redis or in the JVM. Service replaces email sending with a
 * queue that the Alerting tests read. Locking deletes leftover lock keys before each test, and
 * Alerting empties the queue before each test.
 */
package com.dortavik.distributed;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavik.distributed.annotation.AlertOnFailure;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.cache.SSOTokenHelperService;
import com.dortavik.distributed.cache.impl.LocalSSOTokenServiceImpl;
import com.dortavik.distributed.cache.impl.RedisSSOTokenServiceImpl;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.distributed.exceptions.FinanceException;
import com.dortavik.distributed.util.AlertEmailConstants;
import com.dortavik.distributed.util.EnvUtils;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.zoom.util.cache.service.CacheProvider;
import com.dortavik.zoom.util.lock.exception.ZoomLockException;
import com.dortavik.zoom.util.lock.service.LockExecutorHelper;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The library as a service joins it: component scan of com.dortavik, AspectJ proxies, real Redis.
 */
@SpringJUnitConfig(LibraryTest.Service.class)
@TestPropertySource(properties = {
    "service.name=test-service", "sso.username=finance", "sso.password=secret"})
class LibraryTest {

  @Configuration
  @ComponentScan("com.dortavik")
  @EnableAspectJAutoProxy
  static class Service {
    /**
     * Static so that the EmailService bean and the nested test classes share one queue; tests use
     * a blocking poll with a timeout, so they wait for a request instead of needing it to be there
     * already.
     */
    static final BlockingQueue<SendEmailRequest> SENT = new LinkedBlockingQueue<>();

    @Bean
    EmailService emailService() {
      // EmailService has a single method, send, so add serves as its body and each request is
      // queued in order.
      return SENT::add;
    }

    @Bean
    Jobs jobs() {
      return new Jobs();
    }
  }

  static class Jobs {
    /**
     * The key is the first argument, and a collection locks each of its elements; timeoutInSeconds
     * = 1 is how long a call waits for another holder before failing.
     */
    @Locks(@Lock(ns = LockNamespace.CONSIGNMENT_BOOK, key = "#{#args[0]}", timeoutInSeconds = 1))
    public void book(Object key, Runnable body) {
      body.run();
    }

    /**
     * Without an explicit timeout; the null-key test shows that this namespace accepts a null key
     * where CONSIGNMENT_BOOK does not.
     */
    @Locks(@Lock(ns = LockNamespace.SPOT_DISCOUNT, key = "#{#args[0]}"))
    public void spot(Object key, Runnable body) {
      body.run();
    }

    /**
     * Throws the exact instance passed in, so a test can check that the advice rethrows that
     * object and not a wrapper.
     */
    @AlertOnFailure
    public void fail(RuntimeException failure) {
      throw failure;
    }

    @AlertOnFailure
    public void succeed() {}
  }

  @Autowired
  Jobs jobs;

  @Nested
  class Locking {
    @Autowired
    LockExecutorHelper lockExecutorHelper;
    @Autowired
    RedissonClient redisson;

    @BeforeEach
    void dropLocksLeftByAnEndedRun() {
      // A lock still held by a run that ended mid-test would make later calls on the same key
      // fail; the pattern matches the names built with service name test-service.
      redisson.getKeys().deleteByPattern("*test-service/*");
    }

    /**
     * Builds the same Redisson lock for service test-service and CONSIGNMENT_BOOK, and asks
     * whether any thread holds it, so it can be called from inside a locked body.
     */
    boolean isLocked(String key) {
      return lockExecutorHelper.getRedissonLockFromEntityIdList("test-service",
          LockNamespace.CONSIGNMENT_BOOK, List.of(key)).isLocked();
    }

    @Test
    void runsHoldingTheKeysLockAndReleasesIt() {
      AtomicBoolean heldInside = new AtomicBoolean();
      jobs.book("k1", () -> heldInside.set(isLocked("k1")));
      assertTrue(heldInside.get());
      assertFalse(isLocked("k1"));
    }

    @Test
    void collectionKeyLocksAllItsKeys() {
      AtomicBoolean heldInside = new AtomicBoolean();
      jobs.book(List.of("c1", "c2"), () -> heldInside.set(isLocked("c1") && isLocked("c2")));
      assertTrue(heldInside.get());
      assertFalse(isLocked("c1") || isLocked("c2"));
    }

    @Test
    void callFailsWhileTheKeyIsHeldElsewhere() throws InterruptedException {
      assertBlockedWhileHeld("k2", "k2");
    }

    @Test
    void keysThatSanitizeAlikeShareOneLock() throws InterruptedException {
      // Two different keys are expected to map to one lock name, so holding a-b blocks a call on
      // a.b.
      assertBlockedWhileHeld("a-b", "a.b");
    }

    @Test
    void callWaitsUpToItsTimeoutInSecondsForTheHolder() throws InterruptedException {
      CountDownLatch release = new CountDownLatch(1);
      Thread holder = holdElsewhere("k3", release);
      // Release comes after 300 ms, inside the 1-second timeoutInSeconds of book, so this thread's
      // call waits and then runs the body instead of failing.
      CompletableFuture.delayedExecutor(300, MILLISECONDS).execute(release::countDown);
      AtomicBoolean ran = new AtomicBoolean();
      jobs.book("k3", () -> ran.set(true));
      assertTrue(ran.get());
      holder.join();
    }

    /**
     * A second thread holds heldKey until the finally block. The call on calledKey must wait out
     * its 1-second timeout, fail with the lock message and not run its body. Releasing and joining
     * in finally frees the lock before the next test, even when an assertion fails.
     */
    void assertBlockedWhileHeld(String heldKey, String calledKey) throws InterruptedException {
      CountDownLatch release = new CountDownLatch(1);
      Thread holder = holdElsewhere(heldKey, release);
      try {
        AtomicBoolean ran = new AtomicBoolean();
        ZoomLockException e = assertThrows(ZoomLockException.class,
            () -> jobs.book(calledKey, () -> ran.set(true)));
        assertTrue(e.getMessage().startsWith("Error in acquiring lock: "), e.getMessage());
        assertFalse(ran.get());
      } finally {
        release.countDown();
        holder.join();
      }
    }

    /**
     * Redisson locks are reentrant for the owning thread, so contention needs a separate thread.
     * The thread stays inside book until release counts down or 10 seconds pass. The method
     * returns only after the body has started, so the caller knows the lock is held.
     */
    Thread holdElsewhere(String key, CountDownLatch release) throws InterruptedException {
      CountDownLatch held = new CountDownLatch(1);
      Thread holder = new Thread(() -> jobs.book(key, () -> {
        held.countDown();
        try {
          release.await(10, SECONDS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag that await cleared.
          Thread.currentThread().interrupt();
        }
      }));
      holder.start();
      // Fails the test if the holder did not get into the body within 10 seconds.
      assertTrue(held.await(10, SECONDS));
      return holder;
    }

    @Test
    void failedNestedCallKeepsTheEnclosingCallsLock() throws InterruptedException {
      CountDownLatch release = new CountDownLatch(1);
      Thread holder = holdElsewhere("n2", release);
      AtomicBoolean stillHeld = new AtomicBoolean();
      // This thread holds n1 while the nested call on [n1, n2] re-enters n1 but cannot get n2,
      // which the other thread holds. Undoing the partial nested acquire must leave the outer hold
      // on n1 in place.
      jobs.book("n1", () -> {
        assertThrows(ZoomLockException.class, () -> jobs.book(List.of("n1", "n2"), () -> {}));
        // Recorded here and asserted only after the holder thread has been released and joined.
        stillHeld.set(isLocked("n1"));
      });
      release.countDown();
      holder.join();
      assertTrue(stillHeld.get());
    }

    @Test
    void nullKeyFailsUnlessTheNamespaceAllowsIt() {
      AtomicBoolean ran = new AtomicBoolean();
      ZoomLockException e = assertThrows(ZoomLockException.class,
          () -> jobs.book(null, () -> ran.set(true)));
      assertEquals("Failed to evaluate lock expression", e.getMessage());
      assertFalse(ran.get());

      jobs.spot(null, () -> ran.set(true));
      assertTrue(ran.get());
    }
  }

  @Nested
  class Alerting {
    @BeforeEach
    void clearSent() {
      // SENT outlives each test, so emails left by an earlier test would otherwise be read here.
      Service.SENT.clear();
    }

    @Test
    void failureIsRethrownAndEmailed() throws InterruptedException {
      IllegalStateException failure = new IllegalStateException("boom");
      assertSame(failure, assertThrows(IllegalStateException.class, () -> jobs.fail(failure)));

      // Waits up to 10 seconds; if nothing arrives, email is null and the next line fails the
      // test.
      SendEmailRequest email = Service.SENT.poll(10, SECONDS);
      assertEquals("Exception in scheduler : fail", email.getSubject());
      assertEquals(AlertEmailConstants.SCHEDULER_HEALTH_DL, email.getFrom());
      assertEquals(AlertEmailConstants.ALERT_EMAIL_RECIPIENTS, email.getTo());
      StackTraceElement[] trace = failure.getStackTrace();
      // More than ten frames are needed so that the body must be cut short: it lists frames 0
      // through 9 and then ends with "...".
      assertTrue(trace.length > 10);
      assertTrue(email.getBody().startsWith("Exception caught in method:<br>fail<br>Class: <br>"
          + Jobs.class.getName() + "<br><br>boom<br><br>" + trace[0] + "<br>"), email.getBody());
      assertTrue(email.getBody().endsWith("<br>" + trace[9] + "<br>..."), email.getBody());
      // No second request arrives within 500 ms, so one failure produces one email.
      assertNull(Service.SENT.poll(500, MILLISECONDS));
    }

    @Test
    void returningMethodSendsNothing() throws InterruptedException {
      jobs.succeed();
      assertNull(Service.SENT.poll(500, MILLISECONDS));
    }
  }

  @Nested
  class Tokens {
    @Autowired
    RequestInterceptor requestInterceptor;
    @Autowired
    RedisSSOTokenServiceImpl redisTokens;
    @Autowired
    LocalSSOTokenServiceImpl localTokens;
    @Autowired
    CacheProvider cacheProvider;

    RBucket<String> storedToken() {
      // The same Redis bucket that the token services use, so a test can read or overwrite the
      // stored token.
      return cacheProvider.getDistributedReference("BEARER_TOKEN");
    }

    @Test
    void feignRequestCarriesTheTokenRedisHolds() {
      RequestTemplate template = new RequestTemplate();
      requestInterceptor.apply(template);
      // headers() maps to a Collection, so it is copied into a List to compare by value; the
      // stored value is read after apply, which must have fetched and stored it.
      assertEquals(List.of("Bearer " + storedToken().get()),
          List.copyOf(template.headers().get("Authorization")));
    }

    @Test
    void redisTokenIsReusedReplacedWhenRejectedAndFetchedAfterClear() {
      String first = redisTokens.getAuthToken();
      assertEquals(first, redisTokens.getAuthToken());

      // A value the SSO check rejects, so the next getAuthToken has to fetch and store a new
      // token.
      storedToken().set("rejected");
      String replaced = redisTokens.getAuthToken();
      assertNotEquals("Bearer rejected", replaced);
      assertEquals(replaced, "Bearer " + storedToken().get());

      redisTokens.clearToken();
      // Each fetch issues a new token, so the value fetched after clearing differs from the one
      // before.
      assertNotEquals(replaced, redisTokens.getAuthToken());
    }

    @Test
    void jvmTokenIsReusedAndFetchedAfterClear() {
      String first = localTokens.getAuthToken();
      assertEquals(first, localTokens.getAuthToken());
      localTokens.clearToken();
      assertNotEquals(first, localTokens.getAuthToken());
    }
  }

  @Nested
  @TestPropertySource(properties = "sso.password=")
  class WithoutSsoPassword {
    @Autowired
    SSOTokenHelperService ssoTokenHelperService;

    @Test
    void fetchingTheTokenFails() {
      FinanceException e = assertThrows(FinanceException.class, ssoTokenHelperService::doGetToken);
      assertEquals("Failed to fetch token", e.getMessage());
    }
  }

  @Test
  void onlyTheProductionProfileCountsAsProduction() {
    // Saved and restored in finally, because the system property is global to the JVM and other
    // tests read it.
    String saved = System.getProperty("spring.profiles.active");
    try {
      // An unset profile counts as non-production; of the three values tried, only PRODUCTION
      // counts as production.
      System.clearProperty("spring.profiles.active");
      assertTrue(EnvUtils.isNonProdEnvironment());
      System.setProperty("spring.profiles.active", "PRODUCTION");
      assertFalse(EnvUtils.isNonProdEnvironment());
      System.setProperty("spring.profiles.active", "staging");
      assertTrue(EnvUtils.isNonProdEnvironment());
    } finally {
      if (saved == null) {
        System.clearProperty("spring.profiles.active");
      } else {
        System.setProperty("spring.profiles.active", saved);
      }
    }
  }
}
