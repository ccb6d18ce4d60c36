package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.cluster.{EncryptedKafkaCluster, EncryptedKafkaConnect, EncryptedKsqlDB, KsqlDB}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import zio.{IO, UIO}

/** Stores the Kafka clusters with their Kafka Connects and ksqlDBs, their secrets encrypted. */
trait KafkaClusterRepository:
  def findByClusterSlug(organizationId: OrganizationId, slug: ClusterSlug): UIO[Option[EncryptedKafkaCluster]]

  def listClusters(filter: KafkaClusterRepository.ListClustersFilter): UIO[List[EncryptedKafkaCluster]]

  def deleteKafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug): UIO[Boolean]

  def kafkaConnectBySlug(clusterSlug: ClusterSlug, slug: KafkaConnectSlug): UIO[Option[EncryptedKafkaConnect]]

  def listKafkaConnectByClusterClusterSlug(clusterSlug: ClusterSlug): UIO[List[EncryptedKafkaConnect]]

  def upsertKafkaConnect(clusterSlug: ClusterSlug, kafkaConnect: EncryptedKafkaConnect): IO[KafkaClusterRepository.ClusterNotFound, UpsertResult]

  def deleteKsqlDBsBySlug(slug: ClusterSlug, name: KsqlDB.KsqlDBSlug): UIO[Boolean]

  def upsertKsqlDBs(slug: ClusterSlug, ksqlDB: EncryptedKsqlDB): IO[KafkaClusterRepository.ClusterNotFound, UpsertResult]

object KafkaClusterRepository:
  /** Clusters of the given organization and with the given slug; None matches any. */
  final case class ListClustersFilter(organizationId: Option[OrganizationId], clusterSlug: Option[ClusterSlug])

  /** No cluster has this slug, so nothing can be attached to it. */
  final case class ClusterNotFound(clusterSlug: ClusterSlug)
