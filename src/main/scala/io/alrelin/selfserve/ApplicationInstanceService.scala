/*
 * Manages self-serve application instances: it validates their declared resources, checks that the
 * target cluster and application exist, and checks that no resource collides with one owned by
 * another instance. It then persists the instance and reconciles platform RBAC ownership and Kafka
 * ACLs for the instance's service account. An upsert runs in this order: validate, precheck,
 * compute a diff plan against the stored instance, save inside an audit-logged effect, emit an
 * audit event, then apply the plan. The plan is computed before the save because the diff needs
 * the previous state. A delete removes the record, then removes RBAC entries and write ACLs. A dry
 * upsert runs the checks only. `recreateRbac` replays plans for the default organization with no
 * previous state.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.ApplicationInstanceRepository.{ApplicationInstanceHasGroup, ApplicationInstanceHasPermission, ApplicationInstanceNameConflict, PolicyReferenceUnknown, ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance}
import io.alrelin.admin.repository.KafkaClusterRepository.ListClustersFilter
import io.alrelin.admin.repository.{ApplicationInstanceRepository, ApplicationRepository, AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.{CreateEvent, EventType, ResourceId, Service}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{ApplicationInstance, OwnershipMode, Resource, ResourcePatternType, ResourcePermission, ResourceType}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.core.service.platform.PlatformPermissionService.GovernanceAppInstanceName
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.errors.ConsoleErrorKind
import io.alrelin.errors.ConsoleError
import io.alrelin.core.domain.cluster.EncryptedKafkaCluster
import zio.{IO, UIO, ZIO, ZLayer}

/**
 * Companion holding the dependency layer, the diff plan passed between plan generation and
 * permission application, and the error types the service can fail with.
 */
