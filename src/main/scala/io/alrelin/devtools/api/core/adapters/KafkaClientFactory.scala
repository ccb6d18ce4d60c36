package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.model.{BrokerConnectionParams, ConfluentSchemaRegistryConnectionParams, KafkaConnectConnectionParams}
import org.apache.kafka.clients.admin.Admin
import zio.{Ref, Task, TaskLayer, ULayer, ZIO, ZLayer}

import scala.jdk.CollectionConverters.*

/** Builds the clients of a cluster's brokers, schema registry and Kafka Connects. */
trait KafkaClientFactory:
  /** The same parameters give the same client. */
  def makeCachedConfluentSchemaRegistryClient(params: ConfluentSchemaRegistryConnectionParams): TaskLayer[ConfluentSchemaRegistryClient]

  /** The same parameters give the same client. */
  def makeCachedAdminClient(params: BrokerConnectionParams): TaskLayer[KafkaAdminClient]

  def makeKafkaConnectClient(params: KafkaConnectConnectionParams): TaskLayer[KafkaConnectClient]

object KafkaClientFactory:
  /** The admin clients it made are closed when the layer is released. */
  val live: ULayer[KafkaClientFactory] = ZLayer.scoped(
    for
      admins     <- ZIO.acquireRelease(Ref.Synchronized.make(Map.empty[BrokerConnectionParams, KafkaAdminClientLive]))(
                      _.get.flatMap(m => ZIO.foreachDiscard(m.values)(c => ZIO.attemptBlocking(c.admin.close()).ignore))
                    )
      registries <- Ref.Synchronized.make(Map.empty[ConfluentSchemaRegistryConnectionParams, ConfluentSchemaRegistryClient])
    yield KafkaClientFactoryLive(admins, registries)
  )

  /** The admin client properties: the cluster's own, and its CA certificates as a PEM trust store when given. */
  def adminProperties(params: BrokerConnectionParams): Map[String, String] =
    Map("bootstrap.servers" -> params.bootstrapServers) ++ params.properties ++
      Option.when(params.caPems.nonEmpty)(
        Map("ssl.truststore.type" -> "PEM", "ssl.truststore.certificates" -> params.caPems.map(_.pem).mkString("\n"))
      ).getOrElse(Map.empty)

final case class KafkaClientFactoryLive(
    admins: Ref.Synchronized[Map[BrokerConnectionParams, KafkaAdminClientLive]],
    registries: Ref.Synchronized[Map[ConfluentSchemaRegistryConnectionParams, ConfluentSchemaRegistryClient]]
) extends KafkaClientFactory:
  private def cached[K, V](cache: Ref.Synchronized[Map[K, V]], key: K)(make: Task[V]): Task[V] =
    cache.modifyZIO(m => m.get(key).fold(make.map(v => (v, m.updated(key, v))))(v => ZIO.succeed((v, m))))

  def makeCachedConfluentSchemaRegistryClient(params: ConfluentSchemaRegistryConnectionParams): TaskLayer[ConfluentSchemaRegistryClient] =
    ZLayer(cached(registries, params)(ConfluentSchemaRegistryClient.make(params)))

  def makeCachedAdminClient(params: BrokerConnectionParams): TaskLayer[KafkaAdminClient] =
    ZLayer(cached(admins, params)(ZIO.attempt(KafkaAdminClientLive(Admin.create((KafkaClientFactory.adminProperties(params): Map[String, AnyRef]).asJava)))))

  def makeKafkaConnectClient(params: KafkaConnectConnectionParams): TaskLayer[KafkaConnectClient] =
    ZLayer(KafkaConnectClient.make(params))
