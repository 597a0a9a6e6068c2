/*
 * Marks Redisson's object classes, both the plain ones and their Rx and reactive variants, for
 * method interception by RedissonMethodInterceptor. Rather than naming methods, the listener
 * passes a fixed set of method names to exclude, covering Object's own methods and Redisson
 * accessor, factory and shutdown-state methods. Each call to getClasses and getTransformerMethod
 * builds a new collection, while the exclusion set is a single static instance shared by every
 * call. addTag registers the Redisson and Redis tags.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.redis.collector.commons.CollectorNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RedissonMethodListener extends NamedListener {

    /**
     * Names of methods to leave out. The first nine are java.lang.Object's methods; the extra ones
     * are Redisson's getters for internal parts, its create, createRx and createReactive
     * factories, the shutdown checks and enableRedissonReferenceSupport. The set holds bare names
     * with no parameter types.
     */
    private final static Set<String> excludesMethod = new HashSet<String>(Arrays.asList(
            "clone",
            "equals",
            "finalize",
            "getClass",
            "hashCode",
            "notify",
            "notifyAll",
            "toString",
            "wait",

            //extra
            "getEvictionScheduler",
            "getCommandExecutor",
            "getConnectionManager",
            "create",
            "createRx",
            "createReactive",
            "getConfig",
            "getNodesGroup",
            "getClusterNodesGroup",
            "isShutdown",
            "isShuttingDown",
            "enableRedissonReferenceSupport"
    ));

    /**
     * Class names are in JVM internal form. The first group covers the Redisson entry class and
     * the synchronous object types such as maps, lists, queues, locks, semaphores and topics.
     */
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/redisson/Redisson");
        set.add("org/redisson/RedissonStream");
        set.add("org/redisson/RedissonBinaryStream");
        set.add("org/redisson/RedissonGeo");
        set.add("org/redisson/RedissonBucket");
        set.add("org/redisson/RedissonRateLimiter");
        set.add("org/redisson/RedissonBuckets");
        set.add("org/redisson/RedissonHyperLogLog");
        set.add("org/redisson/RedissonList");
        set.add("org/redisson/RedissonListMultimap");
        set.add("org/redisson/RedissonLocalCachedMap");
        set.add("org/redisson/RedissonMap");
        set.add("org/redisson/RedissonSetMultimap");
        set.add("org/redisson/RedissonSetMultimapCache");
        set.add("org/redisson/RedissonListMultimapCache");
        set.add("org/redisson/RedissonSetCache");
        set.add("org/redisson/RedissonMapCache");
        set.add("org/redisson/RedissonLock");
        set.add("org/redisson/RedissonFairLock");
        set.add("org/redisson/RedissonReadWriteLock");
        set.add("org/redisson/RedissonScript");
        set.add("org/redisson/RedissonExecutorService");
        set.add("org/redisson/RedissonRemoteService");
        set.add("org/redisson/RedissonSortedSet");
        set.add("org/redisson/RedissonScoredSortedSet");
        set.add("org/redisson/RedissonLexSortedSet");
        set.add("org/redisson/RedissonTopic");
        set.add("org/redisson/RedissonPatternTopic");
        set.add("org/redisson/RedissonDelayedQueue");
        set.add("org/redisson/RedissonQueue");
        set.add("org/redisson/RedissonBlockingQueue");
        set.add("org/redisson/RedissonDeque");
        set.add("org/redisson/RedissonBlockingDeque");
        set.add("org/redisson/RedissonAtomicLong");
        set.add("org/redisson/RedissonLongAdder");
        set.add("org/redisson/RedissonDoubleAdder");
        set.add("org/redisson/RedissonAtomicDouble");
        set.add("org/redisson/RedissonCountDownLatch");
        set.add("org/redisson/RedissonBitSet");
        set.add("org/redisson/RedissonSemaphore");
        set.add("org/redisson/RedissonPermitExpirableSemaphore");
        set.add("org/redisson/RedissonBloomFilter");
        set.add("org/redisson/RedissonKeys");
        set.add("org/redisson/RedissonBatch");
        set.add("org/redisson/RedissonLiveObjectService");
        set.add("org/redisson/RedissonPriorityQueue");
        set.add("org/redisson/RedissonPriorityBlockingQueue");
        set.add("org/redisson/RedissonPriorityBlockingDeque");
        set.add("org/redisson/RedissonPriorityDeque");
        //rx,reactive
        set.add("org/redisson/RedissonRx");
        // A nested anonymous class inside RxProxyBuilder, named by its $ path rather than by a
        // public Redisson type.
        set.add("org/redisson/rx/RxProxyBuilder$1$1");
        // From here on come the reactive entry class and the reactive wrappers in the
        // org/redisson/reactive package.
        set.add("org/redisson/RedissonReactive");
        set.add("org/redisson/reactive/RedissonReadWriteLockReactive");
        set.add("org/redisson/reactive/RedissonMapCacheReactive");
        set.add("org/redisson/reactive/RedissonListReactive");
        set.add("org/redisson/reactive/RedissonListMultimapReactive");
        set.add("org/redisson/reactive/RedissonSetMultimapReactive");
        set.add("org/redisson/reactive/RedissonMapReactive");
        set.add("org/redisson/reactive/RedissonSetReactive");
        set.add("org/redisson/reactive/RedissonScoredSortedSetReactive");
        set.add("org/redisson/reactive/RedissonLexSortedSetReactive");
        set.add("org/redisson/reactive/RedissonTopicReactive");
        set.add("org/redisson/reactive/RedissonBlockingQueueReactive");
        set.add("org/redisson/reactive/RedissonSetCacheReactive");
        set.add("org/redisson/reactive/RedissonBatchReactive");
        set.add("org/redisson/reactive/RedissonKeysReactive");
        set.add("org/redisson/reactive/RedissonTransactionReactive");
        set.add("org/redisson/reactive/RedissonBlockingDequeReactive");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // A single TransformerMethod with no method name, the interceptor class, the exclusion set
        // and the flag true; the other Redisson listeners name one method and pass false.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod(null, "com.rendarel.apm.plugin.redisson.interceptor.RedissonMethodInterceptor", excludesMethod, true);
        list.add(writeSingleCommandMethod);
        return list;
    }

    /**
     * Same two tags as the connection and reactive proxy listeners.
     */
    public void addTag() {
        CollectorManager.addTag(CollectorNames.REDISSON);
        CollectorManager.addTag(CollectorNames.REDIS);
    }
}
