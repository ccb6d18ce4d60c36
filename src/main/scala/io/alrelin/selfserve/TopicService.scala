/*
 * Manages Kafka topics for self-serve API callers. Each operation first resolves the cluster slug
 * to an id within the caller's organization and checks a platform permission on the topic. It then
 * works through a Kafka admin client from KafkaClientProvider and the label store in
 * TopicMetadataRepository. Creates and updates go through internalUpsert, inside the audit
 * repository's logUpsert. That path checks name collisions, known config keys and application
 * policies, then either creates the topic or compares partitions, replication factor, labels and
 * configs with what Kafka holds. Kafka client errors become defects through orDie, while missing
 * clusters, missing rights and validation problems are typed ConsoleError failures.
 */
package io.alrelin.selfserve

import cats.data.NonEmptyList
import cats.implicits._
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.admin.repository.{ApplicationInstanceRepository, ApplicationPolicyRepository, AuditLogEventRepository, KafkaClusterRepository}
import io.alrelin.audit.service.AuditLogService
import io.alrelin.audit.v3.AuditLogActionType
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.{LabelKey, UserDefinedLabelKey}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.Topic
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.PlatformPermission.{KafkaTopicsConfigEdit, KafkaTopicsConfigRead, KafkaTopicsCreate, KafkaTopicsDelete, KafkaTopicsEmpty}
import io.alrelin.core.service.platform.codecs.resourceTopicCodec
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.devtools.api
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.model.TopicConfigEntry
import io.alrelin.devtools.api.core.model.TopicConfigs
import io.alrelin.errors.topic.TopicNotFound
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.metadata.db.repository.TopicMetadataRepository
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio.{IO, URLayer, ZIO, ZLayer}
import zio.prelude.NonEmptySet

import scala.collection.immutable.SortedSet

/**
 * Topic operations on a cluster named by slug, each done on behalf of an ApiCaller whose
 * organization scopes the cluster lookup.
 */
trait TopicService {

  /** Update or create the label on the kafka topic
    */
  def upsertLabel(
      topic: TopicName,
      clusterName: ClusterSlug,
      caller: ApiCaller,
      key: LabelKey,
      value: String
  ): IO[ConsoleError, Unit]

  def updateUserDefinedLabels(
      topic: TopicName,
      clusterName: ClusterSlug,
      caller: ApiCaller,
      labels: Map[UserDefinedLabelKey, String]
  ): IO[ConsoleError, Unit]

  def getLabels(topic: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Map[LabelKey, String]]]

  def upsert(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  def create(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit]

  /**
   * In the live implementation this follows the upsert path with dryRun set. It creates no topic,
   * saves no labels and sends no audit events, and config changes reach Kafka only with the
   * dry-run flag.
   */
  def dryUpsert(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult]

  /**
   * In the live implementation the result is true only when the topic was listed in the cluster
   * and deleted, and false when no topic of that name was listed.
   */
  def delete(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean]

  def findByName(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Topic]]

  def list(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[Topic]]

  /** Partition count can just be increased.
    */
  def increasePartitionCount(name: TopicName, count: PartitionsCount, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit]

  def emptyTopic(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit]
}

object TopicService {
  /**
   * Reported as BadRequest, with the given text as the detail message.
   */
  final case class ValidationError(error: String)
      extends ConsoleError(ConsoleErrorKind.BadRequest, "Topic Validation Error", error, None)

  /**
   * The result type T is free, so the same failure fits into for-comprehensions whatever value
   * they yield.
   */
  def validationFailure[T](error: String): IO[ValidationError, T] = ZIO.fail(ValidationError(error))

  final case class ClusterNotFound(name: ClusterSlug)
      extends ConsoleError(ConsoleErrorKind.NotFound, "Cluster  Not Found", s"Cluster ${name} not found", None)

