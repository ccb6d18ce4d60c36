/*
 * Defines the API versions with circe and tapir codecs for any version, plus stricter codecs for
 * bodies typed to V1 only.
 */
package io.alrelin.admin.api.common

import io.circe.{Decoder, Encoder}
import sttp.tapir.{Schema, Validator}

/** A version of the API; `name` ("v1", "v2") is its path segment and the `apiVersion` of a resource body. */
sealed abstract class Version(val name: String)

object Version:
  case object V1 extends Version("v1")
  case object V2 extends Version("v2")

  val values: List[Version] = List(V1, V2)

  def fromName(name: String): Option[Version] = values.find(_.name == name)

  given Encoder[Version] = Encoder.encodeString.contramap(_.name)
  /**
   * An unknown name fails decoding, for example "v3" gives "Unknown API version v3".
   */
  given Decoder[Version] = Decoder.decodeString.emap(s => fromName(s).toRight(s"Unknown API version $s"))
  given Schema[Version]  = Schema.string[Version].validate(Validator.enumeration(values, v => Some(v.name)))

  given Encoder[V1.type] = Encoder.encodeString.contramap(_.name)
  /**
   * Only "v1" decodes here, so "v2" is rejected wherever a body's type fixes the version to V1.
   */
  given Decoder[V1.type] = Decoder.decodeString.emap(s => if s == V1.name then Right(V1) else Left(s"Expected API version ${V1.name}"))
  given Schema[V1.type]  = Schema.string[V1.type].validate(Validator.enumeration(List(V1), v => Some(v.name)))
