package apmtest;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;

import org.junit.Test;

/**
 * Netty's direct memory, counted by Netty itself (its own JVM: see the "netty" execution in pom.xml):
 * the Netty collector's memory row.
 */
public class NettyMemoryTest {

    @Test
    public void directMemoryIsReported() throws Exception {
        // 1 << 20 is 1,048,576 bytes. The buffer stays held until the finally, so the usage read
        // from the row cannot fall below it.
        ByteBuf buffer = UnpooledByteBufAllocator.DEFAULT.directBuffer(1 << 20);
        try (ClientJobs jobs = new ClientJobs()) {
            JsonObject row = jobs.row("Netty", "memory", null, null);
            assertTrue(row.toString(), row.get("directMemoryUsage").getAsLong() >= 1 << 20);
            // The reported limit must be at least the reported usage.
            assertTrue(row.toString(), row.get("maxDirectMemory").getAsLong() >= row.get("directMemoryUsage").getAsLong());
        } finally {
            buffer.release();
        }
    }
}
