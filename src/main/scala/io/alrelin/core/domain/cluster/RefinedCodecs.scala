package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.{Refined, Validate}
import eu.timepit.refined.refineV
import io.circe.{Decoder, Encoder}
import sttp.tapir.Schema

/**
 * circe and tapir instances for refined strings (no refined-circe module is used). Refined types have no companion of
 * ours, so import these givens where a codec of a type holding one is derived.
 */
object RefinedCodecs:
  given refinedStringEncoder[P]: Encoder[String Refined P] = Encoder.encodeString.contramap(Refined.value(_))
  given refinedStringDecoder[P](using Validate[String, P]): Decoder[String Refined P] =
    Decoder.decodeString.emap(refineV[P](_))
  given refinedStringSchema[P]: Schema[String Refined P] = Schema.string[String Refined P]
