package io.alrelin.core.domain.catalog

import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.Schema

/**
 * The key of a label put on a catalog resource (topic, subject, connector, Kafka Connect, cluster).
 * A key is written as a string: a user key as itself ("env"), an Alrelin key as "alrelin.io/<kebab-name>"
 * ("alrelin.io/auto-restart-frequency").
 */
sealed trait LabelKey:
  /** The key as it is written in JSON and in storage. */
  def value: String

  /** Whether a user may set this label (user labels, and the Alrelin labels that users edit). */
  def isEditable: Boolean

  /** Whether this is a free label chosen by a user, as opposed to one defined by Alrelin. */
  def isUserDefined: Boolean

final case class UserDefinedLabelKey(key: String) extends LabelKey:
  def value: String           = key
  def isEditable: Boolean     = true
  def isUserDefined: Boolean  = true
  override def toString: String = value

final case class AlrelinDefinedLabelKey(label: AlrelinLabel) extends LabelKey:
  def value: String           = LabelKey.AlrelinPrefix + label.key
  def isEditable: Boolean     = label.isEditable
  def isUserDefined: Boolean  = false
  override def toString: String = value

/**
 * The labels defined by Alrelin. `key` is the part after "alrelin.io/". Application and ApplicationInstance are
 * set by the indexer (the owning application and instance) and cannot be edited; the others are set by users.
 */
enum AlrelinLabel(val key: String, val isEditable: Boolean):
  case Application          extends AlrelinLabel("application", false)
  case ApplicationInstance  extends AlrelinLabel("application-instance", false)
  case Description          extends AlrelinLabel("description", true)
  case AutoRestartEnabled   extends AlrelinLabel("auto-restart-enabled", true)
  case AutoRestartFrequency extends AlrelinLabel("auto-restart-frequency", true)

  /** The label key of this label. */
  def label: AlrelinDefinedLabelKey = AlrelinDefinedLabelKey(this)

object LabelKey:
  val AlrelinPrefix = "alrelin.io/"

  /** Reads a key written by `value`; an "alrelin.io/" key naming no known Alrelin label is kept as a user key. */
  def fromString(s: String): LabelKey =
    if s.startsWith(AlrelinPrefix) then
      val name = s.stripPrefix(AlrelinPrefix)
      AlrelinLabel.values.find(_.key == name).map(AlrelinDefinedLabelKey(_)).getOrElse(UserDefinedLabelKey(s))
    else UserDefinedLabelKey(s)

  /** Keeps the labels a user may write. */
  def editableLabels(labels: Map[LabelKey, String]): Map[LabelKey, String] = labels.filter(_._1.isEditable)

  /** Keeps the user-defined labels only. */
  def userLabels(labels: Map[LabelKey, String]): Map[LabelKey, String] = labels.filter(_._1.isUserDefined)

  given KeyEncoder[LabelKey] = KeyEncoder.instance(_.value)
  given KeyDecoder[LabelKey] = KeyDecoder.instance(s => Some(fromString(s)))
  given Encoder[LabelKey]    = Encoder.encodeString.contramap(_.value)
  given Decoder[LabelKey]    = Decoder.decodeString.map(fromString)
  given Schema[LabelKey]     = Schema.string[LabelKey]

  /** A label map is a JSON object whose keys are the label keys' strings. */
  given Schema[Map[LabelKey, String]] = Schema.schemaForMap[LabelKey, String](_.value)
