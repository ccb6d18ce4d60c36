package io.alrelin.admin.api.common.adapters

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.auth.ApiCaller
import zio.IO

/** Tells who calls the API from the credentials of a request; fails with an ErrorInfo (e.g. Unauthorized). */
trait AuthenticationChecker:
  def authenticate(credentials: AuthenticationChecker.Credentials): IO[ErrorInfo, ApiCaller]

object AuthenticationChecker:
  /**
   * What a request carries to identify its caller: an API key in `Authorization: Bearer …`, or the
   * `X-Forwarded-Email` / `X-Forwarded-Groups` headers set by the sign-in proxy.
   */
  final case class Credentials(bearerToken: Option[String], forwardedEmail: Option[String], forwardedGroups: Option[String])
