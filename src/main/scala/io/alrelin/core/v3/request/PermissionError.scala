package io.alrelin.core.v3.request

/** A failure of the RBAC store while resolving or changing permissions. */
final case class PermissionError(message: String, cause: Option[Throwable] = None) extends Exception(message, cause.orNull)