object ApplicationInstanceService:
  /**
   * Builds the live service by pulling each repository and service from the environment; it cannot
   * fail, hence `Nothing` in the error slot.
   */
  val live: ZLayer[
    KafkaClusterRepository with ApplicationRepository with ApplicationInstanceRepository with KafkaClusterRepository
      with PlatformPermissionService with AuditLogService with AuditLogEventRepository with AclService,
    Nothing,
    ApplicationInstanceServiceLive
  ] =
    ZLayer.scoped:
      for
        appRepository           <- ZIO.service[ApplicationRepository]
        appInstanceRepository   <- ZIO.service[ApplicationInstanceRepository]
        clusters                <- ZIO.service[KafkaClusterRepository]
        permissions             <- ZIO.service[PlatformPermissionService]
        auditLogs               <- ZIO.service[AuditLogService]
        auditLogRepository      <- ZIO.service[AuditLogEventRepository]
        aclService              <- ZIO.service[AclService]
      yield ApplicationInstanceServiceLive(
        appRepository,
        appInstanceRepository,
        clusters,
        permissions,
        auditLogs,
        auditLogRepository,
        aclService
      )

  /**
   * Result of diffing an instance against its stored version. `resourcesToDelete` is in domain
   * form and drives ACL removal. The two RBAC sets are the sealed form of removed and added
   * resources. `limitedOwnershipResourcesToCreate` is the subset of added resources whose
   * ownership mode is LIMITED.
   */
  case class PermissionApplyPlan(
                                  resourcesToDelete: Set[Resource],
                                  rbacResourcesToCreate: Set[io.alrelin.core.service.platform.Resource.SealedResource],
                                  rbacResourcesToDelete: Set[io.alrelin.core.service.platform.Resource.SealedResource],
                                  limitedOwnershipResourcesToCreate: Set[io.alrelin.core.service.platform.Resource.SealedResource]
                                )

  /**
   * Root of the service's failures; each subclass fixes the console error kind, title and message,
   * so callers map errors by type only.
   */
  sealed abstract class Error(
      consoleErrorKind: ConsoleErrorKind,
      title: String,
      message: String
  ) extends ConsoleError(consoleErrorKind, title, message)

  object Error:
    /**
     * Message lists each resource type with its colliding pairs. For example, one topic pair gives
     * `Collision on resources <entryName>: a and ab`.
     */
    final case class CollisionOnResource(resources: Map[ResourceType, List[(Resource, Resource)]])
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = s"Collision on resource",
          message = s"Collision on resources ${resources.map { case (resourceType, resources) =>
              s"${resourceType.entryName}: ${resources.map { case (r1, r2) => s"${r1.name} and ${r2.name}" }.mkString(", ")}"
            }.mkString(", ")}"
        )

    final case class ApplicationInstanceNameConflict(name: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Application instance name conflict",
          message = s"Application instance with name $name already exists"
        )

    /**
     * Raised by `validateResources` when a name ends with `*`. The message suggests the name
     * without its last character, used with PREFIXED. For example, `orders*` suggests `orders`.
     */
    final case class MalformedResourceName(name: String)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Resource name ends with a wildcard",
          message = s"resource name '$name' is not allowed. Use name '${name.dropRight(1)}' with patternType PREFIXED instead"
        )

    /**
     * Produced in `delete` from the repository error of the same name, which blocks removal while
     * grants exist.
     */
    final case class ApplicationInstanceHasPermission(name: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Can't delete app instance",
          message = s"Cannot delete application instance '$name' because it has access permissions granted to it, or by it"
        )

    /**
     * Produced in `delete` from the repository error of the same name when groups still reference
     * the instance.
     */
    final case class ApplicationInstanceHasGroup(name: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Can't delete app instance",
          message = s"Cannot delete application instance '$name' because it has application groups associated with it"
        )

    final case class ApplicationNotFound(applicationName: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.NotFound,
          title = "Application not found",
          message = s"Can't find $applicationName"
        )

    /**
     * Raised during precheck when the requested cluster slug has no cluster in the caller's
     * organization.
     */
    final case class ClusterNotFound(clusterSlug: ClusterSlug)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.NotFound,
          title = "Cluster not found",
          message = s"Can't find cluster $clusterSlug"
        )

    /**
     * Raised when a connector names a Kafka Connect slug that is absent from the cluster's
     * `kafkaConnects`.
     */
    final case class KafkaConnectClusterNotFound(connectCluster: KafkaConnectSlug)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.NotFound,
          title = "Kafka Connect Cluster not found",
          message = s"Can't find Kafka Connect $connectCluster"
        )
    /**
     * Raised when a connector resource carries no `connectCluster` at all.
     */
    final case class KafkaConnectClusterShouldNotBeEmpty() extends Error(
      consoleErrorKind = ConsoleErrorKind.BadRequest,
      title = s"Kafka Connect Cluster (connectCluster) should not be empty",
      message = s"Kafka Connect Cluster (connectCluster) should not be empty for connector"
    )
    /**
     * Carries the slug the instance is already stored on, not the one requested.
     */
    final case class CantChangeCluster(clusterSlug: ClusterSlug)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Cannot change cluster",
          message = s"Can't change cluster $clusterSlug"
        )

    /**
     * Raised when a requested resource overlaps one owned by another instance on the same cluster;
     * the type, name and owner are all placed in the title.
     */
    final case class ResourceOwnedByOther(resourceType: ResourceType, name: String, ownedBy: String)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = s"$resourceType $name is already owned by $ownedBy",
          message = ""
        )

    final case class ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(serviceAccount: String, appInstance: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Service account already linked",
          message = s"Service account $serviceAccount already linked to another app instance $appInstance"
        )

    /**
     * The unknown references travel only in the field; the message does not list them.
     */
    final case class PolicyReferenceUnknown(policiesRefs: Set[ResourceName])
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          title = "Policy reference unknown",
          message = "Can't find reference to a policy."
        )

    /**
     * Forbidden failure naming the missing platform permission and the application it was checked
     * against.
     */
    final case class NotAllowed(missingPermission: PlatformPermission, onApp: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.Forbidden,
          title = "Forbidden",
          message = s"Missing $missingPermission on app $onApp"
        )

/**
 * Contract used by callers; every operation is scoped to the caller's organization.
 */
