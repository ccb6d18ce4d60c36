/*
 * Serves the ksqlDB operations by loading the caller organization's cluster from
 * KafkaClusterRepository, where ksqlDB entries are held encrypted, and converting them with
 * EncryptionUtils. Every public operation checks a platform permission through hasPermission,
 * which resolves the caller's permissions in its organization realm. Delete and upsert run inside
 * audit-log wrappers that receive the before and after state. Decryption, encryption and
 * permission-resolution failures are turned into defects with orDie, so the typed error channel
 * only holds ClusterNotFound or NotAllowed.
 */
package io.alrelin.selfserve

import eu.timepit.refined.api.Refined
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.admin.service.EncryptionUtils
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBWithId}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.service.platform.codecs.resourcePlatformCodec
import io.alrelin.core.v3.domain.Realm
import io.alrelin.selfserve.api.{KsqlDBs as KsqlDBsApi}
import zio.{IO, ZIO}

import KsqlDBForCliService.{Error, given}

class KsqlDBForCliServiceLive(
    clustersRepo: KafkaClusterRepository,
    encryptionClient: EncryptionClient,
    platformPermissionService: PlatformPermissionService,
    auditLogs: AuditLogEventRepository
) extends KsqlDBForCliService {

  override def list(apiCaller: ApiCaller, clusterSlug: ClusterSlug): IO[Error, List[KsqlDBWithId]] = for {
    _ <- hasPermission(apiCaller, PlatformPermission.PlatformConnectionsRead)
    // Fails with ClusterNotFound when the organization has no cluster with this slug; a cluster
    // with no ksqlDBs yields an empty list.
    ksqldbEncryptedList <- clustersRepo
      .findByClusterSlug(apiCaller.organizationId, clusterSlug)
      .someOrFail(Error.ClusterNotFound(clusterSlug))
      .map(_.ksqlDBs)
    // A decryption failure dies instead of returning an Error, so one unreadable entry aborts the
    // whole listing.
    ksqldbSet <- ZIO.foreach(ksqldbEncryptedList)(ksqldb =>
      ZIO.fromEither(EncryptionUtils.decryptKsqlDB(encryptionClient)(ksqldb)).orDie
    )
  } yield ksqldbSet.toList

  /**
   * Does no permission check, so each caller checks on its own; upsert uses the result as the
   * audit log's previous state and to pick edit or create permission.
   */
  private def findByNameWithoutPermissionCheck(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      name: KsqlDB.KsqlDBSlug
  ) = for {
    // None here means the cluster exists but holds no entry whose slug equals name, which is
    // distinct from ClusterNotFound.
    maybeKsqldbEncrypted <- clustersRepo
      .findByClusterSlug(apiCaller.organizationId, clusterSlug)
      .someOrFail(Error.ClusterNotFound(clusterSlug))
      .map(_.ksqlDBs.find(_.slug == name))
    maybeKsqldb <- ZIO.foreach(maybeKsqldbEncrypted)(ksqldb =>
      ZIO.fromEither(EncryptionUtils.decryptKsqlDB(encryptionClient)(ksqldb)).orDie
    )
  } yield maybeKsqldb

  override def findByName(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      name: KsqlDB.KsqlDBSlug
  ): IO[Error, Option[KsqlDBWithId]] = for {
    _ <- hasPermission(apiCaller, PlatformPermission.PlatformConnectionsRead)
    // Only surfaces ClusterNotFound; the value found is discarded and the same lookup runs again
    // in the next step.
    _ <- clustersRepo
      .findByClusterSlug(apiCaller.organizationId, clusterSlug)
      .someOrFail(Error.ClusterNotFound(clusterSlug))
      .map(_.ksqlDBs.find(_.slug == name))
    maybeKsqldb <- findByNameWithoutPermissionCheck(apiCaller, clusterSlug, name)
  } yield maybeKsqldb

  override def delete(apiCaller: ApiCaller, clusterSlug: ClusterSlug, name: KsqlDB.KsqlDBSlug): IO[Error, Boolean] =
    // The audit record is keyed by the slug's underlying string, with the cluster slug as parent.
    auditLogs.logDelete[KsqlDBsApi.KsqlDBMetadata, KsqlDBsApi.KsqlDBSpec, Error](
      apiCaller,
      Refined.value(name),
      Some(clusterSlug)
    ) {
      for {
        _ <- hasPermission(apiCaller, PlatformPermission.PlatformConnectionsDelete)
        // Confirms the cluster belongs to the caller's organization, since deleteKsqlDBsBySlug
        // itself takes only the cluster slug.
        _ <- clustersRepo
          .findByClusterSlug(apiCaller.organizationId, clusterSlug)
          .someOrFail(Error.ClusterNotFound(clusterSlug))
        result <- clustersRepo.deleteKsqlDBsBySlug(clusterSlug, name)
      } yield result
    }

  override def upsert(apiCaller: ApiCaller, clusterSlug: ClusterSlug, ksqldb: KsqlDB): IO[Error, UpsertResult] =
    // The previous entry is read before the audit wrapper starts, so its state can be passed as
    // the "before" value.
    findByNameWithoutPermissionCheck(apiCaller, clusterSlug, ksqldb.slug).flatMap { ksqlDbOpt =>
      auditLogs.logUpsert[KsqlDBsApi.KsqlDBMetadata, KsqlDBsApi.KsqlDBSpec, Error](
        apiCaller,
        Refined.value(ksqldb.slug),
        ZIO.succeed(ksqlDbOpt.map(KsqlDBsApi.fromModel(clusterSlug, _))),
        Some(KsqlDBsApi.fromModel(clusterSlug, ksqldb)),
        skipUnchanged = false,
        Some(clusterSlug)
      ) {
        for {
          // foreach over the Option runs the edit check and yields Some(()) when an entry exists;
          // someOrElseZIO runs the create check only on None.
          _ <- ZIO
            .foreach(ksqlDbOpt)(_ => hasPermission(apiCaller, PlatformPermission.PlatformConnectionsEdit))
            .someOrElseZIO(
              hasPermission(apiCaller, PlatformPermission.PlatformConnectionsCreate)
            ) // an existing KsqlDB needs edit permission, a new one needs create permission
          encrypted <- EncryptionUtils.encryptKsqlDB(encryptionClient)(ksqldb).orDie
          // Any failure from upsertKsqlDBs is reported as ClusterNotFound.
          result    <- clustersRepo.upsertKsqlDBs(clusterSlug, encrypted).mapError(_ => Error.ClusterNotFound(clusterSlug))
        } yield result
      }
    }

  override def dryUpsert(apiCaller: ApiCaller, clusterSlug: ClusterSlug, ksqldb: KsqlDB): IO[Error, UpsertResult] =
    for {
      _           <- hasPermission(apiCaller, PlatformPermission.PlatformConnectionsCreate)
      maybeKsqldb <- findByName(apiCaller, clusterSlug, ksqldb.slug)
      // Compares after dropping the stored id. Example: no stored entry gives Created; a stored
      // entry equal to ksqldb gives NotChanged; one differing in any field gives Updated.
      result = maybeKsqldb.map(_.withoutId) match {
        case None                 => UpsertResult.Created
        case Some(previousKsqldb) =>
          if (previousKsqldb == ksqldb) UpsertResult.NotChanged else UpsertResult.Updated
      }
    } yield result

  /**
   * Fails with NotAllowed unless the resolved platform permission set contains permission; a
   * failure to resolve permissions dies instead of being returned as an Error.
   */
  private def hasPermission(apiCaller: ApiCaller, permission: PlatformPermission): IO[Error.NotAllowed, Unit] =
    for {
      permissions <- platformPermissionService
        .resolvePermissions(Realm.fromOrganizationId(apiCaller.organizationId), apiCaller, Resource.Platform)
        .map(_.contains(permission))
        .orDie
      _ <- ZIO.fail(Error.NotAllowed(s"Require permission platform $permission")).unless(permissions)
    } yield ()
}
