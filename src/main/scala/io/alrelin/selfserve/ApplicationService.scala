/*
 * Manages an organization's self-serve applications: lookup, listing, creation and update,
 * deletion, and rebuilding of ownership in the platform permission service. Each write follows the
 * same path: a permission check (plus a license check for new applications), the repository
 * change, then setting or removing the owner in the permission service and sending a CreateEvent
 * through AuditLogService. Around the core work sits a second audit wrapper from
 * AuditLogEventRepository (logUpsert or logDelete). Failures of the calls that change the
 * permission service are turned into defects, so error channels carry only this service's Error
 * cases. dryUpsert runs upsert's checks and only reports which UpsertResult a real write would
 * give.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.Group
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.domain.models.UpsertResult.Created
import io.alrelin.admin.domain.models.UpsertResult.NotChanged
import io.alrelin.admin.domain.models.UpsertResult.Updated
import io.alrelin.admin.repository.AuditLogEventRepository
import io.alrelin.admin.repository.AuditLogEventRepository.logDelete
import io.alrelin.admin.repository.AuditLogEventRepository.logUpsert
import io.alrelin.admin.repository.ApplicationRepository
import io.alrelin.admin.repository.GroupRepository
import io.alrelin.admin.service.PlatformLicenseService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.auditlog.domain.EventType
import io.alrelin.auditlog.domain.ResourceId
import io.alrelin.auditlog.domain.Service.AdminPortal
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.Application
import io.alrelin.core.domain.values.Email
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.Check
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.v3.domain
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind
import zio.IO
import zio.Ref
import zio.UIO
import zio.URIO
import zio.URLayer
import zio.ZIO
import zio.ZLayer

/**
 * deleteOnRbac is package-private, so other selfserve code can drop an application's permission
 * entry without going through a caller or any permission check.
 */
trait ApplicationService {
  def findByName(apiCaller: ApiCaller, name: ResourceName): IO[ApplicationService.Error.NotAllowed, Option[Application]]
  def list(apiCaller: ApiCaller): UIO[List[Application]]
  def delete(apiCaller: ApiCaller, name: ResourceName): IO[ApplicationService.Error, Boolean]
  def upsert(apiCaller: ApiCaller, application: Application): IO[ApplicationService.Error, UpsertResult]
  def dryUpsert(apiCaller: ApiCaller, application: Application): IO[ApplicationService.Error, UpsertResult]
  def recreateRbac(): UIO[Unit]
  private[selfserve] def deleteOnRbac(organizationId: OrganizationId, applicationName: ResourceName): UIO[Unit]
}

object ApplicationService {
  /**
   * Each case pairs a ConsoleErrorKind (NotFound, Forbidden or BadRequest) with a title and a
   * message built from its fields; for example MaxApplicationsReached(10) reads "Your license
   * allows you to create a maximum of 10 applications".
   */
  sealed abstract class Error(consoleErrorKind: ConsoleErrorKind, title: String, message: String) extends ConsoleError(consoleErrorKind, title, message)
  object Error {
    final case class GroupNotFound(slug: String)    extends Error(ConsoleErrorKind.NotFound, "Group not found", s"Group with id '$slug' not found")
    final case class NotAllowed(missingPermission: PlatformPermission, onApp: ResourceName)
        extends Error(ConsoleErrorKind.Forbidden, "Forbidden", s"Missing $missingPermission on app $onApp")
    final case class ApplicationHasInstance(name: ResourceName)
        extends Error(ConsoleErrorKind.BadRequest, "BadRequest", s"Cannot delete $name because it has instances")
    final case class MaxApplicationsReached(max: Int)
        extends Error(
          ConsoleErrorKind.Forbidden,
          "License limits reached",
          s"Your license allows you to create a maximum of $max applications"
        )
  }

