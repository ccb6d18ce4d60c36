package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.{KafkaConnectSecurity, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, KafkaServerCaPem}

/** What a client of a Confluent-like schema registry needs; `caPems` are the trusted CA certificates. */
final case class ConfluentSchemaRegistryConnectionParams(props: SchemaRegistry.ConfluentLike, caPems: List[KafkaServerCaPem])

/**
 * What a Kafka admin client needs.
 * @param properties the Kafka client properties, decrypted
 * @param caPems the CA certificates the brokers' certificates are checked against
 */
final case class BrokerConnectionParams(
    bootstrapServers: BootstrapServers,
    properties: Map[String, String],
    caPems: List[KafkaServerCaPem]
)

/**
 * What a client of a Kafka Connect REST API needs.
 * @param headers extra HTTP headers sent with every request
 * @param security decrypted
 * @param ignoreUntrustedCertificate accept any server certificate
 */
final case class KafkaConnectConnectionParams(
    url: String,
    headers: Map[String, String],
    security: KafkaConnectSecurity,
    caPems: List[KafkaServerCaPem],
    ignoreUntrustedCertificate: Boolean
)
