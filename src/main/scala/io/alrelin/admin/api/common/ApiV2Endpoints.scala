package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.common.circe.CdkCirceTapir.jsonBody
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource as RbacResource}
import io.alrelin.core.v3.domain.Realm
import io.circe.{Codec as CirceCodec, Decoder, Encoder}
import sttp.model.StatusCode
import sttp.tapir.{Codec, CodecFormat, EndpointInput, PublicEndpoint, Schema}
import sttp.tapir.ztapir.*
import zio.ZIO

import scala.annotation.targetName

/**
 * Builds the REST endpoints of one resource kind. `kind(…).version(…).metadata(…).spec(…)` then optional steps, then
 * `serverLogic(get, list, delete, apply, dryApply)`. The base path is `public/self-serve/<version>/<kind segment>`, or
 * `public/self-serve/<version>/<parent endpoint's path>` when `.parent` is given:
 *  - GET    base              lists the resources (a JSON array);
 *  - GET    base/{name}       gets one, 404 when there is none;
 *  - DELETE base/{name}       deletes one, 404 when there was none;
 *  - PUT    base?dryMode=…    applies (or dry-runs) a resource body, answering `{"upsertResult": "Created"}`;
 *  - POST   base              creates a resource body (only when a create handler is given), 201.
 * Every endpoint authenticates its caller, and checks the platform permissions given to `requirePermissions`.
 */
