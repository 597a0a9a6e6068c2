package com.rendarel.apm.bootstrap.otel;

/**
 * Trace使用的特殊常量定义的枚举类
 */
public enum ConstantsTrace {

    /**
     * An exception is an exception thrown by the application.
     * exception.type: The type of the exception (its fully-qualified class name, if applicable). The dynamic type of the exception should be preferred over the static type in languages that support it.
     * exception.message: The exception message.
     * exception.stacktrace: A stacktrace as a string in the natural representation for the language runtime. The representation is to be determined and documented by each language SIG.
     */
    AttributeExceptionType("exception.type"),
    AttributeExceptionMessage("exception.message"),
    AttributeExceptionStacktrace("exception.stacktrace"),

    /**
     * Span属性扩展字段
     */
    AttributeEventName("event.name"),
    AttributeEventDomain("event.domain"),
    /**
     * These three are values for AttributeEventDomain, not keys.
     */
    AttributeEventDomainBrowser("browser"),
    AttributeEventDomainDevice("device"),
    AttributeEventDomainK8S("k8s"),

    /**
     * invoked_arn: The Amazon Resource Name(s) (ARN) of the deployment artifact/image that was invoked to serve the request, if applicable.
     */
    AttributeAWSLambdaInvokedARN("aws.lambda.invoked_arn"),

    /**
     * event_id: The event_id uniquely identifies the event.
     * event_source: The source identifies the context in which an event happened.
     * event_spec_version: The version of the CloudEvents specification which the event uses.
     * event_type: The event_type contains a value describing the type of event related to the originating occurrence.
     * event_subject: The subject of the event in the context of the event producer (identified by source).
     */
    AttributeCloudeventsEventID("cloudevents.event_id"),
    AttributeCloudeventsEventSource("cloudevents.event_source"),
    AttributeCloudeventsEventSpecVersion("cloudevents.event_spec_version"),
    AttributeCloudeventsEventType("cloudevents.event_type"),
    AttributeCloudeventsEventSubject("cloudevents.event_subject"),

    /**
     * ref_type: Parent-child Reference type
     * The causal relationship between a child Span and a parent Span.
     * child_of The parent Span depends on the child Span in some capacity
     * follows_from The parent Span doesn't depend in any way on the result of the child Span
     */
    AttributeOpentracingRefType("opentracing.ref_type"),
    /**
     * Values for AttributeOpentracingRefType, not keys; they are left out of the attribute name
     * list.
     */
    AttributeOpentracingRefTypeChildOf("child_of"),
    AttributeOpentracingRefTypeFollowsFrom("follows_from"),

    /**
     * Attributes for Databases
     * Connection-level attributes
     * system: An identifier for the database management system (DBMS) product being used.
     * connection_string: The connection string used to connect to the database. It is recommended to remove embedded credentials.
     * user: Username for accessing the database.
     * jdbc.driver_classname: The fully-qualified class name of the Java Database Connectivity (JDBC) driver used to connect.
     */
    AttributeDBSystem("db.system"),
    AttributeDBConnectionString("db.connection_string"),
    AttributeDBUser("db.user"),
    AttributeDBJDBCDriverClassname("db.jdbc.driver_classname"),
    /**
     * Call-level attributes
     * name: This attribute is used to report the name of the database being accessed.
     * statement: The database statement being executed.
     * operation: The name of the operation being executed, e.g. the MongoDB command name such as findAndModify.
     */
    AttributeDBName("db.name"),
    AttributeDBStatement("db.statement"),
    AttributeDBOperation("db.operation"),

    /**
     * db.system: An identifier for the database management system (DBMS) product being used.
     */
    AttributeDBSystemOtherSQL("other_sql"),
    AttributeDBSystemMSSQL("mssql"),
    AttributeDBSystemMssqlcompact("mssqlcompact"),
    AttributeDBSystemMySQL("mysql"),
    AttributeDBSystemOracle("oracle"),
    AttributeDBSystemDB2("db2"),
    AttributeDBSystemPostgreSQL("postgresql"),
    AttributeDBSystemRedshift("redshift"),
    AttributeDBSystemHive("hive"),
    AttributeDBSystemCloudscape("cloudscape"),
    AttributeDBSystemHSQLDB("hsqldb"),
    AttributeDBSystemProgress("progress"),
    AttributeDBSystemMaxDB("maxdb"),
    AttributeDBSystemHanaDB("hanadb"),
    AttributeDBSystemIngres("ingres"),
    AttributeDBSystemFirstSQL("firstsql"),
    AttributeDBSystemEDB("edb"),
    AttributeDBSystemCache("cache"),
    AttributeDBSystemAdabas("adabas"),
    AttributeDBSystemFirebird("firebird"),
    AttributeDBSystemDerby("derby"),
    AttributeDBSystemFilemaker("filemaker"),
    AttributeDBSystemInformix("informix"),
    AttributeDBSystemInstantDB("instantdb"),
    AttributeDBSystemInterbase("interbase"),
    AttributeDBSystemMariaDB("mariadb"),
    AttributeDBSystemNetezza("netezza"),
    AttributeDBSystemPervasive("pervasive"),
    AttributeDBSystemPointbase("pointbase"),
    AttributeDBSystemSqlite("sqlite"),
    AttributeDBSystemSybase("sybase"),
    AttributeDBSystemTeradata("teradata"),
    AttributeDBSystemVertica("vertica"),
    AttributeDBSystemH2("h2"),
    AttributeDBSystemColdfusion("coldfusion"),
    AttributeDBSystemCassandra("cassandra"),
    AttributeDBSystemHBase("hbase"),
    AttributeDBSystemMongoDB("mongodb"),
    AttributeDBSystemRedis("redis"),
    AttributeDBSystemCouchbase("couchbase"),
    AttributeDBSystemCouchDB("couchdb"),
    AttributeDBSystemCosmosDB("cosmosdb"),
    AttributeDBSystemDynamoDB("dynamodb"),
    AttributeDBSystemNeo4j("neo4j"),
    AttributeDBSystemGeode("geode"),
    AttributeDBSystemElasticsearch("elasticsearch"),
    AttributeDBSystemMemcached("memcached"),
    AttributeDBSystemCockroachdb("cockroachdb"),
    AttributeDBSystemOpensearch("opensearch"),
    AttributeDBSystemClickhouse("clickhouse"),
    AttributeDBSystemSpanner("spanner"),

