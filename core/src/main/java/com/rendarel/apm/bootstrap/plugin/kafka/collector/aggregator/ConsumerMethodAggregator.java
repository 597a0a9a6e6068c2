/*
 * Keeps timing and error stats for instrumented Kafka consumer methods, keyed by the single
 * "method" dimension. parseParameters reads the kafka-prefixed thresholds, trace counts, ranges
 * and method patterns. When instrumentation is available, it also retransforms matching loaded
 * classes so pattern changes reach classes already in memory. KafkaConsumerCollector drives
 * onStart, onError and onFinally, passing back the stats and start time that onStart put into its
 * map.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.kafka.CollectorNames;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ConsumerMethodAggregator extends UrlAggregator<UrlStats> {
    private static String tag_method = "method";
    
    /**
     * Replaced as a whole on each parseParameters call rather than edited in place; the previous
     * list is held only long enough to retransform its classes.
     */
    private List<MethodPattern> methodPatterns = new ArrayList<MethodPattern>();
    
    @Override
    public void parseParameters(Map<String, String> parametersMap) {
    	
    	// A null map is treated as empty, so each setting takes whatever ParameterParseUtil yields
    	// for a missing key and the pattern list becomes empty.
    	if (parametersMap == null) {
    		parametersMap = new HashMap<String, String>();
    	}
        
        Integer slowRequestThreshold = (Integer) ParameterParseUtil.getParameterValue(
                parametersMap, "kafkaSlowRequestThreshold", Integer.class);
        setSlowRequestThreshold(slowRequestThreshold);
        Stats slowRequestTraceCountStats = (Stats) ParameterParseUtil.getParameterValue(parametersMap,
                "kafkaSlowRequestTraceCountStats", Stats.class);
        setSlowRequestTraceCountStats(slowRequestTraceCountStats);

        Stats errorRequestTraceCounStats = (Stats) ParameterParseUtil.getParameterValue(parametersMap,
                "kafkaErrorRequestTraceCounStats", Stats.class);
        setErrorRequestTraceCounStats(errorRequestTraceCounStats);

        Stats requestTranceCountStats = (Stats) ParameterParseUtil.getParameterValue(parametersMap,
                "kafkaRequestTranceCountStats", Stats.class);
        setRequestTranceCountStats(requestTranceCountStats);

        int[] range = (int[]) ParameterParseUtil.getParameterValue(parametersMap, "kafkaRange", int[].class);
        // Exactly five bounds are accepted; any other length, or a missing value, restores the
        // default ranges.
        if (range != null && range.length == 5)
            setRanges(range);
        else
            setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());

        List<MethodPattern> oldMethodPatterns = methodPatterns;
        String methodPatternsStr = parametersMap.get("kafkaMethodPatterns");
        // A blank value clears all patterns; otherwise the value is parsed as a JSON list of
        // MethodPattern objects.
        if (StringUtils.isBlank(methodPatternsStr)) {
        	methodPatterns = new ArrayList<MethodPattern>();
        } else {
        	methodPatterns = APIService.getJsonApi().parseList(methodPatternsStr, MethodPattern.class);
        }
        
        // Passing the old list too means classes matched only by removed patterns are
        // retransformed as well, not just those the new list matches.
        if (InstrumentationManager.inst != null) {
        	retransformClasses(oldMethodPatterns, methodPatterns);	
        }
    }
    
    private void retransformClasses(List<MethodPattern> oldMethodPattern,
			List<MethodPattern> newMethodPattern) {
		// 对新旧配置中匹配的已加载类进行retransform
		try {
			HashSet<String> classPatternsSet = new HashSet<String>();
			for (int i = 0; i < newMethodPattern.size(); i++) {
				String className = newMethodPattern.get(i).getClassName();
				classPatternsSet.add(className);
			}
			for (int i = 0; i < oldMethodPattern.size(); i++) {
				String className = oldMethodPattern.get(i).getClassName();
				classPatternsSet.add(className);
			}
			if (classPatternsSet.size() == 0) {
				return;
			}
			Class[] loadedClasses = InstrumentationManager.inst
					.getAllLoadedClasses();
			classloop: for (Class loadedClass : loadedClasses) {
				String className = loadedClass.getName();
				// Skips the agent's own packages, names not starting with com or org, and any name
				// containing "$", such as nested or anonymous classes.
				if ((className.startsWith("com.rendarel.apm.bootstrap")
						|| className.startsWith("com.rendarel.apm.premain")
						|| className.startsWith("com.rendarel.apm.transformer")) ||
						(!className.startsWith("com") && 
								!className.startsWith("org")) ||
								className.contains("$")) {
					continue;
				}
				for (String classPattern : classPatternsSet) {
					// Pattern.matches needs the whole name to match: com\.acme\..*Listener matches
					// com.acme.OrderListener but not com.acme.OrderListenerImpl. After the first
					// match, the labeled continue moves to the next class, so each class is
					// retransformed at most once.
					if (Pattern.matches(classPattern, className)) {
						InstrumentationManager.inst
								.retransformClasses(loadedClass);
						continue classloop;
					}
				}

			}
		} catch (Throwable e) {
			// Any failure ends the loop, so classes after the failing one are not retransformed in
			// this pass. Because the error is logged and not thrown, parseParameters still returns
			// with the new settings in place.
			LogFactory.getLogger().log(Level.SEVERE,
					"kafkamethod retransform failed", e);
		}

	}

	@Override
    public String getUrlKey() {
        return tag_method;
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(tag_method);
    }

    @Override
    protected Class<UrlStats> getValueType() {
        return UrlStats.class;
    }
    
    /**
     * Returns null when getValue finds no stats for the method. Otherwise it starts the stats and
     * stores the start time and the stats under the keys KafkaConsumerCollector reads back.
     */
    public Map<String, Object> onStart(String method) {
    	  Map<String, Object> collectorContext = new HashMap<String, Object>();  
          UrlStats kafkaStatsBase = (UrlStats) getValue(method);
          if (kafkaStatsBase != null) {
              long startTime = kafkaStatsBase.onStart();
              collectorContext.put("startTime", startTime);
              collectorContext.put("statsBase", kafkaStatsBase);
              return collectorContext;
          }
          return null;
    }
    
    public void onError(UrlStats kafkaStatsBase) {
        kafkaStatsBase.onError();
    }
    
    /**
     * startTime must be on the System.nanoTime clock, since the elapsed time is their difference:
     * a start of 1,000,000 and an end of 3,500,000 record 2,500,000.
     */
    public void onFinally(UrlStats kafkaStatsBase, Long startTime) {
        long endTime = System.nanoTime();
        long useTime = endTime - startTime;
        kafkaStatsBase.onFinally(useTime);
    }
    
	public List<MethodPattern> getMethodPatterns() {
		return methodPatterns;
	}

	public void setMethodPatterns(List<MethodPattern> methodPatterns) {
		this.methodPatterns = methodPatterns;
	}
	
	/**
	 * KafkaSampleFilter fetches this aggregator from the collector's map under the same literal
	 * "consumer".
	 */
	@Override
	public String getName() {
		return CollectorNames.KAFKA_CONSUMER_METHOD;
	}
	
}
