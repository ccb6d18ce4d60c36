package io.alrelin.testkit

import io.alrelin.Main
import zio.{Scope, ZEnvironment, ZIO, ZLayer}

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

/** The program as Main starts it (its layers, start and HTTP server), once per JVM, on a fresh database and a free port. */
object TestServer:
  val AdminKey = "test-admin-key"
  val Admin: Seq[(String, String)] = Seq("Authorization" -> s"Bearer $AdminKey")

  private lazy val (env, port) = TestDb.run(
    for
      scope <- Scope.make
      env   <- (ZLayer.succeed(TestDb.freshSettings()) >>> Main.appLayer).build.provideEnvironment(ZEnvironment(scope))
      _     <- Main.start(Some(AdminKey)).provideEnvironment(env)
      port  <- Main.serve(0).provideEnvironment(env ++ ZEnvironment(scope))
    yield (env, port)
  )

  /** Runs an effect on the started program's services. */
  def run[E, A](effect: ZIO[Main.Services, E, A]): A = TestDb.run(effect.provideEnvironment(env))

  private val client = HttpClient.newHttpClient()

  /** Sends a request to the started program (JSON body, if any); answers the status and the body. */
  def http(method: String, path: String, body: String = "", headers: Seq[(String, String)] = Admin): (Int, String) =
    val publisher = if body.isEmpty then HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)
    val request = headers.foldLeft(HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path")))((b, h) => b.header(h._1, h._2))
    val response = client.send(request.header("Content-Type", "application/json").method(method, publisher).build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
