/*
 * Implements application instance permissions on top of repositories, the platform RBAC service
 * and an ACL service. Upsert validates both instances, their shared cluster, the optional Kafka
 * Connect cluster and resource ownership. It then stores the permission inside an audited block
 * guarded by a governance permission check. Only a newly created permission triggers the audit
 * event and the grant of RBAC roles, plus Kafka ACLs when the granted instance has a service
 * account. Delete mirrors this by revoking roles and ACLs after removal, dryUpsert runs a subset
 * of the checks without writing, and recreateRbac replays RBAC grants from storage.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository._
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain._
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues._
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve._
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.selfserve.ApplicationInstancePermissionService.Error
import zio._

/**
 * All collaborators come from the layer, and the class keeps no mutable state of its own, so every
 * call works only from repository contents.
 */
class ApplicationInstancePermissionServiceLive(
  appInstancePermissionRepository: ApplicationInstancePermissionRepository,
  appInstanceRepository: ApplicationInstanceRepository,
  kafkaClusterRepository: KafkaClusterRepository,
  permissions: PlatformPermissionService,
  auditLog: AuditLogService,
  auditLogRepository: AuditLogEventRepository,
  aclService: AclService
) extends ApplicationInstancePermissionService {

  import ApplicationInstancePermissionService._
  private val admin                                         = Service.AdminPortal
  /**
   * Both event builders name the permission as the resource and record the caller's organization
   * and audit email; they attach neither a payload nor console identifiers.
   */
  private def buildCreatedEvent(apiCaller: ApiCaller, permission: ApplicationInstancePermission): CreateEvent = CreateEvent(
    eventType = EventType.SelfServe.ApplicationInstancePermission.Created,
    eventMessage = s"Application Instance Permission created",
    service = admin,
    organizationId = apiCaller.organizationId,
    user = apiCaller.auditLogEmail,
    resourceId = ResourceId.SelfServe.ApplicationInstancePermission(name = permission.name),
    consoleIdentifiers = List.empty,
    payload = None
  )

  private def buildDeleteEvent(apiCaller: ApiCaller, applicationInstancePermissionName: ResourceName): CreateEvent = CreateEvent(
    eventType = EventType.SelfServe.ApplicationInstancePermission.Deleted,
    eventMessage = s"Application Instance Permission deleted",
    service = admin,
    organizationId = apiCaller.organizationId,
    user = apiCaller.auditLogEmail,
    resourceId = ResourceId.SelfServe.ApplicationInstancePermission(name = applicationInstancePermissionName),
    consoleIdentifiers = List.empty,
    payload = None
  )

  /**
   * Decides whether the granting instance covers the requested resource. A literal owned resource
   * matches only a literal request with the same type, name and connect cluster. A prefixed owned
   * resource matches any request of the same type and connect cluster whose name starts with the
   * prefix, whatever the request's pattern type: owning prefix orders- covers orders-v1 and also a
   * prefixed request for orders-eu-. Other owned pattern types never match, and an instance with
   * no resources owns nothing.
   */
  private def isOwnerOfResource(appInstance: ApplicationInstance, permission: ApplicationInstancePermission): Boolean =
    appInstance.resources.map(_.toResource).exists {
      case Resource(
            resourceType,
            name,
            ResourcePatternType.Literal,
            connectCluster
          ) =>
        resourceType == permission.resource.`type` && permission.resource.patternType == ResourcePatternType.Literal && name == permission.resource.name && connectCluster == permission.resource.connectCluster
      case Resource(
            resourceType,
            name,
            ResourcePatternType.Prefixed,
            connectCluster
          ) =>
        resourceType == permission.resource.`type` && permission.resource.name.startsWith(
          name
        ) && connectCluster == permission.resource.connectCluster
      case _ => false
    }

  /**
   * Delegates to the repository, scoped to the caller's organization.
   */
  override def findByName(
    apiCaller: ApiCaller,
    name: ResourceName
  ): IO[Error.NotAllowed, Option[ApplicationInstancePermission]] =
    appInstancePermissionRepository.findByName(apiCaller.organizationId, name)

  /**
   * Passes the optional filters to the repository unchanged, scoped to the caller's organization.
   */
  override def list(
    apiCaller: ApiCaller,
    filterByGrantedTo: Option[ResourceName] = None,
    filterByApplicationInstance: Option[ResourceName] = None,
    filterByApplication: Option[ResourceName] = None
  ): UIO[List[ApplicationInstancePermission]] =
    appInstancePermissionRepository.list(
      apiCaller.organizationId,
      filterByGrantedTo,
      filterByApplicationInstance,
      filterByApplication
    )

  /**
   * Resolves the Kafka Connect id that is needed to build a sealed resource. Only connector
   * resources get one: their connect slug is looked up among the cluster's connects, and the call
   * fails with KafkaConnectNotFound when no slug matches. A connector without a slug, and any
   * other resource type, yield None.
   */
  private def retrieveConnectId(
    permission: ApplicationInstancePermission,
    cluster: io.alrelin.core.domain.cluster.EncryptedKafkaCluster
  ): IO[ApplicationInstancePermissionService.Error.KafkaConnectNotFound, Option[KafkaConnectId.Type]] = permission.resource.`type` match {
    case ResourceType.Connector =>
      ZIO.foreach(permission.resource.connectCluster) { connectCluster =>
        ZIO
          .succeed(cluster.kafkaConnects.find(_.slug == connectCluster).map(_.id))
          .someOrFail(ApplicationInstancePermissionService.Error.KafkaConnectNotFound(connectCluster))
      }
    case _ =>
      ZIO.succeed(None)
  }

  /**
   * All lookups happen before deletion, because the stored permission is needed afterwards to
   * revoke what it granted. The permission check runs only when the owning instance still exists;
   * if that instance is gone, deletion proceeds without a check.
   */
  override def delete(apiCaller: ApiCaller, name: ResourceName): IO[Error, Boolean] = for {
    appInstancePermission <- appInstancePermissionRepository.findByName(apiCaller.organizationId, name)
    appInstance           <- ZIO.foreach(appInstancePermission)(p =>
                               appInstanceRepository.findByName(apiCaller.organizationId, p.appInstance)
                             ).map(_.flatten)
    grantedAppInstance    <- ZIO.foreach(appInstancePermission)(p =>
                               appInstanceRepository.findByName(apiCaller.organizationId, p.grantedTo)
                             ).map(_.flatten)
    cluster               <- ZIO.foreach(appInstance)(ai =>
                               kafkaClusterRepository.findByClusterSlug(apiCaller.organizationId, ai.cluster)
                             ).map(_.flatten)
    // The check and the repository delete run inside logDelete in that order, so a NotAllowed
    // failure aborts before anything is removed.
    result                <- AuditLogEventRepository.logDelete(auditLogRepository)(apiCaller, name) {
                               for {
                                 _      <- appInstance match {
                                             case Some(ai) => failUnlessUserHasPermissionOnGovernanceEnv(apiCaller, PlatformPermission.GovernanceEnvPermissionEdit, ai)
                                             case None     => ZIO.unit
                                           }
                                 result <- appInstancePermissionRepository.delete(apiCaller.organizationId, name)
                               } yield result
                             }

    // The audit event is written only when the repository reports an actual removal.
    _ <- ZIO.when(result)(auditLog.createAuditLogEvent(buildDeleteEvent(apiCaller, name)))

    // remove role/perms in RBAC
    _ <- ZIO.foreachDiscard((appInstancePermission zip (grantedAppInstance zip cluster)).toList) {
           case (appInstancePermission, (grantedAppInstance, cluster)) =>
             for {
               // The result is discarded. The mapping runs here so that an unsupported combination
               // or a connector without a connect cluster surfaces as a typed error, rather than
               // as the defect deleteRbac would raise, and before any revocation.
               _       <- appInstancePermissionToRole(appInstancePermission)
               connect <- retrieveConnectId(appInstancePermission, cluster)
               _       <- deleteRbac(
                   apiCaller.organizationId,
                   appInstancePermission,
                   grantedAppInstance.application,
                   grantedAppInstance.name,
                   cluster.id,
                   connectId = connect
                 )
               // ACLs are removed only for granted instances that have a service account; ACL
               // service failures become defects.
               _       <- ZIO.foreach(grantedAppInstance.serviceAccount)(sa =>
                         aclService
                           .removeAcls(
                             apiCaller.organizationId,
                             cluster.id,
                             Set(appInstancePermission.resource),
                             sa,
                             appInstancePermission.permission
                           )
                           .orDie
                       )
             } yield ()
         }
  } yield result

  /**
   * Maps the permission to roles again and asks the platform service to remove them from the
   * granted instance, in the organization's realm, on the resource sealed with the cluster and
   * optional connect id. orDie turns every failure, including unsupported role mappings, into a
   * defect, so the declared error channel never carries a value.
   */
  override private[selfserve] def deleteRbac(
    organizationId: OrganizationId,
    permission: ApplicationInstancePermission,
    grantedApplication: String,
    grantedApplicationInstance: String,
    clusterId: ClusterId,
    connectId: Option[KafkaConnectId]
  ): IO[Error, Unit] = {
    for {
      roles <- appInstancePermissionToRole(permission)
      _     <- permissions.removeApplicationInstanceRoles(
                 Realm.fromOrganizationId(organizationId),
                 grantedApplication,
                 grantedApplicationInstance,
                 permission.resource.toSealedResource(clusterId, connectId),
                 roles
               )
    } yield ()
  }.orDie

  /**
   * Fails with NotAllowed unless the caller holds the given platform permission on the governance
   * resource for this instance and its application. The check needs PlatformPermissionService,
   * which is supplied here from the constructor, and errors from the check become defects; unit
   * discards the Option that unlessZIO returns.
   */
  private def failUnlessUserHasPermissionOnGovernanceEnv(
    apiCaller: ApiCaller,
    platformPermission: PlatformPermission,
    applicationInstance: ApplicationInstance
  ): IO[Error.NotAllowed, Unit] = {
    ZIO.fail(ApplicationInstancePermissionService.Error.NotAllowed(platformPermission, applicationInstance.name)).unlessZIO(
      Check
        .that(apiCaller)
        .hasPermission(platformPermission)
        .onResource(
          io.alrelin.core.service.platform.Resource.GovernanceApplicationInstance(applicationInstance.name, applicationInstance.application)
        )
        .hasAllPermissions
        .orDie
    ).provideEnvironment(ZEnvironment(permissions))
  }.unit

  /**
   * Validation order decides which error a caller sees: instance lookups, missing connect cluster,
   * cluster mismatch, cluster lookup, connect id, ownership, and then the governance check inside
   * the audited block. Every step before the repository create only reads.
   */
  override def upsert(apiCaller: ApiCaller, permission: ApplicationInstancePermission): IO[Error, UpsertResult] = for {
    appInstance        <- appInstanceRepository
                            .findByName(apiCaller.organizationId, permission.appInstance)
                            .someOrFail(Error.ApplicationInstanceNotFound(permission.appInstance))
    grantedAppInstance <- appInstanceRepository
                            .findByName(apiCaller.organizationId, permission.grantedTo)
                            .someOrFail(Error.ApplicationInstanceNotFound(permission.grantedTo))
    _ <- ZIO.when(permission.resource.`type` == ResourceType.Connector && permission.resource.connectCluster.isEmpty) {
           ZIO.fail(Error.KafkaConnectNotSetForResource(permission.name))
         }
    // Both instances must share a cluster because the roles and ACLs are applied, on the owning
    // instance's cluster, to the granted instance.
    _                  <- ZIO.when(appInstance.cluster != grantedAppInstance.cluster) {
                            ZIO.fail(
                              Error.CannotCreatePermissionOnDifferentClusters(
                                appInstance1 = appInstance.name,
                                cluster1 = appInstance.cluster,
                                appInstance2 = grantedAppInstance.name,
                                cluster2 = grantedAppInstance.cluster
                              )
                            )
                          }
    cluster            <- kafkaClusterRepository
                            .findByClusterSlug(apiCaller.organizationId, appInstance.cluster)
                            .someOrFail(Error.ClusterNotFound(appInstance.cluster))
    connectId          <- retrieveConnectId(permission, cluster)

    _ <- ZIO.when(!isOwnerOfResource(appInstance, permission))(
           ZIO.fail(
             Error
               .ApplicationInstanceDontOwnResource(
                 appInstance = permission.appInstance,
                 resource = permission.resource.name
               )
           )
         )
    // logUpsert receives no previous value and the new permission. Because the governance check
    // runs inside it, after the validations above, a caller without GovernanceEnvPermissionEdit
    // still sees validation errors first.
    result <- AuditLogEventRepository.logUpsert(auditLogRepository)(apiCaller, permission.name, None, Some(permission)) {
                for {
                  _      <- failUnlessUserHasPermissionOnGovernanceEnv(apiCaller, PlatformPermission.GovernanceEnvPermissionEdit, appInstance)
                  // The Boolean from create becomes the result: true maps to Created and false to
                  // NotChanged. A repository error is reported as
                  // ApplicationInstancePermissionCantBeModified, carrying the name taken from that
                  // error.
                  result <- appInstancePermissionRepository
                              .create(apiCaller.organizationId, permission.toRequest(cluster.id, apiCaller.organizationId))
                              .mapError(err =>
                                Error.ApplicationInstancePermissionCantBeModified(err.appInstancePermissionName)
                              )
                              .map(x => if (x) UpsertResult.Created else UpsertResult.NotChanged)
                } yield result
              }

    // Update auditlog
    _ <- ZIO.whenCase(result) { case UpsertResult.Created =>
           auditLog.createAuditLogEvent(buildCreatedEvent(apiCaller, permission))
         }

    // The grant uses the cluster id and connect id resolved before storage, so no further lookups
    // happen after the write.
    _   <- ZIO.whenCase(result) { case UpsertResult.Created =>
             applyPermissions(
               organizationId = apiCaller.organizationId,
               grantedAppInstance = grantedAppInstance,
               permission = permission,
               clusterId = cluster.id,
               connectId = connectId
             )
           }
  } yield result

  /**
   * Grants the RBAC roles first, then ACLs for the granted instance's service account if it has
   * one. ACL failures become defects, while role mapping errors keep their type.
   */
  private def applyPermissions(
    organizationId: OrganizationId,
    grantedAppInstance: ApplicationInstance,
    permission: ApplicationInstancePermission,
    clusterId: ClusterId,
    connectId: Option[KafkaConnectId]
  ) =
    applyPermissionsToRbac(
      organizationId,
      grantedAppInstance,
      permission,
      clusterId,
      connectId = connectId
    ) *> ZIO
      .foreach(grantedAppInstance.serviceAccount)(sa =>
        aclService
          .addAcls(
            organizationId,
            clusterId,
            Set(permission.resource),
            sa,
            permission.permission
          )
      )
      .orDie

  /**
   * Adds the mapped roles to the granted instance, in the organization's realm, on the sealed
   * resource; a platform service failure becomes a defect.
   */
  private def applyPermissionsToRbac(
    organizationId: OrganizationId,
    grantedAppInstance: ApplicationInstance,
    permission: ApplicationInstancePermission,
    clusterId: ClusterId,
    connectId: Option[KafkaConnectId]
  ): IO[Error, Unit] = for {
    roles <- appInstancePermissionToRole(permission)
    _     <- permissions
               .addApplicationInstanceRoles(
                 Realm.fromOrganizationId(organizationId),
                 grantedAppInstance.application,
                 grantedAppInstance.name,
                 permission.resource.toSealedResource(clusterId, connectId),
                 roles
               )
               .orDie
  } yield ()

  /**
   * Checks without writing, in a different order from upsert: the governance check comes before
   * the granted instance lookup. It also skips the connect cluster check, the cluster lookup and
   * the connect id resolution. The result is NotChanged whenever a permission with the same name
   * exists, without comparing specs, and Created otherwise.
   */
  override def dryUpsert(apiCaller: ApiCaller, permission: ApplicationInstancePermission): IO[Error, UpsertResult] = {
    for {
      appInstance           <- appInstanceRepository.findByName(apiCaller.organizationId, permission.appInstance)
                                 .someOrFail(Error.ApplicationInstanceNotFound(permission.appInstance))
      _                     <- failUnlessUserHasPermissionOnGovernanceEnv(apiCaller, PlatformPermission.GovernanceEnvPermissionEdit, appInstance)
      grantedAppInstance    <- appInstanceRepository.findByName(apiCaller.organizationId, permission.grantedTo)
                                 .someOrFail(Error.ApplicationInstanceNotFound(permission.grantedTo))
      _                     <- ZIO.when(appInstance.cluster != grantedAppInstance.cluster) {
                                 ZIO.fail(
                                   Error.CannotCreatePermissionOnDifferentClusters(
                                     appInstance1 = appInstance.name,
                                     cluster1 = appInstance.cluster,
                                     appInstance2 = grantedAppInstance.name,
                                     cluster2 = grantedAppInstance.cluster
                                   )
                                 )
                               }
      _                     <- ZIO.when(!isOwnerOfResource(appInstance, permission))(
                                 ZIO.fail(
                                   Error.ApplicationInstanceDontOwnResource(
                                     appInstance = permission.appInstance,
                                     resource = permission.resource.name
                                   )
                                 )
                               )
      result                <- appInstancePermissionRepository
                                 .findByName(apiCaller.organizationId, permission.name)
                                 .map {
                                   case Some(_) => UpsertResult.NotChanged
                                   case None    => UpsertResult.Created
                                 }
    } yield result
  }

  /**
   * Rebuilds RBAC grants for the default organization only, from stored permissions; ACLs are not touched.
   * Clusters and instances are indexed once, by slug and by name.
   */
  override def recreateRbac(): UIO[Unit] = for {
    perms                <- appInstancePermissionRepository.list(OrganizationId.defaultOrg)
    // Keyed by cluster slug because instances reference their cluster by slug; if slugs repeat,
    // toMap keeps the last cluster.
    clusterSlugToCluster <- kafkaClusterRepository
                              .listClusters(KafkaClusterRepository.ListClustersFilter(Some(OrganizationId.defaultOrg), None))
                              .map(_.map(c => c.clusterSlug -> c).toMap)
    appInstances         <- appInstanceRepository.list(OrganizationId.defaultOrg, None).map(ais => ais.map(ai => ai.name -> ai).toMap)
    _                    <- ZIO.foreachDiscard(perms) { perm =>
                              val appInstance        = appInstances
                                .get(perm.appInstance) match {
                                case Some(ai) =>
                                  ai
                                case None     =>
                                  throw new ShouldNeverHappenError(
                                    s"App instance not found for name ${perm.appInstance} while recreating RBAC for perm ${perm.name}"
                                  )
                              }
                              val grantedAppInstance = appInstances
                                .get(perm.grantedTo) match {
                                case Some(ai) =>
                                  ai
                                case None     =>
                                  throw new ShouldNeverHappenError(
                                    s"Granted app instance not found for name ${perm.grantedTo} while recreating RBAC for perm ${perm.name}"
                                  )
                              }
                              val cluster            = clusterSlugToCluster
                                .get(appInstance.cluster) match {
                                case Some(cluster) =>
                                  cluster
                                case None          =>
                                  throw new ShouldNeverHappenError(
                                    s"Cluster not found for technical id ${appInstance.cluster} while recreating RBAC for perm ${perm.name}"
                                  )
                              }
                              for {
                                // Assume the default organization
                                connectId <- retrieveConnectId(perm, cluster).orDie
                                _         <- applyPermissionsToRbac(
                                    OrganizationId.defaultOrg,
                                    grantedAppInstance,
                                    perm,
                                    cluster.id,
                                    connectId = connectId
                                  ).orDie
                              } yield ()
                            }

  } yield ()

}
