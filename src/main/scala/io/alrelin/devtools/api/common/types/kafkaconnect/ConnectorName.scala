package io.alrelin.devtools.api.common.types.kafkaconnect

import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

object ConnectorName extends Subtype[String]:
  def unsafe(s: String): ConnectorName = wrap(s)

  given Encoder[ConnectorName]                              = Encoder.encodeString.contramap(identity)
  given Decoder[ConnectorName]                              = Decoder.decodeString.map(wrap)
  given Schema[ConnectorName]                               = Schema.string
  given Codec[String, ConnectorName, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)
type ConnectorName = ConnectorName.Type
