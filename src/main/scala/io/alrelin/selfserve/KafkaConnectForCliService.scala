/*
 * Serves cluster-scoped Kafka Connect operations for the CLI. Each public operation checks a
 * platform-level permission through Check, then reads or writes through KafkaClusterRepository.
 * Stored connects are decrypted on reads and encrypted before writes with EncryptionUtils. Deletes
 * and upserts run inside the audit log repository's wrappers. Encryption errors, decryption errors
 * and permission-check failures become defects via orDie, so callers see only NotAllowed or
 * ClusterNotFound as typed errors.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.admin.service.EncryptionUtils
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.selfserve.kafkaConnect.KafkaConnectForCli
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.{Check, PlatformPermission, Resource}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.selfserve.KafkaConnectForCliService.Error.{ClusterNotFound, NotAllowed}
import zio.{IO, UIO, URLayer, ZIO, ZLayer}

trait KafkaConnectForCliService {

  /** @return
    *   None if the Kafka Connect is not found
    */
  def findByName(apiCaller: ApiCaller, clusterSlug: ClusterSlug, name: KafkaConnectSlug): IO[NotAllowed, Option[KafkaConnectForCli]]

  def list(apiCaller: ApiCaller, clusterSlug: ClusterSlug): IO[KafkaConnectForCliService.Error, List[KafkaConnectForCli]]

  def delete(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      name: KafkaConnectSlug
  ): IO[KafkaConnectForCliService.Error, Boolean]

  def upsert(apiCaller: ApiCaller, kafkaConnect: KafkaConnectForCli): IO[KafkaConnectForCliService.Error, UpsertResult]

  def dryUpsert(apiCaller: ApiCaller, kafkaConnect: KafkaConnectForCli): IO[KafkaConnectForCliService.Error, UpsertResult]
}

object KafkaConnectForCliService {
  /**
   * Each error carries a ConsoleErrorKind (NotFound or Forbidden) plus a title and message, and
   * passes None as the fourth ConsoleError argument.
   */
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(kind, title, message, None)

  object Error {
    case class ClusterNotFound(clusterSlug: ClusterSlug) extends Error(ConsoleErrorKind.NotFound, "Cluster not found", s"Cluster $clusterSlug not found")
    case class NotAllowed(msg: String) extends Error(ConsoleErrorKind.Forbidden, "Forbidden", msg)
  }
}

