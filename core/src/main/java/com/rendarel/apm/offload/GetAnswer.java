/*
 * Carries the result of one OffHeapCache.get() call: whether a record was read, its bytes boxed as
 * Byte[], and whether the reader has caught up with the writer so the file can be reused.
 */
package com.rendarel.apm.offload;

import org.apache.commons.lang3.ArrayUtils;

public class GetAnswer {

  Boolean status;
  Boolean isEmpty;
  Boolean needToReadTFromNextCacheFile;
  Exception exception;
  Byte[] arr;

  public GetAnswer(byte[] arr) {
    this.arr = ArrayUtils.toObject(arr);
    status = true;
    needToReadTFromNextCacheFile = false;
    isEmpty = false;
  }

  /**
   * get() starts from (false, false) and sets the record and flags as it reads; arr stays null
   * until a full record is found.
   */
  public GetAnswer(Boolean status, Boolean needToReadTFromNextCacheFile) {
    this.needToReadTFromNextCacheFile = needToReadTFromNextCacheFile;
    this.status = status;
    isEmpty = false;
  }

  public GetAnswer(Boolean isEmpty) {
    this.isEmpty = isEmpty;
    status = false;
    needToReadTFromNextCacheFile = false;
  }

  /**
   * status and arr stay null here, so getStatus() returns null for an exception answer.
   */
  public GetAnswer(Exception e) {
    this.exception = e;
    this.needToReadTFromNextCacheFile = false;
    this.isEmpty = false;

  }

  public Boolean getStatus() {
    return status;
  }

  public void setStatus(Boolean status) {
    this.status = status;
  }

  public Boolean getEmpty() {
    return isEmpty;
  }

  public void setEmpty(Boolean empty) {
    isEmpty = empty;
  }

  public Boolean getNeedToReadTFromNextCacheFile() {
    return needToReadTFromNextCacheFile;
  }

  public void setNeedToReadTFromNextCacheFile(Boolean needToReadTFromNextCacheFile) {
    this.needToReadTFromNextCacheFile = needToReadTFromNextCacheFile;
  }

  public Byte[] getArr() {
    return arr;
  }

  public void setArr(Byte[] arr) {
    this.arr = arr;
  }
}
