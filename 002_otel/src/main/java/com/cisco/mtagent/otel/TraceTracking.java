package com.cisco.mtagent.otel;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Generated;

/**
 * Tracks OpenTelemetry span contexts per thread, records span start/end counts and keeps a trace
 * history for status display.
 */
@MTAgentTenantAPI.Generated
public class TraceTracking {
  private static final String MT_AGENT_ENABLE_OTEL_CSAAS_PROPERTY =
      "multi.tenant.agent.otel.csaas.enabled";
  private static final String MT_AGENT_ENABLE_OTEL_PIPELINE_PROPERTY =
      "multi.tenant.agent.otel.pipeline.enabled";

  /** Tracking maps/caches */
  private static final Map<Object, TraceTracker> currentTraceForSpanContextWeakMap =
      Collections.synchronizedMap(new WeakHashMap<>());

  private final ThreadLocal<WeakReference<Object>> currentSpanContextForThreadWeakThreadLocalRef =
      new ThreadLocal<WeakReference<Object>>() {
        @Override
        public WeakReference<Object> initialValue() {
          return new WeakReference<>(null);
        }
      };

  /** Instrumentation Counters */
  AtomicLong startSpans = new AtomicLong();

  AtomicLong endSpans = new AtomicLong();

  /** Bootstrap Configuration Values */
  boolean otelSendCsaasEnabled = false;

  boolean otelSendPipelineEnabled = false;

  /** End Bootstrap Configuration Values */
  private final Logger logger;

  private final ReflectionUtils reflectionUtils;
  private final TraceHistory traceHistory;

