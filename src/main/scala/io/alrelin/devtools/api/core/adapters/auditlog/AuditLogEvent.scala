package io.alrelin.devtools.api.core.adapters.auditlog

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.{PartitionsCount, ReplicationFactor, TopicConfigKey, TopicConfigValue, TopicName}
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName

/**
 * An event about a Kafka resource: what was done (`action`) to which resource (`resourceType`, `resourceName`) of
 * which cluster, by whom, with the details of the change as named values.
 */
final case class AuditLogEvent(
    clusterId: ClusterId,
    resourceType: AuditLogEvent.ResourceType,
    resourceName: String,
    action: AuditLogEvent.Action,
    caller: ApiCaller,
    details: Map[String, String]
)

object AuditLogEvent:
  enum ResourceType:
    case Topic, Connector

  enum Action:
    case Created, Updated, LabelsUpdated, Deleted

  object Topic:
    /** Details: "partitions" and "replicationFactor". */
    def created(
        clusterId: ClusterId,
        name: TopicName,
        partitions: PartitionsCount,
        replicationFactor: ReplicationFactor,
        caller: ApiCaller
    ): AuditLogEvent =
      event(clusterId, name, Action.Created, caller, Map("partitions" -> partitions.toString, "replicationFactor" -> replicationFactor.toString))

    /** Details: the config "key" and its new "value" (absent when the config was removed). */
    def updated(clusterId: ClusterId, name: TopicName, caller: ApiCaller, key: TopicConfigKey, value: Option[TopicConfigValue]): AuditLogEvent =
      event(clusterId, name, Action.Updated, caller, Map("key" -> key.toString) ++ value.map(v => "value" -> v.toString))

    /** Details: the new labels, each under "label:<key>". */
    def labelsUpdated(clusterId: ClusterId, name: TopicName, caller: ApiCaller, labels: Map[LabelKey, String]): AuditLogEvent =
      event(clusterId, name, Action.LabelsUpdated, caller, labels.map((k, v) => s"label:${k.value}" -> v))

    def deleted(clusterId: ClusterId, name: TopicName, caller: ApiCaller): AuditLogEvent =
      event(clusterId, name, Action.Deleted, caller, Map.empty)

    private def event(clusterId: ClusterId, name: TopicName, action: Action, caller: ApiCaller, details: Map[String, String]) =
      AuditLogEvent(clusterId, ResourceType.Topic, name, action, caller, details)

  /** Details of every connector event: the "connectId" of its Kafka Connect cluster. */
  object Connector:
    def created(clusterId: ClusterId, connectId: KafkaConnectId, name: ConnectorName, caller: ApiCaller): AuditLogEvent =
      event(clusterId, connectId, name, Action.Created, caller)

    def updated(clusterId: ClusterId, connectId: KafkaConnectId, name: ConnectorName, caller: ApiCaller): AuditLogEvent =
      event(clusterId, connectId, name, Action.Updated, caller)

    def deleted(clusterId: ClusterId, connectId: KafkaConnectId, name: ConnectorName, caller: ApiCaller): AuditLogEvent =
      event(clusterId, connectId, name, Action.Deleted, caller)

    private def event(clusterId: ClusterId, connectId: KafkaConnectId, name: ConnectorName, action: Action, caller: ApiCaller) =
      AuditLogEvent(clusterId, ResourceType.Connector, name, action, caller, Map("connectId" -> KafkaConnectId.unwrap(connectId).toString))
