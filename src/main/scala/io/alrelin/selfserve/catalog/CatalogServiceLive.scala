/*
 * Serves an organization's self-serve topic catalog by querying the metadata repository and
 * reshaping its rows into domain and API types. listTopics turns the caller's filter into optional
 * query arguments and maps each row to a Topic. getTopicStats combines stored topic statistics
 * with counts of subscribed applications, and getAllLabels attaches colors from a separate
 * repository to the label values. Each method runs its repository calls in sequence and keeps no
 * state of its own.
 */
package io.alrelin.selfserve.catalog

import io.alrelin.admin.repository.ApplicationInstancePermissionRepository.ResourcePermissionStats
import io.alrelin.admin.repository.{ApplicationInstancePermissionRepository, LabelColorRepository}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{ResourceType, SchemaFormat}
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, TopicName}
import io.alrelin.metadata.db.models.{CatalogTopics, Topics}
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.selfserve.api.Catalogs.{TopicCatalogStatsMetadata, TopicCatalogStatsResource, TopicCatalogStatsSpec}
import io.alrelin.selfserve.catalog.CatalogService.{CatalogFilter, LabelInfo}
import io.alrelin.core.domain.selfserve.Topic
import zio.UIO
import zio.prelude.NonEmptySet

class CatalogServiceLive(
    metadata: MetadataRepository,
    permissions: ApplicationInstancePermissionRepository,
    labelColorRepository : LabelColorRepository) extends CatalogService {

  override def listTopics(organizationId: OrganizationId, filter: CatalogFilter): UIO[List[Topic]] = {
    // An empty cluster collection or attributes filter is passed as None, so that criterion does
    // not restrict the query.
    metadata.getCatalogTopics(
      organizationId,
      filter.fulltext,
      NonEmptySet.fromIterableOption(filter.cluster),
      filter.name,
      Option.unless(filter.attributesFilter.isEmpty)(filter.attributesFilter)
    ).map { resultTopics =>
      resultTopics.map(toTopic)
    }
  }

  override def getTopicStats(organizationId: OrganizationId, topicName: TopicName, clusterId: ClusterSlug): UIO[Option[TopicCatalogStatsResource]] = {
    for {
      topicStats <- metadata.getCatalogStats(organizationId, topicName, clusterId)
      // The pattern binds the first count as consumers and the second as producers. This lookup
      // runs even when no stats row exists, and the result is then None.
      ResourcePermissionStats(consumers, producers) <- permissions.countSubscribedApplication(organizationId, clusterId, topicName, ResourceType.Topic)
    } yield topicStats.map { stats =>
      TopicCatalogStatsResource(
        TopicCatalogStatsMetadata(topicName, clusterId),
        TopicCatalogStatsSpec(producers, consumers, stats.topicSize, stats.retentionTime, stats.schemaFormat.map(SchemaFormat.valueOf))
      )
    }
  }

  override def getAllLabels(organizationId: OrganizationId): UIO[List[LabelInfo]] = {
    for {
      labels <- metadata.getAllLabels(organizationId)
      // Color keys are turned into strings so they can be matched against label names; a label
      // with no stored color gets None.
      colors <- labelColorRepository.getColors().map { colorMap =>
        colorMap.map {
          case (k, v) => k.toString -> v
        }
      }
    } yield labels.map { case (label, values) => LabelInfo(label, colors.get(label), values)}.toList
  }

  /**
   * A row with no stored configs becomes a Topic with an empty config map.
   */
  private def toTopic(dbTopic: CatalogTopics): Topic =
    Topic(
      dbTopic.topic,
      dbTopic.cluster,
      dbTopic.labels,
      dbTopic.partitions.getOrElse(PartitionsCount.unsafe(1)), // unknown partition count defaults to 1
      dbTopic.replicationFactor,
      dbTopic.configs.map(Topics.TopicConfigs.unwrap).getOrElse(Map.empty)
    )
}
