/*
 * For each of two requests, builds a root span, a child made current inside it, and a grandchild
 * started while the child is current, so all three share the root's trace id. The grandchild,
 * child and root end in that order.
 */
package examples;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.trace.SdkTracerProvider;

/**
 * An application using the OpenTelemetry SDK: nested spans in two traces, then it stays up for the
 * number of seconds given as its argument.
 */
public class SpansExample {

  public static void main(String[] args) throws InterruptedException {
    // No span processor is added, so nothing is exported: the spans are seen only by whatever
    // watches startSpan and end.
    Tracer tracer = SdkTracerProvider.builder().build().get("examples");
    for (String request : new String[] {"checkout", "refund"}) {
      Span root = tracer.spanBuilder(request).startSpan();
      try (Scope scope = root.makeCurrent()) {
        Span child = tracer.spanBuilder(request + "-db").startSpan();
        try (Scope inner = child.makeCurrent()) {
          // The grandchild takes its parent from the current context, which is the child.
          tracer.spanBuilder(request + "-query").startSpan().end();
        }
        child.end();
      }
      root.end();
      System.out.println(request + " trace " + root.getSpanContext().getTraceId());
    }
    // With no argument the wait is 0 seconds. An argument that is not a number throws
    // NumberFormatException.
    Thread.sleep(1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 0));
  }
}
