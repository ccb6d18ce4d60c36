package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.devtools.api.core.model.{Topic, TopicConfigs}
import io.alrelin.devtools.api.core.model.acl.AclBinding
import zio.Task
import zio.prelude.NonEmptySet

/** An admin client of one Kafka cluster. */
trait KafkaAdminClient:
  def createAcls(acls: NonEmptySet[AclBinding]): Task[Unit]

  def deleteAcls(acls: NonEmptySet[AclBinding]): Task[Unit]

  /** Deletes every record of the topics. */
  def emptyTopics(topics: NonEmptySet[TopicName]): Task[Unit]

  def listTopics(): Task[List[TopicName]]

  /** Fails with kafka-clients' UnknownTopicOrPartitionException when a topic does not exist. */
  def describeTopics(names: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]]

  def describeTopicConfig(name: TopicName): Task[Option[TopicConfigs]]

  def deleteTopics(names: NonEmptySet[TopicName]): Task[Unit]

  /** Sets the key, or removes it when the value is None; a dry run only validates. */
  def alterTopicConfig(name: TopicName, key: TopicConfigKey, value: Option[TopicConfigValue], dryRun: Boolean): Task[Unit]

  def createTopic(
      name: TopicName,
      partitions: PartitionsCount,
      replicationFactor: ReplicationFactor,
      configs: TopicConfigs,
      dryRun: Boolean
  ): Task[Unit]

  /** Raises the topic's partition count to `count`. */
  def createPartitions(name: TopicName, count: PartitionsCount): Task[Unit]
