package io.alrelin.core.service.platform

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.values.ResourceName

/**
 * A resource of the RBAC on which permissions are granted. For the Kafka resources, `nameOrPattern` is a literal
 * name, or a prefix followed by "*" for a prefixed pattern, and `cluster` is the id of the cluster
 * (`Some(clusterId.toString)`).
 */
sealed trait Resource

object Resource:
  /** A Kafka resource that an application instance can own: a topic, a consumer group, a subject or a connector. */
  sealed trait SealedResource extends Resource

  final case class Topic(nameOrPattern: String, cluster: Option[String]) extends SealedResource

  final case class Subject(nameOrPattern: String, cluster: Option[String]) extends SealedResource

  final case class ConsumerGroup(nameOrPattern: String, cluster: Option[String]) extends SealedResource

  final case class KafkaConnect(namespace: KafkaConnectNamespace, connectorNameOrPattern: String) extends SealedResource

  /** Where a connector lives. */
  sealed trait KafkaConnectNamespace

  object KafkaConnectNamespace:
    /** A Kafka Connect cluster, given by the id of its Kafka cluster and its own id. */
    final case class ClusterIdAndConnectId(clusterId: String, connectId: KafkaConnectId) extends KafkaConnectNamespace

  /** A self-serve application. */
  final case class GovernanceApplication(application: ResourceName) extends Resource

  /** An instance of a self-serve application. */
  final case class GovernanceApplicationInstance(appInstance: ResourceName, application: ResourceName) extends Resource

  /** A group of users, by its id rendered as a string. */
  final case class Group(id: String) extends Resource

  /** The platform as a whole, which holds the platform-wide permissions. */
  case object Platform extends Resource
