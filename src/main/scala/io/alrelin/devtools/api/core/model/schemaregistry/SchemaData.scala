package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat

/** A schema as a registry returns it. */
sealed trait SchemaData

object SchemaData:
  /** A schema of a Confluent-like registry, in its text form. */
  final case class Confluent(format: SchemaFormat, schema: String) extends SchemaData
