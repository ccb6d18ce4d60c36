/*
 * Wraps the Kafka Connect REST API in ZIO effects. make builds a java.net.http client with the SSL
 * context from Tls. KafkaConnectClientLive sends every operation through send, which adds the
 * configured headers and basic auth, turns a 404 into ResourceNotFound and any other status of 300
 * or more into Failed, and parses the body as JSON. Each public method builds its path, sends one
 * request and decodes the answer with circe, so callers only ever see a KafkaConnectClient.Error.
 * The Java-style getters on the result types convert the Scala collections with asJava.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.core.domain.cluster.KafkaConnectSecurity
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.circe.{Decoder, Json, KeyDecoder}
import io.circe.parser.parse
import io.circe.syntax.*
import zio.{IO, Task, ZIO}

import java.net.{URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64
import scala.jdk.CollectionConverters.*

/** A client of one Kafka Connect cluster's REST API. */
trait KafkaConnectClient:
  def getConnectorDefinition(name: ConnectorName): IO[KafkaConnectClient.Error, KafkaConnectClient.ConnectorDefinition]

  /**
   * The live client builds the list from the values of a decoded map, so the order of the
   * definitions is not the order of the worker's answer.
   */
  def getDeployedConnectors(): IO[KafkaConnectClient.Error, KafkaConnectClient.DeployedConnectors]

  /** Creates the connector, or replaces its config. */
  def updateConnector(name: ConnectorName, config: Map[String, String]): IO[KafkaConnectClient.Error, Unit]

  /** Fails with ResourceNotFound for an unknown connector. */
  def deleteConnector(name: ConnectorName): IO[KafkaConnectClient.Error, Boolean]

  /** Restarts the connector if it failed, and its failed tasks. */
  def restartFailed(name: ConnectorName): IO[KafkaConnectClient.Error, Unit]

object KafkaConnectClient:
  /**
   * Being an Exception, an Error can go wherever a Throwable is expected; send puts the method,
   * the path and the worker's answer in the message.
   */
  sealed abstract class Error(message: String) extends Exception(message)

  object Error:
    /**
     * send raises this for a 404 from any endpoint, not only for connectors.
     */
    final case class ResourceNotFound(message: String) extends Error(message)

    /** Any other failure: an error status, an unreadable answer or an unreachable worker. */
    final case class Failed(message: String) extends Error(message)

  /** A connector: its name and its config. */
  final case class ConnectorDefinition(name: String, config: Map[String, String]):
    def getName: String                          = name
    /**
     * asJava wraps the immutable Scala map, so a Java caller cannot change it.
     */
    def getConfig: java.util.Map[String, String] = config.asJava

  final case class DeployedConnectors(definitions: List[ConnectorDefinition]):
    def getConnectorNames: java.util.Collection[String]              = definitions.map(_.name).asJava
    def getAllDefinitions: java.util.Collection[ConnectorDefinition] = definitions.asJava

  /** A client of the REST API at `params.url`, trusting `params.caPems` (or any certificate when asked to). */
  def make(params: KafkaConnectConnectionParams): Task[KafkaConnectClient] = ZIO.attempt {
    // The truststore is read here, inside ZIO.attempt, so an unreadable cacerts file or a bad PEM
    // fails the Task instead of throwing.
    val ssl = Tls.sslContext(params.caPems.map(_.pem), params.ignoreUntrustedCertificate)
    KafkaConnectClientLive(HttpClient.newBuilder().sslContext(ssl).build(), params)
  }

