package io.alrelin.testkit

import io.alrelin.common.db.Database
import zio.{Runtime, Unsafe, ZIO, ZLayer}

import java.sql.DriverManager
import java.util.UUID
import scala.util.Using

/** A fresh PostgreSQL database per use, holding the program's schema, so that test classes never share rows. */
object TestDb:
  private val base = Database.Settings.fromEnv

  private def onDatabase(name: String): String = base.url.replaceFirst("/[^/?]+(\\?|$)", s"/$name$$1")

  private def execute(sql: String): Unit =
    Using.resource(DriverManager.getConnection(onDatabase("postgres"), base.user, base.password))(c =>
      Using.resource(c.createStatement())(_.execute(sql))
    )

  def freshSettings(): Database.Settings =
    val name = s"test_${UUID.randomUUID().toString.replace("-", "").take(20)}"
    execute(s"CREATE DATABASE $name")
    sys.addShutdownHook(execute(s"DROP DATABASE IF EXISTS $name WITH (FORCE)"))
    base.copy(url = onDatabase(name))

  /** A Database on a new database with the schema applied. */
  def layer: ZLayer[Any, Throwable, Database] = ZLayer.succeed(freshSettings()) >>> Database.live

  /** Runs an effect to its end, throwing its failure. */
  def run[E, A](effect: ZIO[Any, E, A]): A =
    Unsafe.unsafe(implicit u => Runtime.default.unsafe.run(effect).getOrThrowFiberFailure())
