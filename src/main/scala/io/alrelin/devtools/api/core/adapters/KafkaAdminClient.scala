/*
 * Adapts kafka-clients' Admin to ZIO Tasks for ACLs, topics, topic configs, partitions and disk
 * usage. Each method builds an Admin request, awaits its combined future through `run`, and turns
 * Java collections and raw strings into the domain types. Some operations chain several Admin
 * calls: emptying topics first looks up their partitions, then those partitions' end offsets, then
 * deletes every record below them; sizing first looks up the broker nodes, then their log dirs.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.devtools.api.core.model.{ConfigType, SourceConfig, Topic, TopicConfigEntry, TopicConfigs}
import io.alrelin.devtools.api.core.model.acl.AclBinding
import org.apache.kafka.clients.admin.*
import org.apache.kafka.common.{KafkaFuture, TopicPartition}
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio.{Task, ZIO}
import zio.prelude.NonEmptySet

import java.util.Optional
import scala.collection.immutable.SortedSet
import scala.jdk.CollectionConverters.*

/** An admin client of one Kafka cluster. */
trait KafkaAdminClient:
  def createAcls(acls: NonEmptySet[AclBinding]): Task[Unit]

  def deleteAcls(acls: NonEmptySet[AclBinding]): Task[Unit]

  /** Deletes every record of the topics. */
  def emptyTopics(topics: NonEmptySet[TopicName]): Task[Unit]

  def listTopics(): Task[List[TopicName]]

  /** Fails with kafka-clients' UnknownTopicOrPartitionException when a topic does not exist. */
  def describeTopics(names: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]]

  /** None when the topic does not exist. */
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

  /** Bytes on disk of each topic, its replicas summed, from the brokers' log dirs. */
  def topicSizes(): Task[Map[TopicName, Long]]

