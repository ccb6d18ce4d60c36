/*
 * Models who calls the API as a sealed hierarchy: a user, or a token holder identified by a UUID.
 * Each case gives the organization it acts in and the email recorded in audit logs, which for
 * tokens is built from a fixed prefix and a name.
 */
package io.alrelin.core.domain.auth

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}

import java.time.Instant
import java.util.UUID

/** Who calls the API: a signed-in user, or the holder of an admin or application-instance API key. */
sealed trait ApiCaller:
  def organizationId: OrganizationId
  /**
   * For an admin token named "ci" this is "admin-token:ci".
   */
  def auditLogEmail: Email

object ApiCaller:
  final case class User(userEmail: Email, organizationId: OrganizationId) extends ApiCaller:
    def auditLogEmail: Email = userEmail

  sealed trait Token extends ApiCaller:
    /**
     * Only tokens carry an id, so code that needs one must match on Token.
     */
    def id: UUID

  object Token:
    final case class AdminToken(
        id: UUID,
        organizationId: OrganizationId,
        name: String,
        hashedKey: String,
        description: Option[String],
        createdBy: Option[String],
        lastUsedAt: Option[Instant],
        createdAt: Instant
    ) extends Token:
      def auditLogEmail: Email = Email(s"admin-token:$name")

    final case class ApplicationInstanceToken(id: UUID, organizationId: OrganizationId, applicationInstanceName: ResourceName) extends Token:
      def auditLogEmail: Email = Email(s"application-instance-token:$applicationInstanceName")
