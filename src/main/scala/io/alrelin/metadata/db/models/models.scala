package io.alrelin.metadata.db.models

import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import zio.prelude.Newtype

/** A topic as indexed in the metadata database for the catalog; the partition count and configs may be unknown. */
final case class CatalogTopics(
    topic: TopicName,
    cluster: ClusterSlug,
    labels: Map[LabelKey, String],
    partitions: Option[PartitionsCount],
    replicationFactor: ReplicationFactor,
    configs: Option[Topics.TopicConfigs]
)

object Topics:
  /** The topic-level configs of a topic, as stored in the metadata database. */
  object TopicConfigs extends Newtype[Map[TopicConfigKey, TopicConfigValue]]
  type TopicConfigs = TopicConfigs.Type
