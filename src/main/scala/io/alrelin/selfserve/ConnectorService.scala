/*
 * Manages Kafka Connect connectors for self-serve callers: it reads one or all connectors of a
 * connect cluster, and it creates, upserts (also as a dry run) and deletes them, each behind
 * platform permission checks. Every operation first turns the Kafka cluster and connect cluster
 * slugs, within the caller's organization, into ids and a connect client, then checks the caller's
 * permission on the connector resource. A returned connector merges the remote config with stored
 * labels and, when an auto-restart job exists, labels describing that job. Writes split a
 * connector back into its connect config, its user-defined labels and its auto-restart job.
 * Create, upsert and delete are wrapped in audit-log recording, and real changes also send forked
 * audit events; dry runs write nothing and send nothing.
 */
package io.alrelin.selfserve

import cats.data.NonEmptyList
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.{AlrelinLabel, LabelKey}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.selfserve.Connector
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId
import io.alrelin.core.v3.domain.Realm
import io.alrelin.core.v3.request.PermissionError
import io.alrelin.devtools.api.common.types.kafkaconnect
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient.Error.ResourceNotFound
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.devtools.api.core.service.KafkaConnectAutoRestartService
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.metadata.db.repository.ConnectMetadataRepository
import zio.prelude.NonEmptySet
import zio.{IO, URLayer, ZIO, ZLayer, durationInt}

import scala.jdk.CollectionConverters.{CollectionHasAsScala, MapHasAsScala}

/**
 * Connector operations addressed by Kafka cluster slug and connect cluster slug; the caller's
 * organization and permissions govern each call, and failures are reported as ConsoleError.
 */
trait ConnectorService {

  /**
   * Returns None when the connector is not deployed, but fails with a permission error first if
   * the caller lacks config view rights on it.
   */
  def findByName(
    name: kafkaconnect.ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, Option[Connector]]

  /**
   * Returns only the connectors the caller may view; a connect cluster with no connectors gives an
   * empty list.
   */
  def list(
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, List[Connector]]

  /**
   * Creates or updates the connector and reports whether it was Created, Updated or NotChanged.
   */
  def upsert(
    connector: Connector,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, UpsertResult]

  /**
   * Computes the same UpsertResult as upsert without writing anything.
   */
  def dryUpsert(
    connector: Connector,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, UpsertResult]

  /**
   * True when a connector was deleted, false when it was not found.
   */
  def delete(
    name: kafkaconnect.ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, Boolean]

  /**
   * Like upsert, but fails with a conflict when the connector already exists.
   */
  def create(
    connector: Connector,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, Unit]

}

object ConnectorService {
  /**
   * Forbidden error whose message names a user by email, an application instance token by instance
   * name, or an admin token as Admin.
   */
  final case class NoRightOnConnector(
    name: ConnectorName,
    permission: PlatformPermission,
    caller: ApiCaller
  ) extends ConsoleError(
        ConsoleErrorKind.Forbidden,
        "No Ownership",
        caller match {
          case user: ApiCaller.User                                   =>
            s"User ${user.userEmail} does not have the permission ${permission} to perform on connector ${name}"
          case token: ApiCaller.Token.ApplicationInstanceToken        =>
            s"Application Instance ${token.applicationInstanceName} does not have the permission ${permission} to perform on connector ${name}"
          case _: ApiCaller.Token.AdminToken                          =>
            s"Admin does not have the permission ${permission} to perform on connector ${name}"
        },
        None
      )

  /**
   * Conflict raised by create when the connector name is already deployed.
   */
  final case class ConnectorAlreadyExists(
    name: ConnectorName
  ) extends ConsoleError(
        ConsoleErrorKind.Conflict,
        "Connector Already Exists",
        s"Connector ${name} already exists",
        None
      )

  final case class ClusterNotFound(name: ClusterSlug)
      extends ConsoleError(ConsoleErrorKind.NotFound, "Cluster  Not Found", s"Cluster ${name} not found", None)

