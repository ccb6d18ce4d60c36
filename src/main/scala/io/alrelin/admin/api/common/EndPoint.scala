package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.StatusCode
import sttp.tapir.{EndpointInput, EndpointOutput, PublicEndpoint}
import sttp.tapir.ztapir.*
import zio.ZIO

/** Helpers to define single endpoints: their error variants, and the server endpoint run for an authenticated caller. */
object EndPoint:
  def badRequest(): EndpointOutput.OneOfVariant[ErrorInfo.BadRequest] =
    oneOfVariant(StatusCode.BadRequest, jsonBody[ErrorInfo.BadRequest].description("Invalid request"))

  def notFound(): EndpointOutput.OneOfVariant[ErrorInfo.NotFound] =
    oneOfVariant(StatusCode.NotFound, jsonBody[ErrorInfo.NotFound].description("Not found"))

  def notAllowed(): EndpointOutput.OneOfVariant[ErrorInfo.Forbidden] =
    oneOfVariant(StatusCode.Forbidden, jsonBody[ErrorInfo.Forbidden].description("Not allowed"))

  def conflict(): EndpointOutput.OneOfVariant[ErrorInfo.Conflict] =
    oneOfVariant(StatusCode.Conflict, jsonBody[ErrorInfo.Conflict].description("Conflict"))

  def notAuthenticated(): EndpointOutput.OneOfVariant[ErrorInfo.Unauthorized] =
    oneOfVariant(StatusCode.Unauthorized, jsonBody[ErrorInfo.Unauthorized].description("Not authenticated"))

  def internalServerError(): EndpointOutput.OneOfVariant[ErrorInfo.InternalServerError] =
    oneOfVariant(StatusCode.InternalServerError, jsonBody[ErrorInfo.InternalServerError].description("Internal server error"))

  /** Every ErrorInfo case with its status code. */
  def errorOutput: EndpointOutput.OneOf[ErrorInfo, ErrorInfo] =
    oneOf[ErrorInfo](badRequest(), notFound(), notAllowed(), conflict(), notAuthenticated(), internalServerError())

  /**
   * Starts the definition of an endpoint. NotFound and Conflict variants are put before the endpoint's own error
   * output, so a handler failing with one of them is answered even when that output does not list it.
   */
  def definition[I, O](e: PublicEndpoint[I, ErrorInfo, O, Any]): Def[I, O] =
    Def(e.errorOutVariantsPrepend[ErrorInfo](notFound(), conflict()), None)

  /** An endpoint definition with an optional sample input (`curlExample`) for its documentation. */
  final case class Def[I, O](publicEndpoint: PublicEndpoint[I, ErrorInfo, O, Any], curlExample: Option[I]):
    def withCurl(example: I): Def[I, O] = copy(curlExample = Some(example))

    /** The server endpoint: `prefix` goes before the endpoint's own path, `logic` runs for the authenticated caller. */
    def withApiCaller[R](prefix: Option[EndpointInput[Unit]])(
        logic: ApiCaller => I => ZIO[R, ErrorInfo, O]
    ): ZServerEndpoint[R & AuthenticationChecker, Any] =
      prefix
        .fold(publicEndpoint)(publicEndpoint.prependIn(_))
        .securityIn(ApiAuthentication.credentials)
        .zServerSecurityLogic[AuthenticationChecker, ApiCaller](ApiAuthentication.authenticate)
        .serverLogic[R](logic)

/** The security of every endpoint: the request's credentials, resolved into the caller by the AuthenticationChecker. */
private[common] object ApiAuthentication:
  val credentials: EndpointInput[AuthenticationChecker.Credentials] =
    auth
      .bearer[Option[String]]()
      .and(header[Option[String]]("X-Forwarded-Email"))
      .and(header[Option[String]]("X-Forwarded-Groups"))
      .mapTo[AuthenticationChecker.Credentials]

  def authenticate(credentials: AuthenticationChecker.Credentials): ZIO[AuthenticationChecker, ErrorInfo, ApiCaller] =
    ZIO.serviceWithZIO[AuthenticationChecker](_.authenticate(credentials))
