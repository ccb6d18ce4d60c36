/*
 * Manages application policies for the caller's organization. Every repository call is scoped by
 * the caller's organization id. Upsert and delete check the platform applications-create
 * permission before writing, and each runs inside an audit-log wrapper. Upsert first reads the
 * existing policy so the audit entry gets both the prior and the new state. Dry upsert applies the
 * same permission check but only reports what an upsert would do. It neither writes nor logs.
 */
package io.alrelin.selfserve

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{ApplicationPolicyRepository, AuditLogEventRepository}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind, PolicyConstraint}
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.Resource.Platform
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.core.service.platform.codecs.given
import io.alrelin.core.v3.domain.Realm
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.selfserve.ApplicationPolicyService.Error
import io.alrelin.selfserve.ApplicationPolicyService.Error.PlatformAccessDenied
import zio._

trait ApplicationPolicyService {
  import ApplicationPolicyService._

  /**
   * Creates or replaces the named policy. It fails with PlatformAccessDenied when the caller lacks
   * the create permission.
   */
  def upsert(
    apiCaller: ApiCaller,
    name: ResourceName,
    kind: ApplicationPolicyKind,
    constraints: List[PolicyConstraint]
  ): IO[Error.PlatformAccessDenied, UpsertResult]

  /**
   * Predicts the result of upsert for the same arguments without changing anything.
   */
  def dryUpsert(
    apiCaller: ApiCaller,
    name: ResourceName,
    kind: ApplicationPolicyKind,
    constraints: List[PolicyConstraint]
  ): IO[Error.PlatformAccessDenied, UpsertResult]

  def findByName(
    apiCaller: ApiCaller,
    kind: ApplicationPolicyKind,
    name: ResourceName
  ): UIO[Option[ApplicationPolicy]]

  /**
   * Yields the repository's Boolean result. It can fail with access denied or with a reference
   * error.
   */
  def deletePolicy(
    apiCaller: ApiCaller,
    kind: ApplicationPolicyKind,
    name: ResourceName
  ): IO[Error, Boolean]

  /**
   * A None filter is passed to the repository unchanged.
   */
  def list(apiCaller: ApiCaller,  applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]]

}

object ApplicationPolicyService {
  /**
   * Each case carries a console error kind, so callers can map it to a response.
   */
  sealed abstract class Error(consoleErrorKind: ConsoleErrorKind, title: String, message: String)
      extends ConsoleError(consoleErrorKind, title, message)

  object Error {
    /**
     * BadRequest kind, raised when application instances still reference the policy being deleted.
     */
    final case class ApplicationInstanceReferencePolicy(name: ResourceName)
        extends Error(
          consoleErrorKind = ConsoleErrorKind.BadRequest,
          s"Cannot delete policy $name",
          s"Can't delete policy $name because some application instances reference it."
        )

    /**
     * Forbidden kind. Title and message both name the missing permission's entry name.
     */
    final case class PlatformAccessDenied(permission: PlatformPermission)
        extends Error(
          ConsoleErrorKind.Forbidden,
          s"User should have ${permission.entryName} access",
          s"User should have ${permission.entryName} access"
        )
  }

  /**
   * Resolves the three dependencies from the environment and builds one live instance.
   */
  def live: ZLayer[ApplicationPolicyRepository & PlatformPermissionService & AuditLogEventRepository, Nothing, ApplicationPolicyService] =
    ZLayer.scoped {
      for {
        repository <- ZIO.service[ApplicationPolicyRepository]
        permissions <- ZIO.service[PlatformPermissionService]
        auditLogs <- ZIO.service[AuditLogEventRepository]
      } yield new ApplicationPolicyServiceLive(repository, permissions, auditLogs)
    }
}

class ApplicationPolicyServiceLive(
  repository: ApplicationPolicyRepository,
  permissions: PlatformPermissionService,
  auditLogs: AuditLogEventRepository
) extends ApplicationPolicyService {
  override def upsert(
    apiCaller: ApiCaller,
    name: ResourceName,
    kind: ApplicationPolicyKind,
    constraints: List[PolicyConstraint]
  ): IO[PlatformAccessDenied, UpsertResult] =
    // The prior state is fetched before the write so the audit entry can record before and after.
    // This read happens even if the permission check later fails.
    repository.findByName(apiCaller.organizationId, kind, name).flatMap { priorState =>
      AuditLogEventRepository.logUpsert(
        auditLogs,
        apiCaller,
        name,
        priorState,
        Some(ApplicationPolicy(name, kind, constraints))
      ) {
        for {
          // The permission check precedes the write, so a denied caller changes nothing.
          _      <- hasPermission(apiCaller, PlatformPermission.PlatformApplicationsCreate)
          result <- repository.upsert(apiCaller.organizationId, ApplicationPolicy(name, kind, constraints))
        } yield result
      }
    }
  override def dryUpsert(
    apiCaller: ApiCaller,
    name: ResourceName,
    kind: ApplicationPolicyKind,
    constraints: List[PolicyConstraint]
  ): IO[PlatformAccessDenied, UpsertResult] =
    for {
      // Uses the same permission as upsert, so a dry run is refused exactly when the real one
      // would be.
      _ <- hasPermission(apiCaller, PlatformPermission.PlatformApplicationsCreate)
      policy <- repository
        .findByName(apiCaller.organizationId, kind, name)
    } yield policy match {
      case None => UpsertResult.Created
      // A whole-value comparison with the policy built from the arguments. A stored policy whose
      // constraints differ only in order counts as Updated, because the lists are compared element
      // by element.
      case Some(beforePolicy) if beforePolicy == ApplicationPolicy(name, kind, constraints) =>
        UpsertResult.NotChanged
      case _ => UpsertResult.Updated
    }

  override def findByName(
    apiCaller: ApiCaller,
    kind: ApplicationPolicyKind,
    name: ResourceName
  ): UIO[Option[ApplicationPolicy]] = repository.findByName(apiCaller.organizationId, kind, name)

  override def deletePolicy(apiCaller: ApiCaller, kind: ApplicationPolicyKind, name: ResourceName): IO[Error, Boolean] =
    // Only the name reaches the audit log, and no prior state is read first.
    AuditLogEventRepository.logDelete(
      auditLogs,
      apiCaller,
      name
    ) {
      for {
        _ <- hasPermission(apiCaller, PlatformPermission.PlatformApplicationsCreate)
        result <- repository
          .delete(apiCaller.organizationId, kind, name)
          .mapError({ case ApplicationPolicyRepository.ApplicationInstanceReferencePolicy(name) =>
            Error.ApplicationInstanceReferencePolicy(name)
          })
      } yield result
    }

  override def list(apiCaller: ApiCaller, applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]] =
    repository.list(apiCaller.organizationId, applicationInstanceName)

  // Fails with PlatformAccessDenied unless the caller holds the given platform permission
  private def hasPermission(apiCaller: ApiCaller, perm: PlatformPermission) =
    // A failure to resolve permissions becomes a defect through orDie, not a typed error. The
    // result of unless is discarded, so success is Unit.
    permissions
      .resolvePermissions(Realm.fromOrganizationId(apiCaller.organizationId), apiCaller, Platform)
      .orDie
      .map(_.contains(perm))
      .flatMap(hasAccess => ZIO.fail(PlatformAccessDenied(perm)).unless(hasAccess).map(_ => ()))

}
