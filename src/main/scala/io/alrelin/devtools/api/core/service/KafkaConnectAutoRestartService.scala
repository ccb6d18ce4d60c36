package io.alrelin.devtools.api.core.service

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.errors.ConsoleError
import zio.IO

import java.time.Duration

/** Schedules the periodic restart of the failed tasks of connectors. */
trait KafkaConnectAutoRestartService:
  def getAutoRestartJob(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName): IO[ConsoleError, Option[AutoRestartJob]]

  def getAutoRestartJobs(connectId: KafkaConnectId, caller: ApiCaller): IO[ConsoleError, List[AutoRestartJob]]

  /** Starts the job, or changes its interval. */
  def activateOrUpdateAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName, interval: Duration): IO[ConsoleError, Unit]

  def stopAutoRestart(connectId: KafkaConnectId, caller: ApiCaller, name: ConnectorName): IO[ConsoleError, Unit]
