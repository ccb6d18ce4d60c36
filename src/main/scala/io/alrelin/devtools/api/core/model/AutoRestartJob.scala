package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName

import java.time.Duration

/** A scheduled job that restarts a connector's failed tasks every `interval`. */
final case class AutoRestartJob(connectorName: ConnectorName, interval: Duration)
