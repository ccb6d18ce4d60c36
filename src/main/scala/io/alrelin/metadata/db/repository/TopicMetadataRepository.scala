/*
 * Keeps topic labels in topic_labels, using a LabelStore scoped by organization and cluster id,
 * with the live layer wrapping a Database. The topic name goes to the store as the row name, and
 * returned names are wrapped back into TopicName.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.{UIO, URLayer, ZLayer}

/** Stores the labels of topics. */
trait TopicMetadataRepository:
  /** Topics without labels are absent from the result. */
  def getLabels(organizationId: OrganizationId, clusterId: ClusterId, names: NonEmptyList[TopicName]): UIO[Map[TopicName, Map[LabelKey, String]]]

  /**
   * None when the topic has no row, which is also the state after its labels were set to an empty
   * map.
   */
  def getLabelsByTopic(organizationId: OrganizationId, clusterId: ClusterId, name: TopicName): UIO[Option[Map[LabelKey, String]]]

  /** Replaces the topic's labels; true when they changed. */
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      name: TopicName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]

object TopicMetadataRepository:
  val live: URLayer[Database, TopicMetadataRepository] = ZLayer.fromFunction(TopicMetadataRepositoryLive(_))

/** Labels stored per organization, cluster id and topic name. */
final case class TopicMetadataRepositoryLive(db: Database) extends TopicMetadataRepository:
  /**
   * Keyed by cluster id, so a changed slug still finds the same rows; the slug is only a plain
   * column.
   */
  private val store = LabelStore(db, "topic_labels", "organization_id", "cluster_id")

  def getLabels(organizationId: OrganizationId, clusterId: ClusterId, names: NonEmptyList[TopicName]): UIO[Map[TopicName, Map[LabelKey, String]]] =
    store.get(Seq(organizationId, clusterId), names.toList, TopicName.unsafe)

  def getLabelsByTopic(organizationId: OrganizationId, clusterId: ClusterId, name: TopicName): UIO[Option[Map[LabelKey, String]]] =
    store.getOne(Seq(organizationId, clusterId), name)

  def upsertLabels(organizationId: OrganizationId, clusterId: ClusterId, cluster: ClusterSlug, name: TopicName, labels: Map[LabelKey, String]): UIO[Boolean] =
    // The slug column is rewritten on conflict only when the labels differ from those stored.
    store.upsert(Seq(organizationId, clusterId), Seq("cluster_slug" -> cluster), name, labels)
