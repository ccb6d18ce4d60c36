package io.alrelin.admin.api.common

import io.circe.Codec
import sttp.tapir.Schema

/**
 * A failure of the HTTP API. Its case gives the status code (400, 404, 403, 409, 401, 500: see the variants of
 * `EndPoint`), `msg` explains it; the body of every case is `{"msg": "..."}`.
 */
sealed trait ErrorInfo:
  def msg: String

object ErrorInfo:
  final case class BadRequest(msg: String)          extends ErrorInfo derives Codec.AsObject, Schema
  final case class NotFound(msg: String)            extends ErrorInfo derives Codec.AsObject, Schema
  final case class Forbidden(msg: String)           extends ErrorInfo derives Codec.AsObject, Schema
  final case class Conflict(msg: String)            extends ErrorInfo derives Codec.AsObject, Schema
  final case class Unauthorized(msg: String)        extends ErrorInfo derives Codec.AsObject, Schema
  final case class InternalServerError(msg: String) extends ErrorInfo derives Codec.AsObject, Schema
