package com.typesafe.rp.sbtplugin

/**
 * A version such as 0.13.7-RC1+build: its numbers, its tags after '-' and its extras after '+'.
 */
case class VersionNumber(numbers: Seq[Long], tags: Seq[String], extras: Seq[String]) {
  def size: Int = numbers.size
  def _1: Option[Long] = numbers.lift(0)
  def _2: Option[Long] = numbers.lift(1)
  def _3: Option[Long] = numbers.lift(2)
}

object VersionNumber {
  private val Pattern = """(\d+(?:\.\d+)*)((?:-[^-+]+)*)((?:\+[^+]+)*)""".r

  def unapply(v: String): Option[(Seq[Long], Seq[String], Seq[String])] = v match {
    case Pattern(ns, ts, es) =>
      Some((ns.split('.').map(_.toLong).toSeq, ts.split('-').filter(_.nonEmpty).toSeq, es.split('+').filter(_.nonEmpty).toSeq))
    case _ => None
  }
}