    /**
     * db.mssql.instance_name: The Microsoft SQL Server instance name connecting to. This name is used to determine the port of a named instance.
     */
    AttributeDBMSSQLInstanceName("db.mssql.instance_name"),

    /**
     * Cassandra
     * page_size: The fetch size used for paging, i.e. how many rows will be returned at once.
     * consistency_level: The consistency level of the query. Based on consistency values from CQL.
     * db.cassandra.table: The name of the primary table that the operation is acting upon, including the keyspace name (if applicable).
     * db.cassandra.idempotence: Whether or not the query is idempotent.
     * db.cassandra.speculative_execution_count: The number of times a query was speculatively executed. Not set or 0 if the query was not executed speculatively.
     * db.cassandra.coordinator.id: The ID of the coordinating node for a query.
     * db.cassandra.coordinator.dc: The data center of the coordinating node for a query.
     */
    AttributeDBCassandraPageSize("db.cassandra.page_size"),
    AttributeDBCassandraConsistencyLevel("db.cassandra.consistency_level"),
    AttributeDBCassandraTable("db.cassandra.table"),
    AttributeDBCassandraIdempotence("db.cassandra.idempotence"),
    AttributeDBCassandraSpeculativeExecutionCount("db.cassandra.speculative_execution_count"),
    AttributeDBCassandraCoordinatorID("db.cassandra.coordinator.id"),
    AttributeDBCassandraCoordinatorDC("db.cassandra.coordinator.dc"),
    /**
     * Values for AttributeDBCassandraConsistencyLevel, written in lower case with underscores.
     */
    AttributeDBCassandraConsistencyLevelAll("all"),
    AttributeDBCassandraConsistencyLevelEachQuorum("each_quorum"),
    AttributeDBCassandraConsistencyLevelQuorum("quorum"),
    AttributeDBCassandraConsistencyLevelLocalQuorum("local_quorum"),
    AttributeDBCassandraConsistencyLevelOne("one"),
    AttributeDBCassandraConsistencyLevelTwo("two"),
    AttributeDBCassandraConsistencyLevelThree("three"),
    AttributeDBCassandraConsistencyLevelLocalOne("local_one"),
    AttributeDBCassandraConsistencyLevelAny("any"),
    AttributeDBCassandraConsistencyLevelSerial("serial"),
    AttributeDBCassandraConsistencyLevelLocalSerial("local_serial"),

    /**
     * db.redis.database_index: The index of the database being accessed as used in the SELECT command, provided as an integer. To be used instead of the generic db.name attribute.
     */
    AttributeDBRedisDBIndex("db.redis.database_index"),

    /**
     * db.mongodb.collection: The collection being accessed within the database stated in db.name.
     */
    AttributeDBMongoDBCollection("db.mongodb.collection"),

    /**
     * db.sql.table: The name of the primary table that the operation is acting upon, including the database name (if applicable).
     */
    AttributeDBSQLTable("db.sql.table"),

    /**
     * otel.status_code: Name of the code, either "OK" or "ERROR". MUST NOT be set if the status code is UNSET.
     * otel.status_description: Description of the Status if it has a value, otherwise not set.
     */
    AttributeOtelStatusCode("otel.status_code"),
    AttributeOtelStatusDescription("otel.status_description"),
    /**
     * The status code values are upper case "OK" and "ERROR"; string matching on them is case
     * sensitive.
     */
    AttributeOtelStatusCodeOk("OK"),
    AttributeOtelStatusCodeError("ERROR"),

    /**
     * faas.trigger: Type of the trigger on which the function is executed.
     * faas.execution: The execution ID of the current function execution.
     */
    AttributeFaaSTrigger("faas.trigger"),
    AttributeFaaSExecution("faas.execution"),
    /**
     * Values for AttributeFaaSTrigger; "other" here is the same string as
     * AttributeNetTransportOther.
     */
    AttributeFaaSTriggerDatasource("datasource"),
    AttributeFaaSTriggerHTTP("http"),
    AttributeFaaSTriggerPubsub("pubsub"),
    AttributeFaaSTriggerTimer("timer"),
    AttributeFaaSTriggerOther("other"),

    /**
     * Describes the attributes received by a function from its trigger.
     */
    AttributeFaaSDocumentCollection("faas.document.collection"),
    AttributeFaaSDocumentOperation("faas.document.operation"),
    AttributeFaaSDocumentTime("faas.document.time"),
    AttributeFaaSDocumentName("faas.document.name"),
    /**
     * Values for AttributeFaaSDocumentOperation.
     */
    AttributeFaaSDocumentOperationInsert("insert"),
    AttributeFaaSDocumentOperationEdit("edit"),
    AttributeFaaSDocumentOperationDelete("delete"),

    /**
     * Describes the attributes received by a function from its trigger.
     */
    AttributeFaaSTime("faas.time"),
    AttributeFaaSCron("faas.cron"),

    /**
     * Describes the immutable attributes assigned to an instance of a function.
     */
    AttributeFaaSColdstart("faas.coldstart"),

    /**
     * Describes invoked serverless function operation.
     * faas.invoked_name: The name of the invoked function.
     * faas.invoked_provider: The cloud provider of the invoked function.
     * faas.invoked_region: The cloud region of the invoked function.
     */
    AttributeFaaSInvokedName("faas.invoked_name"),
    AttributeFaaSInvokedProvider("faas.invoked_provider"),
    AttributeFaaSInvokedRegion("faas.invoked_region"),
    /**
     * Values for AttributeFaaSInvokedProvider.
     */
    AttributeFaaSInvokedProviderAlibabaCloud("alibaba_cloud"),
    AttributeFaaSInvokedProviderAWS("aws"),
    AttributeFaaSInvokedProviderAzure("azure"),
    AttributeFaaSInvokedProviderGCP("gcp"),
    AttributeFaaSInvokedProviderTencentCloud("tencent_cloud"),

