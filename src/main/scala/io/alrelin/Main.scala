/*
 * Turns environment settings into a running HTTP API. `appLayer` wires every repository and
 * service from the database settings alone, and `run` hands that one environment to both the
 * start-up work and the server, so they share the same service instances. `start` has to finish
 * before `serve` binds the port. `serve` then keeps its server open until the program is
 * interrupted.
 */
package io.alrelin

import io.alrelin.admin.api.common.{ApiV2Endpoints, SegmentInterceptorService}
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.*
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.crypto.EncryptionClient
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.service.KafkaConnectAutoRestartService
import io.alrelin.licence.UnlicensedPlatform
import io.alrelin.metadata.db.repository.{ConnectMetadataRepository, MetadataRepository, SchemaMetadataRepository, TopicMetadataRepository}
import io.alrelin.metadata.indexer.core.service.{CatalogIndexer, SelfServeIndexerService}
import io.alrelin.segment.SilentSegmentInterceptor
import io.alrelin.selfserve.*
import io.alrelin.selfserve.api.*
import io.alrelin.selfserve.catalog.CatalogService
import io.alrelin.signin.TrustedHeaderSignIn
import sttp.tapir.server.ziohttp.ZioHttpInterpreter
import sttp.tapir.ztapir.*
import zio.*
import zio.http.Server

import java.util.UUID

/**
 * The program: reads its settings from the environment, opens the database with its schema, builds the live layers,
 * runs what must run once at start, then serves the HTTP API.
 */
