package com.typesafe.rp.manifest

import java.util.Date

/**
 * The platform index: what release this is, and the modules it supports for production builds and
 * for sbt plugin builds.
 */
case class RPIndex(info: PlatformInfo, production: RPUniverse, sbt: RPUniverse)

case class PlatformInfo(version: String, family: String, endOfLife: Date)

case class RPUniverse(info: RPUniverseInfo, modules: Seq[ModuleInfo])

case class RPUniverseInfo(scalaVersion: String, scalaBinaryVersion: String, sbtBinaryVersion: Option[String])

case class ModuleInfo(organization: String, name: String, version: String, attributes: Attributes)

/**
 * Versions a module is built for; they decide the suffix of its published name.
 */
case class Attributes(scalaVersion: Option[String], sbtBinaryVersion: Option[String])

object RPIndex {
  import sbt.serialization._
  // Each in the order its enclosing type needs it; a Seq's unpickler also takes its elements' pickler.
  implicit val attributesPickler = genPickler[Attributes]
  implicit val attributesUnpickler = genUnpickler[Attributes]
  implicit val moduleInfoPickler = genPickler[ModuleInfo]
  implicit val moduleInfoUnpickler = genUnpickler[ModuleInfo]
  implicit val universeInfoUnpickler = genUnpickler[RPUniverseInfo]
  implicit val universeUnpickler = genUnpickler[RPUniverse]
  implicit val platformInfoUnpickler = genUnpickler[PlatformInfo]
  implicit val unpickler = genUnpickler[RPIndex]
}
