package io.alrelin.errors

enum ConsoleErrorKind:
  case BadRequest, NotFound, Forbidden, Conflict

/** A failure shown to the caller: its kind decides how it surfaces, the title and message explain it. */
abstract class ConsoleError(val kind: ConsoleErrorKind, val title: String, val message: String, val cause: Option[Throwable] = None)
    extends Exception(message, cause.orNull)
