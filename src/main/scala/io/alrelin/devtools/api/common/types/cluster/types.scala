package io.alrelin.devtools.api.common.types.cluster

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

object TopicName extends Subtype[String]:
  def unsafe(s: String): TopicName = wrap(s)

  given Encoder[TopicName]                              = Encoder.encodeString.contramap(identity)
  given Decoder[TopicName]                              = Decoder.decodeString.map(wrap)
  given Schema[TopicName]                               = Schema.string
  given Codec[String, TopicName, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)
type TopicName = TopicName.Type

object PartitionsCount extends Subtype[Int]:
  def unsafe(n: Int): PartitionsCount = wrap(n)

  given Encoder[PartitionsCount] = Encoder.encodeInt.contramap(identity)
  given Decoder[PartitionsCount] = Decoder.decodeInt.map(wrap)
  given Schema[PartitionsCount]  = Schema.schemaForInt.as[PartitionsCount]
type PartitionsCount = PartitionsCount.Type

object ReplicationFactor extends Subtype[Int]:
  def unsafe(n: Int): ReplicationFactor = wrap(n)

  given Encoder[ReplicationFactor] = Encoder.encodeInt.contramap(identity)
  given Decoder[ReplicationFactor] = Decoder.decodeInt.map(wrap)
  given Schema[ReplicationFactor]  = Schema.schemaForInt.as[ReplicationFactor]
type ReplicationFactor = ReplicationFactor.Type

object TopicConfigKey extends Subtype[String]:
  def unsafe(s: String): TopicConfigKey = wrap(s)

  given KeyEncoder[TopicConfigKey] = KeyEncoder.encodeKeyString.contramap(identity)
  given KeyDecoder[TopicConfigKey] = KeyDecoder.decodeKeyString.map(wrap)
  given Schema[TopicConfigKey]     = Schema.string
type TopicConfigKey = TopicConfigKey.Type

object TopicConfigValue extends Subtype[String]:
  def unsafe(s: String): TopicConfigValue = wrap(s)

  given Encoder[TopicConfigValue] = Encoder.encodeString.contramap(identity)
  given Decoder[TopicConfigValue] = Decoder.decodeString.map(wrap)
  given Schema[TopicConfigValue]  = Schema.string
type TopicConfigValue = TopicConfigValue.Type
