/*
 * Stores connector auto-restart jobs in the connect_auto_restart_jobs table and runs each one as a
 * forked fiber. The fiber sleeps for the job's interval, then asks the connector's Kafka Connect
 * client to restart the failed connector and tasks, forever. The fibers Ref maps (connect id,
 * connector name) to the running fiber. Start-up, schedule and stopAutoRestart change it under
 * Ref.Synchronized, so interrupting an old fiber and recording its replacement happen as one step.
 * Writes go to the database before the fiber map, and reads come from the database only.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.errors.ConsoleError
import io.alrelin.selfserve.KafkaClientProvider
import zio.{Fiber, IO, Ref, Scope, UIO, URLayer, ZIO, ZLayer}

import java.time.Duration
import java.util.UUID

/** Schedules the periodic restart of the failed tasks of connectors. */
trait KafkaConnectAutoRestartService:
  /**
   * Looks for the name among the jobs that getAutoRestartJobs returns; None when no row matches.
   */
  def getAutoRestartJob(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName): IO[ConsoleError, Option[AutoRestartJob]]

  /**
   * Reads the stored rows, not the running fibers, filtered by connect id and the caller's
   * organization.
   */
  def getAutoRestartJobs(connectId: KafkaConnectId, caller: ApiCaller): IO[ConsoleError, List[AutoRestartJob]]

  /** Starts the job, or changes its interval. */
  def activateOrUpdateAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName, interval: Duration): IO[ConsoleError, Unit]

  /**
   * Succeeds even when the connector has no job.
   */
  def stopAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName): IO[ConsoleError, Unit]

object KafkaConnectAutoRestartService:
  /** The stored jobs are resumed at start; every job runs until it is stopped, replaced, or the layer is released. */
  val live: URLayer[Database & KafkaClusterRepository & KafkaClientProvider, KafkaConnectAutoRestartService] =
    // ZLayer.scoped ties ZIO.scope to the layer, so fibers forked into it are interrupted when the
    // layer is released.
    ZLayer.scoped(for
      db       <- ZIO.service[Database]
      clusters <- ZIO.service[KafkaClusterRepository]
      clients  <- ZIO.service[KafkaClientProvider]
      fibers   <- Ref.Synchronized.make(Map.empty[(KafkaConnectId, ConnectorName), Fiber[Nothing, Nothing]])
      scope    <- ZIO.scope
      service   = KafkaConnectAutoRestartServiceLive(db, clusters, clients, scope, fibers)
      _        <- service.jobs("TRUE").flatMap(ZIO.foreachDiscard(_)(service.schedule))
    yield service)

/** A stored job: the connector, the Kafka Connect and Kafka cluster it runs on, and its interval. */
final case class StoredAutoRestartJob(connectId: KafkaConnectId, name: ConnectorName, clusterId: ClusterId, organizationId: OrganizationId, interval: Duration)

