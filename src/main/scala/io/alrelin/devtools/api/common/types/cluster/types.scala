package io.alrelin.devtools.api.common.types.cluster

import io.alrelin.core.domain.values.StringSubtype
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema
import zio.prelude.Subtype

object TopicName extends StringSubtype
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

object TopicConfigKey extends StringSubtype
type TopicConfigKey = TopicConfigKey.Type

object TopicConfigValue extends StringSubtype
type TopicConfigValue = TopicConfigValue.Type
