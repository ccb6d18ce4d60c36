package io.alrelin.admin.repository

import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.audit.v3.{AuditLogActionType, AuditLogResourceResolver, ToMetadataAndSpec}
import io.alrelin.common.db.Database
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import zio.{Cause, Exit, IO, UIO, URLayer, ZIO, ZLayer}

import scala.annotation.targetName
import scala.reflect.ClassTag

/**
 * The audit log of the changes made through self-serve. `record` stores one event; the `log*` wrappers run an
 * effect, then record one event describing it, and return the effect's own result or error unchanged.
 *
 * A dry run records nothing. The "before" state is read (when it is an effect) before the wrapped effect runs.
 */
trait AuditLogEventRepository:
  import AuditLogEventRepository.*

  def record(event: Event): UIO[Unit]

  /** Audits an action other than an upsert or a delete; T names the kind of resource. */
  final def logAction[T](action: AuditLogActionType, caller: ApiCaller, name: String, cluster: Option[ClusterSlug]): Audit[T] =
    Audit(this, Draft(caller, action, None, name, cluster, None, update = false))

  /** Audits a delete; T names the kind of resource. */
  final def logDelete[T](caller: ApiCaller, name: String, cluster: Option[ClusterSlug] = None): Audit[T] =
    Audit(this, Draft(caller, AuditLogActionType.Delete, None, name, cluster, None, update = false))

  /**
   * Audits a delete of a resource that the API shows as a (metadata, spec) pair.
   *
   * `cluster` is typed `Option[String]`, more general than in `logDelete[T]`, so that a call without type arguments
   * resolves to `logDelete[T]`.
   */
  final def logDelete[M, S, E](caller: ApiCaller, name: String, cluster: Option[String])(effect: IO[E, Boolean])(using
      toMetadataAndSpec: ToMetadataAndSpec[(M, S)],
      resolver: AuditLogResourceResolver[(M, S)]
  ): IO[E, Boolean] =
    val draft =
      Draft(caller, AuditLogActionType.Delete, Some(resolver.resourceType.toString), name, cluster.map(ClusterSlug.unsafe), None, update = false)
    audited(this, draft, ZIO.none, None, render[Nothing], skipUnchanged = false)(effect)

  /** Audits an upsert, unless it is a dry run; `before` reads the previous state. */
  final def logUpsert[R, E, A, T](
      caller: ApiCaller,
      name: String,
      before: ZIO[R, E, Option[T]],
      after: Option[T],
      dryRun: Boolean,
      cluster: Option[ClusterSlug]
  )(effect: ZIO[R, E, A]): ZIO[R, E, A] =
    if dryRun then effect
    else audited(this, upsertDraft(caller, name, cluster, None, update = false), before, after, render[T], skipUnchanged = false)(effect)

  /**
   * Audits an upsert of a resource that the API shows as a (metadata, spec) pair; with `skipUnchanged`, a
   * NotChanged result is not recorded.
   */
  final def logUpsert[M, S, E](
      caller: ApiCaller,
      name: String,
      before: UIO[Option[(M, S)]],
      after: Option[(M, S)],
      skipUnchanged: Boolean,
      cluster: Option[ClusterSlug]
  )(effect: IO[E, UpsertResult])(using
      toMetadataAndSpec: ToMetadataAndSpec[(M, S)],
      resolver: AuditLogResourceResolver[(M, S)]
  ): IO[E, UpsertResult] =
    val draft = Draft(caller, AuditLogActionType.Upsert, Some(resolver.resourceType.toString), name, cluster, None, update = false)
    audited(this, draft, before, after, (pair: (M, S)) => toMetadataAndSpec(pair).toString, skipUnchanged)(effect)

  /** Audits an upsert whose previous state is already known. */
  final def logUpsert[R, E, A, T](caller: ApiCaller, name: String, before: Option[T], after: Option[T])(effect: ZIO[R, E, A]): ZIO[R, E, A] =
    audited(this, upsertDraft(caller, name, None, None, update = false), ZIO.succeed(before), after, render[T], skipUnchanged = false)(effect)

