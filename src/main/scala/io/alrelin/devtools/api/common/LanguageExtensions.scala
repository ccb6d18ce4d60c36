package io.alrelin.devtools.api.common

import cats.Functor
import zio.ZIO

object LanguageExtensions:
  extension [R, E, F[_], A](z: ZIO[R, E, F[A]])
    /** Maps every element inside the effect's result container (an Option, a List…). */
    def mapC[B](f: A => B)(using functor: Functor[F]): ZIO[R, E, F[B]] =
      z.map(fa => functor.map(fa)(f))