/** Jobs are rows of connect_auto_restart_jobs; each active job is a fiber forked in the layer's scope. */
final case class KafkaConnectAutoRestartServiceLive(
    db: Database,
    clusters: KafkaClusterRepository,
    clients: KafkaClientProvider,
    scope: Scope,
    fibers: Ref.Synchronized[Map[(KafkaConnectId, ConnectorName), Fiber[Nothing, Nothing]]]
) extends KafkaConnectAutoRestartService:

  /**
   * where is inserted into the SQL as text, and params bind its "?" placeholders in order. Columns
   * are read by position, and interval_seconds becomes a Duration, so 300 gives five minutes.
   */
  private[service] def jobs(where: String, params: Any*): UIO[List[StoredAutoRestartJob]] =
    db.run(c =>
      Database.query(c, s"SELECT connect_id, connector_name, cluster_id, organization_id, interval_seconds FROM connect_auto_restart_jobs WHERE $where", params*)(rs =>
        StoredAutoRestartJob(
          KafkaConnectId.wrap(rs.getObject(1, classOf[UUID])),
          ConnectorName.unsafe(rs.getString(2)),
          ClusterId.wrap(rs.getObject(3, classOf[UUID])),
          OrganizationId.wrap(rs.getInt(4)),
          Duration.ofSeconds(rs.getLong(5))
        )
      )
    )

  /** Replaces the running fiber of the job's connector: every interval it restarts the failed connector and tasks. */
  private[service] def schedule(job: StoredAutoRestartJob): UIO[Unit] =
    // Every failure is logged as a warning and swallowed, so the forever loop keeps running. That
    // covers a missing client (None becomes a NoSuchElementException through someOrFailException)
    // and a failed restart.
    val restart = clients
      .kafkaConnectClient(job.clusterId, job.connectId, job.organizationId)
      .someOrFailException
      .flatMap(_.restartFailed(job.name))
      .catchAllCause(ZIO.logWarningCause(s"Auto-restart of connector ${job.name} failed", _))
    // Inside updateZIO the old fiber is interrupted before the new one is forked, so each key has
    // at most one fiber. The sleep comes first: with a 60-second interval, the first restart
    // attempt is 60 seconds after scheduling.
    fibers.updateZIO(m =>
      ZIO.foreachDiscard(m.get(job.connectId -> job.name))(_.interrupt) *>
        (ZIO.sleep(job.interval) *> restart).forever.forkIn(scope).map(f => m + ((job.connectId -> job.name) -> f))
    )

  def getAutoRestartJob(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName) =
    getAutoRestartJobs(connectId, caller).map(_.find(_.connectorName == name))

  def getAutoRestartJobs(connectId: KafkaConnectId, caller: ApiCaller) =
    // The caller's organization binds the second placeholder, so jobs of other organizations are
    // not returned.
    jobs("connect_id = ? AND organization_id = ?", connectId, caller.organizationId).map(_.map(j => AutoRestartJob(j.name, j.interval)))

  /**
   * Finds the caller's Kafka cluster that holds this connect id. If none holds it, orDie turns the
   * missing value into a defect rather than a ConsoleError.
   */
  def activateOrUpdateAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName, interval: Duration) =
    for
      cluster <- clusters
                   .listClusters(KafkaClusterRepository.ListClustersFilter(Some(caller.organizationId), None))
                   .map(_.find(_.kafkaConnects.exists(_.id == connectId)))
                   .someOrFailException
                   .orDie
      job      = StoredAutoRestartJob(connectId, name, cluster.id, caller.organizationId, interval)
      // The upsert on (connect_id, connector_name) makes a second activation overwrite the
      // cluster, the organization and the interval instead of adding a row. getSeconds drops any
      // fraction, so 1.5 seconds is stored as 1.
      _       <- db.run(
                   Database.update(
                     _,
                     """INSERT INTO connect_auto_restart_jobs VALUES (?, ?, ?, ?, ?) ON CONFLICT (connect_id, connector_name)
                       |DO UPDATE SET cluster_id = EXCLUDED.cluster_id, organization_id = EXCLUDED.organization_id,
                       |interval_seconds = EXCLUDED.interval_seconds""".stripMargin,
                     connectId, name, cluster.id, caller.organizationId, interval.getSeconds
                   )
                 )
      // The fiber uses the full Duration while the row holds whole seconds, so after the service
      // restarts a job resumes with the truncated interval.
      _       <- schedule(job)
    yield ()

  def stopAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName) =
    // The row is deleted before the fiber is interrupted. A key with no fiber leaves the map as it
    // was.
    db.run(Database.update(_, "DELETE FROM connect_auto_restart_jobs WHERE connect_id = ? AND connector_name = ?", connectId, name)) *>
      fibers.updateZIO(m => ZIO.foreachDiscard(m.get(connectId -> name))(_.interrupt).as(m - (connectId -> name)))