    /**
     * Describes a network connection.
     * net.transport: Transport protocol used.
     * net.app.protocol.name: Application layer protocol used.
     * net.app.protocol.version: Version of the application layer protocol used, e.g. 1.0.
     * net.sock.peer.name: Remote socket peer name.
     * net.sock.peer.addr: Remote socket peer address: IPv6 or IPv4.
     * net.sock.peer.port: Remote socket peer port.
     * net.sock.family: Protocol address family which is used for communication.
     * net.peer.name: Remote address of the peer (dynamic).
     * net.peer.port: Remote port used by the peer (dynamic).
     * net.host.name: Like net.peer.name, but for incoming connection.
     * net.host.port: Like net.peer.port, but for incoming connection.
     * net.sock.host.addr: Local socket address. Useful in case of a multi-IP host.
     * net.sock.host.port: Local Port number.
     * net.host.connection.type: The internet connection type currently being used by the host.
     * net.host.connection.subtype: This describes more details regarding the connection.type.
     * net.host.carrier.name: The name of the mobile carrier.
     * net.host.carrier.mcc: The mobile carrier country code.
     * net.host.carrier.mnc: The mobile carrier network code.
     * net.host.carrier.icc: The ISO 3166-1 alpha-2 2-character country code associated with the mobile carrier network.
     */
    AttributeNetTransport("net.transport"),
    AttributeNetAppProtocolName("net.app.protocol.name"),
    AttributeNetAppProtocolVersion("net.app.protocol.version"),
    AttributeNetSockPeerName("net.sock.peer.name"),
    AttributeNetSockPeerAddr("net.sock.peer.addr"),
    AttributeNetSockPeerPort("net.sock.peer.port"),
    AttributeNetSockFamily("net.sock.family"),
    AttributeNetPeerName("net.peer.name"),
    AttributeNetPeerPort("net.peer.port"),
    AttributeNetHostName("net.host.name"),
    AttributeNetHostPort("net.host.port"),
    AttributeNetSockHostAddr("net.sock.host.addr"),
    AttributeNetSockHostPort("net.sock.host.port"),
    AttributeNetHostConnectionType("net.host.connection.type"),
    AttributeNetHostConnectionSubtype("net.host.connection.subtype"),
    AttributeNetHostCarrierName("net.host.carrier.name"),
    AttributeNetHostCarrierMcc("net.host.carrier.mcc"),
    AttributeNetHostCarrierMnc("net.host.carrier.mnc"),
    AttributeNetHostCarrierIcc("net.host.carrier.icc"),
    /**
     * From here to the end of this group the constants are values for AttributeNetTransport,
     * AttributeNetSockFamily, AttributeNetHostConnectionType and
     * AttributeNetHostConnectionSubtype, not keys.
     */
    AttributeNetTransportTCP("ip_tcp"),
    AttributeNetTransportUDP("ip_udp"),
    AttributeNetTransportPipe("pipe"),
    AttributeNetTransportInProc("inproc"),
    AttributeNetTransportOther("other"),
    AttributeNetSockFamilyInet("inet"),
    AttributeNetSockFamilyInet6("inet6"),
    AttributeNetSockFamilyUnix("unix"),
    AttributeNetHostConnectionTypeWifi("wifi"),
    AttributeNetHostConnectionTypeWired("wired"),
    AttributeNetHostConnectionTypeCell("cell"),
    AttributeNetHostConnectionTypeUnavailable("unavailable"),
    AttributeNetHostConnectionTypeUnknown("unknown"),
    AttributeNetHostConnectionSubtypeGprs("gprs"),
    AttributeNetHostConnectionSubtypeEdge("edge"),
    AttributeNetHostConnectionSubtypeUmts("umts"),
    AttributeNetHostConnectionSubtypeCdma("cdma"),
    AttributeNetHostConnectionSubtypeEvdo0("evdo_0"),
    AttributeNetHostConnectionSubtypeEvdoA("evdo_a"),
    AttributeNetHostConnectionSubtypeCdma20001xrtt("cdma2000_1xrtt"),
    AttributeNetHostConnectionSubtypeHsdpa("hsdpa"),
    AttributeNetHostConnectionSubtypeHsupa("hsupa"),
    AttributeNetHostConnectionSubtypeHspa("hspa"),
    AttributeNetHostConnectionSubtypeIden("iden"),
    AttributeNetHostConnectionSubtypeEvdoB("evdo_b"),
    AttributeNetHostConnectionSubtypeLte("lte"),
    AttributeNetHostConnectionSubtypeEhrpd("ehrpd"),
    AttributeNetHostConnectionSubtypeHspap("hspap"),
    AttributeNetHostConnectionSubtypeGsm("gsm"),
    AttributeNetHostConnectionSubtypeTdScdma("td_scdma"),
    AttributeNetHostConnectionSubtypeIwlan("iwlan"),
    AttributeNetHostConnectionSubtypeNr("nr"),
    AttributeNetHostConnectionSubtypeNrnsa("nrnsa"),
    AttributeNetHostConnectionSubtypeLteCa("lte_ca"),

    /**
     * Operations that access some remote service.
     * peer.service: The service.name value of the remote service. SHOULD be equal to the actual service.name resource attribute of the remote service if any.
     */
    AttributePeerService("peer.service"),

    /**
     * Describes end-user and thread attributes of span.
     * enduser.id: Username or client id extracted from the access token or authorization header in the inbound request.
     * enduser.role: Actual/assumed role the client is making the request under extracted from token or application security context.
     * enduser.scope: Scopes or granted authorities the client currently possesses extracted from token or application security context. The value would come from the scope associated with an OAuth 2.0 Access Token or an attribute value in a SAML 2.0 Assertion.
     * thread.id: Current thread ID.
     * thread.name: Current thread name.
     */
    AttributeEnduserID("enduser.id"),
    AttributeEnduserRole("enduser.role"),
    AttributeEnduserScope("enduser.scope"),
    AttributeThreadID("thread.id"),
    AttributeThreadName("thread.name"),

