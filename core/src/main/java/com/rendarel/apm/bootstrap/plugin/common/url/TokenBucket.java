/*
 * Shared token counter: a caller sets the count, and each consume call then draws from it
 * atomically until it reaches zero.
 */
package com.rendarel.apm.bootstrap.plugin.common.url;

import java.util.concurrent.atomic.AtomicLong;

public class TokenBucket {
  public static TokenBucket INSTANCE;

  private final AtomicLong bucket = new AtomicLong();

  public static TokenBucket getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TokenBucket();
    }
    return INSTANCE;
  }

  public void setTokens(long token) {
    bucket.set(token);
  }

  /**
   * This succeeds whenever any token was left, even if fewer were left than asked for. The count
   * drops by the amount asked or clamps to 0. For example, 3 minus 5 leaves 0 and returns true.
   */
  public boolean substructTokens(int token) {
    return bucket.getAndUpdate(x -> x > token ? x - token : 0) > 0;
  }

  public boolean consumeToken() {
    return substructTokens(1);
  }

  public long size() {
    return bucket.get();
  }
}
