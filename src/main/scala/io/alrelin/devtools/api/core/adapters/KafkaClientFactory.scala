package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.model.{BrokerConnectionParams, ConfluentSchemaRegistryConnectionParams, KafkaConnectConnectionParams}
import zio.TaskLayer

/** Builds the clients of a cluster's brokers, schema registry and Kafka Connects. */
trait KafkaClientFactory:
  /** The same parameters give the same client. */
  def makeCachedConfluentSchemaRegistryClient(params: ConfluentSchemaRegistryConnectionParams): TaskLayer[ConfluentSchemaRegistryClient]

  /** The same parameters give the same client. */
  def makeCachedAdminClient(params: BrokerConnectionParams): TaskLayer[KafkaAdminClient]

  def makeKafkaConnectClient(params: KafkaConnectConnectionParams): TaskLayer[KafkaConnectClient]