    /**
     * Describes class, method, file and line number of the code block where the span is generated.
     * code.function: Name of the current function.
     * code.namespace: Name of class/namespace etc in which the current function is.
     * code.filepath: The source code file name that identifies the code unit as uniquely as possible (preferably an absolute file path).
     * code.lineno: The line number in code.filepath where the current function is being called.
     * code.column: The column number in code.filepath where the current function is being called.
     */
    AttributeCodeFunction("code.function"),
    AttributeCodeNamespace("code.namespace"),
    AttributeCodeFilepath("code.filepath"),
    AttributeCodeLineNumber("code.lineno"),
    AttributeCodeColumn("code.column"),

    /**
     * Semantic conventions for HTTP spans.
     * http.method: HTTP request method.
     * http.request.method: HTTP request method (newer attribute name).
     * http.status_code: HTTP response status code.
     * http.scheme: The URI scheme identifying the used protocol.
     * http.flavor: Kind of HTTP protocol used.
     * http.user_agent: Value of the HTTP User-Agent header sent by the client.
     * http.request_content_length: The size of the request payload body in bytes.
     * http.response_content_length: The size of the response payload body in bytes.
     * http.route: The matched route (path template).
     * http.target: The full request target as passed in a HTTP request line or equivalent.
     * http.url: Full HTTP request URL in the form `scheme://host[:port]/path?query[#fragment]`. Usually the fragment is not transmitted over HTTP, but if it is known, it should be included nevertheless.
     * http.client_ip: The IP address of the original client behind all proxies, if known (e.g. from X-Forwarded-For).
     * http.resend_count:  The ordinal number of request resending attempt.
     */
    AttributeHTTPMethod("http.method"),
    /**
     * Both the older http.method key and the newer http.request.method key are kept, and both
     * appear in the attribute name list, so a span may carry either.
     */
    AttributeHTTPMethodNew("http.request.method"),
    AttributeHTTPStatusCode("http.status_code"),
    AttributeHTTPFlavor("http.flavor"),
    AttributeHTTPUserAgent("http.user_agent"),
    AttributeHTTPRequestContentLength("http.request_content_length"),
    AttributeHTTPResponseContentLength("http.response_content_length"),
    /**
     * The HTTP flavor values are strings such as "1.0" and "2.0", not numbers; "SPDY" and "QUIC"
     * are upper case and must match exactly.
     */
    AttributeHTTPFlavorHTTP10("1.0"),
    AttributeHTTPFlavorHTTP11("1.1"),
    AttributeHTTPFlavorHTTP20("2.0"),
    AttributeHTTPFlavorHTTP30("3.0"),
    AttributeHTTPFlavorSPDY("SPDY"),
    AttributeHTTPFlavorQUIC("QUIC"),
    AttributeHTTPURL("http.url"),
    AttributeHTTPResendCount("http.resend_count"),
    AttributeHTTPScheme("http.scheme"),
    AttributeHTTPTarget("http.target"),
    AttributeHTTPRoute("http.route"),
    AttributeHTTPClientIP("http.client_ip"),

    /**
     * Describes attributes related to AWS DynamoDB.
     * aws.dynamodb.table_names: The keys in the RequestItems object field.
     * aws.dynamodb.consumed_capacity:  The JSON-serialized value of each item in the ConsumedCapacity response field
     * aws.dynamodb.item_collection_metrics: The JSON-serialized value of the ItemCollectionMetrics response field
     * aws.dynamodb.provisioned_read_capacity: The JSON-serialized value of the ProvisionedThroughput.ReadCapacityUnits request parameter
     * aws.dynamodb.provisioned_write_capacity: The JSON-serialized value of the ProvisionedThroughput.WriteCapacityUnits request parameter
     * aws.dynamodb.consistent_read: The value of the  ConsistentRead request parameter.
     * aws.dynamodb.projection: The value of the ProjectionExpression request parameter.
     * aws.dynamodb.limit: The value of the Limit request parameter.
     * aws.dynamodb.attributes_to_get: The value of the AttributesToGet request parameter.
     * aws.dynamodb.index_name: The value of the IndexName request parameter.
     * aws.dynamodb.select: The value of the Select request parameter.
     * aws.dynamodb.global_secondary_indexes: The JSON-serialized value of each item of the GlobalSecondaryIndexes request field
     * aws.dynamodb.local_secondary_indexes: The JSON-serialized value of each item of the LocalSecondaryIndexes request field.
     * aws.dynamodb.exclusive_start_table: The value of the  ExclusiveStartTableName request parameter.
     * aws.dynamodb.table_count: The number of items in the TableNames response parameter.
     * aws.dynamodb.scan_forward: The value of the ScanIndexForward request parameter.
     * aws.dynamodb.segment: The value of the Segment request parameter.
     * aws.dynamodb.total_segments: The value of the TotalSegments request parameter.
     * aws.dynamodb.count: The value of the Count response parameter.
     * aws.dynamodb.scanned_count: The value of the ScannedCount response parameter.
     * aws.dynamodb.attribute_definitions: The JSON-serialized value of each item in the AttributeDefinitions request field.
     * aws.dynamodb.global_secondary_index_updates: The JSON-serialized value of each item in the the GlobalSecondaryIndexUpdates request field.
     */
    AttributeAWSDynamoDBTableNames("aws.dynamodb.table_names"),
    AttributeAWSDynamoDBConsumedCapacity("aws.dynamodb.consumed_capacity"),
    AttributeAWSDynamoDBItemCollectionMetrics("aws.dynamodb.item_collection_metrics"),
    AttributeAWSDynamoDBProvisionedReadCapacity("aws.dynamodb.provisioned_read_capacity"),
    AttributeAWSDynamoDBProvisionedWriteCapacity("aws.dynamodb.provisioned_write_capacity"),
    AttributeAWSDynamoDBConsistentRead("aws.dynamodb.consistent_read"),
    AttributeAWSDynamoDBProjection("aws.dynamodb.projection"),
    AttributeAWSDynamoDBLimit("aws.dynamodb.limit"),
    AttributeAWSDynamoDBAttributesToGet("aws.dynamodb.attributes_to_get"),
    AttributeAWSDynamoDBIndexName("aws.dynamodb.index_name"),
    AttributeAWSDynamoDBSelect("aws.dynamodb.select"),
    AttributeAWSDynamoDBGlobalSecondaryIndexes("aws.dynamodb.global_secondary_indexes"),
    AttributeAWSDynamoDBLocalSecondaryIndexes("aws.dynamodb.local_secondary_indexes"),
    AttributeAWSDynamoDBExclusiveStartTable("aws.dynamodb.exclusive_start_table"),
    AttributeAWSDynamoDBTableCount("aws.dynamodb.table_count"),
    AttributeAWSDynamoDBScanForward("aws.dynamodb.scan_forward"),
    AttributeAWSDynamoDBSegment("aws.dynamodb.segment"),
    AttributeAWSDynamoDBTotalSegments("aws.dynamodb.total_segments"),
    AttributeAWSDynamoDBCount("aws.dynamodb.count"),
    AttributeAWSDynamoDBScannedCount("aws.dynamodb.scanned_count"),
    AttributeAWSDynamoDBAttributeDefinitions("aws.dynamodb.attribute_definitions"),
    AttributeAWSDynamoDBGlobalSecondaryIndexUpdates("aws.dynamodb.global_secondary_index_updates"),

