/*
 * Turns self-serve resource grants into Kafka ACL bindings, then creates or deletes them on a
 * cluster. For each resource, resourceAclBindings picks a pattern type, a Kafka resource type and
 * a set of allowed operations, and builds one Allow binding per operation. addAcls and removeAcls
 * convert those bindings to the devtools model and send them in one batch through a client fetched
 * for the organization and cluster. The noop layer meets the same trait without touching any
 * cluster.
 */
package io.alrelin.selfserve

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.selfserve.{Resource, ResourcePatternType, ResourcePermission}
import io.alrelin.devtools.api.core.model.acl.AclBinding as CdkAclBinding
import zio.kafka.admin.acl.*
import zio.kafka.admin.acl.AclOperation.*
import zio.kafka.admin.acl.AclPermissionType.Allow
import zio.kafka.admin.resource.{PatternType, ResourcePattern, ResourceType as ZioResourceType}
import io.alrelin.core.domain.selfserve.ResourceType
import zio.prelude.NonEmptySet
import zio.{Task, ULayer, ZIO, ZLayer}

trait AclService:
  def addAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit]
  def removeAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit]

object AclService:
  /**
   * Builds the live service from the KafkaClientProvider in the environment; building it cannot
   * fail.
   */
  val live: ZLayer[KafkaClientProvider, Nothing, AclServiceLive] = ZLayer.fromFunction(new AclServiceLive(_))

  val noop: ULayer[AclService] = ZLayer.succeed {
    new AclService:
      override def addAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit] =
        ZIO.unit

      override def removeAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit] =
        ZIO.unit
  }

class AclServiceLive(clientProvider: KafkaClientProvider) extends AclService:

  private def resourceAclBindings(resource: Resource, principal: String, accessLevel: ResourcePermission): Set[AclBinding] = {
    val patternType = resource.patternType match {
      case ResourcePatternType.Prefixed => PatternType.Prefixed
      case ResourcePatternType.Literal  => PatternType.Literal
    }

    // Subjects and connectors map to Kafka's Unknown resource type
    val resourceType = resource.`type` match {
      case ResourceType.Topic         => ZioResourceType.Topic
      case ResourceType.Subject       => ZioResourceType.Unknown
      case ResourceType.ConsumerGroup => ZioResourceType.Group
      case ResourceType.Connector     => ZioResourceType.Unknown
    }

    // Only topics and consumer groups get operations, so subjects and connectors yield no bindings
    // and their Unknown type is never sent. For example, a Topic with Write gives three bindings
    // (Read, Write, DescribeConfigs), and a ConsumerGroup gets Read at either access level.
    val aclOperations: Set[AclOperation] = (resource.`type`, accessLevel) match {
      case (ResourceType.Topic, ResourcePermission.Read)  => Set(Read, DescribeConfigs)
      case (ResourceType.Topic, ResourcePermission.Write) => Set(Read, Write, DescribeConfigs)
      case (ResourceType.ConsumerGroup, _)                => Set(Read)
      case _                                              => Set.empty
    }

    aclOperations.map { operation =>
      // The principal is prefixed with "User:" and the host is "*", so the grant applies from any
      // host.
      AclBinding(ResourcePattern(resourceType, resource.name, patternType), AccessControlEntry(s"User:$principal", "*", operation, Allow))
    }
  }
  override def addAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit] =
    // Bindings that fromKafka cannot convert are dropped without error, and the set merges
    // duplicates that come from different resources.
    val acls = resources.flatMap(resourceAclBindings(_, principal, accessLevel)).flatMap(CdkAclBinding.fromKafka(_).toOption)
    for
      client <- clientProvider.getKafkaClient(clusterId, organizationId)
      // An empty set becomes None, so createAcls is skipped, but the client is still fetched
      // first.
      _      <- ZIO.foreach(NonEmptySet.fromSetOption(acls))(client.createAcls)
    yield ()

  override def removeAcls(organizationId: OrganizationId, clusterId: ClusterId, resources: Set[Resource], principal: String, accessLevel: ResourcePermission): Task[Unit] =
    // Bindings are rebuilt from the arguments, not read from the cluster, so the access level
    // passed here decides which operations are targeted.
    val acls = resources.flatMap(resourceAclBindings(_, principal, accessLevel)).flatMap(CdkAclBinding.fromKafka(_).toOption)
    for
      client <- clientProvider.getKafkaClient(clusterId, organizationId)
      _      <- ZIO.foreach(NonEmptySet.fromSetOption(acls))(client.deleteAcls)
    yield ()
end AclServiceLive
