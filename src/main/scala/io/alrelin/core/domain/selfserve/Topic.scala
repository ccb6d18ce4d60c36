package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.circe.syntax.*
import io.circe.{Codec, Json}
import sttp.tapir.Schema

/** A topic of a cluster with its labels and the topic-level configs set on it. */
final case class Topic(
    name: TopicName,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    partitions: PartitionsCount,
    replicationFactor: ReplicationFactor,
    configs: Map[TopicConfigKey, TopicConfigValue]
):
  /** Empty labels and configs are written as absent fields. */
  def toMetadataAndSpec: (Topic.TopicMetadata, Topic.TopicSpec) =
    (
      Topic.TopicMetadata(name, cluster, Option.when(labels.nonEmpty)(labels)),
      Topic.TopicSpec(partitions, replicationFactor, Option.when(configs.nonEmpty)(configs))
    )

  /**
   * The topic as `{"metadata": {...}, "spec": {...}}`, the JSON that topic policies are checked against, e.g.
   * {"metadata": {"name": "orders", "cluster": "prod", "labels": {"env": "prod"}},
   *  "spec": {"partitions": 3, "replicationFactor": 3, "configs": {"retention.ms": "60000"}}}.
   */
  def toSpecAndMetadataJson: Json =
    val (metadata, spec) = toMetadataAndSpec
    Json.obj("metadata" -> metadata.asJson, "spec" -> spec.asJson)

object Topic:
  given Schema[Map[TopicConfigKey, TopicConfigValue]] = Schema.schemaForMap[TopicConfigKey, TopicConfigValue](k => k)

  final case class TopicMetadata(name: TopicName, cluster: ClusterSlug, labels: Option[Map[LabelKey, String]])
      derives Codec.AsObject,
        Schema

  final case class TopicSpec(
      partitions: PartitionsCount,
      replicationFactor: ReplicationFactor,
      configs: Option[Map[TopicConfigKey, TopicConfigValue]]
  ) derives Codec.AsObject,
        Schema

