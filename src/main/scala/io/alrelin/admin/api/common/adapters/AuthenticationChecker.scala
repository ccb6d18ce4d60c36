package io.alrelin.admin.api.common.adapters

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.repository.TokenRepository
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.signin.TrustedHeaderSignIn
import zio.{IO, URLayer, ZIO, ZLayer}

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.HexFormat

/** Tells who calls the API from the credentials of a request; fails with an ErrorInfo (e.g. Unauthorized). */
trait AuthenticationChecker:
  def authenticate(credentials: AuthenticationChecker.Credentials): IO[ErrorInfo, ApiCaller]

object AuthenticationChecker:
  /**
   * What a request carries to identify its caller: an API key in `Authorization: Bearer …`, or the
   * `X-Forwarded-Email` / `X-Forwarded-Groups` headers set by the sign-in proxy.
   */
  final case class Credentials(bearerToken: Option[String], forwardedEmail: Option[String], forwardedGroups: Option[String])

  /** The form API keys are stored in: the hex SHA-256 of the key. */
  def hashKey(key: String): String = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)))

  val live: URLayer[TokenRepository & TrustedHeaderSignIn, AuthenticationChecker] =
    ZLayer.fromFunction(AuthenticationCheckerLive(_, _))

/** An API key is an admin or application-instance token found by its hash; without a key, the user sign-in decides. */
final case class AuthenticationCheckerLive(tokens: TokenRepository, signIn: TrustedHeaderSignIn) extends AuthenticationChecker:
  def authenticate(credentials: AuthenticationChecker.Credentials): IO[ErrorInfo, ApiCaller] =
    (credentials.bearerToken, credentials.forwardedEmail) match
      case (Some(key), _) =>
        tokens.findByHashedKey(AuthenticationChecker.hashKey(key)).someOrFail(ErrorInfo.Unauthorized("Unknown API key"))
      case (_, Some(email)) =>
        signIn.signIn(email, credentials.forwardedGroups).someOrFail(ErrorInfo.Unauthorized(s"Unknown user $email"))
      case _ => ZIO.fail(ErrorInfo.Unauthorized("An API key (Authorization: Bearer) or a signed-in user is required"))
