package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{Compatibility, CompatibilityInheritance}
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.serde.SerdeSchema
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import zio.Task
import zio.prelude.NonEmptySet

import scala.jdk.CollectionConverters.*

/** A client of one Confluent-like schema registry. */
trait ConfluentSchemaRegistryClient:
  /** The compatibility set on the subject, or else the registry's global one. */
  def getCompatibility(subject: SubjectName): Task[CompatibilityInheritance]

  /** The latest version of the subject's schema; None when the subject has none. */
  def latestSchema(subject: SubjectName): Task[Option[(ConfluentSchemaRegistryClient.SchemaMetadata, SchemaData)]]

  def updateSubjectsCompatibility(subjects: NonEmptySet[SubjectName], compatibility: Compatibility): Task[Unit]

  /** Removes the subject's own compatibility, so that it inherits the global one. */
  def deleteCompatibility(subject: SubjectName): Task[Unit]

  /** Parses a schema of the given type ("AVRO", "JSON" or "PROTOBUF"); None when the registry client cannot parse it. */
  def parseSchema(schemaType: String, schema: String, references: List[SchemaReference]): Task[Option[ParsedSchema]]

  /** Registers the schema under the subject and gives its version; Left when the registry rejects it. */
  def createSchema(subject: SubjectName, schema: SerdeSchema): Task[Either[ConfluentSchemaRegistryClient.SchemaRejected, Int]]

  def checkCompatibility(subject: SubjectName, schema: SerdeSchema): Task[ConfluentSchemaRegistryClient.SchemaCheckCompatibilityResult]

  def getSubjects(includeDeleted: Boolean): Task[List[SubjectName]]

  def softDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit]

object ConfluentSchemaRegistryClient:
  /** The registry's metadata of a schema version. */
  final case class SchemaMetadata(id: Int, version: Int, references: List[SchemaReference]):
    def getId: Int                                     = id
    def getVersion: Int                                = version
    def getReferences: java.util.List[SchemaReference] = references.asJava

  /** The registry refused a new schema, with its message. */
  final case class SchemaRejected(message: String)

  enum SchemaCheckCompatibilityResult:
    case Compatible
    case NotCompatible(reasons: Iterable[String])
