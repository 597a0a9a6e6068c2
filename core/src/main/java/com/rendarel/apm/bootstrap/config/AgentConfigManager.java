/*
 * Loads agent-wide settings into static fields from the apm.config file in a given folder, JVM
 * system properties and environment variables, and exposes them through static getters and
 * setters. init reads the file once, then runs a fixed sequence of parse steps. Most settings that
 * have several sources try a system property first, then an environment variable, then the file,
 * and several keep a value already set by a setter or an earlier init. The secret key is read
 * before it goes through optional decryption, and the master address and proxy list are read
 * before checkAgentConfig validates them; that check throws and ends init on bad input. All state
 * is static and shared by every caller in the JVM, and nothing here synchronizes access.
 */
package com.rendarel.apm.bootstrap.config;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.FileUtils;
import com.rendarel.apm.bootstrap.utils.ParamCheckUtils;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Every member is static, so the class is used without instances; values set before init through
 * setters such as setMasterAddress survive the parse steps that only fill blank fields.
 */
public class AgentConfigManager {

    /**
     * Fallback for collect.body.length when the key is missing or is not an integer; getBodyConfig
     * resets the field to it on each init in those cases.
     */
    private static final int DEFAULT_BODY_LENGTH = 9999;

    /**
     * Fallback and out-of-range replacement for the Spring bean limit; parseSpringBeanMaxNumber
     * accepts only 1 to 3000 and uses this value otherwise.
     */
    private static final int DEFAULT_SPRING_BEAN_NUMBER = 2000;

    /**
     * master地址key值
     */
    public static final String MASTER_ADDRESS = "master.address";

    /**
     * master地址 system key
     */
    public static final String MASTER_ADDRESS_SYS_KEY = "masterAddress";

    /**
     * master地址 environment key
     */
    public static final String MASTER_ADDRESS_ENV_KEY = "APM_MASTER_ADDRESS";

    /**
     * 事务服务开关
     */
    public static final String TX_ENABLE = "transaction.enable";


    /**
     * 私有云模式 直接接入地址
     */
    public static final String ACCESS_ADDRESS_SYS_KEY = "accessAddress";

    /**
     * 私有云模式 直接接入地址 env key
     */
    public static final String ACCESS_ADDRESS_ENV_KEY = "APM_ACCESS_ADDRESS";

    /**
     * 私有云模式 直接接入地址
     */
    public static final String ACCESS_ADDRESS = "access.address";

    /**
     * 是否加密方式连接
     */
    public static final String SECURE_CHANNEL = "access.secure.channel";

    /**
     * 日志输出等级
     */
    public static final String LOG_LEVEL = "log.level";

    /**
     * 事件消费线程数
     */
    public static final String EVENT_THREAD_COUNT = "event.thread.count";

    /**
     * Seconds between two harvests of the collectors.
     */
    public static final String REPORT_INTERVAL = "report.interval";

    /**
     * ACCESS_KEY
     */
    public static final String MASTER_ACCESS_KEY = "access.key";

    /**
     * ACCESS_KEY system key
     */
    public static final String MASTER_ACCESS_KEY_SYS_KEY = "accessKey";

    /**
     * ACCESS_KEY env key
     */
    public static final String MASTER_ACCESS_KEY_ENV_KEY = "APM_ACCESS_KEY";

    /**
     * 秘钥
     */
    public static final String MASTER_SECRET_KEY = "secret.key";

    /**
     * 秘钥 system key
     */
    public static final String MASTER_SECRET_KEY_SYS_KEY = "secretKey";

    /**
     * 秘钥 env key
     */
    public static final String MASTER_SECRET_KEY_ENV_KEY = "APM_SECRET_KEY";

    /**
     * System property read first by parseTransformSpringBean, ahead of the config file key and the
     * environment variable.
     */
    public static final String TRANSFORM_SPRING_BEAN_SYS = "transformSpringBean";

    /**
     * Environment variable consulted last for the Spring bean switch, only when both the system
     * property and the file key are blank.
     */
    public static final String TRANSFORM_SPRING_BEAN_ENV = "APM_TRANSFORM_SPRING_BEAN";

    /**
     * Compared ignoring case, so "FALSE" or "False" also turns Spring bean transformation off; any
     * other value leaves the flag as it was.
     */
    public static final String TRANSFORM_SPRING_BEAN_CLOSE_VALUE = "false";

    /**
     * 过滤日志内容
     */
    public static final String FILTER_LOG_MESSAGE = "filter.log.message";

    /**
     * 运行环境
     */
    public static final String RUN_ENVIRONMENT = "run_environment";

    /**
     * 代理 system key
     */
    public static final String SYS_PROXY_LIST = "apmProxy";

    /**
     * Environment variable holding the comma-separated proxy list, read only when the apmProxy
     * system property is blank.
     */
    public static final String ENV_PROXY_LIST = "APM_PROXY_LIST";

    /**
     * 代理 配置文件
     */
    public static final String PROXY = "apm.proxy";

    /**
     * 增强spring bean的路径 配置文件
     */
    public static final String SPRING_BEAN_INCLUDE_PATH_CONFIG = "apm.spring.bean.include.path";

    /**
     * 增强spring bean的路径 system key
     */
    public static final String SPRING_BEAN_INCLUDE_PATH_SYS = "apmSpringBeanIncludePath";

    /**
     * 增强spring bean的路径 env key
     */
    public static final String SPRING_BEAN_INCLUDE_PATH_ENV = "APM_SPRING_BEAN_INCLUDE_PATH";

    /**
     * 不增强spring bean的路径 配置文件
     */
    public static final String SPRING_BEAN_EXCLUDE_PATH_CONFIG = "apm.spring.bean.exclude.path";

    /**
     * 不增强spring bean的路径 system key
     */
    public static final String SPRING_BEAN_EXCLUDE_PATH_SYS = "apmSpringBeanExcludePath";

    /**
     * 不增强spring bean的路径 env key
     */
    public static final String SPRING_BEAN_EXCLUDE_PATH_ENV = "APM_SPRING_BEAN_EXCLUDE_PATH";

    /**
     * 最大增强spring beam的数量 配置文件
     */
    public static final String SPRING_BEAN_MAX_NUMBER_CONFIG = "apm.spring.bean.max.number";

    /**
     * 最大增强spring beam的数量 env key
     */
    public static final String SPRING_BEAN_MAX_NUMBER_ENV = "APM_SPRING_BEAN_MAX_NUMBER";