trait ApplicationInstanceService:

  def findByName(
      apiCaller: ApiCaller,
      name: ResourceName
  ): IO[ApplicationInstanceService.Error.NotAllowed, Option[ApplicationInstance]]

  /**
   * Lists instances of the caller's organization, optionally restricted to one application.
   */
  def list(apiCaller: ApiCaller, forApplication: Option[ResourceName] = None): UIO[List[ApplicationInstance]]

  /**
   * Returns the repository's Boolean outcome. A delete audit event is emitted only when it is
   * true.
   */
  def delete(apiCaller: ApiCaller, name: ResourceName): IO[ApplicationInstanceService.Error, Boolean]

  def upsert(
      apiCaller: ApiCaller,
      appInstance: ApplicationInstance
  ): IO[ApplicationInstanceService.Error, UpsertResult]

  /**
   * Runs the same validation and prechecks as `upsert` and reports what would happen, without
   * writing anything.
   */
  def dryUpsert(
      apiCaller: ApiCaller,
      appInstance: ApplicationInstance
  ): IO[ApplicationInstanceService.Error, UpsertResult]

  /**
   * Rebuilds RBAC ownership and ACLs from stored instances.
   */
  def recreateRbac(): UIO[Unit]

  /**
   * Package-private so other self-serve code can drop an instance's RBAC entries without going
   * through `delete`.
   */
  private[selfserve] def deleteOnRbac(organizationId: OrganizationId, appInstance: ApplicationInstance): UIO[Unit]

import ApplicationInstanceService.{Error, PermissionApplyPlan}

/**
 * Live implementation. It holds no mutable state; all state lives in the injected repositories and
 * services.
 */