  /**
   * The message depends on the caller kind: user email, application instance name, or a fixed
   * admin wording.
   */
  final case class NoRightOnTopic(name: TopicName, permission: PlatformPermission, caller: ApiCaller)
      extends ConsoleError(
        ConsoleErrorKind.Forbidden,
        "No Ownership",
        caller match {
          case user: ApiCaller.User                              => s"User ${user.userEmail} does not have the permission $permission to perform on topic $name"
          case token: ApiCaller.Token.ApplicationInstanceToken   => s"Application Instance ${token.applicationInstanceName} does not have the permission $permission to perform on topic $name"
          case _: ApiCaller.Token.AdminToken                     => s"Admin does not have the permission $permission to perform on topic $name"
        },
        None
      )

  final case class TopicAlreadyExists(clusterName: ClusterSlug, topic: TopicName)
      extends ConsoleError(ConsoleErrorKind.Conflict, "Topic already exists", s"Topic $topic already exists in cluster $clusterName", None)

  /**
   * Pulls the eight services from the environment and builds one TopicServiceLive from them.
   */
  val live: URLayer[
    KafkaClientProvider with PlatformPermissionService with KafkaClusterRepository with ApplicationPolicyRepository with TopicMetadataRepository
      with AuditLogService with ApplicationInstanceRepository with AuditLogEventRepository,
    TopicService
  ] =
    ZLayer.scoped {
      for {
        kafkaClientProvider           <- ZIO.service[KafkaClientProvider]
        permissionService             <- ZIO.service[PlatformPermissionService]
        clusterRepository             <- ZIO.service[KafkaClusterRepository]
        applicationInstanceRepository <- ZIO.service[ApplicationInstanceRepository]
        policies                      <- ZIO.service[ApplicationPolicyRepository]
        topicMetadataRepository       <- ZIO.service[TopicMetadataRepository]
        auditLogs                     <- ZIO.service[AuditLogService]
        auditLogsRepository           <- ZIO.service[AuditLogEventRepository]
      } yield new TopicServiceLive(
        kafkaClientProvider,
        permissionService,
        clusterRepository,
        applicationInstanceRepository,
        policies,
        topicMetadataRepository,
        auditLogs,
        auditLogsRepository
      )
    }

}

/**
 * Holds only its injected dependencies and has no mutable state. All shared behaviour lives in the
 * private helpers below.
 */