    /**
     * collect body 开关
     */
    public static final String COLLECT_BODY = "collect.body";

    /**
     * collect method body 开关
     */
    public static final String COLLECT_METHOD_BODY = "collect.method.body";

    /**
     * collect httpclient body 开关
     */
    public static final String COLLECT_HTTPCLIENT_BODY = "collect.httpclient.body";


    /**
     * collect sql result 开关
     */
    public static final String COLLECT_SQL_RESULT = "collect.sql.result";

    /**
     * collect body 长度
     */
    public static final String COLLECT_BODY_LENGTH = "collect.body.length";

    /**
     * 解密方法类
     */
    public static final String DECRYPT_CLASS_NAME = "decrypt.className";

    /**
     * 解密方法名
     */
    public static final String DECRYPT_METHOD_NAME = "decrypt.methodName";

    /**
     * Config file key for the Spring bean switch; it ranks between the system property and the
     * environment variable, unlike most other settings here.
     */
    public static final String TRANSFORM_SPRING_BEAN = "transform.spring.bean";
    
    /**
     * Name of the subfolder under the config path whose libraries go on the class loader used for
     * custom secret-key decryption.
     */
    private static final String DECRYPT_PACKAGE = "ext";

    /**
     * Cap on the number of Spring bean include or exclude path entries kept; entries after the
     * twentieth are dropped.
     */
    public static final int SPRING_BEAN_PATH_MAX_LENGTH = 20;

    /**
     * Lookup names for the OTLP traces endpoint: system property, then environment variable, then
     * config file key, in that order of precedence.
     */
    public static final String SYS_OTEL_EXPORTER_TRACES_ENDPOINT = "otelExporterTracesEndpoint";
    public static final String ENV_OTEL_EXPORTER_TRACES_ENDPOINT = "OTEL_EXPORTER_OTLP_TRACES_ENDPOINT";
    public static final String CONFIG_OTEL_EXPORTER_TRACES_ENDPOINT = "otel.exporter.otlp.traces.endpoint";

    /**
     * Lookup names for OTLP export headers, with the same three-source precedence; the value is a
     * comma-separated list of name=value pairs.
     */
    public static final String SYS_OTEL_EXPORTER_HEADERS = "otelExporterHeaders";
    public static final String ENV_OTEL_EXPORTER_TRACES_HEADERS = "OTEL_EXPORTER_OTLP_TRACES_HEADERS";
    public static final String CONFIG_OTEL_EXPORTER_HEADERS = "otel.exporter.otlp.headers";

    /**
     * Lookup names for the OTLP service name, again system property first, then environment, then
     * config file.
     */
    public static final String SYS_OTEL_SERVICE_NAME = "otelServiceName";
    public static final String ENV_OTEL_SERVICE_NAME = "OTEL_SERVICE_NAME";
    public static final String CONFIG_OTEL_SERVICE_NAME = "otel.service.name";

    /**
     * Lookup names for the OTLP switch; only the exact string "true" from the first non-blank
     * source enables it.
     */
    public static final String CONFIG_APM_OTPL_ENABLE = "apm.otel.enable";
    public static final String ENV_APM_OTPL_ENABLE = "APM_OTEL_ENABLE";
    public static final String SYS_APM_OTPL_ENABLE = "apmOtelEnable";
    /**
     * Recomputed by parseOtelEnable on every init and changed by setApmOtelEnabled; unlike several
     * flags here, init resets it to false when no source says "true".
     */
    private static boolean apmOtelEnabled = false;

    /**
     * Changed only through setClosed; init neither reads nor writes it.
     */
    private static boolean isClosed = false;
    
    /**
     * Config file key for the HTTP client timeout in milliseconds. It is parsed with
     * Integer.parseInt, so a non-numeric value throws out of init.
     */
    private static final String HTTP_CLIENT_TO = "http.client.to.ms";
    private static final String MAX_EVENTS_IN_PROCESS = "max.events.in.process";
    // 每秒最大采样阈值
    private static final String MAX_SAMPLING_THRESHOLD_PERSECOND = "max.sampling.threshold.persecond";
    
    /**
     * Replaced on every init, either with the parsed max.events.in.process value or with
     * defaultMaxEventsInProcess when the key is absent. The 1000 here therefore holds only before
     * init.
     */
    private static int maxEventsInProcess = 1000;
    /**
     * Kept as a string because Optional.orElse feeds it into the same Integer.parseInt call as a
     * configured value.
     */
    private static String defaultMaxEventsInProcess = "999999999";
    
    /**
     * Config file keys for the off-heap persistent queue. initOffHeapParams reads them on each
     * init and falls back to the field defaults below when a key is absent.
     */
    private static final String OFF_HEAP_FILE_DIR = "offheap.file.dir";
    private static final String OFF_HEAP_FILE_FIRST = "offheap.file.first";
    private static final String OFF_HEAP_FILE_ENABLE = "offheap.file.enable";
    private static final String OFF_HEAP_FILES_AMOUNT = "offheap.files.amount";
    private static final String TRACE_SEND_LOG = "trace.send.log";
    private static final String OFF_HEAP_READ_BATCH_SIZE = "offheap.read.batch.size";

    private static String offHeapFileDir = "/tmp/apm/instances";
    // 默认先走data stream，堆外持久化队列作为补充
    private static boolean offHeapFileFirst = false;
    // 默认关闭此功能
    private static boolean offHeapFileEnable = false;
    // 默认发送不打印日志
    private static boolean traceSendLog = false;
    /**
     * Default count of off-heap files, restored by initOffHeapParams whenever its key is missing.
     */
    private static int offHeapFilesAmount = 10;
    /**
     * Default batch size for reads from off-heap files, likewise restored whenever its key is
     * missing.
     */
    private static int offHeapReadBatchSize = 15;

    /**
     * HTTPCLIENT超时配置
     */
    private static int httpClientTo = 3000;

    /**
     * Overwritten on init from report.interval, with 60 passed as StringUtils.string2Int's second
     * argument to match this initial value.
     */
    private static int reportInterval = 60;

    //默认max samping threshold persecond
    private static int maxSamplingThresholdPerSecond = 100;

    /**
     * master地址
     */
    private static String masterAddress = "";

    /**
     * 私有云模式 直接接入地址
     */
    private static String accessAddress = "";

    /**
     * 是否是serverless模式 默认非serverless
     */
    private static boolean isServerLess = false;