object Main extends ZIOAppDefault:

  /** HTTP_PORT (default 8080); ADMIN_API_KEY, when set, is stored (hashed) as an admin API key at start. */
  final case class Settings(httpPort: Int, adminApiKey: Option[String])

  object Settings:
    /**
     * An unset HTTP_PORT gives 8080, and a non-numeric one throws from `toInt`. An empty
     * ADMIN_API_KEY counts as unset, so no key is hashed from an empty string.
     */
    def fromEnv: Settings =
      Settings(sys.env.get("HTTP_PORT").fold(8080)(_.toInt), sys.env.get("ADMIN_API_KEY").filter(_.nonEmpty))

  /** What the endpoints, the start and the tests reach. */
  type Services = ApiV2Endpoints.Env & SegmentInterceptorService & ApplicationService & ApplicationInstanceService &
    ApplicationInstancePermissionService & ApplicationGroupService & ApplicationPolicyService & KafkaClusterForCliService &
    KafkaConnectForCliService & ConnectorService & SubjectService & TopicService & KsqlDBForCliService &
    MigrationFixingRbacForAppInstanceService & SelfServeIndexerService & ApplicationRepository & GroupRepository &
    UserRepository & TokenRepository & ManualMigrationRepository & KafkaClusterRepository & CatalogService & CatalogIndexer &
    Database

  /**
   * `makeSome` wires the layers by type and builds each one once. Only `Database.Settings` is left
   * for the caller to supply. A service added to `Services` needs its layer listed here, or the
   * build fails to compile.
   */
  val appLayer: RLayer[Database.Settings, Services] = ZLayer.makeSome[Database.Settings, Services](
    Database.live,
    ApplicationRepository.live,
    ApplicationInstanceRepository.live,
    ApplicationInstancePermissionRepository.live,
    ApplicationPolicyRepository.live,
    ApplicationGroupRepository.live,
    GroupRepository.live,
    UserRepository.live,
    TokenRepository.live,
    ManualMigrationRepository.live,
    TopicMetadataRepository.live,
    SchemaMetadataRepository.live,
    ConnectMetadataRepository.live,
    AuditLogEventRepository.live,
    AuditLogService.live,
    PlatformPermissionService.live,
    KafkaClusterRepository.live,
    CertificateRepository.live,
    EncryptionClient.live,
    KafkaClusterService.live,
    KafkaClientFactory.live,
    KafkaConnectAutoRestartService.live,
    KafkaClientProvider.live,
    AclService.live,
    ApplicationService.live,
    ApplicationInstanceService.live,
    ApplicationInstancePermissionService.live,
    ApplicationGroupService.live,
    ApplicationPolicyService.live,
    TopicService.live,
    SubjectService.live,
    ConnectorService.live,
    KafkaConnectForCliServiceLive.layer,
    KafkaClusterForCliServiceLive.layer,
    KsqlDBForCliService.live,
    SelfServeIndexerServiceLive.layer,
    MigrationFixingRbacForAppInstanceServiceLive.layer,
    UnlicensedPlatform.layer,
    SilentSegmentInterceptor.layer,
    TrustedHeaderSignIn.layer,
    AuthenticationChecker.live,
    MetadataRepository.live,
    LabelColorRepository.live,
    CatalogService.live,
    CatalogIndexer.live
  )

  /**
   * Each resource's endpoints need only part of `Services`. The bound `R >: Services` guarantees
   * `Services` satisfies them, so widening gives every list the same type and lets them be
   * concatenated.
   */
  private def widen[R >: Services](endpoints: List[ZServerEndpoint[R, Any]]): List[ZServerEndpoint[Services, Any]] =
    endpoints.map(_.widen[Services])

  /**
   * Every resource's endpoints, plus the internal catalog endpoints, go into a single list that
   * one interpreter serves.
   */
  val endpoints: List[ZServerEndpoint[Services, Any]] =
    widen(Applications.endpoints) ++ widen(ApplicationInstances.endpoints) ++ widen(ApplicationInstancePermissions.endpoints) ++
      widen(ApplicationGroups.endpoints) ++ widen(TopicPolicies.endpoints) ++ widen(KafkaClusters.endpoints) ++
      widen(KafkaConnects.endpoints) ++ widen(Connectors.endpoints) ++ widen(Subjects.endpoints) ++
      widen(Catalogs.endpoints) ++ widen(Catalogs.internalEndpoints)

  /** Stores the admin API key (hashed) unless it is stored already. */
  private def seedAdminKey(key: String): URIO[TokenRepository, Unit] =
    // The key is hashed with the same function `AuthenticationCheckerLive` applies to bearer
    // tokens, so the seeded key authenticates as an admin.
    val hashed = AuthenticationChecker.hashKey(key)
    // A token is created only when no token has this hash. Restarting with the same key adds
    // nothing, and a changed key adds another token without removing the earlier one.
    ZIO.serviceWithZIO[TokenRepository](tokens =>
      ZIO.whenZIO(tokens.findByHashedKey(hashed).map(_.isEmpty))(Clock.instant.flatMap { now =>
        val token = AdminToken(UUID.randomUUID(), OrganizationId.defaultOrg, "admin", hashed, Some("ADMIN_API_KEY"), None, None, now)
        tokens.create(token, hashed)
      }).unit
    )

  /** What runs once before serving: the admin key seed, the RBAC repair migration, then the catalog indexer starts. */
  def start(adminApiKey: Option[String]): URIO[Services, Unit] =
    // With no key, `foreachDiscard` over the `Option` does nothing. The indexer is forked as a
    // daemon, so `start` returns at once. `Schedule.spaced` waits the interval after each run
    // ends.
    ZIO.foreachDiscard(adminApiKey)(seedAdminKey) *>
      ZIO.serviceWithZIO[MigrationFixingRbacForAppInstanceService](_.run) *>
      // The catalog indexer runs now, then every CATALOG_INDEX_INTERVAL seconds, in the background.
      ZIO.serviceWithZIO[CatalogIndexer](_.indexAll.repeat(Schedule.spaced(CatalogIndexer.interval)).forkDaemon).unit

  /** Serves the API on `port` (0: any free port) while the scope lasts; answers the bound port. */
  def serve(port: Int): RIO[Services & Scope, Int] =
    // `build` ties the server to the caller's `Scope`, which releases it when the scope closes.
    // `install` answers the bound port, which differs from `port` when 0 asks for any free one.
    Server.defaultWithPort(port).build.flatMap(server =>
      Server.install(ZioHttpInterpreter().toHttp(endpoints)).provideSomeEnvironment[Services](_ ++ server)
    )

  def run: Task[Unit] =
    // The settings are read once, when `run` is evaluated.
    val settings = Settings.fromEnv
    // `ZIO.never` keeps the scope, and so the server, open until the program is interrupted.
    val serving = serve(settings.httpPort).flatMap(port => ZIO.logInfo(s"Serving the API on port $port")) *> ZIO.never
    (start(settings.adminApiKey) *> ZIO.scoped(serving)).provide(ZLayer.succeed(Database.Settings.fromEnv), appLayer)
