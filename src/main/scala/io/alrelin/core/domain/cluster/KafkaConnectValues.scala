package io.alrelin.core.domain.cluster

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.core.domain.values.ResourceName
import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema, Validator}
import zio.prelude.Newtype

import java.util.UUID
import scala.util.Try

/** The value types of a Kafka Connect cluster. */
object KafkaConnectValues:

  /** The technical id of a Kafka Connect cluster. */
  object KafkaConnectId extends Newtype[UUID]
  type KafkaConnectId = KafkaConnectId.Type

  /** The slug that names a Kafka Connect cluster within its Kafka cluster; never empty. */
  opaque type KafkaConnectSlug = String

  object KafkaConnectSlug:
    def apply(name: NonEmptyString): KafkaConnectSlug = name.value

    /** Accepts any non-empty string. */
    def from(s: String): Either[String, KafkaConnectSlug] =
      Either.cond(s.nonEmpty, s, "A Kafka Connect slug must not be empty")

    extension (slug: KafkaConnectSlug) def value: String = slug

    given Ordering[KafkaConnectSlug] = Ordering.String

    /** A slug is a valid resource name (ApplicationGroupServiceLive reports a missing connect by its slug). */
    given Conversion[KafkaConnectSlug, ResourceName] = slug => ResourceName.unsafe(slug)

    given Encoder[KafkaConnectSlug] = Encoder.encodeString
    given Decoder[KafkaConnectSlug] = Decoder.decodeString.emap(from)
    given Schema[KafkaConnectSlug]  = Schema.string[KafkaConnectSlug].validate(Validator.minLength(1))
    given Codec[String, KafkaConnectSlug, CodecFormat.TextPlain] =
      Codec.string.mapDecode(s => DecodeResult.fromEitherString(s, from(s)))(_.value)

  /** The display name of a Kafka Connect cluster; never empty. */
  opaque type KafkaConnectName = String

  object KafkaConnectName:
    def apply(name: NonEmptyString): KafkaConnectName = name.value

    def from(s: String): Either[String, KafkaConnectName] =
      Either.cond(s.nonEmpty, s, "A Kafka Connect name must not be empty")

    extension (name: KafkaConnectName) def value: String = name

    given Encoder[KafkaConnectName] = Encoder.encodeString
    given Decoder[KafkaConnectName] = Decoder.decodeString.emap(from)
    given Schema[KafkaConnectName]  = Schema.string[KafkaConnectName].validate(Validator.minLength(1))

  /** The URL of a Kafka Connect REST API; always an absolute, well-formed URL. */
  opaque type KafkaConnectUrl = String

  object KafkaConnectUrl:
    def from(s: String): Either[String, KafkaConnectUrl] =
      Try(new java.net.URI(s).toURL).toEither.left.map(e => s"Invalid Kafka Connect URL '$s': ${e.getMessage}").map(_ => s)

    /** Throws an IllegalArgumentException when `s` is not a valid URL. */
    def unsafeFrom(s: String): KafkaConnectUrl = from(s).fold(e => throw new IllegalArgumentException(e), identity)

    extension (url: KafkaConnectUrl) def value: String = url

    given Encoder[KafkaConnectUrl] = Encoder.encodeString
    given Decoder[KafkaConnectUrl] = Decoder.decodeString.emap(from)
    given Schema[KafkaConnectUrl]  = Schema.string[KafkaConnectUrl].format("url")
