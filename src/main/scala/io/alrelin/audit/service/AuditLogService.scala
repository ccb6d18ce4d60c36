package io.alrelin.audit.service

import io.alrelin.admin.repository.AuditLogEventRepositoryLive.callerColumns
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.common.db.Database
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.circe.syntax.*
import zio.{Task, UIO, URLayer, ZLayer}

/** Sends audit log events: the self-serve events of the admin portal, and the Kafka resource events. */
trait AuditLogService:
  def createAuditLogEvent(event: CreateEvent): UIO[Unit]

  def createAuditLogEvent(event: AuditLogEvent): Task[Unit]

object AuditLogService:
  val live: URLayer[Database, AuditLogService] = ZLayer.fromFunction(AuditLogServiceLive(_))

  /** Sends the event on a daemon fiber: the caller does not wait for it, and a failure to send it is only logged. */
  def sendEventForked(service: AuditLogService, event: AuditLogEvent): UIO[Unit] =
    service.createAuditLogEvent(event).ignoreLogged.forkDaemon.unit

/** Stores the events: CreateEvent in selfserve_audit_events, AuditLogEvent in kafka_audit_events. */
final case class AuditLogServiceLive(db: Database) extends AuditLogService:
  def createAuditLogEvent(event: CreateEvent): UIO[Unit] =
    import event.*
    val sql = """INSERT INTO selfserve_audit_events (event_type, event_message, service, organization_id, user_email,
      resource_type, resource_name, console_identifiers, payload) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"""
    val kind = resourceId.getClass.getSimpleName
    insert(sql, eventType.name, eventMessage, service.toString, organizationId, user, kind, resourceId.name, consoleIdentifiers.toArray, payload).orDie

  def createAuditLogEvent(event: AuditLogEvent): Task[Unit] =
    import event.*
    val sql = """INSERT INTO kafka_audit_events (organization_id, caller_kind, caller, caller_token_id, cluster_id,
      resource_type, resource_name, action, details) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?::jsonb)"""
    insert(sql, (callerColumns(caller) ++ Seq(clusterId, resourceType.toString, resourceName, action.toString, details.asJson.noSpaces))*)

  private def insert(sql: String, params: Any*): Task[Unit] = db.transaction(Database.update(_, sql, params*)).unit
