/*
 * Names each right of the platform as an entry of an enumeratum enum. Checks work on sets of these
 * entries: a resolution gives the set held on a resource, and a check passes when its asked set is
 * a subset of that. An admin token is given all of `values`, so a new entry reaches it at once.
 */
package io.alrelin.core.service.platform

import enumeratum.{Enum, EnumEntry}

/** A right of the platform, granted on a resource of the RBAC (a topic, a subject, an application, the platform…). */
sealed trait PlatformPermission extends EnumEntry

/**
 * Enumeratum looks entries up by name, which by default is each object's name as written, so
 * renaming an entry changes that name.
 */
object PlatformPermission extends Enum[PlatformPermission]:
  case object KafkaTopicsConfigEdit          extends PlatformPermission
  case object KafkaTopicsConfigRead          extends PlatformPermission
  case object KafkaTopicsCreate              extends PlatformPermission
  case object KafkaTopicsDelete              extends PlatformPermission
  case object KafkaTopicsEmpty               extends PlatformPermission
  case object KafkaTopicsDescribe            extends PlatformPermission
  case object KafkaSubjectsCompatibilityEdit extends PlatformPermission
  case object KafkaSubjectsEdit              extends PlatformPermission
  case object KafkaSubjectsDelete            extends PlatformPermission
  case object KafkaSubjectsRead              extends PlatformPermission
  case object KafkaConnectsConfigView        extends PlatformPermission
  case object KafkaConnectsConfigEdit        extends PlatformPermission
  case object KafkaConnectsCreate            extends PlatformPermission
  case object KafkaConnectsDelete            extends PlatformPermission
  case object PlatformConnectionsRead        extends PlatformPermission
  case object PlatformConnectionsDelete      extends PlatformPermission
  case object PlatformConnectionsEdit        extends PlatformPermission
  case object PlatformConnectionsCreate      extends PlatformPermission
  case object PlatformApplicationsCreate     extends PlatformPermission
  case object GovernanceApplicationsEdit     extends PlatformPermission
  case object GovernanceEnvPermissionEdit    extends PlatformPermission
  case object PlatformTaasUser               extends PlatformPermission

  /**
   * findValues gathers at compile time, in declaration order, the case objects declared in this
   * object.
   */
  val values: IndexedSeq[PlatformPermission] = findValues
