package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.{Email, ResourceName}

/** The service an audit event comes from. */
enum Service:
  case AdminPortal

/** What happened, as a dotted name such as "selfserve.application.created". */
sealed abstract class EventType(val name: String):
  override def toString: String = name

object EventType:
  object SelfServe:
    object Application:
      case object Created extends EventType("selfserve.application.created")
      case object Updated extends EventType("selfserve.application.updated")
      case object Deleted extends EventType("selfserve.application.deleted")

    object ApplicationInstance:
      case object Created extends EventType("selfserve.application-instance.created")
      case object Updated extends EventType("selfserve.application-instance.updated")
      case object Deleted extends EventType("selfserve.application-instance.deleted")

    object ApplicationInstancePermission:
      case object Created extends EventType("selfserve.application-instance-permission.created")
      case object Deleted extends EventType("selfserve.application-instance-permission.deleted")

/** The resource an audit event is about. */
sealed trait ResourceId:
  def name: ResourceName

object ResourceId:
  object SelfServe:
    final case class Application(name: ResourceName)                   extends ResourceId
    final case class ApplicationInstance(name: ResourceName)           extends ResourceId
    final case class ApplicationInstancePermission(name: ResourceName) extends ResourceId

/**
 * An audit event to record: what happened, to which resource, by whom (the user's audit email), in which
 * organization. `consoleIdentifiers` and `payload` carry optional extra context.
 */
final case class CreateEvent(
    eventType: EventType,
    eventMessage: String,
    service: Service,
    organizationId: OrganizationId,
    user: Email,
    resourceId: ResourceId,
    consoleIdentifiers: List[String],
    payload: Option[String]
)
