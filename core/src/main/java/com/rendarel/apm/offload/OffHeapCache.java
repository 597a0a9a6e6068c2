/*
 * Stores byte records in one memory-mapped file of FILE_SIZE (1 MiB) as an append-then-read
 * buffer. offer() appends a record plus a newline through a read-write mapping. get() scans a
 * separate read-only mapping of the same range until it meets a newline, stopping at the writer's
 * position. Both positions only grow until init() maps the file again from offset 0, which lets a
 * drained file be reused.
 */
package com.rendarel.apm.offload;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.exception.ApmRuntimeException;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.util.ByteArrayBuffer;

public class OffHeapCache {

  private static String cacheFilePefix = "cache";
  private static final int BUFFER_SIZE = 16384;
  private String cacheFile = null;
  private final int index;
  private ByteArrayBuffer bufferStr;
  private RandomAccessFile randomAccessFileWrite;
  RandomAccessFile randomAccessFileRead;
  private long FILE_SIZE = 1024 * 1024;
  private FileChannel fileChannelWrite;
  private FileChannel fileChannelRead;
  private MappedByteBuffer writeMappedByteBuffer;
  private MappedByteBuffer readMappedByteBuffer;

  long lastWrite = 0l;

  public OffHeapCache(int i_index) throws Exception {
    this.index = i_index;
    String appFolder = getAppFolderName();
    File f = new File(
        AgentConfigManager.getOffHeapFileDir() + File.separator + appFolder + File.separator
            + "cache");
    if (!f.exists()) {
      f.mkdirs();
    }
    // The file is named cache<index>, e.g. cache3, so each index has its own file; any existing
    // file of that name is deleted first.
    this.cacheFile = f.getCanonicalPath() + File.separator + cacheFilePefix + this.index;
    File file = new File(cacheFile);
    if (file.exists()) {
      file.delete();
    }

    this.randomAccessFileWrite = new RandomAccessFile(cacheFile, "rw");
    this.fileChannelWrite = randomAccessFileWrite.getChannel();
    this.randomAccessFileRead = new RandomAccessFile(cacheFile, "r");
    this.fileChannelRead = randomAccessFileRead.getChannel();
    bufferStr = new ByteArrayBuffer(BUFFER_SIZE);
    // The read-write mapping, made first, grows the file to FILE_SIZE, so the read-only mapping of
    // the same range is backed by the file.
    writeMappedByteBuffer = fileChannelWrite.map(FileChannel.MapMode.READ_WRITE, 0, FILE_SIZE);
    readMappedByteBuffer = fileChannelRead.map(FileChannel.MapMode.READ_ONLY, 0, FILE_SIZE);
  }

  public OffHeapCache init() {
    setLastAccess(System.currentTimeMillis());
    try {
      // Fresh mappings start both positions at 0, so the next offer() overwrites old records and
      // get() sees only what is written after this call.
      writeMappedByteBuffer = fileChannelWrite.map(FileChannel.MapMode.READ_WRITE, 0, FILE_SIZE);
      readMappedByteBuffer = fileChannelRead.map(FileChannel.MapMode.READ_ONLY, 0, FILE_SIZE);
      return this;
    } catch (IOException e) {
      LogFactory.getLogger().severe("Failed to add file to cache");
      throw new ApmRuntimeException("Failed to add file to cache");
    }
  }

  public OfferAnswer offer(byte[] bytes) {
    OfferAnswer answer = new OfferAnswer();
    try {
      byte[] DELIMITER = "\n".getBytes("UTF-8");
      // A record must end strictly before FILE_SIZE. At position 1,048,000, a 600-byte record
      // gives 1,048,601, which is not below 1,048,576, so it is refused with
      // needToWriteToNextCacheFile set and nothing is written.
      long nextPos = writeMappedByteBuffer.position() + bytes.length + DELIMITER.length;
      if (nextPos < FILE_SIZE) {
        writeMappedByteBuffer.put(bytes);
        writeMappedByteBuffer.put(DELIMITER);
        setLastAccess(System.currentTimeMillis());
      } else {
        answer.setStatus(false);
        answer.setNeedToWriteToNextCacheFile(true);
      }
    } catch (Exception e) {
      LogFactory.getLogger().severe("Failed to write to cache " + index + " " + e.getMessage());
      answer.setStatus(false);
    }
    return answer;
  }

  public GetAnswer get() {

    setLastAccess(System.currentTimeMillis());

    GetAnswer getAnswer = new GetAnswer(false, false);
    // A record is its bytes up to the newline that offer() writes after them.
    while (readMappedByteBuffer.position() < writeMappedByteBuffer.position()) {
      // Each byte is widened to char for the newline test, and append(int) stores its low 8 bits
      // back, so record bytes are kept as written.
      char c = (char) readMappedByteBuffer.get();
      if (c == '\n') {
        getAnswer.setArr(ArrayUtils.toObject(bufferStr.toByteArray()));
        getAnswer.setStatus(true);
        break;
      } else {
        bufferStr.append(c);
      }
    }
    // This also holds right after the last record is read. With one 5-byte record the writer is at
    // 6, and get() returns that record with the flag already set.
    if (readMappedByteBuffer.position() == writeMappedByteBuffer.position()) {
      getAnswer.setNeedToReadTFromNextCacheFile(true);
    }
    bufferStr.clear();
    return getAnswer;
  }

  public void setLastAccess(long lastWrite) {
    this.lastWrite = lastWrite;
  }

  /**
   * Counts bytes written since the last init(), delimiters included, not records.
   */
  public long size() {
    return writeMappedByteBuffer.position();
  }

  public boolean capacity() {
    return (writeMappedByteBuffer.position() > readMappedByteBuffer.position());
  }

  public int index() {
    return this.index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OffHeapCache that = (OffHeapCache) o;
    if (index != that.index) {
      return false;
    }
    return this.cacheFile.equals(that.cacheFile);
  }

  @Override
  public int hashCode() {
    int result = cacheFile.hashCode();
    result = 31 * result + index;
    return result;
  }

  private String getAppFolderName() {
    String combinedEnvName = IdentityConfigManager.getCombinedEnvName();
    String[] arr = combinedEnvName.split(":");
    // Only a name with exactly three colon-separated parts, e.g. a:shop:prod, gives a folder
    // (shop-prod); any other name leaves the folder segment empty.
    if(arr.length==3){
      return arr[1] + "-" + arr[2];
    }
    return "";
  }

}
