/*
 * Collects the string constants the OpenTelemetry integration shares: span attribute keys, HTTP
 * verbs, method names, and display names for messaging, RMI, Kafka, Spring Integration and
 * WebSocket exit points. Dotted keys such as "http.method" follow the OpenTelemetry
 * semantic-convention style, while plain words name methods or protocols. The class holds only
 * static final fields, and its private constructor stops it from being instantiated.
 */
package com.appdynamics.opentelemetry.api;

public class OtelConstants {
    public static final String ATTRIBUTES = "attributes";
    /**
     * GET and POST are upper-case HTTP verbs, while GET_METHOD below is the lower-case word "get",
     * so case-sensitive comparisons treat them differently.
     */
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String GET_METHOD = "get";

    // HTTP Attribute List
    public static final String HTTP_METHOD = "http.method";
    public static final String HTTP_URL = "http.url";
    public static final String NET_APP_PROTOCOL_NAME = "net.app.protocol.name";
    public static final String NET_SOCK_PEER_ADDR = "net.sock.peer.addr";
    public static final String NET_PEER_NAME = "net.peer.name";
    public static final String NET_PEER_PORT = "net.peer.port";

    // Messaging Attribute List
    public static final String MESSAGING_SYSTEM = "messaging.system";
    /**
     * MESSAGING_DESTINATION_KIND extends the MESSAGING_DESTINATION key with a ".kind" suffix, so
     * the two are separate attributes.
     */
    public static final String MESSAGING_DESTINATION = "messaging.destination";
    public static final String MESSAGING_DESTINATION_KIND = "messaging.destination.kind";
    public static final String MESSAGING_OPERATION = "messaging.operation";
    public static final String BEAN_NAME = "beanName";
    /**
     * These three are bare method names, not dotted attribute keys like the messaging.* entries
     * above.
     */
    public static final String SEND_METHOD_NAME = "send";
    public static final String RECIEVE_METHOD_NAME = "recieve";
    public static final String PROCESS_METHOD_NAME = "process";

    /**
     * Display names for destinations, not attribute keys.
     */
    public static final String TEMP_QUEUE_NAME = "Temporary Queue";
    public static final String TEMP_TOPIC_NAME = "Temporary Topic";
    public static final String TOPIC_NAME = "Topic";

    //Baggage Items
    public static final String BAGGAGE_HEADER = "baggage";

    //RMI Items
    public static final String RMI_URL = "rmi.url";
    /**
     * The name of a method, kept as a string, unlike the dotted rmi.* and rpc.* attribute keys
     * around it.
     */
    public static final String GET_METHOD_NAME_METHOD = "getMethodName";
    public static final String RMI_METHOD = "rmi.methodName";
    public static final String EXIT_POINT_TYPE = "exit-point-type";
    public static final String RPC_SYSTEM = "rpc.system";
    public static final String RPC_SERVICE = "rpc.service";
    public static final String RPC_METHOD = "rpc.method";
    public static final String JAVA_RMI = "java_rmi";
    /**
     * The key sits under an appdynamics prefix rather than a semantic-convention namespace.
     */
    public static final String RMI_OTEL_HEADER_KEY = "appdynamics.rmi.otel.header";


    //AppD Kafka field Constants
    public static final String KAFKA_NAME = "Kafka";

    //Open Telemetry Kafka field Constants
    public static final String MESSAGING_KAFKA_MESSAGE_KEY = "messaging.kafka.message_key";
    /**
     * Each Kafka-specific key nests under the shared "messaging.kafka." prefix.
     */
    public static final String MESSAGING_KAFKA_CONSUMER_GROUP = "messaging.kafka.consumer_group";
    public static final String MESSAGING_KAFKA_CLIENT_ID = "messaging.kafka.client_id";
    public static final String MESSAGING_KAFKA_PARTITION = "messaging.kafka.partition";
    public static final String MESSAGING_KAFKA_TOMBSTONE = "messaging.kafka.tombstone";


    // AppD SpringIntegration field Constants
    public static final String SPRING_INTEGRATION_NAME = "SpringIntegration";

    //Open Telemetry SpringIntegration Constants
    public static final String MESSAGING_PROTOCOL = "messaging.protocol";

    //AppD WebSocket field Constants
    public static final String WEBSOCKET_URL = "websocket.url";
    /**
     * Despite its _NAME suffix, this holds the dotted key "websocket.method", whereas
     * WEBSOCKET_PROTOCOL_NAME holds a display value.
     */
    public static final String WEBSOCKET_METHOD_NAME = "websocket.method";
    public static final String WEBSOCKET_PROTOCOL_NAME = "WebSocket";

    private OtelConstants() {
    }
}
