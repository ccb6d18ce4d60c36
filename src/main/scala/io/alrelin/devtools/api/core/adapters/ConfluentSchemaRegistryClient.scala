package io.alrelin.devtools.api.core.adapters

import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.BasicAuth
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{Compatibility, CompatibilityInheritance, SchemaFormat}
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.serde.SerdeSchema
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import io.circe.syntax.*
import io.confluent.kafka.schemaregistry.{avro, json, protobuf, ParsedSchema}
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import zio.{Task, ZIO}
import zio.prelude.NonEmptySet

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.Try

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

  /** A client over the registry's REST API, with the params' basic auth and trusted CAs. */
  def make(params: ConfluentSchemaRegistryConnectionParams): Task[ConfluentSchemaRegistryClient] = ZIO.attempt {
    val auth = params.props.security match
      case BasicAuth(user, secret) => Some("Basic " + Base64.getEncoder.encodeToString(s"$user:$secret".getBytes(UTF_8)))
      case _                       => None
    val ssl = Tls.sslContext(params.caPems.map(_.pem), params.props.ignoreUntrustedCertificate)
    ConfluentSchemaRegistryClientLive(params.props.url.stripSuffix("/"), auth, HttpClient.newBuilder().sslContext(ssl).build())
  }

  /** A compatibility level as the registry writes it, e.g. BACKWARD_TRANSITIVE. */
  def level(c: Compatibility): String = c.toString.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase

  private[adapters] final case class Version(id: Int, version: Int, schema: String, schemaType: Option[String], references: Option[List[SchemaReference]])
      derives Decoder

final class ConfluentSchemaRegistryClientLive(url: String, auth: Option[String], http: HttpClient) extends ConfluentSchemaRegistryClient:
  import ConfluentSchemaRegistryClient.*

  private def enc(s: String) = java.net.URLEncoder.encode(s, UTF_8).replace("+", "%20")
  private def message(j: Json) = j.hcursor.get[String]("message").getOrElse(j.noSpaces)

  private def call(method: String, path: String, body: Option[Json]): Task[(Int, Json)] =
    val request = HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "application/json")
      .method(method, HttpRequest.BodyPublishers.ofString(body.fold("")(_.noSpaces)))
    auth.foreach(request.header("Authorization", _))
    ZIO.fromCompletableFuture(http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()))
      .map(r => r.statusCode -> parse(r.body).getOrElse(Json.fromString(r.body)))

  private def failure(status: Int, j: Json) = ZIO.fail(Exception(s"Schema registry answered $status: ${message(j)}"))

  /** The answer's body decoded; None on a 404; a failure on other statuses outside 2xx. */
  private def send[A: Decoder](method: String, path: String, body: Option[Json] = None): Task[Option[A]] =
    call(method, path, body).flatMap {
      case (404, _)               => ZIO.none
      case (s, j) if s / 100 == 2 => ZIO.fromEither(j.as[A]).asSome
      case (s, j)                 => failure(s, j)
    }

  private def version(subject: String, v: String) = send[Version]("GET", s"/subjects/${enc(subject)}/versions/$v")

  private def configured(path: String) = send[Map[String, String]]("GET", path)
    .map(_.flatMap(_.get("compatibilityLevel")).flatMap(l => Compatibility.values.find(level(_) == l)))

  def getCompatibility(subject: SubjectName): Task[CompatibilityInheritance] =
    configured(s"/config/${enc(subject)}").flatMap {
      case Some(c) => ZIO.succeed(CompatibilityInheritance.Subject(c))
      case None    => configured("/config").someOrFail(Exception("No global compatibility")).map(CompatibilityInheritance.Global(_))
    }

  def latestSchema(subject: SubjectName): Task[Option[(SchemaMetadata, SchemaData)]] =
    version(subject, "latest").map(_.map { v =>
      val format = SchemaFormat.values.find(f => v.schemaType.contains(f.toString.toUpperCase)).getOrElse(SchemaFormat.Avro)
      SchemaMetadata(v.id, v.version, v.references.getOrElse(Nil)) -> SchemaData.Confluent(format, v.schema)
    })

  def updateSubjectsCompatibility(subjects: NonEmptySet[SubjectName], compatibility: Compatibility): Task[Unit] =
    ZIO.foreachDiscard(subjects.toList)(s => send[Json]("PUT", s"/config/${enc(s)}", Some(Json.obj("compatibility" -> level(compatibility).asJson))))

  def deleteCompatibility(subject: SubjectName): Task[Unit] = send[Json]("DELETE", s"/config/${enc(subject)}").unit

  /** The referenced schemas' texts, each after those it refers to; a missing one is left out, so that the parse fails. */
  private def resolve(references: List[SchemaReference]): Task[List[(String, String)]] =
    ZIO.foreach(references)(r =>
      version(r.subject, r.version.toString).flatMap(ZIO.foreach(_)(v => resolve(v.references.getOrElse(Nil)).map(_ :+ (r.name -> v.schema))))
    ).map(_.flatten.flatten.distinct)

  def parseSchema(schemaType: String, schema: String, references: List[SchemaReference]): Task[Option[ParsedSchema]] =
    resolve(references).map { resolved =>
      val (refs, texts) = (references.asJava, java.util.LinkedHashMap[String, String]())
      resolved.foreach(texts.put(_, _))
      Try(schemaType match
        case "AVRO"     => avro.AvroSchema(schema, refs, texts)
        case "JSON"     => json.JsonSchema(schema, refs)
        case "PROTOBUF" => protobuf.ProtobufSchema(schema, refs)
      ).toOption
    }

  private def body(schema: SerdeSchema) =
    val p = schema.parsed
    Some(Json.obj("schemaType" -> p.schemaType.asJson, "schema" -> p.canonicalString.asJson, "references" -> p.references.asScala.toList.asJson))

  /** The version is the latest one after registering: a schema registered already gives no new version. */
  def createSchema(subject: SubjectName, schema: SerdeSchema): Task[Either[SchemaRejected, Int]] =
    call("POST", s"/subjects/${enc(subject)}/versions", body(schema)).flatMap {
      case (409 | 422, j)         => ZIO.left(SchemaRejected(message(j)))
      case (s, _) if s / 100 == 2 => version(subject, "latest").someOrFail(Exception(s"No version of $subject")).map(v => Right(v.version))
      case (s, j)                 => failure(s, j)
    }

  def checkCompatibility(subject: SubjectName, schema: SerdeSchema): Task[SchemaCheckCompatibilityResult] =
    send[Json]("POST", s"/compatibility/subjects/${enc(subject)}/versions?verbose=true", body(schema)).map(_.map(_.hcursor) match
      case Some(c) if !c.get[Boolean]("is_compatible").contains(true) =>
        SchemaCheckCompatibilityResult.NotCompatible(c.get[List[String]]("messages").getOrElse(Nil))
      case _ => SchemaCheckCompatibilityResult.Compatible
    )

  def getSubjects(includeDeleted: Boolean): Task[List[SubjectName]] =
    send[List[SubjectName]]("GET", s"/subjects?deleted=$includeDeleted").map(_.getOrElse(Nil))

  def softDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit] =
    ZIO.foreachDiscard(subjects.toList)(s => send[Json]("DELETE", s"/subjects/${enc(s)}"))