object ApiV2Endpoints:

  /** What every endpoint of a kind needs besides its handlers' own environment. */
  type Env = AuthenticationChecker & PlatformPermissionService

  def kind[M, S](kind: ResourceKind): Builder[M, S] = Builder(Settings(kind, Version.V1, Set.empty), None, None)

  /** The common settings of a kind's endpoints. */
  final case class Settings(kind: ResourceKind, version: Version, permissions: Set[PlatformPermission])

  /** The result of apply and dry-run apply. */
  final case class ApplyResult(upsertResult: UpsertResult) derives CirceCodec.AsObject, Schema

  final case class Builder[M, S](settings: Settings, metadataExample: Option[M], specExample: Option[S]):
    def version(v: Version): Builder[M, S] = copy(settings = settings.copy(version = v))

    def metadata[M2](example: M2): Builder[M2, S] = Builder(settings, Some(example), specExample)

    def spec[S2](example: S2): Builder[M, S2] = Builder(settings, metadataExample, Some(example))

    /** The caller must hold all these permissions on the platform to use any endpoint of the kind. */
    def requirePermissions(perms: Set[PlatformPermission]): Builder[M, S] =
      copy(settings = settings.copy(permissions = settings.permissions ++ perms))

    /** Names the resources with N in the path (ResourceName otherwise). */
    def name[N](example: N)(using codec: Codec[String, N, CodecFormat.TextPlain]): Named[M, S, N] =
      Named(this, example, codec)

    /** Adds an input to the list endpoint (query parameters to filter with); `example` is a sample value of it. */
    def listExtra[X](input: EndpointInput[X], example: X): WithList[M, S, X] = WithList(this, input, example)

    def serverLogic[R](
        getKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Option[(M, S)]],
        listKindLogic: ApiCaller => ZIO[R, ErrorInfo, List[(M, S)]],
        deleteKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult]
    )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]): List[ZServerEndpoint[R & Env, Any]] =
      WithList(this, emptyInput, ()).serverLogic[R](
        getKindLogic,
        caller => _ => listKindLogic(caller),
        deleteKindLogic,
        applyKindLogic,
        dryApplyKindLogic
      )

    private[ApiV2Endpoints] def kindEndpoint: PublicEndpoint[Unit, Unit, Unit, Any] = endpoint.in(settings.kind.segment)

  final case class WithList[M, S, X](builder: Builder[M, S], listInput: EndpointInput[X], listExample: X):
    def serverLogic[R](
        getKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Option[(M, S)]],
        listKindLogic: ApiCaller => X => ZIO[R, ErrorInfo, List[(M, S)]],
        deleteKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult]
    )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]): List[ZServerEndpoint[R & Env, Any]] =
      Endpoints[M, S, Unit, ResourceName, X](builder, builder.kindEndpoint, summon, None, listInput).build[R](
        caller => (_, name) => getKindLogic(caller)(name),
        caller => (_, x) => listKindLogic(caller)(x),
        caller => (_, name) => deleteKindLogic(caller)(name),
        caller => (_, m, s) => applyKindLogic(caller)(m, s),
        caller => (_, m, s) => dryApplyKindLogic(caller)(m, s),
        None
      )

    /** The same, with one handler per argument list. */
    @targetName("serverLogicCurried")
    def serverLogic[R](getKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Option[(M, S)]])(
        listKindLogic: ApiCaller => X => ZIO[R, ErrorInfo, List[(M, S)]]
    )(deleteKindLogic: ApiCaller => ResourceName => ZIO[R, ErrorInfo, Boolean])(
        applyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult]
    )(
        dryApplyKindLogic: ApiCaller => (M, S) => ZIO[R, ErrorInfo, UpsertResult]
    )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]): List[ZServerEndpoint[R & Env, Any]] =
      serverLogic[R](getKindLogic, listKindLogic, deleteKindLogic, applyKindLogic, dryApplyKindLogic)

  final case class Named[M, S, N](builder: Builder[M, S], nameExample: N, nameCodec: Codec[String, N, CodecFormat.TextPlain]):
    /**
     * Puts the kind under a parent resource: the parent endpoint's path (which ends with the kind's own segment, e.g.
     * cluster/{cluster}/subject) replaces the kind segment, and its path values P reach every handler.
     */
    def parent[P](endpoint: PublicEndpoint[P, Unit, Unit, Any], exampleParentName: P): WithParent[M, S, N, P] =
      WithParent(this, endpoint, exampleParentName)

  final case class WithParent[M, S, N, P](named: Named[M, S, N], parentEndpoint: PublicEndpoint[P, Unit, Unit, Any], parentExample: P):
    def serverLogic[R](
        getKindLogic: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Option[(M, S)]],
        listKindLogic: ApiCaller => P => ZIO[R, ErrorInfo, List[(M, S)]],
        deleteKindLogic: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Boolean],
        applyKindLogic: ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, UpsertResult],
        dryApplyKindLogic: ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, UpsertResult],
        createKindLogic: Option[ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, Unit]] = None
    )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]): List[ZServerEndpoint[R & Env, Any]] =
      Endpoints[M, S, P, N, Unit](named.builder, parentEndpoint, named.nameCodec, Some(named.nameExample), emptyInput)
        .build[R](
          getKindLogic,
          caller => (p, _) => listKindLogic(caller)(p),
          deleteKindLogic,
          applyKindLogic,
          dryApplyKindLogic,
          createKindLogic
        )

  /**
   * The endpoints of a kind under `base` (whose values P reach the handlers), resources named with N, the list
   * endpoint taking the extra input X.
   */
  private final case class Endpoints[M, S, P, N, X](
      builder: Builder[M, S],
      base: PublicEndpoint[P, Unit, Unit, Any],
      nameCodec: Codec[String, N, CodecFormat.TextPlain],
      nameExample: Option[N],
      listInput: EndpointInput[X]
  )(using Encoder[M], Decoder[M], Schema[M], Encoder[S], Decoder[S], Schema[S]):
    private type Body = Resource[M, S, String, String]

    private val settings = builder.settings
    private val kind     = settings.kind

    private def toBody(ms: (M, S)): Body = Resource.fromTuple(ms, kind.toString, settings.version.name)

    private val bodyIO =
      val body = jsonBody[Body]
      (builder.metadataExample, builder.specExample) match
        case (Some(m), Some(s)) => body.example(toBody((m, s)))
        case _                  => body

    private val nameInput =
      val input = path[N]("name")(using nameCodec)
      nameExample.fold(input)(input.example)

    private val root: PublicEndpoint[P, ErrorInfo, Unit, Any] =
      base
        .prependIn("public" / "self-serve" / settings.version.name)
        .errorOut(EndPoint.errorOutput)
        .tag(kind.toString)

    /** Authenticates the caller, then checks the permissions required on the platform. */
    private def secured[I, O](e: PublicEndpoint[I, ErrorInfo, O, Any]) =
      e.securityIn(ApiAuthentication.credentials)
        .zServerSecurityLogic[Env, ApiCaller](credentials =>
          ApiAuthentication.authenticate(credentials).tap(caller => checkPermissions(caller, settings.permissions))
        )

    private def notFound(name: N): ErrorInfo.NotFound = ErrorInfo.NotFound(s"$kind ${nameCodec.encode(name)} not found")

    def build[R](
        get: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Option[(M, S)]],
        list: ApiCaller => (P, X) => ZIO[R, ErrorInfo, List[(M, S)]],
        delete: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Boolean],
        apply: ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, UpsertResult],
        dryApply: ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, UpsertResult],
        create: Option[ApiCaller => (P, M, S) => ZIO[R, ErrorInfo, Unit]]
    ): List[ZServerEndpoint[R & Env, Any]] =
      val listEndpoint: ZServerEndpoint[R & Env, Any] =
        secured(root.get.in(listInput).out(jsonBody[List[Body]]).name(s"list-${kind.segment}"))
          .serverLogic[R](caller => (p, x) => list(caller)(p, x).map(_.map(toBody)))

      val getEndpoint: ZServerEndpoint[R & Env, Any] =
        secured(root.get.in(nameInput).out(bodyIO).name(s"get-${kind.segment}"))
          .serverLogic[R](caller => (p, n) => get(caller)(p, n).someOrFail(notFound(n)).map(toBody))

      val deleteEndpoint: ZServerEndpoint[R & Env, Any] =
        secured(root.delete.in(nameInput).name(s"delete-${kind.segment}"))
          .serverLogic[R](caller => (p, n) => delete(caller)(p, n).filterOrFail(identity)(notFound(n)).unit)

      val applyEndpoint: ZServerEndpoint[R & Env, Any] =
        secured(
          root.put
            .in(query[Boolean]("dryMode").default(false).description("Only check the resource, change nothing"))
            .in(bodyIO)
            .out(jsonBody[ApplyResult])
            .name(s"apply-${kind.segment}")
        ).serverLogic[R] { caller => (p, dryMode, body) =>
          val handler = if dryMode then dryApply else apply
          handler(caller)(p, body.metadata, body.spec).map(ApplyResult(_))
        }

      val createEndpoint: Option[ZServerEndpoint[R & Env, Any]] = create.map { handler =>
        secured(root.post.in(bodyIO).out(statusCode(StatusCode.Created)).name(s"create-${kind.segment}"))
          .serverLogic[R](caller => (p, body) => handler(caller)(p, body.metadata, body.spec))
      }

      List(listEndpoint, getEndpoint, deleteEndpoint, applyEndpoint) ++ createEndpoint

  /** Fails with Forbidden unless the caller holds every one of `required` on the platform. */
  private def checkPermissions(caller: ApiCaller, required: Set[PlatformPermission]): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    if required.isEmpty then ZIO.unit
    else
      ZIO
        .serviceWithZIO[PlatformPermissionService](
          _.resolvePermissions(Realm.fromOrganizationId(caller.organizationId), caller, RbacResource.Platform)
        )
        .orDie
        .flatMap { granted =>
          val missing = required -- granted
          ZIO
            .fail(ErrorInfo.Forbidden(s"Missing permissions: ${missing.map(_.entryName).toList.sorted.mkString(", ")}"))
            .unless(missing.isEmpty)
            .unit
        }
