/*
 * Times instrumented Java method calls per thread, passes each duration to a shared aggregator,
 * and retargets which loaded classes are instrumented. Callers invoke onStart when a method
 * begins, onThrowable when it throws and onFinally when it exits. onStart pushes a nanoTime stamp
 * onto a per-thread deque and onFinally pops the newest one, so nested calls pair up last-in
 * first-out. parseParameter replaces the method patterns and body-detail settings, then, if an
 * Instrumentation handle exists, retransforms loaded classes matched by either the old or the new
 * patterns. needCountMap is static state shared by the retransform path and
 * setNeedCount/needCount.
 */
package com.rendarel.apm.bootstrap.plugin.collector.method;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.api.InstrumentationManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 方法耗时归集器
 *
 */
public class JavaMethodCollector extends Collector
{
    public static final JavaMethodCollector INSTANCE = new JavaMethodCollector();

    public static final JavaMethodAggregator JAVA_METHOD_AGGREGATOR = new JavaMethodAggregator();

    /**
     * Per-thread stack of start times, created lazily by the first onStart on each thread.
     */
    private static ThreadLocal<ArrayDeque<Long>> arrayDeque = new ThreadLocal<>();

    /**
     * Keyed by class name; a class with no entry reads as false in needCount.
     */
    private static Map<String,Boolean> needCountMap = new ConcurrentHashMap<String,Boolean>();
    
    private static boolean bodyDetail = false;
    
    /**
     * 8*1024 = 8192, the value parseParameter restores when bodyDetailLength is absent.
     */
    private static int bodyDetailLength = 8*1024;
    
    private List<MethodPattern> methodPatterns = new ArrayList<MethodPattern>();

    /**
     * The aggregator is attached before register so the singleton is complete when the class
     * initializes.
     */
    static
    {
        INSTANCE.addModelAggregator(JAVA_METHOD_AGGREGATOR);
        INSTANCE.register();
    }

    public static JavaMethodCollector getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * needCount主要解决Instrumentation类多重织入时只更新一次时间问题
     * @param className
     * @param needCount
     */
    public static void setNeedCount(String className,Boolean needCount) 
    {
    	needCountMap.put(className, needCount);
    }
    
    public static boolean needCount(String className)
    {
    	Boolean result= needCountMap.get(className);
    	if(result==null)
    	{
    		return false;
    	}
    	return result;
    }
    
    public static void onStart(String className,String methodName)
    {
        ArrayDeque<Long> ad = arrayDeque.get();
    	if(ad == null){
        	ad = new ArrayDeque<Long>();
        	arrayDeque.set(ad);
        }
    	
        long startTime = System.nanoTime();
        ad.offerLast(startTime);

        JAVA_METHOD_AGGREGATOR.onStart(className,methodName); 
    }

    public static void onThrowable(String className,String methodName,Throwable t)
    {
        JAVA_METHOD_AGGREGATOR.onThrowable(className,methodName,t);
    }

    public static void onFinally(String className,String methodName)
    {
        ArrayDeque<Long> ad = arrayDeque.get();
        if(ad != null){
        	// The newest start belongs to the innermost open call: starts at 1000 and 1500 with a
        	// finally at 1800 report 300 for the inner call. If nothing is pending, pollLast
        	// returns null and no time is recorded.
        	Long startTime = ad.pollLast();
            if(startTime !=null){
                long endTime = System.nanoTime();
                // Elapsed time in nanoseconds, since both ends come from System.nanoTime.
                long timeUsed = (endTime - startTime);
                
                JAVA_METHOD_AGGREGATOR.onFinally(className,methodName,timeUsed);
            }

        }	
    }

    public static boolean isBodyDetail() {
		return bodyDetail;
	}

	public static int getBodyDetailLength() {
		return bodyDetailLength;
	}


    public void parseParameter(Map<String, String> parameters)
    {	
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        // Kept so that classes matched only by patterns now removed are retransformed too.
        List<MethodPattern> oldMethodPatterns = this.methodPatterns;
        
        String methodPatternsStr = parameters.get("methodPatterns");
        // A missing or blank value clears all patterns.
        if(StringUtils.isBlank(methodPatternsStr)){
            this.methodPatterns = new ArrayList<MethodPattern>();
        }else{
        	this.methodPatterns = APIService.getJsonApi().parseList(methodPatternsStr, MethodPattern.class);
        }
        
        // Each call resets the settings: a missing bodyDetail becomes false rather than keeping
        // the earlier value.
        Boolean bodyDetail = (Boolean)ParameterParseUtil.getParameterValue(parameters, "bodyDetail", Boolean.class);
        if (bodyDetail != null) {
        	JavaMethodCollector.bodyDetail = bodyDetail;
        }else{
        	JavaMethodCollector.bodyDetail = false;
        }
        
        Integer bodyDetailLength = (Integer)ParameterParseUtil.getParameterValue(parameters, "bodyDetailLength", Integer.class);
        if (bodyDetailLength != null) {
        	JavaMethodCollector.bodyDetailLength = bodyDetailLength;
        }else{
        	JavaMethodCollector.bodyDetailLength = 8 * 1024; //A default value 
        }

        // Without an Instrumentation handle only the stored settings change.
        if(InstrumentationManager.inst != null)
        {
            retransformClasses(oldMethodPatterns, this.methodPatterns);
        }
    }

    @Override
    public String getCollectorName()
    {
        return "JavaMethod";
    }

    private void retransformClasses(List<MethodPattern> oldJavaMethodPattern, List<MethodPattern> newJavaMethodPattern)
    {
        try
        {
            // Union of class-name regexes from both lists; duplicates collapse into one entry.
            HashSet<String> classPatternsSet = new HashSet<String>();
            String className = null;
            for(int i=0;i<newJavaMethodPattern.size();i++ )
            {
                className = newJavaMethodPattern.get(i).getClassName();
                classPatternsSet.add(className);
            }
            for(int i=0;i<oldJavaMethodPattern.size();i++ )
            {
                className = oldJavaMethodPattern.get(i).getClassName();
                classPatternsSet.add(className);
            }
            // Neither list names a class, so nothing needs retransforming.
            if(classPatternsSet.size()==0){
                return;
            }
            Class<?>[] loadedClasses = InstrumentationManager.inst.getAllLoadedClasses();
            for (Class<?> loadedClass : loadedClasses)
            {
                className = loadedClass.getName();

                // skip the agent's own classes
                if(className.startsWith("com.rendarel.apm.bootstrap") || className.startsWith("com.rendarel.apm.premain") || className.startsWith("com.rendarel.apm.transformer"))
                {
                    continue;
                }

                for(String classPattern: classPatternsSet)
                {
                    // Pattern.matches requires the whole name to match: "com\\.foo\\..*" matches
                    // "com.foo.Bar", but "foo" does not.
                    if(Pattern.matches(classPattern, className))
                    {
                        //retransform the class
                        needCountMap.put(className, false);
                        InstrumentationManager.inst.retransformClasses(loadedClass);
                        // Stops after the first matching pattern, so each class is retransformed
                        // at most once.
                        break;
                    }
                }
            }
        }
        catch(Throwable e)
        {
            LogFactory.getLogger().log(Level.SEVERE, "javamethod retranform error ",e);
        }
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<MethodPattern> getMethodPatterns() {
        return methodPatterns;
    }


    /**
     * Replaces the list without retransforming any classes.
     */
    public void setMethodPatterns(List<MethodPattern> methodPatterns) {
        this.methodPatterns = methodPatterns;
    }
}
