package io.alrelin.admin.api.common

import io.alrelin.admin.repository.ApplicationGroupRepository
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.selfserve.ApplicationGroupService
import zio.ZIO

/** Turns a service failure of type E into the ErrorInfo the API answers with. */
trait ErrorInfoEncoder[-E] extends ErrorInfoEncoders:
  def toErrorInfo(error: E): ErrorInfo

/**
 * The base of every encoder. Its companion holds the default instance, so the instance is in the implicit scope
 * of any `ErrorInfoEncoder[E]` without being brought in by an import of `ErrorInfoEncoder`'s or
 * `ConsoleErrorInfoEncoder`'s members (which would make two candidates of the same type).
 */
trait ErrorInfoEncoders

object ErrorInfoEncoders:
  given default: ErrorInfoEncoder[Throwable] = ConsoleErrorInfoEncoder.consoleErrorInfoEncoder

object ErrorInfoEncoder:
  /** `.errorInfo` maps the failures of an effect to ErrorInfo with the encoder of its error type. */
  implicit class ZIOErrInfoOps[R, E, A](private val effect: ZIO[R, E, A]) extends AnyVal:
    def errorInfo(implicit encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] =
      effect.mapErrorCause(_.map(encoder.toErrorInfo))

/** The same `.errorInfo`, reachable through a wildcard import of this package alone. */
extension [R, E, A](effect: ZIO[R, E, A])
  def errorInfo(using encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] =
    effect.mapErrorCause(_.map(encoder.toErrorInfo))

object ConsoleErrorInfoEncoder:
  /**
   * A ConsoleError maps by its kind, with its title and message; the errors of ApplicationGroupService and
   * ApplicationGroupRepository map to their own status; any other failure is an internal server error.
   */
  implicit val consoleErrorInfoEncoder: ErrorInfoEncoder[Throwable] = new ErrorInfoEncoder[Throwable]:
    def toErrorInfo(error: Throwable): ErrorInfo = error match
      case e: ConsoleError                      => fromConsoleError(e)
      case e: ApplicationGroupService.Error     => fromApplicationGroupError(e)
      case e: ApplicationGroupRepository.Error  =>
        ErrorInfo.BadRequest(Option(e.getMessage).filter(_.nonEmpty).getOrElse("The group refers to an unknown application instance"))
      case _                                    => ErrorInfo.InternalServerError("Internal server error")

  private def fromConsoleError(e: ConsoleError): ErrorInfo =
    val msg = if e.message.isEmpty then e.title else s"${e.title}: ${e.message}"
    e.kind match
      case ConsoleErrorKind.BadRequest => ErrorInfo.BadRequest(msg)
      case ConsoleErrorKind.NotFound   => ErrorInfo.NotFound(msg)
      case ConsoleErrorKind.Forbidden  => ErrorInfo.Forbidden(msg)
      case ConsoleErrorKind.Conflict   => ErrorInfo.Conflict(msg)

  private def fromApplicationGroupError(e: ApplicationGroupService.Error): ErrorInfo =
    import ApplicationGroupService.Error.*
    e match
      case AccessForbidden(app, group) =>
        ErrorInfo.Forbidden(s"You are not allowed to manage the group $group of the application $app")
      case ApplicationNotFound(app)               => ErrorInfo.NotFound(s"Application $app not found")
      case ForbiddenReservedGroupName(name)       => ErrorInfo.BadRequest(s"The group name $name is reserved")
      case KafkaClusterNotFound(name)             => ErrorInfo.NotFound(s"Kafka cluster $name not found")
      case KafkaConnectNotFound(name)             => ErrorInfo.NotFound(s"Kafka Connect $name not found")
      case SchemaRegistryMismatch(wrongClusters)  =>
        ErrorInfo.BadRequest(
          s"These clusters do not share the schema registry of the application: ${wrongClusters.toList.map(_.toString).sorted.mkString(", ")}"
        )
      case ExposedSchemaRegistryNotFound(cluster) => ErrorInfo.NotFound(s"No schema registry is exposed on cluster $cluster")
      case SelfServeNotEnabled                    => ErrorInfo.BadRequest("Self-serve is not enabled")