  /**
   * Raised both when the slug matches no connect cluster of the Kafka cluster and when no client
   * can be obtained for it.
   */
  final case class ConnectClusterNotFound(kafkaCluster: ClusterSlug, name: KafkaConnectSlug)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "Connect Cluster Not Found",
        s"Connect Cluster ${name} on cluster ${kafkaCluster} not found",
        None
      )

  /**
   * Bad request for a frequency label that is not a whole number of seconds in the allowed range;
   * the raw label value is echoed back.
   */
  final case class InvalidValueForAutoRestartFrequency(duration: String)
      extends ConsoleError(
        ConsoleErrorKind.BadRequest,
        "Invalid alrelin.io/auto-restart-frequency",
        s"Invalid value for alrelin.io/auto-restart-frequency: $duration, expected a value between 600 (10 minutes) and 86400 (1 day)",
        None
      )

  /**
   * Bounds in seconds for the auto-restart frequency label, 600 and 86400, both inclusive in
   * validateAutoRestart.
   */
  private[selfserve] val AutoRestartMinFrequency = 10.minutes.toSeconds
  private[selfserve] val AutoRestartMaxFrequency = 1.day.toSeconds

  /**
   * Reads the seven required services from the environment and passes them to the
   * ConnectorServiceLive constructor.
   */
  val live: URLayer[
    KafkaClientProvider
      with PlatformPermissionService
      with KafkaClusterRepository
      with AuditLogService
      with KafkaConnectAutoRestartService
      with ConnectMetadataRepository
      with AuditLogEventRepository,
    ConnectorServiceLive
  ] =
    ZLayer.scoped {
      for {
        kafkaClientProvider         <- ZIO.service[KafkaClientProvider]
        permissionService           <- ZIO.service[PlatformPermissionService]
        clusterRepository           <- ZIO.service[KafkaClusterRepository]
        autoRestartService          <- ZIO.service[KafkaConnectAutoRestartService]
        connectorMetadataRepository <- ZIO.service[ConnectMetadataRepository]
        auditLogService             <- ZIO.service[AuditLogService]
        auditLogs                   <- ZIO.service[AuditLogEventRepository]
      } yield new ConnectorServiceLive(kafkaClientProvider, permissionService, clusterRepository, autoRestartService, connectorMetadataRepository, auditLogService, auditLogs)
    }

}

/**
 * Keeps no mutable state; every call re-resolves the cluster, the client and the permissions, so
 * results reflect the current remote and stored state.
 */