    /**
     * GraphQL attributes.
     * graphql.operation.name: The GraphQL operation being executed.
     * graphql.operation.type: The type of the operation being executed.
     * graphql.document: The GraphQL document being executed.
     */
    AttributeGraphqlOperationName("graphql.operation.name"),
    AttributeGraphqlOperationType("graphql.operation.type"),
    AttributeGraphqlDocument("graphql.document"),
    /**
     * Values for AttributeGraphqlOperationType.
     */
    AttributeGraphqlOperationTypeQuery("query"),
    AttributeGraphqlOperationTypeMutation("mutation"),
    AttributeGraphqlOperationTypeSubscription("subscription"),

    /**
     * Semantic conventions for Message spans
     * messaging.message.id: A value used by the messaging system as an identifier for the message, represented as a string.
     * messaging.message.conversation_id: The conversation ID identifying the conversation to which the message belongs, represented as a string.
     * messaging.message.payload_size_bytes: The (uncompressed) size of the message payload in bytes.
     * messaging.message.payload_compressed_size_bytes: The compressed size of the message payload in bytes.
     * messaging.destination.name: The message destination name.
     * messaging.destination.template: Low cardinality representation of the messaging destination name.
     * messaging.destination.temporary: A boolean that is true if the message destination is temporary.
     * messaging.destination.anonymous: A boolean that is true if the message destination is anonymous.
     * messaging.system: A string identifying the messaging system.
     * messaging.operation: A string identifying the kind of message consumption.
     * messaging.batch.message_count: The number of messages sent, received, or processed in the scope of the batching operation.
     */
    AttributeMessagingMessageID("messaging.message.id"),
    AttributeMessagingMessageConversationID("messaging.message.conversation_id"),
    AttributeMessagingMessagePayloadSizeBytes("messaging.message.payload_size_bytes"),
    AttributeMessagingMessagePayloadCompressedSizeBytes("messaging.message.payload_compressed_size_bytes"),
    AttributeMessagingDestinationName("messaging.destination.name"),
    /**
     * This key has no entry in the comment above but is still part of the attribute name list.
     */
    AttributeMessagingDestinationKind("messaging.destination.kind"),
    AttributeMessagingDestinationTemplate("messaging.destination.template"),
    AttributeMessagingDestinationTemporary("messaging.destination.temporary"),
    AttributeMessagingDestinationAnonymous("messaging.destination.anonymous"),
    /**
     * Values for AttributeMessagingDestinationKind; the source kinds below carry the same strings.
     */
    AttributeMessagingDestinationKindQueue("queue"),
    AttributeMessagingDestinationKindTopic("topic"),
    AttributeMessagingSourceName("messaging.source.name"),
    AttributeMessagingSourceKind("messaging.source.kind"),
    AttributeMessagingSourceTemplate("messaging.source.template"),
    AttributeMessagingSourceTemporary("messaging.source.temporary"),
    AttributeMessagingSourceAnonymous("messaging.source.anonymous"),
    /**
     * Same strings as the destination kinds, so a value alone does not tell the two apart.
     */
    AttributeMessagingSourceKindQueue("queue"),
    AttributeMessagingSourceKindTopic("topic"),
    AttributeMessagingSystem("messaging.system"),
    AttributeMessagingOperation("messaging.operation"),
    AttributeMessagingBatchMessageCount("messaging.batch.message_count"),
    /**
     * Values for AttributeMessagingOperation.
     */
    AttributeMessagingOperationPublish("publish"),
    AttributeMessagingOperationReceive("receive"),
    AttributeMessagingOperationProcess("process"),

    /**
     * Consumer attributes.
     * messaging.consumer.id: The consumer identifier.
     */
    AttributeMessagingConsumerID("messaging.consumer.id"),

    /**
     * RabbitMQ attributes.
     * messaging.rabbitmq.destination.routing_key: RabbitMQ message routing key.
     */
    AttributeMessagingRabbitmqDestinationRoutingKey("messaging.rabbitmq.destination.routing_key"),

