/*
 * Defines the operations the CLI uses to list, find, delete, upsert and dry-run upsert ksqlDB
 * entries on a Kafka cluster, each scoped to the calling organization and failing only with the
 * sealed Error type. The companion provides two given instances for the `(KsqlDBMetadata,
 * KsqlDBSpec)` pair. They let the audit log use the pair directly as its metadata and spec and tag
 * records with the KsqlDB resource type. It also holds the two error cases and a layer that builds
 * `KsqlDBForCliServiceLive` from four environment services.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.audit.v3.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBWithId}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.selfserve.api.KsqlDBs.{KsqlDBMetadata, KsqlDBSpec}
import zio.{IO, ZLayer, *}

trait KsqlDBForCliService {
  def list(apiCaller: ApiCaller, clusterSlug: ClusterSlug): IO[KsqlDBForCliService.Error, List[KsqlDBWithId]]
  def findByName(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      name: KsqlDB.KsqlDBSlug
  ): IO[KsqlDBForCliService.Error, Option[KsqlDBWithId]]
  def delete(apiCaller: ApiCaller, clusterSlug: ClusterSlug, name: KsqlDB.KsqlDBSlug)
      : IO[KsqlDBForCliService.Error, Boolean]
  def upsert(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      ksqldb: KsqlDB
  ): IO[KsqlDBForCliService.Error, UpsertResult]
  /**
   * Computes the UpsertResult a real upsert would report, without encrypting or storing anything.
   */
  def dryUpsert(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      ksqldb: KsqlDB
  ): IO[KsqlDBForCliService.Error, UpsertResult]
}

object KsqlDBForCliService {
  /**
   * The pair already has the metadata-and-spec shape the audit log expects, so the conversion is
   * identity.
   */
  given ToMetadataAndSpec[(KsqlDBMetadata, KsqlDBSpec)] =
    ToMetadataAndSpec.instance(identity[(KsqlDBMetadata, KsqlDBSpec)])
  /**
   * Audit records for this pair are filed under the KsqlDB resource type.
   */
  given AuditLogResourceResolver[(KsqlDBMetadata, KsqlDBSpec)] =
    AuditLogResourceResolver.instance(AuditLogResourceType.KsqlDB)
  /**
   * Sealed, so a match over Error only has to handle ClusterNotFound and NotAllowed; each case
   * fixes its console error kind and title.
   */
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String)
      extends ConsoleError(kind, title, message)

  object Error {
    case class ClusterNotFound(clusterSlug: ClusterSlug)
        extends Error(ConsoleErrorKind.NotFound, "Cluster not found", s"Cluster $clusterSlug not found")

    /**
     * msg is shown to the caller as-is, so it names the missing permission.
     */
    case class NotAllowed(msg: String) extends Error(ConsoleErrorKind.Forbidden, "Forbidden", msg)
  }

  /**
   * Building the layer cannot fail because its error type is Nothing; each service is looked up
   * once and shared by the single live instance.
   */
  val live: ZLayer[
    KafkaClusterRepository & io.alrelin.core.service.crypto.EncryptionClient &
      io.alrelin.core.service.platform.PlatformPermissionService & AuditLogEventRepository,
    Nothing,
    KsqlDBForCliService
  ] =
    ZLayer.scoped[
      KafkaClusterRepository & io.alrelin.core.service.crypto.EncryptionClient &
        io.alrelin.core.service.platform.PlatformPermissionService & AuditLogEventRepository
    ] {
      for {
        clustersRepo            <- ZIO.service[KafkaClusterRepository]
        encryptionClient        <- ZIO.service[io.alrelin.core.service.crypto.EncryptionClient]
        platformPermissionService <- ZIO.service[io.alrelin.core.service.platform.PlatformPermissionService]
        auditLogs               <- ZIO.service[AuditLogEventRepository]
      } yield KsqlDBForCliServiceLive(clustersRepo, encryptionClient, platformPermissionService, auditLogs)
    }
}
