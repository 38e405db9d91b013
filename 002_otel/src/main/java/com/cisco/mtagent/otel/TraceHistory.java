package com.cisco.mtagent.otel;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@MTAgentTenantAPI.Generated
public class TraceHistory {

  private final Map<String, TraceHistoryEntry> traceHistoryMap = new LinkedHashMap<>();
  private final int MAX_TRACE_HISTORY_MAP_SIZE = 100;

  AtomicLong traces = new AtomicLong();
  AtomicLong spans = new AtomicLong();

  long getTraceCount() {
    return traces.get();
  }

  long getSpanCount() {
    return spans.get();
  }

  synchronized void updateTraceHistory(String traceId, String spanId) {
    TraceHistoryEntry traceHistoryEntry = traceHistoryMap.get(traceId);
    if (traceHistoryEntry == null) {
      traces.incrementAndGet();
      if (traceHistoryMap.size() >= MAX_TRACE_HISTORY_MAP_SIZE) {
        // remove the first entry
        traceHistoryMap.remove(traceHistoryMap.keySet().iterator().next());
      }
      traceHistoryEntry = new TraceHistoryEntry(traceId);
      traceHistoryMap.put(traceId, traceHistoryEntry);
    }
    traceHistoryEntry.update(spanId);
  }

  Map<String, TraceHistoryEntry> getTraceHistoryMap() {
    return traceHistoryMap;
  }

  private class SpanHistoryEntry {
    String spanId;

    SpanHistoryEntry(String spanId) {
      this.spanId = spanId;
    }
  }

  private class TraceHistoryEntry {
    String traceId;
    Map<String, SpanHistoryEntry> spanHistoryEntryMap;
    Date timestamp;

    TraceHistoryEntry(String traceId) {
      this.traceId = traceId;
      spanHistoryEntryMap = new ConcurrentHashMap<>();
      timestamp = new Date();
    }

    SpanHistoryEntry update(String spanId) {
      SpanHistoryEntry spanHistoryEntry = spanHistoryEntryMap.get(spanId);
      if (spanHistoryEntry == null) {
        spans.incrementAndGet();
        spanHistoryEntry = new SpanHistoryEntry(spanId);
        spanHistoryEntryMap.put(spanId, spanHistoryEntry);
      }
      return spanHistoryEntry;
    }
  }

  synchronized String showHistory() {
    StringBuilder sbuf = new StringBuilder();
    List<String> reverseList = new ArrayList<>(traceHistoryMap.keySet());
    Collections.reverse(reverseList); // Most recent traces first
    for (String traceId : reverseList) {
      TraceHistoryEntry traceHistoryEntry = traceHistoryMap.get(traceId);
      sbuf.append(
          "<br><br>TraceId==> "
              + traceId
              + "   Spans: "
              + traceHistoryEntry.spanHistoryEntryMap.size()
              + "  Timestamp: "
              + traceHistoryEntry.timestamp);
      for (String spanId : traceHistoryEntry.spanHistoryEntryMap.keySet()) {
        sbuf.append("<br>______SpanId: " + spanId);
      }
    }
    return sbuf.toString();
  }
}
