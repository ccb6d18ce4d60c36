/*
 * An exception that carries only a message and no cause.
 */
package io.alrelin.devtools.api.common.exceptions

final case class ShouldNeverHappenError(message: String) extends Exception(message)