    /**
     * Kafka attributes.
     * messaging.kafka.message.key: Message key of the Kafka message.
     * messaging.kafka.consumer.group: Name of the Kafka Consumer Group that is handling the message. Only applies to consumers, not producers.
     * messaging.kafka.client_id: Client Id for the Consumer or Producer that is handling the message.
     * messaging.kafka.destination.partition: Partition the message is sent to.
     * messaging.kafka.source.partition: Partition the message is received from.
     * messaging.kafka.message.offset: The offset of the message within its partition.
     * messaging.kafka.message.tombstone: A boolean indicating if the message is tombstone which represents the deletion marker within Apache Kafka.
     */
    AttributeMessagingKafkaMessageKey("messaging.kafka.message.key"),
    AttributeMessagingKafkaConsumerGroup("messaging.kafka.consumer.group"),
    AttributeMessagingKafkaClientID("messaging.kafka.client_id"),
    AttributeMessagingKafkaDestinationPartition("messaging.kafka.destination.partition"),
    AttributeMessagingKafkaSourcePartition("messaging.kafka.source.partition"),
    AttributeMessagingKafkaMessageOffset("messaging.kafka.message.offset"),
    AttributeMessagingKafkaMessageTombstone("messaging.kafka.message.tombstone"),

    /**
     * RocketMQ attributes
     * messaging.rocketmq.namespace: Namespace of RocketMQ resources, resources in different namespaces are individual.
     * messaging.rocketmq.client_group: Name of the RocketMQ producer/consumer group that is handling the message. The client type is identified by the SpanKind.
     * messaging.rocketmq.client_id: The unique identifier for each client.
     * messaging.rocketmq.message.delivery_timestamp: The timestamp in milliseconds that the delay message is expected to be delivered to consumer.
     * messaging.rocketmq.message.delay_time_level: The delay time level for delay message, which determines the message delay time.
     * messaging.rocketmq.message.group: It is essential for FIFO message. Messages that belong to the same message group are always processed one by one within the same consumer group.
     * messaging.rocketmq.message.type: Type of message.
     * messaging.rocketmq.message.tag: The secondary classifier of message besides topic.
     * messaging.rocketmq.message.keys: Key(s) of message, another way to mark message besides message id.
     * messaging.rocketmq.consumption_model: Model of message consumption. This only applies to consumer spans.
     */
    AttributeMessagingRocketmqNamespace("messaging.rocketmq.namespace"),
    AttributeMessagingRocketmqClientGroup("messaging.rocketmq.client_group"),
    AttributeMessagingRocketmqClientID("messaging.rocketmq.client_id"),
    AttributeMessagingRocketmqMessageDeliveryTimestamp("messaging.rocketmq.message.delivery_timestamp"),
    AttributeMessagingRocketmqMessageDelayTimeLevel("messaging.rocketmq.message.delay_time_level"),
    AttributeMessagingRocketmqMessageGroup("messaging.rocketmq.message.group"),
    AttributeMessagingRocketmqMessageType("messaging.rocketmq.message.type"),
    AttributeMessagingRocketmqMessageTag("messaging.rocketmq.message.tag"),
    AttributeMessagingRocketmqMessageKeys("messaging.rocketmq.message.keys"),
    AttributeMessagingRocketmqConsumptionModel("messaging.rocketmq.consumption_model"),
    /**
     * Values for AttributeMessagingRocketmqMessageType, followed by values for
     * AttributeMessagingRocketmqConsumptionModel.
     */
    AttributeMessagingRocketmqMessageTypeNormal("normal"),
    AttributeMessagingRocketmqMessageTypeFifo("fifo"),
    AttributeMessagingRocketmqMessageTypeDelay("delay"),
    AttributeMessagingRocketmqMessageTypeTransaction("transaction"),
    AttributeMessagingRocketmqConsumptionModelClustering("clustering"),
    AttributeMessagingRocketmqConsumptionModelBroadcasting("broadcasting"),

    /**
     * System
     * system: The remoting system.
     */
    AttributeRPCSystem("rpc.system"),

    /**
     * Service
     * service: The full (logical) name of the service being called, including its package name, if applicable.
     */
    AttributeRPCService("rpc.service"),

    /**
     * Method
     * method: The name of the (logical) method being called, must be equal to the $method part in the span name.
     */
    AttributeRPCMethod("rpc.method"),

    /**
     * The remoting system.
     */
    AttributeRPCSystemGRPC("grpc"),
    AttributeRPCSystemJavaRmi("java_rmi"),
    AttributeRPCSystemDotnetWcf("dotnet_wcf"),
    AttributeRPCSystemApacheDubbo("apache_dubbo"),


    /**
     * gRPC attributes
     * rpc.grpc.status_code: The numeric status code of the gRPC request.
     */
    AttributeRPCGRPCStatusCode("rpc.grpc.status_code"),
    /**
     * gRPC status codes are kept as decimal strings from "0" to "16", so a numeric code from a
     * response must be turned into a string before it is compared with these values; comparing
     * with an int never matches.
     */
    AttributeRPCGRPCStatusCodeOk("0"),
    AttributeRPCGRPCStatusCodeCancelled("1"),
    AttributeRPCGRPCStatusCodeUnknown("2"),
    AttributeRPCGRPCStatusCodeInvalidArgument("3"),
    AttributeRPCGRPCStatusCodeDeadlineExceeded("4"),
    AttributeRPCGRPCStatusCodeNotFound("5"),
    AttributeRPCGRPCStatusCodeAlreadyExists("6"),
    AttributeRPCGRPCStatusCodePermissionDenied("7"),
    AttributeRPCGRPCStatusCodeResourceExhausted("8"),
    AttributeRPCGRPCStatusCodeFailedPrecondition("9"),
    AttributeRPCGRPCStatusCodeAborted("10"),
    AttributeRPCGRPCStatusCodeOutOfRange("11"),
    AttributeRPCGRPCStatusCodeUnimplemented("12"),
    AttributeRPCGRPCStatusCodeInternal("13"),
    AttributeRPCGRPCStatusCodeUnavailable("14"),
    AttributeRPCGRPCStatusCodeDataLoss("15"),
    AttributeRPCGRPCStatusCodeUnauthenticated("16"),