    /**
     * The folder of apm.config.
     */
    private static String configPath;
    
    /**
     * 是否是DRAP模式 默认否
     */
    private static boolean isDrap = false;

    /**
     * 日志输出级别
     */
    private static String logLevel = "info";

    /**
     * 事件消费线程数
     */
    private static int eventThreadCount = 3;

    /**
     * 事务服务开关
     */
    private static boolean txEnable = true;

    /**
     * 私有云模式 连接管道开关
     */
    private static Boolean secureChannel = null;

    /**
     * 代理配置
     */
    private static String[] proxyList = new String[0];

    /**
     * 加桩spring bean的路径
     */
    private static String[] springBeanIncludePathList = new String[0];
    
    /**
     * 不加桩spring bean的路径
     */
    private static String[] springBeanExcludePathList = new String[0];

    /**
     * ak
     */
    private static String masterAuthAk;

    /**
     * sk
     */
    private static String masterAuthSk;

    /**
     * collect body 开关
     */
    private static boolean collectBody = false;
    /**
     * collect sql result 开关
     */
    private static boolean collectSQLResult = false;

    /**
     * collect method body 开关
     */
    private static boolean collectMethodBody = false;

    /**
     * collect httpclient body 开关
     */
    private static boolean collectHttpClientBody = false;

    /**
     * 是否增强spring bean
     */
    private static boolean transformSpringBean = true;

    /**
     * 是否鲲鹏模式 默认非鲲鹏模式
     */
    private static boolean isKunPeng = false;

    /**
     * collect body 长度
     */
    private static int collectBodyLength = DEFAULT_BODY_LENGTH;

    /**
     * 增强SpringBean最大的数量
     */
    private static int springBeanMaxNumber = DEFAULT_SPRING_BEAN_NUMBER;

    /**
     * Empty until init. parseOtelEndpoint keeps any non-blank value already here, and the field
     * becomes null when no source supplies one.
     */
    private static String otelEndPoint = "";

    /**
     * Filled by parseOtelAuthentication. Entries are only added, never removed, so a second init
     * merges into the first and a repeated header name takes the later value. getOtelHeaders
     * returns this map itself.
     */
    private static Map<String, String> otelHeaders = new HashMap<String, String>();

    /**
     * Like otelEndPoint, this field becomes null after init when none of its three sources is set.
     */
    private static String otelServiceName = "";

    /**
     * Captured once when the class loads; setLogLevel instead changes the level on whatever
     * LogFactory.getLogger returns at call time.
     */
    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * init only ever sets this to true, from the exact value "true"; turning it off again takes
     * setFilterLogMessage.
     */
    private static boolean filterLogMessage = false;

    /**
     * 初始化配置
     *
     */
    public static void init(String configPath) {
        // init may be called again. Steps that only fill blank fields keep earlier results, while
        // others reset from the file. Order matters: the secret key is parsed before getDecryptSK
        // rewrites it, and the master address and proxy list are parsed before checkAgentConfig
        // checks them.
        LOGGER.log(Level.INFO, "start init config file " + configPath);
        // Stored before any parsing, so getConfigPath reports the folder even if a later step
        // throws.
        AgentConfigManager.configPath = configPath;

        // The file is read once here, and every step below works from this same Properties object.
        Properties properties = FileUtils.readFilePropertyByPath(configPath + File.separator + "apm.config");

        /**
         * 获取ak
         */
        parseMasterAuthAk(properties);


        /**
         * 获取sk
         */
        parseMasterAuthSk(properties);

        /**
         * 获取proxy
         */
        parseProxyList(properties);

        /**
         * 获取增强的spring bean的path
         *
         * 以;隔开
         */
        parseSpringBeanIncludePath(properties);
        
        /**
         * 获取排除增强的spring bean的path
         *
         * 以;隔开
         */
        parseSpringBeanExcludePath(properties);

        /**
         * 获取增强的最大spring bean的数量
         * 
         * 最大3000个
         * 默认2000个
         */
        parseSpringBeanMaxNumber(properties);


        /**
         * 私有云模式master地址
         */
        parseAccessAddress(properties);

        /**
         * 获取transformSpringBean
         */
        parseTransformSpringBean(properties);
            
        // Off-heap settings come only from the config file. Each absent key resets its field to
        // the default, so running init again with a shorter file undoes earlier values.
        initOffHeapParams(properties);

        // None of the OTLP settings resolved in these four calls is validated by checkAgentConfig.
        parseOtelEndpoint(properties);

        parseOtelAuthentication(properties);

        parseOtelServiceName(properties);

        // parseOtelEnable both stores and returns the flag; the return value is not used here.
        parseOtelEnable(properties);
        /**
         * 解密方法类
         */
        getDecryptSK(configPath, properties);


        /**
         * master地址
         */
        parseMasterAddress(properties);

        /**
         * 获取日志输出等级
         */
        setLogLevel(properties.getProperty(LOG_LEVEL));

        /**
         * 获取事件消费线程数
         */
        setEventThreadCount(StringUtils.string2Int(properties.getProperty(EVENT_THREAD_COUNT), 3));

        // Written directly with no range check, so zero or a negative interval from the file is
        // stored as given.
        reportInterval = StringUtils.string2Int(properties.getProperty(REPORT_INTERVAL), 60);

        String filterLogMessage = properties.getProperty(FILTER_LOG_MESSAGE);

        // Only "true" acts; an absent or other value leaves the previous setting, so a flag turned
        // on earlier stays on.
        if ("true".equals(filterLogMessage)) {
            AgentConfigManager.filterLogMessage = true;
        }

        /**
         * 事务服务开关
         */
        String txEnable = properties.getProperty(TX_ENABLE);
        // Only exactly "true" or "false" is acted on; any other value leaves the current setting.
        if ("true".equals(txEnable)) {
            AgentConfigManager.txEnable = true;
        } else if ("false".equals(txEnable)) {
            AgentConfigManager.txEnable = false;
        }

        /**
         * 私有云模式 连接通道
         */
        String isSecureChannel = properties.getProperty(SECURE_CHANNEL);
        // Gives three states: "true" yields TRUE, "false" yields FALSE, and anything else leaves
        // the Boolean unchanged. It is null on a first init, so callers of isSecureChannel must
        // handle null.
        if ("true".equals(isSecureChannel)) {
            secureChannel = true;
        } else if ("false".equals(isSecureChannel))
        {
            secureChannel = false;
        }
        
        // Must run before checkAgentConfig; a non-numeric timeout or event limit throws
        // NumberFormatException here and ends init.
        initFullSamplingConfig(properties);
        
        // Throws IllegalArgumentException for a rejected master address or more than ten proxies.
        // init then ends without reading the body settings or checking for DRAP.
        checkAgentConfig();

        // Body collection flags are set only after validation passes, and each absent or
        // non-"true" value resets its flag to false.
        getBodyConfig(properties);

        // Only the presence of the variable matters, so even an empty value turns DRAP mode on;
        // its absence does not turn the mode off.
        if (System.getenv("CAS_LOGICCELL_NAME") != null) {
            setDrap(true);
            LogFactory.getLogger().log(Level.WARNING, "DRAP IS TRUE");
        }

    }
    
