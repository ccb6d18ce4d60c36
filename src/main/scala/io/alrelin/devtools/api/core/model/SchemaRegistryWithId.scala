package io.alrelin.devtools.api.core.model

/** The vocabulary of a Confluent-like schema registry. */
object SchemaRegistryWithId:

  /** The compatibility levels of a Confluent-like registry. */
  enum Compatibility:
    case None, Backward, BackwardTransitive, Forward, ForwardTransitive, Full, FullTransitive

  /** The compatibility that applies to a subject: set on the subject itself, or inherited from the global setting. */
  enum CompatibilityInheritance:
    case Subject(compatibility: Compatibility)
    case Global(compatibility: Compatibility)

  enum SchemaFormat:
    case Avro, Json, Protobuf