    /**
     * jsonrpc Attributes
     * rpc.jsonrpc.version: Protocol version used by the JSON-RPC request.
     * rpc.jsonrpc.request_id: The id of the JSON-RPC request.
     * rpc.jsonrpc.error_code: The error code of the JSON-RPC response.
     * rpc.jsonrpc.error_message: The error message of the JSON-RPC response.
     */
    AttributeRPCJsonrpcVersion("rpc.jsonrpc.version"),
    AttributeRPCJsonrpcRequestID("rpc.jsonrpc.request_id"),
    AttributeRPCJsonrpcErrorCode("rpc.jsonrpc.error_code"),
    AttributeRPCJsonrpcErrorMessage("rpc.jsonrpc.error_message");

    /**
     * The exported string for this constant. Several constants share one value: "other" is used by
     * AttributeFaaSTriggerOther and AttributeNetTransportOther, and "queue" and "topic" by both
     * the destination and source kinds. Mapping a value back to a constant is therefore not
     * unique, and any map keyed by value keeps only one of them.
     */
    private final String value;

    /**
     * The parameter holds the exported value, not a Java name; it is stored as given and never
     * changed afterwards.
     */
    ConstantsTrace(String name) {
        this.value = name;
    }

    /**
     * toString gives the wire value (for example "db.system"), not the constant name, so code that
     * writes keys or values should use toString or string concatenation, while name() and
     * valueOf() still work on the Java identifier such as "AttributeDBSystem".
     */
    @Override
    public String toString() {
        return this.value;
    }


    /**
     * Returns only attribute keys, never the allowed values declared beside them; for example
     * AttributeEventDomain is listed but "browser", "device" and "k8s" are not, and
     * AttributeOtelStatusCode is listed but "OK" and "ERROR" are not. A new key constant has to be
     * added here by hand, or callers that walk this list will not see it.
     */
    public static ConstantsTrace[] getTraceSemanticConventionAttributeNames() {
        // A new array is built on every call, so a caller may reorder or overwrite its copy
        // without affecting other callers or the enum itself.
        ConstantsTrace[] constantsTraces = new ConstantsTrace[]{
                AttributeExceptionType,
                AttributeExceptionMessage,
                AttributeExceptionStacktrace,
                AttributeEventName,
                AttributeEventDomain,
                AttributeAWSLambdaInvokedARN,
                AttributeCloudeventsEventID,
                AttributeCloudeventsEventSource,
                AttributeCloudeventsEventSpecVersion,
                AttributeCloudeventsEventType,
                AttributeCloudeventsEventSubject,
                AttributeOpentracingRefType,
                AttributeDBSystem,
                AttributeDBConnectionString,
                AttributeDBUser,
                AttributeDBJDBCDriverClassname,
                AttributeDBName,
                AttributeDBStatement,
                AttributeDBOperation,
                AttributeDBMSSQLInstanceName,
                AttributeDBCassandraPageSize,
                AttributeDBCassandraConsistencyLevel,
                AttributeDBCassandraTable,
                AttributeDBCassandraIdempotence,
                AttributeDBCassandraSpeculativeExecutionCount,
                AttributeDBCassandraCoordinatorID,
                AttributeDBCassandraCoordinatorDC,
                AttributeDBRedisDBIndex,
                AttributeDBMongoDBCollection,
                AttributeDBSQLTable,
                AttributeOtelStatusCode,
                AttributeOtelStatusDescription,
                AttributeFaaSTrigger,
                AttributeFaaSExecution,
                AttributeFaaSDocumentCollection,
                AttributeFaaSDocumentOperation,
                AttributeFaaSDocumentTime,
                AttributeFaaSDocumentName,
                AttributeFaaSTime,
                AttributeFaaSCron,
                AttributeFaaSColdstart,
                AttributeFaaSInvokedName,
                AttributeFaaSInvokedProvider,
                AttributeFaaSInvokedRegion,
                AttributeNetTransport,
                AttributeNetAppProtocolName,
                AttributeNetAppProtocolVersion,
                AttributeNetSockPeerName,
                AttributeNetSockPeerAddr,
                AttributeNetSockPeerPort,
                AttributeNetSockFamily,
                AttributeNetPeerName,
                AttributeNetPeerPort,
                AttributeNetHostName,
                AttributeNetHostPort,
                AttributeNetSockHostAddr,
                AttributeNetSockHostPort,
                AttributeNetHostConnectionType,
                AttributeNetHostConnectionSubtype,
                AttributeNetHostCarrierName,
                AttributeNetHostCarrierMcc,
                AttributeNetHostCarrierMnc,
                AttributeNetHostCarrierIcc,
                AttributePeerService,
                AttributeEnduserID,
                AttributeEnduserRole,
                AttributeEnduserScope,
                AttributeThreadID,
                AttributeThreadName,
                AttributeCodeFunction,
                AttributeCodeNamespace,
                AttributeCodeFilepath,
                AttributeCodeLineNumber,
                AttributeCodeColumn,
                AttributeHTTPMethod,
                AttributeHTTPMethodNew,
                AttributeHTTPStatusCode,
                AttributeHTTPFlavor,
                AttributeHTTPUserAgent,
                AttributeHTTPRequestContentLength,
                AttributeHTTPResponseContentLength,
                AttributeHTTPURL,
                AttributeHTTPResendCount,
                AttributeHTTPScheme,
                AttributeHTTPTarget,
                AttributeHTTPRoute,
                AttributeHTTPClientIP,
                AttributeAWSDynamoDBTableNames,
                AttributeAWSDynamoDBConsumedCapacity,
                AttributeAWSDynamoDBItemCollectionMetrics,
                AttributeAWSDynamoDBProvisionedReadCapacity,
                AttributeAWSDynamoDBProvisionedWriteCapacity,
                AttributeAWSDynamoDBConsistentRead,
                AttributeAWSDynamoDBProjection,
                AttributeAWSDynamoDBLimit,
                AttributeAWSDynamoDBAttributesToGet,
                AttributeAWSDynamoDBIndexName,
                AttributeAWSDynamoDBSelect,
                AttributeAWSDynamoDBGlobalSecondaryIndexes,
                AttributeAWSDynamoDBLocalSecondaryIndexes,
                AttributeAWSDynamoDBExclusiveStartTable,
                AttributeAWSDynamoDBTableCount,
                AttributeAWSDynamoDBScanForward,
                AttributeAWSDynamoDBSegment,
                AttributeAWSDynamoDBTotalSegments,
                AttributeAWSDynamoDBCount,
                AttributeAWSDynamoDBScannedCount,
                AttributeAWSDynamoDBAttributeDefinitions,
                AttributeAWSDynamoDBGlobalSecondaryIndexUpdates,
                AttributeGraphqlOperationName,
                AttributeGraphqlOperationType,
                AttributeGraphqlDocument,
                AttributeMessagingMessageID,
                AttributeMessagingMessageConversationID,
                AttributeMessagingMessagePayloadSizeBytes,
                AttributeMessagingMessagePayloadCompressedSizeBytes,
                AttributeMessagingDestinationName,
                AttributeMessagingDestinationKind,
                AttributeMessagingDestinationTemplate,
                AttributeMessagingDestinationTemporary,
                AttributeMessagingDestinationAnonymous,
                AttributeMessagingSourceName,
                AttributeMessagingSourceKind,
                AttributeMessagingSourceTemplate,
                AttributeMessagingSourceTemporary,
                AttributeMessagingSourceAnonymous,
                AttributeMessagingSystem,
                AttributeMessagingOperation,
                AttributeMessagingBatchMessageCount,
                AttributeMessagingConsumerID,
                AttributeMessagingRabbitmqDestinationRoutingKey,
                AttributeMessagingKafkaMessageKey,
                AttributeMessagingKafkaConsumerGroup,
                AttributeMessagingKafkaClientID,
                AttributeMessagingKafkaDestinationPartition,
                AttributeMessagingKafkaSourcePartition,
                AttributeMessagingKafkaMessageOffset,
                AttributeMessagingKafkaMessageTombstone,
                AttributeMessagingRocketmqNamespace,
                AttributeMessagingRocketmqClientGroup,
                AttributeMessagingRocketmqClientID,
                AttributeMessagingRocketmqMessageDeliveryTimestamp,
                AttributeMessagingRocketmqMessageDelayTimeLevel,
                AttributeMessagingRocketmqMessageGroup,
                AttributeMessagingRocketmqMessageType,
                AttributeMessagingRocketmqMessageTag,
                AttributeMessagingRocketmqMessageKeys,
                AttributeMessagingRocketmqConsumptionModel,
                AttributeRPCSystem,
                AttributeRPCService,
                AttributeRPCMethod,
                AttributeRPCGRPCStatusCode,
                AttributeRPCJsonrpcVersion,
                AttributeRPCJsonrpcRequestID,
                AttributeRPCJsonrpcErrorCode,
                AttributeRPCJsonrpcErrorMessage
        };
        // The order follows the enum declaration, minus the value constants; callers that index
        // into the result depend on that order.
        return constantsTraces;
    }

