package io.alrelin.devtools.api.common.types.schemaregistry

import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

object SubjectName extends Subtype[String]:
  def unsafe(s: String): SubjectName = wrap(s)

  given Conversion[String, SubjectName]                   = wrap(_)
  given Encoder[SubjectName]                              = Encoder.encodeString.contramap(identity)
  given Decoder[SubjectName]                              = Decoder.decodeString.map(wrap)
  given Schema[SubjectName]                               = Schema.string
  given Codec[String, SubjectName, CodecFormat.TextPlain] = Codec.string.map(wrap)(identity)
type SubjectName = SubjectName.Type