    /**
     * Reads the HTTP client timeout and the in-flight event limit. For example, with
     * max.events.in.process absent, orElse supplies "999999999" and the field becomes 999999999;
     * with "500" it becomes 500.
     */
    private static void initFullSamplingConfig(Properties properties) {
        LOGGER.log(Level.INFO, "init full sampling config");

        //http.client.to.ms
        String httpClientTOStr = properties.getProperty(HTTP_CLIENT_TO);
        // An absent timeout key keeps the current value instead of resetting it; that value is
        // 3000 unless an earlier init set another.
        if (httpClientTOStr != null) {
            httpClientTo = Integer.parseInt(httpClientTOStr);
        }
        
        maxEventsInProcess = Integer.parseInt(Optional.ofNullable(properties.getProperty(MAX_EVENTS_IN_PROCESS))
                .orElse(defaultMaxEventsInProcess));
        
        // The threshold logged here is not read from the file; in this class only
        // setMaxSamplingThresholdPerSecond changes it.
        LOGGER.log(Level.INFO, "init full sampling done httpClientTo [" + httpClientTo +"] maxEventsInProcess ["
                + maxEventsInProcess +"] maxSamplingThresholdPerSecond [" + maxSamplingThresholdPerSecond +"]");
        
    }

    /*
     * 获取最大处理事件容量
     */
    public static int getMaxEventsInProcess()
    {
        return maxEventsInProcess;
    }

    /**
     * Each boolean becomes true only for the exact lowercase "true". A missing key maps to "false"
     * through Optional, and "TRUE" or "yes" also yield false.
     */
    private static void initOffHeapParams(Properties properties) {
        // Only null selects the default directory, so a key present with an empty value stores an
        // empty directory name.
        offHeapFileDir = properties.getProperty(OFF_HEAP_FILE_DIR)!= null ? properties.getProperty(OFF_HEAP_FILE_DIR)
                : "/tmp/apm/instances";
        offHeapFileFirst = "true".equals(
                Optional.ofNullable(properties.getProperty(OFF_HEAP_FILE_FIRST)).orElse("false"));
        offHeapFileEnable = "true".equals(
                Optional.ofNullable(properties.getProperty(OFF_HEAP_FILE_ENABLE)).orElse("false"));
        traceSendLog = "true".equals(
                Optional.ofNullable(properties.getProperty(TRACE_SEND_LOG)).orElse("false"));

        // Integer.parseInt throws on a non-numeric count or batch size, and the exception
        // propagates out of init.
        offHeapFilesAmount = properties.getProperty(OFF_HEAP_FILES_AMOUNT) != null
                ?  Integer.parseInt(properties.getProperty(OFF_HEAP_FILES_AMOUNT))
                : 10;

        offHeapReadBatchSize = properties.getProperty(OFF_HEAP_READ_BATCH_SIZE) != null
                ?  Integer.parseInt(properties.getProperty(OFF_HEAP_READ_BATCH_SIZE))
                : 15;
        LOGGER.log(Level.INFO, "initOffHeapParams done " + " offHeapFileDir [" + offHeapFileDir +
                "] offHeapFileFirst [" + offHeapFileFirst + "] offHeapFileEnable [" + offHeapFileEnable +
                "] offHeapFilesAmount [" + offHeapFilesAmount +
                "] offHeapReadBatchSize [" + offHeapReadBatchSize + "]");
    }

    public static boolean isOffHeapFileFirst()
    {
        return offHeapFileFirst;
    }

    public static boolean isOffHeapFileEnable()
    {
        return offHeapFileEnable;
    }

    public static boolean isTraceSendLog()
    {
        return traceSendLog;
    }

    /**
     * Logged on each call. The value is not range-checked, so zero or a negative threshold is
     * stored as given and also returned by getFullSamplingRate.
     */
    public static void setMaxSamplingThresholdPerSecond(int maxSamplingThresholdPerSecondVar)
    {
        LOGGER.log(Level.INFO, "setMaxSamplingThresholdPerSecond [" + maxSamplingThresholdPerSecondVar +"]");
        maxSamplingThresholdPerSecond = maxSamplingThresholdPerSecondVar;
    }

    public static int getMaxSamplingThresholdPerSecond()
    {
        return maxSamplingThresholdPerSecond;
    }

    /**
     * The number of traces per second sampled in full, the same threshold.
     */
    public static int getFullSamplingRate()
    {
        return maxSamplingThresholdPerSecond;
    }

    /**
     * A non-blank address already present, from setMasterAddress or an earlier init, is kept.
     * Otherwise the system property, then APM_MASTER_ADDRESS, then the file key are tried in turn;
     * if all are absent the field is null when checkAgentConfig receives it.
     */
    private static void parseMasterAddress(Properties properties) {
        if (StringUtils.isBlank(masterAddress)) {
            masterAddress = System.getProperty(MASTER_ADDRESS_SYS_KEY);
        }
        if (StringUtils.isBlank(masterAddress)) {
            masterAddress = System.getenv(MASTER_ADDRESS_ENV_KEY);
        }
        if (StringUtils.isBlank(masterAddress)) {
            masterAddress = properties.getProperty(MASTER_ADDRESS);
        }
    }

    /**
     * Same precedence and keep-existing rule as the master address, but the result is never
     * validated and may be null after init.
     */
    private static void parseAccessAddress(Properties properties) {
        if (StringUtils.isBlank(accessAddress)) {
            accessAddress = System.getProperty(ACCESS_ADDRESS_SYS_KEY);
        }
        if (StringUtils.isBlank(accessAddress)) {
            accessAddress = System.getenv(ACCESS_ADDRESS_ENV_KEY);
        }
        if (StringUtils.isBlank(accessAddress)) {
            accessAddress = properties.getProperty(ACCESS_ADDRESS);
        }
    }