    /**
     * Returns exactly the allowed values of AttributeDBSystem, in declaration order, starting with
     * "other_sql". A new database constant has to be added here as well as above.
     */
    public static ConstantsTrace[] getConstantsDbType() {
        // A fresh array per call, so callers cannot change what later callers get.
        ConstantsTrace[] constants = new ConstantsTrace[]{
                AttributeDBSystemOtherSQL,
                AttributeDBSystemMSSQL,
                AttributeDBSystemMssqlcompact,
                AttributeDBSystemMySQL,
                AttributeDBSystemOracle,
                AttributeDBSystemDB2,
                AttributeDBSystemPostgreSQL,
                AttributeDBSystemRedshift,
                AttributeDBSystemHive,
                AttributeDBSystemCloudscape,
                AttributeDBSystemHSQLDB,
                AttributeDBSystemProgress,
                AttributeDBSystemMaxDB,
                AttributeDBSystemHanaDB,
                AttributeDBSystemIngres,
                AttributeDBSystemFirstSQL,
                AttributeDBSystemEDB,
                AttributeDBSystemCache,
                AttributeDBSystemAdabas,
                AttributeDBSystemFirebird,
                AttributeDBSystemDerby,
                AttributeDBSystemFilemaker,
                AttributeDBSystemInformix,
                AttributeDBSystemInstantDB,
                AttributeDBSystemInterbase,
                AttributeDBSystemMariaDB,
                AttributeDBSystemNetezza,
                AttributeDBSystemPervasive,
                AttributeDBSystemPointbase,
                AttributeDBSystemSqlite,
                AttributeDBSystemSybase,
                AttributeDBSystemTeradata,
                AttributeDBSystemVertica,
                AttributeDBSystemH2,
                AttributeDBSystemColdfusion,
                AttributeDBSystemCassandra,
                AttributeDBSystemHBase,
                AttributeDBSystemMongoDB,
                AttributeDBSystemRedis,
                AttributeDBSystemCouchbase,
                AttributeDBSystemCouchDB,
                AttributeDBSystemCosmosDB,
                AttributeDBSystemDynamoDB,
                AttributeDBSystemNeo4j,
                AttributeDBSystemGeode,
                AttributeDBSystemElasticsearch,
                AttributeDBSystemMemcached,
                AttributeDBSystemCockroachdb,
                AttributeDBSystemOpensearch,
                AttributeDBSystemClickhouse,
                AttributeDBSystemSpanner
        };
        return constants;
    }

    /**
     * Returns the allowed values of AttributeRPCSystem; as with the database list, new entries
     * must be added here by hand.
     */
    public static ConstantsTrace[] getConstantsRpcType() {
        // The trailing comma after the last element is legal in a Java array initializer and adds
        // no empty entry, so the result has four elements.
        ConstantsTrace[] constants = new ConstantsTrace[]{
                AttributeRPCSystemGRPC,
                AttributeRPCSystemJavaRmi,
                AttributeRPCSystemDotnetWcf,
                AttributeRPCSystemApacheDubbo,
        };
        return constants;
    }

}
