package apmtest;

import static org.junit.Assert.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Jedis, Lettuce and Redisson against the redis-server of .ci/run (127.0.0.1:6379): a value set and
 * read, and an INCR of a value that is not a number, which fails. Each gives Redis rows per command
 * and host (count, time, errors) and spans. Redisson names no node for a keyed command on a single
 * server, only its slot ("slot=0").
 */
public class RedisClientsTest {

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        job = new JdbcJob("{}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void jedis() throws Exception {
        try (JedisPool pool = new JedisPool(new JedisPoolConfig(), "127.0.0.1", 6379)) {
            JdbcJob.traced("jedis", () -> {
                try (Jedis jedis = pool.getResource()) {
                    jedis.set("apm:jedis", "one");
                    jedis.get("apm:jedis");
                    jedis.incr("apm:jedis");
                }
                return null;
            });
        } catch (Exception expected) {
            // the INCR
        }
        awaitCommands("127.0.0.1:6379", "set", "get", "incr", "Redis");
    }

    @Test
    public void lettuce() throws Exception {
        RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        try (StatefulRedisConnection<String, String> connection = client.connect()) {
            RedisCommands<String, String> commands = connection.sync();
            JdbcJob.traced("lettuce", () -> {
                commands.set("apm:lettuce", "one");
                commands.get("apm:lettuce");
                try {
                    commands.incr("apm:lettuce");
                } catch (Exception expected) {
                    // not a number
                }
                return null;
            });
        } finally {
            client.shutdown();
        }
        awaitCommands("127.0.0.1:6379", "SET", "GET", "INCR", "REDIS_CLIENT");
        // the sizes of the arguments and results
        assertTrue(job.rows.toString(), count("127.0.0.1:6379", "GET", "traffic") > 0);
    }

    @Test
    public void redisson() throws Exception {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        RedissonClient client = Redisson.create(config);
        try {
            JdbcJob.traced("redisson", () -> {
                client.getBucket("apm:redisson").set("one");
                client.getBucket("apm:redisson").get();
                try {
                    client.getAtomicLong("apm:redisson").incrementAndGet();
                } catch (Exception expected) {
                    // not a number
                }
                return null;
            });
        } finally {
            client.shutdown();
        }
        awaitCommands("slot=0", "SET", "GET", "INCR", "Redisson");
    }

    /**
     * Waits for the rows of the commands on the host, the failing one with its error, and their spans.
     */
    private void awaitCommands(String host, String set, String get, String failing, String spanKind) throws Exception {
        job.await(j -> count(host, set, "invokeCount") >= 1 && count(host, get, "invokeCount") >= 1
                && count(host, failing, "errorCount") >= 1 && j.spans(spanKind) >= 3);
        assertTrue(job.rows.toString(), count(host, failing, "invokeCount") >= 1 && count(host, set, "errorCount") == 0);
    }

    /**
     * @return the sum of key over the Redis detail rows of the command on the host (Lettuce names the
     * channel's address, "/127.0.0.1:6379" less its slash, or "127.0.0.1/127.0.0.1:6379" where the resolver
     * keeps the host name)
     */
    private long count(String host, String action, String key) {
        return job.rows.stream().filter(r -> r.get("collector").getAsString().equals("Redis")
                && r.get("aggregator").getAsString().equals("detail") && action.equals(r.get("action").getAsString())
                && r.get("host").getAsString().endsWith(host) && r.has(key))
                .mapToLong(r -> r.get(key).getAsLong()).sum();
    }
}