  public TraceTracking(Logger logger, ReflectionUtils reflectionUtils, TraceHistory traceHistory) {
    this.logger = logger;
    this.reflectionUtils = reflectionUtils;
    this.traceHistory = traceHistory;
    if (Controller.getController().isOtel()) {
      otelSendCsaasEnabled =
          BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_OTEL_CSAAS_PROPERTY, "false")
              .equalsIgnoreCase("true");
      otelSendPipelineEnabled =
          BootUtils.getPropertyOrEnv(MT_AGENT_ENABLE_OTEL_PIPELINE_PROPERTY, "false")
              .equalsIgnoreCase("true");
    }
  }

  /** @return the current trace for the current Thread now. */
  public TraceTracker getTraceForThread() {
    WeakReference<Object> spanContextR = currentSpanContextForThreadWeakThreadLocalRef.get();
    if (spanContextR != null) {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak != null) {
        return currentTraceForSpanContextWeakMap.get(spanContextCanLeak);
      }
    }
    return null;
  }

  /** Returns the current trace id for the current Thread now. */
  public String getTraceIdForThread() {
    TraceTracker traceTracker = getTraceForThread();
    if (traceTracker == null) {
      return null;
    }
    return traceTracker.getTraceId();
  }

  /** Returns the current span id for the current Thread now. */
  public String getSpanIdForThread() {
    TraceTracker traceTracker = getTraceForThread();
    if (traceTracker == null) {
      return null;
    }
    return traceTracker.getSpanId();
  }

  /**
   * Adds an event to the current span. Boolean return to indicate if valid span was found.
   */
  public boolean addOTELSpanEventToPipeline(String msg) {
    Object spanObject = getSpanObject();
    if (spanObject != null) {
      MTAgentTenantAPI.getAPIInstance()
          .getMethodValueNoException(
              "addEvent", spanObject.getClass(), spanObject, new Class[] {String.class},
              new Object[] {msg});
      return true;
    }
    return false;
  }

  /**
   * Marks the current span with an exception. Boolean return to indicate if valid span was found.
   */
  public boolean addOTELSpanExceptionToPipeline(Throwable t) {
    Object spanObject = getSpanObject();
    if (spanObject != null) {
      MTAgentTenantAPI.getAPIInstance()
          .getMethodValueNoException(
              "recordException", spanObject.getClass(), spanObject, new Class[] {Throwable.class},
              new Object[] {t});
      return true;
    }
    return false;
  }

  /** Span Attribute */
  public boolean addOTELSpanAttributeToPipeline(String key, String value) {
    Object spanObject = getSpanObject();
    if (spanObject != null) {
      MTAgentTenantAPI.getAPIInstance()
          .getMethodValueNoException(
              "setAttribute", spanObject.getClass(), spanObject, new Class[] {String.class, String.class},
              new Object[] {key, value});
      return true;
    }
    return false;
  }

  /** Returns the current span object for the current Thread now. */
  private Object getSpanObject() {
    TraceTracker traceTracker = getTraceForThread();
    if (traceTracker == null) {
      return null;
    }
    return traceTracker.getSpanObject();
  }

  /** Main entry point for tracking OTEL Tracing. */
  public void trackOTEL(
      boolean isEntry, String className, String method, Object inst, Object[] args, Object returnVal) {
    try {
      if (method.equals("end")) {
        endSpans.incrementAndGet();
        WeakReference<Object> spanContextR = currentSpanContextForThreadWeakThreadLocalRef.get();
        Object spanContextCanLeak = spanContextR.get();
        if (spanContextCanLeak == null) {
          throw new Exception(
              "Empty Context on an end..." + "class: " + className + "  method: " + method);
        }
        TraceTracker tracker = currentTraceForSpanContextWeakMap.get(spanContextCanLeak);
        if (tracker.getSpanObject() == inst) {
          // The ended span stops being the thread's span; the one current at its start is again.
          currentSpanContextForThreadWeakThreadLocalRef.set(tracker.parentSpanContextR);
        }
      } else if (method.equals("startSpan")) {
        startSpans.incrementAndGet();
        TraceTracker traceTracker = new TraceTracker(returnVal);
        Object spanContextCanLeak = traceTracker.spanContextR.get();
        traceTracker.parentSpanContextR = currentSpanContextForThreadWeakThreadLocalRef.get();
        currentSpanContextForThreadWeakThreadLocalRef.set(new WeakReference<>(spanContextCanLeak));
        currentTraceForSpanContextWeakMap.put(spanContextCanLeak, traceTracker);
        traceHistory.updateTraceHistory(traceTracker.getTraceId(), traceTracker.getSpanId());
      } else {
        throw new Exception("Unknown method " + method);
      }

    } catch (Throwable t) {
      logger.logError(
          false, "Problem with Trace Tracking for trackOTEL..." + logger.getStackTrace(t));
    }
  }

  /** OTEL Tracking Module Status */
  public String showOTEL() {
    StringBuilder sbuf = new StringBuilder();
    sbuf.append("<br>            OTEL Instrumentation Status        ");
    sbuf.append("<br><br>Instrumentation Enabled Status: " + Controller.getController().isOtel());
    sbuf.append("<br>Send CSaaS Enabled Status: " + otelSendCsaasEnabled);
    sbuf.append("<br>Send Pipeline Enabled Status: " + otelSendPipelineEnabled);
    String serviceName = BootUtils.getPropertyOrEnv("otel.resource.attributes");
    sbuf.append("<br>Service Name: " + serviceName);
    return sbuf.toString();
  }

  /** OTEL Tracking statistics */
  public String showTracking() {
    StringBuilder sbuf = new StringBuilder();
    sbuf.append("<br>            OTEL Tracking Statistics         ");
    sbuf.append("<br><br>Context Entries Size: " + currentTraceForSpanContextWeakMap.size());
    sbuf.append("<br>Context Entries: " + currentTraceForSpanContextWeakMap);
    sbuf.append("<br>Traces: " + traceHistory.getTraceCount());
    sbuf.append("<br>Spans: " + traceHistory.getSpanCount());
    sbuf.append("<br>Start Spans: " + startSpans.get());
    sbuf.append("<br>End Spans: " + endSpans.get());
    sbuf.append("<br><br>Current Traces Queue==>");
    sbuf.append(traceHistory.showHistory());
    return sbuf.toString();
  }

  /** Returned trace information */
  private class TraceTracker {
    WeakReference<Object> spanContextR;
    WeakReference<Object> spanObjectR;
    WeakReference<Object> parentSpanContextR;

    TraceTracker(Object spanObjectCanLeak) {
      Object spanContextCanLeak =
          MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getSpanContext", spanObjectCanLeak);
      spanContextR = new WeakReference<>(spanContextCanLeak);
      spanObjectR = new WeakReference<>(spanObjectCanLeak);
    }

    private String getTraceId() {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak == null) {
        return null;
      }
      return (String) MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getTraceId", spanContextCanLeak);
    }

    private String getSpanId() {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak == null) {
        return null;
      }
      return (String) MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getSpanId", spanContextCanLeak);
    }

    private Object getSpanObject() {
      return spanObjectR.get();
    }

    private boolean isRemote() {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak == null) {
        return false;
      }
      return (boolean) MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("isRemote", spanContextCanLeak);
    }

    private boolean isSampled() {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak == null) {
        return false;
      }
      return (boolean) MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("isSampled", spanContextCanLeak);
    }

    private Map<String, String> getTraceStateMap() {
      Object spanContextCanLeak = spanContextR.get();
      if (spanContextCanLeak == null) {
        return null;
      }
      Object traceState =
          MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("getTraceState", spanContextCanLeak);
      return (Map<String, String>) MTAgentTenantAPI.getAPIInstance().getMethodValueNoException("asMap", traceState);
    }

    @Override
    public String toString() {
      StringBuilder sbuf = new StringBuilder();
      sbuf.append("<br>Trace Id: " + getTraceId());
      sbuf.append("<br>Span Id: " + getSpanId());
      sbuf.append("<br>Sampled: " + isSampled());
      sbuf.append("<br>Remote: " + isRemote());
      sbuf.append("<br>Trace Map: " + getTraceStateMap());
      return sbuf.toString();
    }
  }

  @Generated
  public boolean isOtelSendCsaasEnabled() { return otelSendCsaasEnabled; }

  @Generated
  public boolean isOtelSendPipelineEnabled() { return otelSendPipelineEnabled; }
}
