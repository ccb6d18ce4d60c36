package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.policy.{ApplicationPolicy, ApplicationPolicyKind}
import io.alrelin.core.domain.values.ResourceName
import zio.{IO, UIO}

/** Stores the policies that application instances apply to their resources. */
trait ApplicationPolicyRepository:
  def findByName(organizationId: OrganizationId, kind: ApplicationPolicyKind, name: ResourceName): UIO[Option[ApplicationPolicy]]

  def upsert(organizationId: OrganizationId, policy: ApplicationPolicy): UIO[UpsertResult]

  /** A policy still referenced by an application instance cannot be deleted. */
  def delete(
      organizationId: OrganizationId,
      kind: ApplicationPolicyKind,
      name: ResourceName
  ): IO[ApplicationPolicyRepository.ApplicationInstanceReferencePolicy, Boolean]

  /** All policies, or only those the given application instance refers to. */
  def list(organizationId: OrganizationId, applicationInstanceName: Option[ResourceName]): UIO[List[ApplicationPolicy]]

object ApplicationPolicyRepository:
  /** `name` is the application instance that refers to the policy. */
  final case class ApplicationInstanceReferencePolicy(name: ResourceName)
