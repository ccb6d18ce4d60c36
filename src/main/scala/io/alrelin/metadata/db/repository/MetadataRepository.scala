package io.alrelin.metadata.db.repository

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.metadata.db.models.CatalogTopics
import zio.UIO
import zio.prelude.NonEmptySet

/** Reads the indexed topic metadata that the catalog shows. */
trait MetadataRepository:
  /**
   * Topics matching every given filter: a full-text search, the clusters, the name, and for each
   * label (attribute) one of the listed values. None leaves a filter out.
   */
  def getCatalogTopics(
      organizationId: OrganizationId,
      fulltext: Option[String],
      clusters: Option[NonEmptySet[ClusterSlug]],
      name: Option[ResourceName],
      attributes: Option[Map[String, NonEmptySet[String]]]
  ): UIO[List[CatalogTopics]]

  /** None when no stats were indexed for the topic. */
  def getCatalogStats(organizationId: OrganizationId, topicName: TopicName, clusterId: ClusterSlug): UIO[Option[MetadataRepository.Stats]]

  /** Each label name with all the values it takes. */
  def getAllLabels(organizationId: OrganizationId): UIO[Map[String, Set[String]]]

object MetadataRepository:
  /** Indexed stats of a topic: its size in bytes, its retention in milliseconds and the format of its schema, if any. */
  final case class Stats(topicSize: Long, retentionTime: Long, schemaFormat: Option[String])