class KafkaConnectForCliServiceLive(
    clustersRepo: KafkaClusterRepository,
    encryptionClient: EncryptionClient,
    platformPermissionService: PlatformPermissionService,
    auditLogs: AuditLogEventRepository
) extends KafkaConnectForCliService {
  /**
   * Fails with NotAllowed naming the permission unless the caller holds it on the Platform
   * resource. The permission service is supplied as a one-off layer, so callers need no
   * environment. An error from the check itself becomes a defect instead of a denial.
   */
  private def checkPermissionOnPlatform(
      apiCaller: ApiCaller,
      permission: PlatformPermission
  ): IO[KafkaConnectForCliService.Error.NotAllowed, Unit] =
    ZIO
      .fail(KafkaConnectForCliService.Error.NotAllowed(s"Require permission platform $permission"))
      .unlessZIO(
        Check
          .that(apiCaller)
          .hasPermission(permission)
          .onResource(Resource.Platform)
          .hasAllPermissions()
          .provideLayer(ZLayer.succeed(platformPermissionService))
          .orDie
      )
      .unit

  /**
   * The permission check runs inside the effect passed to logDelete, so a denied delete still goes
   * through the audit wrapper. The Boolean comes straight from the repository.
   */
  override def delete(apiCaller: ApiCaller, clusterSlug: ClusterSlug, kafkaConnectSlug: KafkaConnectSlug): IO[NotAllowed, Boolean] =
    auditLogs.logDelete(
      apiCaller,
      kafkaConnectSlug.value,
      Some(clusterSlug)
    ) {
      for {
        _ <- checkPermissionOnPlatform(apiCaller, PlatformPermission.PlatformConnectionsDelete)
        result <- clustersRepo.deleteKafkaConnectBySlug(clusterSlug, kafkaConnectSlug)
      } yield result
    }

  /**
   * Shared by upsert and findByName. Upsert needs the current state before it can choose between
   * the edit and create permissions. withoutId drops the stored id before converting, so the
   * returned value carries no storage id.
   */
  private def findByNameWithoutPermissionsCheck(
      clusterSlug: ClusterSlug,
      kafkaConnectSlug: KafkaConnectSlug
  ): UIO[Option[KafkaConnectForCli]] =
    for {
      maybeEncryptedKafkaConnect <- clustersRepo.kafkaConnectBySlug(clusterSlug, kafkaConnectSlug)
      // foreach over an Option leaves None untouched without calling the decryptor. A Left from
      // decryption becomes a defect.
      maybeKafkaConnect <- ZIO.foreach(maybeEncryptedKafkaConnect) { encryptedKafkaConnect =>
        ZIO.fromEither(EncryptionUtils.decryptKafkaConnect(encryptionClient, encryptedKafkaConnect)).orDie
      }
    } yield maybeKafkaConnect.map(k => KafkaConnectForCli.fromKafkaConnect(clusterSlug, k.withoutId))

  override def list(apiCaller: ApiCaller, clusterSlug: ClusterSlug): IO[KafkaConnectForCliService.Error, List[KafkaConnectForCli]] =
    for {
      _ <- checkPermissionOnPlatform(apiCaller, PlatformPermission.PlatformConnectionsRead)
      encryptedKafkaConnects <- clustersRepo.listKafkaConnectByClusterSlug(clusterSlug)
      // An empty list is ambiguous, because an existing cluster may have no connects. The
      // repository lookup after || runs only when the list is empty. For example, an existing
      // cluster with zero connects yields List(), while an unknown slug fails with
      // ClusterNotFound.
      _ <- ZIO
        .fail(ClusterNotFound(clusterSlug))
        .unlessZIO(
          // We know the cluster exists if there are some Kafka Connects on it.
          ZIO
            .succeed(encryptedKafkaConnects.nonEmpty)
            .||(clustersRepo.findByClusterSlug(apiCaller.organizationId, clusterSlug).map(_.isDefined))
        )
      // The decrypted connects are sorted by the name string, so the output order does not depend
      // on the order the repository returns them in.
      kafkaConnects <- ZIO.foreach(encryptedKafkaConnects) { encryptedKafkaConnect =>
        ZIO.fromEither(EncryptionUtils.decryptKafkaConnect(encryptionClient, encryptedKafkaConnect)).orDie
      }
    } yield kafkaConnects.map(c => KafkaConnectForCli.fromKafkaConnect(clusterSlug, c.withoutId)).toList.sortBy(_.name.value)

  override def upsert(
      apiCaller: ApiCaller,
      kafkaConnectForCli: KafkaConnectForCli
  ): IO[KafkaConnectForCliService.Error, UpsertResult] = findByNameWithoutPermissionsCheck(kafkaConnectForCli.cluster, kafkaConnectForCli.name).flatMap { maybeBefore =>
    // foreach over maybeBefore yields Some(()) after the edit check when the connect exists.
    // someOrElseZIO runs the create check only for None. An existing connect therefore needs Edit,
    // and a new one needs Create.
    def doUpsert: IO[KafkaConnectForCliService.Error, UpsertResult] = for {
      // Updating an existing Kafka Connect requires the edit permission, creating a new one the create permission.
      _ <- ZIO
        .foreach(maybeBefore)(_ => checkPermissionOnPlatform(apiCaller, PlatformPermission.PlatformConnectionsEdit))
        .someOrElseZIO(
          checkPermissionOnPlatform(apiCaller, PlatformPermission.PlatformConnectionsCreate)
        )
      // An encryption failure is a defect, not a typed error.
      encrypted <- EncryptionUtils.encryptKafkaConnect(encryptionClient, kafkaConnectForCli.toKafkaConnect).orDie
      // The repository error exposes a clusterSlug, which is mapped to ClusterNotFound.
      result <- clustersRepo
        .upsertKafkaConnect(kafkaConnectForCli.cluster, encrypted)
        .mapError(err => ClusterNotFound(err.clusterSlug))
    } yield result
    // The already-fetched before value is passed as ZIO.succeed, so the audit log needs no second
    // lookup.
    auditLogs.logUpsert(
      apiCaller,
      kafkaConnectForCli.name.value,
      ZIO.succeed(maybeBefore),
      Some(kafkaConnectForCli),
      dryRun = false,
      Some(kafkaConnectForCli.cluster)
    )(doUpsert)

  }

  /**
   * Returns None when no connect has this name on the cluster. The Read permission is checked
   * first.
   */
  override def findByName(
      apiCaller: ApiCaller,
      clusterSlug: ClusterSlug,
      kafkaConnectSlug: KafkaConnectSlug
  ): IO[KafkaConnectForCliService.Error.NotAllowed, Option[KafkaConnectForCli]] =
    for {
      _ <- checkPermissionOnPlatform(apiCaller, PlatformPermission.PlatformConnectionsRead)
      maybeConnect <- findByNameWithoutPermissionsCheck(clusterSlug, kafkaConnectSlug)
    } yield maybeConnect

  override def dryUpsert(
      apiCaller: ApiCaller,
      kafkaConnect: KafkaConnectForCli
  ): IO[KafkaConnectForCliService.Error, UpsertResult] =
    // Writes nothing. The cluster's existence is checked first, so an unknown cluster gives
    // ClusterNotFound rather than Created. The comparison goes through findByName, which requires
    // only the Read permission. The decrypted value is compared by equality: absent gives Created,
    // equal gives NotChanged, and any difference gives Updated.
    for {
      _ <- ZIO
        .fail(ClusterNotFound(kafkaConnect.cluster))
        .unlessZIO(clustersRepo.findByClusterSlug(apiCaller.organizationId, kafkaConnect.cluster).map(_.isDefined))
      result <- findByName(apiCaller, kafkaConnect.cluster, kafkaConnect.name).map {
        case None         => UpsertResult.Created
        case Some(before) => if (before == kafkaConnect) UpsertResult.NotChanged else UpsertResult.Updated
      }
    } yield result
}

object KafkaConnectForCliServiceLive {
  /**
   * Built with ZLayer.scoped, but the effect only pulls the four services from the environment and
   * constructs the live service.
   */
  val layer: URLayer[
    KafkaClusterRepository & EncryptionClient & PlatformPermissionService & AuditLogEventRepository,
    KafkaConnectForCliServiceLive
  ] = ZLayer.scoped {
    for {
      clustersRepo <- ZIO.service[KafkaClusterRepository]
      encryptionClient <- ZIO.service[EncryptionClient]
      platformPermissionService <- ZIO.service[PlatformPermissionService]
      auditLogs <- ZIO.service[AuditLogEventRepository]
    } yield new KafkaConnectForCliServiceLive(clustersRepo, encryptionClient, platformPermissionService, auditLogs)
  }
}
