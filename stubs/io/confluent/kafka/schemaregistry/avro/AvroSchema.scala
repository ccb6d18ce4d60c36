// Stand-in for Confluent's schema registry client, which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import org.apache.avro.Schema

import scala.jdk.CollectionConverters.*

/**
 * An Avro schema, parsed by Avro when built: an invalid one throws.
 * `resolvedReferences` maps each reference's name to its schema text, in the order they must be parsed.
 */
class AvroSchema(schemaString: String, val references: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String])
    extends ParsedSchema:
  private val parser     = Schema.Parser()
  private val referenced = resolvedReferences.values.asScala.map(parser.parse).toList.asJava

  val rawSchema: Schema = parser.parse(schemaString)

  def schemaType: String = "AVRO"

  /** The schema's JSON, where the referenced types appear by name only. */
  def canonicalString: String = rawSchema.toString(referenced, false)
