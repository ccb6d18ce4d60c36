// Stand-in for Confluent's schema registry client, which no registry serves: only the members this program calls.
package io.confluent.kafka.schemaregistry.protobuf

import com.squareup.wire.schema.Location
import com.squareup.wire.schema.internal.parser.{ProtoFileElement, ProtoParser}
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

/** A Protobuf schema (a .proto file), parsed when built: an invalid one throws. */
class ProtobufSchema(schemaString: String, val references: java.util.List[SchemaReference]) extends ParsedSchema:
  val rawSchema: ProtoFileElement = ProtoParser.Companion.parse(Location.get("schema.proto"), schemaString)

  def schemaType: String      = "PROTOBUF"
  /** Wire's formatting of the file, without the comment lines it starts with. */
  def canonicalString: String = rawSchema.toSchema().linesIterator.dropWhile(_.startsWith("//")).mkString("\n").trim
