/*
 * Reads the Spring active-profile system property and reports whether it names anything other than
 * production; the class is static-only.
 */
package com.dortavik.distributed.util;

import org.apache.commons.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnvUtils {
  private static final Logger log = LoggerFactory.getLogger(EnvUtils.class);

  private static final String PRODUCTION_ENV = "production";

  public static boolean isNonProdEnvironment() {
    final String profile = getActiveProfile();
    // An unset or empty profile counts as non-production, and the comparison ignores case, so
    // "Production" counts as production.
    return StringUtils.isEmpty(profile) || !PRODUCTION_ENV.equalsIgnoreCase(profile);
  }

  public static String getActiveProfile() {
    return System.getProperty("spring.profiles.active");
  }

  private EnvUtils() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
