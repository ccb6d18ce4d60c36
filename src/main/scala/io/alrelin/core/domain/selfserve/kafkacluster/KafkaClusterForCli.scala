package io.alrelin.core.domain.selfserve.kafkacluster

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.{AuditLogConfig, KafkaCluster, KafkaFlavor, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterName, Color, Icon}
import io.alrelin.core.domain.values.ResourceName
import io.circe.Codec
import sttp.tapir.Schema
import zio.{IO, ZIO}

/** The API metadata of a Kafka cluster; `name` is the cluster's slug. */
final case class KafkaClusterMetadata(name: ResourceName, labels: Option[Map[LabelKey, String]]) derives Codec.AsObject, Schema

/**
 * The API spec of a Kafka cluster.
 * @param displayName the name shown to users
 * @param properties the Kafka client properties (security protocol, sasl.jaas.config, …); stored encrypted
 */
final case class KafkaClusterSpec(
    displayName: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Option[Map[String, String]],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    kafkaFlavor: Option[KafkaFlavor],
    auditLogConfig: Option[AuditLogConfig]
) derives Codec.AsObject, Schema

/** A Kafka cluster as the self-serve API handles it. No labels and no properties are written as empty maps. */
final case class KafkaClusterForCli(
    name: ResourceName,
    labels: Map[LabelKey, String],
    displayName: ClusterName,
    bootstrapServers: BootstrapServers,
    properties: Map[String, String],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistry],
    kafkaFlavor: Option[KafkaFlavor],
    auditLogConfig: Option[AuditLogConfig]
):
  def toMetadataAndSpec: (KafkaClusterMetadata, KafkaClusterSpec) =
    (
      KafkaClusterMetadata(name, Option.when(labels.nonEmpty)(labels)),
      KafkaClusterSpec(
        displayName,
        bootstrapServers = bootstrapServers,
        properties = Option.when(properties.nonEmpty)(properties),
        color = color,
        icon = icon,
        schemaRegistry = schemaRegistry,
        kafkaFlavor = kafkaFlavor,
        auditLogConfig = auditLogConfig
      )
    )

object KafkaClusterForCli:
  def fromMetadataAndSpec(metadata: KafkaClusterMetadata, spec: KafkaClusterSpec): KafkaClusterForCli =
    KafkaClusterForCli(
      name = metadata.name,
      labels = metadata.labels.getOrElse(Map.empty),
      displayName = spec.displayName,
      bootstrapServers = spec.bootstrapServers,
      properties = spec.properties.getOrElse(Map.empty),
      color = spec.color,
      icon = spec.icon,
      schemaRegistry = spec.schemaRegistry,
      kafkaFlavor = spec.kafkaFlavor,
      auditLogConfig = spec.auditLogConfig
    )

  /** The API view of a stored cluster: its slug becomes the resource name; ids, connects and ksqlDBs are left out. */
  def fromKafka(cluster: KafkaCluster): IO[KafkaClusterService.Error, KafkaClusterForCli] =
    ZIO.succeed(
      KafkaClusterForCli(
        name = ResourceName.unsafe(cluster.slug),
        labels = cluster.labels,
        displayName = cluster.name,
        bootstrapServers = cluster.bootstrapServers,
        properties = cluster.properties,
        color = cluster.color,
        icon = cluster.icon,
        schemaRegistry = cluster.schemaRegistry.map(_.registry),
        kafkaFlavor = cluster.kafkaFlavor,
        auditLogConfig = cluster.auditLogConfig
      )
    )
