/*
 * Drives TraceTracking directly with real SDK spans, making the calls the agent's advice would
 * make around startSpan and end. The tests check the per-thread current span, the event, exception
 * and attribute additions, and the status text. They also check that TraceHistory keeps a bounded
 * history and exact counts under concurrency.
 */
package com.cisco.mtagent.otel;

import static org.junit.jupiter.api.Assertions.*;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TraceTrackingTest {
  /**
   * Shared by every test and never reset, so the spans of earlier tests stay and a test looks up
   * its own span by name.
   */
  static final InMemorySpanExporter exporter = InMemorySpanExporter.create();
  static final Tracer tracer =
      SdkTracerProvider.builder()
          .addSpanProcessor(SimpleSpanProcessor.create(exporter))
          .build()
          .get("test");

  @BeforeAll
  static void switches() {
    // A static @BeforeAll method runs before any test instance, so these properties are set before
    // the fields at 397–398 are built. The upper-case "TRUE" checks that case is ignored.
    System.setProperty("multi.tenant.agent.otel.enabled", "true");
    System.setProperty("multi.tenant.agent.otel.pipeline.enabled", "TRUE");
    System.setProperty("otel.resource.attributes", "service.name=shop");
  }

  /**
   * Under JUnit's default per-method lifecycle, each test gets its own history and tracking.
   */
  final TraceHistory history = new TraceHistory();
  final TraceTracking tracking = new TraceTracking(new Logger(), new ReflectionUtils(), history);

  Span start(String name, Span parent) {
    var builder = tracer.spanBuilder(name);
    // The parent is passed through an explicit context, so the thread's current OpenTelemetry
    // context plays no part.
    if (parent != null) builder.setParent(Context.root().with(parent));
    Span span = builder.startSpan();
    // Mirrors StartSpanAdvice: called after startSpan returns, with the builder and the new span.
    tracking.trackOTEL(false, builder.getClass().getName(), "startSpan", builder, new Object[0], span);
    return span;
  }

  void end(Span span) {
    span.end();
    // Unlike EndAdvice, which runs before end() does its work, this call comes after the span has
    // already ended.
    tracking.trackOTEL(true, span.getClass().getName(), "end", span, new Object[0], null);
  }

  @Test
  void tracksStartsEndsAndTheThreadsSpan() {
    Span parent = start("parent", null);
    Span child = start("child", parent);
    assertEquals(child.getSpanContext().getTraceId(), tracking.getTraceIdForThread());
    assertEquals(child.getSpanContext().getSpanId(), tracking.getSpanIdForThread());
    end(child);
    // Ending the child makes the parent the thread's span again.
    assertEquals(parent.getSpanContext().getSpanId(), tracking.getSpanIdForThread());
    end(parent);
    assertNull(tracking.getTraceIdForThread());
    // Once both spans have ended, the thread has no span, so nothing can be added.
    assertFalse(tracking.addOTELSpanEventToPipeline("after the end"));
    String status = tracking.showTracking();
    // One trace holding two spans, each with a tracked start and end, and the ids shown in the
    // status.
    for (String line :
        new String[] {"Traces: 1", "Spans: 2", "Start Spans: 2", "End Spans: 2",
          "TraceId==> " + parent.getSpanContext().getTraceId(), "SpanId: " + child.getSpanContext().getSpanId()}) {
      assertTrue(status.contains(line), line);
    }
  }

  @Test
  void addsEventExceptionAndAttributeToTheThreadsSpan() {
    Span span = start("work", null);
    // All three additions go to the thread's current span while it is still open.
    assertTrue(tracking.addOTELSpanEventToPipeline("checkpoint"));
    assertTrue(tracking.addOTELSpanExceptionToPipeline(new IllegalStateException("boom")));
    assertTrue(tracking.addOTELSpanAttributeToPipeline("tenant", "t1"));
    // The span is ended before reading, because the exporter receives spans only when they end.
    span.end();
    SpanData data =
        exporter.getFinishedSpanItems().stream().filter(s -> s.getName().equals("work")).findFirst().get();
    assertEquals("checkpoint", data.getEvents().get(0).getName());
    // Events keep their order. A recorded exception appears as an event named "exception".
    assertEquals("exception", data.getEvents().get(1).getName());
    assertEquals("t1", data.getAttributes().get(AttributeKey.stringKey("tenant")));
  }

  @Test
  void nothingIsAddedWithoutASpanOnTheThread() {
    // A fresh tracking object has seen no start on this thread.
    assertFalse(tracking.addOTELSpanEventToPipeline("checkpoint"));
    assertFalse(tracking.addOTELSpanExceptionToPipeline(new RuntimeException()));
    assertFalse(tracking.addOTELSpanAttributeToPipeline("k", "v"));
  }

  @Test
  void showsTheSwitches() {
    String status = tracking.showOTEL();
    assertTrue(status.contains("Instrumentation Enabled Status: true"));
    assertTrue(status.contains("Send CSaaS Enabled Status: false"));
    assertTrue(status.contains("Send Pipeline Enabled Status: true"));
    assertTrue(status.contains("Service Name: service.name=shop"));
  }

  @Test
  void keepsTheLastHundredTracesMostRecentFirst() {
    for (int i = 0; i < 101; i++) {
      // The dot after each number keeps "trace1." from matching "trace10." or "trace100.".
      history.updateTraceHistory("trace" + i + ".", "span" + i);
    }
    String shown = history.showHistory();
    // 101 traces go in and the oldest, trace0, is evicted. That leaves 100 entries, newest first,
    // while the count keeps all 101.
    assertFalse(shown.contains("trace0."));
    assertTrue(shown.indexOf("trace100.") < shown.indexOf("trace99."));
    assertEquals(100, history.getTraceHistoryMap().size());
    assertEquals(101, history.getTraceCount());
  }

  @Test
  void spansOnSeveralThreadsAtOnceAreAllCounted() throws InterruptedException {
    Thread[] threads = new Thread[8];
    for (int t = 0; t < threads.length; t++) {
      String thread = "t" + t + ".";
      threads[t] = new Thread(() -> {
        for (int i = 0; i < 5000; i++) {
          history.updateTraceHistory(thread + i, "span");
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads) {
      thread.join();
    }
    // 8 threads times 5000 distinct ids gives 40000, so the count must lose no increment, and the
    // map stays capped at 100.
    assertEquals(40000, history.getTraceCount());
    assertEquals(100, history.getTraceHistoryMap().size());
  }

  @Test
  void anEndWithoutASpanIsLoggedNotThrown() {
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setErr(new PrintStream(captured, true));
    try {
      // A null span on an end must be logged to standard error, not thrown. The stream is swapped
      // and restored in finally.
      tracking.trackOTEL(true, "SdkSpan", "end", null, new Object[0], null);
    } finally {
      System.setErr(err);
    }
    assertTrue(captured.toString().contains("Empty Context on an end"));
  }
}
