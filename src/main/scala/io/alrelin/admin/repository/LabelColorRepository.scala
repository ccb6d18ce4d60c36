package io.alrelin.admin.repository

import zio.UIO

/** Stores the display color of labels. */
trait LabelColorRepository:
  /** Label name to color. */
  def getColors(): UIO[Map[String, String]]
