package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import zio.IO

import scala.jdk.CollectionConverters.*

/** A client of one Kafka Connect cluster's REST API. */
trait KafkaConnectClient:
  def getConnectorDefinition(name: ConnectorName): IO[KafkaConnectClient.Error, KafkaConnectClient.ConnectorDefinition]

  def getDeployedConnectors(): IO[KafkaConnectClient.Error, KafkaConnectClient.DeployedConnectors]

  /** Creates the connector, or replaces its config. */
  def updateConnector(name: ConnectorName, config: Map[String, String]): IO[KafkaConnectClient.Error, Unit]

  def deleteConnector(name: ConnectorName): IO[KafkaConnectClient.Error, Boolean]

object KafkaConnectClient:
  sealed abstract class Error(message: String) extends Exception(message)

  object Error:
    final case class ResourceNotFound(message: String) extends Error(message)

  /** A connector: its name and its config. */
  final case class ConnectorDefinition(name: String, config: Map[String, String]):
    def getName: String                          = name
    def getConfig: java.util.Map[String, String] = config.asJava

  final case class DeployedConnectors(definitions: List[ConnectorDefinition]):
    def getConnectorNames: java.util.Collection[String]              = definitions.map(_.name).asJava
    def getAllDefinitions: java.util.Collection[ConnectorDefinition] = definitions.asJava
