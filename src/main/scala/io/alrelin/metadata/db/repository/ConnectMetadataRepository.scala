/*
 * Keeps the labels of Kafka Connect connectors in connector_labels, using a shared LabelStore. The
 * live layer builds ConnectMetadataRepositoryLive from a Database. Every method passes
 * organization, cluster slug and Connect id as the scope that finds a row, with the connector name
 * as the row name.
 */
package io.alrelin.metadata.db.repository

import cats.data.NonEmptyList
import io.alrelin.common.db.Database
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import zio.{UIO, URLayer, ZLayer}

/** Stores the labels of Kafka Connect connectors. */
trait ConnectMetadataRepository:
  /**
   * None when the connector has no row. An upsert of no labels deletes the row rather than storing
   * an empty map.
   */
  def getLabelsByConnector(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      name: ConnectorName
  ): UIO[Option[Map[LabelKey, String]]]

  /** Connectors without labels are absent from the result. */
  def getLabels(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      names: NonEmptyList[ConnectorName]
  ): UIO[Map[ConnectorName, Map[LabelKey, String]]]

  /** Replaces the connector's labels; true when they changed. */
  def upsertLabels(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      name: ConnectorName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean]

object ConnectMetadataRepository:
  val live: URLayer[Database, ConnectMetadataRepository] = ZLayer.fromFunction(ConnectMetadataRepositoryLive(_))

/** Labels stored per organization, cluster slug, Kafka Connect id and connector name. */
final case class ConnectMetadataRepositoryLive(db: Database) extends ConnectMetadataRepository:
  /**
   * Scope columns are matched in the order of each call's Seq: organization, cluster slug, Connect
   * id. The Connect slug is not among them, so lookups ignore the connectSlug parameter.
   */
  private val store = LabelStore(db, "connector_labels", "organization_id", "cluster_slug", "connect_id")

  def getLabelsByConnector(org: OrganizationId, clusterSlug: ClusterSlug, connectId: KafkaConnectId, connectSlug: KafkaConnectSlug, name: ConnectorName) =
    store.getOne(Seq(org, clusterSlug, connectId), name)

  def getLabels(org: OrganizationId, clusterSlug: ClusterSlug, connectId: KafkaConnectId, connectSlug: KafkaConnectSlug, names: NonEmptyList[ConnectorName]) =
    store.get(Seq(org, clusterSlug, connectId), names.toList, ConnectorName.unsafe)

  def upsertLabels(
      org: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      connectId: KafkaConnectId,
      connectSlug: KafkaConnectSlug,
      name: ConnectorName,
      labels: Map[LabelKey, String]
  ): UIO[Boolean] =
    // Cluster id and Connect slug are written on insert and overwritten on conflict. Unchanged
    // labels mean no write and false.
    store.upsert(Seq(org, clusterSlug, connectId), Seq("cluster_id" -> clusterId, "connect_slug" -> connectSlug), name, labels)