class ApplicationInstanceServiceLive(
    appRepository: ApplicationRepository,
    appInstanceRepository: ApplicationInstanceRepository,
    clusters: KafkaClusterRepository,
    permissions: PlatformPermissionService,
    auditLogs: AuditLogService,
    auditLogRepository: AuditLogEventRepository,
    aclService: AclService
) extends ApplicationInstanceService:
  /**
   * Source service stamped on every audit event built here.
   */
  private val admin = Service.AdminPortal

  /**
   * Delegates straight to the repository using the caller's organization.
   */
  override def findByName(apiCaller: ApiCaller, name: ResourceName): IO[Error.NotAllowed, Option[ApplicationInstance]] =
    appInstanceRepository.findByName(apiCaller.organizationId, name)

  override def list(apiCaller: ApiCaller, forApplication: Option[ResourceName] = None): UIO[List[ApplicationInstance]] =
    appInstanceRepository.list(apiCaller.organizationId, forApplication)

  /**
   * Looks the instance up first, so the permission check and cleanup can use its application,
   * cluster, resources and service account.
   */
  override def delete(apiCaller: ApiCaller, name: ResourceName): IO[Error, Boolean] =
    for
      // May be None; the delete still goes to the repository in that case, and the permission
      // check then passes trivially.
      appInstance <- appInstanceRepository.findByName(apiCaller.organizationId, name)
      // Wraps the whole delete so the audit log repository records it along with the caller and
      // name.
      result <- AuditLogEventRepository.logDelete[Any, Error, Boolean, ApplicationInstance](
        auditLogRepository,
        apiCaller,
        name,
        effect =
          checkPermissionOnApplicationInstance(apiCaller, appInstance, PlatformPermission.GovernanceApplicationsEdit) *>
            ZIO.foreach(appInstance)(a => clusters.findByClusterSlug(apiCaller.organizationId, a.cluster)).map(_.flatten).flatMap { cluster =>
              // The inner `ZIO.foreach` over an Option yields `Option[Option[cluster]]`; `flatten`
              // gives a cluster only when both the instance and its cluster were found.
              appInstanceRepository
                .delete(apiCaller.organizationId, name)
                .mapError {
                  // Maps repository refusal reasons onto this service's error types of the same
                  // meaning.
                  case ApplicationInstanceHasPermission(n) => Error.ApplicationInstanceHasPermission(n)
                  case ApplicationInstanceHasGroup(n)      => Error.ApplicationInstanceHasGroup(n)
                }
                .flatMap { result =>
                  // `zip` pairs instance and cluster, so RBAC and ACL cleanup runs only when both
                  // exist. It follows the repository delete, so a refused delete leaves
                  // permissions untouched.
                  ZIO
                    .foreachDiscard(appInstance.zip(cluster).toList) { case (appInstance, cluster) =>
                      // RBAC is removed before ACLs. Failures in either become defects through
                      // `orDie`, not typed errors.
                      deleteOnRbac(apiCaller.organizationId, appInstance) *>
                        ZIO.foreach(appInstance.serviceAccount) { sa =>
                          aclService
                            .removeAcls(
                              apiCaller.organizationId,
                              cluster.id,
                              appInstance.resources.map(_.toResource),
                              sa,
                              ResourcePermission.Write
                            )
                            .orDie
                        }
                    }
                    .map(_ => result)
                }
            }
      )
      // A false result, such as deleting a name that did not exist, produces no audit event.
      _ <- ZIO.when(result)(auditLogs.createAuditLogEvent(buildDeletedAuditLogEvent(apiCaller, name)))
    yield result

  /**
   * Removes the instance from the organization's realm in platform permissions; any failure is
   * escalated to a defect.
   */
  override private[selfserve] def deleteOnRbac(organizationId: OrganizationId, appInstance: ApplicationInstance): UIO[Unit] =
    permissions
      .deleteApplicationInstance(
        Realm.fromOrganizationId(organizationId),
        appInstance.application,
        appInstance.name
      )
      .orDie

  /**
   * Checks run in order and stop at the first failure: the cluster exists, the application exists,
   * a stored instance is not being moved to another cluster, and no resource collides with another
   * owner. The cluster and any previous instance are returned for planning.
   */
  private def precheckAndGetClusterAndPreviousAppIfAny(
      organizationId: OrganizationId,
      appInstance: ApplicationInstance
  ): ZIO[Any, Error, (EncryptedKafkaCluster, Option[ApplicationInstance])] = for
    cluster <- clusters
      .findByClusterSlug(organizationId, appInstance.cluster)
      .someOrFail(Error.ClusterNotFound(appInstance.cluster))
    _ <- appRepository
      .findByName(organizationId, appInstance.application)
      .someOrFail(Error.ApplicationNotFound(appInstance.application))
    // `tap` runs the cluster check while still passing the Option of the previous instance through
    // unchanged.
    previousApp <- appInstanceRepository
      .findByName(organizationId, appInstance.name)
      .tap {
        // `ZIO.when` yields an Option, so `.unit` discards it to match the None branch.
        case Some(previousAppInstance) => checkCluster(previousAppInstance, cluster.clusterSlug).unit
        case None                      => ZIO.unit
      }
    // Runs against the cluster id resolved above, so only resources on the same cluster are
    // compared.
    _ <- checkResourceOfClusterNotOwnByApp(organizationId, cluster.id, appInstance)
  yield (cluster, previousApp)

  /**
   * Validation and prechecks run before the permission check, so an unauthorized caller can still
   * receive validation errors.
   */
  override def upsert(
      apiCaller: ApiCaller,
      appInstance: ApplicationInstance
  ): IO[Error, UpsertResult] = for
    // Pure checks on the request run first, before any repository lookup.
    _                         <- validateResources(appInstance.resources.map(_.toResource))
    (cluster, previous)       <- precheckAndGetClusterAndPreviousAppIfAny(apiCaller.organizationId, appInstance)
    // Planned before the save because the diff needs the stored previous resources; after the save
    // they would be overwritten.
    plan                      <- generatePlan(cluster, appInstance, previous)
    // The audit log receives both the previous and the new instance for the change record.
    result                    <-
      AuditLogEventRepository.logUpsert[Any, Error, UpsertResult, ApplicationInstance](
        auditLogRepository,
        apiCaller,
        appInstance.name,
        previous,
        Some(appInstance),
        failUnlessApiCallerHasPermissionOnApp(
          apiCaller,
          PlatformPermission.GovernanceApplicationsEdit,
          appInstance.application
        ) *>
          appInstanceRepository
            .upsert(apiCaller.organizationId, appInstance.toRequest(cluster.id))
            .mapError {
              // Translates repository conflicts into the service's own error types, one for one.
              case ApplicationInstanceNameConflict(name)                                          => Error.ApplicationInstanceNameConflict(name)
              case ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(serviceAccount, ai)   =>
                Error.ServiceAccountIsAlreadyLinkedToAnotherApplicationInstance(serviceAccount, ai)
              case PolicyReferenceUnknown(policiesRefs)                                           => Error.PolicyReferenceUnknown(policiesRefs)
            }
      )
    // Only Created and Updated emit an event; any other result, such as NotChanged, emits nothing.
    _                         <- result match
      case UpsertResult.Created => auditLogs.createAuditLogEvent(buildCreatedAuditLogEvent(apiCaller, appInstance))
      case UpsertResult.Updated => auditLogs.createAuditLogEvent(buildUpdatedAuditLogEvent(apiCaller, appInstance.name))
      case _                    => ZIO.unit
    // Runs even when nothing changed. The diff sets are then empty, but `addAcls` still re-adds
    // all current resources. Failures become defects after the record is already saved.
    _                         <- applyPermission(apiCaller.organizationId, appInstance, cluster, plan).orDie
  yield result

  /**
   * Only connectors need a Kafka Connect id. For example, a connector with slug `c1` present in
   * `cluster.kafkaConnects` yields `Some(id)`; an absent slug fails as not found, and a missing
   * slug fails as should-not-be-empty.
   */
  private def retrieveConnectId(resource: Resource, cluster: EncryptedKafkaCluster): IO[Error, Option[KafkaConnectId.Type]] =
    resource.`type` match
      case ResourceType.Connector =>
        // `foreach` over the Option yields None when no slug is set, which the outer `someOrFail`
        // turns into an error.
        ZIO.foreach(resource.connectCluster) { connectCluster =>
          ZIO
            .succeed(cluster.kafkaConnects.find(_.slug == connectCluster).map(_.id))
            .someOrFail(Error.KafkaConnectClusterNotFound(connectCluster))
        }.someOrFail(Error.KafkaConnectClusterShouldNotBeEmpty())
          .map(Some(_))
      // Non-connector types carry no Connect id.
      case _             => ZIO.succeed(None)

  /**
   * Converts a domain resource to the platform's sealed form, attaching the cluster id and any
   * Connect id.
   */
  private def toSealedResource(resource: Resource, cluster: EncryptedKafkaCluster): IO[Error, io.alrelin.core.service.platform.Resource.SealedResource] = for
    connectId <- retrieveConnectId(resource, cluster)
  yield resource.toSealedResource(cluster.id, connectId)

  /**
   * Uses set differences between current and previous resources. For example, previous {A, B} and
   * new {B, C} give create {C} and delete {A}. With no previous instance, everything is created.
   */
  private def generatePlan(cluster: EncryptedKafkaCluster, appInstance: ApplicationInstance, previous: Option[ApplicationInstance]) = {
    val previousResources     = previous.map(_.resources.toSet).getOrElse(Set.empty)
    val resourcesToCreate     = appInstance.resources.diff(previousResources)
    val resourcesToDelete     = previousResources.diff(appInstance.resources).map(_.toResource)
    for
      rbacResourcesToDelete <- ZIO.foreach(resourcesToDelete)(toSealedResource(_, cluster))
      // Pairs each sealed resource with a flag that is true only when the ownership mode is
      // `Some(LIMITED)`; None or any other mode gives false.
      withMode <- ZIO.foreach(resourcesToCreate)(r => toSealedResource(r.toResource, cluster).map((_, r.ownershipMode.exists(_ == OwnershipMode.LIMITED))))
    yield PermissionApplyPlan(
      resourcesToDelete,
      withMode.map(_._1),
      rbacResourcesToDelete,
      withMode.filter(_._2).map(_._1)
    )
  }

  /**
   * Applies a plan in a fixed order: removals first (RBAC ownership, then ACLs), then additions
   * (RBAC ownership, then ACLs). A resource removed and re-added in one plan therefore ends up
   * present.
   */
  private def applyPermission(organizationId: OrganizationId, appInstance: ApplicationInstance, cluster: EncryptedKafkaCluster, plan: PermissionApplyPlan) =
    val governanceAppInstanceName = GovernanceAppInstanceName(appInstance.name)
    val realm                     = Realm.fromOrganizationId(organizationId)
    for
      // Ownership entries are keyed by the instance name under the instance's application.
      _ <- permissions.removeApplicationOwnershipOnResources(
        realm,
        appInstance.application,
        Map(governanceAppInstanceName -> plan.rbacResourcesToDelete.toList)
      )
      // ACLs are removed only when the instance has a service account.
      _ <- ZIO.foreach(appInstance.serviceAccount)(sa =>
        aclService.removeAcls(
          organizationId,
          cluster.id,
          plan.resourcesToDelete,
          sa,
          ResourcePermission.Write
        )
      ).orDie
      // The LIMITED subset is passed alongside the full creation list, not in place of it.
      _ <- permissions.addApplicationOwnershipOnResources(
        realm,
        appInstance.application,
        Map(governanceAppInstanceName -> plan.rbacResourcesToCreate.toList),
        plan.limitedOwnershipResourcesToCreate,
      )
      // Re-adds Write ACLs for every current resource, not only new ones, so existing grants are
      // reasserted on each apply.
      _ <- ZIO.foreach(appInstance.serviceAccount)(sa =>
        aclService.addAcls(
          organizationId,
          cluster.id,
          appInstance.resources.map(_.toResource),
          sa,
          ResourcePermission.Write
        )
      ).orDie
    yield ()

  /**
   * Unlike `upsert`, the permission check runs before the prechecks here.
   */
  override def dryUpsert(
      apiCaller: ApiCaller,
      appInstance: ApplicationInstance
  ): IO[Error, UpsertResult] =
    for
      _        <- validateResources(appInstance.resources.map(_.toResource))
      _        <- failUnlessApiCallerHasPermissionOnApp(
        apiCaller,
        PlatformPermission.GovernanceApplicationsEdit,
        appInstance.application
      )
      // Compares the whole requested instance with the stored one. Any field difference counts as
      // Updated; otherwise the result is NotChanged.
      result   <- precheckAndGetClusterAndPreviousAppIfAny(apiCaller.organizationId, appInstance).map { case (_, previousApp) =>
        previousApp match
          case None     => UpsertResult.Created
          case Some(ai) => if appInstance != ai then UpsertResult.Updated else UpsertResult.NotChanged
      }
    yield result

  /**
   * Created event keyed by instance name, attributed to the caller's organization and audit email.
   */
  private def buildCreatedAuditLogEvent(apiCaller: ApiCaller, instance: ApplicationInstance) =
    CreateEvent(
      EventType.SelfServe.ApplicationInstance.Created,
      "Application Instance created",
      admin,
      apiCaller.organizationId,
      apiCaller.auditLogEmail,
      ResourceId.SelfServe.ApplicationInstance(instance.name),
      Nil,
      None
    )

  /**
   * Deleted event, emitted by `delete` only when the repository reported a removal.
   */
  private def buildDeletedAuditLogEvent(apiCaller: ApiCaller, applicationInstanceName: ResourceName) =
    CreateEvent(
      EventType.SelfServe.ApplicationInstance.Deleted,
      "Application Instance deleted",
      admin,
      apiCaller.organizationId,
      apiCaller.auditLogEmail,
      ResourceId.SelfServe.ApplicationInstance(applicationInstanceName),
      Nil,
      None
    )

  /**
   * Updated event keyed by name only, unlike the created event, which is built from the whole
   * instance.
   */
  private def buildUpdatedAuditLogEvent(apiCaller: ApiCaller, applicationInstanceName: ResourceName) =
    CreateEvent(
      EventType.SelfServe.ApplicationInstance.Updated,
      "Application Instance updated",
      admin,
      apiCaller.organizationId,
      apiCaller.auditLogEmail,
      ResourceId.SelfServe.ApplicationInstance(applicationInstanceName),
      Nil,
      None
    )

  /**
   * Two resources are related if they are equal, or if one is a PREFIXED parent of the other with
   * the same type and Connect cluster. For example, prefixed `orders` and literal `orders.eu` of
   * the same type are related; two literals `a` and `ab` are not.
   */
  private def isRelated(resource: Resource, other: Resource): Boolean =
    // The name prefix test alone is not enough; the parent must also be PREFIXED.
    def isParent(parent: Resource, child: Resource) =
      child.name.startsWith(parent.name) &&
        parent.patternType == ResourcePatternType.Prefixed &&
        child.`type` == parent.`type` &&
        child.connectCluster == parent.connectCluster

    isParent(resource, other) || isParent(other, resource) || resource == other

  /**
   * Fails when a stored instance is on a different cluster than requested.
   */
  private def checkCluster(instance: ApplicationInstance, clusterSlug: ClusterSlug) =
    ZIO.when(instance.cluster != clusterSlug) {
      ZIO.fail(Error.CantChangeCluster(instance.cluster))
    }

  private def checkCollisionOnResource(
      resources: Set[Resource]
  ): ZIO[Any, Error.CollisionOnResource, Unit] =
    // per resource type, pair each resource with an already seen related one
    val collisions = resources
      .groupBy(_.`type`)
      .view
      .mapValues { resources =>
        // The accumulator keeps the resources seen so far and the collision pairs found so far.
        resources.foldLeft((List.empty[Resource], List.empty[(Resource, Resource)])) { case ((acc, collision), resource) =>
          // Only the first related earlier resource is recorded for each resource. Which pair is
          // reported depends on set iteration order.
          acc.find(isRelated(_, resource)) match
            case Some(r) => (resource :: acc, (r, resource) :: collision)
            case None    => (resource :: acc, collision)
        }._2
      }
      .filter { case (_, collision) => collision.nonEmpty }
      .toMap
    // Fails with every collision found across all resource types at once.
    ZIO.when(collisions.nonEmpty) {
      ZIO.fail(Error.CollisionOnResource(collisions))
    }.unit

  /**
   * Wildcard names are checked one by one and the first failure stops the run; the collision check
   * runs only if all names pass.
   */
  private def validateResources(resources: Set[Resource]): ZIO[Any, Error, Unit] =
    ZIO.foreach(resources) { resource =>
      ZIO.when(resource.name.endsWith("*")) {
        ZIO.fail(Error.MalformedResourceName(resource.name))
      }
    } *> checkCollisionOnResource(resources)

  /**
   * Fails on the first requested resource related to one held by another owner on the cluster. The
   * repository returns owner and resource pairs, and only one conflict is reported.
   */
  private def checkResourceOfClusterNotOwnByApp(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      instance: ApplicationInstance
  ): ZIO[Any, Error.ResourceOwnedByOther, Unit] =
    appInstanceRepository
      .findResourceOfClusterNotOwnByApp(organizationId, clusterId, instance.name)
      .map { resources =>
        instance.resources
          .flatMap(r =>
            resources
              .find { case (_, other) => isRelated(r.toResource, other) }
              .map { case (otherOwner, _) => otherOwner -> r }
          )
          .headOption
      }
      .flatMap {
        // The error names the requesting resource and the other owner, not the other owner's
        // resource.
        case Some((otherOwner, r)) =>
          ZIO.fail[Error.ResourceOwnedByOther](
            Error.ResourceOwnedByOther(r.`type`, r.toResource.resourceName, otherOwner)
          )
        case None                  => ZIO.unit
      }

  /**
   * Delegates to the shared permission helper, supplying this service's permission service as its
   * environment and `NotAllowed` as the failure.
   */
  private def failUnlessApiCallerHasPermissionOnApp(
      apiCaller: ApiCaller,
      platformPermission: PlatformPermission,
      applicationName: ResourceName
  ): IO[Error.NotAllowed, Unit] =
    ApplicationPermissionUtils
      .failUnlessApiCallerHasPermissionOnApp(
        apiCaller,
        platformPermission,
        applicationName
      )(Error.NotAllowed(platformPermission, applicationName))
      .provideEnvironment(zio.ZEnvironment(permissions))

  /**
   * Used by delete, where the instance may be absent.
   */
  private def checkPermissionOnApplicationInstance(
      apiCaller: ApiCaller,
      appInstance: Option[ApplicationInstance],
      platformPermission: PlatformPermission
  ): IO[Error.NotAllowed, Unit] =
    appInstance match
      // No instance means no application to check against, so the check passes.
      case None    => ZIO.unit
      case Some(a) => failUnlessApiCallerHasPermissionOnApp(apiCaller, platformPermission, a.application)

  // rebuilds RBAC ownership and ACLs of every application instance of the default organization
  override def recreateRbac(): UIO[Unit] =
    // Covers only the default organization.
    for
      appInstances             <- appInstanceRepository.list(OrganizationId.defaultOrg, None)
      // Indexes the clusters by slug so each instance resolves its cluster without a query.
      clusterSlugToCluster     <- clusters.listClusters(ListClustersFilter(Some(OrganizationId.defaultOrg), None)).map(_.map(c => (c.clusterSlug, c)).toMap)
      // Planning with no previous instance treats every resource as new, so nothing is removed and
      // all ownership and ACLs are added. A missing cluster or a failed apply becomes a defect and
      // stops the remaining instances.
      _                        <- ZIO.foreachDiscard(appInstances) { appInstance =>
        (for
          cluster <- ZIO.succeed(clusterSlugToCluster.get(appInstance.cluster))
            .someOrFail(ShouldNeverHappenError(s"Cluster not found for technical id, ${appInstance.cluster} while recreate rbac for ${appInstance.name}"))
          plan    <- generatePlan(cluster, appInstance, previous = None)
          _       <- applyPermission(OrganizationId.defaultOrg, appInstance, cluster, plan)
        yield ()).orDie
      }
    yield ()