final case class KafkaConnectClientLive(http: HttpClient, params: KafkaConnectConnectionParams) extends KafkaConnectClient:
  import KafkaConnectClient.*

  /** Sends a request with the params' headers and basic auth; a 404 fails with ResourceNotFound. */
  private def send(method: String, path: String, body: Option[Json] = None): IO[Error, Json] =
    // The header value is the Base64 of "user:password" in UTF-8; for example user "a" and
    // password "b" give "Basic YTpi".
    val auth = params.security match
      case KafkaConnectSecurity.BasicAuth(user, pwd) =>
        Map("Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"${user.value}:$pwd".getBytes(UTF_8))))
      case KafkaConnectSecurity.NoSecurity => Map.empty
    // auth is merged last, so it replaces an "Authorization" entry with the same key in
    // params.headers. The url loses its trailing "/", so a url ending in "/" joined with
    // "/connectors" gives no double slash.
    val req = (params.headers ++ auth)
      .foldLeft(HttpRequest.newBuilder(URI.create(params.url.stripSuffix("/") + path)))((b, h) => b.header(h._1, h._2))
      .header("Content-Type", "application/json")
      .method(method, body.fold(HttpRequest.BodyPublishers.noBody())(j => HttpRequest.BodyPublishers.ofString(j.noSpaces)))
      .build()
    // A transport error becomes Failed. A blank body becomes Json.Null, so the calls that discard
    // the answer still succeed when the worker sends no content.
    ZIO
      .fromCompletableFuture(http.sendAsync(req, HttpResponse.BodyHandlers.ofString()))
      .mapError(e => Error.Failed(s"$method $path: $e"))
      .flatMap { r =>
        if r.statusCode == 404 then ZIO.fail(Error.ResourceNotFound(s"$method $path: ${r.body}"))
        else if r.statusCode >= 300 then ZIO.fail(Error.Failed(s"$method $path: ${r.statusCode} ${r.body}"))
        else if r.body.isBlank then ZIO.succeed(Json.Null)
        else ZIO.fromEither(parse(r.body)).mapError(e => Error.Failed(s"$method $path: $e"))
      }

  /**
   * URLEncoder does form encoding and turns a space into "+", so "my sink" becomes "my%20sink". A
   * literal "+" in a name is encoded first as "%2B", so the replace leaves it alone.
   */
  private def path(name: ConnectorName) = "/connectors/" + URLEncoder.encode(name, UTF_8).replace("+", "%20")

  /**
   * Only "name" and "config" are read; other fields of the answer, such as tasks, are ignored.
   */
  private given Decoder[ConnectorDefinition] = c => c.get[String]("name").flatMap(n => c.get[Map[String, String]]("config").map(ConnectorDefinition(n, _)))

  private def as[A: Decoder](j: Json): IO[Error, A] = ZIO.fromEither(j.as[A]).mapError(e => Error.Failed(e.getMessage))

  def getConnectorDefinition(name: ConnectorName): IO[Error, ConnectorDefinition] = send("GET", path(name)).flatMap(as[ConnectorDefinition])

  /** One call: each connector with its definition under "info". */
  def getDeployedConnectors(): IO[Error, DeployedConnectors] =
    // With expand=info the worker answers with an object keyed by connector name. Only the "info"
    // of each value is decoded, and the keys are dropped because info carries the name as well.
    send("GET", "/connectors?expand=info")
      .flatMap(as(_)(using Decoder.decodeMap(using KeyDecoder.decodeKeyString, _.get[ConnectorDefinition]("info"))))
      .map(m => DeployedConnectors(m.values.toList))

  def updateConnector(name: ConnectorName, config: Map[String, String]): IO[Error, Unit] =
    // The body is the config as a flat JSON object of strings, for example {"tasks.max":"1"}; the
    // answer is discarded.
    send("PUT", path(name) + "/config", Some(config.asJson)).unit

  /**
   * On success the result is true. An unknown name never gives false: it fails through send's 404
   * branch.
   */
  def deleteConnector(name: ConnectorName): IO[Error, Boolean] = send("DELETE", path(name)).as(true)

  def restartFailed(name: ConnectorName): IO[Error, Unit] =
    // Together, includeTasks and onlyFailed limit the restart to the connector and the tasks that
    // are in a failed state; the answer is discarded.
    send("POST", path(name) + "/restart?includeTasks=true&onlyFailed=true").unit