object AuditLogEventRepository:
  val live: URLayer[Database, AuditLogEventRepository] = ZLayer.fromFunction(AuditLogEventRepositoryLive(_))

  /**
   * One audited call.
   *
   * @param resourceKind
   *   the kind of resource: the resource type of its AuditLogResourceResolver, else the simple class name of the
   *   before/after value or of the type argument; None when nothing names it
   * @param upsertResult
   *   for an upsert, the result of the effect when it returned an UpsertResult
   * @param before
   *   the previous state, rendered as text
   * @param after
   *   the requested state, rendered as text
   * @param update
   *   the `update` flag given by the caller (false where the wrapper takes none)
   */
  final case class Event(
      caller: ApiCaller,
      action: AuditLogActionType,
      upsertResult: Option[UpsertResult],
      resourceKind: Option[String],
      name: String,
      cluster: Option[ClusterSlug],
      connectCluster: Option[String],
      before: Option[String],
      after: Option[String],
      update: Boolean,
      outcome: Outcome
  )

  enum Outcome:
    case Success

    /** The effect failed (with a typed error, a defect or an interruption), described by the message. */
    case Failure(message: String)

  /** Runs an effect, then records its event; T names the kind of resource. */
  final class Audit[T] private[repository] (repo: AuditLogEventRepository, draft: Draft):
    def apply[R, E, A](effect: ZIO[R, E, A])(using kind: KindOf[T]): ZIO[R, E, A] =
      audited(repo, draft.copy(resourceKind = kind.name), ZIO.none, None, render[Nothing], skipUnchanged = false)(effect)

  /** The kind of resource that a type argument names: the simple name of its class, None when none was given. */
  final class KindOf[T] private (val name: Option[String])

  object KindOf extends KindOfFallback:
    given known[T](using tag: ClassTag[T]): KindOf[T] =
      KindOf(Option(tag.runtimeClass).filterNot(c => c == classOf[scala.runtime.Nothing$] || c == classOf[Object]).map(simpleName))

    private[repository] def unknown[T]: KindOf[T] = KindOf(None)

  trait KindOfFallback:
    /** The type argument was not given (or is not a class): its kind is unknown. */
    given unknownKind[T]: KindOf[T] = KindOf.unknown[T]

  /** `logDelete(repo)(caller, name)(effect)`. */
  final class DeleteWith private[repository] (repo: AuditLogEventRepository):
    def apply(caller: ApiCaller, name: String): Audit[Nothing] =
      Audit(repo, Draft(caller, AuditLogActionType.Delete, None, name, None, None, update = false))

  /** `logUpsert(repo)(caller, name, before, after)(effect)` and `logUpsert(repo)(caller, name)(before, …)(effect)`. */
  final class UpsertWith private[repository] (repo: AuditLogEventRepository):
    def apply[R, E, A, T](caller: ApiCaller, name: String, before: Option[T], after: Option[T])(effect: ZIO[R, E, A]): ZIO[R, E, A] =
      audited(repo, upsertDraft(caller, name, None, None, update = false), ZIO.succeed(before), after, render[T], skipUnchanged = false)(effect)

    def apply(caller: ApiCaller, name: String): UpsertOf = UpsertOf(repo, caller, name)

  final class UpsertOf private[repository] (repo: AuditLogEventRepository, caller: ApiCaller, name: String):
    /** Audits an upsert, unless it is a dry run. */
    def apply[R, E, A, T](
        before: ZIO[R, E, Option[T]],
        after: Option[T],
        dryRun: Boolean,
        cluster: Option[ClusterSlug],
        connectCluster: Option[String]
    )(effect: ZIO[R, E, A]): ZIO[R, E, A] =
      if dryRun then effect
      else audited(repo, upsertDraft(caller, name, cluster, connectCluster, update = false), before, after, render[T], skipUnchanged = false)(effect)

  /** Audits a delete; T names the kind of resource. */
  def logDelete[R, E, A, T](
      repo: AuditLogEventRepository,
      caller: ApiCaller,
      name: String,
      cluster: Option[ClusterSlug] = None,
      connectCluster: Option[String] = None,
      effect: ZIO[R, E, A]
  )(using kind: KindOf[T]): ZIO[R, E, A] =
    Audit[T](repo, Draft(caller, AuditLogActionType.Delete, None, name, cluster, connectCluster, update = false))(effect)

  /** Audits a delete. */
  def logDelete[R, E, A](repo: AuditLogEventRepository, caller: ApiCaller, name: String)(effect: ZIO[R, E, A]): ZIO[R, E, A] =
    DeleteWith(repo)(caller, name)(effect)

  /** Audits a delete: `logDelete(repo)(caller, name)(effect)`. */
  def logDelete(repo: AuditLogEventRepository): DeleteWith = DeleteWith(repo)

  /** Audits an upsert whose previous state is already known. */
  def logUpsert[R, E, A, T](
      repo: AuditLogEventRepository,
      caller: ApiCaller,
      name: String,
      before: Option[T],
      after: Option[T],
      effect: ZIO[R, E, A]
  ): ZIO[R, E, A] =
    UpsertWith(repo)(caller, name, before, after)(effect)

  /** Audits an upsert; `before` reads the previous state and `update` is kept on the event. */
  def logUpsert[R, E, A, T](
      repo: AuditLogEventRepository,
      caller: ApiCaller,
      name: String,
      before: ZIO[R, E, Option[T]],
      after: Option[T],
      update: Boolean,
      cluster: Option[ClusterSlug],
      connectCluster: Option[String],
      effect: ZIO[R, E, A]
  ): ZIO[R, E, A] =
    audited(repo, upsertDraft(caller, name, cluster, connectCluster, update), before, after, render[T], skipUnchanged = false)(effect)

  /** Audits an upsert whose previous state is already known: `logUpsert(repo, caller, name, before, after)(effect)`. */
  @targetName("logUpsertThen")
  def logUpsert[R, E, A, T](repo: AuditLogEventRepository, caller: ApiCaller, name: String, before: Option[T], after: Option[T])(
      effect: ZIO[R, E, A]
  ): ZIO[R, E, A] =
    UpsertWith(repo)(caller, name, before, after)(effect)

  /** Audits with the (repo)(caller, …) forms. */
  def logUpsert(repo: AuditLogEventRepository): UpsertWith = UpsertWith(repo)

  /** What is known of the event before the effect runs. */
  private[repository] final case class Draft(
      caller: ApiCaller,
      action: AuditLogActionType,
      resourceKind: Option[String],
      name: String,
      cluster: Option[ClusterSlug],
      connectCluster: Option[String],
      update: Boolean
  )

  private[repository] def upsertDraft(
      caller: ApiCaller,
      name: String,
      cluster: Option[ClusterSlug],
      connectCluster: Option[String],
      update: Boolean
  ): Draft =
    Draft(caller, AuditLogActionType.Upsert, None, name, cluster, connectCluster, update)

  private[repository] def render[T]: T => String = _.toString

  private def simpleName(c: Class[?]): String = c.getSimpleName.stripSuffix("$")

  private def describe(error: Any): String = error match
    case t: Throwable => Option(t.getMessage).getOrElse(simpleName(t.getClass))
    case other        => other.toString

  private def failureMessage(cause: Cause[Any]): String =
    cause.failureOption
      .map(describe)
      .orElse(cause.dieOption.map(t => s"Defect: ${describe(t)}"))
      .getOrElse(if cause.isInterrupted then "Interrupted" else cause.prettyPrint)

  /**
   * Reads `before`, runs the effect and records one event built from the draft, the before/after values rendered
   * as text and the outcome; a failure of `before` is recorded as a failure of the call. With `skipUnchanged`, a
   * NotChanged result is not recorded.
   */
  private[repository] def audited[R, E, A, T](
      repo: AuditLogEventRepository,
      draft: Draft,
      before: ZIO[R, E, Option[T]],
      after: Option[T],
      render: T => String,
      skipUnchanged: Boolean
  )(effect: ZIO[R, E, A]): ZIO[R, E, A] =
    def event(previous: Option[T], exit: Exit[E, A]): Option[Event] =
      val upsertResult = exit match
        case Exit.Success(result: UpsertResult) if draft.action == AuditLogActionType.Upsert => Some(result)
        case _                                                                               => None
      val outcome = exit match
        case Exit.Success(_)     => Outcome.Success
        case Exit.Failure(cause) => Outcome.Failure(failureMessage(cause))
      val kind = draft.resourceKind.orElse(after.orElse(previous).map(value => simpleName(value.getClass)))
      Option.unless(skipUnchanged && upsertResult.contains(UpsertResult.NotChanged))(
        Event(
          draft.caller,
          draft.action,
          upsertResult,
          kind,
          draft.name,
          draft.cluster,
          draft.connectCluster,
          previous.map(render),
          after.map(render),
          draft.update,
          outcome
        )
      )

    before.foldCauseZIO(
      cause => ZIO.foreachDiscard(event(None, Exit.failCause(cause)))(repo.record) *> ZIO.refailCause(cause),
      previous => effect.onExit(exit => ZIO.foreachDiscard(event(previous, exit))(repo.record))
    )

