/*
 * When the switch is on, installs Byte Buddy advice into every concrete class below the
 * OpenTelemetry span builder and span types. Each no-argument startSpan() and end() then reports
 * to the shared TraceTracking. If a port is configured, it also serves that tracking's status as
 * an HTML page on the loopback address. traceTracking is set before installOn, because the inlined
 * advice reads it statically.
 */
package com.cisco.mtagent.boot;

import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.otel.TraceHistory;
import com.cisco.mtagent.otel.TraceTracking;
import com.sun.net.httpserver.HttpServer;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * The agent's start ({@code -javaagent}): tracks the application's OpenTelemetry spans, matched by
 * name so the agent links none of their classes, and serves the tracking status as a page.
 */
public class MTAgentPremain {
  private static final String MT_AGENT_STATUS_PORT_PROPERTY = "multi.tenant.agent.status.port";

  /**
   * Public and static because the advice runs inside the application's classes and reads this
   * field. It stays null when the switch is off.
   */
  public static TraceTracking traceTracking;

  public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
    // With the switch off, nothing is instrumented and no server starts.
    if (!Controller.getController().isOtel()) {
      return;
    }
    Logger logger = new Logger();
    traceTracking = new TraceTracking(logger, new ReflectionUtils(), new TraceHistory());
    // not(isInterface()) skips the API interfaces themselves. takesArguments(0) and
    // not(isAbstract()) limit the advice to concrete no-argument methods, which are the only ones
    // with code to inline into.
    new AgentBuilder.Default()
        .type(not(isInterface()).and(hasSuperType(named("io.opentelemetry.api.trace.SpanBuilder"))))
        .transform(
            (builder, type, loader, module, domain) ->
                builder.visit(
                    Advice.to(StartSpanAdvice.class)
                        .on(named("startSpan").and(takesArguments(0)).and(not(isAbstract())))))
        .type(not(isInterface()).and(hasSuperType(named("io.opentelemetry.api.trace.Span"))))
        .transform(
            (builder, type, loader, module, domain) ->
                builder.visit(
                    Advice.to(EndAdvice.class)
                        .on(named("end").and(takesArguments(0)).and(not(isAbstract())))))
        .installOn(instrumentation);

    // Read from multi.tenant.agent.status.port or MULTI_TENANT_AGENT_STATUS_PORT. If neither is
    // set, there is no server. A value that is not a number throws NumberFormatException out of
    // premain.
    String port = BootUtils.getPropertyOrEnv(MT_AGENT_STATUS_PORT_PROPERTY);
    if (port != null) {
      // The server binds to loopback only, so it is reachable just from the same host. A backlog
      // of 0 leaves the system default.
      HttpServer server =
          HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port)), 0);
      server.createContext(
          "/",
          exchange -> {
            // The page is rebuilt on each request, so it always shows the current counts.
            byte[] page =
                ("<html><body>" + traceTracking.showOTEL() + traceTracking.showTracking() + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
          });
      // started from a daemon thread, so the server's dispatcher thread is a daemon too
      Thread starter = new Thread(server::start);
      starter.setDaemon(true);
      starter.start();
      // join waits only until start() returns, so premain goes on once the server is listening.
      starter.join();
    }
  }

  /** Inlined into each span builder's startSpan(). */
  public static class StartSpanAdvice {
    /**
     * suppress swallows any Throwable from tracking, so startSpan still returns its span. Exit
     * advice runs only on a normal return, so a throwing startSpan is not tracked.
     */
    @Advice.OnMethodExit(suppress = Throwable.class)
    public static void exit(
        @Advice.This Object builder,
        @Advice.AllArguments Object[] args,
        @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object span) {
      // false marks a start. DYNAMIC typing lets the returned span of any concrete type be
      // received as Object.
      traceTracking.trackOTEL(false, builder.getClass().getName(), "startSpan", builder, args, span);
    }
  }

  /** Inlined into each span's end(). */
  public static class EndAdvice {
    /**
     * Runs at entry, so tracking sees the span before end() does its work. The true flag marks an
     * end, and there is no result to pass.
     */
    @Advice.OnMethodEnter(suppress = Throwable.class)
    public static void enter(@Advice.This Object span, @Advice.AllArguments Object[] args) {
      traceTracking.trackOTEL(true, span.getClass().getName(), "end", span, args, null);
    }
  }
}
