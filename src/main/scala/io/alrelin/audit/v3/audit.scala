package io.alrelin.audit.v3

/** What an audited call did. */
enum AuditLogActionType:
  case Upsert, Delete, Empty

/** The kind of resource an audit entry is about, when it is named by a type class instead of a class name. */
enum AuditLogResourceType:
  case KsqlDB

/** Names the resource type under which audit entries about an A are recorded. */
trait AuditLogResourceResolver[A]:
  def resourceType: AuditLogResourceType

object AuditLogResourceResolver:
  def apply[A](using resolver: AuditLogResourceResolver[A]): AuditLogResourceResolver[A] = resolver

  def instance[A](t: AuditLogResourceType): AuditLogResourceResolver[A] = new AuditLogResourceResolver[A]:
    def resourceType: AuditLogResourceType = t

/** Renders an A as the (metadata, spec) pair of the API, the form in which audit entries record it. */
trait ToMetadataAndSpec[A]:
  type Metadata
  type Spec
  def apply(a: A): (Metadata, Spec)

object ToMetadataAndSpec:
  def instance[A, M, S](f: A => (M, S)): ToMetadataAndSpec[A] { type Metadata = M; type Spec = S } =
    new ToMetadataAndSpec[A]:
      type Metadata = M
      type Spec     = S
      def apply(a: A): (M, S) = f(a)