/** Stores each event as a row of audit_log_events, at the time it is recorded. */
final case class AuditLogEventRepositoryLive(db: Database) extends AuditLogEventRepository:
  import AuditLogEventRepository.{Event, Outcome}

  def record(event: Event): UIO[Unit] =
    import event.*
    val (result, failure) = outcome match
      case Outcome.Failure(message) => ("Failure", Some(message))
      case Outcome.Success          => ("Success", None)
    val sql = """INSERT INTO audit_log_events (organization_id, caller_kind, caller, caller_token_id, action, upsert_result,
      resource_kind, name, cluster, connect_cluster, before_state, after_state, is_update, outcome, failure)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
    val params = Seq(action.toString, upsertResult.map(_.toString), resourceKind, name, cluster, connectCluster, before, after, update, result, failure)
    db.run(Database.update(_, sql, (AuditLogEventRepositoryLive.callerColumns(caller) ++ params)*)).unit

object AuditLogEventRepositoryLive:
  /** The organization, kind (class name), audit email and token id (None for a user) of a caller. */
  private[alrelin] def callerColumns(caller: ApiCaller): Seq[Any] = Seq(
    caller.organizationId,
    caller.getClass.getSimpleName,
    caller.auditLogEmail,
    PartialFunction.condOpt(caller) { case token: ApiCaller.Token => token.id }
  )