/** Over kafka-clients' Admin. */
final case class KafkaAdminClientLive(admin: Admin) extends KafkaAdminClient:
  /**
   * Both this parameter and the one of `fromCompletionStage` are by-name, so the Admin request is
   * only sent when the Task runs, and it is sent again on each rerun or retry.
   */
  private def run[A](future: => KafkaFuture[A]): Task[A] = ZIO.fromCompletionStage(future.toCompletionStage)

  private def topicResource(name: String) = ConfigResource(ConfigResource.Type.TOPIC, name)

  /**
   * `all()` completes only when every binding is created, and it fails if any one of them fails.
   */
  def createAcls(acls: NonEmptySet[AclBinding]): Task[Unit] = run(admin.createAcls(acls.toList.map(_.toKafka).asJava).all()).unit

  def deleteAcls(acls: NonEmptySet[AclBinding]): Task[Unit] =
    // Each binding is deleted through a filter built from that binding.
    run(admin.deleteAcls(acls.toList.map(_.toKafka.toFilter).asJava).all()).unit

  def emptyTopics(topics: NonEmptySet[TopicName]): Task[Unit] =
    for
      // Lists every partition of every requested topic; a single missing topic fails the whole
      // step.
      partitions <- run(admin.describeTopics(topics.toList.asJava).allTopicNames()).map(
                      _.asScala.values.flatMap(d => d.partitions.asScala.map(p => TopicPartition(d.name, p.partition))).toList
                    )
      // The latest spec gives each partition's end offset, meaning the offset the next record will
      // get.
      ends       <- run(admin.listOffsets(partitions.map(_ -> OffsetSpec.latest()).toMap.asJava).all())
      // Deleting before the end offset removes every record present at lookup time without
      // resetting offsets: a partition holding offsets 0 to 99 has end 100, and the next record
      // written still gets offset 100.
      _          <- run(admin.deleteRecords(ends.asScala.map((p, o) => p -> RecordsToDelete.beforeOffset(o.offset)).asJava).all())
    yield ()

  /**
   * Kafka's default ListTopicsOptions leave internal topics out, and the names are sorted before
   * they are wrapped.
   */
  def listTopics(): Task[List[TopicName]] = run(admin.listTopics().names()).map(_.asScala.toList.sorted.map(TopicName.unsafe))

  def describeTopics(names: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]] =
    run(admin.describeTopics(names.toList.asJava).allTopicNames()).map(_.asScala.toMap.map { (name, d) =>
      val n = TopicName.unsafe(name)
      // The replication factor is taken from the first partition's replica count, and is 0 for a
      // topic with no partitions; three partitions with three replicas each give a count of 3 and
      // a factor of 3.
      n -> Topic(n, d.partitions.size, ReplicationFactor.unsafe(d.partitions.asScala.headOption.fold(0)(_.replicas.size)))
    })

  def describeTopicConfig(name: TopicName): Task[Option[TopicConfigs]] =
    // Only one resource is requested, so the head of the result is that topic's config, and a
    // missing topic is mapped to None below.
    run(admin.describeConfigs(List(topicResource(name)).asJava).all())
      .map(_.asScala.values.headOption.map { config =>
        TopicConfigs(SortedSet.from(config.entries.asScala.map { e =>
          val key = TopicConfigKey.unsafe(e.name)
          // Kafka gives a null value for unset or sensitive entries, which becomes None; the
          // following flag is true only when the entry's source is DYNAMIC_TOPIC_CONFIG, meaning
          // it was set on the topic itself.
          TopicConfigEntry(key, Option(e.value).map(TopicConfigValue.unsafe), ConfigType.fromKafka(e.`type`),
            e.source == ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG, SourceConfig.fromKafka(e.source),
            TopicConfigs.brokerKeyName(key), TopicConfigs.defaultValues.get(key), e.isSensitive)
        }))
      })
      .catchSome { case _: UnknownTopicOrPartitionException => ZIO.none }

  def deleteTopics(names: NonEmptySet[TopicName]): Task[Unit] = run(admin.deleteTopics(names.toList.asJava).all()).unit

  def alterTopicConfig(name: TopicName, key: TopicConfigKey, value: Option[TopicConfigValue], dryRun: Boolean): Task[Unit] =
    // Some(v) gives SET with that value, while None gives DELETE with a null value; for example, a
    // Some value for a key sets it and a None removes the topic's override.
    val op = AlterConfigOp(ConfigEntry(key, value.orNull), value.fold(AlterConfigOp.OpType.DELETE)(_ => AlterConfigOp.OpType.SET))
    // `validateOnly(dryRun)` makes the broker check the change without applying it.
    run(admin.incrementalAlterConfigs(Map(topicResource(name) -> List(op).asJavaCollection).asJava, AlterConfigsOptions().validateOnly(dryRun)).all()).unit

  def createTopic(name: TopicName, partitions: PartitionsCount, replicationFactor: ReplicationFactor, configs: TopicConfigs, dryRun: Boolean): Task[Unit] =
    // NewTopic takes boxed Optionals, and the replication factor is narrowed to Short; config
    // entries without a value are left out of the new topic's configs.
    val topic = NewTopic(name, Optional.of(Int.box(partitions)), Optional.of(Short.box(replicationFactor.toShort)))
      .configs(configs.collect { case TopicConfigEntry(k, Some(v), _, _, _, _, _, _) => (k: String) -> (v: String) }.toMap.asJava)
    run(admin.createTopics(List(topic).asJava, CreateTopicsOptions().validateOnly(dryRun)).all()).unit

  def createPartitions(name: TopicName, count: PartitionsCount): Task[Unit] =
    // `increaseTo` sets an absolute partition count rather than adding to it, and Kafka refuses a
    // count that is not above the current one.
    run(admin.createPartitions(Map[String, NewPartitions](name -> NewPartitions.increaseTo(count)).asJava).all()).unit

  /**
   * Sums the size of every replica across all brokers and log dirs, so a topic with three 100-byte
   * replicas gives 300; a topic with no replica info is absent from the map.
   */
  def topicSizes(): Task[Map[TopicName, Long]] =
    for
      nodes <- run(admin.describeCluster().nodes())
      // Requests the log dirs of every node that describeCluster returned.
      dirs  <- run(admin.describeLogDirs(nodes.asScala.map(n => Int.box(n.id)).asJavaCollection).allDescriptions())
    yield dirs.asScala.values.flatMap(_.asScala.values).flatMap(_.replicaInfos.asScala).toList
      .groupMapReduce((p, _) => TopicName.unsafe(p.topic))(_._2.size)(_ + _)
