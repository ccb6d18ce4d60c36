// Stand-in for zio-kafka (dev.zio:zio-kafka, package zio.kafka.admin.resource), which no registry serves: only the members this program calls.
package zio.kafka.admin.resource

final case class ResourcePattern(resourceType: ResourceType, name: String, patternType: PatternType)

sealed trait ResourceType

object ResourceType:
  case object Unknown extends ResourceType
  case object Topic   extends ResourceType
  case object Group   extends ResourceType

sealed trait PatternType

object PatternType:
  case object Literal  extends PatternType
  case object Prefixed extends PatternType
