package io.alrelin.core.domain.selfserve.policy

import cats.data.NonEmptyList
import io.alrelin.core.domain.values.ResourceName
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.{Codec, Json}
import sttp.tapir.{Schema, Validator}
import sttp.tapir.generic.Configuration as TapirConfiguration

/** The kind of resource a policy applies to. */
enum ApplicationPolicyKind:
  case TopicKind

/** A failed policy constraint. */
final case class ValidationError(message: String)

/**
 * A constraint on the value found at `path` in the JSON of a resource.
 *
 * A path is a dotted path into the resource JSON, e.g. "metadata.name", "metadata.labels.env" or
 * "spec.configs.retention.ms". Keys may contain dots themselves (config keys, "alrelin.io/…" label keys), so at each
 * JSON object the longest run of the remaining path segments that is a key of that object is taken, falling back
 * to shorter runs when the rest of the path cannot be resolved below it: "spec.configs.retention.ms" reads the key
 * "retention.ms" of the object at "spec.configs". A missing key or a null value means the value is absent.
 */
sealed trait PolicyConstraint:
  def path: String

  /** The error of this constraint on `json`, if any. */
  def check(json: Json): Option[ValidationError]

object PolicyConstraint:
  /** The value at `path` must be one of `values`; when `required` it must also be present. */
  final case class OneOf(path: String, required: Boolean, values: NonEmptyList[String]) extends PolicyConstraint:
    def check(json: Json): Option[ValidationError] =
      val expected = values.toList.mkString("[", ", ", "]")
      resolve(json, path) match
        case None if required => Some(ValidationError(s"$path is required and must be one of $expected"))
        case None             => None
        case Some(value)      =>
          scalarString(value) match
            case Some(s) if values.toList.contains(s) => None
            case Some(s)                              => Some(ValidationError(s"$path is '$s' but must be one of $expected"))
            case None                                 => Some(ValidationError(s"$path is ${value.noSpaces} but must be one of $expected"))

  /** Strings as themselves, numbers and booleans as written in JSON; objects and arrays have no string form. */
  private def scalarString(json: Json): Option[String] =
    json.asString
      .orElse(json.asNumber.map(_.toString))
      .orElse(json.asBoolean.map(_.toString))

  /** The non-null value at the dotted `path` in `json` (see PolicyConstraint for the rule). */
  def resolve(json: Json, path: String): Option[Json] =
    def go(current: Json, segments: List[String]): Option[Json] =
      segments match
        case Nil => Some(current).filterNot(_.isNull)
        case _   =>
          current.asObject.flatMap { obj =>
            (segments.length to 1 by -1).iterator
              .flatMap { n =>
                obj(segments.take(n).mkString(".")).flatMap(go(_, segments.drop(n)))
              }
              .nextOption()
          }
    go(json, path.split('.').toList)

/** A named policy of a kind: constraints that every resource of that kind owned by an application must meet. */
final case class ApplicationPolicy(name: ResourceName, kind: ApplicationPolicyKind, constraints: List[PolicyConstraint]):

  /** Checks every constraint on the resource JSON, and gives all the errors. */
  def validate(json: Json): Either[NonEmptyList[ValidationError], Unit] =
    NonEmptyList.fromList(constraints.flatMap(_.check(json))).toLeft(())

  /** The policy as the API writes it: its constraints keyed by path. */
  def toSpecAndMetadata: (ApplicationPolicy.ApplicationPolicyMetadata, ApplicationPolicy.ApplicationPolicySpec) =
    (
      ApplicationPolicy.ApplicationPolicyMetadata(name),
      ApplicationPolicy.ApplicationPolicySpec(
        constraints.map(c => c.path -> ApplicationPolicy.PolicyConstraintDto.fromModel(c)).toMap
      )
    )

object ApplicationPolicy:

  final case class ApplicationPolicyMetadata(name: ResourceName) derives Codec.AsObject, Schema

  /** The constraints keyed by their path. */
  final case class ApplicationPolicySpec(policies: Map[String, PolicyConstraintDto]) derives Codec.AsObject, Schema

  /**
   * A constraint as written in the API, without its path (the key it is given under). The JSON names the constraint
   * in a "constraint" field: {"constraint": "OneOf", "required": true, "values": ["a", "b"]}.
   */
  sealed trait PolicyConstraintDto

  object PolicyConstraintDto:
    /** An absent `required` means not required. */
    final case class OneOf(required: Option[Boolean], values: NonEmptyList[String]) extends PolicyConstraintDto

    def toModel(path: String, dto: PolicyConstraintDto): PolicyConstraint =
      dto match
        case OneOf(required, values) => PolicyConstraint.OneOf(path, required.getOrElse(false), values)

    def fromModel(constraint: PolicyConstraint): PolicyConstraintDto =
      constraint match
        case PolicyConstraint.OneOf(_, required, values) => OneOf(Some(required), values)

    private given Configuration                   = Configuration.default.withDiscriminator("constraint")
    private given TapirConfiguration              = TapirConfiguration.default.withDiscriminator("constraint")
    private given Schema[NonEmptyList[String]]    =
      Schema.schemaForIterable[String, List].validate(Validator.minSize[String, List](1)).map(NonEmptyList.fromList)(_.toList)

    given Codec[PolicyConstraintDto]  = ConfiguredCodec.derived[PolicyConstraintDto]
    given Schema[PolicyConstraintDto] = Schema.derived[PolicyConstraintDto]
