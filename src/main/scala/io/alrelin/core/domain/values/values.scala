package io.alrelin.core.domain.values

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

/** A zio-prelude Subtype of String, written as a plain string in JSON, in tapir schemas and in paths and queries. */
abstract class StringSubtype extends Subtype[String]:
  def unsafe(s: String): Type = wrap(s)

  given Encoder[Type]                              = Encoder.encodeString.contramap(identity)
  given Decoder[Type]                              = Decoder.decodeString.map(wrap)
  given KeyEncoder[Type]                           = KeyEncoder.encodeKeyString.contramap(identity)
  given KeyDecoder[Type]                           = KeyDecoder.decodeKeyString.map(wrap)
  given Schema[Type]                               = Schema.string
  given Codec[String, Type, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)

/** A zio-prelude Subtype of Int, written as a plain number in JSON and in tapir schemas. */
abstract class IntSubtype extends Subtype[Int]:
  def unsafe(n: Int): Type = wrap(n)

  given Encoder[Type] = Encoder.encodeInt.contramap(identity)
  given Decoder[Type] = Decoder.decodeInt.map(wrap)
  given Schema[Type]  = Schema.schemaForInt.as[Type]

/** A resource name of the self-serve API, also used as a path segment and a query value. */
object ResourceName extends StringSubtype
type ResourceName = ResourceName.Type

object Email extends StringSubtype
type Email = Email.Type
