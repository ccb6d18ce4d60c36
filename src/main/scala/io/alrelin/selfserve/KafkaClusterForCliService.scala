/*
 * Exposes Kafka cluster lookup, listing, upsert and delete for CLI callers, gating each call on a
 * platform-level permission before passing it to KafkaClusterService. Every public method except
 * the trait's declarations runs checkPermissionOnPlatform first, turning a missing permission into
 * a NotAllowed error. Delete and real upserts run inside AuditLogEventRepository wrappers, while
 * reads and dry upserts are not audited. Not-found results become false or None rather than
 * errors, and domain clusters are converted with KafkaClusterForCli.fromKafka.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.admin.service.KafkaClusterService.NotFound
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.kafkacluster.KafkaClusterForCli
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{PlatformConnectionsCreate, PlatformConnectionsDelete, PlatformConnectionsEdit, PlatformConnectionsRead}
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.*

case class KafkaClusterForCliServiceLive(
    kafkaClusterService: KafkaClusterService,
    platformPermission: PlatformPermissionService,
    auditLogs: AuditLogEventRepository
) extends KafkaClusterForCliService:

  /**
   * Fails with NotAllowed naming the permission unless the Check passes; the check's own errors
   * are turned into defects by orDie, so callers only ever see the NotAllowed failure in the error
   * channel.
   */
  private def checkPermissionOnPlatform(apiCaller: ApiCaller, permission: PlatformPermission): IO[ConsoleError, Unit] = {
    ZIO
      .fail(KafkaClusterService.NotAllowed(s"Require permission platform $permission"))
      .unlessZIO(
        Check
          .that(apiCaller)
          .hasPermission(permission)
          .onResource(Resource.Platform)
          .hasAllPermissions()
          .provideLayer(ZLayer.succeed(platformPermission))
          .orDie
      )
      .unit
  }

  override def delete(apiCaller: ApiCaller, name: ResourceName): IO[ConsoleError, Boolean] =
    auditLogs.logDelete(apiCaller, name)(
      for {
        _      <- checkPermissionOnPlatform(apiCaller, PlatformConnectionsDelete)
        // a cluster that does not exist is reported as not deleted
        result <- kafkaClusterService.delete(ClusterSlug.fromResourceName(name), apiCaller).as(true).catchSome {
          case err: KafkaClusterService.Error if err.kind == ConsoleErrorKind.NotFound => ZIO.succeed(false)
        }
      } yield result
    )

  /**
   * Returns None only for NotFound from get; a failure in fromKafka still fails the effect.
   */
  private def getBySlug(slug: ClusterSlug, apiCaller: ApiCaller): IO[KafkaClusterService.Error, Option[KafkaClusterForCli]] =
    kafkaClusterService
      .get(slug, apiCaller.organizationId)
      .flatMap(c => KafkaClusterForCli.fromKafka(c).map(Some(_)))
      .catchSome {
        case _: KafkaClusterService.NotFound => ZIO.succeed(None)
      }

  override def upsert(apiCaller: ApiCaller, cluster: KafkaClusterForCli): IO[ConsoleError, UpsertResult] =
    // The existing cluster is looked up before the audit wrapper so its previous state can be
    // logged alongside the new one; a lookup failure therefore fails the call without reaching
    // logUpsert.
    getBySlug(ClusterSlug.fromResourceName(cluster.name), apiCaller).flatMap { clusterOpt =>
      auditLogs.logUpsert(apiCaller, cluster.name, clusterOpt, Some(cluster))(
        for {
          // For an existing cluster, foreach runs the Edit check and yields Some(()). For an
          // absent one it yields None, so someOrElseZIO runs the Create check instead.
          _ <- ZIO.foreach(clusterOpt)(_ => checkPermissionOnPlatform(apiCaller, PlatformConnectionsEdit)).someOrElseZIO(
             checkPermissionOnPlatform(apiCaller, PlatformConnectionsCreate)
           )
          result <- kafkaClusterService.selfServeUpsert(apiCaller, cluster, dryRun = false)
        } yield result
      )
    }
  override def findByName(apiCaller: ApiCaller, name: ResourceName): IO[ConsoleError, Option[KafkaClusterForCli]] =
    for {
      _ <- checkPermissionOnPlatform(apiCaller, PlatformConnectionsRead)
      // A missing cluster becomes None, and the foreach below then skips the conversion.
      kafkaCluster <- kafkaClusterService.get(ClusterSlug.fromResourceName(name), apiCaller.organizationId).map(Some(_)).catchSome {
        case _: NotFound => ZIO.succeed(None)
      }
      result <- ZIO.foreach(kafkaCluster)(c => KafkaClusterForCli.fromKafka(c))
    } yield result
  override def list(apiCaller: ApiCaller): IO[ConsoleError, List[KafkaClusterForCli]] =
    for {
      _ <- checkPermissionOnPlatform(apiCaller, PlatformConnectionsRead)
      kafkaClusters <- kafkaClusterService.listOrganizationClusters(apiCaller.organizationId)
      // The first conversion failure fails the whole list.
      result <- ZIO.foreach(kafkaClusters)(c => KafkaClusterForCli.fromKafka(c))
    } yield result

  override def dryUpsert(apiCaller: ApiCaller, cluster: KafkaClusterForCli): IO[ConsoleError, UpsertResult] =
    for {
      // Always requires Create, whether or not the cluster exists, and nothing here is written to
      // the audit log.
      _ <- checkPermissionOnPlatform(apiCaller, PlatformConnectionsCreate)

      result <- kafkaClusterService.selfServeUpsert(apiCaller, cluster, dryRun = true)
    } yield result
object KafkaClusterForCliServiceLive:
  /**
   * Builds the live service from the three required services.
   */
  def layer: URLayer[KafkaClusterService & PlatformPermissionService & AuditLogEventRepository, KafkaClusterForCliServiceLive] =
    ZLayer.scoped {
      for
        kafkaClusterService <- ZIO.service[KafkaClusterService]
        platformPermission  <- ZIO.service[PlatformPermissionService]
        auditLogs           <- ZIO.service[AuditLogEventRepository]
      yield KafkaClusterForCliServiceLive(kafkaClusterService, platformPermission, auditLogs)
    }

trait KafkaClusterForCliService:

  def findByName(apiCaller: ApiCaller, name: ResourceName): IO[ConsoleError, Option[KafkaClusterForCli]]

  def list(apiCaller: ApiCaller): IO[ConsoleError, List[KafkaClusterForCli]]

  def delete(apiCaller: ApiCaller, name: ResourceName): IO[ConsoleError, Boolean]

  def upsert(apiCaller: ApiCaller, cluster: KafkaClusterForCli): IO[ConsoleError, UpsertResult]

  def dryUpsert(apiCaller: ApiCaller, cluster: KafkaClusterForCli): IO[ConsoleError, UpsertResult]
