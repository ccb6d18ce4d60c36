// Stand-in for zio-kafka (dev.zio:zio-kafka, package zio.kafka.admin.acl), which no registry serves: only the members this program calls.
package zio.kafka.admin.acl

import zio.kafka.admin.resource.ResourcePattern

final case class AclBinding(pattern: ResourcePattern, entry: AccessControlEntry)

final case class AccessControlEntry(principal: String, host: String, operation: AclOperation, permissionType: AclPermissionType)

sealed trait AclOperation

object AclOperation:
  case object Read            extends AclOperation
  case object Write           extends AclOperation
  case object DescribeConfigs extends AclOperation

sealed trait AclPermissionType

object AclPermissionType:
  case object Allow extends AclPermissionType
