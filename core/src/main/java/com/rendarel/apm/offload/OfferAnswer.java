/*
 * Reports the outcome of one OffHeapCache.offer() call to OffHeapCacheManager. status says whether
 * the record was stored, and needToWriteToNextCacheFile says the file had no room for it.
 */
package com.rendarel.apm.offload;

public class OfferAnswer {
  Boolean status;
  Boolean needToWriteToNextCacheFile;
  Exception exception;
  Boolean queueIsFull;
  /**
   * Set by its initializer, so isIdle is false unless the three-argument constructor gives another
   * value.
   */
  Boolean isIdle = false;

  public OfferAnswer() {
    status = true;
    needToWriteToNextCacheFile = false;
    queueIsFull = false;
  }

  public OfferAnswer(Boolean status, Boolean needToWriteToNextCacheFile) {
    this.status = status;
    this.needToWriteToNextCacheFile = needToWriteToNextCacheFile;
    this.queueIsFull = false;
  }

  public OfferAnswer(Boolean status, Boolean needToWriteToNextCacheFile, Boolean isIdle) {
    this.status = status;
    this.needToWriteToNextCacheFile = needToWriteToNextCacheFile;
    this.queueIsFull = false;
    this.isIdle = isIdle;
  }

  /**
   * needToWriteToNextCacheFile is left null by this constructor and by the exception one, so its
   * getter returns null for those answers.
   */
  public OfferAnswer(Boolean queueIsFull) {
    status = false;
    this.queueIsFull = queueIsFull;
  }

  public OfferAnswer(Exception e) {
    status = false;
    this.exception = e;
    this.queueIsFull = false;
  }

  public Boolean getStatus() {
    return status;
  }

  public void setStatus(Boolean status) {
    this.status = status;
  }

  public Boolean getNeedToWriteToNextCacheFile() {
    return needToWriteToNextCacheFile;
  }

  public void setNeedToWriteToNextCacheFile(Boolean needToWriteToNextCacheFile) {
    this.needToWriteToNextCacheFile = needToWriteToNextCacheFile;
  }

  public Boolean getQueueIsFull() {
    return queueIsFull;
  }

  public void setQueueIsFull(Boolean queueIsFull) {
    this.queueIsFull = queueIsFull;
  }

  public Boolean getIdle() {
    return isIdle;
  }
}
