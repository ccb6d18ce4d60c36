package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.catalog.{AlrelinLabel, LabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.circe.Codec
import sttp.tapir.Schema

import java.time.{Duration, Instant}

/**
 * A connector of the Kafka Connect `connectCluster` of the cluster `cluster`. Its auto-restart is driven by two
 * labels: alrelin.io/auto-restart-enabled ("true") and alrelin.io/auto-restart-frequency (in seconds).
 */
final case class Connector(
    name: ConnectorName,
    cluster: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    labels: Map[LabelKey, String],
    config: Map[String, String]
):
  def autoRestartEnabled: Boolean =
    labels.get(AlrelinLabel.AutoRestartEnabled.label).exists(_.trim.equalsIgnoreCase("true"))

  /** The auto-restart frequency label, or the default when it is absent or not a number of seconds. */
  def autoRestartDuration: Duration =
    labels
      .get(AlrelinLabel.AutoRestartFrequency.label)
      .flatMap(_.trim.toLongOption)
      .map(Duration.ofSeconds)
      .getOrElse(Connector.DefaultAutoRestartFrequency)

  /** The labels stored for the connector: the user-defined ones. */
  def userDefinedLabels: Map[LabelKey, String] = LabelKey.userLabels(labels)

  def toMetadataAndSpec: (ConnectorMetadata, ConnectorSpec) =
    (
      ConnectorMetadata(name, cluster, connectCluster, timestamp = None, labels = Option.when(labels.nonEmpty)(labels)),
      ConnectorSpec(config)
    )

object Connector:
  /** The auto-restart frequency when it is enabled without a frequency label: the smallest one allowed. */
  val DefaultAutoRestartFrequency: Duration = Duration.ofMinutes(10)

  /** Takes the spec first. Absent labels are empty. */
  def fromSpecAndMetadata(spec: ConnectorSpec, metadata: ConnectorMetadata): Connector =
    Connector(metadata.name, metadata.cluster, metadata.connectCluster, metadata.labels.getOrElse(Map.empty), spec.config)

/** `timestamp` is not kept by Connector, so it is None in what toMetadataAndSpec gives. */
final case class ConnectorMetadata(
    name: ConnectorName,
    cluster: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    timestamp: Option[Instant],
    labels: Option[Map[LabelKey, String]] = None
) derives Codec.AsObject,
      Schema

final case class ConnectorSpec(config: Map[String, String]) derives Codec.AsObject, Schema
