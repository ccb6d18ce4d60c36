package io.alrelin.common.circe

import sttp.tapir.json.circe.TapirJsonCirce

/** The circe integration of tapir used by the API: `jsonBody[T]` reads and writes a body as T's JSON. */
object CdkCirceTapir extends TapirJsonCirce