  /**
   * Builds ApplicationServiceLive by reading its six dependencies from the environment; the scope
   * acquires nothing else.
   */
  val live: URLayer[
    ApplicationRepository & GroupRepository & PlatformPermissionService & AuditLogEventRepository & AuditLogService & PlatformLicenseService,
    ApplicationServiceLive
  ] =
    ZLayer.scoped {
      for {
        applicationRepository <- ZIO.service[ApplicationRepository]
        groupRepository       <- ZIO.service[GroupRepository]
        permissions           <- ZIO.service[PlatformPermissionService]
        auditLogs             <- ZIO.service[AuditLogService]
        auditLogsV3           <- ZIO.service[AuditLogEventRepository]
        licenseService        <- ZIO.service[PlatformLicenseService]
      } yield new ApplicationServiceLive(applicationRepository, groupRepository, permissions, auditLogs, auditLogsV3, licenseService)
    }
}

import ApplicationService.Error._
import ApplicationRepository.ApplicationHasInstance

class ApplicationServiceLive(
    applicationRepository: ApplicationRepository,
    groupRepository: GroupRepository,
    permissions: PlatformPermissionService,
    auditLogs: AuditLogService,
    auditLogsV3: AuditLogEventRepository,
    licenseService: PlatformLicenseService
) extends ApplicationService {

  /**
   * Source service stamped on every CreateEvent built below.
   */
  private val admin = AdminPortal

  def buildCreatedAuditLogEvent(userEmail: Email, organizationId: OrganizationId, application: Application): CreateEvent = {
    val eventType  = EventType.SelfServe.Application.Created
    val resourceId = ResourceId.SelfServe.Application(application.name)
    CreateEvent(eventType, "Application created", admin, organizationId, userEmail, resourceId, Nil, None)
  }

  /**
   * Unlike the created and updated builders, this one takes the organization before the email, so
   * callers must keep that argument order.
   */
  def buildDeletedAuditLogEvent(organizationId: OrganizationId, userEmail: Email, applicationId: ResourceName): CreateEvent = {
    val eventType  = EventType.SelfServe.Application.Deleted
    val resourceId = ResourceId.SelfServe.Application(applicationId)
    CreateEvent(eventType, "Application deleted", admin, organizationId, userEmail, resourceId, Nil, None)
  }

  def buildUpdatedAuditLogEvent(userEmail: Email, organizationId: OrganizationId, applicationId: ResourceName): CreateEvent = {
    val eventType  = EventType.SelfServe.Application.Updated
    val resourceId = ResourceId.SelfServe.Application(applicationId)
    CreateEvent(eventType, "Application updated", admin, organizationId, userEmail, resourceId, Nil, None)
  }
  /**
   * Removes the application from the realm derived from the organization id; any failure becomes a
   * defect, which is why the result is UIO.
   */
  private[selfserve] def deleteOnRbac(organizationId: OrganizationId, applicationName: ResourceName): UIO[Unit] =
    permissions
      .deleteApplication(domain.Realm.fromOrganizationId(organizationId), applicationName)
      .orDie

  /**
   * Adapts the shared check to this service: it supplies the permission service as the environment
   * and builds the NotAllowed value naming both the missing permission and the application.
   */
  private def failUnlessApiCallerHasPermissionOnApp(
      apiCaller: ApiCaller,
      platformPermission: PlatformPermission,
      applicationName: ResourceName
  ): IO[ApplicationService.Error.NotAllowed, Unit] =
    ApplicationPermissionUtils
      .failUnlessApiCallerHasPermissionOnApp(
        apiCaller,
        platformPermission,
        applicationName
      )(NotAllowed(platformPermission, applicationName))
      .provideEnvironment(zio.ZEnvironment(permissions))

  /**
   * Looks up in the caller's organization only, so the same name in another organization is never
   * returned.
   */
  override def findByName(apiCaller: ApiCaller, name: ResourceName): IO[NotAllowed, Option[Application]] =
    applicationRepository
      .findByName(apiCaller.organizationId, name)

  override def list(apiCaller: ApiCaller): UIO[List[Application]] =
    applicationRepository
      .list(apiCaller.organizationId)

  // Re-applies group ownership of every application, caching group ids by slug
  def recreateRbac(): UIO[Unit] =
    // Only applications of the default organization are covered, and their owner groups are looked up in
    // that same organization. A missing owner group or a failed RBAC call kills the effect, so the
    // applications after it are not processed.
    applicationRepository
      .list(OrganizationId.defaultOrg)
      .flatMap(applications =>
        Ref
          .make(Map.empty[String, Int])
          .flatMap(groupIdBySlug =>
            ZIO.foreachDiscard(applications)(application =>
              for {
                // The cache is keyed by owner slug; with two applications owned by the same slug,
                // only the first triggers a repository query.
                groupIdFromCache <- groupIdBySlug.get.map(_.get(application.owner))
                groupId <- groupIdFromCache match {
                  case Some(groupId) => ZIO.succeed(groupId)
                  case None =>
                    // On a miss the group is read from the default organization and its id stored
                    // in the Ref before use, so later applications reuse it; a missing group
                    // becomes GroupNotFound and then a defect.
                    groupRepository
                      .findBySlug(application.owner, OrganizationId.defaultOrg)
                      .someOrFail(GroupNotFound(application.owner))
                      .map(_.id)
                      .tap(groupId => groupIdBySlug.update(_.updated(application.owner, groupId)))
                      .orDie
                }
                // The owner is set for every application, whether its group id came from the cache
                // or the repository.
                _ <- applyPermission(OrganizationId.defaultOrg, application.name, groupId)
              } yield ()
            )
          )
      )
  override def delete(apiCaller: ApiCaller, name: ResourceName): IO[ApplicationService.Error, Boolean] =
    for {
      // The permission check and the deletion run inside the logDelete wrapper; the
      // permission-service removal and the second audit event run only after the wrapper has
      // returned.
      result <- logDelete(auditLogsV3, apiCaller, name) {
                  for {
                    _      <- failUnlessApiCallerHasPermissionOnApp(apiCaller, PlatformPermission.GovernanceApplicationsEdit, name)
                    result <- applicationRepository
                                .delete(apiCaller.organizationId, name)
                                .mapError { case ApplicationHasInstance(name) =>
                                  ApplicationService.Error.ApplicationHasInstance(name)
                                }
                  } yield result
                }
      // Both follow-ups run only when the repository returned true; a false result leaves the
      // permission service and AuditLogService untouched and is returned as it is.
      _ <- ZIO.when(result)(deleteOnRbac(apiCaller.organizationId, name))
      _ <- ZIO.when(result)(
             auditLogs.createAuditLogEvent(buildDeletedAuditLogEvent(apiCaller.organizationId, apiCaller.auditLogEmail, name))
           )
    } yield result

  /**
   * Makes the group, referenced by its numeric id turned into a string, owner of the application
   * in the organization's realm; failures become defects.
   */
  private def applyPermission(organizationId: OrganizationId, applicationName: ResourceName, groupId: Int): URIO[Any, Unit] =
    permissions
      .setApplicationOwner(domain.Realm.fromOrganizationId(organizationId), Right(Resource.Group(groupId.toString)), applicationName)
      .orDie

  /**
   * NotChanged does no permission or audit work. Created and Updated both set the owner group, so
   * a changed owner is reflected in the permission service, then each logs its own event type.
   */
  private def onUpsert(organizationId: OrganizationId, group: Group, application: Application, upsertResult: UpsertResult, apiCaller: ApiCaller) =
    upsertResult match {
      case NotChanged => ZIO.unit
      case Created    =>
        for {
          _ <- applyPermission(organizationId, application.name, group.id)
          _ <- auditLogs.createAuditLogEvent(buildCreatedAuditLogEvent(apiCaller.auditLogEmail, organizationId, application))
        } yield ()
      case Updated =>
        for {
          // Same call as applyPermission, written out inline.
          _ <- permissions
                 .setApplicationOwner(
                   domain.Realm.fromOrganizationId(organizationId),
                   Right(Resource.Group(group.id.toString)),
                   application.name
                 )
                 .orDie
          _ <- auditLogs.createAuditLogEvent(buildUpdatedAuditLogEvent(apiCaller.auditLogEmail, organizationId, application.name))
        } yield ()
    }

  /**
   * When the license has no applicationsLimit value, foreach does nothing and the check passes.
   * Otherwise the current count is compared with the limit: with a limit of 5, four applications
   * pass (4 < 5) and five fail with MaxApplicationsReached(5).
   */
  private def checkLicenseAppLimit(organizationId: OrganizationId): IO[ApplicationService.Error.MaxApplicationsReached, Unit] =
    for {
      license <- licenseService.getLicense()
      _ <- ZIO
             .foreach(license.limits.applicationsLimit) { max =>
               ZIO
                 .fail(ApplicationService.Error.MaxApplicationsReached(max))
                 .unlessZIO(
                   applicationRepository
                     .list(organizationId)
                     .map(_.size < max)
                 )
             }
    } yield ()

  /**
   * An existing application needs edit permission on that application; a new name needs room under
   * the license and the platform-wide create permission.
   */
  private def checkPermForUpsert(applicationName: ResourceName, apiCaller: ApiCaller) =
    applicationRepository.findByName(apiCaller.organizationId, applicationName).flatMap { app =>
      if (app.isDefined)
        failUnlessApiCallerHasPermissionOnApp(apiCaller, PlatformPermission.GovernanceApplicationsEdit, applicationName)
      else
        // The license limit is checked first, so a caller over the limit gets
        // MaxApplicationsReached even without create permission; a failed permission lookup
        // becomes a defect.
        checkLicenseAppLimit(apiCaller.organizationId) *> ZIO
          .fail(ApplicationService.Error.NotAllowed(PlatformPermission.PlatformApplicationsCreate, applicationName))
          .unlessZIO(
            Check
              .that(apiCaller.organizationId, apiCaller)
              .hasPermission(PlatformPermission.PlatformApplicationsCreate)
              .onResource(Platform)
              .hasAllPermissions
              .orDie
              .provideEnvironment(zio.ZEnvironment(permissions))
          )
    }

  /**
   * The current state is read before the wrapper runs, so the wrapper receives both the prior
   * value and the requested one.
   */
  override def upsert(apiCaller: ApiCaller, application: Application): IO[ApplicationService.Error, UpsertResult] =
    for {
      priorState <- applicationRepository.findByName(apiCaller.organizationId, application.name)
      r <- logUpsert(auditLogsV3, apiCaller, application.name, priorState, Some(application)) {
             for {
               _     <- checkPermForUpsert(application.name, apiCaller)
               // The owner slug is resolved in the caller's organization, and its numeric id goes
               // into the write request.
               group <- groupRepository.findBySlug(application.owner, apiCaller.organizationId).someOrFail(GroupNotFound(application.owner))
               r     <- applicationRepository.upsert(apiCaller.organizationId, application.toRequest(group.id))
               // Runs after the write and uses the repository's UpsertResult to choose the
               // permission and audit work.
               _     <- onUpsert(apiCaller.organizationId, group, application, r, apiCaller)
             } yield r
           }
    } yield r

  /**
   * Runs upsert's checks and reads without writing; the license limit still applies when the name
   * is new.
   */
  override def dryUpsert(apiCaller: ApiCaller, application: Application): IO[ApplicationService.Error, UpsertResult] =
    for {
      _      <- checkPermForUpsert(application.name, apiCaller)
      _      <- groupRepository.findBySlug(application.owner, apiCaller.organizationId).someOrFail(GroupNotFound(application.owner))
      result <- applicationRepository.findByName(apiCaller.organizationId, application.name)
    } yield result match {
      case None                            => Created
      case Some(app) if app != application => Updated
      case _                               => NotChanged
    }
}