class ConnectorServiceLive(
  kafkaClientProvider: KafkaClientProvider,
  permissionService: PlatformPermissionService,
  clusterRepository: KafkaClusterRepository,
  autoRestartService: KafkaConnectAutoRestartService,
  connectorMetadataRepository: ConnectMetadataRepository,
  auditLogService: AuditLogService,
  auditLogs: AuditLogEventRepository
) extends ConnectorService {

  /**
   * Runs internalUpsert with isCreate set, so an existing connector fails with
   * ConnectorAlreadyExists before anything is written. The audit record gets no prior state and
   * update = false, and the UpsertResult is discarded.
   */
  override def create(connector: Connector, clusterName: ClusterSlug, connectCluster: KafkaConnectSlug, caller: ApiCaller): IO[ConsoleError, Unit] =
    AuditLogEventRepository.logUpsert(
      auditLogs,
      caller,
      connector.name,
      ZIO.none,
      Some(connector),
      update = false,
      Some(clusterName),
      Some(connectCluster.value),
      internalUpsert(connector, clusterName, connectCluster, caller, false, true)
    ).unit

  /**
   * Resolves the caller's permissions on all named connectors in one call and returns the names
   * whose permission set contains the requested one. Example: for {a, b} where only a grants
   * KafkaConnectsConfigView, asking for that permission yields {a}.
   */
  private def filterConnectorWithPermission(
    connectors: NonEmptySet[ConnectorName],
    clusterId: ClusterId,
    connectCluster: KafkaConnectId,
    caller: ApiCaller,
    permission: PlatformPermission
  ): ZIO[Any, PermissionError, Set[ConnectorName.Type]] = {
    permissionService
      .resolvePermissions(
        Realm.fromOrganizationId(caller.organizationId),
        caller,
        connectors.map(name => Resource.KafkaConnect(ClusterIdAndConnectId(clusterId.toString, connectCluster), name)).toSet
      )
      .map { permissions =>
        // Names are rebuilt from each resolved resource's connectorNameOrPattern, so the result
        // comes from the resources returned, not from the input set.
        permissions
          .filter { case (_, permissions) => permissions.contains(permission) }
          .keySet
          .map(c => kafkaconnect.ConnectorName.unsafe(c.connectorNameOrPattern))
      }
  }

  /**
   * Turns a remote connector config into the Connector model. Stored labels are appended after the
   * auto-restart labels, so a stored label with the same key wins. Example: a job with a 900
   * second interval and no stored labels gives AutoRestartEnabled -> true and AutoRestartFrequency
   * -> 900.
   */
  private def toConnector(
    name: ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    config: Map[String, String],
    autoRestartJob: Option[AutoRestartJob],
    labels: Map[LabelKey, String]
  ): Connector = {
    val autoRestart: Option[Map[LabelKey, String]] = autoRestartJob.map(job =>
      Map(
        AlrelinLabel.AutoRestartEnabled.label -> "true",
        AlrelinLabel.AutoRestartFrequency.label -> job.interval.getSeconds.toString
      )
    )
    // The name is dropped from the config as it is already a field of the Connector
    Connector(name, clusterName, connectCluster, autoRestart.getOrElse(Map.empty) ++ labels, config - "name")
  }

  /**
   * Checks the frequency only when the label is present and auto restart is enabled; otherwise it
   * passes. The value must parse as a Long between 600 and 86400 inclusive: 600 and 3600 pass,
   * while 300, 90000 and 10m fail with InvalidValueForAutoRestartFrequency.
   */
  private def validateAutoRestart(connector: Connector): Either[ConsoleError, Unit] = {
    connector.labels.get(AlrelinLabel.AutoRestartFrequency.label) match {
      case Some(value) if connector.autoRestartEnabled =>
        Either.cond(
          test = value.toLongOption.exists(v => v >= ConnectorService.AutoRestartMinFrequency && v <= ConnectorService.AutoRestartMaxFrequency),
          right = (),
          left = ConnectorService.InvalidValueForAutoRestartFrequency(value)
        )
      case _                                           => Right(())
    }
  }

  /**
   * Fails with NoRightOnConnector when the caller lacks the permission on this one connector. A
   * PermissionError from resolving permissions becomes a defect through orDie, not a typed
   * failure.
   */
  private def hasPermissionOnConnector(connector: ConnectorName, clusterId: ClusterId, connectCluster: KafkaConnectId, caller: ApiCaller, permission: PlatformPermission) = {
    ZIO.whenZIO(filterConnectorWithPermission(NonEmptySet(connector), clusterId, connectCluster, caller, permission).map(_.isEmpty).orDie)(
      ZIO.fail(ConnectorService.NoRightOnConnector(connector, permission, caller))
    )
  }

  /**
   * Resolves the Kafka cluster by slug within the caller's organization, then its connect cluster
   * by slug, then a client for the pair, and returns the client with both ids. A missing cluster
   * fails with ClusterNotFound. A missing connect cluster, or a provider that returns no client,
   * fails with ConnectClusterNotFound. Provider errors become defects.
   */
  private def getKafkaConnectClient(
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): ZIO[Any, ConsoleError, (KafkaConnectClient, ClusterId.Type, KafkaConnectId.Type)] = {
    for {
      (clusterId, connectId) <- clusterRepository
        .findByClusterSlug(caller.organizationId, clusterName)
        .someOrFail(ConnectorService.ClusterNotFound(clusterName))
        .map(k => k.kafkaConnects.find(_.slug == connectCluster).map(c => k.id -> c.id))
        .someOrFail(ConnectorService.ConnectClusterNotFound(clusterName, connectCluster))
      connectClient          <- kafkaClientProvider
        .kafkaConnectClient(clusterId, connectId, caller.organizationId)
        .orDie
        .someOrFail(ConnectorService.ConnectClusterNotFound(clusterName, connectCluster))
    } yield (connectClient, clusterId, connectId)
  }

  /**
   * Shared lookup for findByName and for upsert's audit record; checkPermission false skips the
   * KafkaConnectsConfigView check. ResourceNotFound from the connect API gives None, while other
   * client errors and auto-restart errors become defects. The job and labels are still read when
   * the connector is missing, and absent labels become an empty map.
   */
  def internalFindByName(
    name: kafkaconnect.ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller,
    checkPermission: Boolean
  ): IO[ConsoleError, Option[Connector]] = {
    for {
      (connectClient, clusterId, connectId) <- getKafkaConnectClient(clusterName, connectCluster, caller)
      // The permission check runs before the connector is fetched, so a caller without view rights
      // gets Forbidden whether or not the connector exists.
      _                                     <- ZIO.when(checkPermission)(hasPermissionOnConnector(name, clusterId, connectId, caller, PlatformPermission.KafkaConnectsConfigView))
      connector                             <- connectClient
        .getConnectorDefinition(name)
        .map(Some(_))
        .catchSome { case ResourceNotFound(_) =>
          ZIO.succeed(None)
        }
        .orDie
      autoRestart                           <- autoRestartService.getAutoRestartJob(connectId, caller, name).orDie
      labels                                <- connectorMetadataRepository
        .getLabelsByConnector(caller.organizationId, clusterName, connectId, connectCluster, name)
    } yield connector.map(definition => toConnector(name, clusterName, connectCluster, definition.getConfig.asScala.toMap, autoRestart, labels.getOrElse(Map.empty)))
  }

  override def findByName(
    name: kafkaconnect.ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, Option[Connector]] = {
    internalFindByName(name, clusterName, connectCluster, caller, true)
  }

  /**
   * Lists all deployed connectors, keeps those the caller may view, and joins each one with its
   * auto-restart job and stored labels.
   */
  override def list(clusterName: ClusterSlug, connectCluster: KafkaConnectSlug, caller: ApiCaller): IO[ConsoleError, List[Connector]] = {
    for {
      (connectClient, clusterId, connectId) <- getKafkaConnectClient(clusterName, connectCluster, caller)
      connectors                            <- connectClient.getDeployedConnectors().orDie
      names                                  = connectors.getConnectorNames.asScala.map(kafkaconnect.ConnectorName.unsafe).toSet
      // With no deployed connectors the NonEmptySet is None, so resolvePermissions is skipped and
      // the permitted set is empty.
      filteredConnectors                    <- ZIO
        .foreach(NonEmptySet.fromIterableOption(names))(filterConnectorWithPermission(_, clusterId, connectId, caller, PlatformPermission.KafkaConnectsConfigView))
        .orDie
        .someOrElse(Set.empty)
      // Jobs are indexed by connector name for the per-definition lookup below; if two jobs share
      // a name, toMap keeps the later one.
      autoRestartJobs                       <- autoRestartService.getAutoRestartJobs(connectId, caller).orDie.map(_.map(job => job.connectorName -> job).toMap)
      // Labels are fetched only for permitted connectors, and only when there is at least one;
      // otherwise the map is empty.
      labelsByConnector                     <- ZIO
        .foreach(NonEmptyList.fromList(filteredConnectors.toList))(
          connectorMetadataRepository.getLabels(caller.organizationId, clusterName, connectId, connectCluster, _)
        )
        .map(_.getOrElse(Map.empty))
    } yield (connectors.getAllDefinitions.asScala.toList
      .collect {
        // Definitions of connectors the caller may not view are dropped here; permitted ones with
        // no job or no stored labels get none.
        case definition if filteredConnectors.contains(ConnectorName.unsafe(definition.getName)) =>
          toConnector(
            ConnectorName.unsafe(definition.getName),
            clusterName,
            connectCluster,
            definition.getConfig.asScala.toMap,
            autoRestartJobs.get(ConnectorName.unsafe(definition.getName)),
            labelsByConnector.getOrElse(ConnectorName.unsafe(definition.getName), Map.empty)
          )
      })
  }

  /**
   * Decides whether the auto-restart schedule must change, applies the change unless dryRun, and
   * returns true when one was needed. An existing job with a different interval while enabled is
   * updated, an existing job while disabled is stopped, and a missing job while enabled is
   * activated. Anything else, including a job whose interval already matches, returns false.
   * Example: a job at 600 seconds and a connector asking for 900 gives activateOrUpdateAutoRestart
   * and true.
   */
  private def upsertAutoRestartJob(
    connectId: KafkaConnectId,
    connector: Connector,
    caller: ApiCaller,
    autoRestartJob: Option[AutoRestartJob],
    dryRun: Boolean
  ): ZIO[Any, ConsoleError, Boolean] = {
    autoRestartJob match {
      case Some(job) if connector.autoRestartEnabled && connector.autoRestartDuration != job.interval =>
        ZIO.when(!dryRun)(autoRestartService.activateOrUpdateAutoRestart(connectId, caller, connector.name, connector.autoRestartDuration)).as(true)
      case Some(_) if !connector.autoRestartEnabled                                                   =>
        ZIO.when(!dryRun)(autoRestartService.stopAutoRestart(connectId, caller, connector.name)).as(true)
      case None if connector.autoRestartEnabled                                                       =>
        ZIO.when(!dryRun)(autoRestartService.activateOrUpdateAutoRestart(connectId, caller, connector.name, connector.autoRestartDuration)).as(true)
      case _                                                                                          =>
        ZIO.succeed(false)
    }
  }

  /**
   * Core of create, upsert and dryUpsert. Validation, the conflict check and the permission check
   * all run before any write, so a failure there leaves the connector, labels and job untouched.
   * The existing definition decides the permission needed: KafkaConnectsConfigEdit when it exists,
   * KafkaConnectsCreate when not. updateConnector serves both for creating and for updating.
   */
  private def internalUpsert(
    connector: Connector,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller,
    dryRun: Boolean,
    isCreate: Boolean = false
  ) = {
    for {
      (connectClient, clusterId, connectId) <- getKafkaConnectClient(clusterName, connectCluster, caller)
      // Checked before any remote call, so a bad frequency fails without contacting the connect
      // cluster.
      _                                     <- ZIO.fromEither(validateAutoRestart(connector))
      // get the connector for later
      connectorOpt                          <- connectClient
        .getConnectorDefinition(connector.name)
        .map(Some(_))
        .catchSome { case ResourceNotFound(_) =>
          ZIO.succeed(None)
        }
        .orDie
      // Only create rejects an existing connector; upsert treats it as an update.
      _                                     <- ZIO.when(isCreate && connectorOpt.isDefined)(ZIO.fail(ConnectorService.ConnectorAlreadyExists(connector.name)))
      autoRestartJob                        <- autoRestartService.getAutoRestartJob(connectId, caller, connector.name).orDie
      // validate current permissions
      _                                     <- ZIO
        .foreach(connectorOpt)(_ => hasPermissionOnConnector(connector.name, clusterId, connectId, caller, PlatformPermission.KafkaConnectsConfigEdit))
        .someOrElseZIO(hasPermissionOnConnector(connector.name, clusterId, connectId, caller, PlatformPermission.KafkaConnectsCreate))
      // update or create the connector
      _                                     <- ZIO.when(!dryRun)(connectClient.updateConnector(connector.name, connector.config).orDie)

      // in a dry run, labels count as changed unless the stored ones are the same
      upsertLabelsResult <- ZIO.when(!dryRun)(
        connectorMetadataRepository
          .upsertLabels(
            caller.organizationId,
            clusterId,
            clusterName,
            connectId,
            connectCluster,
            connector.name,
            connector.userDefinedLabels
          )
      )
        .someOrElseZIO(connectorMetadataRepository.getLabelsByConnector(caller.organizationId, clusterName, connectId, connectCluster, connector.name).map(_.forall(_ != connector.userDefinedLabels)))

      // create or update autorestart schedule if needed
      autoRestartResult                     <- upsertAutoRestartJob(connectId, connector, caller, autoRestartJob, dryRun)
      // Created when there was no prior definition. Otherwise the result is NotChanged only if the
      // prior config without its name key equals the requested config and neither the job nor the
      // labels changed; in every other case it is Updated. The comparison uses the definition read
      // before updateConnector. In a dry run, missing stored labels count as changed.
      result                                 = connectorOpt.fold(UpsertResult.Created) { c =>
        if (c.getConfig.asScala.toMap - "name" == connector.config && !autoRestartResult && !upsertLabelsResult)
          UpsertResult.NotChanged
        else UpsertResult.Updated
      }
      // Audit events are forked and sent only for real Created or Updated results; NotChanged
      // results and dry runs send none.
      _                                     <- ZIO.when(!dryRun) {
        ZIO.whenCase(result) {
          case UpsertResult.Created =>
            AuditLogService.sendEventForked(auditLogService, AuditLogEvent.Connector.created(clusterId, connectId, connector.name, caller))
          case UpsertResult.Updated =>
            AuditLogService.sendEventForked(auditLogService, AuditLogEvent.Connector.updated(clusterId, connectId, connector.name, caller))
          case _                    => ZIO.unit
        }
      }
    } yield result

  }

  /**
   * The audit record's prior state comes from internalFindByName without the permission check;
   * internalUpsert then makes its own Edit or Create check.
   */
  override def upsert(connector: Connector, clusterName: ClusterSlug, connectCluster: KafkaConnectSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult] = {
    AuditLogEventRepository.logUpsert(
      auditLogs,
      caller,
      connector.name,
      internalFindByName(connector.name, clusterName, connectCluster, caller, false),
      Some(connector),
      false,
      Some(clusterName),
      Some(connectCluster.value),
      internalUpsert(connector, clusterName, connectCluster, caller, false)
    )
  }

  override def dryUpsert(
    connector: Connector,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, UpsertResult] =
    // Not wrapped in audit logging, and ConnectorAlreadyExists is never raised here because
    // isCreate keeps its default of false.
    internalUpsert(connector, clusterName, connectCluster, caller, dryRun = true)

  override def delete(
    name: kafkaconnect.ConnectorName,
    clusterName: ClusterSlug,
    connectCluster: KafkaConnectSlug,
    caller: ApiCaller
  ): IO[ConsoleError, Boolean] =
    // Requires KafkaConnectsDelete even when the connector is absent. ResourceNotFound yields
    // false and no event, other client errors become defects, and logDelete wraps the whole effect
    // for the audit record.
    AuditLogEventRepository.logDelete(auditLogs, caller, name, Some(clusterName), Some(connectCluster.value), for {
      (connectClient, clusterId, connectId) <- getKafkaConnectClient(clusterName, connectCluster, caller)
      _                                     <- hasPermissionOnConnector(name, clusterId, connectId, caller, PlatformPermission.KafkaConnectsDelete)
      result                                <- connectClient
        .deleteConnector(name)
        .catchSome { case ResourceNotFound(_) =>
          ZIO.succeed(false)
        }
        .orDie
      _                                     <- ZIO.when(result) {
        AuditLogService.sendEventForked(auditLogService, AuditLogEvent.Connector.deleted(clusterId, connectId, name, caller))
      }
    } yield result)
}
