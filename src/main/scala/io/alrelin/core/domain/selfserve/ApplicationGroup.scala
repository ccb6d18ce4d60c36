package io.alrelin.core.domain.selfserve

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.values.{Email, ResourceName}
import io.alrelin.core.model.Permission

import scala.collection.immutable.SortedSet

/**
 * A group of users of the application `appName`, holding permissions on resources of its instances. Its members are
 * the direct `members` and the `membersFromExternalGroups`, users added because they belong to one of the
 * `externalGroups` of the identity provider.
 */
final case class ApplicationGroup(
    name: ResourceName,
    appName: ResourceName,
    displayName: String,
    description: String,
    permissions: SortedSet[ApplicationGroup.ApplicationResourcePermission],
    externalGroups: SortedSet[String],
    members: SortedSet[Email],
    membersFromExternalGroups: SortedSet[Email]
):
  def isMember(email: Email): Boolean = members.contains(email) || membersFromExternalGroups.contains(email)

  def isFromExternalGroup(email: Email): Boolean = membersFromExternalGroups.contains(email)

  def allMembers: SortedSet[Email] = members ++ membersFromExternalGroups

object ApplicationGroup:

  enum ResourceType:
    case TOPIC, CONSUMER_GROUP, SUBJECT, CONNECTOR

  /**
   * Permissions on the resources `name` of one application instance; a CONNECTOR also names its Kafka Connect
   * cluster.
   */
  final case class ApplicationResourcePermission(
      appInstance: ResourceName,
      resourceType: ResourceType,
      patternType: PatternType,
      connectCluster: Option[KafkaConnectSlug],
      name: String,
      permissions: SortedSet[Permission]
  ):
    /** The name as an RBAC pattern: the name, followed by "*" when it is a prefix. */
    def resourceName: String = patternType match
      case PatternType.LITERAL  => name
      case PatternType.PREFIXED => s"$name*"

  object ApplicationResourcePermission:
    /** Orders by instance, resource type, pattern type, name, then connect cluster and permissions, so distinct permissions never collapse in a SortedSet. */
    given Ordering[ApplicationResourcePermission] =
      Ordering.by[ApplicationResourcePermission, (String, String, String, String, String, String)](p =>
        (
          p.appInstance.toString,
          p.resourceType.toString,
          p.patternType.toString,
          p.name,
          p.connectCluster.fold("")(_.toString),
          p.permissions.toList.map(_.toString).mkString(",")
        )
      )
