package io.alrelin.admin.service

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.IO

/** The Kafka clusters of the organizations, with their secrets decrypted. */
trait KafkaClusterService:
  def get(clusterId: ClusterId, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]
  def get(clusterSlug: ClusterSlug, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  /** Fails with NotFound when the caller's organization has no cluster with this slug. */
  def delete(slug: ClusterSlug, caller: ApiCaller): IO[KafkaClusterService.Error, Unit]

  def listOrganizationClusters(organizationId: OrganizationId): IO[KafkaClusterService.Error, List[KafkaCluster]]

  /** Creates or updates the cluster in the caller's organization; with `dryRun` only tells what would happen. */
  def selfServeUpsert(caller: ApiCaller, cluster: KafkaClusterForCli, dryRun: Boolean): IO[KafkaClusterService.Error, UpsertResult]

object KafkaClusterService:
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(kind, title, message)

  /** `cluster` is the id or the slug that was looked up. */
  final case class NotFound(cluster: String)
      extends Error(ConsoleErrorKind.NotFound, "Cluster not found", s"Cluster $cluster not found")

  final case class NotAllowed(msg: String) extends Error(ConsoleErrorKind.Forbidden, "Forbidden", msg)
