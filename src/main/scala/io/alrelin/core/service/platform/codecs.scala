/*
 * Maps RBAC resources to colon-separated string keys and back, with one shared encoder and one
 * shared decoder behind every codec instance. `encodeResource` picks the kind and the field order
 * for each case, and `key` URL-encodes each field. `decodeResource` splits on ":" while keeping
 * empty fields, URL-decodes them, and matches on the kind together with the field count. `narrow`
 * wraps the shared decoder so that a codec for one subtype refuses keys of any other kind, and the
 * givens expose one codec per resource type.
 */
package io.alrelin.core.service.platform

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.values.ResourceName
import io.alrelin.core.service.platform.Resource.*
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId

import java.net.{URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import scala.util.Try

/**
 * Turns a resource into the string key under which the RBAC store keeps it, and a key back into the resource.
 *
 * A key is the resource kind followed by its fields, separated by ":", each field URL-encoded (so a ":" inside a
 * name cannot split it; letters, digits, ".", "-", "_" and "*" stay as they are):
 *   - `platform`
 *   - `group:<id>`
 *   - `application:<application>`
 *   - `application-instance:<application>:<appInstance>`
 *   - `topic:<cluster>:<nameOrPattern>`, `subject:<cluster>:<nameOrPattern>`, `consumer-group:<cluster>:<nameOrPattern>`
 *     (an absent cluster is an empty field)
 *   - `kafka-connect:<clusterId>:<connectId>:<connectorNameOrPattern>`
 */
trait ResourceCodec[R]:
  def encode(resource: R): String
  def decode(key: String): Either[String, R]

object ResourceCodec:
  /**
   * Summons the given codec for R, for example `ResourceCodec[Topic]`.
   */
  def apply[R](using codec: ResourceCodec[R]): ResourceCodec[R] = codec

  // The instances are in implicit scope, so callers need no import.
  export codecs.given

object codecs:
  /**
   * URLEncoder writes ":" as "%3A" and a space as "+", and `dec` reverses both, so a name
   * containing ":" survives the round trip.
   */
  private def enc(field: String): String = URLEncoder.encode(field, UTF_8)
  private def dec(field: String): String = URLDecoder.decode(field, UTF_8)

  /**
   * Only the fields are encoded and the kind is written as is; for example key("topic", "c1",
   * "orders:v1") gives "topic:c1:orders%3Av1".
   */
  private def key(kind: String, fields: String*): String = (kind +: fields.map(enc)).mkString(":")

  /**
   * An empty field, which is what a None cluster is written as, reads back as None;
   * `Option(field)` also turns a null into None.
   */
  private def cluster(field: String): Option[String] = Option(field).filter(_.nonEmpty)

  private def encodeResource(resource: Resource): String = resource match
    case Platform                                  => key("platform")
    case Group(id)                                 => key("group", id)
    case GovernanceApplication(application)        => key("application", application)
    // The application is written before the instance, the reverse of the case class's field order,
    // and the decoder at the application-instance case reads the fields in this same order.
    case GovernanceApplicationInstance(instance, application) =>
      key("application-instance", application, instance)
    case Topic(name, clusterId)                    => key("topic", clusterId.getOrElse(""), name)
    case Subject(name, clusterId)                  => key("subject", clusterId.getOrElse(""), name)
    case ConsumerGroup(name, clusterId)            => key("consumer-group", clusterId.getOrElse(""), name)
    // The connect id is written as its UUID's string form, which the decoder parses back with
    // `UUID.fromString`.
    case KafkaConnect(ClusterIdAndConnectId(clusterId, connectId), name) =>
      key("kafka-connect", clusterId, KafkaConnectId.unwrap(connectId).toString, name)

  private def decodeResource(key: String): Either[String, Resource] =
    // The limit of -1 keeps trailing empty fields: "topic::" splits into "topic", "" and "", so it
    // still matches the two-field case with no cluster and an empty name.
    key.split(":", -1).toList match
      case kind :: encoded =>
        // Every field is decoded before matching; a malformed escape such as "%zz" makes
        // URLDecoder throw IllegalArgumentException, which propagates out of `decode` instead of
        // becoming a Left.
        val fields = encoded.map(dec)
        (kind, fields) match
          // Each case checks the kind and the exact field count together, so "platform:x" or a
          // topic key with three fields falls through to the last case.
          case ("platform", Nil)                             => Right(Platform)
          case ("group", List(id))                           => Right(Group(id))
          case ("application", List(application))            => Right(GovernanceApplication(ResourceName.unsafe(application)))
          case ("application-instance", List(application, instance)) =>
            Right(GovernanceApplicationInstance(ResourceName.unsafe(instance), ResourceName.unsafe(application)))
          case ("topic", List(clusterId, name))              => Right(Topic(name, cluster(clusterId)))
          case ("subject", List(clusterId, name))            => Right(Subject(name, cluster(clusterId)))
          case ("consumer-group", List(clusterId, name))     => Right(ConsumerGroup(name, cluster(clusterId)))
          // The connect id must parse as a UUID, otherwise the Left names both the id and the
          // whole key.
          case ("kafka-connect", List(clusterId, connectId, name)) =>
            Try(UUID.fromString(connectId)).toEither.left
              .map(_ => s"Invalid Kafka Connect id '$connectId' in resource key '$key'")
              .map(id => KafkaConnect(ClusterIdAndConnectId(clusterId, KafkaConnectId.wrap(id)), name))
          case _                                             => Left(s"Invalid resource key '$key'")
      case Nil => Left(s"Invalid resource key '$key'")

  /** The codec of one kind of resource: a key of another kind is refused. */
  private def narrow[R <: Resource](kind: String)(select: PartialFunction[Resource, R]): ResourceCodec[R] =
    // `encode` needs no narrowing because R is a subtype of Resource, while `decode` parses the
    // key fully and then refines it; for example, decoding "group:g1" with the topic codec gives
    // Left "Resource key 'group:g1' is not a topic".
    new ResourceCodec[R]:
      def encode(resource: R): String = encodeResource(resource)
      def decode(key: String): Either[String, R] =
        decodeResource(key).flatMap(r => select.lift(r).toRight(s"Resource key '$key' is not a $kind"))

  /**
   * The unnarrowed codec, which accepts every kind of key.
   */
  given resourceCodec: ResourceCodec[Resource] = new ResourceCodec[Resource]:
    def encode(resource: Resource): String             = encodeResource(resource)
    def decode(key: String): Either[String, Resource] = decodeResource(key)

  /**
   * Accepts topic, subject, consumer-group and kafka-connect keys, the four SealedResource cases.
   */
  given resourceSealedCodec: ResourceCodec[SealedResource] = narrow("Kafka resource") { case r: SealedResource => r }
  given resourceTopicCodec: ResourceCodec[Topic]           = narrow("topic") { case r: Topic => r }
  given resourceSubjectCodec: ResourceCodec[Subject]       = narrow("subject") { case r: Subject => r }
  given resourceConsumerGroupCodec: ResourceCodec[ConsumerGroup] = narrow("consumer group") { case r: ConsumerGroup => r }
  given resourceKafkaConnectCodec: ResourceCodec[KafkaConnect]   = narrow("connector") { case r: KafkaConnect => r }
  given resourceGovernanceApplicationCodec: ResourceCodec[GovernanceApplication] =
    narrow("application") { case r: GovernanceApplication => r }
  given resourceGovernanceApplicationInstanceCodec: ResourceCodec[GovernanceApplicationInstance] =
    narrow("application instance") { case r: GovernanceApplicationInstance => r }
  given resourceGroupCodec: ResourceCodec[Group]             = narrow("group") { case r: Group => r }
  /**
   * Platform is an object, so its codec's type is `Platform.type` and the selection matches the
   * value itself.
   */
  given resourcePlatformCodec: ResourceCodec[Platform.type]  = narrow("platform") { case Platform => Platform }
