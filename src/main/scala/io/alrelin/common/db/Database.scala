package io.alrelin.common.db

import zio.{Task, UIO, ZIO, ZLayer}

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}
import scala.io.Source
import scala.util.Using

/** The PostgreSQL database of the program: each call runs on its own connection, in one transaction. */
trait Database:
  def transaction[A](f: Connection => A): Task[A]

  /** As `transaction`, with a database failure as a defect. */
  def run[A](f: Connection => A): UIO[A] = transaction(f).orDie

object Database:
  final case class Settings(url: String, user: String, password: String)

  object Settings:
    /** From DB_URL, DB_USER and DB_PASSWORD, defaulting to a local PostgreSQL. */
    def fromEnv: Settings = Settings(
      sys.env.getOrElse("DB_URL", "jdbc:postgresql://localhost:5432/selfserve"),
      sys.env.getOrElse("DB_USER", "postgres"),
      sys.env.getOrElse("DB_PASSWORD", "postgres")
    )

  /** The schema files under src/main/resources/schema, in the order they are applied. */
  val SchemaFiles: List[String] = List("admin", "clusters", "metadata", "audit", "rbac", "connect", "catalog")

  /** Opens the database and applies the schema, which only creates what is missing. */
  val live: ZLayer[Settings, Throwable, Database] = ZLayer.fromZIO {
    for
      settings <- ZIO.service[Settings]
      db        = DatabaseLive(settings)
      _        <- ZIO.foreachDiscard(SchemaFiles) { name =>
                    ZIO
                      .attempt(Using.resource(Source.fromResource(s"schema/$name.sql"))(_.mkString))
                      .flatMap(sql => db.transaction(c => Using.resource(c.createStatement())(_.execute(sql))))
                  }
    yield db
  }

  /** Runs a statement with positional parameters and maps every row. */
  def query[A](c: Connection, sql: String, params: Any*)(row: ResultSet => A): List[A] =
    Using.resource(prepare(c, sql, params)) { st =>
      Using.resource(st.executeQuery()) { rs =>
        Iterator.continually(rs).takeWhile(_.next()).map(row).toList
      }
    }

  /** Runs an insert, update or delete with positional parameters and answers the number of rows it touched. */
  def update(c: Connection, sql: String, params: Any*): Int =
    Using.resource(prepare(c, sql, params))(_.executeUpdate())

  private def prepare(c: Connection, sql: String, params: Seq[Any]): PreparedStatement =
    val st = c.prepareStatement(sql)
    params.zipWithIndex.foreach {
      case (None, i)                 => st.setObject(i + 1, null)
      case (Some(v), i)              => st.setObject(i + 1, v)
      case (v: Array[String], i)     => st.setArray(i + 1, c.createArrayOf("text", v.asInstanceOf[Array[AnyRef]]))
      case (v, i)                    => st.setObject(i + 1, v)
    }
    st

final case class DatabaseLive(settings: Database.Settings) extends Database:
  def transaction[A](f: Connection => A): Task[A] =
    ZIO.attemptBlocking {
      Using.resource(DriverManager.getConnection(settings.url, settings.user, settings.password)) { c =>
        c.setAutoCommit(false)
        try
          val a = f(c)
          c.commit()
          a
        catch
          case e: Throwable =>
            c.rollback()
            throw e
      }
    }
