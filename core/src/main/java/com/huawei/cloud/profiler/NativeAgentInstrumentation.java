package com.huawei.cloud.profiler;

import java.io.FileDescriptor;

// this class provides native methods as static methods
// to help java to invoke native calls.
// the calls to the native methods are injected by the bytecode
// instrumentor so it will record some runtime information such as
// socket/file IO performance. it also provides a native method to
// start the HR timer.

public class NativeAgentInstrumentation {

  // native method used to reference a newly created stream or file object
  // for later read/write calls
  public static native void _newObj(Object obj);

  // native method used to track a newly created array instance, since
  // array creation has no explicit constructor
  public static native void _newArr(Object obj);

  // starts the high-resolution timer
  public static native void startHrTimer();

  /**
   * Read samples take the byte count first and return an int, so the call can wrap a read whose
   * result is already on the operand stack; write samples take the receiver first and return
   * nothing.
   */
  public static native int recordFileReadSample(int bytes, Object fileInputStreamThis);
  public static native void recordFileWriteSample(Object fileOutputStreamThis, int bytes);
  public static native int recordRandomAccessFileReadSample(int bytes, Object randomAccessFileThis);
  public static native void recordRandomAccessFileWriteSample(Object randomAccessFileThis, int bytes);
  public static native void recordSocketWriteSample(Object socketThis, int bytes);
  public static native int recordSocketReadSample(int bytes, Object socketThis);

  // sampling methods taking an explicit file descriptor

  public static native int recordFileReadSampleNoFD(int bytes, Object fileInputStreamThis, FileDescriptor fd);
  /**
   * NoFD variants pass the FileDescriptor explicitly and all return int, including writes, so
   * every one of them can wrap a value left on the stack.
   */
  public static native int recordFileWriteSampleNoFD(int bytes, Object fileOutputStreamThis, FileDescriptor fd);
  public static native int recordSocketWriteSampleNoFD(int bytes, Object socketThis, FileDescriptor fd);
  public static native int recordSocketReadSampleNoFD(int bytes, Object socketThis, FileDescriptor fd);

  /**
   * Long variants carry long byte counts and return long, for IO calls whose count is a long
   * rather than an int.
   */
  public static native long recordFileWriteLongSampleNoFD(long bytes, Object fileOutputStreamThis, FileDescriptor fd);
  public static native long recordFileReadLongSampleNoFD(long bytes, Object fileInputStreamThis, FileDescriptor fd);
  public static native long recordSocketWriteLongSampleNoFD(long bytes, Object socketThis, FileDescriptor fd);
  public static native long recordSocketReadLongSampleNoFD(long bytes, Object socketThis, FileDescriptor fd);

}
