package io.alrelin.core.domain.cluster

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterId, ClusterName, ClusterSlug, Color, Icon, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema

/** The kind of Kafka a cluster runs. JSON: the case name. */
enum KafkaFlavor:
  case Apache, Confluent, Aiven, Redpanda, Msk

object KafkaFlavor:
  given Encoder[KafkaFlavor] = Encoder.encodeString.contramap(_.toString)
  given Decoder[KafkaFlavor] =
    Decoder.decodeString.emap(s => values.find(_.toString == s).toRight(s"Unknown Kafka flavor $s"))
  given Schema[KafkaFlavor] = Schema.derivedEnumeration[KafkaFlavor].defaultStringBased

/** Where the audit events of a cluster are published. */
final case class AuditLogConfig(topicName: TopicName) derives Codec.AsObject, Schema

/**
 * A Kafka cluster with its secrets decrypted (what KafkaClusterService returns).
 * @param slug the cluster's name in the API
 * @param name its display name
 * @param properties the Kafka client properties (security protocol, sasl.jaas.config, …)
 */
final case class KafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    slug: ClusterSlug,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Map[String, String],
    color: Option[Color],
    icon: Option[Icon],
    labels: Map[LabelKey, String],
    schemaRegistry: Option[SchemaRegistryWithId],
    kafkaConnects: List[KafkaConnectWithId],
    ksqlDBs: List[KsqlDBWithId],
    kafkaFlavor: Option[KafkaFlavor],
    auditLogConfig: Option[AuditLogConfig]
):
  /** What an admin client of this cluster needs; the organization's certificates become the trusted CAs. */
  def toBrokerConnectionParams(certs: List[Certificate]): BrokerConnectionParams =
    BrokerConnectionParams(bootstrapServers, properties, certs.map(KafkaServerCaPem.fromCert))

/**
 * A Kafka cluster as KafkaClusterRepository stores it. The secrets are encrypted strings:
 *  - every value of `encryptedProperties` (the client properties, which hold sasl.jaas.config and other secrets),
 *  - the `secret` of a ConfluentLike registry's BasicAuth,
 *  - the passwords of the Kafka Connects' and ksqlDBs' BasicAuth security.
 * Everything else is plain.
 */
final case class EncryptedKafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    clusterSlug: ClusterSlug,
    name: ClusterName,
    bootstrapServers: BootstrapServers,
    encryptedProperties: Map[String, String],
    color: Option[Color],
    icon: Option[Icon],
    labels: Map[LabelKey, String],
    schemaRegistry: Option[SchemaRegistryWithId],
    kafkaConnects: List[EncryptedKafkaConnect],
    ksqlDBs: List[EncryptedKsqlDB],
    kafkaFlavor: Option[KafkaFlavor],
    auditLogConfig: Option[AuditLogConfig]
)
