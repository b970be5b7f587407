/*
 * Defines plain case-class messages and gives each companion an implicit pickler and unpickler
 * built by sbt.serialization's genPickler and genUnpickler, so values can be written out and read
 * back. ModuleIDLite copies four fields out of an sbt ModuleID. The two override kinds share the
 * sealed RPDependencyOverrideLite trait, which is pickled as a whole. The remaining classes carry
 * release version data and subscription flags.
 */
package com.typesafe.rp.protocol

import scala.pickling.directSubclasses

final case class ModuleIDLite(organization: String, name: String, revision: String, extraAttributes: Map[String, String])

object ModuleIDLite {
  import sbt.serialization._
  implicit val pickler = genPickler[ModuleIDLite]
  implicit val unpickler = genUnpickler[ModuleIDLite]
  import sbt.ModuleID
  /**
   * Copies only organization, name, revision and extra attributes; any other ModuleID fields are
   * dropped.
   */
  def apply(m: ModuleID): ModuleIDLite = ModuleIDLite(m.organization, m.name, m.revision, m.extraAttributes)
}

/**
 * Lists the trait's subclasses for the pickling library, so the trait's generated pickler knows
 * which concrete classes it may write and rebuild.
 */
@directSubclasses(Array(classOf[RPDependencyWarningLite], classOf[NonConflictedOverrideLite]))
sealed trait RPDependencyOverrideLite {
  def chosen: ModuleIDLite
}

final case class NonConflictedOverrideLite(chosen: ModuleIDLite) extends RPDependencyOverrideLite

object NonConflictedOverrideLite {
  import sbt.serialization._
  implicit val pickler = genPickler[NonConflictedOverrideLite]
  implicit val unpickler = genUnpickler[NonConflictedOverrideLite]
}

final case class PlatformRelease(
    availableFullVersion: String,
    availableMajorVersion: String,
    installedFullVersion: String,
    installedMajorVersion: String,
    fullUpdate: Boolean,
    majorUpdate: Boolean)

object PlatformRelease {
  import sbt.serialization._
  implicit val pickler = genPickler[PlatformRelease]
  implicit val unpickler = genUnpickler[PlatformRelease]
}

final case class RPDependencyWarningLite(chosen: ModuleIDLite, rp: ModuleIDLite) extends RPDependencyOverrideLite

object RPDependencyWarningLite {
  import sbt.serialization._
  implicit val pickler = genPickler[RPDependencyWarningLite]
  implicit val unpickler = genUnpickler[RPDependencyWarningLite]
  /**
   * One value typed as both Pickler and Unpickler for a whole Vector of warnings, so a single
   * implicit serves both directions.
   */
  implicit val vectorPickler: Pickler[Vector[RPDependencyWarningLite]] with Unpickler[Vector[RPDependencyWarningLite]] =
    sbt.serialization.vectorPickler[RPDependencyWarningLite]
}

final case class SubscriptionIdEvent(fileExists: Boolean, subscriptionId: Option[String])

object SubscriptionIdEvent {
  import sbt.serialization._
  implicit val pickler = genPickler[SubscriptionIdEvent]
  implicit val unpickler = genUnpickler[SubscriptionIdEvent]
}

final case class SubscriptionLevelEvent(authorizedForProduction: Boolean)

object SubscriptionLevelEvent {
  import sbt.serialization._
  implicit val pickler = genPickler[SubscriptionLevelEvent]
  implicit val unpickler = genUnpickler[SubscriptionLevelEvent]
}

object RPDependencyOverrideLite {
  import sbt.serialization._
  /**
   * Handles both override kinds through the trait, using the subclass list above. It comes after the
   * subclasses, so that their picklers are in scope.
   */
  implicit val pickler = genPickler[RPDependencyOverrideLite]
  /**
   * Reads back whichever concrete subclass the trait's pickler wrote.
   */
  implicit val unpickler = genUnpickler[RPDependencyOverrideLite]
}
