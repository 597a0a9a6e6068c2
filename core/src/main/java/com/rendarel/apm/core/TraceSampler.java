package com.rendarel.apm.core;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.sample.SamplingRate;
import com.rendarel.apm.bootstrap.sample.TailSamplingPolicy;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Decides, once the root of a segment has ended, whether the segment is kept. The server's
 * parameters of the "Trace" collector give tail sampling policies ("tailSamplingPolicies": by
 * policy id or URL, a rate for errors, slow and other segments) and success sampling rates by URL
 * ("samplingRates"); without either every segment is kept. A rate is a percentage, applied to a
 * number taken from the trace id, so that every segment of a trace falls the same way.
 */
public class TraceSampler extends Collector {

    /**
     * Rates are percentages: a rate of 0 keeps nothing and 100 keeps everything.
     */
    private static final int PERCENT = 100;

    private final AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Each list is replaced whole, never changed in place, so a keep call running during a
     * parameter update sees either the old list or the new one.
     */
    private volatile List<TailSamplingPolicy> policies = Collections.emptyList();

    private volatile List<SamplingRate> samplingRates = Collections.emptyList();

    @Override
    public String getCollectorName() {
        return "Trace";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void parseParameter(Map<String, String> parameters) {
        List<TailSamplingPolicy> newPolicies = ParameterParseUtil.getParameterValue(parameters,
                "tailSamplingPolicies", List.class, TailSamplingPolicy.class);
        // A missing or unparseable parameter resets to an empty list, which makes keep return true
        // for every segment.
        policies = newPolicies == null ? Collections.<TailSamplingPolicy>emptyList() : newPolicies;
        List<SamplingRate> newRates = ParameterParseUtil.getParameterValue(parameters, "samplingRates", List.class,
                SamplingRate.class);
        samplingRates = newRates == null ? Collections.<SamplingRate>emptyList() : newRates;
    }

    public boolean keep(SpanEvent root) {
        Integer rate = null;
        TailSamplingPolicy policy = findPolicy(root);
        if (policy != null) {
            // Errors are checked before slowness, so a segment that is both slow and failed is
            // sampled at the error rate.
            if (root.getHasError()) {
                rate = policy.errorSamplingRate;
            } else if (policy.slowThreshold != null && root.getTimeUsed() > policy.slowThreshold) {
                rate = policy.slowSamplingRate;
            } else {
                rate = policy.successSamplingRate;
            }
        } else if (!root.getHasError()) {
            for (SamplingRate samplingRate : samplingRates) {
                if (matches(samplingRate.getUrlFilter(), root.getSource())) {
                    rate = samplingRate.getSuccessSamplingRate();
                    break;
                }
            }
        }
        // Masking the sign bit gives a bucket from 0 to 99 that depends only on the trace id. For
        // example, hashCode -7 becomes 2147483641, which is bucket 41, so it is kept when the rate
        // is above 41. A null rate means the segment is kept.
        return rate == null || (root.getTraceId().hashCode() & Integer.MAX_VALUE) % PERCENT < rate;
    }

    private TailSamplingPolicy findPolicy(SpanEvent root) {
        for (TailSamplingPolicy policy : policies) {
            // A root that carries a policy id is matched by id alone, and its URL is not
            // consulted. The first policy that matches wins.
            if (root.hasSamplingPolicy() ? String.valueOf(policy.policyId).equals(root.getPolicyId())
                    : matches(policy.urlFilter, root.getSource())) {
                return policy;
            }
        }
        return null;
    }

    private boolean matches(String urlFilter, String source) {
        // A null filter matches every source, including a null one. A null source matches no
        // non-null filter.
        return urlFilter == null || (source != null && matcher.match(urlFilter, source));
    }
}
