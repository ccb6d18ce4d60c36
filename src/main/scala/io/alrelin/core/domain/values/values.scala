package io.alrelin.core.domain.values

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

/** A resource name of the self-serve API, also used as a path segment and a query value. */
object ResourceName extends Subtype[String]:
  def unsafe(s: String): ResourceName = wrap(s)

  given Encoder[ResourceName]                              = Encoder.encodeString.contramap(identity)
  given Decoder[ResourceName]                              = Decoder.decodeString.map(wrap)
  given KeyEncoder[ResourceName]                           = KeyEncoder.encodeKeyString.contramap(identity)
  given KeyDecoder[ResourceName]                           = KeyDecoder.decodeKeyString.map(wrap)
  given Schema[ResourceName]                               = Schema.string
  given Codec[String, ResourceName, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)
type ResourceName = ResourceName.Type

object Email extends Subtype[String]:
  given Encoder[Email] = Encoder.encodeString.contramap(identity)
  given Decoder[Email] = Decoder.decodeString.map(wrap)
  given Schema[Email]  = Schema.string
type Email = Email.Type
