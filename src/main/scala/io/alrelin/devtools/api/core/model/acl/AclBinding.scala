/*
 * Models a Kafka ACL with a small vocabulary: topic and group resources, literal and prefixed
 * patterns, read, write and describe-configs operations, and allow only. It converts both ways.
 * toKafka builds kafka-clients objects from the kafka field that each enum case carries. fromKafka
 * reads a zio-kafka binding and fails only when the resource type is Unknown.
 */
package io.alrelin.devtools.api.core.model.acl

import org.apache.kafka.common.{acl as kacl, resource as kres}
import zio.kafka.admin.{acl as zioAcl, resource as zioResource}

/** An ACL that gives a principal, connecting from `host`, one operation on the Kafka resources that match a pattern. */
final case class AclBinding(
    resourceType: AclBinding.ResourceType,
    resourceName: String,
    patternType: AclBinding.PatternType,
    principal: String,
    host: String,
    operation: AclBinding.Operation,
    permissionType: AclBinding.PermissionType
):
  /** The same binding for kafka-clients' admin client. */
  def toKafka: kacl.AclBinding =
    // The resource pattern and the access entry are built separately and then paired. Name,
    // principal and host pass through unchanged.
    kacl.AclBinding(
      kres.ResourcePattern(resourceType.kafka, resourceName, patternType.kafka),
      kacl.AccessControlEntry(principal, host, operation.kafka, permissionType.kafka)
    )

object AclBinding:
  /**
   * Each case carries its kafka-clients constant, so a new case also needs a matching branch in
   * fromKafka for the binding to convert back.
   */
  enum ResourceType(val kafka: kres.ResourceType):
    case Topic extends ResourceType(kres.ResourceType.TOPIC)
    case Group extends ResourceType(kres.ResourceType.GROUP)

  enum PatternType(val kafka: kres.PatternType):
    case Literal  extends PatternType(kres.PatternType.LITERAL)
    case Prefixed extends PatternType(kres.PatternType.PREFIXED)

  enum Operation(val kafka: kacl.AclOperation):
    case Read            extends Operation(kacl.AclOperation.READ)
    case Write           extends Operation(kacl.AclOperation.WRITE)
    case DescribeConfigs extends Operation(kacl.AclOperation.DESCRIBE_CONFIGS)

  enum PermissionType(val kafka: kacl.AclPermissionType):
    /**
     * Allow is the only case, so a binding of this type can never deny.
     */
    case Allow extends PermissionType(kacl.AclPermissionType.ALLOW)

  /** Fails (Left, with the reason) for a binding on a resource type that Kafka ACLs cannot name. */
  def fromKafka(binding: zioAcl.AclBinding): Either[String, AclBinding] =
    // Of the four conversions, only the resource type can give a Left; the other three map
    // straight to a case.
    val resourceType = binding.pattern.resourceType match
      case zioResource.ResourceType.Topic   => Right(ResourceType.Topic)
      case zioResource.ResourceType.Group   => Right(ResourceType.Group)
      // For example, a pattern on "orders" gives "No Kafka resource type for the ACL on orders".
      case zioResource.ResourceType.Unknown => Left(s"No Kafka resource type for the ACL on ${binding.pattern.name}")
    val patternType = binding.pattern.patternType match
      case zioResource.PatternType.Literal  => PatternType.Literal
      case zioResource.PatternType.Prefixed => PatternType.Prefixed
    val operation = binding.entry.operation match
      case zioAcl.AclOperation.Read            => Operation.Read
      case zioAcl.AclOperation.Write           => Operation.Write
      case zioAcl.AclOperation.DescribeConfigs => Operation.DescribeConfigs
    val permissionType = binding.entry.permissionType match
      case zioAcl.AclPermissionType.Allow => PermissionType.Allow
    // On Left, the other converted values are discarded. On Right, the name, principal and host
    // are copied as they stand.
    resourceType.map(AclBinding(_, binding.pattern.name, patternType, binding.entry.principal, binding.entry.host, operation, permissionType))
