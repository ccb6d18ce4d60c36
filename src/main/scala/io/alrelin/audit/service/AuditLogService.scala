package io.alrelin.audit.service

import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import zio.{Task, UIO}

/** Sends audit log events: the self-serve events of the admin portal, and the Kafka resource events. */
trait AuditLogService:
  def createAuditLogEvent(event: CreateEvent): UIO[Unit]

  def createAuditLogEvent(event: AuditLogEvent): Task[Unit]

object AuditLogService:
  /** Sends the event on a daemon fiber: the caller does not wait for it, and a failure to send it is only logged. */
  def sendEventForked(service: AuditLogService, event: AuditLogEvent): UIO[Unit] =
    service.createAuditLogEvent(event).ignoreLogged.forkDaemon.unit