    /**
     * Here the config file outranks the environment variable. For example, with the system
     * property blank, the file saying "true" and the environment saying "false", the file wins and
     * the flag stays true. This method can only turn the flag off, never back on.
     */
    private static void parseTransformSpringBean(Properties properties) {
        String transformSpringBeanStr = System.getProperty(TRANSFORM_SPRING_BEAN_SYS);
        if (StringUtils.isBlank(transformSpringBeanStr)) {
            transformSpringBeanStr = properties.getProperty(TRANSFORM_SPRING_BEAN);
        }
        if (StringUtils.isBlank(transformSpringBeanStr)) {
            transformSpringBeanStr = System.getenv(TRANSFORM_SPRING_BEAN_ENV);
        }
        if (TRANSFORM_SPRING_BEAN_CLOSE_VALUE.equalsIgnoreCase(transformSpringBeanStr)) {
            transformSpringBean = false;
        }
    }


    /**
     * Does nothing once a non-empty list exists, so a list from setProxyList or an earlier init
     * survives re-init. For example, "h1:80,h2:81" becomes two entries. Only the whole string is
     * trimmed, so " h1, h2 " yields "h1" and " h2".
     */
    private static void parseProxyList(Properties properties) {
        if (proxyList.length > 0) {
            return;
        }
        String proxyString = System.getProperty(SYS_PROXY_LIST);
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = System.getenv(ENV_PROXY_LIST);
        }
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = properties.getProperty(PROXY);
        }

        if (!StringUtils.isBlank(proxyString)) {
            proxyList = proxyString.trim().split(",");
        }
    }

    /**
     * Resolves the system property, then the environment, then the file, and splits on semicolons.
     * For example, 25 entries are cut to the first 20 by copying into a new array of
     * SPRING_BEAN_PATH_MAX_LENGTH, while 5 entries are stored exactly as split. A list already
     * non-empty from an earlier init is kept.
     */
    private static void parseSpringBeanIncludePath(Properties properties) {
        if (springBeanIncludePathList.length > 0) {
            return;
        }
        String proxyString = System.getProperty(SPRING_BEAN_INCLUDE_PATH_SYS);
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = System.getenv(SPRING_BEAN_INCLUDE_PATH_ENV);
            LOGGER.info("env: " + SPRING_BEAN_INCLUDE_PATH_ENV + "value: " + proxyString);
        }
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = properties.getProperty(SPRING_BEAN_INCLUDE_PATH_CONFIG);
            LOGGER.info("config: " + SPRING_BEAN_INCLUDE_PATH_CONFIG + "value: " + proxyString);
        }

        if (!StringUtils.isBlank(proxyString)) {
            String[] includePathList = proxyString.trim().split(";");
            if (includePathList.length > SPRING_BEAN_PATH_MAX_LENGTH)
            {
                springBeanIncludePathList = new String[SPRING_BEAN_PATH_MAX_LENGTH];
                System.arraycopy(includePathList, 0, springBeanIncludePathList, 0, SPRING_BEAN_PATH_MAX_LENGTH);
            }
            else {
                springBeanIncludePathList = includePathList;
            }
        }
        
        // Runs even when nothing was configured, in which case the empty array logs nothing.
        for (String s : springBeanIncludePathList) {
            LOGGER.log(Level.INFO, "springBeanIncludePathList include: " + s);
        }
    }
 
    /**
     * Mirrors the include-path method with its own keys and field; the same skip on a non-empty
     * list, semicolon split and twenty-entry cap apply.
     */
    private static void parseSpringBeanExcludePath(Properties properties) {
        if (springBeanExcludePathList.length > 0) {
            return;
        }
        String proxyString = System.getProperty(SPRING_BEAN_EXCLUDE_PATH_SYS);
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = System.getenv(SPRING_BEAN_EXCLUDE_PATH_ENV);
            LOGGER.info("env: " + SPRING_BEAN_EXCLUDE_PATH_ENV + "value: " + proxyString);
        }
        if (StringUtils.isBlank(proxyString))
        {
            proxyString = properties.getProperty(SPRING_BEAN_EXCLUDE_PATH_CONFIG);
            LOGGER.info("config: " + SPRING_BEAN_EXCLUDE_PATH_CONFIG + "value: " + proxyString);
        }

        if (!StringUtils.isBlank(proxyString)) {
            String[] excludePathList = proxyString.trim().split(";");
            if (excludePathList.length > SPRING_BEAN_PATH_MAX_LENGTH)
            {
                springBeanExcludePathList = new String[SPRING_BEAN_PATH_MAX_LENGTH];
                System.arraycopy(excludePathList, 0, springBeanExcludePathList, 0, SPRING_BEAN_PATH_MAX_LENGTH);
            }
            else {
                springBeanExcludePathList = excludePathList;
            }
        }
        
        for (String s : springBeanExcludePathList) {
            LOGGER.log(Level.INFO, "springBeanExcludePathList include: " + s);
        }
    }
    
    /**
     * No system property is consulted; the environment variable wins over the file. For example,
     * "1500" gives 1500, while "5000", "0" or "abc" all fall back to 2000. An absent value also
     * resets to 2000, discarding anything set through setSpringBeanMaxNumber.
     */
    private static void parseSpringBeanMaxNumber(Properties properties) {
        String springBeanMaxNumberStr = System.getenv(SPRING_BEAN_MAX_NUMBER_ENV);
        if (StringUtils.isBlank(springBeanMaxNumberStr))
        {
            springBeanMaxNumberStr = properties.getProperty(SPRING_BEAN_MAX_NUMBER_CONFIG);
        }

        if (!StringUtils.isBlank(springBeanMaxNumberStr)) {
            try {
                springBeanMaxNumber = Integer.valueOf(springBeanMaxNumberStr);
            } catch (NumberFormatException e){
                springBeanMaxNumber = DEFAULT_SPRING_BEAN_NUMBER;
            }

            if (springBeanMaxNumber > 3000 || springBeanMaxNumber < 1) {
                springBeanMaxNumber = DEFAULT_SPRING_BEAN_NUMBER;
            }
        } else {
            springBeanMaxNumber = DEFAULT_SPRING_BEAN_NUMBER;
        }
    }


    /**
     * Same keep-existing rule and system property, environment, file order as the access key. The
     * value found may still be in wrapped or encrypted form and is rewritten later by
     * getDecryptSK, so this must run first.
     */
    private static void parseMasterAuthSk(Properties properties) {
        if (StringUtils.isBlank(masterAuthSk))
        {
            masterAuthSk = System.getProperty(MASTER_SECRET_KEY_SYS_KEY);
        }
        if (StringUtils.isBlank(masterAuthSk))
        {
            masterAuthSk = System.getenv(MASTER_SECRET_KEY_ENV_KEY);
        }
        if (StringUtils.isBlank(masterAuthSk))
        {
            masterAuthSk = properties.getProperty(MASTER_SECRET_KEY);
        }
    }

    /**
     * The result may be null when no source defines the access key; nothing in init checks it.
     */
    private static void parseMasterAuthAk(Properties properties) {
        if (StringUtils.isBlank(masterAuthAk))
        {
            masterAuthAk = System.getProperty(MASTER_ACCESS_KEY_SYS_KEY);
        }
        if (StringUtils.isBlank(masterAuthAk))
        {
            masterAuthAk = System.getenv(MASTER_ACCESS_KEY_ENV_KEY);
        }
        if (StringUtils.isBlank(masterAuthAk))
        {
            masterAuthAk = properties.getProperty(MASTER_ACCESS_KEY);
        }
    }

    private static void parseOtelEndpoint(Properties properties) {
        if (StringUtils.isBlank(otelEndPoint))
        {
            otelEndPoint = System.getProperty(SYS_OTEL_EXPORTER_TRACES_ENDPOINT);
        }
        if (StringUtils.isBlank(otelEndPoint))
        {
            otelEndPoint = System.getenv(ENV_OTEL_EXPORTER_TRACES_ENDPOINT);
        }
        if (StringUtils.isBlank(otelEndPoint))
        {
            otelEndPoint = properties.getProperty(CONFIG_OTEL_EXPORTER_TRACES_ENDPOINT);
        }
        // String concatenation logs the text null when no source set the endpoint.
        LOGGER.info("otelEndPoint is:" + otelEndPoint);
    }

    /**
     * Unlike the endpoint, this method does not reuse earlier text. It resolves the header string
     * again on each call but adds into the shared map.
     */
    private static void parseOtelAuthentication(Properties properties) {

        String otelHeaderString = System.getProperty(SYS_OTEL_EXPORTER_HEADERS);
        // Logs only whether the system property is blank, so header values are not written to the
        // log here; the loop below logs names only.
        LOGGER.info("otelHeaderString is " + (StringUtils.isBlank(otelHeaderString) ? "blank" : "set"));
        if (StringUtils.isBlank(otelHeaderString))
        {
            otelHeaderString = System.getenv(ENV_OTEL_EXPORTER_TRACES_HEADERS);
        }
        if (StringUtils.isBlank(otelHeaderString))
        {
            otelHeaderString = properties.getProperty(CONFIG_OTEL_EXPORTER_HEADERS);
        }

        if (!StringUtils.isBlank(otelHeaderString))
        {
            // For example, "Authorization=Bearer x=y,Team=ops" gives Authorization mapped to
            // "Bearer x=y" and Team mapped to "ops". An item without '=', such as "flag", is
            // skipped, while "a=" stores an empty value. Spaces around names and values are kept
            // as written.
            String[] headers = otelHeaderString.split(",");
            for(String header : headers)
            {
                // header values (e.g. base64 tokens) may themselves contain '='
                String[] split = header.split("=", 2);
                if (split.length < 2) {
                    continue;
                }
                LOGGER.info("otel header: " + split[0]);
                otelHeaders.put(split[0], split[1]);
            }
        }
        LOGGER.info("otelAuthentication is:" + otelHeaders.keySet());
    }


    private static void parseOtelServiceName(Properties properties) {
        if (StringUtils.isBlank(otelServiceName)) {
            otelServiceName = System.getProperty(SYS_OTEL_SERVICE_NAME);
        }
        if (StringUtils.isBlank(otelServiceName)) {
            otelServiceName = System.getenv(ENV_OTEL_SERVICE_NAME);
        }
        if (StringUtils.isBlank(otelServiceName)) {
            otelServiceName = properties.getProperty(CONFIG_OTEL_SERVICE_NAME);
        }
        LOGGER.info("otelServiceName is:" + otelServiceName);
    }


    /**
     * For example, with the system property blank and APM_OTEL_ENABLE set to "TRUE", the
     * environment value is taken but compared case-sensitively, so the flag becomes false.
     */
    private static boolean parseOtelEnable (Properties properties) {
        String apmOtelEnable = System.getProperty(SYS_APM_OTPL_ENABLE);

        if (StringUtils.isBlank(apmOtelEnable))
        {
            apmOtelEnable = System.getenv(ENV_APM_OTPL_ENABLE);
        }
        if (StringUtils.isBlank(apmOtelEnable))
        {
            apmOtelEnable = properties.getProperty(CONFIG_APM_OTPL_ENABLE);
        }
        apmOtelEnabled = "true".equals(Optional.ofNullable(apmOtelEnable).orElse("false"));

        LOGGER.info("apmOptlEnabled is:" + apmOtelEnabled);
        return apmOtelEnabled;
    }

    public static boolean isApmOtelEnabled() {
        return apmOtelEnabled;
    }

    public static void setApmOtelEnabled(boolean apmOtelEnabled) {
        AgentConfigManager.apmOtelEnabled = apmOtelEnabled;
    }

    /**
     * Rewrites the secret key in up to three steps, in order: a custom decrypt method named in the
     * config file, then the "E(" prefix handled by decryptAPMSK, then the "C[" prefix handled by
     * decryptCSESK. Each later check sees the output of the earlier steps, so one step's result
     * can trigger the next.
     */
    private static void getDecryptSK(String configPath, Properties properties) {

        String decryptClassName = properties.getProperty(DECRYPT_CLASS_NAME);
        String decryptMethodName = properties.getProperty(DECRYPT_METHOD_NAME);
        // Both names must be non-blank; otherwise the custom step is skipped entirely and only the
        // prefix checks run.
        if (!StringUtils.isBlank(decryptClassName) && !StringUtils.isBlank(decryptMethodName)) {
            String encryptUrl = configPath + File.separator + DECRYPT_PACKAGE;
            final List<URL> libUrls = FileUtils.getLibUrl(encryptUrl);

            // The loader's parent is the system class loader, so the decrypt class can also use
            // classes visible there. Creation runs under AccessController.doPrivileged, so a
            // security manager checks this class's permissions rather than its callers'.
            URLClassLoader pluginClassLoader = AccessController.doPrivileged(new PrivilegedAction<URLClassLoader>() {
                @Override
                public URLClassLoader run() {
                    return new URLClassLoader(libUrls.toArray(new URL[libUrls.size()]),
                            ClassLoader.getSystemClassLoader());
                }
            });
            try {
                LOGGER.log(Level.INFO, "start decrypt user sk .");
                Class<?> encryptClass = pluginClassLoader.loadClass(decryptClassName);
                // The method is looked up by name with a single String parameter and is called
                // with the current secret key. A null or blank result leaves the key unchanged.
                Method declaredMethod = encryptClass.getDeclaredMethod(decryptMethodName, String.class);
                String decryptSK = (String) declaredMethod.invoke(encryptClass, masterAuthSk);
                LOGGER.log(Level.INFO, "decrypt user sk end .");
                if (!StringUtils.isBlank(decryptSK)) {
                    masterAuthSk = decryptSK;
                }
                // Any exception from loading, lookup or invocation is logged at SEVERE, and the
                // key stays as parsed.
                pluginClassLoader.close();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[APM CONFIG]masterAuthSk decrypt failed.", e);
            }
        }
        // The prefix test runs on whatever the custom step left, which may be the value exactly as
        // configured.
        if (!StringUtils.isBlank(masterAuthSk) && masterAuthSk.startsWith("E(")) {
            decryptAPMSK(configPath);
        }
        if (!StringUtils.isBlank(masterAuthSk) && masterAuthSk.startsWith("C[")) {
            decryptCSESK();
        }
    }

    /**
     * Strips the two-character prefix and the final character, so "E(abc)" gives "abc". It reads
     * and trims the .apmk and .apmi files in the config folder and passes both with the stripped
     * text to the decrypt API. A blank result keeps the prefixed value.
     */
    private static void decryptAPMSK(String configPath) {
        String sk = masterAuthSk.substring(2, masterAuthSk.length() - 1);
        String keyStr = FileUtils.readFile(configPath + File.separator + ".apmk").trim();
        String ivStr = FileUtils.readFile(configPath + File.separator + ".apmi").trim();
        String result = APIService.getDecryptAPI().decrypt(sk, keyStr, ivStr);
        if(!StringUtils.isBlank(result)){
            masterAuthSk = result.trim();
        }
    }

    /**
     * Strips the same way as decryptAPMSK, so "C[abc]" gives "abc", but reads no files; the
     * decrypt API's decryptCSESK call does the work. A blank result leaves the prefixed value in
     * place.
     */
    private static void decryptCSESK() {
        String decryptSK = masterAuthSk.substring(2, masterAuthSk.length() - 1);
        decryptSK = APIService.getDecryptAPI().decryptCSESK(decryptSK);
        if(!StringUtils.isBlank(decryptSK)){
            masterAuthSk = decryptSK;
        }
    }

    /**
     * Every flag here is reset from the file on each init, and only the exact value "true" enables
     * one. The length accepts any integer, including zero or negatives, and falls back to 9999 for
     * absent or non-numeric text such as "10k".
     */
    private static void getBodyConfig(Properties properties) {
        String collectBodyStr = properties.getProperty(COLLECT_BODY);
        if ("true".equals(collectBodyStr)) {
            collectBody = true;
        } else {
            collectBody = false;
        }
        String collectMethodBodyStr = properties.getProperty(COLLECT_METHOD_BODY);
        if ("true".equals(collectMethodBodyStr)) {
            collectMethodBody = true;
        } else {
            collectMethodBody = false;
        }
        String collectHttpClientBodyStr = properties.getProperty(COLLECT_HTTPCLIENT_BODY);
        if ("true".equals(collectHttpClientBodyStr)) {
            collectHttpClientBody = true;
        } else {
            collectHttpClientBody = false;
        }
        String collectBodyLengthStr = properties.getProperty(COLLECT_BODY_LENGTH);
        if (collectBodyLengthStr != null) {
            try {
                collectBodyLength = Integer.valueOf(collectBodyLengthStr);
            } catch (NumberFormatException e) {
                collectBodyLength = DEFAULT_BODY_LENGTH;
            }
        } else {
            collectBodyLength = DEFAULT_BODY_LENGTH;
        }

        String collectSQLResultStr = properties.getProperty(COLLECT_SQL_RESULT);
        if ("true".equals(collectSQLResultStr)) {
            collectSQLResult = true;
        } else {
            collectSQLResult = false;
        }

    }

    /**
     * The proxy count is limited to ten: ten entries pass, while eleven throw with the entries
     * listed in the message.
     */
    private static void checkAgentConfig() {
        // The exception carries the rejected address in its message and propagates out of init.
        if (!ParamCheckUtils.isUrl(masterAddress)) {
            throw new IllegalArgumentException(String.format("[AGENT CONFIG]master address[%s] illegal.", masterAddress));
        }

        if (getProxyList() != null && getProxyList().length > 10) {
            throw new IllegalArgumentException(String.format("[AGENT CONFIG]proxy list[%s] illegal.",
            		getProxyList() == null ? "" : Arrays.asList(getProxyList()).toString()));
        }
    }

    public static String getConfigPath() {
        return configPath;
    }

    public static String getMasterAddress() {
        return masterAddress;
    }

    /**
     * A non-blank address set here before init is kept by parseMasterAddress instead of being
     * replaced from a system property, the environment or the file.
     */
    public static void setMasterAddress(String masterAddress) {
        AgentConfigManager.masterAddress = masterAddress;
    }

    public static boolean isFilterLogMessage() {
        return filterLogMessage;
    }

    public static void setFilterLogMessage(boolean filterLogMessage) {
        AgentConfigManager.filterLogMessage = filterLogMessage;
    }

    public static String getMasterAuthAk() {
        return masterAuthAk;
    }
    
    /**
     * 返回HTTPCLIENT连接超时配置
     */
    public static int getHttpClientTo()
    {
        return httpClientTo;
    }

    public static void setMasterAuthAk(String masterAuthAk) {
        AgentConfigManager.masterAuthAk = masterAuthAk;
    }

    public static String getMasterAuthSk() {
        return masterAuthSk;
    }

    /**
     * A non-blank key set here before init is kept by parseMasterAuthSk, and it still passes
     * through getDecryptSK and its prefix checks.
     */
    public static void setMasterAuthSk(String masterAuthSk) {
        AgentConfigManager.masterAuthSk = masterAuthSk;
    }

    public static String[] getProxyList() {
        // Returns a copy, so callers cannot alter the stored array. The setter also stores a copy,
        // and passing null to it throws NullPointerException.
        return proxyList.clone();
    }

    public static void setProxyList(String[] proxyList) {
        AgentConfigManager.proxyList = proxyList.clone();
    }

    public static String[] getSpringBeanIncludePathList() {
        // Returns a copy like getProxyList, so edits by a caller do not change the paths used
        // later.
        return springBeanIncludePathList.clone();
    }
    
    public static String[] getSpringBeanExcludePathList() {
        return springBeanExcludePathList.clone();
    }

    public static String getLogLevel() {
        return logLevel;
    }

    /**
     * Maps the text with getLevel, applies it to the current logger when one exists, and stores
     * the text unchanged. getLogLevel may therefore return "DEBUG" or null rather than a
     * normalised name.
     */
    public static void setLogLevel(String logLevel) {
        Level level = getLevel(logLevel);
        Logger logger = LogFactory.getLogger();
        if (logger != null) {
            logger.setLevel(level);
        }
        AgentConfigManager.logLevel = logLevel;
    }

    public static int getEventThreadCount() {
        return eventThreadCount;
    }

    public static int getReportInterval() {
        return reportInterval;
    }

    /**
     * Not validated; init passes the file value, or the fallback 3, through here.
     */
    public static void setEventThreadCount(int eventThreadCount) {
        AgentConfigManager.eventThreadCount = eventThreadCount;
    }

    /**
     * Case-insensitive: "ERROR" maps to SEVERE and "Debug" to FINE, while any other text such as
     * "warn", and null, map to INFO.
     */
    public static Level getLevel(String levelStr) {
        if (levelStr != null) {
            if ("error".equals(levelStr.toLowerCase())) {
                return Level.SEVERE;
            } else if ("debug".equals(levelStr.toLowerCase())) {
                return Level.FINE;
            } else {
                return Level.INFO;
            }
        }

        return Level.INFO;
    }


    public static String getAccessAddress() {
        return accessAddress;
    }

    /**
     * Returns the configured flag only when isKunPeng is true and otherwise false, whatever
     * collect.body says. The three other collect getters apply the same gate, but
     * getCollectBodyLength does not.
     */
    public static boolean isCollectBody() {
        if (!isKunPeng) {
            return false;
        }
        return collectBody;
    }

    public static boolean isCollectSQLResult() {
        if (!isKunPeng) {
            return false;
        }
        return collectSQLResult;
    }

    /**
     * Writes the raw flag; isCollectBody still reports false unless isKunPeng is true, and the
     * next init overwrites this value from the file.
     */
    public static void setCollectBody(boolean collectBody) {
        AgentConfigManager.collectBody = collectBody;
    }

    public static boolean isCollectMethodBody() {
        if (!isKunPeng) {
            return false;
        }
        return collectMethodBody;
    }

    public static boolean isCollectHttpClientBody() {
        if (!isKunPeng) {
            return false;
        }
        return collectHttpClientBody;
    }

    public static void setCollectMethodBody(boolean collectMethodBody) {
        AgentConfigManager.collectMethodBody = collectMethodBody;
    }

    public static int getCollectBodyLength() {
        return collectBodyLength;
    }

    public static void setCollectBodyLength(int collectBodyLength) {
        AgentConfigManager.collectBodyLength = collectBodyLength;
    }

    public static int getSpringBeanMaxNumber() {
        return springBeanMaxNumber;
    }

    /**
     * Stores any value. The 1 to 3000 range is enforced only when parsing, and the next init
     * overwrites this value.
     */
    public static void setSpringBeanMaxNumber(int springBeanMaxNumber) {
        AgentConfigManager.springBeanMaxNumber = springBeanMaxNumber;
    }


    /**
     * Changed only through setServerLess; init does not read or write it.
     */
    public static boolean isServerLess() {
        return isServerLess;
    }


    public static void setServerLess(boolean isServerLess) {
        AgentConfigManager.isServerLess = isServerLess;
    }

    public static boolean isTxEnable() {
        return txEnable;
    }

    public static void setTxEnable(boolean txEnable) {
        AgentConfigManager.txEnable = txEnable;
    }

    /**
     * May return null when neither init nor setSecureChannel has supplied a value.
     */
    public static Boolean isSecureChannel() {
        return secureChannel;
    }

    public static void setSecureChannel(Boolean secureChannel) {
        AgentConfigManager.secureChannel = secureChannel;
    }


    public static boolean isClosed() {
        return isClosed;
    }


    public static void setClosed(boolean isClosed) {
        AgentConfigManager.isClosed = isClosed;
    }


    public static boolean isTransformSpringBean() {
        return transformSpringBean;
    }


    /**
     * init can turn the flag off but never back on, so true set here stays true unless a source
     * says "false".
     */
    public static void setTransformSpringBean(boolean transformSpringBean) {
        AgentConfigManager.transformSpringBean = transformSpringBean;
    }
    
    /**
     * True after init sees CAS_LOGICCELL_NAME in the environment, or after setDrap(true).
     */
    public static boolean isDrap() {
    	return isDrap;
    }
    
    public static void setDrap(boolean isDrap) {
    	AgentConfigManager.isDrap = isDrap;
    }
    
    public static String getOffHeapFileDir()
    {
        return offHeapFileDir;
    }

    /*
     * 获取离线数据文件数量配置
     */
    public static int getOffHeapFilesAmount()
    {
        return offHeapFilesAmount;
    }

    /*
     * 获取每次读取数据批次大小配置
     */
    public static int getOffHeapReadBatchSize()
    {
        return offHeapReadBatchSize;
    }


    public static String getOtelEndPoint() {
        return otelEndPoint;
    }


    /**
     * Returns the stored map rather than a copy, so a caller's changes are seen by every later
     * reader and by the next parseOtelAuthentication.
     */
    public static Map<String, String> getOtelHeaders() {
        return otelHeaders;
    }

    public static String getOtelServiceName() {
        return otelServiceName;
    }
}