class TopicServiceLive(
    kafkaClientProvider: KafkaClientProvider,
    permissionService: PlatformPermissionService,
    clusterRepository: KafkaClusterRepository,
    applicationInstanceRepository: ApplicationInstanceRepository,
    policies: ApplicationPolicyRepository,
    topicMetadataRepository: TopicMetadataRepository,
    auditLogs: AuditLogService,
    auditLogsRepository: AuditLogEventRepository
) extends TopicService {
  import TopicService._
  import SelfServeIndexerServiceLive._

  /**
   * The audit action wraps the whole effect. The steps run in order: cluster lookup, then
   * permission check, then client, then the empty call. A missing cluster or right therefore fails
   * before Kafka is touched.
   */
  override def emptyTopic(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit] =
    auditLogsRepository.logAction[Topic](AuditLogActionType.Empty, caller, name, Some(clusterName)) {
      for {
        // The cluster is looked up inside the caller's organization, and an absent cluster fails
        // with ClusterNotFound.
        clusterId <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
        _         <- hasPermissionOnTopic(name, clusterId, caller, KafkaTopicsEmpty)
        client    <- kafkaClientProvider.getKafkaClient(clusterId, caller.organizationId).orDie
        _         <- client.emptyTopics(NonEmptySet(name)).orDie
      } yield ()
    }

  /**
   * Asks the permission service for each name as a Resource.Topic tagged with the cluster id
   * string. It keeps the resources whose permission set contains the requested permission and
   * turns them back into TopicName. Example: for {a, b}, where only a carries the permission, the
   * result is {a}.
   */
  private def filterTopicWithPermission(topics: NonEmptySet[TopicName], clusterId: ClusterId, caller: ApiCaller, permission: PlatformPermission) = {
    for {
      permissions <-
        permissionService.resolvePermissions[Resource.Topic](
          Realm.fromOrganizationId(caller.organizationId),
          caller,
          topics.map(name => Resource.Topic(name, Some(clusterId.toString))).toSet
        )
    } yield permissions.filter(_._2.contains(permission)).keySet.map(t => TopicName.unsafe(t.nameOrPattern))
  }

  /**
   * Fails with NoRightOnTopic when the filtered set comes back empty. Errors from the permission
   * service become defects.
   */
  private def hasPermissionOnTopic(topic: TopicName, clusterId: ClusterId, caller: ApiCaller, permission: PlatformPermission) =
    ZIO.whenZIO(filterTopicWithPermission(NonEmptySet(topic), clusterId, caller, permission).map(_.isEmpty).orDie)(
      ZIO.fail(NoRightOnTopic(topic, permission, caller))
    )

  /**
   * Lists every topic name, keeps those the caller may read, describes them, fetches their labels
   * in one call, then reads configs topic by topic.
   */
  override def list(clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, List[Topic]] = {
    for {
      clusterId         <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
      client            <- kafkaClientProvider.getKafkaClient(clusterId, caller.organizationId).orDie
      // For a cluster with no topics this is None, so the later foreach calls do nothing and the
      // result is an empty list.
      names             <- client.listTopics().orDie.map(NonEmptySet.fromIterableOption)
      // When the caller may read none of the names, fromSetOption gives None, and describeTopics
      // is never called.
      filteredNames     <- ZIO.foreach(names)(n => filterTopicWithPermission(n, clusterId, caller, KafkaTopicsConfigRead).orDie).map(_.flatMap(ns => NonEmptySet.fromSetOption(ns)))
      topicDescriptions <- ZIO.foreach(filteredNames)(names => client.describeTopics(names).orDie)
      topics             = topicDescriptions.getOrElse(Map.empty)
      // A single label query covers all described topics. With no topics, NonEmptyList.fromList is
      // None and no query runs.
      labels            <- ZIO.foreach(NonEmptyList.fromList(topics.keys.toList))(names => topicMetadataRepository.getLabels(caller.organizationId, clusterId, names))
      // ZIO.foreach runs one describeTopicConfig call per topic in sequence. A topic without
      // configs gets an empty config map.
      namesAndConfigs <- ZIO.foreach(topics.toList) {
        case (name, topic) =>
          for {
            configs <- client.describeTopicConfig(name).orDie.map(_.getOrElse(TopicConfigs.empty))
          } yield Topic(
            name = name,
            cluster = clusterName,
            labels = labels.getOrElse(Map.empty).get(name).getOrElse(Map.empty),
            partitions = PartitionsCount.unsafe(topic.numberOfPartitions),
            replicationFactor = topic.replicationFactor,
            configs = parseConfigs(configs)
          )
      }
    } yield namesAndConfigs
  }

  /**
   * Keeps only entries that have a value and whose fourth field is true. That is the same flag the
   * Map-based parseConfigs sets on entries built from user input.
   */
  private def parseConfigs(configs: TopicConfigs): Map[TopicConfigKey, TopicConfigValue] = {
    configs.collect {
      case TopicConfigEntry(key, Some(value), _, true, _, _, _, _) => (key, value)
    }.toMap
  }

  /**
   * The cluster lookup runs before and outside the logDelete block. Only the permission check and
   * the Kafka work happen inside it.
   */
  override def delete(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Boolean] =
    for {
      clusterId <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
      r         <-
        auditLogsRepository.logDelete[Topic](caller, name, Some(clusterName)) {
          for {
            _      <- hasPermissionOnTopic(name, clusterId, caller, KafkaTopicsDelete)
            client <- kafkaClientProvider.getKafkaClient(clusterId, caller.organizationId).orDie
            // Existence is checked against the listed names, not by describing the topic.
            topic  <- client.listTopics().map(names => names.find(t => t == name)).orDie
            // Foreach over the Option: if the name was found, the topic is deleted and the result
            // is true. If it was not found, nothing is deleted and the result is false.
            r <- ZIO.foreach(topic)(_ => client.deleteTopics(NonEmptySet(name)).orDie.as(true)).someOrElse(false)
            // The deleted event is sent only when a delete actually happened.
            _ <- ZIO.when(r)(sendDeletedEvent(name, clusterId, caller))
          } yield r
        }
    } yield r

  /**
   * With callerOpt set to None the permission check is skipped. internalUpsert uses this to read
   * the state before an upsert, and increasePartitionCount uses it too. The result is Some only
   * when Kafka returns both configs and a description for the name.
   */
  def internalFindByName(
      name: TopicName,
      clusterName: ClusterSlug,
      organizationId: OrganizationId,
      callerOpt: Option[ApiCaller]
  ): IO[ConsoleError, Option[Topic]] =
    for {
      clusterId     <- clusterRepository.findByClusterSlug(organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
      _             <- ZIO.foreach(callerOpt)(caller => hasPermissionOnTopic(name, clusterId, caller, KafkaTopicsConfigRead))
      client        <- kafkaClientProvider.getKafkaClient(clusterId, organizationId).orDie
      // Labels are optional, and absence becomes an empty label map in the result.
      labels        <- topicMetadataRepository.getLabelsByTopic(organizationId, clusterId, name)
      topicConfigs  <- client.describeTopicConfig(name).map(_.map(configs => parseConfigs(configs))).orDie
      topicDescribe <-
        client
          .describeTopics(NonEmptySet(name))
          .map(_.get(name))
          .catchSome { case _: UnknownTopicOrPartitionException => ZIO.none }
          .orDie
    } yield topicConfigs.zip(topicDescribe).map { case (config, topic) =>
      Topic(
        name = name,
        cluster = clusterName,
        labels = labels.getOrElse(Map.empty),
        partitions = PartitionsCount.unsafe(topic.numberOfPartitions),
        replicationFactor = topic.replicationFactor,
        configs = config
      )
    }

  override def findByName(name: TopicName, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Topic]] =
    internalFindByName(name, clusterName, caller.organizationId, Some(caller))

  /**
   * Turns user-given configs into TopicConfigs entries marked as dynamic topic configs. The
   * traverse over Either stops at the first key not in availableKeysAndDoc. Example: with k1 known
   * and k2 unknown, {k1 -> v, k2 -> w} yields Left("k2 is not a valid topic level configuration").
   */
  @inline private def parseConfigs(configs: Map[TopicConfigKey, TopicConfigValue]): Either[String, TopicConfigs] = {
    configs.toList
      .traverse { case (key, value) =>
        // Option(value) turns a null value into None instead of keeping a null.
        if (TopicConfigs.availableKeysAndDoc.contains(key))
          Right(
            TopicConfigEntry(
              key,
              Option(value),
              api.core.model.ConfigType.UNKNOWN,
              true,
              api.core.model.SourceConfig.DYNAMIC_TOPIC_CONFIG,
              TopicConfigs.brokerKeyName(key),
              TopicConfigs.defaultValues.get(key),
              false
            )
          )
        else Left(s"$key is not a valid topic level configuration")
      }
      .map(configs => TopicConfigs(SortedSet.from(configs)))
  }

  /**
   * Any difference fails, whether higher or lower. Partition growth goes through
   * increasePartitionCount instead. Example: Kafka has 6 and the request says 3, giving "Expected
   * 6, got 3".
   */
  private def validateNumberOfPartition(topic: Topic, topicFromKafka: api.core.model.Topic): IO[ValidationError, Unit] = {
    ZIO.when(topic.partitions != topicFromKafka.numberOfPartitions) {
      validationFailure(
        s"Number of partitions is different. Expected ${topicFromKafka.numberOfPartitions}, got ${topic.partitions}"
      )
    }.unit
  }

  /**
   * Works like the partition check. Kafka's value is reported as expected and the request's value
   * as got.
   */
  private def validateReplicationFactor(topic: Topic, topicFromKafka: api.core.model.Topic): IO[ValidationError, Unit] = {
    ZIO.when(topic.replicationFactor != topicFromKafka.replicationFactor) {
      validationFailure(
        s"Replication factor is different. Expected ${topicFromKafka.replicationFactor}, got ${topic.replicationFactor}"
      )
    }.unit
  }

  /**
   * Example: messages "x" and "y" become "[x, y]".
   */
  private def stringifyValidationErrors(errors: List[io.alrelin.core.domain.selfserve.policy.ValidationError]): String = {
    val errorsStr = errors.map(_.message).mkString(", ")
    s"[$errorsStr]"
  }

  /**
   * Resolves the owning application instance from the topic's cluster and name among all the
   * organization's instances, then validates the topic's JSON against that instance's policies.
   * With no owner the policy list is empty and validation passes. parTraverse_ over Either gathers
   * the errors from all failing policies rather than stopping at the first.
   */
  private def validatePolicy(topic: Topic, caller: ApiCaller): IO[ConsoleError, Unit] = {
    for {
      instances  <- applicationInstanceRepository.list(caller.organizationId, None)
      resolver    = ApplicationOwnershipResolver(instances)
      // The second element of the resolved pair is taken as the instance name.
      instance    = resolver.resolveOwnership(topic.cluster, topic.name).map(r => ResourceName.unsafe(r._2))
      policyList <- ZIO.foreach(instance)(i => policies.list(caller.organizationId, Some(i))).someOrElse(List.empty)
      json        = topic.toSpecAndMetadataJson
      result      = policyList.parTraverse_(_.validate(json))
      _          <- ZIO
                      .fromEither(result)
                      .catchAll(e => validationFailure(s"The Topic doesn't match the expected constraints: ${stringifyValidationErrors(e.toList)}"))
    } yield ()
  }

  /**
   * Treats underscores and dots as equal, so "orders_v1" and "orders.v1" collide. An exact match
   * returns Some(name), a near match fails, and no match returns None. The first matching name in
   * list order decides the case.
   */
  private def checkIfTopicNameAlreadyTakenOrConflictWithAnotherExistingTopicName(
      name: TopicName,
      topicNames: List[TopicName]
  ): IO[ValidationError, Option[TopicName]] = {
    topicNames.filter(_.replaceAll("_", ".") == name.replaceAll("_", ".")).headOption match {
      case None                         => ZIO.succeed(None)
      case Some(value) if value == name => ZIO.succeed(Some(value))
      case Some(value)                  => validationFailure(s"topic with name $name cannot be created because a topic with name:$value collision")
    }
  }

  /**
   * Picks desired keys whose Kafka value differs, or that Kafka does not list at all. Example:
   * desired 1000 against Kafka 2000 is included, and an unlisted key is included, but an equal
   * value is skipped.
   */
  private def filterConfigToUpdate(topic: Topic, fromKafka: TopicConfigs): Map[TopicConfigKey, Option[TopicConfigValue]] = {
    topic.configs.collect {
      case (key, value)
          if (fromKafka.exists(config => config.key == key && !config.value.contains(value))) || !fromKafka.exists(_.key == key) =>
        (key, Some(value))
    }
  }

  /**
   * Kafka entries that have a value and the true flag, but are missing from the request, map to
   * None. A None is then passed to alterTopicConfig as the new value.
   */
  private def filterConfigsToDelete(topic: Topic, fromKafka: TopicConfigs): Map[TopicConfigKey, Option[TopicConfigValue]] = {
    fromKafka.collect { case TopicConfigEntry(key, Some(_), _, true, _, _, _, _) if !topic.configs.contains(key) => (key, Option.empty[TopicConfigValue]) }.toMap
  }

  override def upsert(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult] =
    internalUpsert(topic, clusterName, caller, dryRun = false, create = false)

  override def dryUpsert(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, UpsertResult] =
    internalUpsert(topic, clusterName, caller, dryRun = true, create = false)

  /**
   * Compares only editable labels. In a dry run nothing is written, ZIO.unless gives None, and the
   * result is whether the editable labels differ. Otherwise the result is the repository's own
   * report from upsertLabels.
   */
  private def updateOrCreateLabels(
      topic: Topic,
      dryRun: Boolean,
      clusterId: ClusterId,
      cluster: ClusterSlug,
      caller: ApiCaller
  ): IO[ConsoleError, Boolean] =
    for {
      oldLabels <- topicMetadataRepository
                     .getLabelsByTopic(caller.organizationId, clusterId, topic.name)
                     .map(labels => LabelKey.editableLabels(labels.getOrElse(Map.empty)))
      userLabels      = LabelKey.editableLabels(topic.labels)
      labelAreUpdate <- ZIO.unless(dryRun)(
                          topicMetadataRepository.upsertLabels(
                            caller.organizationId,
                            clusterId,
                            cluster,
                            topic.name,
                            userLabels
                          )
                        ) map { r => r.getOrElse(userLabels != oldLabels) }
    } yield labelAreUpdate

  /**
   * A non-editable key is rejected before any permission check. The caller needs
   * KafkaTopicsDescribe here, and findByName then also needs KafkaTopicsConfigRead. Policies are
   * checked against the topic as it would look after the change, before anything is saved.
   */
  override def upsertLabel(topic: TopicName, clusterName: ClusterSlug, caller: ApiCaller, key: LabelKey, value: String): IO[ConsoleError, Unit] = {
    for {
      clusterId <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
      _         <- ZIO.when(!key.isEditable)(validationFailure(s"Label $key is not editable"))
      _         <- hasPermissionOnTopic(topic, clusterId, caller, PlatformPermission.KafkaTopicsDescribe)
      currentTopic   <- findByName(topic, clusterName, caller).someOrFail(TopicNotFound(topic, clusterName))
      // Existing value for the key is replaced, other labels are untouched.
      newLabels       = currentTopic.labels.updated(key, value)
      updatedTopic    = currentTopic.copy(labels = newLabels)
      _              <- validatePolicy(updatedTopic, caller)
      newEditableLabels = LabelKey.editableLabels(newLabels)
      result <- topicMetadataRepository.upsertLabels(
                  caller.organizationId,
                  clusterId,
                  clusterName,
                  topic,
                  newEditableLabels
                )
      // The event carries only editable labels and is sent only when the repository reports a
      // change.
      _        <- ZIO.when(result)(sendLabelsUpdatedEvent(topic, clusterId, newEditableLabels, caller))
    } yield ()

  }

  /**
   * Replaces every user-defined label with the given map and keeps all others. Example: with u1
   * user-defined and s not, current {u1 -> a, s -> b} plus labels {u2 -> c} gives {s -> b, u2 ->
   * c}.
   */
  override def updateUserDefinedLabels(
      topic: TopicName,
      clusterName: ClusterSlug,
      caller: ApiCaller,
      labels: Map[UserDefinedLabelKey, String]
  ): IO[ConsoleError, Unit] =
    for {
      clusterId    <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
      _            <- hasPermissionOnTopic(topic, clusterId, caller, PlatformPermission.KafkaTopicsDescribe)
      currentTopic <- findByName(topic, clusterName, caller).someOrFail(TopicNotFound(topic, clusterName))
      newLabels     = currentTopic.labels.filterNot { case (labelKey, _) => labelKey.isUserDefined } ++ labels
      updatedTopic  = currentTopic.copy(labels = newLabels)
      _            <- validatePolicy(updatedTopic, caller)
      result       <- topicMetadataRepository.upsertLabels(
                        caller.organizationId,
                        clusterId,
                        clusterName,
                        topic,
                        LabelKey.editableLabels(newLabels)
                      )
      // Unlike upsertLabel, the event carries the full new label map, not only the editable part.
      _ <- ZIO.when(result)(sendLabelsUpdatedEvent(topic, clusterId, newLabels, caller))
    } yield ()

  /**
   * Needs KafkaTopicsDescribe. It returns the stored labels as the repository gives them, without
   * touching Kafka.
   */
  override def getLabels(topic: TopicName, clusterSlug: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Option[Map[LabelKey, String]]] =
    for {
      clusterId <- clusterRepository.findByClusterSlug(caller.organizationId, clusterSlug).someOrFail(ClusterNotFound(clusterSlug)).map(_.id)
      _         <- hasPermissionOnTopic(topic, clusterId, caller, PlatformPermission.KafkaTopicsDescribe)
      labels    <- topicMetadataRepository.getLabelsByTopic(
                     caller.organizationId,
                     clusterId,
                     topic
                   )
    } yield labels

  /**
   * Shared by upsert, dryUpsert and create. logUpsert receives the topic's state before the call,
   * read without a permission check, and the requested state after. All checks happen before any
   * label, config or topic write.
   */
  private def internalUpsert(
      topic: Topic,
      clusterName: ClusterSlug,
      caller: ApiCaller,
      dryRun: Boolean,
      create: Boolean
  ): IO[ConsoleError, UpsertResult] =
    auditLogsRepository.logUpsert(
      caller,
      topic.name,
      internalFindByName(topic.name, clusterName, caller.organizationId, None),
      Some(topic),
      dryRun,
      Some(clusterName)
    ) {
      for {
        // The topic body must name the same cluster as the request path.
        _            <- ZIO.when(topic.cluster != clusterName)(
                          validationFailure(s"Cluster name ${topic.cluster} does not match the expected cluster name $clusterName")
                        )
        clusterId    <- clusterRepository.findByClusterSlug(caller.organizationId, topic.cluster).someOrFail(ClusterNotFound(topic.cluster)).map(_.id)
        client       <- kafkaClientProvider.getKafkaClient(clusterId, caller.organizationId).orDie
        // Any key that is not a known topic-level key fails validation.
        configs      <- ZIO.fromEither(parseConfigs(topic.configs)).mapError(ValidationError(_))
        names        <- client.listTopics().orDie
        // Fails on a near-name collision. Otherwise existingName is Some only for an exact match.
        existingName <- checkIfTopicNameAlreadyTakenOrConflictWithAnotherExistingTopicName(topic.name, names)
        _            <- hasPermissionOnTopic(
                          topic.name,
                          clusterId,
                          caller,
                          if (existingName.isEmpty) KafkaTopicsCreate else KafkaTopicsConfigEdit
                        )
        // Policies are checked before any write, so a policy failure leaves Kafka and labels
        // unchanged.
        _            <- validatePolicy(topic, caller)
        // The topic is described only when the name already exists. When existingName is None,
        // topicDescribe is None too, and the match below takes the creation branch.
        topicDescribe <- ZIO.foreach(existingName)(name => client.describeTopics(NonEmptySet(name)).orDie)
        // If the description lacks the name, the match falls through to the creation branch.
        r            <- topicDescribe.flatMap(m => m.get(topic.name)) match {
                          // In create mode an existing topic is a conflict, never an update.
                          case Some(_) if create => ZIO.fail(TopicAlreadyExists(clusterName, topic.name))
                          case Some(fromKafka)   =>
                            for {
                              _                  <- validateNumberOfPartition(topic, fromKafka)
                              _                  <- validateReplicationFactor(topic, fromKafka)
                              // Labels are saved before configs are altered, so a later config
                              // failure leaves the new labels stored.
                              labelAreUpdate     <- updateOrCreateLabels(topic, dryRun, clusterId, topic.cluster, caller)
                              // In a dry run labelAreUpdate can still be true, and the guard keeps
                              // events from being sent.
                              _                  <- ZIO.when(labelAreUpdate && !dryRun) {
                                                      sendLabelsUpdatedEvent(topic.name, clusterId, topic.labels, caller)
                                                    }
                              configs            <- client.describeTopicConfig(topic.name).orDie
                              configsToUpdate     = filterConfigToUpdate(topic, configs.getOrElse(TopicConfigs.empty))
                              configsToDelete     = filterConfigsToDelete(topic, configs.getOrElse(TopicConfigs.empty))
                              newConfigs          = configsToUpdate ++ configsToDelete
                              // One alterTopicConfig call per key, with the dryRun flag passed
                              // through to Kafka.
                              _                  <- ZIO
                                                      .foreach(newConfigs.toList) { case (key, value) => client.alterTopicConfig(topic.name, key, value, dryRun) }
                                                      .orDie
                              _                  <- ZIO.when(!dryRun)(ZIO.foreach(newConfigs.toList) {
                                                      case (key, value) =>
                                                        sendUpdatedEvent(topic, clusterId, key, value, caller)
                                                    })
                              // Example: no config differences and unchanged labels give
                              // NotChanged. One changed key or a label change gives Updated.
                              upsertStatus        = if (newConfigs.isEmpty && !labelAreUpdate) UpsertResult.NotChanged else UpsertResult.Updated
                            } yield upsertStatus
                          // In a dry run createTopic is not called at all, labels are not written,
                          // and the result is still Created.
                          case _                 =>
                            for {
                              _ <- ZIO.when(!dryRun)(client.createTopic(topic.name, topic.partitions, topic.replicationFactor, configs, dryRun).orDie)
                              _ <- updateOrCreateLabels(topic, dryRun, clusterId, topic.cluster, caller)
                              _ <- ZIO.when(!dryRun)(sendCreatedEvent(topic, clusterId, caller))
                            } yield UpsertResult.Created
                        }
      } yield r
    }

  /**
   * Reads the topic without a permission check first, so an unknown topic fails with TopicNotFound
   * before rights are checked. The permission check, policy check and partition change all run
   * inside logUpsert.
   */
  override def increasePartitionCount(name: TopicName, count: PartitionsCount, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit] =
    for {
      topic       <- internalFindByName(name, clusterName, caller.organizationId, None).someOrFail(TopicNotFound(name, clusterName))
      updatedTopic = topic.copy(partitions = count)
      _           <- auditLogsRepository.logUpsert(
                       caller,
                       name,
                       ZIO.succeed(Some(topic)),
                       Some(updatedTopic),
                       false,
                       Some(clusterName)
                     ) {
                       for {
                         clusterId <- clusterRepository.findByClusterSlug(caller.organizationId, clusterName).someOrFail(ClusterNotFound(clusterName)).map(_.id)
                         _         <- hasPermissionOnTopic(name, clusterId, caller, KafkaTopicsConfigEdit)
                         // Policies see the topic with the new partition count.
                         _         <- validatePolicy(updatedTopic, caller)
                         client    <- kafkaClientProvider.getKafkaClient(clusterId, caller.organizationId).orDie
                         _         <- client.createPartitions(name, count).orDie
                       } yield UpsertResult.Updated
                     }
    } yield ()

  /**
   * With create set, internalUpsert either fails with TopicAlreadyExists or returns Created. Any
   * other result is treated as a defect.
   */
  override def create(topic: Topic, clusterName: ClusterSlug, caller: ApiCaller): IO[ConsoleError, Unit] =
    internalUpsert(topic, clusterName, caller, dryRun = false, create = true).flatMap {
      case UpsertResult.Created => ZIO.unit
      case _                    => ZIO.die(ShouldNeverHappenError("Should never happen"))
    }

  /**
   * forkDaemon starts the audit call on a detached fiber and returns at once. Its failure never
   * reaches the caller, and the caller does not wait for it.
   */
  private def sendCreatedEvent(topic: Topic, clusterId: ClusterId, caller: ApiCaller): IO[ConsoleError, Unit] =
    auditLogs
      .createAuditLogEvent(
        AuditLogEvent.Topic.created(clusterId, topic.name, topic.partitions, topic.replicationFactor, caller = caller)
      )
      .forkDaemon
      .unit

  /**
   * Sent once per changed or removed key. A None value marks a removed key.
   */
  private def sendUpdatedEvent(
      topic: Topic,
      clusterId: ClusterId,
      key: TopicConfigKey,
      value: Option[TopicConfigValue],
      caller: ApiCaller
  ): IO[ConsoleError, Unit] =
    auditLogs
      .createAuditLogEvent(AuditLogEvent.Topic.updated(clusterId, topic.name, caller, key, value))
      .forkDaemon
      .unit

  /**
   * Sent on a detached fiber like the other audit events, carrying the label map the caller passes
   * in.
   */
  private def sendLabelsUpdatedEvent(
      topic: TopicName,
      clusterId: ClusterId,
      labels: Map[LabelKey, String],
      caller: ApiCaller
  ): IO[ConsoleError, Unit] =
    auditLogs
      .createAuditLogEvent(AuditLogEvent.Topic.labelsUpdated(clusterId, topic, caller, labels))
      .forkDaemon
      .unit

  /**
   * Sent on a detached fiber, so delete returns without waiting for the audit write.
   */
  private def sendDeletedEvent(topic: TopicName, clusterId: ClusterId, caller: ApiCaller): IO[ConsoleError, Unit] =
    auditLogs
      .createAuditLogEvent(AuditLogEvent.Topic.deleted(clusterId, topic, caller))
      .forkDaemon
      .unit

}
