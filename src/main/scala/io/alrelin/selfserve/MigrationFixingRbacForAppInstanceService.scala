/*
 * Runs a one-time data migration that rebuilds the RBAC entries for applications, app instances,
 * their permissions and app-instance tokens in the default organization. run checks the manual
 * migration repository by name and executes doMigration only when no status is recorded, then
 * stores "done" or "failed". doMigration first reads snapshots of applications, instances,
 * permissions, clusters and tokens. It then deletes their RBAC records, asks each service to
 * recreate its RBAC, and finally re-adds each token from the snapshot. The layer wires the seven
 * dependencies into the live implementation.
 */
package io.alrelin.selfserve

import io.alrelin.admin.repository.{KafkaClusterRepository, ManualMigrationRepository, TokenRepository}
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.PermissionError
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import zio.{Exit, UIO, URLayer, ZIO, ZLayer}

import java.time.Instant
import java.util.UUID

/**
 * Exposes a single effect with no error channel; outcomes are reported only through logs and the
 * stored migration status.
 */
trait MigrationFixingRbacForAppInstanceService {
  def run: UIO[Unit]
}

class MigrationFixingRbacForAppInstanceServiceLive(
    manualMigrationRepository: ManualMigrationRepository,
    appService: ApplicationService,
    appInstanceService: ApplicationInstanceService,
    appInstancePermissionService: ApplicationInstancePermissionService,
    platformPermissionService: PlatformPermissionService,
    tokenRepository: TokenRepository,
    kafkaClusterRepository: KafkaClusterRepository
) extends MigrationFixingRbacForAppInstanceService {
  /**
   * Every read, delete and recreate below is scoped to the default organization.
   */
  private val orgId            = OrganizationId.defaultOrg
  private val migrationName    = "fixingRbacForAppInstance"
  private val logPrefix        = "Migration from fixing rbac for app instance"
  /**
   * Caller identity for the list calls in doMigration; it carries the migration name and the
   * default organization, and its timestamp is fixed when the service is constructed.
   */
  private val adminMigrationToken = AdminToken(
    UUID.fromString("d4e6aacf-e123-4d21-bb42-21f56c5ec598"),
    orgId,
    migrationName,
    "hash",
    None,
    None,
    None,
    Instant.now()
  )
  override def run: UIO[Unit] =
    // Any recorded status, including "failed", skips the migration, so this method does not retry
    // a failed run.
    manualMigrationRepository.getStatus(migrationName).flatMap {
      case None => {
        for {
          _ <- ZIO.logWarning(s"$logPrefix: starting")
          // .exit captures both typed PermissionError failures and defects, such as those raised
          // by orDie below, so either outcome leads to a status being written.
          _ <- doMigration().exit.flatMap {
            case Exit.Failure(cause) =>
              ZIO.logErrorCause(logPrefix, cause) *> manualMigrationRepository.updateStatus(migrationName, "failed")
            case Exit.Success(_) =>
              ZIO.logWarning(s"$logPrefix: done") *> manualMigrationRepository.updateStatus(migrationName, "done")
          }
        } yield ()
      }
      case Some("done") => ZIO.logWarning(s"$logPrefix: Migration already done")
      case Some(other)  => ZIO.logWarning(s"$logPrefix: Migration already started: $other")
    }

  private def doMigration(): ZIO[Any, PermissionError, Unit] =
    for {
      // All reads happen before any deletion, so the later steps work from the pre-migration state
      // even after the RBAC records are removed.
      applications                 <- appService.list(adminMigrationToken)
      allAppInstance               <- appInstanceService.list(adminMigrationToken, None)
      allAppInstancePermissions    <- appInstancePermissionService.list(adminMigrationToken, None, None, None)
      // Maps each cluster slug to its cluster record. If slugs repeat, the last one wins.
      clusterByClusterSlugs        <- kafkaClusterRepository.listClusters(KafkaClusterRepository.ListClustersFilter(Some(orgId), None)).map(_.map(c => c.clusterSlug -> c).toMap)
      // Keyed by instance name; permissions, grantees and tokens are all resolved through this
      // map, and a repeated name keeps the last instance.
      allAppInstanceByName         =  allAppInstance.map(a => a.name -> a).toMap
      appInstanceTokens            <- tokenRepository.findApplicationInstanceToken(orgId)
      // remove everything that was wrongly created
      _ <- ZIO.foreachDiscard(appInstanceTokens) { token => platformPermissionService.removeApplicationPublicToken(Realm.fromOrganizationId(orgId), token.id.toString) }
      _ <- ZIO.foreachDiscard(clusterByClusterSlugs.values) { cluster => platformPermissionService.deleteApplicationEnv(Realm.fromOrganizationId(orgId), cluster.id.toString) }
      _ <- ZIO.foreachDiscard(allAppInstance) { appInstance => appInstanceService.deleteOnRbac(orgId, appInstance)  }
      _ <- ZIO.foreachDiscard(allAppInstancePermissions) { appInstancePermission =>
        val grantedAppInstance = allAppInstanceByName.getOrElse(
          appInstancePermission.grantedTo,
          throw ShouldNeverHappenError(s"Granted appInstance not found for name ${appInstancePermission.grantedTo} when migrating rbac for permission ${appInstancePermission.name}")
        )
        val appInstance = allAppInstanceByName.getOrElse(
          appInstancePermission.appInstance,
          throw ShouldNeverHappenError(s"AppInstance not found for name ${appInstancePermission.appInstance} when migrating rbac for permission ${appInstancePermission.name}")
        )
        // The instance's cluster field is looked up in the slug-keyed map built above.
        val cluster = clusterByClusterSlugs.getOrElse(
          appInstance.cluster,
          throw ShouldNeverHappenError(s"Cluster not found for technical id ${appInstance.cluster} for app instance ${appInstance.name}")
        )
        // Yields a Kafka Connect id only when the permission names a connect slug that matches one
        // of the cluster's connects. For slug "a" with connects a→id1 and b→id2 it gives
        // Some(id1); otherwise it gives None.
        val connectId = appInstancePermission.resource.connectCluster.flatMap(slug => cluster.kafkaConnects.find(_.slug == slug).map(_.id))
        // orDie turns a deletion error into a defect, which run then records as a failure.
        appInstancePermissionService.deleteRbac(orgId, appInstancePermission, grantedAppInstance.application, grantedAppInstance.name, cluster.id, connectId).orDie
      }
      _ <- ZIO.foreachDiscard(applications)(application => appService.deleteOnRbac(orgId, application.name))
      // Now recreate them
      _ <- appService.recreateRbac()
      _ <- appInstanceService.recreateRbac()
      _ <- appInstancePermissionService.recreateRbac()
      // Each token is re-added under the application and name of its instance, taken from the
      // snapshot read before deletion.
      _ <- ZIO.foreachDiscard(appInstanceTokens) { token =>
        val appInstance = allAppInstanceByName.get(token.applicationInstanceName)
        appInstance match {
          case Some(a) => platformPermissionService.addApplicationInstanceToken(Realm.fromOrganizationId(orgId), a.application, a.name, token.id.toString)
          case None    =>  throw ShouldNeverHappenError(s"App instance ${token.applicationInstanceName} not found for token ${token.id}")
        }
      }
    } yield ()
}

object MigrationFixingRbacForAppInstanceServiceLive {
  def layer: URLayer[
    ManualMigrationRepository & ApplicationInstanceService & ApplicationInstancePermissionService & PlatformPermissionService & TokenRepository & KafkaClusterRepository & ApplicationService,
    MigrationFixingRbacForAppInstanceService
  ] =
    // Builds the service from the environment; the seven placeholders fill the constructor
    // parameters in declaration order.
    ZLayer.fromFunction(MigrationFixingRbacForAppInstanceServiceLive(_, _, _, _, _, _, _))

}
