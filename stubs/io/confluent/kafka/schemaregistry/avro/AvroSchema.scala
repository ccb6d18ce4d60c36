// Stand-in for Confluent's kafka-schema-registry-client (io.confluent:kafka-schema-registry-client), which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import org.apache.avro.Schema

/**
 * An Avro schema, parsed when built (an invalid one throws Avro's SchemaParseException).
 * `resolvedReferences` maps each reference's name to its schema text, which is parsed first.
 */
class AvroSchema(schemaString: String, val references: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String])
    extends ParsedSchema:
  def this(schemaString: String) = this(schemaString, java.util.List.of(), java.util.Map.of())

  private val parser                                    = new Schema.Parser()
  private val referencedSchemas: java.util.List[Schema] = java.util.ArrayList[Schema]()
  resolvedReferences.values.forEach(text => referencedSchemas.add(parser.parse(text)))

  val rawSchema: Schema = parser.parse(schemaString)

  def schemaType: String = "AVRO"

  /** The schema's JSON, where the referenced types appear by name only. */
  def canonicalString: String = rawSchema.toString(referencedSchemas, false)
