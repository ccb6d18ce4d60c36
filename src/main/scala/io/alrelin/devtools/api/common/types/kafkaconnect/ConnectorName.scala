/*
 * A String subtype for connector names, aliased to its Type.
 */
package io.alrelin.devtools.api.common.types.kafkaconnect

import io.alrelin.core.domain.values.StringSubtype

object ConnectorName extends StringSubtype
type ConnectorName = ConnectorName.Type
