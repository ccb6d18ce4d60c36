// Stand-in for tapir's enumeratum integration (tapir-enumeratum), which no registry serves for Scala 3: only the members this program calls.
package sttp.tapir.codec.enumeratum

import enumeratum.{Enum, EnumEntry}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema, SchemaType, Validator}

/**
 * Mixed into the companion of an enumeratum enum, it gives the enum a plain-text tapir Codec that reads
 * and writes an entry by its `entryName`, and a string Schema listing the entry names.
 */
trait TapirCodecEnumeratum:
  private def validatorEnumEntry[E <: EnumEntry](using enumeration: Enum[E]): Validator.Enumeration[E] =
    Validator.enumeration(enumeration.values.toList, (e: E) => Some(e.entryName))

  implicit def schemaForEnumEntry[E <: EnumEntry](implicit enumeration: Enum[E]): Schema[E] =
    Schema[E](SchemaType.SString()).validate(validatorEnumEntry[E])

  implicit def plainCodecEnumEntry[E <: EnumEntry](implicit enumeration: Enum[E]): Codec[String, E, CodecFormat.TextPlain] =
    Codec.string
      .mapDecode(s =>
        enumeration.withNameOption(s) match
          case Some(e) => DecodeResult.Value(e)
          case None    => DecodeResult.Mismatch(enumeration.values.map(_.entryName).mkString(" or "), s)
      )(_.entryName)
      .schema(schemaForEnumEntry[E])
