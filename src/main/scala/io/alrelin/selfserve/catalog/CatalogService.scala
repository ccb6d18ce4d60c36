package io.alrelin.selfserve.catalog

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.Topic
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.selfserve.api.Catalogs.TopicCatalogStatsResource
import io.circe.Codec
import sttp.tapir.Schema
import io.alrelin.admin.repository.{ApplicationInstancePermissionRepository, LabelColorRepository}
import io.alrelin.metadata.db.repository.MetadataRepository
import zio.{UIO, URLayer, ZLayer}
import zio.prelude.NonEmptySet

/** The data catalog: the topics of an organization's clusters, their usage and their labels. */
trait CatalogService:
  def listTopics(organizationId: OrganizationId, filter: CatalogService.CatalogFilter): UIO[List[Topic]]

  def getTopicStats(organizationId: OrganizationId, topicName: TopicName, clusterId: ClusterSlug): UIO[Option[TopicCatalogStatsResource]]

  def getAllLabels(organizationId: OrganizationId): UIO[List[CatalogService.LabelInfo]]

object CatalogService:
  val live: URLayer[MetadataRepository & ApplicationInstancePermissionRepository & LabelColorRepository, CatalogService] =
    ZLayer.fromFunction(new CatalogServiceLive(_, _, _))

  /**
   * Which topics to list: those matching the full-text search, the name, one of the clusters (all when empty), and
   * for each label of `attributesFilter` one of its values.
   */
  final case class CatalogFilter(
      fulltext: Option[String],
      name: Option[ResourceName],
      cluster: Set[ClusterSlug],
      attributesFilter: Map[String, NonEmptySet[String]]
  )

  /** A label used in the catalog, its color and the values it takes. */
  final case class LabelInfo(label: String, color: Option[String], values: Set[String]) derives Codec.AsObject, Schema
